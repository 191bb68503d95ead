/*
 * Shows the details of one leave certificate, taken from a serialized leaveCreateInfo passed in
 * the intent extra "leave_trans.leaveCreateInfo". Its stop_trans is cast to LeaveCertificate and
 * held in l_info, which fills the text views, the rating bar and, when a URL is present, an
 * operator image loaded remotely. Two buttons serialize l_info again and open PlmPj or PlmTs.
 * onActivityResult reads a string extra back for four request codes.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralvomex.Type.FromtObject;
import com.ralvomex.Type.LeaveCertificate;
import com.ralvomex.Type.RemoteImageHelper;
import com.ralvomex.Type.leaveCreateInfo;

public class LeaveCF extends Activity{

    /**
     * Request codes that onActivityResult switches on; the two buttons below launch with request
     * code 1000 instead.
     */
    private static final int BUT_OPER_PJ_CODE=1001;
    private static final int BUT_OPER_TS_CODE=1002;
    private static final int BUT_ARREARS_CODE=1003;
    private static final int BUT_LEAVE_CODE=1004;
    LeaveCertificate l_info;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_leave_cf);
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        leaveCreateInfo leave_cf =new leaveCreateInfo(bundle.getString("leave_trans.leaveCreateInfo"));
        // finish() only schedules closing, so the rest of onCreate still runs and fills the views.
        if(leave_cf.is_stop.equals("01"))
        {
            finish();
        }
        // The cast throws ClassCastException if stop_trans is another type. The views below format
        // the data: stop_times in minutes, so 135 shows as "2时15分"; amounts in hundredths, so
        // should_pay 1250 shows as "12.50元"; and times are converted from yyyyMMddHHmmss to
        // yyyy-MM-dd HH:mm:ss.
        l_info =(LeaveCertificate)leave_cf.stop_trans;
        ((TextView)findViewById(R.id.txt_title)).setText(String.format("%s(%s)自助取车",l_info.car_license,l_info.car_depict));

        ((TextView)findViewById(R.id.txt_park_name)).setText(l_info.park_name);
        ((TextView)findViewById(R.id.txt_arrive_time)).setText(FromtObject.DateChange(l_info.arrive_time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
        ((TextView)findViewById(R.id.txt_leave_time)).setText(FromtObject.DateChange(l_info.depark_time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
        ((TextView)findViewById(R.id.txt_stop_times)).setText(String.format("%d时%d分",l_info.stop_times/60,l_info.stop_times%60));
        ((TextView)findViewById(R.id.txt_should_pay)).setText(String.format("%.2f元",(double)l_info.should_pay/100));
        ((TextView)findViewById(R.id.txt_total_arrive)).setText(String.format("%.2f元",(double)l_info.total_arrive/100));
        ((TextView)findViewById(R.id.txt_pay_flag)).setText(l_info.pay_flag);


        // Without a non-empty oper_url no image is loaded, and the ImageView keeps its layout
        // content.
        if(l_info.oper_url!=null && !l_info.oper_url.equals(""))
        {
            ImageView img_map=(ImageView)findViewById(R.id.img_oper_url);
            RemoteImageHelper rih =new RemoteImageHelper();
            rih.loadImage(img_map, l_info.oper_url, false);
        }
        ((TextView)findViewById(R.id.txt_oper_name)).setText(l_info.oper_name);
        ((TextView)findViewById(R.id.txt_oper_phone)).setText(l_info.oper_phone);
        ((RatingBar)findViewById(R.id.txt_rbar_pj)).setRating(l_info.total_rlevel);
        ((TextView)findViewById(R.id.txt_oper_ts)).setText(String.format("%d次",l_info.total_complaints));

        // Opens PlmPj with ctrl_type "LeaveCertificate" and l_info rebuilt as a string through
        // CreateObject().
        findViewById(R.id.but_oper_pj).setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             Intent i_park_list = new Intent();
                                                             i_park_list.setClass(LeaveCF.this, PlmPj.class);
                                                             i_park_list.putExtra("ctrl_type", "LeaveCertificate");
                                                             i_park_list.putExtra("leave_trans.LeaveCertificate", l_info.CreateObject().toString());
                                                             startActivityForResult(i_park_list, 1000);

                                                         }
                                                     }
        );

        // Same as the PlmPj button, but opens PlmTs.
        findViewById(R.id.but_oper_ts).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i_park_list = new Intent();
                        i_park_list.setClass(LeaveCF.this, PlmTs.class);
                        i_park_list.putExtra("ctrl_type", "LeaveCertificate");
                        i_park_list.putExtra("leave_trans.LeaveCertificate", l_info.CreateObject().toString());
                        startActivityForResult(i_park_list, 1000);

                    }
                }
        );

        ((TextView)findViewById(R.id.txt_fees)).setText(l_info.fee_depict);
        ((TextView)findViewById(R.id.txt_ts_phone)).setText(l_info.monitor_tel);
        ((TextView)findViewById(R.id.txt_dmp)).setText(l_info.management);

    }
    /**
     * With RESULT_OK and a code from 1001 to 1004, it reads "scan_result" or "sign_result" from
     * data's extras, so data must then be non-null. Any other code, including 1000, matches no
     * case and nothing happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = null;
        switch (requestCode) {
            case BUT_OPER_PJ_CODE:
               if (resultCode == RESULT_OK)
               {
                   bundle=data.getExtras();
                   String scanResult =bundle.getString("scan_result");
               }
                break;
            case BUT_OPER_TS_CODE:
                if (resultCode == RESULT_OK) {
                    bundle=data.getExtras();
                    String scanResult =bundle.getString("sign_result");
                }
                break;
            case BUT_ARREARS_CODE:
                if (resultCode == RESULT_OK) {
                    bundle=data.getExtras();
                    String scanResult =bundle.getString("sign_result");
                }
                break;
            case BUT_LEAVE_CODE:
                if (resultCode == RESULT_OK) {
                    bundle=data.getExtras();
                    String scanResult =bundle.getString("sign_result");
                }
                break;
        }
    }
}
