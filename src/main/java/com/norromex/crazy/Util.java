package com.norromex.crazy;

import android.content.Context;
import android.os.Environment;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class Util {
	/**
	 * The app's folder on external storage, ending in "/". Templates live in its
	 * "stickers/template/".
	 */
	public static String mAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/crazy/";

	/* 在线表情列表，以及表情文件所在的目录 */
	public static String STICKER_ONLINE_RESOURCE_JSON_URL = "http://stickers.example/crazy/stickers.json";
	public static String STICKER_ONLINE_RESOURCE_PATH_URL = "http://stickers.example/crazy/template/";
	/* 远程开关 */
	public static String REMOTE_CONFIG_URL = "http://stickers.example/crazy/config.json";

	/**
	 * Reports an event with its parameters to the analytics service.
	 */
	@SuppressWarnings("rawtypes")
	public static void Statistic(Context context, String event, HashMap params, int value) {
		MobclickAgent.onEventValue(context, event, params, value);
	}
}
