/*
 * Shows an operator's name, id and code and the parking name, all taken from the launching Intent,
 * with a star rating preset from the "level" extra, and submits the rating to plmAppraisal. The
 * POST reuses the intent's batch, hostls, plm, car, cty and trd extras, with tty fixed to "02". On
 * return code "00", a dialog confirms the result and its button closes the activity.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralvomex.Operation.CustomDialog;
import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Type.AppJsonResult;
import com.ralvomex.Type.ResultData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;

public class DeparkPj extends Activity {

	private ralvoMexApplication app_cache;
	private RatingBar ratingBar;
	private TextView title_name;
	private ImageButton title_exit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_plm_pj);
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
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		// Without a "level" extra, the bar starts at 1.
		ratingBar.setRating(intent.getIntExtra("level", 1));
	
		title_name = (TextView) findViewById(R.id.title_name);
		title_exit = (ImageButton) findViewById(R.id.title_exit);
		title_name.setText("取车评价");
		title_exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeparkPj.this.finish();
			}
		});
		// The rating is read when the button is tapped and rounded half up to a whole number, so
		// 3.5 stars sends level 4 and 2.0 sends 2. Missing batch or hostls extras are sent as 0.
		findViewById(R.id.but_commit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new NetworkControl(DeparkPj.this) {
							public void onPostExecute(ResultData r_data) {
								if (r_data.isSuc()) {
									AppJsonResult stop_scan = new AppJsonResult(
											r_data.result_data);
									// Only return code "00" counts as success; any other code goes
									// to the else branch.
									if (stop_scan.return_code.equals("00")) {
										new CustomDialog.Builder(
												DeparkPj.this)
												.setTitle("评价")
												.setMessage("评价成功")
												.setPositiveButton(
														"返回",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																DeparkPj.this.finish();
															}
														}).create().show();

									} else {
										// Copying the code and message into r_data passes the
										// failure to super.onPostExecute for reporting.
										r_data.return_code = stop_scan.return_code;
										r_data.error_mess = stop_scan.error_mess;
									}

								}

								super.onPostExecute(r_data);

							}
						}.execute(
								"POST",
								String.format(
										"%splmAppraisal?tkey=%s&tstamp=%d&batch=%d&hostls=%d&plm=%s&car=%s&cty=%s&tty=%s&trd=%s&level=%s",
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
										new BigDecimal(ratingBar.getRating()).setScale(0, RoundingMode.HALF_UP).toPlainString()
										), "");
					}
				});
	}
}
