/*
 * Shows the user's gold balance and a set of earning actions, each wired in onCreate to one
 * onClick method. Gold and the one-time reward flags live in the "MONEY_INFO" shared preferences.
 * Each rewarding path checks its flag, adds a fixed amount once, sets the flag, then calls
 * updateGold so the balance text and the labels match what is stored. Invite and share rewards
 * arrive later through the two NotificationCenter observers, which are registered in onCreate and
 * removed in onDestroy; the comment, add and watch rewards are granted directly in their click
 * handlers.
 */
package com.norromex.show.sticker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dlnetwork.Beyond;
import com.umeng.analytics.MobclickAgent;
import com.norromex.crazy.HelpActivity;
import com.norromex.crazy.R;
import com.norromex.crazy.RemoteManager;
import com.norromex.crazy.UIApplication;
import com.norromex.crazy.Util;
import com.norromex.crazy.WeixinManager;
import com.norromex.show.utility.NotificationCenter;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class MakeMoneyActivity extends FragmentActivity{

	/**
	 * Turns the "invite_square_finished" notification into the one-time share reward; it is kept
	 * in a field so onDestroy can hand the same instance to removeObserver.
	 */
	private Observer squareUpdate = new Observer() {

		@Override
		public void update(Observable o, Object arg) {
			onSquareInvited();			
		}
	};
	
	/**
	 * Same pattern for "invite_friend_finished", leading to the invite reward.
	 */
	private Observer friendUpdate = new Observer() {

		@Override
		public void update(Observable o, Object arg) {
			onFriendInvited();			
		}
	};
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.make_money_layout);

		Button btn = (Button) findViewById(R.id.btn_back);
		btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				MakeMoneyActivity.this.finish();				
			}});
		
		View view = findViewById(R.id.share_to_friends);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickShare();
			}
		});
		
		view = findViewById(R.id.invite_friends);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickInvite();
			}
		});
		
		view = findViewById(R.id.crazy_rating);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickComment();
			}
		});
		
		view = findViewById(R.id.add_to_weixin);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAdd();
			}
		});
		
		view = findViewById(R.id.free_gold);
		view.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				onClickWall();
			}
		});
		
		// The variable still points at the free_gold view here, so this hides the offer-wall entry
		// whenever RemoteManager's showOffer returns false.
		if (!RemoteManager.sharedManager().showOffer()) {
			view.setVisibility(View.GONE);
		}
				
		// Fills the balance and labels from stored values before any reward callback can arrive.
		updateGold();
		
		// Registration comes after setContentView because both callbacks end in updateGold, which
		// looks up views.
		NotificationCenter.defaultCenter().addObserver("invite_square_finished", squareUpdate);
		NotificationCenter.defaultCenter().addObserver("invite_friend_finished", friendUpdate);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Uses the same keys and observer instances as onCreate, so the pairs added there are
		// taken off again when the activity is destroyed.
		NotificationCenter.defaultCenter().removeObserver("invite_square_finished", squareUpdate);
		NotificationCenter.defaultCenter().removeObserver("invite_friend_finished", friendUpdate);
	}
	
	public void onFriendInvited (){
		SharedPreferences info = getSharedPreferences("MONEY_INFO", 0);
		// The flag makes the reward one-time: a repeated notification finds it true and only
		// refreshes the display. Example: gold 30 becomes 80 on the first invite and stays 80
		// afterwards.
		boolean firstInvite = info.getBoolean("MONEY_INVITE", false);
		if (!firstInvite) {
			int gold = info.getInt("gold", 0);
			// The flag and the new balance go into one commit, so they are saved together.
			info.edit()
			.putBoolean("MONEY_INVITE", true)
			.putInt("gold", 50+gold)
			.commit();
		}	
		updateGold();
	}
	
	public void onSquareInvited (){
		SharedPreferences info = getSharedPreferences("MONEY_INFO", 0);
		// Share pays 100, twice the other rewards; starting from 0, a share followed by an invite
		// leaves 150.
		boolean firstInvite = info.getBoolean("MONEY_SHARE", false);
		if (!firstInvite) {
			int gold = info.getInt("gold", 0);
			info.edit()
			.putBoolean("MONEY_SHARE", true)
			.putInt("gold", 100+gold)
			.commit();
		}
		updateGold();
	}
	
	/**
	 * Rereads the balance and the four flags on every call rather than caching them, so any path
	 * that has just committed values sees them.
	 */
	public void updateGold(){
		SharedPreferences info = getSharedPreferences("MONEY_INFO", 0);
		int gold = info.getInt("gold", 0);
		
		TextView textView = (TextView)findViewById(R.id.account_label);
		// money_account is used as a format string whose single argument is the balance.
		String accountMoney = String.format(getResources().getString(R.string.money_account), gold);
		textView.setText(accountMoney);
		
		View view = findViewById(R.id.invite_label);
		// Each label stays visible while its reward is unclaimed and becomes INVISIBLE, keeping
		// its layout space, once the flag is set.
		if (!info.getBoolean("MONEY_INVITE", false)){
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.INVISIBLE);
		}
		
		view = findViewById(R.id.rating_label);
		if (!info.getBoolean("MONEY_COMMENT", false)){
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.INVISIBLE);
		}
		
		view = findViewById(R.id.share_label);
		if (!info.getBoolean("MONEY_SHARE", false)){
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.INVISIBLE);
		}
		
		view = findViewById(R.id.add_label);
		if (!info.getBoolean("MONEY_ADD", false)){
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Only logs and sends the message; the gold comes later through the invite_friend_finished
	 * notification.
	 */
	public void onClickInvite() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("make_money", "1");
		Util.Statistic(UIApplication.getApp(), "make_sticker_money_invite", params, 0);
		WeixinManager.sharedManager().sendAppMessageToWeixin(false);
	}
	

	public void onClickComment() {
		SharedPreferences info = getSharedPreferences("MONEY_INFO", 0);
		boolean firstInvite = info.getBoolean("MONEY_COMMENT", false);
		// The reward is granted on tapping, before it is known whether the store page opens.
		if (!firstInvite) {
			int gold = info.getInt("gold", 0);
			info.edit()
			.putBoolean("MONEY_COMMENT", true)
			.putInt("gold", 50+gold)
			.commit();
		}
		updateGold();
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("make_money", "1");
		Util.Statistic(UIApplication.getApp(), "make_sticker_money_comment", params, 0);
		
		// If no app handles the market URI, startActivity throws ActivityNotFoundException and a
		// short toast is shown instead; the reward stays granted.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norromex.crazy"));			
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getResources().getString(R.string.config_market_not_exist), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	public void onClickShare() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("make_money", "1");
		Util.Statistic(UIApplication.getApp(), "make_sticker_money_share", params, 0);
		// As with invite, payment waits for the invite_square_finished notification.
		WeixinManager.sharedManager().sendWebRequestToWeixin(true);
	}
	public void onClickAdd() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("make_money", "1");
		Util.Statistic(UIApplication.getApp(), "make_sticker_money_add", params, 0);
		
		SharedPreferences info = getSharedPreferences("MONEY_INFO", 0);
		boolean firstInvite = info.getBoolean("MONEY_ADD", false);
		// The reward is stored and displayed before the switch to HelpActivity.
		if (!firstInvite) {
			int gold = info.getInt("gold", 0);
			info.edit()
			.putBoolean("MONEY_ADD", true)
			.putInt("gold", 50+gold)
			.commit();
		}
		updateGold();
				
		HelpActivity.switchActivity(this, new Intent(this, HelpActivity.class));
	}
	
	
	
	/**
	 * Logs an event and opens the offer wall through Beyond; no gold is added here.
	 */
	public void onClickWall() {
				
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("event", "点击赚取金币页面免费金币");				
		Util.Statistic(this, "显示积分墙", options, 0);
		
		Beyond.showOffers(this);
	}
	
	
	/**
	 * Grants the MONEY_WATCH reward, which has no label in updateGold, and then calls openWXApp
	 * only when WeixinManager's mWeixin field is non-null.
	 */
	public void onClickWatch() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("make_money", "1");
		Util.Statistic(UIApplication.getApp(), "make_sticker_money_watch", params, 0);
		
		SharedPreferences info = getSharedPreferences("MONEY_INFO", 0);
		boolean firstInvite = info.getBoolean("MONEY_WATCH", false);
		if (!firstInvite) {
			int gold = info.getInt("gold", 0);
			info.edit()
			.putBoolean("MONEY_WATCH", true)
			.putInt("gold", 50+gold)
			.commit();
		}
		updateGold();
		
		if (WeixinManager.sharedManager().mWeixin != null)
			 WeixinManager.sharedManager().mWeixin.openWXApp();
	}
}
