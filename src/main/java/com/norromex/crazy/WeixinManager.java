package com.norromex.crazy;

import android.os.Bundle;

import com.norromex.show.utility.FileHelper;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.IOException;

/**
 * Everything the app sends to WeChat. lastMessage is the pending share that WXEntryActivity
 * matches WeChat's answer to: 401 for the timeline, 402 for a chat.
 */
public class WeixinManager {
	public static final String APP_ID = "YOUR_WX_APP_ID";
	/* 应用的介绍页面 */
	public static String WEB_PAGE_URL = "http://stickers.example/crazy/";

	private static WeixinManager _instance = null;
	public IWXAPI mWeixin;
	public int lastMessage = 0;

	public static WeixinManager sharedManager() {
		if (_instance == null) {
			_instance = new WeixinManager();
			_instance.mWeixin = WXAPIFactory.createWXAPI(UIApplication.getApp(), APP_ID, false);
		}
		return _instance;
	}

	/** An invitation to the app. */
	public boolean sendAppMessageToWeixin(boolean timeline) {
		WXAppExtendObject app = new WXAppExtendObject();
		app.extInfo = "com.norromex.crazy";
		return send(new WXMediaMessage(app), timeline);
	}

	/** The app's web page. */
	public boolean sendWebRequestToWeixin(boolean timeline) {
		return send(new WXMediaMessage(new WXWebpageObject(WEB_PAGE_URL)), timeline);
	}

	private boolean send(WXMediaMessage message, boolean timeline) {
		message.title = UIApplication.getApp().getString(R.string.app_name);
		message.description = UIApplication.getApp().getString(R.string.recommend_hint);
		lastMessage = timeline ? 401 : 402;
		return sendReq(message, timeline);
	}

	private boolean sendReq(WXMediaMessage message, boolean timeline) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = message;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		return mWeixin.sendReq(req);
	}

	/**
	 * Sends the GIF as a sticker: as the answer to WeChat's get-message request, whose extras are
	 * in request, or, with no request, as a new message to a chat.
	 */
	public boolean sendGifToWeixin(String gifPath, String thumbPath, Bundle request) throws IOException {
		WXMediaMessage message = new WXMediaMessage(new WXEmojiObject(FileHelper.readBytes(gifPath)));
		message.thumbData = FileHelper.readBytes(thumbPath);
		if (request != null) {
			GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
			resp.transaction = new GetMessageFromWX.Req(request).transaction;
			resp.message = message;
			return mWeixin.sendResp(resp);
		}
		// WeChat's next answer is this message's, not an earlier invitation's.
		lastMessage = 0;
		return sendReq(message, false);
	}
}
