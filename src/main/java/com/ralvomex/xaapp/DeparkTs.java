/*
 * Shows operator details from the launching Intent, lets the user pick one of seven complaint
 * reasons in a radio group, and submits the choice to plmComplaints. The change listener maps
 * radioButton1 through radioButton7 to check_id "1" through "7". The POST sends check_id as cltt,
 * together with the intent's batch, hostls, plm, car, cty and trd extras and tty "02". On return
 * code "00", a dialog confirms the result and its button closes the activity.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvomex.Operation.CustomDialog;
import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Type.AppJsonResult;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.StopCertificate;

import java.net.URLEncoder;

public class DeparkTs extends Activity {

	private ralvoMexApplication app_cache;
	private StopCertificate stop_cf;
	private TextView title_name;
	private ImageButton title_exit;
	RadioGroup raGroup;
	/**
	 * Starts at "1", so a submission made without changing the selection sends reason 1.
	 */
	private String check_id="1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_plm_ts);
		app_cache = (ralvoMexApplication) getApplication();
		final Intent intent = getIntent();
		((TextView) findViewById(R.id.txt_oper_name)).setText(intent
				.getStringExtra("name"));
		((TextView) findViewById(R.id.txt_oper_id)).setText(intent
				.getStringExtra("plm"));
		((TextView) findViewById(R.id.txt_oper_code)).setText(intent
				.getStringExtra("cpde"));
		((TextView) findViewById(R.id.txt_park_name)).setText(intent
				.getStringExtra("park"));
	
		title_name = (TextView) findViewById(R.id.title_name);
		title_exit = (ImageButton) findViewById(R.id.title_exit);
		title_name.setText("取车投诉");
		title_exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeparkTs.this.finish();
			}
		});
		
		((RadioGroup) this.findViewById( R.id.radioGroup )).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checked id that is not listed, including -1 when the group is cleared, matches
				// no case and leaves check_id at its previous value.
				switch (checkedId) {
				case R.id.radioButton1:
					check_id = "1";
					break;
				case R.id.radioButton2:
					check_id = "2";
					break;
				case R.id.radioButton3:
					check_id = "3";
					break;
				case R.id.radioButton4:
					check_id = "4";
					break;
				case R.id.radioButton5:
					check_id = "5";
					break;
				case R.id.radioButton6:
					check_id = "6";
					break;
				case R.id.radioButton7:
					check_id = "7";
					break;
				}
			}
		});
		
		// check_id is read when the button is tapped, so the latest selection is sent. Missing
		// batch or hostls extras go out as 0, and the license is URL-encoded.
		findViewById(R.id.but_commit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new NetworkControl(DeparkTs.this) {
							public void onPostExecute(ResultData r_data) {
								if (r_data.isSuc()) {
									AppJsonResult stop_scan = new AppJsonResult(
											r_data.result_data);
									// Only return code "00" counts as success; any other code goes
									// to the else branch.
									if (stop_scan.return_code.equals("00")) {
										new CustomDialog.Builder(
												DeparkTs.this)
												.setTitle("投诉")
												.setMessage("投诉成功")
												.setPositiveButton(
														"返回",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																DeparkTs.this.finish();
															}
														}).create().show();

									} else {
										// Copying the code and message into r_data lets
										// super.onPostExecute report the server's refusal.
										r_data.return_code = stop_scan.return_code;
										r_data.error_mess = stop_scan.error_mess;
									}

								}

								super.onPostExecute(r_data);

							}
						}.execute(
								"POST",
								String.format(
										"%splmComplaints?tkey=%s&tstamp=%d&batch=%d&hostls=%d&plm=%s&car=%s&cty=%s&tty=%s&trd=%s&cltt=%s",
										getString(R.string.server_url),
										app_cache.tkey,
										System.currentTimeMillis() / 1000,
										intent.getLongExtra("batch",0),
										intent.getLongExtra("hostls",0),
										intent.getStringExtra("plm"),
										URLEncoder.encode(intent.getStringExtra("car")),
										intent.getStringExtra("cty"),
										"02",
										intent.getStringExtra("trd"),
										check_id
										), "");
					}
				});
	}
}
