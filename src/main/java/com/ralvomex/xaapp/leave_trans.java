/*
 * Activity with four buttons that each start another screen, passing the current text of txt_cache
 * as the "leave_trans.StopCertificate" extra. Two buttons lead to PlmTs, one to PlmPj and one to
 * LeaveCtrl, each started with request code 1000. onActivityResult reads one string extra per
 * request code from a finished screen's reply. It does this only when the result is RESULT_OK.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class leave_trans extends Activity {

    /**
     * Request codes that onActivityResult tells apart, one per button; the switch compares against
     * these values only.
     */
    private static final int BUT_OPER_PJ_CODE = 1001;
    private static final int BUT_OPER_TS_CODE = 1002;
    private static final int BUT_ARREARS_CODE = 1003;
    private static final int BUT_LEAVE_CODE = 1004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_trans);

        // txt_cache is read inside the click handler, so the text sent is whatever the view shows
        // at click time, not at onCreate.
        findViewById(R.id.but_oper_pj).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                // The receiving activity must look up this exact key; the same key is used by all
                // four buttons.
                intent.putExtra("leave_trans.StopCertificate",((TextView)findViewById(R.id.txt_cache)).getText().toString());
                intent.setClass(leave_trans.this,PlmPj.class);
                startActivityForResult(intent,1000);
            }
        });
        findViewById(R.id.but_oper_ts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("leave_trans.StopCertificate",((TextView)findViewById(R.id.txt_cache)).getText().toString());
                intent.setClass(leave_trans.this,PlmTs.class);
                startActivityForResult(intent,1000);
            }
        });
        // The arrears button opens PlmTs, the same target as but_oper_ts, with the same extra and
        // request code.
        findViewById(R.id.but_arrears).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("leave_trans.StopCertificate",((TextView)findViewById(R.id.txt_cache)).getText().toString());
                intent.setClass(leave_trans.this,PlmTs.class);
                startActivityForResult(intent,1000);
            }
        });
        findViewById(R.id.but_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("leave_trans.StopCertificate",((TextView)findViewById(R.id.txt_cache)).getText().toString());
                intent.setClass(leave_trans.this,LeaveCtrl.class);
                startActivityForResult(intent,1000);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case reads the reply only when resultCode is RESULT_OK, and data.getExtras() is
        // dereferenced there. A returning screen must therefore supply an extras bundle with its
        // result. The PJ case reads "scan_result"; the other three read "sign_result".
        switch (requestCode) {
            case BUT_OPER_PJ_CODE:
                if (resultCode == RESULT_OK) {
                    String contents = data.getExtras().getString("scan_result");
                }
                break;
            case BUT_OPER_TS_CODE:
                if (resultCode == RESULT_OK) {
                    String contents = data.getExtras().getString("sign_result");
                }
                break;
            case BUT_ARREARS_CODE:
                if (resultCode == RESULT_OK) {
                    String contents = data.getExtras().getString("sign_result");
                }
                break;
            case BUT_LEAVE_CODE:
                if (resultCode == RESULT_OK) {
                    String contents = data.getExtras().getString("sign_result");
                }
                break;
        }
    }
}
