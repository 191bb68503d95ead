package com.ralvomex.xaapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvomex.Operation.CustomDialog;
import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Type.ArrearsInfo;
import com.ralvomex.Type.FromtObject;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.WXPayCreateInfo;
import com.ralvomex.Type.recoveredCreateInfo;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 自助缴费: lists the arrears of the "leave_trans.recoveredCreateInfo" extra and pays them with WeChat.
 */
public class ArrearsCtrl extends PayBaseActivity {
    recoveredCreateInfo rc_info;
    private ralvoMexApplication app_cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_arrears_ctrl);
        app_cache = (ralvoMexApplication)getApplication();
        rc_info = new recoveredCreateInfo(getIntent().getStringExtra("leave_trans.recoveredCreateInfo"));

        ((TextView)findViewById(R.id.ac_title)).setText(String.format("%s(%s)欠费缴纳", rc_info.car_license, rc_info.car_depict));
        List<String> rows = new ArrayList<String>();
        for (ArrearsInfo a_info : rc_info.arrears_list) {
            rows.add(String.format("%s\n%s 至 %s\n应付%.2f元，实付%.2f元", a_info.park_name,
                    FromtObject.DateChange(a_info.arrive_time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm"),
                    FromtObject.DateChange(a_info.depark_time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm"),
                    a_info.should_pay / 100., a_info.arrears_pay / 100.));
        }
        ((ListView)findViewById(R.id.ac_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        ((TextView)findViewById(R.id.ac_total)).setText(String.format("%d笔，累计：%.2f元", rc_info.arrears_nums, rc_info.arrears_amount / 100.));

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String ret = (String)msg.obj;
                if (ret.equals("00")) {
                    Intent intent = new Intent(ArrearsCtrl.this, PaySuccessActivity.class);
                    intent.putExtra("pay_type", "4");
                    intent.putExtra("car_license", rc_info.car_license);
                    intent.putExtra("car_type", rc_info.car_depict);
                    startActivity(intent);
                    finish();
                } else {
                    // 前两位为返回码
                    new CustomDialog.Builder(ArrearsCtrl.this).setTitle("提示").setMessage(ret.substring(2))
                            .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        };

        findViewById(R.id.ac_but_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NetworkControl(ArrearsCtrl.this) {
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
                                IWXAPI api = WXAPIFactory.createWXAPI(ArrearsCtrl.this, wx_info.appid);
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
                        app_cache.tkey, System.currentTimeMillis() / 1000, rc_info.pay_hostls), "");
            }
        });
    }
}
