/*
 * Lists the signed-in user's parking records from the server's recordSearch endpoint in a
 * pull-to-refresh list and opens HistoryItemActivity for a tapped record. Each request goes
 * through a NetworkControl subclass whose onPostExecute parses a RecordSearchInfo and, on a "00"
 * return code, replaces res_info and rebuilds the HistoryCarAdapter, or else copies the server's
 * code and message into the result before handing it to the base class. res_info is the shared
 * state: onItemClick indexes its tran_list and the load-more branch reads its last_num and
 * total_item. onCreate sends the user to SignFrom instead when no tkey is held.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Service.Common;
import com.ralvomex.Type.LeaveCertificate;
import com.ralvomex.Type.RecordSearchInfo;
import com.ralvomex.Type.ResultData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Calendar;
import java.util.List;

/// <summary>
/// 停车记录列表功能实现
/// </summary>
public class HistoryParkingActivity extends Activity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
	private static final int REFRESH = 1;
	private static final int LOADMORE = REFRESH + 1;
	
	/**
	 * Set false while a pull-down request is in flight so a second pull does not start another;
	 * every completion path and the catch block set it back to true.
	 */
	private boolean islicked = true;
	ImageButton history_date;
	ImageButton history_exit;
	TextView history_log;
	private PullToRefreshListView lv;
	List<LeaveCertificate> lcf_info;
	HistoryCarAdapter his;
	RecordSearchInfo res_info;
	/**
	 * The st value for refresh and load-more requests: empty when the header reads 最近30天停车记录,
	 * otherwise the YYYYMM string from Common.getYYYYMM().
	 */
	String datatime;
	/** 缓存区 */
	private ralvoMexApplication app_cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.history_list);
		this.app_cache = ((ralvoMexApplication) getApplication());
		// A null or empty tkey means no session, so the activity starts SignFrom and finishes, and
		// init and the first load never run.
		if (this.app_cache.tkey == null || this.app_cache.tkey.equals("")) {
			Intent intent = new Intent(this, SignFrom.class);
			startActivity(intent);
			overridePendingTransition(R.anim.ap2, R.anim.ap1);
			this.finish();
		} else {
			init(); // 调用init()初始化界面上的控件
			LoadOnlineData(); // 获取和初始化数据并完成数据的显示
		}
	}

	/**
	 * 初始化界面上的控件
	 */
	private void init() {
		history_exit = (ImageButton) findViewById(R.id.history_exit); 
		history_date = (ImageButton) findViewById(R.id.history_date);
		history_log = (TextView) findViewById(R.id.history_log);
		lv = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		lv.setOnRefreshListener(this);
		lv.setOnItemClickListener(this);
		 
		history_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// onDateSet sends st from Common.getYYYYMM() with fi=1 whatever day is picked, and builds
		// the header from characters 0-4 and 4-6 of that YYYYMM string as year and month; unlike
		// LoadOnlineData, this reply is not stored with SaveObject.
		history_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				history_date.setEnabled(false);
				Calendar c = Calendar.getInstance();
				new DoubleDatePickerDialog(HistoryParkingActivity.this, 0, new DoubleDatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker startDatePicker,
							int startYear,int startMonthOfYear, int startDayOfMonth) {
						new NetworkControl(HistoryParkingActivity.this){
							@Override
							public void onPostExecute(com.ralvomex.Type.ResultData r_data) {
								if (r_data.isSuc()) {
									RecordSearchInfo reply = new RecordSearchInfo(r_data.result_data);
									if (reply.return_code.equals("00")) {
										res_info = reply;
										
										history_log.setText(Common.getYYYYMM().substring(0, 4)+"年 "+Common.getYYYYMM().substring(4, 6)+"月停车记录");
										his = new HistoryCarAdapter(HistoryParkingActivity.this, res_info);
										lv.setAdapter(his);
									} else {
										r_data.return_code = reply.return_code;
										r_data.error_mess = reply.error_mess;
									}
								} 
								super.onPostExecute(r_data);
							};
						}.execute("POST", String.format("%srecordSearch?tkey=%s&tstamp=%d&st=%s&fi=1", 
									getString(R.string.server_url), app_cache.tkey, System.currentTimeMillis() / 1000,Common.getYYYYMM()),"");
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),false).show();
				// show() returns without waiting for a choice, so the button is enabled again as
				// soon as the dialog is displayed.
				history_date.setEnabled(true);
			}
		});
	}

	/**
	 * 获取和初始化数据并完成数据的显示,网络加载数据
	 */
	private void LoadOnlineData() {
		// First load asks with an empty st from fi=1; tstamp is the current Unix time in seconds,
		// and a "00" reply is also cached with SaveObject.
		new NetworkControl(this) {
			@Override
			public void onPostExecute(com.ralvomex.Type.ResultData r_data) {
				if (r_data.isSuc()) {
					res_info = new RecordSearchInfo(r_data.result_data);
					if (res_info.return_code.equals("00")) {
						res_info.SaveObject(HistoryParkingActivity.this);
						his = new HistoryCarAdapter(HistoryParkingActivity.this, res_info);
						lv.setAdapter(his);
					} else {
						// Copying return_code and error_mess into r_data before
						// super.onPostExecute lets the base class see the server's rejection even
						// though the transport succeeded.
						r_data.return_code = res_info.return_code;
						r_data.error_mess = res_info.error_mess;
					}
				}
				super.onPostExecute(r_data);
			};
		}
		.execute("POST", String.format("%srecordSearch?tkey=%s&tstamp=%d&st=&fi=1", getString(R.string.server_url), app_cache.tkey, System.currentTimeMillis() / 1000),"");
	}
	
	/**
	 * 获取和初始化数据并完成数据的显示，数据在本地缓存
	 * @param res_info
	 */
	private void LoadData(RecordSearchInfo res_info) {
		// The res_info argument is replaced at once by the copy LoadObject reads back, and a null
		// result leaves the current adapter in place.
		res_info = RecordSearchInfo.LoadObject(HistoryParkingActivity.this);
		if (res_info!=null) {
			his = new HistoryCarAdapter(this, res_info);
			lv.setAdapter(his);
		}
	}

	/**
	 * 点击列表项：把该条停车记录传给详情界面并打开
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();

		// position - 1 maps the clicked row to tran_list, so position 1 reads entry 0; the extra
		// names must match those HistoryItemActivity reads, where batch_no and host_ls are read
		// back as longs.
		intent.putExtra("item_batch_no",res_info.tran_list.get(position - 1).batch_no);
		intent.putExtra("item_host_ls", res_info.tran_list.get(position - 1).host_ls);
		intent.putExtra("item_oper_code", res_info.tran_list.get(position - 1).oper_code);
		intent.putExtra("item_oper_id", res_info.tran_list.get(position - 1).oper_id);
		
		intent.putExtra("item_car_license",res_info.tran_list.get(position - 1).car_license);
		intent.putExtra("item_car_depict",res_info.tran_list.get(position - 1).car_depict);
		intent.putExtra("item_car_type",res_info.tran_list.get(position - 1).car_type);
		intent.putExtra("item_park_name",res_info.tran_list.get(position - 1).park_name);
		intent.putExtra("item_arrive_time",res_info.tran_list.get(position - 1).arrive_time);
		intent.putExtra("item_depark_time",res_info.tran_list.get(position - 1).depark_time);
		intent.putExtra("item_stop_times",res_info.tran_list.get(position - 1).stop_times);
		intent.putExtra("item_should_pay",res_info.tran_list.get(position - 1).should_pay);
		intent.putExtra("item_total_arrive",res_info.tran_list.get(position - 1).total_arrive);
		intent.putExtra("item_pay_flag",res_info.tran_list.get(position - 1).pay_flag);
		intent.putExtra("item_oper_url",res_info.tran_list.get(position - 1).oper_url);
		intent.putExtra("item_oper_name",res_info.tran_list.get(position - 1).oper_name);
		intent.putExtra("item_oper_phone",res_info.tran_list.get(position - 1).oper_phone);
		intent.putExtra("item_total_rlevel",res_info.tran_list.get(position - 1).total_rlevel);
		intent.putExtra("item_total_complaints",res_info.tran_list.get(position - 1).total_complaints);
		intent.putExtra("item_fee_depict", res_info.tran_list.get(position - 1).fee_depict);
		
		intent.setClass(HistoryParkingActivity.this, HistoryItemActivity.class);
		startActivity(intent);
	}

	/**
	 * refreshView:刷新请求 getLoadingLayoutProxy():加载数据的执行布局
	 * getCurrentMode():得到当前状态
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(this,
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

		// PULL_FROM_END loads further records; any other mode is a pull from the start and reloads
		// the list from fi=1.
		PullToRefreshBase.Mode mode = refreshView.getCurrentMode();
		if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
			// More records are loaded only once a list has loaded and while its last_num is below
			// total_item. last_num + 1 is sent as fi, the next start index. A "00" reply replaces
			// res_info and the adapter as a whole.
			if (res_info != null && res_info.last_num < res_info.total_item) {
				if (history_log.getText().toString().equals("最近30天停车记录")) datatime = "";else datatime = Common.getYYYYMM();
				// With last_num 20 and total_item 45 the request asks for fi=21; once last_num
				// reaches total_item the else branch only shows a toast.
				new NetworkControl(null) {
					@Override
					public void onPostExecute(com.ralvomex.Type.ResultData r_data) {
						if (r_data.isSuc()) {
							RecordSearchInfo reply = new RecordSearchInfo(r_data.result_data);
							if (reply.return_code.equals("00")) {
								res_info = reply;
								res_info.SaveObject(HistoryParkingActivity.this);
								his = new HistoryCarAdapter(HistoryParkingActivity.this, res_info);
								lv.setAdapter(his);
								// Each outcome of the request calls onRefreshComplete, which ends
								// the list's refreshing state so the loading indicator closes.
								lv.onRefreshComplete();
							} else {
								r_data.return_code = reply.return_code;
								r_data.error_mess = reply.error_mess;
								lv.onRefreshComplete();
							}
						} else {
							lv.onRefreshComplete();
						}
						super.onPostExecute(r_data);
					}
				}.execute(
						"POST",
						String.format("%srecordSearch?tkey=%s&tstamp=%d&st=%s&fi=%d",
										getString(R.string.server_url),
										app_cache.tkey,
										System.currentTimeMillis() / 1000,datatime, res_info.last_num + 1), "");
			} else {
				Toast.makeText(HistoryParkingActivity.this, "没有数据加载了", Toast.LENGTH_SHORT).show();
				// Completion is posted 1000 ms later instead of being called here, so the refresh
				// indicator stays up for a second alongside the toast.
				lv.postDelayed(new Runnable() {
					@Override
					public void run() {
						lv.onRefreshComplete();
					}
				}, 1000);
			}
		} else {
			if (history_log.getText().toString().equals("最近30天停车记录")) datatime = "";else datatime = Common.getYYYYMM();
			try {
				if (islicked) {
					islicked = false;
					new NetworkControl(null) {
						@Override
						public void onPostExecute(com.ralvomex.Type.ResultData r_data) {
							if (r_data.isSuc()) {
								RecordSearchInfo reply = new RecordSearchInfo(r_data.result_data);
								// ClearObject runs before the return code is checked, so the local
								// cache is emptied even when the server rejects the request, and
								// only a "00" reply writes a new copy.
								reply.ClearObject(HistoryParkingActivity.this);
								if (reply.return_code.equals("00")) {
									res_info = reply;
									res_info.SaveObject(HistoryParkingActivity.this);
									his = new HistoryCarAdapter(HistoryParkingActivity.this, res_info);
									lv.setAdapter(his);
									islicked = true;
									lv.onRefreshComplete();
								} else {
									r_data.return_code = reply.return_code;
									r_data.error_mess = reply.error_mess;
									lv.onRefreshComplete();
									islicked = true;
								}
							} else {
								lv.onRefreshComplete();
								islicked = true;
							}
							super.onPostExecute(r_data);
						}
					}.execute("POST",String.format("%srecordSearch?tkey=%s&tstamp=%d&st=%s&fi=1",getString(R.string.server_url),
							app_cache.tkey,System.currentTimeMillis() / 1000,datatime),"");
				}
			} catch (Exception e) {
				// Any exception while building or starting the request still ends the refresh and
				// frees islicked for the next pull.
				lv.onRefreshComplete();
				islicked = true;
			}
		}
	}
}
