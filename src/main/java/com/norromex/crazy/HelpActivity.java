package com.norromex.crazy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tells how to add the app's WeChat account.
 */
public class HelpActivity extends Activity {
	public static void switchActivity(Activity from, Intent intent) {
		from.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);
	}
}
