// Stand-in for the WeChat SDK (the WeChat app is a host program): an animated sticker in a message.
package com.tencent.mm.sdk.openapi;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {
	public byte[] emojiData;

	public WXEmojiObject(byte[] emojiData) {
		this.emojiData = emojiData;
	}
}
