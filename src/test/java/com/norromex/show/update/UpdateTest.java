/*
 * Tests the app's update check and its download service against a local HTTP server. The server
 * answers /com.norromex.crazy.xml with the current xml field and /app-official.apk with fixed
 * random bytes, answers anything else with a 404, and counts every request in hits.
 * YWQCUpdate.SERVICE_URL_PREFIX is pointed at the server for each test and restored afterwards.
 * check runs YWQCUpdate.checkUpdate to completion, and startService runs UpdateService on an
 * intent and returns its progress notification for text to read.
 */
package com.norromex.show.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norromex.crazy.HelpActivity;
import com.norromex.crazy.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The seeded Random fills the same 2000 bytes on every run, so the downloaded file can be
	 * compared byte for byte.
	 */
	static final byte[] APK = new byte[2000];
	static { new Random(6).nextBytes(APK); }
	final String prefix = YWQCUpdate.SERVICE_URL_PREFIX;
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * Written by the test thread and read by the server's handler thread, hence volatile.
	 */
	volatile String xml;
	HttpServer server;
	String base;
	Application app = RuntimeEnvironment.getApplication();
	Activity activity;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which base then records.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		xml = xml("13");
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			String path = ex.getRequestURI().getPath();
			boolean apk = path.equals("/app-official.apk");
			// Only the two known paths get 200; any other path gets a 404 with a 9-byte body.
			int code = apk || path.equals("/com.norromex.crazy.xml") ? 200 : 404;
			byte[] body = code != 200 ? new byte[9] : apk ? APK : xml.getBytes("UTF-8");
			ex.sendResponseHeaders(code, body.length);
			// Writes half the body and flushes it; for the APK, the pause that follows outlasts
			// one progress tick, so the notification catches the download at 1000 of 2000 bytes.
			int half = body.length / 2;
			ex.getResponseBody().write(body, 0, half);
			ex.getResponseBody().flush();
			if (apk) try { Thread.sleep(1200); } catch (InterruptedException e) { } // a 1 s progress tick: 50%
			ex.getResponseBody().write(body, half, body.length - half);
			ex.close();
		});
		server.start();
		YWQCUpdate.SERVICE_URL_PREFIX = base;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
	}

	@After
	public void stop() {
		server.stop(0);
		YWQCUpdate.SERVICE_URL_PREFIX = prefix;
	}

	/**
	 * Builds the XML that the check parses; version 13 counts as newer and 12 does not, and the
	 * url is a prefix to which the service request appends official.apk, as the first test
	 * asserts.
	 */
	String xml(String version) {
		return "<update><version>" + version + "</version><title>New face</title>"
				+ "<message>Faster stickers</message><ok>Get it</ok><cancel>Later</cancel><url>" + base + "app-</url></update>";
	}

	/** checkUpdate, then waits for its AsyncTask and its onPostExecute. */
	void check() throws Exception {
		new YWQCUpdate(activity).checkUpdate();
		// A task queued on the serial executor runs only after the tasks queued before it, so the
		// check's background work is done when the latch opens; idling the main looper then runs
		// its onPostExecute.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleUntil(BooleanSupplier c) throws Exception {
		// Polls at most 200 times, 50 ms apart, for about 10 seconds in all, running main-looper
		// work between polls so that results posted from other threads are delivered.
		for (int i = 0; !c.getAsBoolean(); i++) {
			assertTrue("timed out", i < 200);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	String lastChecked() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString("kLastCheckedDate", null);
	}

	String text(Notification n) {
		// Inflates the notification's remote views to read the text they currently carry.
		return ((TextView) n.contentView.apply(app, null).findViewById(R.id.content_view_text1)).getText().toString();
	}

	ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	Notification startService(Intent intent) {
		// Creates the service and delivers one start command; the notification with id 0 must use
		// the content_view layout.
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		Notification n = notes().getNotification(0);
		assertEquals(R.layout.content_view, n.contentView.getLayoutId());
		return n;
	}

	@Test
	public void newerVersionAsksThenDownloadsWithProgressAndOpensInstaller() throws Exception {
		// Version 13 opens a dialog built from the XML fields and stores today's date in yyyyMMdd
		// form.
		check();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New face", shadowOf(dialog).getTitle());
		assertEquals("Faster stickers", shadowOf(dialog).getMessage());
		assertEquals("Get it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), lastChecked());

		// Accepting starts UpdateService with the APK url and the app name.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent asked = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateService.class.getName(), asked.getComponent().getClassName());
		assertEquals(base + "app-official.apk", asked.getStringExtra("url"));
		String appName = activity.getString(R.string.app_name);
		assertEquals(appName, asked.getStringExtra("appName"));

		// The service writes the APK into the external download folder under the app name, opens
		// the installer on it, leaves the notification at its 50% text and bar, then removes the
		// notification.
		Notification n = startService(asked);
		// The single-element array lets the lambda store the intent it found.
		Intent[] installer = new Intent[1]; // the application's started activities
		idleUntil(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
		File apk = new File(app.getExternalFilesDir("download"), appName + ".apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertEquals(apk.getPath(), installer[0].getData().getPath());
		assertEquals("已下载50%", text(n));
		assertEquals(50, ((ProgressBar) n.contentView.apply(app, null).findViewById(R.id.content_view_progress)).getProgress());
		assertNull(notes().getNotification(0));
	}

	@Test
	public void sameVersionOrMalformedXmlShowsNothingAndStoresNoDate() throws Exception {
		// Neither a same-version XML nor one missing its closing tag shows a dialog or stores a
		// date, though each still costs one request; the parser throws on the truncated XML.
		xml = xml("12");
		check();
		xml = xml("13").replace("</update>", "");
		check();
		assertEquals(2, hits.get());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(lastChecked());
		assertThrows(Exception.class, () -> new ParseXmlService().parseXml(new ByteArrayInputStream(xml.getBytes())));
	}

	@Test
	public void noFetchOnWifiOffOrWhenAlreadyCheckedToday() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off, no request is made; with it on, the first check fetches once, and a
		// second check on the same day fetches nothing because the stored date matches.
		wifi.setWifiEnabled(false);
		check();
		assertEquals(0, hits.get());

		wifi.setWifiEnabled(true);
		check();
		assertEquals(1, hits.get());
		check();
		assertEquals(1, hits.get());
	}

	@Test
	public void apkNotFoundNotifiesDownloadFailed() throws Exception {
		// An unknown APK path gets a 404, so the notification ends on the failure text and no
		// installer opens.
		Notification n = startService(new Intent(app, UpdateService.class).putExtra("url", base + "app-gone.apk")
				.putExtra("appName", app.getString(R.string.app_name)).putExtra("packageName", app.getPackageName()));
		idleUntil(() -> "下载失败".equals(text(n)));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
