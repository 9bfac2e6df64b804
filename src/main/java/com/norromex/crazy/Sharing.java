package com.norromex.crazy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.norromex.libgif.GifView;
import com.norromex.libgif.GifViewManager;

/**
 * Shows the made GIF and sends it to WeChat. Its result goes back to the camera: RESULT_OK once
 * sent, RESULT_CANCELED on back.
 */
public class Sharing extends Activity {
	private String mGifPath;
	private String mThumbPath;
	private Bundle bundle;
	private boolean mFromWeixin;
	private boolean mFromApp;

	/**
	 * 启动分享页面。bundle holds the extras the camera was started with (WeChat's request, when
	 * opened from WeChat).
	 */
	static public void initWithGif(Activity context, String gifPath, String thumbPath, Bundle bundle, boolean fromWeixin, boolean fromApp) {
		Intent intent = new Intent(context, Sharing.class);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		intent.putExtra("gifPath", gifPath);
		intent.putExtra("thumbPath", thumbPath);
		intent.putExtra("fromWeixin", fromWeixin);
		intent.putExtra("fromApp", fromApp);
		context.startActivityForResult(intent, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharing);

		bundle = getIntent().getExtras();
		mGifPath = bundle.getString("gifPath");
		mThumbPath = bundle.getString("thumbPath");
		mFromWeixin = bundle.getBoolean("fromWeixin");
		mFromApp = bundle.getBoolean("fromApp");

		((GifView) findViewById(R.id.gif_view)).setGifFile(mGifPath);

		findViewById(R.id.btn_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		GifViewManager.sharedManager(this).play();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GifViewManager.sharedManager(this).pause();
	}

	private void send() {
		try {
			WeixinManager.sharedManager().sendGifToWeixin(mGifPath, mThumbPath, mFromWeixin ? bundle : null);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
			return;
		}
		setResult(RESULT_OK);
		finish();
	}
}
