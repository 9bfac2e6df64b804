// Stand-in for the WeChat SDK (the WeChat app is a host program): an invitation to an app in a message.
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
}
