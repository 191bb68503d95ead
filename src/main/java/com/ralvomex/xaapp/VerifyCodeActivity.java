/*
 * Runs a phone verification flow for either a password change or a forgotten password, chosen by
 * the launching intent's "type" extra. Tapping get-code maps that type to type_number, which is
 * sent as ct_type. After a code is requested, the next button is unlocked only if the server
 * replies "00", which also starts the 60-second TimeCount that locks the get-code button. The next
 * button then branches on type_number. The forget path has the server check the code and opens
 * SetNewPswActivity with a temporary key. The change path passes the code straight to
 * SetNewPswActivity. Requests identify the device by sending the TelephonyManager device ID as
 * sid.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Operation.Utils;
import com.ralvomex.Type.AppJsonResult;
import com.ralvomex.Type.ForgetPSDInfo;
import com.ralvomex.Type.ResultData;

/**
 * 验证码
 */
public class VerifyCodeActivity extends Activity {
    private TextView title_name;        //标题
    private ImageButton title_exit;     //返回
    private Button but_next;            //验证码下一步按钮
    private TextView txt_user;            //用户名
    private TextView getcard2;          //获取验证码按钮
    private TextView txt_ver2;        //验证码输入框
    /**
     * 60-second countdown that locks the get-code button; cancelled in onDestroy.
     */
    private TimeCount time;
    private ralvoMexApplication app_cache;
    /**
     * Empty until get-code is tapped; "change" gives "02" and "forget" gives "11", while any other
     * type leaves the previous value in place.
     */
    private String type_number = "";//验证码类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_password_forget);
        time = new TimeCount(60000, 1000);
        app_cache = (ralvoMexApplication) getApplication();
        txt_user = (TextView) findViewById(R.id.txt_user);
        txt_ver2 = (TextView) findViewById(R.id.txt_ver2);
        getcard2 = (TextView) findViewById(R.id.getcard2);
        but_next = (Button) findViewById(R.id.but_next);
        // Stays disabled until a code request is accepted.
        but_next.setEnabled(false);//默认下一步不可点击
        but_next.setBackgroundResource(R.drawable.longbutton_gray_select);
        title_name = (TextView) findViewById(R.id.title_name);
        title_exit = (ImageButton) findViewById(R.id.title_exit);
        title_name.setText("验证");
        title_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final Intent intent = getIntent();
        // A supplied phone number is shown and locked so the code goes to that number.
        if (intent.hasExtra("phone")) {
            txt_user.setText(intent.getStringExtra("phone"));
            txt_user.setEnabled(false);
        }
        //获取验证码
        getcard2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent must carry a "type" extra, because equals is called on it directly.
                String ver_type = intent.getStringExtra("type");
                if (ver_type.equals("change")) {
                    type_number = "02";
                } else if (ver_type.equals("forget")) {
                    type_number = "11";
                }
                // The number is checked locally before any request is sent.
                if (!Utils.isMobileNO(txt_user.getText().toString())) {
                    Toast.makeText(VerifyCodeActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                } else {
                    // The URL carries sid, a seconds timestamp, the phone and ct_type. On a
                    // non-"00" reply, the server's code and message are copied into r_data for the
                    // shared post-execute handling.
                    new NetworkControl(VerifyCodeActivity.this) {
                        @Override
                        public void onPostExecute(ResultData r_data) {
                            if (r_data.isSuc()) {
                                AppJsonResult app_rest = new AppJsonResult(r_data.result_data);
                                if (app_rest.return_code.equals("00")) {
                                    // The countdown and the unlocked next button happen only on an
                                    // accepted request.
                                    time.start();
                                    but_next.setEnabled(true);
                                    but_next.setBackgroundResource(R.drawable.longbutton_shape);
                                } else {
                                    r_data.return_code = app_rest.return_code;
                                    r_data.error_mess = app_rest.error_mess;
                                }
                            }
                            super.onPostExecute(r_data);
                        }
                    }.execute("POST", String.format("%sVerifyCode?sid=%s&tstamp=%d&phone=%s&ct_type=%s"
                                    , getString(R.string.server_url)
                                    , ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()
                                    , System.currentTimeMillis() / 1000
                                    , txt_user.getText().toString(), type_number
                            )
                            , "");
                }
            }
        });
        but_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String identifying = txt_ver2.getText().toString();
                // Only codes shorter than six characters are rejected, so a seven-character code
                // such as "1234567" passes through unchanged.
                if (TextUtils.isEmpty(identifying) || identifying.length() < 6) {
                    Toast.makeText(VerifyCodeActivity.this, "验证码为6位", Toast.LENGTH_SHORT).show();
                } else {
                    //忘记密码
                    if (type_number == "11") {
                        // Forget path: the server checks the code against the phone, and on "00"
                        // the reply's tkey is passed on as "tempkey".
                        new NetworkControl(VerifyCodeActivity.this) {
                            @Override
                            public void onPostExecute(ResultData r_data) {
                                if (r_data.isSuc()) {
                                    ForgetPSDInfo for_rest = new ForgetPSDInfo(r_data.result_data);
                                    if (for_rest.return_code.equals("00")) {
                                        Intent intent = new Intent(VerifyCodeActivity.this, SetNewPswActivity.class);
                                        intent.putExtra("phone", txt_user.getText().toString());
                                        intent.putExtra("tempkey", for_rest.tkey);
                                        // This screen stays open underneath SetNewPswActivity.
                                        VerifyCodeActivity.this.startActivity(intent);
                                        VerifyCodeActivity.this.overridePendingTransition(R.anim.ap2, R.anim.ap1);
                                    } else {
                                        r_data.return_code = for_rest.return_code;
                                        r_data.error_mess = for_rest.error_mess;
                                    }
                                }
                                super.onPostExecute(r_data);
                            }
                        }.execute("POST", String.format("%sRequestsPWD?sid=%s&tstamp=%d&phone=%s&verify_c=%s"
                                                , getString(R.string.server_url)
                                                , ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()
                                                , System.currentTimeMillis() / 1000
                                                , txt_user.getText().toString(), identifying
                                        )
                                , "");
                    } else {
                        // 修改密码，
                        String ver = txt_ver2.getText().toString();
                        // Change path: no server check happens here; the code travels as "ver"
                        // together with a "change" marker.
                        String pn = txt_user.getText().toString();
                        Intent intent = new Intent(
                                VerifyCodeActivity.this, SetNewPswActivity.class);
                        intent.putExtra("ver", ver);
                        intent.putExtra("phone", pn);
                        intent.putExtra("change", "change");
                        startActivity(intent);
                        overridePendingTransition(R.anim.ap2, R.anim.ap1);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks from touching views after the activity is gone.
        time.cancel();
        super.onDestroy();
    }

    /**
     * 倒计时
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //计时过程显示
            getcard2.setEnabled(false);
            getcard2.setBackgroundResource(R.drawable.longbutton_gray_select);
            // Integer division shows whole seconds: with 42500 ms left, the label reads "(42)".
            getcard2.setText("(" + millisUntilFinished / 1000 + ")后重新获取");
        }

        @Override
        public void onFinish() {
            //计时完毕时触发
            getcard2.setEnabled(true);
            // Restores the clickable style once the 60 seconds end.
            getcard2.setBackgroundResource(R.drawable.longbutton_shape);

            getcard2.setText("获取验证码");
        }
    }

}
