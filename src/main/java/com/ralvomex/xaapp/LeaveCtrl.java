/*
 * Shows the bill for collecting a parked car and starts a WeChat payment for it. The intent extra
 * is parsed into leaveCreateInfo, and its stop_trans, as a LeaveInfo, fills every view and is
 * reused by the pay button.
 */
package com.ralvomex.xaapp;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralvomex.Type.FromtObject;
import com.ralvomex.Type.LeaveInfo;
import com.ralvomex.Type.leaveCreateInfo;

/**
 * 自助取车账单: shows the LeaveInfo of the "leave_trans.leaveCreateInfo" extra and pays it with WeChat.
 */
public class LeaveCtrl extends PayBaseActivity {
    LeaveInfo l_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, or the platform rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_leave_ctrl);
        leaveCreateInfo leave_cf = new leaveCreateInfo(getIntent().getStringExtra("leave_trans.leaveCreateInfo"));
        // stop_trans must hold a LeaveInfo, or this cast throws ClassCastException. Below,
        // stop_times is read as minutes, so 135 shows as 2时15分, and money fields are cents divided
        // by 100.
        l_info = (LeaveInfo)leave_cf.stop_trans;

        ((TextView)findViewById(R.id.lc_title)).setText(String.format("%s(%s)自助取车", l_info.car_license, l_info.car_depict));
        ((TextView)findViewById(R.id.lc_park_name)).setText("停车场：" + l_info.park_name);
        ((TextView)findViewById(R.id.lc_arrive_time)).setText("到场时间：" + FromtObject.DateChange(l_info.arrive_time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
        ((TextView)findViewById(R.id.lc_stop_times)).setText(String.format("停车时长：%d时%d分", l_info.stop_times / 60, l_info.stop_times % 60));
        ((TextView)findViewById(R.id.lc_should_pay)).setText(String.format("停车金额：%.2f元", l_info.pay_should_pay / 100.));
        ((TextView)findViewById(R.id.lc_pay_amount)).setText(String.format("缴费金额：%.2f元", l_info.pay_amount / 100.));
        TextView txt_arrears = (TextView)findViewById(R.id.lc_arrears);
        // The arrears line is hidden when the count is zero or less, rather than showing zero.
        if (l_info.arrears_nums > 0) {
            txt_arrears.setText(String.format("欠费：%d笔，累计：%.2f元", l_info.arrears_nums, l_info.arrears_amount / 100.));
        } else {
            txt_arrears.setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.lc_fees)).setText(l_info.fee_depict);

        findViewById(R.id.lc_but_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the pay type code "3" with the plate and the car description; ArrearsCtrl
                // uses "4" for the same call.
                WXPay(l_info.pay_hostls, "3", l_info.car_license, l_info.car_depict);
            }
        });
    }
}
