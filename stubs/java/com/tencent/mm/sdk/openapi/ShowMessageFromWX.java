// Stand-in for the WeChat SDK (the WeChat app is a host program): WeChat asks the app to show a message.
package com.tencent.mm.sdk.openapi;

public class ShowMessageFromWX {
	public static final int TYPE = 4;

	public static class Req extends BaseReq {
		public int getType() {
			return TYPE;
		}
	}
}
