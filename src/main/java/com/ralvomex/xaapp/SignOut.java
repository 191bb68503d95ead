/*
 * Runs the account screen. It shows the signed-in phone number from the application object and the
 * app version name. It can open the verification screen in "change" mode. Sign-out needs a
 * confirmation dialog, then posts the current tkey; on "00" it clears the stored sign-in record
 * and the cached phone and key, then shows a dialog whose button returns to MainActivity.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvomex.Operation.CustomDialog;
import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Operation.Utils;
import com.ralvomex.Type.AppJsonResult;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.SignRetInfo;

public class SignOut extends Activity {

	private TextView sign_out_btn,common_phonenumber,pakeage_number,but_change;
	ImageButton but_sign_exit;
	/**
	 * This is the same application object whose phone and tkey fields SignFrom fills in after
	 * sign-in.
	 */
	private ralvoMexApplication app_cache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_out_activity);
		
		app_cache = (ralvoMexApplication)getApplication();
		sign_out_btn = (TextView)findViewById(R.id.sign_out_btn);
		common_phonenumber = (TextView)findViewById(R.id.common_phonenumber);
		pakeage_number = (TextView)findViewById(R.id.pakeage_number);
		but_change = (TextView)findViewById(R.id.but_change);
		pakeage_number.setText(Utils.getAppVersionName(this));
		
		// Shows whatever phone is cached, which is empty once a sign-out has cleared it.
		common_phonenumber.setText(app_cache.phone);
		
		but_sign_exit = (ImageButton)findViewById(R.id.but_sign_exit);
		but_sign_exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		but_change.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignOut.this,VerifyCodeActivity.class);
				intent.putExtra("type", "change");
				// Passes the number as currently displayed, not as re-read from storage.
				intent.putExtra("phone", common_phonenumber.getText().toString());
				startActivity(intent);
				overridePendingTransition(R.anim.ap2, R.anim.ap1);
			}
		});
		sign_out_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomDialog.Builder builder = new CustomDialog.Builder(SignOut.this);
				builder.setMessage("确认退出登录吗?");
				builder.setTitle("退出确认");
				// Only the positive button reaches signout(); the negative button just dismisses
				// the dialog.
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						signout();
					}
				});
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				builder.create().show();
			}
		});
	}
	
	/**
	 * The URL is built when the method is called, so it uses the tkey current at that moment, with
	 * tstamp in whole seconds.
	 */
	private void signout(){
		new NetworkControl(SignOut.this){
			@Override
			public void onPostExecute(ResultData r_data) {
				// If the request itself fails, no toast or dialog appears here; only the base
				// handler reacts.
				if(r_data.isSuc()){
					
					AppJsonResult app_rest = new AppJsonResult(r_data.result_data);
					if(app_rest.return_code.equals("00")){
						// The stored record is cleared before the in-memory fields, so both are
						// emptied before the dialog appears.
						SignRetInfo signRetInfo = SignRetInfo.LoadObject(getBaseContext());
						signRetInfo.ClearObject(getBaseContext());
						app_cache.phone = "";
						app_cache.tkey = "";
						
						new CustomDialog.Builder(SignOut.this).
						setTitle("退出登录").
						setMessage("已退出登录").
						setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(SignOut.this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("tabhost",0);
								startActivity(intent);
								finish();
							}
						}).create().show();
					}
					else
						Toast.makeText(SignOut.this, "签退失败", Toast.LENGTH_SHORT).show();
				}
				// Called after every branch, success or not.
				super.onPostExecute(r_data);
			}
		}.execute(new String[]{"POST",String.format("%sSignOut?tkey=%s&tstamp=%d", getString(R.string.server_url), app_cache.tkey,System.currentTimeMillis()/1000L),""});
	}
}
