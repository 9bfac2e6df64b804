// Stand-in for the analytics SDK (its served jar needs a common SDK that no registry serves): logs what it is told.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getSimpleName());
	}

	@SuppressWarnings("rawtypes")
	public static void onEventValue(Context context, String event, Map params, int value) {
		Log.i(TAG, "event " + event + " " + params + " " + value);
	}
}
