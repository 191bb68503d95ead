/*
 * Shows the user's locally stored parking certificates in a pull-to-refresh list and keeps that
 * list in step with the server. Three POST requests (pushArrival, pushStop and pushLeave) each run
 * through an anonymous NetworkControl whose onPostExecute parses the reply. The arrival and stop
 * replies save every returned StopCertificate locally, and the list is then rebuilt from the whole
 * local store, not from the reply alone. onResume registers a broadcast receiver and picks either
 * the stop or the arrival request, onPause unregisters the receiver, and a pull gesture fires all
 * three requests. The handler's one job is to end the refresh spinner.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Service.Common;
import com.ralvomex.Type.ArrivesAdapter;
import com.ralvomex.Type.PushParkReturnInfo;
import com.ralvomex.Type.PushReturnInfo;
import com.ralvomex.Type.RemoteImageHelper;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.StopCertificate;

import java.util.List;

public class SelfLeave extends Activity {
    /**
     * Replaced after each successful arrival or stop reply with whatever
     * StopCertificate.LoadObjectList returns, so it mirrors local storage rather than the last
     * response.
     */
    List<StopCertificate> stop_list;
    /**
     * Created once per activity and registered in onResume, then unregistered in onPause, so each
     * resume and pause cycle registers it exactly once.
     */
    Servicereceiver servicereceiver=new Servicereceiver();
    ArrivesAdapter arrivesAdapter;
    ListView mListView;
    private ralvoMexApplication app_cache;
    /**
     * The only message code that handleMessage acts on; any other code falls through to the empty
     * default branch.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    SwipeRefreshLayout swip_leave;
    TextView no_car_text;
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case REFRESH_COMPLETE:
                    swip_leave.setRefreshing(false);
                    break;
                default:break;
            }
        };
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_leave);
        app_cache = (ralvoMexApplication)getApplication();
        mListView = (ListView)findViewById(R.id.list_show);
        swip_leave=(SwipeRefreshLayout)findViewById(R.id.swip_leave);
        no_car_text=(TextView)findViewById(R.id.no_car_text);
        // A pull starts the arrival request, then deparkcar's stop request, then the leave
        // request, one after another; each callback works on its own, so whichever list-updating
        // callback runs last decides what the list shows.
        swip_leave.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new NetworkControl(null) {
                    @Override
                    public void onPostExecute(ResultData r_data) {


                        // The reply is parsed only when the transport succeeded; a return_code of
                        // "00" is the success case, and any other code is copied into r_data along
                        // with the message so the base onPostExecute receives the server's answer.
                        if (r_data.isSuc()) {
                            PushParkReturnInfo pushp = new PushParkReturnInfo(r_data.result_data);
                            if (pushp.return_code.equals("00")) {

                                // Every returned certificate is saved before the reload, so the
                                // rebuilt list holds both these new entries and any stored
                                // earlier.
                                for (int i=0; i<pushp.trans_obj.size(); i++){
                                    pushp.trans_obj.get(i).SaveObject(SelfLeave.this);
                                }

                                stop_list = StopCertificate.LoadObjectList(SelfLeave.this);
                                // The "no car" text is shown only when the local store is empty,
                                // and is hidden otherwise.
                                if(stop_list.size()>0){
                                    no_car_text.setVisibility(View.GONE);
                                }else{
                                    no_car_text.setVisibility(View.VISIBLE);
                                }
                                // A new adapter is built on each refresh rather than the old one
                                // being updated in place.
                                arrivesAdapter = new ArrivesAdapter(SelfLeave.this, new RemoteImageHelper(), stop_list);
                                mListView.setAdapter(arrivesAdapter);

                            } else {
                                r_data.return_code = pushp.return_code;
                                r_data.error_mess = pushp.error_mess;

                            }

                        }
                        // Sent outside the success branch, so the spinner stops once the arrival
                        // reply is handled, whether or not the request succeeded.
                        mHandler.sendEmptyMessage(REFRESH_COMPLETE);
                        super.onPostExecute(r_data);

                    }
                }.execute(new String[]{"POST", String.format("%spushArrival?tkey=%s&tstamp=%d&ls=", getString(R.string.server_url), app_cache.tkey, System.currentTimeMillis() / 1000), ""});
                deparkcar();
                new NetworkControl(null) {
                    @Override
                    public void onPostExecute(ResultData r_data) {


                        // The leave reply stores nothing; only a "00" code with a non-empty
                        // trans_obj list leads to the toast and to DeparPushkActivity, and every
                        // other outcome does nothing here.
                        if (r_data.isSuc()) {
                            PushReturnInfo push = new PushReturnInfo(r_data.result_data);
                            if (push.return_code.equals("00")) {
                                if(push.trans_obj.size()!=0) {
                                    Toast.makeText(SelfLeave.this,"\u60a8\u6709\u53d6\u8f66\u6d88\u606f\uff0c\u8bf7\u67e5\u770b",Toast.LENGTH_SHORT).show();
                                    Intent intent=new Intent(getApplication(),DeparPushkActivity.class);
                                    startActivity(intent);
                                }
                            }

                        }
                        super.onPostExecute(r_data);

                    }
                }.execute(new String[]{"POST", String.format("%spushLeave?tkey=%s&tstamp=%d&ls=", getString(R.string.server_url), app_cache.tkey, System.currentTimeMillis() / 1000), ""});


            }
        });
    }

    /**
     * Sends the same arrival request as the pull path but posts no REFRESH_COMPLETE; called from
     * onResume and from the receiver.
     */
    private void initData()
    {
        new NetworkControl(null){
            @Override
            public void onPostExecute(ResultData r_data) {
                if (r_data.isSuc()) {
                    PushParkReturnInfo pushp = new PushParkReturnInfo(r_data.result_data);
                    if (pushp.return_code.equals("00")) {

                        for (int i=0; i<pushp.trans_obj.size(); i++){
                            pushp.trans_obj.get(i).SaveObject(SelfLeave.this);
                        }

                        stop_list = StopCertificate.LoadObjectList(SelfLeave.this);
                        if(stop_list.size()>0){
                            no_car_text.setVisibility(View.GONE);
                        }else{
                            no_car_text.setVisibility(View.VISIBLE);
                        }
                        arrivesAdapter = new ArrivesAdapter(SelfLeave.this, new RemoteImageHelper(), stop_list);
                        mListView.setAdapter(arrivesAdapter);

                    } else {
                        r_data.return_code = pushp.return_code;
                        r_data.error_mess = pushp.error_mess;

                    }

                }
                super.onPostExecute(r_data);	}
        }.execute(new String[]{"POST", String.format("%spushArrival?tkey=%s&tstamp=%d&ls=", getString(R.string.server_url), app_cache.tkey, System.currentTimeMillis()/1000), ""});

    }

    /**
     * Sends pushStop; each returned certificate gets ispushstop set to 1 before it is saved, and
     * the list is then rebuilt from the local store just as in initData.
     */
    private void deparkcar(){
        new NetworkControl(null){
            @Override
            public void onPostExecute(ResultData r_data) {
                if (r_data.isSuc()) {
                    PushParkReturnInfo pushp = new PushParkReturnInfo(r_data.result_data);
                    if (pushp.return_code.equals("00")) {

                        for (int i=0; i<pushp.trans_obj.size(); i++){
                            pushp.trans_obj.get(i).ispushstop=1;
                            pushp.trans_obj.get(i).SaveObject(SelfLeave.this);
                        }

                        stop_list = StopCertificate.LoadObjectList(SelfLeave.this);
                        if(stop_list.size()>0){
                            no_car_text.setVisibility(View.GONE);
                        }else{
                            no_car_text.setVisibility(View.VISIBLE);
                        }
                        arrivesAdapter = new ArrivesAdapter(SelfLeave.this, new RemoteImageHelper(), stop_list);
                        mListView.setAdapter(arrivesAdapter);

                    } else {
                        r_data.return_code = pushp.return_code;
                        r_data.error_mess = pushp.error_mess;

                    }

                }
                super.onPostExecute(r_data);	}
        }.execute(new String[]{"POST", String.format("%spushStop?tkey=%s&tstamp=%d&ls=", getString(R.string.server_url), app_cache.tkey, System.currentTimeMillis()/1000), ""});
    }

    @Override
    public void onResume(){
        super.onResume();

        // Registration happens before the sign-in check, so the receiver is registered even on the
        // path that finishes the activity; onPause still unregisters it.
        registerReceiver(servicereceiver,new IntentFilter("com.ralvomex.xaapp.REFUSH"));

        // A null or empty tkey counts as signed out, which sends the user to SignFrom and closes
        // this screen.
        if(((ralvoMexApplication) getApplication()).tkey==null || "".equals(((ralvoMexApplication) getApplication()).tkey)){
            Intent arrive =new Intent(this,SignFrom.class);
            startActivity(arrive);
            this.finish();
        }else{
            if(Common.isstoping){
                // The flag is cleared before deparkcar runs, so a single set of Common.isstoping
                // triggers exactly one stop request; later resumes fall back to initData.
                Common.setIsstoping(false);
                deparkcar();
            }else{
                initData();
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registerReceiver call in onResume; the two must stay paired.
        unregisterReceiver(servicereceiver);
    }

    /**
     * Any broadcast with the REFUSH action shows a toast; only whether a "type" extra is present
     * is checked, not its value, to choose the stop request over the arrival request.
     */
    public class Servicereceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(SelfLeave.this,"\u60a8\u6709\u65b0\u6d88\u606f\u4e86",Toast.LENGTH_SHORT).show();
            if(intent.hasExtra("type")){
                    deparkcar();
            }else{
                initData();
            }
        }

    }
}
