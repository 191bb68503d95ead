/*
 * Lets a signed-in user send either a scanned QR code or a typed car plate to the server's
 * scanQrcode endpoint. When the reply has return_code "00" and scan_type "01", it saves the
 * returned StopCertificate and switches the main radio group to the message tab. The scan button
 * goes through onSearchRequested, which starts CaptureActivity for a result when the cached tkey
 * is non-empty, and otherwise sends the user to SignFrom and closes this screen. The plate path
 * opens a custom dialog whose spinner sets car_type, which the confirm handler then sends. Both
 * paths parse the reply the same way before NetworkControl's own post-execute handling runs.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Operation.Utils;
import com.ralvomex.Service.Common;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.StopCertificate;
import com.ralvomex.Type.scanQrcodeInfo;

import java.net.URLEncoder;

/**
 * 扫描二维码
 */
public class StopScanCode extends Activity implements View.OnClickListener {

    /**
     * Request codes matched in onActivityResult; CaptureActivity is started with
     * SCANNIN_GREQUEST_CODE so its result lands in the first case.
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;
    /**
     * A result with this code and a "sign_result" extra of "00" restarts the scanner.
     */
    private static final int SIGN_CODE = 2;
    private static final int PERMISSIONS_FAIL = 4;
    /**
     * Read for tkey, both to decide whether scanning is allowed and to build every request URL.
     */
    private ralvoMexApplication app_cache;
    private TextView mTextView;
    /**
     * The last parsed server reply; each successful request from either path overwrites it.
     */
    private scanQrcodeInfo stop_scan;
    private TextView carlc;
    /**
     * Spinner labels for the plate dialog, in order: index 1 maps to car_type "02" and any other
     * index maps to "01".
     */
    String[] curs = {"小型车", "大型车"};
    private AlertDialog myDialog = null;
    /**
     * Sent as the ct query parameter; it starts at "01" to match the spinner's default selection
     * of index 0.
     */
    private String car_type = "01";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_scan_code);
        app_cache = (ralvoMexApplication) getApplication();
        findViewById(R.id.scan_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through onSearchRequested gives the button the same sign-in check as a
                // hardware search key.
                onSearchRequested();
            }
        });
        carlc = (TextView) findViewById(R.id.carlc);
        // Tapping the plate label opens the plate-entry dialog built in onClick below.
        carlc.setOnClickListener(this);

    }

    @Override
    public boolean onSearchRequested() {
        // A non-null, non-empty tkey counts as signed in; true is returned in both branches so the
        // search request is always treated as handled.
        if ((app_cache.tkey != null) && !app_cache.tkey.equals("")) {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
        } else {
            // finish() below removes this screen, so finishing sign-in does not return here.
            Intent intent = new Intent(this, SignFrom.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // 带渐变动画过渡
            overridePendingTransition(R.anim.ap2, R.anim.ap1);
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE: // 扫描二维码后 取出CODE
                // Only RESULT_OK is handled, so a cancelled scan sends nothing; the extras must
                // hold "scan_result", which is URL-encoded into the scan parameter.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // tstamp is in whole seconds: for example, 12345678 ms / 1000 gives 12345. The
                    // override parses the body before calling super, so super sees either the
                    // untouched success or the server's own code and message.
                    new NetworkControl(this) {
                        @Override
                        public void onPostExecute(ResultData r_data) {
                            if (r_data.isSuc()) {
                                stop_scan = new scanQrcodeInfo(r_data.result_data);
                                // "00" means the server accepted the scan; only scan_type "01"
                                // triggers saving and the tab switch, and other accepted types do
                                // nothing further here.
                                if (stop_scan.return_code.equals("00")) {
                                    if (stop_scan.scan_type.equals("01")) {
                                        ((StopCertificate) stop_scan.trans_obj).SaveObject(
                                                StopScanCode.this);
                                        ((ralvoMexApplication) StopScanCode.this.getApplication()).main_radio.check(R.id.main_tab_message);
                                    }
                                } else {
                                    // Copying the server's code and message into r_data lets the
                                    // shared post-execute handling treat a rejected scan like a
                                    // failed request.
                                    r_data.return_code = stop_scan.return_code;
                                    r_data.error_mess = stop_scan.error_mess;
                                }
                            }
                            super.onPostExecute(r_data);
                        }
                    }.execute("POST", String.format("%sscanQrcode?tkey=%s&tstamp=%d&scan=%s", getString(R.string.server_url),
                            app_cache.tkey, System.currentTimeMillis() / 1000, NetworkControl.URLEncoder(bundle.getString("scan_result"))), "");
                }
                break;
            case SIGN_CODE:
                // getExtras() is dereferenced only after the RESULT_OK check, so the result must
                // then carry a "sign_result" extra.
                if ((resultCode == RESULT_OK) && (data.getExtras().getString("sign_result").equals("00"))) {
                    Intent intent = new Intent(this, CaptureActivity.class);
                    startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
                }
                break;
            case PERMISSIONS_FAIL:
                Toast.makeText(this, "获取照相权限失败", Toast.LENGTH_SHORT).show();
                break;
        }


    }

    @Override
    public void onClick(View v) {
        this.myDialog = new AlertDialog.Builder(this).create();
        // Setting an EditText view before show() keeps the dialog window able to raise the soft
        // keyboard once its content is replaced below.
        this.myDialog.setView(new EditText(this));
        this.myDialog.show();
        this.myDialog.setCanceledOnTouchOutside(false);
        // This must follow show(): the AlertDialog installs its own content when first shown, and
        // replacing it afterwards is what makes the edittext_dialog views findable through the
        // window.
        this.myDialog.getWindow().setContentView(
                R.layout.edittext_dialog);
        final EditText ad_delete_edit = (EditText) this.myDialog
                .getWindow().findViewById(R.id.edit);
        ad_delete_edit.setFocusable(true);
        ad_delete_edit.setFocusableInTouchMode(true);
        ad_delete_edit.requestFocus();
        // Prefills the field with the last plate that passed validation, as stored by
        // Common.setCarL in the confirm handler.
        ad_delete_edit.setText(Common.getCarL());
        this.setCursListener(this.curs, 0, true, this.myDialog);
        Button confirm_btn = (Button) this.myDialog.getWindow().findViewById(
                R.id.confirm_btn);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The plate is uppercased and trimmed before validation, so " ab12 " is checked as
                // "AB12".
                String carNumber = ad_delete_edit.getText().toString()
                        .toUpperCase().trim();
                //添加正则验证
                if (Utils.isCarnumberNO(carNumber)) {
                    myDialog.dismiss();
                    // Common keeps the plate as typed, before the O→0 and I→1 swaps below. For
                    // example, a valid "A1O2I" is stored as is but sent as "A1021".
                    Common.setCarL(carNumber);
                    if (carNumber.contains("O")) {
                        carNumber = carNumber.replace("O", "0");
                    }
                    if (carNumber.contains("I")) {
                        carNumber = carNumber.replace("I", "1");
                    }

                    // Uses the same reply handling as the scan path; only the query differs,
                    // carrying car and ct instead of scan.
                    new NetworkControl(StopScanCode.this) {
                        @Override
                        public void onPostExecute(ResultData r_data) {
                            if (r_data.isSuc()) {
                                stop_scan = new scanQrcodeInfo(r_data.result_data);
                                if (stop_scan.return_code.equals("00")) {
                                    if (stop_scan.scan_type.equals("01")) {
                                        ((StopCertificate) stop_scan.trans_obj).SaveObject(
                                                StopScanCode.this);
                                        ((ralvoMexApplication) StopScanCode.this.getApplication()).main_radio.check(R.id.main_tab_message);
                                    }
                                } else {
                                    r_data.return_code = stop_scan.return_code;
                                    r_data.error_mess = stop_scan.error_mess;
                                }
                            }
                            super.onPostExecute(r_data);
                        }
                    }.execute("POST", String.format("%sscanQrcode?tkey=%s&tstamp=%d&car=%s&ct=%s",
                            getString(R.string.server_url),
                            app_cache.tkey, System.currentTimeMillis() / 1000, URLEncoder.encode(carNumber), car_type), "");
                } else {
                    // An invalid plate leaves the dialog open so the user can correct it.
                    Toast.makeText(StopScanCode.this, "请输入正确车牌号", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button cancel_btn = (Button) this.myDialog.getWindow().findViewById(
                R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
    }

    /**
     * 设置小型车、大型车下滑框
     */
    private void setCursListener(String[] curs, int select, boolean monitor,
                                 AlertDialog myDialog) {
        // The spinner is found through the dialog's window, so this must run after the dialog
        // layout has been installed. When monitor is false, no listener is attached and car_type
        // keeps its current value.
        Spinner spinner = (Spinner) myDialog.getWindow().findViewById(
                R.id.spinner2);
        // 将可选内容与ArrayAdapter连接起来
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.myspinner, curs);
        // 设置下拉列表的风格
        adapter.setDropDownViewResource(R.layout.myspinnerdrop);
        // 将adapter 添加到spinner中
        spinner.setAdapter(adapter);
        // 设置默认值
        spinner.setSelection(select);
        if (monitor) {
            // 添加事件Spinner事件监听
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // Assumes the myspinner layout's root is a TextView; the selected view is
                    // restyled on every selection.
                    TextView tv = (TextView) view;
                    tv.setTextColor(getResources().getColor(
                            R.color.transparentgray));// 设置颜色
                    tv.setTextSize(14f);// 设置大小
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);// 设置居中
                    // Only the second label sets "02"; every other position falls back to "01".
                    if(position==1){
                        car_type = "02";
                    }else{
                        car_type="01";
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qr_exam, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the dialog it is attached to, whichever button was pressed.
     */
    class Bt1DialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel(); // 消除对话框
        }
    }
}
