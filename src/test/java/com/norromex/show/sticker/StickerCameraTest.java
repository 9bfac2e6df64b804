/*
 * Drives the sticker camera screen under Robolectric and checks it from outside: the template
 * strip and its saved choice, hold-to-record until the progress bar fills, saving to the sharing
 * screen, cancelling, unlocking with gold, online template downloads, a missing tracker library
 * and remote config. StickerPackage.lay prepares the fixtures before each test, and closeCameras
 * shuts the screens after it. Each test opens its own screen into the shared camera field, which
 * view, touchRecord and template all read, so those helpers work only after openCamera. Results
 * that depend on timing are polled with waitFor, and queued main-thread work is run with idle.
 */
package com.norromex.show.sticker;

import static com.norromex.crazy.StickerPackage.idle;
import static com.norromex.crazy.StickerPackage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dlnetwork.Beyond;
import com.norromex.crazy.R;
import com.norromex.crazy.RemoteManager;
import com.norromex.crazy.Sharing;
import com.norromex.crazy.StickerPackage;
import com.norromex.crazy.UIApplication;
import com.norromex.crazy.Util;
import com.norromex.libgif.GifDecoder;
import com.norromex.libgif.GifFrame;
import com.norromex.libview.CustomHorizontalListView;
import com.norromex.show.dal.StickerTemplateInfo;
import com.norromex.show.utility.FileHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StickerCameraTest {
	/**
	 * Set by each test from StickerPackage.openCamera; reopening replaces it, as the cancel test
	 * does after its first screen finishes.
	 */
	StickerCameraActivity camera;

	@Before
	public void lay() throws Exception {
		StickerPackage.lay();
	}

	@After
	public void close() {
		StickerPackage.closeCameras();
	}

	View view(int id) {
		return camera.findViewById(id);
	}

	/**
	 * Sends a bare touch event at (0, 0) to the record button; ACTION_DOWN starts a recording and
	 * ACTION_UP ends it, so tests use the two in pairs.
	 */
	void touchRecord(int action) {
		view(R.id.btnRec).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * Indexes the manager's template list in strip order, so 0, 1 and 2 match the three strip
	 * items checked in the first test.
	 */
	StickerTemplateInfo template(int i) {
		return camera.manager.allTemplates.get(i);
	}

	@Test
	public void stripShowsTemplatesRestoresTheLastChoiceAndSwapsImages() throws Exception {
		// Stored before the screen opens so that startup restores the third template; the waitFor
		// on focus index 2 confirms it.
		UIApplication.getApp().getSharedPreferences("CRAZY_INFO", 0).edit().putString("LAST_CRAZY_STICKER_NAME", "自由发挥").commit();
		camera = StickerPackage.openCamera();
		ViewGroup items = (ViewGroup) view(R.id.btnArea);
		assertEquals(3, items.getChildCount());
		String[] names = { "流鼻血", "无奈", "自由发挥" };
		for (int i = 0; i < 3; i++) {
			View item = items.getChildAt(i);
			assertEquals(names[i], ((TextView) item.findViewById(R.id.textView)).getText().toString());
			assertNotNull(((android.widget.ImageView) item.findViewById(R.id.imgView)).getDrawable());
			// Only the middle template shows its lock icon.
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, item.findViewById(R.id.lockView).getVisibility());
		}
		final CustomHorizontalListView list = (CustomHorizontalListView) view(R.id.listview);
		assertTrue(waitFor(() -> list.getFocusIndex() == 2));
		assertEquals(template(2), camera.mCurTemplateInfo);
		// Setting a fresh adapter must rebuild the strip rather than append to it, so the count
		// stays at three; an out-of-range focus index of 9 must leave the selected template's
		// loaded frame, 12 rows by 16 columns, in place.
		list.setAdapter(camera.new ItemAdapter(camera.getLayoutInflater(), camera.manager.allTemplates));
		assertEquals(3, items.getChildCount());
		list.setFocusIndex(9);
		Mat step = template(2).frames.get(1).get(0).img;
		assertEquals(12, step.rows());
		assertEquals(16, step.cols());

		((ViewGroup) view(R.id.btnArea)).getChildAt(0).performClick();
		assertEquals(template(0), camera.mCurTemplateInfo);
		assertNull(template(2).frames.get(0).get(0).img);
		assertFalse(template(0).frames.get(0).get(0).img.empty());
		assertEquals("流鼻血", camera.getSharedPreferences("CRAZY_INFO", 0).getString("LAST_CRAZY_STICKER_NAME", null));
	}

	/** Green minus red at the preview's right edge, which the moving band never reaches: the front camera's frames give 145, the back one's 85. */
	int shownCamera() {
		Bitmap shot = StickerPackage.picture(view(R.id.sticker_native_surface_view));
		int pixel = shot.getPixel(shot.getWidth() - 1, shot.getHeight() / 2);
		// Masking with 0xff undoes the wraparound of each channel: with a fill value of 200 on the
		// front camera, red is 200 and green is (200 + 145) & 0xff = 89, and (89 - 200) & 0xff
		// gives 145 again.
		return (Color.green(pixel) - Color.red(pixel)) & 0xff;
	}

	/**
	 * Native graphics mode lets shownCamera read real drawn pixels back from the preview.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recordingFillsTwentyFramesAndSaveOpensSharing() throws Exception {
		camera = StickerPackage.openCamera();
		// The screen starts on the front camera, and the switch button moves it to the back one;
		// shownCamera tells them apart by 145 versus 85.
		assertTrue(waitFor(() -> shownCamera() == 145));
		view(R.id.btnSwitch).performClick();
		assertTrue(waitFor(() -> shownCamera() == 85));
		// Holding the button records frames: the bar first shows a partial value, then the record
		// button hides and the bar reads 100 once the recording is full, and releasing leaves the
		// full state.
		touchRecord(MotionEvent.ACTION_DOWN);
		final ProgressBar progress = (ProgressBar) view(R.id.progressBar);
		assertTrue(waitFor(() -> progress.getProgress() > 0 && progress.getProgress() < 100));
		assertTrue(waitFor(() -> view(R.id.btnRec).getVisibility() == View.INVISIBLE));
		assertEquals(100, progress.getProgress());
		touchRecord(MotionEvent.ACTION_UP);
		assertEquals(StickerCameraActivity.FSMStatus.FSM_STATUS_NounFULL, camera.mStatus);

		// Save starts Sharing for a result with request code 0, marks the state as saved, and
		// writes sticker.gif and sticker.jpg under Util.mAppPath.
		view(R.id.btnSave).performClick();
		ShadowActivity.IntentForResult sharing = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(Sharing.class.getName(), sharing.intent.getComponent().getClassName());
		assertEquals(0, sharing.requestCode);
		assertEquals(StickerCameraActivity.FSMStatus.FSM_STATUS_SAVED, camera.mStatus);
		GifDecoder gif = new GifDecoder();
		gif.setGifImage(FileHelper.readBytes(Util.mAppPath + "sticker.gif"));
		gif.next();
		int frames = 0;
		// Frames form a linked list through nextFrame, counted from the current frame after the
		// first next(); a full recording yields 20 frames 150 pixels wide, and the still image is
		// 640 wide.
		for (GifFrame frame = gif.getCurrentFrame(); frame != null; frame = frame.nextFrame) {
			frames++;
		}
		assertEquals(20, frames);
		assertEquals(150, gif.getCurrentBitmap().getWidth());
		assertEquals(640, BitmapFactory.decodeFile(Util.mAppPath + "sticker.jpg").getWidth());
	}

	@Test
	public void cancelDeletesTheFilesAndAsksOnceAFrameExists() throws Exception {
		// With nothing recorded, cancel finishes at once with result code 100 and deletes any
		// sticker.gif left from before; the file is written first so that its removal is visible.
		camera = StickerPackage.openCamera();
		File gif = new File(Util.mAppPath + "sticker.gif");
		StickerPackage.write(gif.getPath(), "x");
		view(R.id.btnCancel).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(100, shadowOf(camera).getResultCode());
		assertFalse(gif.exists());

		// Once at least one frame exists, which the save button appearing shows, cancel asks
		// first; the neutral button returns the screen to idle with save hidden and keeps it open.
		camera = StickerPackage.openCamera();
		touchRecord(MotionEvent.ACTION_DOWN);
		assertTrue(waitFor(() -> view(R.id.btnSave).getVisibility() == View.VISIBLE));
		touchRecord(MotionEvent.ACTION_UP);
		view(R.id.btnCancel).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(StickerCameraActivity.FSMStatus.FSM_STATUS_IDLE, camera.mStatus);
		assertEquals(View.INVISIBLE, view(R.id.btnSave).getVisibility());
		assertFalse(camera.isFinishing());
	}

	@Test
	public void lockedTemplateUnlocksWithGoldOrLeadsToEarningIt() throws Exception {
		// The middle template is locked, so selecting it opens the unlock dialog, and pressing
		// record leaves the state idle.
		camera = StickerPackage.openCamera();
		((ViewGroup) view(R.id.btnArea)).getChildAt(1).performClick();
		assertTrue(camera.isLocked("无奈"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		touchRecord(MotionEvent.ACTION_DOWN);
		assertEquals(StickerCameraActivity.FSMStatus.FSM_STATUS_IDLE, camera.mStatus);

		// 150 gold is not enough: unlock shows a prompt whose positive button opens
		// MakeMoneyActivity, and no gold is taken.
		SharedPreferences money = camera.getSharedPreferences("MONEY_INFO", 0);
		money.edit().putInt("gold", 150).commit();
		view(R.id.btnRec).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_unlock).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(MakeMoneyActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		assertEquals(150, money.getInt("gold", -1));
		assertTrue(camera.isLocked("无奈"));

		// 200 gold is spent down to 0, which unlocks the template, closes the dialog and hides the
		// template's lock icon in the strip.
		money.edit().putInt("gold", 200).commit();
		view(R.id.btnRec).performClick();
		Dialog unlock = ShadowDialog.getLatestDialog();
		unlock.findViewById(R.id.btn_unlock).performClick();
		assertEquals(0, money.getInt("gold", -1));
		assertFalse(camera.isLocked("无奈"));
		assertFalse(unlock.isShowing());
		assertEquals(View.GONE, ((ViewGroup) view(R.id.btnArea)).getChildAt(1).findViewById(R.id.lockView).getVisibility());
	}

	@Test
	public void onlineUpdateDownloadsNewTemplatesAndRefusesBadOnes() throws Exception {
		// Holds the served files: the fixture list plus a fourth template, and that template's
		// images; the first list names one image as ../x.png, a path that leads out of the
		// template folder.
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// Cuts the last two characters off the fixture list, appends the new entry, then closes
		// the array and the object again.
		String list = StickerPackage.LIST.substring(0, StickerPackage.LIST.length() - 2) + ","
				+ StickerPackage.template("新的", "0", "fresh") + "]}";
		files.put("/stickers.json", list.replace("fresh_2.png", "../x.png").getBytes("UTF-8"));
		for (String name : new String[] { "fresh_thumb.png", "fresh_1.png", "fresh_2.png", "../x.png" }) {
			files.put("/template/" + name, new byte[] { 1, 2, 3 });
		}
		// A screen opened and closed before the server starts must not react to the later
		// download, so exactly one failure toast is counted below.
		StickerPackage.openCamera();
		StickerPackage.closeCameras(); // a closed screen hears no more
		HttpServer server = StickerPackage.serve(files);
		// Points both online URLs at the local server for every screen opened after this.
		Util.STICKER_ONLINE_RESOURCE_JSON_URL = StickerPackage.url(server, "/stickers.json");
		Util.STICKER_ONLINE_RESOURCE_PATH_URL = StickerPackage.url(server, "/template/");
		try {
			camera = StickerPackage.openCamera();
			// On opening, the screen finds the new template and asks in a dialog; accepting starts
			// the download, which must fail on the ../x.png entry without writing outside
			// StickerPackage.DIR.
			assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(1, ShadowToast.shownToastCount());
			assertFalse(new File(StickerPackage.DIR + "../x.png").exists());

			// Second round: the list names fresh_3.png, which the map does not hold, so the
			// download fails again and a second toast appears.
			files.put("/stickers.json", list.replace("fresh_2.png", "fresh_3.png").getBytes("UTF-8"));
			camera.manager.checkOnlineResources();
			assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2));
			assertEquals("下载失败", ShadowToast.getTextOfLatestToast());

			// Third round: with fresh_3.png served, the download succeeds, the fourth template
			// joins both the manager and the strip, and new_stickers.json is written.
			files.put("/template/fresh_3.png", new byte[] { 4 });
			camera.manager.checkOnlineResources();
			assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(waitFor(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(4, camera.manager.allTemplates.size());
			assertEquals(4, ((ViewGroup) view(R.id.btnArea)).getChildCount());
			assertTrue(new File(StickerPackage.DIR + "new_stickers.json").exists());
		} finally {
			// Stops the server even when an assertion fails, so it does not outlive the test.
			server.stop(0);
		}
	}

	@Test
	public void missingEngineAsksToRetryAndClearsTheTemplates() throws Exception {
		// Without the tracker library file, the screen loads no templates, writes no stickers.json
		// and shows the retry dialog.
		new File(DetectionBasedTracker.LibPath).delete();
		camera = StickerPackage.open(new Intent());
		assertEquals(0, camera.manager.allTemplates.size());
		assertFalse(new File(StickerPackage.DIR + "stickers.json").exists());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("请您再试一次", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void remoteConfigDecidesLocksAndOfferWallPointsBecomeGold() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// The remote config turns on both the offer flag and the recommendation flag, and the
		// offer wall reports 30 new points before the screen opens.
		files.put("/config.json", "{\"show_offer\":true,\"show_recommend\":true}".getBytes("UTF-8"));
		HttpServer server = StickerPackage.serve(files);
		Util.REMOTE_CONFIG_URL = StickerPackage.url(server, "/config.json");
		Beyond.setNewPoints(30);
		try {
			camera = StickerPackage.openCamera();
			// The 30 points become 30 gold at startup; with the flags on, the first template is
			// locked and the other two are not, unlike the default, where only the middle one is
			// locked.
			assertEquals(30, camera.getSharedPreferences("MONEY_INFO", 0).getInt("gold", 0));
			assertTrue(waitFor(() -> RemoteManager.sharedManager().showOffer()));
			assertTrue(RemoteManager.sharedManager().showRecommend());
			assertTrue(camera.isLocked("流鼻血"));
			assertFalse(camera.isLocked("无奈"));
			assertFalse(camera.isLocked("自由发挥"));

			// The make-money screen that the camera starts shows its free-gold entry.
			camera.findViewById(R.id.btn_make_money).performClick();
			MakeMoneyActivity money = Robolectric.buildActivity(MakeMoneyActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
			assertEquals(View.VISIBLE, money.findViewById(R.id.free_gold).getVisibility());
			// The record button opens a dialog whose get-money button asks for the offer wall,
			// which logs exactly once under the Beyond tag.
			camera.findViewById(R.id.btnRec).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_get_money).performClick();
			assertEquals(1, ShadowLog.getLogsForTag("Beyond").size());
		} finally {
			server.stop(0);
		}
	}
}
