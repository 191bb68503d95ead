/*
 * Shows payment success as a bottom dialog over this activity. pay_type "3" (self-pickup payment
 * succeeded) and "4" (self-service fee payment succeeded) set the WeChat logo and a label; any
 * other value keeps the layout's own content. The return button and the back key both start
 * MainActivity with tabhost "自助取车" and tabnum 2, which opens the self-pickup tab, and then finish
 * this activity.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 支付成功
 */
public class PaySuccessActivity extends Activity {
    Button btn;
    ImageView pay_image;
    TextView pay_success_type;
    TextView text_pay_info;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉title
        setContentView(R.layout.pay_success_activity);
        Intent intent = getIntent();
        // The same layout is inflated a second time for the dialog; every widget below comes from
        // this copy, not from the activity's content view.
        View view = getLayoutInflater().inflate(R.layout.pay_success_activity, null);//加载自定义的布局文件
        Dialog adialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        adialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = adialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);  // 添加动画
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Sets the dialog's vertical offset to the full display height, pushing it down.
        wl.y = this.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        btn = (Button) view.findViewById(R.id.success_return);
        pay_image = (ImageView) view.findViewById(R.id.pay_image);
        pay_success_type = (TextView) view.findViewById(R.id.pay_success_type);
        text_pay_info = (TextView) view.findViewById(R.id.text_pay_info);
        if (intent.getStringExtra("pay_type").equals("3")) {
            pay_image.setImageResource(R.drawable.icon64_wx_logo);
            pay_success_type.setText("自助取车支付成功");
        } else if (intent.getStringExtra("pay_type").equals("4")) {
            pay_image.setImageResource(R.drawable.icon64_wx_logo);
            pay_success_type.setText("自助缴费支付成功");
        }
        // Shows the plate followed by the vehicle type in brackets, for example "ABC123" and
        // "small" give "ABC123(small)".
        text_pay_info.setText(intent.getStringExtra("car_license") + "(" + intent.getStringExtra("car_type") + ")");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaySuccessActivity.this, MainActivity.class);
                intent.putExtra("tabhost", "自助取车");
                intent.putExtra("tabnum", 2);
                startActivity(intent);
                adialog.dismiss();
                finish();
            }
        });
        // The edited attributes take effect only after this call, before show.
        adialog.onWindowAttributesChanged(wl);
        adialog.setCanceledOnTouchOutside(false);//点击外部不消失
        adialog.show();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按返回键操作并且不能重复
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(PaySuccessActivity.this, MainActivity.class);
            intent.putExtra("tabhost", "自助取车");
            intent.putExtra("tabnum", 2);
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }
}
