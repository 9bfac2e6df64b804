package com.norromex.crazy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.norromex.show.dal.StickerTemplateManager;
import com.norromex.show.sticker.StickerCameraActivity;
import com.norromex.show.utility.NotificationCenter;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The start screen. It opens the sticker camera, and while it lives it shows the rating and
 * recommend dialogs that WXEntryActivity asks for through "update_ui".
 */
public class HomeView extends Activity {

	private Observer mUpdateUi = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			Map<?, ?> data = (Map<?, ?>) arg;
			if (data.containsKey("show_comment")) {
				showCommentDialog();
			} else if (data.containsKey("recommend")) {
				showRecommendDialog();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_view);

		findViewById(R.id.btn_make).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				makeSticker();
			}
		});
		NotificationCenter.defaultCenter().addObserver("update_ui", mUpdateUi);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.defaultCenter().removeObserver("update_ui", mUpdateUi);
	}

	private void makeSticker() {
		if (!StickerTemplateManager.sharedManager().hasDownloaded()) {
			Toast.makeText(this, R.string.not_installed, Toast.LENGTH_LONG).show();
			return;
		}
		// 从微信打开时，做好的表情作为微信请求的回复
		boolean fromWeixin = getIntent().getBooleanExtra("fromWeixin", false);
		StickerCameraActivity.init(this, Util.mAppPath + "sticker.gif", Util.mAppPath + "sticker.jpg",
				getIntent().getExtras(), fromWeixin, !fromWeixin);
	}

	private void showCommentDialog() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.comment_hint)
		.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norromex.crazy")));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(HomeView.this, R.string.config_market_not_exist, Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton(R.string.app_cancel, null)
		.show();
	}

	private void showRecommendDialog() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.recommend_hint)
		.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				WeixinManager.sharedManager().sendAppMessageToWeixin(false);
			}
		})
		.setNegativeButton(R.string.app_cancel, null)
		.show();
	}
}
