/*
 * Shows one push notification off the caller's thread: the constructor stores the PushService and
 * PushServerInfo, and run() calls showNotification, printing any exception instead of letting it
 * end the thread.
 */
package com.ralvomex.Operation;

import com.ralvomex.Service.PushService;
import com.ralvomex.Type.PushServerInfo;

/**
 * 推送提示纯异步控制器
 */
public class PashTipsAyncControl extends Thread {
    /**
     * 推送服务
     */
    public PushService pushService;
    /**
     * 推送参数
     */
    public PushServerInfo pushInfo;
    /**
     * 构造器
     */
    public PashTipsAyncControl(PushService pService,PushServerInfo p_info) {
        this.pushService = pService;
        this.pushInfo = p_info;
    }

    @Override
    public void run() {
        try {
            pushService.showNotification(pushInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
