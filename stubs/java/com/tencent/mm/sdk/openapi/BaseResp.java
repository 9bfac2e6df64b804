// Stand-in for the WeChat SDK (the WeChat app is a host program): an answer between WeChat and the app.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class BaseResp {
	static final String KEY_ERRCODE = "_wxapi_baseresp_errcode";

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String transaction;

	/** Puts the answer into the extras WeChat sends with it. */
	public void toBundle(Bundle bundle) {
		bundle.putInt(BaseReq.KEY_TYPE, 0);
		bundle.putInt(KEY_ERRCODE, errCode);
		bundle.putString(BaseReq.KEY_TRANSACTION, transaction);
	}
}
