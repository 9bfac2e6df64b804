// Stand-in for the WeChat SDK (the WeChat app is a host program): the app's line to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean openWXApp();

	boolean sendReq(BaseReq req);

	boolean sendResp(BaseResp resp);
}
