/*
 * Shows the operator and car park of one parking stop, lets the user pick one of seven complaint
 * types and posts it to the server's plmComplaints endpoint. onCreate rebuilds a StopCertificate
 * from the intent extras, converting a LeaveCertificate when ctrl_type asks for one, then fills
 * the views and wires the exit, radio group and commit handlers. The radio listener keeps check_id
 * current. The commit click reads it together with stop_cf and the application's tkey, so each
 * request carries the selection at the moment of the tap.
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
import com.ralvomex.Type.LeaveCertificate;
import com.ralvomex.Type.StopCertificate;

import java.net.URLEncoder;

/**
 * Files a complaint for one parking stop, read from the same extras as the rating screen
 * ("leave_trans.StopCertificate", or "leave_trans.LeaveCertificate" with its ctrl_type), and sends
 * the chosen complaint type.
 */
public class PlmTs extends Activity {

	private StopCertificate stop_cf;
	private ralvoMexApplication app_cache;
	private TextView title_name;
	private ImageButton title_exit;
    /**
     * Complaint type sent as cltt, from 1 to 7; it starts at 1, so a commit before any radio
     * change reports type 1.
     */
    private int check_id = 1;
    RadioGroup raGroup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_plm_ts);
		app_cache = (ralvoMexApplication)getApplication();
		Intent intent = getIntent(); 
		Bundle bundle= intent.getExtras();
		// Without any extras, bundle is null and this line throws.
		// A LeaveCertificate names the operator oper_* and the arrival arrive_time.
		if ("LeaveCertificate".equals(bundle.getString("ctrl_type"))) {
			LeaveCertificate l_cf = new LeaveCertificate(bundle.getString("leave_trans.LeaveCertificate"));
			// Builds the stop certificate from the leave certificate's JSON, then copies the
			// operator fields and arrive_time across under their plm_* and stop_time names.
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
		title_name = (TextView) findViewById(R.id.title_name);
		title_exit = (ImageButton)findViewById(R.id.title_exit);
		title_name.setText("停车投诉");
		title_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps each radio button id to its ordinal, e.g. radioButton3 gives 3; an id
				// outside the seven cases leaves check_id unchanged.
				switch (checkedId) {
				case R.id.radioButton1:
					
					check_id = 1;
					break;
				case R.id.radioButton2:
			
					check_id = 2;
					break;
				case R.id.radioButton3:
				
					check_id = 3;
					break;
				case R.id.radioButton4:
				
					check_id = 4;
					break;
				case R.id.radioButton5:
				
					check_id = 5;
					break;
				case R.id.radioButton6:
				
					check_id = 6;
					break;
				case R.id.radioButton7:
									
					check_id = 7;
					break;
				}
			}
		});
		// Each tap builds a fresh request from the current state: tstamp is the time in seconds,
		// car is URL-encoded, tty is always "01" and cltt is check_id formatted as text, e.g. "4".
		findViewById(R.id.but_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new NetworkControl(PlmTs.this){
					@Override
					public void onPostExecute(ResultData r_data){
						if(r_data.isSuc()){
							AppJsonResult stop_scan = new AppJsonResult(r_data.result_data);
							// Success needs the server's return_code "00" on top of transport
							// success; the dialog's button then closes the screen.
							if(stop_scan.return_code.equals("00")){
								CustomDialog.Builder customBuilder = new CustomDialog.Builder(
										PlmTs.this);
								customBuilder.setTitle("投诉")
								.setMessage("投诉成功")
								.setPositiveButton("返回",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).create().show();								
							}else{
	        					// Passes the server's failure code and message on through r_data
	        					// to the base onPostExecute called below.
	        					r_data.return_code = stop_scan.return_code;
	        					r_data.error_mess = stop_scan.error_mess;
							}
						}						
						super.onPostExecute(r_data);
					}
				}.execute("POST",String.format("%splmComplaints?tkey=%s&tstamp=%d&batch=%d&hostls=%d&plm=%s&car=%s&cty=%s&tty=%s&trd=%s&cltt=%s",
						getString(R.string.server_url),app_cache.tkey,System.currentTimeMillis()/1000,		
						stop_cf.batch_no,stop_cf.host_ls,
						stop_cf.plm_id,URLEncoder.encode(stop_cf.car_license),stop_cf.car_type,"01",stop_cf.stop_time,
						check_id),"");	
			}
		});	
	}
}
