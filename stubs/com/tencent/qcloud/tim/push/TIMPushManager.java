// Stand-in for Tencent's push SDK, which no registry here serves: only the members that the app
// calls. It keeps the listeners it is given; no push ever arrives.
package com.tencent.qcloud.tim.push;

import java.util.ArrayList;
import java.util.List;

public class TIMPushManager {
    private static final TIMPushManager instance = new TIMPushManager();
    private final List<TIMPushListener> listeners = new ArrayList<>();

    public static TIMPushManager getInstance() {
        return instance;
    }

    public void addPushListener(TIMPushListener listener) {
        listeners.add(listener);
    }
}
