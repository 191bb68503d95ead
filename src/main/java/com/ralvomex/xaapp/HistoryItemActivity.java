/*
 * Shows the details of one parking record passed in as Intent extras by
 * HistoryParkingActivity.onItemClick, formatting times, durations and amounts into the layout's
 * text views. When the record's depark time falls on today's date, the pj and ts buttons open
 * DeparkPj and DeparkTs with the same extras drawn from the incoming Intent; otherwise both
 * buttons are hidden. Nothing is fetched here, since every shown value comes from the launching
 * Intent, so the extra names must stay in step with the ones that activity writes.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvomex.Type.FromtObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/// <summary>
/// 停车记录详情功能实现
/// </summary>
public class HistoryItemActivity extends Activity {
	private ralvoMexApplication app_cache;
	private ImageButton title_exit;
	private TextView title_name;
	/**
	 * The launching Intent is kept as a field so the click listeners can still read its extras;
	 * their local intent variables shadow it, hence the HistoryItemActivity.this.intent form
	 * inside them.
	 */
	Intent intent;
	/**
	 * batch and hostls come from item_batch_no and item_host_ls, are 0 when those extras are
	 * absent, and are forwarded unchanged to DeparkPj and DeparkTs.
	 */
	long batch;
	long hostls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects a window feature request once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_leave_cf);
		intent = this.getIntent();
		batch = intent.getLongExtra("item_batch_no", 0);
		hostls = intent.getLongExtra("item_host_ls", 0);
		this.app_cache = ((ralvoMexApplication) getApplication());
		title_name = (TextView)this.findViewById(R.id.title_name);
		title_exit = (ImageButton)this.findViewById(R.id.title_exit);
		title_name.setText("取车明细");
		title_exit.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();//关闭当前Activity 返回上一个Activity
			}
		});
		((TextView)findViewById(R.id.txt_title)).setText(
				intent.getStringExtra("item_car_license")+"("+intent.getStringExtra("item_car_depict")+")停取车明细");
		((TextView)findViewById(R.id.txt_park_name)).setText(intent.getStringExtra("item_park_name"));
		((TextView)findViewById(R.id.txt_arrive_time)).setText(
				FromtObject.DateChange(intent.getStringExtra("item_arrive_time"), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
		((TextView)findViewById(R.id.txt_leave_time)).setText(
				FromtObject.DateChange(intent.getStringExtra("item_depark_time"), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
		// item_stop_times is a count of minutes split into hours and minutes below, so 135 is
		// shown as 2时15分.
		int times = intent.getIntExtra("item_stop_times", 0);
		// ts holds item_total_complaints and is shown with 次; the two amount extras below are
		// longs divided by 100 and printed with two decimals, so 1250 is shown as 12.50元.
		int ts = intent.getIntExtra("item_total_complaints", 0);
		((TextView)findViewById(R.id.txt_stop_times)).setText(String.format("%d时%d分", times / 60, times % 60));
		((TextView)findViewById(R.id.txt_should_pay)).setText(String.format("%.2f元", (double)intent.getLongExtra("item_should_pay", 1) / 100));
		((TextView)findViewById(R.id.txt_total_arrive)).setText(String.format("%.2f元", (double)intent.getLongExtra("item_total_arrive", 1) / 100));
		((TextView)findViewById(R.id.txt_pay_flag)).setText(intent.getStringExtra("item_pay_flag"));
		((TextView)findViewById(R.id.txt_oper_name)).setText(intent.getStringExtra("item_oper_name"));
		((TextView)findViewById(R.id.txt_oper_phone)).setText(intent.getStringExtra("item_oper_phone"));
		((TextView)findViewById(R.id.txt_oper_ts)).setText(String.format("%d次", ts));
		((TextView)findViewById(R.id.txt_fees)).setText(intent.getStringExtra("item_fee_depict"));
		
		//只有当天取车的记录才能评价或投诉
		SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd");    
        // date is the device's current day in yyyy-MM-dd, the same pattern TodayTime is converted
        // to, so a plain string comparison decides whether the depark day is today.
        String date = sDateFormat.format(new java.util.Date());
        String TodayTime = FromtObject.DateChange(intent.getStringExtra("item_depark_time"), "yyyyMMddHHmmss", "yyyy-MM-dd");
		if (date.equals(TodayTime)) {
			( (TextView)findViewById(R.id.but_oper_pj)).setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The extras are renamed for DeparkPj as plm, car, cty, trd, name, park and
					// cpde; the ts button below builds the identical set for DeparkTs, so a change
					// to one list has to be mirrored in the other.
					Intent intent = new Intent();
					intent.putExtra("batch", batch);
					intent.putExtra("hostls", hostls);
					intent.putExtra("plm", HistoryItemActivity.this.intent.getStringExtra("item_oper_id"));
					intent.putExtra("car", HistoryItemActivity.this.intent.getStringExtra("item_car_license"));
					intent.putExtra("cty", HistoryItemActivity.this.intent.getStringExtra("item_car_type"));
					intent.putExtra("trd", HistoryItemActivity.this.intent.getStringExtra("item_depark_time"));
					intent.putExtra("name", HistoryItemActivity.this.intent.getStringExtra("item_oper_name"));
					intent.putExtra("park", HistoryItemActivity.this.intent.getStringExtra("item_park_name"));
					intent.putExtra("cpde", HistoryItemActivity.this.intent.getStringExtra("item_oper_code"));
					intent.setClass(HistoryItemActivity.this, DeparkPj.class);
					startActivity(intent);	
				}
			});
			
			( (TextView)findViewById(R.id.but_oper_ts)).setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("batch", batch);
					intent.putExtra("hostls", hostls);					
					intent.putExtra("plm", HistoryItemActivity.this.intent.getStringExtra("item_oper_id"));
					intent.putExtra("car", HistoryItemActivity.this.intent.getStringExtra("item_car_license"));
					intent.putExtra("cty", HistoryItemActivity.this.intent.getStringExtra("item_car_type"));
					intent.putExtra("trd", HistoryItemActivity.this.intent.getStringExtra("item_depark_time"));
					intent.putExtra("name", HistoryItemActivity.this.intent.getStringExtra("item_oper_name"));
					intent.putExtra("park", HistoryItemActivity.this.intent.getStringExtra("item_park_name"));
					intent.putExtra("cpde", HistoryItemActivity.this.intent.getStringExtra("item_oper_code"));
					intent.setClass(HistoryItemActivity.this, DeparkTs.class);
					startActivity(intent);
				}
			});
		} else {
			((TextView)findViewById(R.id.but_oper_pj)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.but_oper_ts)).setVisibility(View.GONE);
		}
	}
}
