/*
 * Shows a car's unpaid parking records and starts a WeChat payment for them through
 * PayBaseActivity.WXPay. The intent extra is parsed into recoveredCreateInfo once in onCreate.
 * Each record becomes a preformatted string in a simple list, and the pay button reuses the same
 * parsed object.
 */
package com.ralvomex.xaapp;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvomex.Type.ArrearsInfo;
import com.ralvomex.Type.FromtObject;
import com.ralvomex.Type.recoveredCreateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 自助缴费: lists the arrears of the "leave_trans.recoveredCreateInfo" extra and pays them with WeChat.
 */
public class ArrearsCtrl extends PayBaseActivity {
    recoveredCreateInfo rc_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, or the platform rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_arrears_ctrl);
        rc_info = new recoveredCreateInfo(getIntent().getStringExtra("leave_trans.recoveredCreateInfo"));

        ((TextView)findViewById(R.id.ac_title)).setText(String.format("%s(%s)欠费缴纳", rc_info.car_license, rc_info.car_depict));
        List<String> rows = new ArrayList<String>();
        for (ArrearsInfo a_info : rc_info.arrears_list) {
            // Amounts are cents divided by 100, so a should_pay of 1250 shows as 12.50. Times are
            // reformatted from yyyyMMddHHmmss to yyyy-MM-dd HH:mm.
            rows.add(String.format("%s\n%s 至 %s\n应付%.2f元，实付%.2f元", a_info.park_name,
                    FromtObject.DateChange(a_info.arrive_time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm"),
                    FromtObject.DateChange(a_info.depark_time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm"),
                    a_info.should_pay / 100., a_info.arrears_pay / 100.));
        }
        ((ListView)findViewById(R.id.ac_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        ((TextView)findViewById(R.id.ac_total)).setText(String.format("%d笔，累计：%.2f元", rc_info.arrears_nums, rc_info.arrears_amount / 100.));

        findViewById(R.id.ac_but_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the pay type code "4" with the plate and the car description; LeaveCtrl
                // makes the same call with "3".
                WXPay(rc_info.pay_hostls, "4", rc_info.car_license, rc_info.car_depict);
            }
        });
    }
}
