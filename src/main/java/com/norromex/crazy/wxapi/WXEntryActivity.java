/*
 * Receives WeChat SDK callbacks for the app. onCreate and onNewIntent give the launching intent to
 * IWXAPI.handleIntent, which calls back onReq for messages WeChat sends in and onResp for the
 * outcome of something the app sent out. Requests are forwarded to HomeView with the intent's
 * extras. A response toasts its outcome and closes the activity. The exception is a success whose
 * WeixinManager.lastMessage is 401, 402 or 201: it only posts the matching notification, resets
 * lastMessage to 0 and returns. Other successes may also schedule a comment or recommend prompt
 * through the update_ui notification.
 */
package com.norromex.crazy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.norromex.crazy.HomeView;
import com.norromex.crazy.R;
import com.norromex.crazy.RemoteManager;
import com.norromex.crazy.UIApplication;
import com.norromex.crazy.WeixinManager;
import com.norromex.show.utility.NotificationCenter;

import java.util.HashMap;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry);

		api = WXAPIFactory.createWXAPI(this, WeixinManager.APP_ID, false);
		api.handleIntent(getIntent(), this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets goToGetMsg and goToShowMsg copy extras from this newest
		// intent rather than from the one the activity was first started with.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {

		switch (req.getType()) {
		case 3: // get message from WeChat
			goToGetMsg();
			break;
		case 4: // show message from WeChat
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}



	@Override
	public void onResp(BaseResp resp) {
		String result;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "成功";
			if (WeixinManager.sharedManager().lastMessage == 401) {
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					NotificationCenter.defaultCenter().postNotification("invite_square_finished", null);
				}
				WeixinManager.sharedManager().lastMessage = 0;
				return;
			} else if (WeixinManager.sharedManager().lastMessage == 402) {
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					NotificationCenter.defaultCenter().postNotification("invite_friend_finished", null);
				}
				WeixinManager.sharedManager().lastMessage = 0;
				return;
			} else if (WeixinManager.sharedManager().lastMessage == 201) {
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					NotificationCenter.defaultCenter().postNotification("send_square_finished", null);
				}
				WeixinManager.sharedManager().lastMessage = 0;
				return;
			}
			// Counts successful sends in the to_weixin preference, and only the send that raises
			// it to exactly 2 triggers the comment prompt: a stored 1 becomes 2 and prompts, while
			// a stored 2 becomes 3 and falls through.
			int toWeixinCount = UIApplication.getSharedPreferences().getInt(
					"to_weixin", 0);
			toWeixinCount++;
			UIApplication.getSharedPreferences().edit()
					.putInt("to_weixin", toWeixinCount).commit();
			if (toWeixinCount == 2) {
				// The prompt is posted a second later through a Handler, so it still runs after
				// finish() below closes this activity.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						HashMap<String, String> maps = new HashMap<String, String>();
						maps.put("show_comment", "show_comment");
						NotificationCenter.defaultCenter().postNotification(
								"update_ui", maps);
					}
				}, 1000);
				
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// The recommend prompt shows at most once: recommend_before is set before scheduling,
			// so later successes skip this branch.
			if (RemoteManager.sharedManager().showRecommend()
					&& !UIApplication.getSharedPreferences().getBoolean(
							"recommend_before", false)) {
				UIApplication.getSharedPreferences().edit()
						.putBoolean("recommend_before", true).commit();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						HashMap<String, String> maps = new HashMap<String, String>();
						maps.put("recommend", "recommend");
						NotificationCenter.defaultCenter().postNotification(
								"update_ui", maps);
					}
				}, 1000);
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			// A plain success, with no prompt scheduled, falls out to the shared toast and finish
			// below.
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "用户取消";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "验证失败";
			break;
		default:
			result = "未知错误";
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		finish();
	}

	private void goToGetMsg() {
		Intent intent = new Intent(this, HomeView.class);
		// Copies every extra of the incoming intent, and fromWeixin marks the launch for HomeView.
		intent.putExtras(getIntent());
		intent.putExtra("fromWeixin", true);
		startActivity(intent);
		finish();
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		Intent intent = new Intent(this, HomeView.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}
}
