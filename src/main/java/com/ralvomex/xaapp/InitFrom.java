/*
 * Start-up screen that collects a device identifier, signs the device in with the server and then
 * opens MainActivity. On Android 6.0 and later it asks first for phone-state permission and then
 * for storage permission, one request at a time. onRequestPermissionsResult continues that chain
 * and calls sign() only once both are granted. sign() posts the device ID, a timestamp and the app
 * version, stores the returned keys in the preferences and the application object, and starts
 * PushService. It then asks for location permission before launching MainActivity with the upgrade
 * URL. A denied phone or storage permission ends the whole process.
 */
package com.ralvomex.xaapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Operation.Utils;
import com.ralvomex.Service.PushService;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.SignRetInfo;

import java.util.Date;

public class InitFrom extends Activity {
    /**
     * Preferences file "Devicid" and its editor, shared by onCreate, the sign callback and the
     * permission callback; each write under "deviceId" replaces the previous one.
     */
    SharedPreferences mySharedPreferences;
    SharedPreferences.Editor editor;
  SignRetInfo sign_info;
    Date curDate ;
    /**
     * Stays empty unless the sign reply has code "10"; it is passed to MainActivity as the
     * "urlapk" extra.
     */
    String  urlapk ="";
    Handler handler=new Handler();
    /**
     * Request codes that onRequestPermissionsResult switches on to decide which step of the
     * start-up chain comes next.
     */
    private static final int PERMISSION_PHONE_STATE=1;
    private static final int READ_WRITE_STORAGE=2;
    private static final int PERMISSION_LOCATION=5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_init_from);
        Utils.px2dip(this,308);
        Utils.px2dip(this,380);
        curDate = new Date(System.currentTimeMillis());
        mySharedPreferences = getSharedPreferences("Devicid", Activity.MODE_PRIVATE);
        editor =mySharedPreferences.edit();

        // The early returns leave sign() to the permission callback, so the server call never runs
        // before both runtime permissions are granted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED ){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE},PERMISSION_PHONE_STATE);
                return;
            }else if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED ){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},READ_WRITE_STORAGE);
                return;
            }else{
               // 高于6.0的手机从通讯处获取设备ID
                editor.putString("deviceId",((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                editor.commit();
            }
        }else{
           // 低于6.0的手机
            editor.putString("deviceId",((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
            editor.commit();
        }
        // Reached only when no permission request is pending; otherwise onRequestPermissionsResult
        // calls sign() later.
        sign();
    }
    private void sign(){
        // Sends a POST to server_url + "Sign" with the telephony device ID as both sid and token,
        // and tstamp in whole seconds (12345678 ms gives 12345). The anonymous subclass handles
        // the reply on completion.
        new NetworkControl(null){
            @Override
            public void onPostExecute(ResultData r_data) {
                // A failed result skips all storing, but the code below still calls super and
                // moves on to MainActivity.
                if(r_data.isSuc())
                {
                    sign_info=new SignRetInfo(r_data.result_data);

                    if(sign_info.return_code.equals("00"))
                    {

                        sign_info.SaveObject(getBaseContext());
                        ((ralvoMexApplication)getApplication()).tkey = sign_info.temp_key;
                        ((ralvoMexApplication)getApplication()).phone = sign_info.phone;
                        // Replaces the stored device ID with characters 8 to 23 of temp_key, 16
                        // characters in all; substring throws if temp_key is shorter than 24.
                        editor.putString("deviceId",sign_info.temp_key.substring(8, 24)).commit();
                        Intent tIntent = new Intent(InitFrom.this, PushService.class);
                        startService(tIntent);
                    }else if(sign_info.return_code.equals("10"))
                    {
                        sign_info.SaveObject(getBaseContext());
                        ((ralvoMexApplication)getApplication()).tkey = sign_info.temp_key;
                        ((ralvoMexApplication)getApplication()).phone = sign_info.phone;
                        urlapk = sign_info.upgrade_url;
                        editor.putString("deviceId",sign_info.temp_key.substring(8, 24)).commit();
                        Intent tIntent = new Intent(InitFrom.this, PushService.class);
                        startService(tIntent);

                    }else
                    {
                        // For any other code the saved sign info is cleared and tkey blanked, and
                        // the server's code and message are copied into r_data so
                        // super.onPostExecute sees them.
                        sign_info.ClearObject(getBaseContext());
                        ((ralvoMexApplication)getApplication()).tkey = "";
                        r_data.return_code = sign_info.return_code;
                        r_data.error_mess = sign_info.error_mess;

                    }
                }
                // Navigation below runs whatever the sign outcome was.
                super.onPostExecute(r_data);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){//Android6.0 以上
                    if( ContextCompat.checkSelfPermission(InitFrom.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        // MainActivity is then opened from the PERMISSION_LOCATION branch of
                        // onRequestPermissionsResult instead of here.
                        ActivityCompat.requestPermissions(InitFrom.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION} ,PERMISSION_LOCATION);
                    }else{
                        try {
                            Intent intent = new Intent(InitFrom.this,MainActivity.class);
                            intent.putExtra("tabhost",0);
                            intent.putExtra("urlapk",urlapk);
                            startActivity(intent);
                            finish();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }else{
                    try {
                        Intent intent = new Intent(InitFrom.this,MainActivity.class);
                        intent.putExtra("tabhost",0);
                        intent.putExtra("urlapk",urlapk);
                        startActivity(intent);
                        finish();

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

        }.execute("POST", String.format("%sSign?sid=%s&tstamp=%d&token=%s&sver=%s", getString(R.string.server_url), ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(), System.currentTimeMillis() / 1000, ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(), Utils.SverName(this)), "");

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows Back so the user cannot leave while sign-in or a permission request is pending;
        // other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Reads only index 0 of both arrays, because each request made here asks for exactly one
        // permission.
        switch (requestCode) {
            case PERMISSION_PHONE_STATE:
                if(permissions[0].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    // The phone permission is granted, so the chain moves on to storage, or
                    // straight to storing the ID and signing in if storage is already granted.
                    if(ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED ){
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},READ_WRITE_STORAGE);
                    }else{
                        editor.putString("deviceId",((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                        editor.commit();
                        sign();
                    }
                }else{
                    // Refusing phone state or storage closes the activity and ends the process, so
                    // the app cannot run without them.
                    finish();
                   System.exit(0);
                }
                break;
            case READ_WRITE_STORAGE:
                if(permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    editor.putString("deviceId",((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                    editor.commit();
                    sign();
                }else{
                    finish();
                    System.exit(0);
                }
                break;
            case PERMISSION_LOCATION:
                // Location is optional: whether it is granted or refused, MainActivity opens with
                // tab 0 and the upgrade URL, and a refusal only adds a toast.
                if(permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    try {
                        Intent intent = new Intent(InitFrom.this,MainActivity.class);
                        intent.putExtra("tabhost",0);
                        intent.putExtra("urlapk", urlapk);
                        startActivity(intent);
                        finish();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else{
                    try{
                        Toast.makeText(InitFrom.this,"定位权限未获取",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(InitFrom.this,MainActivity.class);
                        intent.putExtra("tabhost",0);
                        intent.putExtra("urlapk", urlapk);
                        startActivity(intent);
                        finish();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
    }

    /**
     * Opens MainActivity without extras and closes this screen.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                Intent intent = new Intent(InitFrom.this,MainActivity.class);
                InitFrom.this.startActivity(intent);
                InitFrom.this.finish();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
}
