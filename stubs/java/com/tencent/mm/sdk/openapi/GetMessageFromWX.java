// Stand-in for the WeChat SDK (the WeChat app is a host program): WeChat asks the app for a message.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class GetMessageFromWX {
	public static final int TYPE = 3;

	public static class Req extends BaseReq {
		public Req() {
		}

		/** The request WeChat sent, read back from its extras. */
		public Req(Bundle bundle) {
			fromBundle(bundle);
		}

		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {
		public WXMediaMessage message;
	}
}
