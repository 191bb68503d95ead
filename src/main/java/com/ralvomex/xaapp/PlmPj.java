/*
 * Shows the operator and car park of one parking stop, lets the user set a star rating and posts
 * it to the server's plmAppraisal endpoint. onCreate first rebuilds a StopCertificate from the
 * intent extras, converting a LeaveCertificate when ctrl_type asks for one, then fills the views
 * and wires two buttons. The commit button reads stop_cf, the application's tkey and the current
 * rating at click time. Its reply either shows a success dialog that closes the screen or passes
 * the server's error on to NetworkControl.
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
import com.ralvomex.Type.LeaveCertificate;
import com.ralvomex.Type.StopCertificate;

import java.math.BigDecimal;
import java.net.URLEncoder;

/**
 * Rates the operator for one parking stop. The stop arrives as a StopCertificate string under the
 * extra "leave_trans.StopCertificate", or with ctrl_type "LeaveCertificate" as a LeaveCertificate
 * string under "leave_trans.LeaveCertificate".
 */
public class PlmPj extends Activity {

	/**
	 * Stop being rated, set once in onCreate and read again by the commit click for the batch,
	 * host_ls, operator, car and stop time it sends.
	 */
	private StopCertificate stop_cf;	
	/**
	 * Application object whose tkey goes into the request URL.
	 */
	private ralvoMexApplication app_cache;
	private TextView title_name;
	private ImageButton title_exit;
	private RatingBar ratingBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_plm_pj);
		app_cache = (ralvoMexApplication)getApplication();
		Intent intent = getIntent(); 
		Bundle bundle= intent.getExtras();
		// Without any extras, bundle is null and this line throws.
		// A LeaveCertificate names the operator oper_* and the arrival arrive_time.
		if ("LeaveCertificate".equals(bundle.getString("ctrl_type"))) {
			LeaveCertificate l_cf = new LeaveCertificate(bundle.getString("leave_trans.LeaveCertificate"));
			// Starts the stop certificate from the leave certificate's JSON, then copies the
			// operator fields and arrive_time into their plm_* and stop_time counterparts.
			stop_cf = new StopCertificate(l_cf.CreateObject());
			stop_cf.plm_name = l_cf.oper_name;
			stop_cf.plm_id = l_cf.oper_id;
			stop_cf.plm_code = l_cf.oper_code;
			stop_cf.stop_time = l_cf.arrive_time;
		} else
		stop_cf = new StopCertificate(bundle.getString("leave_trans.StopCertificate"));
		((TextView)findViewById(R.id.txt_oper_name)).setText(stop_cf.plm_name);
		((TextView)findViewById(R.id.txt_oper_id)).setText(stop_cf.plm_id);
		((TextView)findViewById(R.id.txt_oper_code)).setText(stop_cf.plm_code);
		((TextView)findViewById(R.id.txt_park_name)).setText(stop_cf.park_name);
		ratingBar = (RatingBar)findViewById(R.id.ratingBar);
		// Prefills the bar with the stop's total_rlevel, so committing without touching it sends
		// that level again.
		ratingBar.setRating(stop_cf.total_rlevel);
		title_name = (TextView) findViewById(R.id.title_name);
		title_exit = (ImageButton)findViewById(R.id.title_exit);
		title_name.setText("停车评价");
		title_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
		// The level sent is the bar's rating rounded half up to a whole number, e.g. 3.5 becomes
		// "4" and 2.0 becomes "2"; tstamp is the current time in seconds, car is URL-encoded so
		// characters outside the URL-safe set survive the query, and tty is always "01".
		findViewById(R.id.but_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new NetworkControl(PlmPj.this){
					@Override
					public void onPostExecute(ResultData r_data){
						if(r_data.isSuc()){
							AppJsonResult stop_scan = new AppJsonResult(r_data.result_data);
							// Transport success is not enough: the server's JSON must also carry
							// return_code "00", and finish waits until the dialog's button is
							// pressed.
							if(stop_scan.return_code.equals("00")){
								CustomDialog.Builder customBuilder = new CustomDialog.Builder(
										PlmPj.this);
								customBuilder.setTitle("评价")
								.setMessage("评价成功")
								.setPositiveButton("返回",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).create().show();	
							}else{
	        					// Copies the server's failure code and message into r_data, so the
	        					// base onPostExecute called next receives them instead of the
	        					// transport result.
	        					r_data.return_code = stop_scan.return_code;
	        					r_data.error_mess = stop_scan.error_mess;
							}
						}						
						super.onPostExecute(r_data);
					}
				}.execute("POST",String.format("%splmAppraisal?tkey=%s&tstamp=%d&batch=%d&hostls=%d&plm=%s&car=%s&cty=%s&tty=%s&trd=%s&level=%s",
						getString(R.string.server_url),app_cache.tkey,System.currentTimeMillis()/1000,
						stop_cf.batch_no,stop_cf.host_ls,
						stop_cf.plm_id,URLEncoder.encode(stop_cf.car_license),stop_cf.car_type,"01",stop_cf.stop_time,
						(new BigDecimal(ratingBar.getRating()).setScale(0, BigDecimal.ROUND_HALF_UP)).toPlainString()),"");	
			}
		});
	}
}
