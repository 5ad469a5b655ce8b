/*
 * Stores the running Application in a static field on creation and registers a Tencent TIM push
 * listener.
 */
package com.mirovel.biz5;

import android.app.Application;

import com.tencent.qcloud.tim.push.TIMPushListener;
import com.tencent.qcloud.tim.push.TIMPushManager;

public class MyApplication extends Application {
    private static MyApplication instance;
    @Override
        public void onCreate() {
        super.onCreate();
            instance = this;
            // Registered in onCreate, so it is added once per application process.
            TIMPushManager.getInstance().addPushListener(new TIMPushListener() {
                @Override
                public void onNotificationClicked(String extInfo) {
                }
            });
    }
}
