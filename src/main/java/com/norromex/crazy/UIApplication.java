package com.norromex.crazy;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dlnetwork.Beyond;

import org.opencv.android.OpenCVLoader;

/**
 * The application object. It loads OpenCV's natives once and gives the app-wide preferences.
 */
public class UIApplication extends Application {
	private static UIApplication _app = null;

	public static UIApplication getApp() {
		return _app;
	}

	public static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(_app);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_app = this;
		OpenCVLoader.initDebug();
	}

	/**
	 * Points newly earned on the offer wall become gold, kept where MakeMoneyActivity keeps it.
	 */
	public static void checkNewPoint() {
		int points = Beyond.takeNewPoints(_app);
		if (points > 0) {
			SharedPreferences info = _app.getSharedPreferences("MONEY_INFO", 0);
			int gold = info.getInt("gold", 0);
			info.edit().putInt("gold", gold + points).commit();
		}
	}
}
