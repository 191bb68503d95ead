/*
 * Runs the login screen. Tapping logon checks the phone and password, then posts an activation
 * request that describes the handset. Only if activation answers "00" does it post the sign-in
 * request. Sign-in codes "00" and "10" store the returned key in the application object and in
 * preferences, start PushService and return to MainActivity. The two requests are nested
 * callbacks, so sign-in always runs after activation has finished. The other buttons go back to
 * the main screen, open registration or open the forgot-password verification screen.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Operation.Utils;
import com.ralvomex.Service.PushService;
import com.ralvomex.Type.ActivationInfo;
import com.ralvomex.Type.AppJsonResult;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.SignRetInfo;

public class SignFrom extends Activity {

	/**
	 * The logon handler reads these two fields on each click.
	 */
	EditText txtUser,txtPwd;
	private TextView title_name;
	private ImageButton title_exit;
	/**
	 * Set only when sign-in returns "10", then forwarded to MainActivity as the "urlapk" extra.
	 */
	String urlapk = "";
	
	SignRetInfo sign_info;
	AppJsonResult ret_info;
	
	/**
	 * The "Devicid" preferences file, where a successful sign-in writes the "deviceId" key.
	 */
	SharedPreferences mySharedPreferences;
	SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sign_from);
		mySharedPreferences = getSharedPreferences("Devicid",Activity.MODE_PRIVATE);
		editor = mySharedPreferences.edit();	
	    
		txtUser = (EditText)findViewById(R.id.txt_user);
	    txtPwd = (EditText)findViewById(R.id.txt_pwd);
	    
	    title_name = (TextView)findViewById(R.id.title_name);
		title_exit = (ImageButton)findViewById(R.id.title_exit);
		
		title_name.setText("登陆");
		title_exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With CLEAR_TOP, an existing MainActivity higher in the task is brought forward
				// rather than stacked again, and it receives tabnum 0.
				Intent intent = new Intent(SignFrom.this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tabnum",0);
				startActivity(intent);
				overridePendingTransition(R.anim.ap2, R.anim.ap1); 
				finish();
			}
		});
		
		findViewById(R.id.but_commit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Registration finishes this screen, but forgot-password below does not, so Back
				// from that screen returns here.
				Intent intent = new Intent(SignFrom.this,RegisterFrom.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.ap2, R.anim.ap1); 
				finish();
			}
		});
		
		findViewById(R.id.but_forgetpsw).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignFrom.this,VerifyCodeActivity.class);
				intent.putExtra("type", "forget");
				startActivity(intent);
				overridePendingTransition(R.anim.ap2, R.anim.ap1); 
			}
		});
		
		findViewById(R.id.but_logon).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ActivationInfo act_info = new ActivationInfo();
				act_info.phone = txtUser.getText().toString();
				act_info.password = txtPwd.getText().toString();
				// The checks run in order and the first failure returns before any network call:
				// empty phone, then the Utils.isMobileNO format, then a password under 6
				// characters. For example, "12345" gets a field error on txtPwd.
				if(TextUtils.isEmpty(act_info.phone)){
					Toast.makeText(SignFrom.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
					return ;
				}
				if(!Utils.isMobileNO(act_info.phone)){
					Toast.makeText(SignFrom.this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
					return ;
				}
				if(TextUtils.isEmpty(act_info.password) || act_info.password.length()<6){
					txtPwd.setError("请输入正确位数的密码");
					return ;
				}
				// The device ID, model, OS release and manufacturer go into the activation body,
				// and dtype is sent as the fixed string "02".
				act_info.sid = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				act_info.dtype = "02";
				act_info.dmodel = android.os.Build.MODEL;
				act_info.sys_ver = android.os.Build.VERSION.RELEASE;
				act_info.dname = android.os.Build.MANUFACTURER;
				
				// Activate the device first, then sign in
				new NetworkControl(SignFrom.this){
					@Override
					public void onPostExecute(ResultData r_data) {
						// If the request did not succeed, parsing is skipped and r_data goes
						// straight to the base handler.
						if(r_data.isSuc()){
							ret_info = new AppJsonResult(r_data.result_data);
							if(ret_info.return_code.equals("00")){
								// The sign-in request is built with a null context, unlike the
								// activation request. The device ID is used for both sid and
								// token, and tstamp is in seconds.
								new NetworkControl(null){
									@Override
									public void onPostExecute(ResultData r_data) {
										if(r_data.isSuc()){
											sign_info = new SignRetInfo(r_data.result_data);
											// "00" and "10" both store the sign-in; "10" also
											// carries upgrade_url through to MainActivity.
											if(sign_info.return_code.equals("00")){
												sign_info.SaveObject(getBaseContext());
												((ralvoMexApplication)getApplication()).tkey = sign_info.temp_key;
												((ralvoMexApplication)getApplication()).phone = sign_info.phone;	
												// substring(8, 24) keeps the 16 characters at
												// indexes 8 to 23 of temp_key. A key shorter than 24
												// characters throws StringIndexOutOfBoundsException
												// here.
												editor.putString("deviceId", sign_info.temp_key.substring(8, 24)).commit();
												Intent tIntent = new Intent(SignFrom.this,PushService.class);
								        		startService(tIntent);
												Intent intent = new Intent(SignFrom.this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												intent.putExtra("tabnum",0);
												startActivity(intent);
												overridePendingTransition(R.anim.ap2, R.anim.ap1); 
												finish();
											}
											else if(sign_info.return_code.equals("10")){
												// Signed in, with an upgrade available
												sign_info.SaveObject(getBaseContext());
												((ralvoMexApplication)getApplication()).tkey = sign_info.temp_key;
												((ralvoMexApplication)getApplication()).phone = sign_info.phone;	
												urlapk = sign_info.upgrade_url;
												editor.putString("deviceId", sign_info.temp_key.substring(8, 24)).commit();
												Intent tIntent = new Intent(SignFrom.this,PushService.class);
								        		startService(tIntent);
												Intent intent = new Intent(SignFrom.this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												intent.putExtra("tabnum",0);
												intent.putExtra("urlapk", urlapk);
												startActivity(intent);
												overridePendingTransition(R.anim.ap2, R.anim.ap1); 
												finish();
											}
											else{
												// Any other code clears the stored sign-in and the
												// cached key, then copies the server's code and
												// message into r_data so the base handler sees them.
												sign_info.ClearObject(getBaseContext());
												((ralvoMexApplication)getApplication()).tkey = "";
												r_data.return_code = sign_info.return_code;
												r_data.error_mess = sign_info.error_mess;
											}
										}
										super.onPostExecute(r_data);
									}
								}.execute(new String[]{"POST",String.format("%sSign?sid=%s&tstamp=%d&token=%s&sver=%s",getString(R.string.server_url),((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(),System.currentTimeMillis()/1000L,
										((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(),Utils.SverName(SignFrom.this)),""});
							}
							else {
								// Activation failed, so its code and message replace those in
								// r_data for the base handler.
								r_data.return_code = ret_info.return_code;
								r_data.error_mess = ret_info.error_mess;
							}
						}
						// The base handler receives r_data on every path, whether success, parse
						// or failure.
						super.onPostExecute(r_data);
					}
				}.execute(new String[]{"POST",String.format("%sActivation",getString(R.string.server_url)),act_info.CreateObject()});
			}
		});
	}
	
}
