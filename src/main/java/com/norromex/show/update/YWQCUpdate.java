/*
 * Checks, only while Wi-Fi is enabled, whether a newer version code is published, and offers to
 * download it. checkUpdate decides from the stored last-check date, runs isUpdate off the main
 * thread in an AsyncTask, and on a positive result saves today's date and shows showNoticeDialog.
 * isUpdate depends on getVersionCode running first, because that call sets _packageName and
 * _umeng_channel, which build the XML path and the download URL. Accepting the dialog hands the
 * URL to UpdateService.
 */
package com.norromex.show.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norromex.crazy.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class YWQCUpdate {

	static String SERVICE_URL_PREFIX = "https://updates.example/app/update/";
	/**
	 * The minimum gap between checks, measured as the difference of two yyyyMMdd integers.
	 */
	static int DAY = 1;
	
	static YWQCUpdate u_instance = null;
	static String kCheckUpdateArray = "kCheckUpdateArray";
	static String kLastCheckedDate = "kLastCheckedDate";
	
	/*更新xml信息*/
	HashMap<String, String> mHashMap;
	
	SharedPreferences mPreferences;
	
	/*上下文*/
	Context mContext;
	
	String _packageName;
	int _lateVersion;
	int _curVersion;
	
	boolean _shouldCheck;
	
	String _curDate;
	String _lastDate;
	String _umeng_channel;
	
	public YWQCUpdate(Context cxt) {
		mContext = cxt;
	}
	
	public void checkUpdate() {
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);		
		// Whether Wi-Fi is switched on is the only network test; without it the method returns
		// without checking.
		if (!wifi.isWifiEnabled()) 
			return;		
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		_curDate = sdf.format(new Date());
		_lastDate = mPreferences.getString(kLastCheckedDate, null);
		_shouldCheck = false;		
		if (_lastDate == null) {
			_shouldCheck = true;
		} else {			
			// A yyyyMMdd value read as an integer grows with the calendar, so any later day gives
			// cur - last of at least 1 and passes the DAY test, while the same day gives 0.
			int cur = Integer.valueOf(_curDate);
			int last = Integer.valueOf(_lastDate);						
			if ((cur - last) >= DAY) {
				_shouldCheck = true;
			}
		}				
		
		if (_shouldCheck) {
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){

				@Override
				protected Boolean doInBackground(Void... params) {
					return isUpdate();
				}
				
				@Override
		        protected void onPostExecute(Boolean hasNew) {
					// Runs on the main thread. The date is written only when an update is found,
					// so a check that finds none runs again on the next call.
					if (hasNew) {
						mPreferences.edit().putString(kLastCheckedDate, _curDate).commit();
						try {
							// Any error while showing the dialog is swallowed; the date is already
							// saved by then, so the next check waits at least a day.
							showNoticeDialog();
						} catch (Throwable e) {
						}
					}
				}
			};
			task.execute();
		}
	}
	
	/**
	 * 检测软件是否需要更新
	 */
	private boolean isUpdate() {
		/*获取当前软件版本*/
		int versionCode = getVersionCode();

		/*从网络获取更新xml信息*/
		ParseXmlService service = new ParseXmlService();
		// getVersionCode has already filled _packageName, which names the XML file fetched here;
		// any exception is printed and the method goes on to the version test.
		try {
			String path = SERVICE_URL_PREFIX + _packageName + ".xml";
			URL url = new URL(path);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			InputStream inStream = conn.getInputStream();

			mHashMap = service.parseXml(inStream);		
			inStream.close();
			conn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}

		/* 版本判断 */
		if (null != mHashMap) {
			
			// A map without a version entry counts as no update; otherwise the published code must
			// be strictly greater, so an equal version returns false.
			if (mHashMap.get("version") == null) {
				return false;
			}
			
			int serviceCode = Integer.valueOf(mHashMap.get("version"));
			
			/* 检查服务器的版本和当前软件的版本 */
			if (serviceCode > versionCode) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * 获取软件版本号
	 */
	private int getVersionCode() {
		_curVersion = 0;
		try {

			_packageName = mContext.getPackageName();
			ApplicationInfo appInfo
				= mContext.getPackageManager().getApplicationInfo( _packageName,
			            PackageManager.GET_META_DATA);
			
			// This UMENG_CHANNEL meta-data value later becomes part of the download file name.
			_umeng_channel = appInfo.metaData.getString("UMENG_CHANNEL");
			
			Log.w(_umeng_channel, "UMENG_CHANNEL");
			
			_curVersion = mContext.getPackageManager().getPackageInfo(
					_packageName, 0).versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns 0 if the package lookup fails, so any published version above 0 then counts as
		// newer.
		return _curVersion;
	}

	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(mHashMap.get("title"));

		builder.setMessage(mHashMap.get("message"));

		builder.setPositiveButton(mHashMap.get("ok"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						/* 更新的下载地址 */
						String downloadUrlString = mHashMap.get("url") + _umeng_channel + ".apk";
						
						// The download URL is the published url entry followed by the channel and
						// ".apk".
						Intent updateIntent = new Intent(mContext, UpdateService.class);
						// Passing app_name as appName makes UpdateService choose its content_view
						// layout and name the saved file after the app.
						updateIntent.putExtra("appName", mContext.getString(R.string.app_name));
						updateIntent.putExtra("url", downloadUrlString);
						updateIntent.putExtra("packageName", mContext.getPackageName());
						
						mContext.startService(updateIntent);
					}
				});

		builder.setNegativeButton(mHashMap.get("cancel"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}
}
