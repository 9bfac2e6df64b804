/*
 * Downloads an APK named by the start intent into a "download" folder under the app's external
 * files directory and reports progress in a notification. onStartCommand stores the extras, builds
 * the target file and the notification, and then starts downloadApkThread. That thread streams the
 * response to disk while a Timer posts the shared progress field to mHandler once a second.
 * mHandler updates the notification, or on success cancels it, runs installApk and stops the
 * service.
 */
package com.norromex.show.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.norromex.crazy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateService extends Service {

	private String appNameString;
	private String downloadUrlString;
	private String packageNameString;
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;
	
	/* 下载保存路径 */
	private String mSavePath = "download";
	/* 记录进度条数量 */
	private int progress;
	private File updateDir = null;
	private File updateFile = null;
	
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	/* 通知栏跳转Intent */
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	
	/**
	 * Returns null, so the service works only when started with startService, as YWQCUpdate does.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		Log.e("update","oncreate");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no extras, so the method returns before any field is set.
		if (intent == null)
			return 0;
		appNameString = intent.getStringExtra("appName");
		downloadUrlString = intent.getStringExtra("url");
		packageNameString = intent.getStringExtra("packageName");		
		
		// updateDir and updateFile are set only when external storage is mounted; the download
		// thread checks the same state again before using them.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			/* 获取File */
			updateDir = new File(getExternalFilesDir(null),
					mSavePath);
			// Example: an appName of X gives download/X.apk under getExternalFilesDir(null).
			updateFile = new File(updateDir.getPath(), appNameString+".apk");
		}

		/* 创建通知 */
		updateNotificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		updateNotification = new Notification();

		// The content intent points back at this service class, and updateIntent is also what
		// stopService receives later.
		updateIntent = new Intent(this, UpdateService.class);
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
				0);
		/* 设置通知栏显示内容 */
		updateNotification.tickerText = appNameString;
		updateNotification.contentIntent = updatePendingIntent;
		
		// isBind is true when appName differs from this app's app_name, which selects
		// content_bind_view; YWQCUpdate always passes app_name, which gives content_view.
		boolean isBind = !appNameString.equals(getString(R.string.app_name));		
		if (!isBind){
			updateNotification.icon = R.drawable.icon;
			updateNotification.contentView = new RemoteViews(packageNameString,
					R.layout.content_view);
		}
		else {
			updateNotification.icon = R.drawable.icon;
			updateNotification.contentView = new RemoteViews(packageNameString,
					R.layout.content_bind_view);			
		}
		
		/* 发出通知 */
		updateNotificationManager.notify(0, updateNotification);
		

		/* 开启一个新的线程下载 */
		downloadApk();		
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 下载apk文件
	 */
	private void downloadApk() {
		/* 启动新线程下载软件 */
		new downloadApkThread().start();
	}

	/**
	 * 下载文件线程，进度由定时器定时刷新到通知栏
	 */
	private class downloadApkThread extends Thread {
		
		/**
		 * Each thread creates its own Timer, so cancel stops only this download's progress ticks.
		 */
		private Timer timer = new Timer();
		
		@Override
		public void run() {
			/* 每隔 1000 毫秒发送一次进度 */
			timer.schedule(new TimerTask() { 
				@Override
				public void run() {
					// Runs on the Timer's thread, so it posts to mHandler rather than touching the
					// notification; the first tick fires at once because the delay is 0.
					Message msg = new Message();
					msg.what = DOWNLOAD;
					msg.obj = progress;
					mHandler.sendMessage(msg);
				}
		    }, 0, 1000); 
			
			try {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					URL url = new URL(downloadUrlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();

					// The folder is created first because createNewFile throws an IOException when
					// the parent directory is absent.
					if (!updateDir.exists()) {
						updateDir.mkdirs();
					}
					if (!updateFile.exists()) {
						updateFile.createNewFile();
					}
					FileOutputStream fos = new FileOutputStream(updateFile);

					int count = 0;
					byte buf[] = new byte[1024];
					do {
						int numread = is.read(buf);
						count += numread;
						// Percent of getContentLength read so far: with a length of 2048, the
						// first full 1024-byte buffer gives 50. The float cast keeps integer
						// division from yielding 0 until the end.
						progress = (int) (((float) count / length) * 100);						
						// read returns -1 at the end of the stream, which ends the loop.
						if (numread <= 0) {
							break;
						}
						fos.write(buf, 0, numread);
					} while (true);

					// Cancelling the timer first means no further progress ticks are queued behind
					// DOWNLOAD_FINISH.
					timer.cancel();
					mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					fos.close();
					is.close();
				} else {
					timer.cancel();
					mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				}
			} catch (MalformedURLException e) {
				timer.cancel();
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				e.printStackTrace();
			} catch (IOException e) {
				timer.cancel();
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created while the service is constructed on the main thread, so every case runs there and
	 * can update the notification and start activities.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:				
				/* 更新进度条 */
				updateNotification.contentView.setTextViewText(R.id.content_view_text1,
						"已下载"+progress+"%");
				updateNotification.contentView.setProgressBar(R.id.content_view_progress, 100,
						progress, false);
				// FLAG_ONGOING_EVENT keeps the progress notification from being swiped away during
				// the download.
				updateNotification.flags = Notification.FLAG_ONGOING_EVENT;
				updateNotificationManager.notify(0, updateNotification);				
				break;
			case DOWNLOAD_FINISH:
				/* 取消通知栏通知 */
				updateNotificationManager.cancel(0);
				/* 安装apk文件 */
				installApk();
				/* 停止服务 */				
				stopService(updateIntent);
				break;
			case DOWNLOAD_FAIL:
				/* 下载失败 */
				updateNotification.contentView.setTextViewText(R.id.content_view_text1,
						"下载失败");
				// FLAG_AUTO_CANCEL lets the failure notice be cleared by tapping it.
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotificationManager.notify(0, updateNotification);
				stopService(updateIntent);
			default:
				/* 停止更新 */
				stopService(updateIntent);
				break;
			}
		}
	};

	/**
	 * 安装下载后的apk文件
	 */
	private void installApk() {
		// Returns quietly when the file is missing, so the service still stops, but no installer
		// opens.
		if (!updateFile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
		// context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		i.setDataAndType(Uri.parse("file://" + updateFile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);
	}
}
