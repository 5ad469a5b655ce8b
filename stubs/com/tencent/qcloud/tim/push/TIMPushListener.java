// Stand-in for Tencent's push SDK, which no registry here serves: only the member that the app calls.
package com.tencent.qcloud.tim.push;

public interface TIMPushListener {
    void onNotificationClicked(String extInfo);
}
