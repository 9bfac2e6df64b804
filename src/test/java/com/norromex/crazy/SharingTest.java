/*
 * Records a sticker on the camera screen, saves it, and runs Sharing with the intent the camera
 * started it with. Sending hands the saved GIF to the WeChat API stub, either as a message or,
 * when the flow began from WeChat, as an answer that carries the request's transaction. Each
 * Sharing result is then fed back to the camera to check whether the camera closes or resets.
 */
package com.norromex.crazy;

import static com.norromex.crazy.StickerPackage.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.norromex.libgif.GifView;
import com.norromex.show.sticker.StickerCameraActivity;
import com.norromex.show.utility.FileHelper;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXEmojiObject;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	/**
	 * Set by recordAndSave, so a test can hand Sharing's result back to the same camera.
	 */
	StickerCameraActivity camera;

	@After
	public void close() {
		// Destroys every camera that StickerPackage opened, so no camera keeps running into the
		// next test.
		StickerPackage.closeCameras();
	}

	/** Records a frame on a camera opened from a HomeView started with homeIntent, saves it, and gives the Sharing intent. */
	Intent recordAndSave(Intent homeIntent) throws Exception {
		StickerPackage.lay();
		camera = StickerPackage.openCamera(homeIntent);
		View record = camera.findViewById(R.id.btnRec);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Holding record down must make the save button visible within waitFor's 5 s limit before
		// the button is released.
		assertTrue(waitFor(() -> camera.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE));
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		camera.findViewById(R.id.btnSave).performClick();
		// The camera starts Sharing for a result. The intent is returned so tests can also pass it
		// to receiveResult, which matches it to the camera's request code.
		return shadowOf(camera).getNextStartedActivityForResult().intent;
	}

	WXAPIFactory.WXApi weixin() {
		return (WXAPIFactory.WXApi) WeixinManager.sharedManager().mWeixin;
	}

	@Test
	public void savedGifIsShownAndSentToWeixin() throws Exception {
		Intent intent = recordAndSave(new Intent());
		final Sharing sharing = Robolectric.buildActivity(Sharing.class, intent).setup().get();
		final GifView gif = (GifView) sharing.findViewById(R.id.gif_view);
		// Polls until GifView shows a bitmap, because the first frame can appear only after
		// main-looper tasks run.
		assertTrue(waitFor(() -> gif.getDrawable() != null && ((BitmapDrawable) gif.getDrawable()).getBitmap() != null));

		sharing.findViewById(R.id.btn_send).performClick();
		SendMessageToWX.Req sent = (SendMessageToWX.Req) weixin().lastReq;
		byte[] file = FileHelper.readBytes(Util.mAppPath + "sticker.gif");
		// The emoji data must match, byte for byte, the file the camera saved as sticker.gif.
		assertArrayEquals(file, ((WXEmojiObject) sent.message.mediaObject).emojiData);
		assertNotNull(sent.message.thumbData);
		assertTrue(sharing.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sharing).getResultCode());

		// Feeding RESULT_OK back to the camera must make the camera finish with RESULT_OK too.
		shadowOf(camera).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
	}

	@Test
	public void openedFromWeixinItAnswersTheRequestAndBackResetsTheCamera() throws Exception {
		GetMessageFromWX.Req request = new GetMessageFromWX.Req();
		request.transaction = "t7";
		Bundle extras = new Bundle();
		// The request is serialised into extras the way WeChat delivers it. Together with
		// fromWeixin, these extras go to HomeView and must travel through the camera into
		// Sharing's intent.
		request.toBundle(extras);
		Intent intent = recordAndSave(new Intent().putExtras(extras).putExtra("fromWeixin", true));

		Sharing sharing = Robolectric.buildActivity(Sharing.class, intent).setup().get();
		sharing.findViewById(R.id.btn_send).performClick();
		GetMessageFromWX.Resp answer = (GetMessageFromWX.Resp) weixin().lastResp;
		// The answer must reuse the request's transaction, t7.
		assertEquals("t7", answer.transaction);
		assertTrue(((WXEmojiObject) answer.message.mediaObject).emojiData.length > 0);

		// A second Sharing screen on the same intent tests the back button without the earlier
		// send.
		sharing = Robolectric.buildActivity(Sharing.class, intent).setup().get();
		sharing.findViewById(R.id.btn_back).performClick();
		assertTrue(sharing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sharing).getResultCode());
		shadowOf(camera).receiveResult(intent, Activity.RESULT_CANCELED, null);
		// After a cancel the camera stays open and returns to recording: save is hidden and record
		// is shown.
		assertFalse(camera.isFinishing());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.btnSave).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.btnRec).getVisibility());
	}
}
