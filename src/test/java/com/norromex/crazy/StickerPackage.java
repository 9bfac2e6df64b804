package com.norromex.crazy;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norromex.show.dal.StickerTemplateManager;
import com.norromex.show.sticker.DetectionBasedTracker;
import com.norromex.show.utility.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Does what the app's sticker package would: puts the engine at DetectionBasedTracker.LibPath and
 * a template list with its images under Util.mAppPath + "stickers/template/".
 */
public class StickerPackage {
	public static final String DIR = Util.mAppPath + "stickers/template/";
	/** Three templates: the second is locked. */
	public static final String LIST = "{\"modify_date\":\"20261201\",\"stickers\":["
			+ template("流鼻血", "0", "nose") + "," + template("无奈", "1", "sweat") + ","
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
		FileHelper.copyFile("target/libsticker.so", DetectionBasedTracker.LibPath);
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
}
