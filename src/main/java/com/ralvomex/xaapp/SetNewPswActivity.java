/*
 * Lets a user set a new password in one of two modes: a change, or a reset that uses a temporary
 * key. The result is sent to the server's ChangePwd endpoint. The launching intent supplies the
 * phone number, shown read-only, along with ver and, optionally, the "change" and "tempkey"
 * extras. After local checks the request is sent, and a "00" reply clears the stored phone and
 * tkey and returns the user to SignFrom to sign in again.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Type.AppJsonResult;
import com.ralvomex.Type.ResultData;

import java.net.URLEncoder;

public class SetNewPswActivity extends Activity {
	private Button but_com;
	private ImageButton title_exit;
	private TextView title_name;
	private EditText txt_user, txt_pwd_old;
	private EditText txt_pwd_new, txt_pwd_new_confirm;
	private String ver, oldpw, newpw, pwcom;
	boolean change = false;
	private LinearLayout linearLayout4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_password);
		txt_user = (EditText) findViewById(R.id.txt_user);
		txt_pwd_old = (EditText) findViewById(R.id.txt_pwd_old);
		txt_pwd_new = (EditText) findViewById(R.id.txt_pwd_new);
		txt_pwd_new_confirm = (EditText) findViewById(R.id.txt_pwd_new_confirm);
		but_com = (Button) findViewById(R.id.but_com);
		linearLayout4 = (LinearLayout) findViewById(R.id.linearLayout4);

		final Intent intent = getIntent();
		ver = intent.getStringExtra("ver");
		txt_user.setText(intent.getStringExtra("phone"));

		txt_user.setEnabled(false); 

		// Only the presence of the "change" extra picks the mode; without it the activity runs in
		// reset mode and linearLayout4 is hidden.
		change=intent.hasExtra("change");
		if(!change){

			linearLayout4.setVisibility(View.GONE);

		}

		title_name=(TextView)findViewById(R.id.title_name);

		title_exit = (ImageButton)findViewById(R.id.title_exit);		 
		title_name.setText("\u8bbe\u7f6e\u65b0\u5bc6\u7801");
		title_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		but_com.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				oldpw = txt_pwd_old.getText().toString();
				newpw = txt_pwd_new.getText().toString();
				pwcom = txt_pwd_new_confirm.getText().toString();

				// The new password must be non-empty and at least 8 characters, so a 7-character
				// entry only shows the length toast; after that, the confirmation must match it
				// exactly before any request is sent.
				if (!TextUtils.isEmpty(newpw) && newpw.length() >= 8) {
					if (!pwcom.equals(newpw)) {
						Toast.makeText(SetNewPswActivity.this, "\u91cd\u590d\u8f93\u5165\u5bc6\u7801\u4e0d\u6b63\u786e",
								Toast.LENGTH_SHORT).show();
					} else {

						// In reset mode ver and the old password are sent empty, and the
						// application-wide tkey is overwritten with the temporary key before the
						// request runs.
						if(!change){
							ver = "";
							oldpw = "";
							((ralvoMexApplication) getApplication()).tkey = intent
									.getStringExtra("tempkey");
						}
						String request_url;

						// Only the old and new passwords are URL-encoded, so "a b&c" becomes
						// "a+b%26c"; tkey and ver are inserted as they are.
						request_url = String
								.format("%sChangePwd?tkey=%s&tstamp=%d&verify_c=%s&old_pwd=%s&new_pwd=%s",
										SetNewPswActivity.this.getString(R.string.server_url),
										((ralvoMexApplication) getApplication()).tkey, System.currentTimeMillis()/1000,
										ver, URLEncoder.encode(oldpw),URLEncoder.encode(newpw));


						new NetworkControl(SetNewPswActivity.this) {
							@Override
							public void onPostExecute(ResultData r_data) {
								if (r_data.isSuc()) {
									AppJsonResult app_rest = new AppJsonResult(
											r_data.result_data);
									// On success the phone and tkey are cleared so the app treats
									// the user as signed out; CLEAR_TOP removes any activities
									// above an existing SignFrom instance in the task.
									if (app_rest.return_code.equals("00")) {
										((ralvoMexApplication) getApplication()).phone = "";
										((ralvoMexApplication) getApplication()).tkey = "";


										Intent intent = new Intent(
												SetNewPswActivity.this,
												SignFrom.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

										SetNewPswActivity.this.startActivity(intent);
										SetNewPswActivity.this.finish();
									} else {
										// On a non-"00" code the server's code and message are
										// copied into r_data before the base onPostExecute runs.
										r_data.return_code = app_rest.return_code;
										r_data.error_mess = app_rest.error_mess;
									}
								}
								super.onPostExecute(r_data);
							}
						}.execute(new String[] { "POST", request_url, "" });
					}
				} else {
					Toast.makeText(SetNewPswActivity.this, "\u65b0\u5bc6\u7801\u81f3\u5c118\u4f4d",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
