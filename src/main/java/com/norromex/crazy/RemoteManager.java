package com.norromex.crazy;

import android.os.AsyncTask;

import com.norromex.show.utility.FileHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Remote switches: whether the offer wall and the recommend dialog are shown. They are off until a
 * fetched config turns them on.
 */
public class RemoteManager {
	private static RemoteManager _instance = null;

	public static RemoteManager sharedManager() {
		if (_instance == null) {
			_instance = new RemoteManager();
		}
		return _instance;
	}

	public boolean showOffer() {
		return UIApplication.getSharedPreferences().getBoolean("remote_show_offer", false);
	}

	public boolean showRecommend() {
		return UIApplication.getSharedPreferences().getBoolean("remote_show_recommend", false);
	}

	/**
	 * Fetches the config in the background and keeps its two switches. A failed fetch keeps the
	 * last ones.
	 */
	public void updateConfig() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... args) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(Util.REMOTE_CONFIG_URL).openConnection();
					conn.setReadTimeout(5 * 1000);
					InputStream is = conn.getInputStream();
					JSONObject config = new JSONObject(new String(FileHelper.readBytes(is), "UTF-8"));
					is.close();
					UIApplication.getSharedPreferences().edit()
					.putBoolean("remote_show_offer", config.optBoolean("show_offer", false))
					.putBoolean("remote_show_recommend", config.optBoolean("show_recommend", false))
					.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
}
