/*
 * Checks the gold-earning screen and the entry activity WeChat calls back, using the WeChat API
 * stub that WeixinManager holds. Gold is kept in the MONEY_INFO preferences, and a share count is
 * kept under "to_weixin" in the app preferences. Each test builds activities and clicks, then
 * plays WeChat by starting WXEntryActivity with a request or response packed into its extras.
 */
package com.norromex.crazy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norromex.crazy.wxapi.WXEntryActivity;
import com.norromex.show.sticker.MakeMoneyActivity;
import com.norromex.show.utility.NotificationCenter;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 (earn gold in MakeMoneyActivity) and 8 (WeChat's callbacks to WXEntryActivity). */
@RunWith(RobolectricTestRunner.class)
public class WeixinTest {
	/** Observers of activities left alive by other tests must not hear this test's notifications. */
	@Before
	@After
	public void freshSingletons() {
		// defaultCenter builds a new, empty center when _instance is null, so observers held by
		// the old center are no longer reached.
		ReflectionHelpers.setStaticField(NotificationCenter.class, "_instance", null);
		// Tests expect lastMessage to be back at 0 after each handled answer, so every test also
		// starts with it at 0.
		WeixinManager.sharedManager().lastMessage = 0;
	}

	@Test
	public void makeMoneyShowsBalanceAndRewardsRatingAndAddingOnce() {
		// The balance starts at 30 and each reward adds 50, so rating gives 80 and adding gives
		// 130.
		gold().edit().putInt("gold", 30).commit();
		MakeMoneyActivity money = Robolectric.buildActivity(MakeMoneyActivity.class).setup().get();
		assertBalance(money, 30);
		for (int id : new int[] { R.id.invite_label, R.id.rating_label, R.id.share_label, R.id.add_label }) {
			assertEquals(View.VISIBLE, money.findViewById(id).getVisibility());
		}
		// Clicking twice shows that the reward is paid once, while the market page opens both
		// times and the label is then hidden.
		for (int i = 0; i < 2; i++) {
			money.findViewById(R.id.crazy_rating).performClick();
			assertBalance(money, 80);
			assertEquals("market://details?id=com.norromex.crazy", shadowOf(money).getNextStartedActivity().getDataString());
		}
		assertEquals(View.INVISIBLE, money.findViewById(R.id.rating_label).getVisibility());
		for (int i = 0; i < 2; i++) {
			// Adding to WeChat also pays only once, but it opens HelpActivity every time.
			money.findViewById(R.id.add_to_weixin).performClick();
			assertBalance(money, 130);
			assertEquals(HelpActivity.class.getName(), shadowOf(money).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(View.INVISIBLE, money.findViewById(R.id.add_label).getVisibility());
	}

	@Test
	public void freeGoldOnlyWithOffersAndItOpensTheOfferWall() {
		assertEquals(View.GONE, Robolectric.buildActivity(MakeMoneyActivity.class).setup().get()
				.findViewById(R.id.free_gold).getVisibility());
		UIApplication.getSharedPreferences().edit().putBoolean("remote_show_offer", true).commit();
		View freeGold = Robolectric.buildActivity(MakeMoneyActivity.class).setup().get().findViewById(R.id.free_gold);
		assertEquals(View.VISIBLE, freeGold.getVisibility());
		// The log is checked empty first, so the message asserted below must come from the click.
		assertTrue(ShadowLog.getLogsForTag("Beyond").isEmpty());
		freeGold.performClick();
		assertEquals("offer wall asked for by MakeMoneyActivity", ShadowLog.getLogsForTag("Beyond").get(0).msg);
	}

	@Test
	public void inviteAndTimelineShareEarnGoldOnceWhenWeixinAnswersOk() {
		MakeMoneyActivity money = Robolectric.buildActivity(MakeMoneyActivity.class).setup().get();
		WXAPIFactory.WXApi weixin = (WXAPIFactory.WXApi) WeixinManager.sharedManager().mWeixin;
		for (int i = 0; i < 2; i++) {
			money.findViewById(R.id.invite_friends).performClick();
			// Each invite sends an app-extend message to a chat session and sets lastMessage to
			// 402. An OK answer resets it to 0, pays 50 the first time only and hides the invite
			// label.
			assertEquals(402, WeixinManager.sharedManager().lastMessage);
			SendMessageToWX.Req sent = (SendMessageToWX.Req) weixin.lastReq;
			assertTrue(sent.message.mediaObject instanceof WXAppExtendObject);
			assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
			answer(BaseResp.ErrCode.ERR_OK);
			assertBalance(money, 50);
			assertEquals(View.INVISIBLE, money.findViewById(R.id.invite_label).getVisibility());
			assertEquals(0, WeixinManager.sharedManager().lastMessage);
		}
		for (int i = 0; i < 2; i++) {
			money.findViewById(R.id.share_to_friends).performClick();
			// Sharing to the timeline uses 401 and pays 100 once, which takes the balance from 50
			// to 150.
			assertEquals(401, WeixinManager.sharedManager().lastMessage);
			assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) weixin.lastReq).scene);
			answer(BaseResp.ErrCode.ERR_OK);
			assertBalance(money, 150);
			assertEquals(View.INVISIBLE, money.findViewById(R.id.share_label).getVisibility());
			assertEquals(0, WeixinManager.sharedManager().lastMessage);
		}
		// These OK answers pay gold but add nothing to the share count.
		assertEquals(0, UIApplication.getSharedPreferences().getInt("to_weixin", 0));
	}

	@Test
	public void weixinRequestsOpenHomeViewAndFailedAnswersToast() {
		GetMessageFromWX.Req get = new GetMessageFromWX.Req();
		get.transaction = "tx-get";
		Bundle extras = new Bundle();
		// The request is packed into extras as WeChat would send it. WXEntryActivity must pass
		// every extra on to HomeView, together with fromWeixin.
		get.toBundle(extras);
		Activity entry = weixinSends(extras);
		Intent home = shadowOf(entry).getNextStartedActivity();
		assertEquals(HomeView.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("fromWeixin", false));
		for (String key : extras.keySet()) {
			assertEquals(key, extras.get(key), home.getExtras().get(key));
		}
		assertTrue(entry.isFinishing());

		extras = new Bundle();
		// A ShowMessageFromWX request also opens HomeView, but without the fromWeixin flag.
		new ShowMessageFromWX.Req().toBundle(extras);
		entry = weixinSends(extras);
		home = shadowOf(entry).getNextStartedActivity();
		assertEquals(HomeView.class.getName(), home.getComponent().getClassName());
		assertFalse(home.hasExtra("fromWeixin"));
		assertTrue(entry.isFinishing());

		// Each failed code is paired with the toast at the same index, and the last case uses the
		// bare -1. None of these answers starts an activity or counts a share.
		int[] codes = { BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, -1 };
		String[] toasts = { "用户取消", "验证失败", "未知错误" };
		for (int i = 0; i < codes.length; i++) {
			entry = answer(codes[i]);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertTrue(entry.isFinishing());
			assertNull(shadowOf(entry).getNextStartedActivity());
		}
		assertEquals(0, UIApplication.getSharedPreferences().getInt("to_weixin", 0));
	}

	@Test
	public void okAnswersCountSharesThenAskToRateThenToRecommendOnce() {
		// HomeView shows the rating and recommend dialogs on update_ui notifications, so it is
		// built before any answer arrives.
		HomeView home = Robolectric.buildActivity(HomeView.class).setup().get();
		Activity entry = answer(BaseResp.ErrCode.ERR_OK);
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
		assertTrue(entry.isFinishing());
		assertEquals(1, UIApplication.getSharedPreferences().getInt("to_weixin", 0));
		// idleFor moves the main looper's clock forward and runs the tasks due by then. After the
		// first share, no dialog appears even after 2 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		assertTrue(answer(BaseResp.ErrCode.ERR_OK).isFinishing());
		assertEquals(2, UIApplication.getSharedPreferences().getInt("to_weixin", 0));
		// The second share asks for a rating within 1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertDialog(home.getString(R.string.comment_hint), 1);

		// With the remote recommend flag on, the third share sets recommend_before and brings up
		// the recommend dialog.
		UIApplication.getSharedPreferences().edit().putBoolean("remote_show_recommend", true).commit();
		assertTrue(answer(BaseResp.ErrCode.ERR_OK).isFinishing());
		assertTrue(UIApplication.getSharedPreferences().getBoolean("recommend_before", false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertDialog(home.getString(R.string.recommend_hint), 2);

		// The fourth share is counted, but no third dialog appears, so the recommend request is
		// made only once.
		answer(BaseResp.ErrCode.ERR_OK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(4, UIApplication.getSharedPreferences().getInt("to_weixin", 0));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	private static SharedPreferences gold() {
		return UIApplication.getApp().getSharedPreferences("MONEY_INFO", 0);
	}

	/**
	 * Checks both the stored gold and the balance label, which is formatted from money_account
	 * with the same number.
	 */
	private static void assertBalance(Activity money, int gold) {
		assertEquals(gold, gold().getInt("gold", 0));
		assertEquals(money.getString(R.string.money_account, gold),
				((TextView) money.findViewById(R.id.account_label)).getText().toString());
	}

	private static void assertDialog(String message, int shown) {
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The shown count covers every dialog shown in the test, so it reveals whether a new one
		// appeared.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** Plays WeChat: starts WXEntryActivity with the extras WeChat sends. */
	private static Activity weixinSends(Bundle extras) {
		Activity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup().get();
		// Runs what the activity posted to the main looper during creation before the test reads
		// toasts or started activities.
		shadowOf(Looper.getMainLooper()).idle();
		return entry;
	}

	/**
	 * Packs a response with the given code into extras, in the shape of a WeChat answer, and
	 * delivers it through weixinSends.
	 */
	private static Activity answer(int errCode) {
		BaseResp resp = new BaseResp();
		resp.errCode = errCode;
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		return weixinSends(extras);
	}
}
