package com.ralvomex.xaapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralvomex.Operation.CustomDialog;
import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Type.FromtObject;
import com.ralvomex.Type.LeaveInfo;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.WXPayCreateInfo;
import com.ralvomex.Type.leaveCreateInfo;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 自助取车账单: shows the LeaveInfo of the "leave_trans.leaveCreateInfo" extra and pays it with WeChat.
 */
public class LeaveCtrl extends PayBaseActivity {
    LeaveInfo l_info;
    private ralvoMexApplication app_cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_leave_ctrl);
        app_cache = (ralvoMexApplication)getApplication();
        leaveCreateInfo leave_cf = new leaveCreateInfo(getIntent().getStringExtra("leave_trans.leaveCreateInfo"));
        l_info = (LeaveInfo)leave_cf.stop_trans;

        ((TextView)findViewById(R.id.lc_title)).setText(String.format("%s(%s)自助取车", l_info.car_license, l_info.car_depict));
        ((TextView)findViewById(R.id.lc_park_name)).setText("停车场：" + l_info.park_name);
        ((TextView)findViewById(R.id.lc_arrive_time)).setText("到场时间：" + FromtObject.DateChange(l_info.arrive_time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
        ((TextView)findViewById(R.id.lc_stop_times)).setText(String.format("停车时长：%d时%d分", l_info.stop_times / 60, l_info.stop_times % 60));
        ((TextView)findViewById(R.id.lc_should_pay)).setText(String.format("停车金额：%.2f元", l_info.pay_should_pay / 100.));
        ((TextView)findViewById(R.id.lc_pay_amount)).setText(String.format("缴费金额：%.2f元", l_info.pay_amount / 100.));
        TextView txt_arrears = (TextView)findViewById(R.id.lc_arrears);
        if (l_info.arrears_nums > 0) {
            txt_arrears.setText(String.format("欠费：%d笔，累计：%.2f元", l_info.arrears_nums, l_info.arrears_amount / 100.));
        } else {
            txt_arrears.setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.lc_fees)).setText(l_info.fee_depict);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String ret = (String)msg.obj;
                if (ret.equals("00")) {
                    Intent intent = new Intent(LeaveCtrl.this, PaySuccessActivity.class);
                    intent.putExtra("pay_type", "3");
                    intent.putExtra("car_license", l_info.car_license);
                    intent.putExtra("car_type", l_info.car_depict);
                    startActivity(intent);
                    finish();
                } else {
                    // 前两位为返回码
                    new CustomDialog.Builder(LeaveCtrl.this).setTitle("提示").setMessage(ret.substring(2))
                            .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        };

        findViewById(R.id.lc_but_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NetworkControl(LeaveCtrl.this) {
                    @Override
                    public void onPostExecute(ResultData r_data) {
                        if (r_data.isSuc()) {
                            WXPayCreateInfo wx_info = new WXPayCreateInfo(r_data.result_data);
                            if (wx_info.return_code.equals("00")) {
                                app_cache.APP_ID = wx_info.appid;
                                PayReq req = new PayReq();
                                req.appId = wx_info.appid;
                                req.partnerId = wx_info.partnerid;
                                req.prepayId = wx_info.prepayid;
                                req.nonceStr = wx_info.nonce_str;
                                req.timeStamp = wx_info.xtimestamp;
                                req.packageValue = wx_info.packages;
                                req.sign = wx_info.pay_sign;
                                req.transaction = String.valueOf(System.currentTimeMillis());
                                app_cache.wx_pay_list.add(new Dictionary(req.transaction, mHandler));
                                IWXAPI api = WXAPIFactory.createWXAPI(LeaveCtrl.this, wx_info.appid);
                                api.registerApp(wx_info.appid);
                                api.sendReq(req);
                            } else {// 返回错误提示信息
                                r_data.return_code = wx_info.return_code;
                                r_data.error_mess = wx_info.error_mess;
                            }
                        }
                        super.onPostExecute(r_data);
                    }
                }.execute("POST", String.format("%sWXPayCreate?tkey=%s&tstamp=%d&hostls=%d", getString(R.string.server_url),
                        app_cache.tkey, System.currentTimeMillis() / 1000, l_info.pay_hostls), "");
            }
        });
    }
}
