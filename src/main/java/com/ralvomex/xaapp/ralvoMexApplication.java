/*
 * Holds process-wide state shared by the activities: the sign-in tkey, phone and id strings, plus
 * references to the main tab host, its context and its radio group, which other screens use to
 * switch tabs. onCreate initializes the Baidu map SDK, sets the strings to empty, gives arrersls
 * 128 slots, creates an empty wx_pay_list and nulls the UI references.
 */
package com.ralvomex.xaapp;

import android.app.Application;
import android.content.Context;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;

public class ralvoMexApplication extends Application {
    public TabHost main_tab;
    public Context main_from;
    /**
     * Other screens call check on this to change the main tab, so it must be set before they do.
     */
    public RadioGroup main_radio;

    public String tkey;
    public String locationInfo;
    public String[] arrersls;
    public String phone;
    public String APP_ID;
    public String deviceId;
    public ArrayList<Dictionary> wx_pay_list;
    @Override
    public void onCreate() {
        super.onCreate();
        SDKInitializer.initialize(this);
        this.locationInfo = "";
        this.tkey = "";
        this.phone="";
        this.APP_ID = "";
        this.deviceId="";
        this.arrersls = new String[128];
        this.wx_pay_list = new ArrayList<Dictionary>();
        this.main_tab =null;
        this.main_from =null;
        this.main_radio =null;
    }
}
