/*
 * Registers a phone number. One button requests a verification code for the entered phone and then
 * runs a 60-second cooldown on itself. The commit button validates the form, posts an Activation
 * request with an ActivationInfo JSON body, and on "00" chains a Sign request. A Sign reply of
 * "00" or "10" stores the sign info, sets tkey and phone on the application, saves a deviceId in
 * the "Devicid" preferences, starts PushService and opens MainActivity on tab 0. The exit and sign
 * buttons return to SignFrom.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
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

public class RegisterFrom extends Activity {
	/**
	 * Verification-code button; TimeCount disables it while counting down and re-enables it at the
	 * end.
	 */
	private TextView getcard;
	EditText txtUser;
	EditText txtPwd;
	EditText txtEmail;
	EditText txtPwdConfirm;
	private TextView title_name;
	SignRetInfo sign_info;
	/**
	 * Activation reply, checked before the Sign request is made.
	 */
	AppJsonResult ret_info;
	SharedPreferences mySharedPreferences;
	SharedPreferences.Editor editor;
	/**
	 * 60-second countdown ticking once per second, started only when the code request returns "00"
	 * and cancelled in onDestroy.
	 */
	private TimeCount time;
	private ImageButton title_exit;
	/**
	 * Upgrade URL taken from a Sign reply of "10" and forwarded to MainActivity as "urlapk"; it
	 * stays empty otherwise.
	 */
	String urlapk = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_from);
		time = new TimeCount(60000,1000);//构造CountDownTimer对象
		mySharedPreferences= getSharedPreferences("Devicid", MODE_PRIVATE); 
		editor = mySharedPreferences.edit();
		txtUser = (EditText) findViewById(R.id.txt_user);
		txtPwd = (EditText) findViewById(R.id.txt_pwd);
		txtPwdConfirm = (EditText) findViewById(R.id.txt_pwd_confirm);
		txtEmail = (EditText) findViewById(R.id.txt_email); 
		title_name = (TextView) findViewById(R.id.title_name);
		getcard = (TextView) findViewById(R.id.getcard);
		getcard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Checks the number locally with Utils.isMobileNO before any request is made.
                if (false == Utils.isMobileNO(txtUser.getText().toString())) {
    			    Toast.makeText(RegisterFrom.this, "请输入正确的手机号",Toast.LENGTH_SHORT).show();}
                else
                {
				// The request sends the device id as sid, the time in seconds as tstamp and
				// ct_type "01"; the countdown starts only on return_code "00", so after a failed
				// request the button stays usable.
				new NetworkControl(RegisterFrom.this) {
					public void onPostExecute(ResultData r_data) {
						if (r_data.isSuc()) {
							AppJsonResult app_rest = new AppJsonResult(r_data.result_data);
							if (app_rest.return_code.equals("00")) {								
							     time.start();							
							 } else {
								// Hands the server's failure code and message to the base
								// onPostExecute through r_data.
								r_data.return_code = app_rest.return_code;
								r_data.error_mess = app_rest.error_mess;
							}
						}
						super.onPostExecute(r_data);
					}
				}.execute(
						"POST",
						String.format("%sVerifyCode?sid=%s&tstamp=%d&phone=%s&ct_type=%s",
								getString(R.string.server_url),
								((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(),
								System.currentTimeMillis()/1000,txtUser.getText().toString(),"01"),
						"");	
                }
				
			}
		});		
		title_exit = (ImageButton)findViewById(R.id.title_exit);
		title_name.setText("注册");
		title_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to SignFrom with CLEAR_TOP, so a SignFrom already in the task is brought
				// back with the activities above it closed, not stacked again.
				Intent intent = new Intent(RegisterFrom.this,SignFrom.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.ap2, R.anim.ap1);
				finish();
			}
		});
		// Does the same as the exit button.
		findViewById(R.id.but_sign).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterFrom.this, SignFrom.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.ap2, R.anim.ap1);
				finish();
			}
		});
		findViewById(R.id.but_commit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivationInfo act_info = new ActivationInfo();
						act_info.phone = txtUser.getText().toString();
						act_info.password = txtPwd.getText().toString();
						final String user_name = txtUser.getText().toString();
						final String pwd = txtPwd.getText().toString();
						String pwd_confirm = txtPwdConfirm.getText().toString();
						String identifying = txtEmail.getText().toString();
						// Checks run in order and only the first failure is reported: empty phone,
						// phone format, password of at least 8 characters, confirmation of at
						// least 8, matching passwords, then a code of at least 6; e.g. a
						// 7-character password stops at the first length check.
						if (TextUtils.isEmpty(act_info.phone)) {
							txtUser.setError("用户名不能为空");
						} else if (false == Utils.isMobileNO(act_info.phone)) {
							Toast.makeText(RegisterFrom.this,"请输入正确手机号",Toast.LENGTH_SHORT).show();
						} else if (TextUtils.isEmpty(act_info.password)
								||act_info.password.length() < 8) {
							Toast.makeText(RegisterFrom.this,"密码至少8位",Toast.LENGTH_SHORT).show();
						} else if (TextUtils.isEmpty(pwd_confirm)||pwd_confirm.length() < 8) {
							Toast.makeText(RegisterFrom.this,"密码至少8位",Toast.LENGTH_SHORT).show();
						} else if (!act_info.password.equals(pwd_confirm)) {
							Toast.makeText(RegisterFrom.this,"重复输入密码不正确",Toast.LENGTH_SHORT).show();
						} else if (TextUtils.isEmpty(identifying)||identifying.length()<6) {
							Toast.makeText(RegisterFrom.this,"验证码为6位",Toast.LENGTH_SHORT).show();
						} else {	
							// Device data is added only once every check passes: the device id,
							// dtype "02", and the model, OS release and manufacturer from Build.
							act_info.sid=((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
						    act_info.dtype="02";
						    act_info.dmodel=android.os.Build.MODEL;
						    act_info.sys_ver=android.os.Build.VERSION.RELEASE;
						    act_info.dname=android.os.Build.MANUFACTURER;
						    act_info.verify_c = identifying;
						    // Activation is posted with the ActivationInfo JSON as its body; only
						    // a "00" reply leads to the Sign request.
						    new NetworkControl(RegisterFrom.this){
						    	@Override
								public void onPostExecute(ResultData r_data) {
									if (r_data.isSuc()) {	
										ret_info = new AppJsonResult(r_data.result_data);
										if(ret_info.return_code.equals("00")){
											// The Sign request is built with a null context
											// instead of the activity, and sends Build.ID as token
											// plus the app version from Utils.SverName.
											new NetworkControl(null) {
												@Override
												public void onPostExecute(ResultData r_data) {
													if (r_data.isSuc()) {
														sign_info = new SignRetInfo(r_data.result_data);
														if (sign_info.return_code.equals("00")) {
															// Reply "00": the sign info is persisted with
															// SaveObject, its temp_key and phone go onto the
															// application, and the screen moves on to
															// MainActivity.
															sign_info.SaveObject(getBaseContext());															
															((ralvoMexApplication) getApplication()).tkey = sign_info.temp_key;
															((ralvoMexApplication) getApplication()).phone = sign_info.phone;
															// substring(8,24) keeps the 16 characters at indexes
															// 8 to 23, so temp_key needs at least 24 characters
															// or this throws; commit() writes the value
															// synchronously, before PushService is started.
															editor.putString("deviceId", sign_info.temp_key.substring(8,24)).commit();
															Intent tIntent = new Intent(RegisterFrom.this,PushService.class);  
													        startService(tIntent); 
															Intent intent = new Intent(
																	RegisterFrom.this,
																	MainActivity.class)
																	.addFlags(
																			Intent.FLAG_ACTIVITY_CLEAR_TOP);
															intent.putExtra("tabnum", 0);
															startActivity(intent);
															overridePendingTransition(
																	R.anim.ap2,
																	R.anim.ap1);															
															finish();
														}
														else if(sign_info.return_code.equals("10"))
														{
															// Reply "10" does the same as "00" and also passes
															// upgrade_url on to MainActivity.
															sign_info.SaveObject(getBaseContext());															
															((ralvoMexApplication) getApplication()).tkey = sign_info.temp_key;
															((ralvoMexApplication) getApplication()).phone = sign_info.phone;
															urlapk = sign_info.upgrade_url;
															editor.putString("deviceId", sign_info.temp_key.substring(8,24)).commit();
															Intent tIntent = new Intent(RegisterFrom.this,PushService.class);  
													        startService(tIntent); 
															Intent intent = new Intent(
																	RegisterFrom.this,
																	MainActivity.class)
																	.addFlags(
																			Intent.FLAG_ACTIVITY_CLEAR_TOP);
															intent.putExtra("tabnum", 0);
															intent.putExtra("urlapk", urlapk);
															startActivity(intent);
															overridePendingTransition(
																	R.anim.ap2,
																	R.anim.ap1);															
															finish();
														}
														else {
															// Any other Sign code clears the saved sign info,
															// empties tkey and passes the code and message to
															// the base handler.
															sign_info
																	.ClearObject(getBaseContext());
															((ralvoMexApplication) getApplication()).tkey = "";
															r_data.return_code = sign_info.return_code;
															r_data.error_mess = sign_info.error_mess;
														}
													}
													super.onPostExecute(r_data);
												}
											}.execute("POST",
													String.format(
															"%sSign?sid=%s&tstamp=%d&token=%s&sver=%s",
															getString(R.string.server_url),
															((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
																	.getDeviceId(),
															System.currentTimeMillis() / 1000,
															android.os.Build.ID,Utils.SverName(RegisterFrom.this)), "");
										}else{
											r_data.return_code = ret_info.return_code;
											r_data.error_mess = ret_info.error_mess;
										}
																									
									}
									super.onPostExecute(r_data);
								}
						    }.execute("POST",
									String.format(
											"%sActivation",
											getString(R.string.server_url)),
									act_info.CreateObject());
						}
					}
				});
	}	

	@Override
	protected void onDestroy() {
		// Stops the countdown so its ticks do not keep updating getcard after the activity is
		// destroyed.
		time.cancel();
		super.onDestroy();
	}
	 /**
	  * Countdown that keeps getcard disabled; e.g. with 42000 ms left a tick shows "(42)后重新获取",
	  * and the finish restores the original text and shape.
	  */
	 class TimeCount extends CountDownTimer {      
	        public TimeCount(long millisInFuture, long countDownInterval) {      
	            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔   
	        }   
	     @Override      
	        public void onFinish() {//计时完毕时触发      
	            getcard.setEnabled(true);      
	            getcard.setBackgroundResource(R.drawable.longbutton_shape);  
	            getcard.setText("获取验证码");      
	        }      
	       @Override      
	       public void onTick(long millisUntilFinished){//计时过程显示      

	            getcard.setEnabled(false);      
	            getcard.setBackgroundResource(R.drawable.longbutton_gray_select); 
	            getcard.setText("("+millisUntilFinished / 1000+")后重新获取");   
	        }      
	         
	    }      	
}
