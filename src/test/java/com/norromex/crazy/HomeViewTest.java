/*
 * Drives HomeView through two paths: its make button, which starts the sticker camera for a result
 * only while the engine library laid by StickerPackage.lay exists, and its handling of "update_ui"
 * notifications, which show a rating or a recommend dialog. NotificationCenter calls observers on
 * the posting thread, so each dialog exists as soon as postNotification returns.
 */
package com.norromex.crazy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.norromex.show.sticker.DetectionBasedTracker;
import com.norromex.show.sticker.StickerCameraActivity;
import com.norromex.show.utility.NotificationCenter;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeViewTest {
	@Test
	public void makeStickerOpensTheCameraOnlyWhenThePackageIsInstalled() throws Exception {
		StickerPackage.lay();
		// The transaction extra is expected to reach the camera's intent unchanged, and fromWeixin
		// is expected to reach the camera's static flags.
		Intent fromWeixin = new Intent().putExtra("fromWeixin", true).putExtra("_wxapi_basereq_transaction", "t1");
		HomeView home = Robolectric.buildActivity(HomeView.class, fromWeixin).setup().get();
		home.findViewById(R.id.btn_make).performClick();

		// The camera is started for a result with request code 0. The static fields read next are
		// the values the click sets on StickerCameraActivity: the gif and thumbnail paths under
		// Util.mAppPath and the two origin flags.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(StickerCameraActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
		assertEquals("t1", started.intent.getStringExtra("_wxapi_basereq_transaction"));
		assertEquals(Util.mAppPath + "sticker.gif", ReflectionHelpers.getStaticField(StickerCameraActivity.class, "static_mGifPath"));
		assertEquals(Util.mAppPath + "sticker.jpg", ReflectionHelpers.getStaticField(StickerCameraActivity.class, "static_mThumbPath"));
		assertEquals(true, ReflectionHelpers.getStaticField(StickerCameraActivity.class, "static_mFromWeixin"));
		assertEquals(false, ReflectionHelpers.getStaticField(StickerCameraActivity.class, "static_mFromApp"));

		// Clears what the first click recorded, so the null check below sees only the second
		// click. Deleting the library also makes the next lay copy it back, because lay copies
		// only when the file is missing.
		shadowOf(home).clearNextStartedActivities();
		new File(DetectionBasedTracker.LibPath).delete();
		home.findViewById(R.id.btn_make).performClick();
		assertEquals(home.getString(R.string.not_installed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void updateUiAsksForRatingAndRecommending() {
		HomeView home = Robolectric.buildActivity(HomeView.class).setup().get();
		// The map's key chooses the dialog. "show_comment" leads to the rating dialog, whose
		// positive button opens the market page.
		NotificationCenter.defaultCenter().postNotification("update_ui", Collections.singletonMap("show_comment", "show_comment"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks the click queued on the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.norromex.crazy", shadowOf(home).getNextStartedActivity().getDataString());

		NotificationCenter.defaultCenter().postNotification("update_ui", Collections.singletonMap("recommend", "recommend"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The recommend button is expected to set lastMessage to 402 and send an app-extend
		// message to a chat session, the same result the invite button gives in WeixinTest.
		assertEquals(402, WeixinManager.sharedManager().lastMessage);
		SendMessageToWX.Req sent = (SendMessageToWX.Req) ((WXAPIFactory.WXApi) WeixinManager.sharedManager().mWeixin).lastReq;
		assertTrue(sent.message.mediaObject instanceof WXAppExtendObject);
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
	}
}
