package com.norromex.crazy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.norromex.show.dal.StickerTemplateManager;
import com.norromex.show.sticker.DetectionBasedTracker;
import com.norromex.show.sticker.StickerCameraActivity;
import com.norromex.show.utility.FileHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Does what the app's sticker package would: puts the engine at DetectionBasedTracker.LibPath and
 * a template list with its images under Util.mAppPath + "stickers/template/".
 */
public class StickerPackage {
	public static final String DIR = Util.mAppPath + "stickers/template/";
	/** Three templates: the first flagged locked, the second (locked while offers are off) not. */
	public static final String LIST = "{\"modify_date\":\"20261201\",\"stickers\":["
			+ template("流鼻血", "1", "nose") + "," + template("无奈", "0", "sweat") + ","
			+ template("自由发挥", "1", "free") + "]}";

	public static String template(String name, String locked, String image) {
		return "{\"name\":\"" + name + "\",\"thumb\":\"" + image + "_thumb.png\",\"isLocked\":\"" + locked
				+ "\",\"frames\":[{\"steps\":[{\"from_center\":\"0,-20\",\"image_path\":\"" + image
				+ "_1.png\",\"target\":\"nose\"}]},{\"steps\":[{\"from_center\":\"4, 10\",\"image_path\":\""
				+ image + "_2.png\",\"target\":\"mouth\"}]}]}";
	}

	/** Lays the package and has the template manager read it again. */
	public static void lay() throws IOException {
		new File(DIR).mkdirs();
		new File(Util.mAppPath + "stickers/template/new_stickers.json").delete();
		// Never over a loaded library: that would change code under a running camera.
		if (!new File(DetectionBasedTracker.LibPath).exists()) {
			FileHelper.copyFile("target/libsticker.so", DetectionBasedTracker.LibPath);
		}
		write(DIR + "stickers.json", LIST);
		int color = 0;
		for (String image : new String[] { "nose", "sweat", "free" }) {
			png(DIR + image + "_thumb.png", 48, 48, Color.HSVToColor(new float[] { color, 1, 1 }));
			png(DIR + image + "_1.png", 16, 12, Color.RED + color);
			png(DIR + image + "_2.png", 16, 12, Color.BLUE + color);
			color += 120;
		}
		StickerTemplateManager.sharedManager().init();
	}

	public static void write(String path, String text) throws IOException {
		new File(path).getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(path);
		os.write(text.getBytes("UTF-8"));
		os.close();
	}

	public static void png(String path, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		OutputStream os = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}

	/** What the view shows, drawn into a bitmap of its size. */
	public static Bitmap picture(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static List<ActivityController<StickerCameraActivity>> cameras = new ArrayList<ActivityController<StickerCameraActivity>>();

	/** Opens the camera screen the way the app does: HomeView (started with homeIntent), then 制作表情. */
	public static StickerCameraActivity openCamera() {
		return openCamera(new Intent());
	}

	public static StickerCameraActivity openCamera(Intent homeIntent) {
		HomeView home = Robolectric.buildActivity(HomeView.class, homeIntent).setup().get();
		home.findViewById(R.id.btn_make).performClick();
		return open(shadowOf(home).getNextStartedActivity());
	}

	public static StickerCameraActivity open(Intent intent) {
		cameras.add(Robolectric.buildActivity(StickerCameraActivity.class, intent).setup());
		return cameras.get(cameras.size() - 1).get();
	}

	/** Closes the camera screens that are still open, so that their cameras stop. */
	public static void closeCameras() {
		for (ActivityController<StickerCameraActivity> camera : cameras) {
			camera.pause().stop().destroy();
		}
		cameras.clear();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for 5 s at most. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** A server on this machine that answers each path with its bytes, others with 404. */
	public static HttpServer serve(final Map<String, byte[]> files) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
