// Stand-in for the WeChat SDK (the WeChat app is a host program): makes the app's line to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(appId);
	}

	/** Sends nothing anywhere: it keeps what was last sent, and WeChat always takes it. */
	public static class WXApi implements IWXAPI {
		public final String appId;
		public BaseReq lastReq;
		public BaseResp lastResp;
		public int openCount;

		WXApi(String appId) {
			this.appId = appId;
		}

		/** Turns the extras WeChat sends into a request or an answer for the handler. */
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle bundle = intent == null ? null : intent.getExtras();
			if (bundle == null || !bundle.containsKey(BaseReq.KEY_TYPE)) {
				return false;
			}
			BaseReq req = null;
			switch (bundle.getInt(BaseReq.KEY_TYPE)) {
			case GetMessageFromWX.TYPE:
				req = new GetMessageFromWX.Req();
				break;
			case ShowMessageFromWX.TYPE:
				req = new ShowMessageFromWX.Req();
				break;
			}
			if (req != null) {
				req.fromBundle(bundle);
				handler.onReq(req);
				return true;
			}
			if (!bundle.containsKey(BaseResp.KEY_ERRCODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = bundle.getInt(BaseResp.KEY_ERRCODE);
			resp.transaction = bundle.getString(BaseReq.KEY_TRANSACTION);
			handler.onResp(resp);
			return true;
		}

		public boolean openWXApp() {
			openCount++;
			return true;
		}

		public boolean sendReq(BaseReq req) {
			Log.i("WXApi", "sendReq " + req.getType() + " " + req.transaction);
			lastReq = req;
			return true;
		}

		public boolean sendResp(BaseResp resp) {
			Log.i("WXApi", "sendResp " + resp.transaction);
			lastResp = resp;
			return true;
		}
	}
}
