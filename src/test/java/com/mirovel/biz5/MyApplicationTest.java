package com.mirovel.biz5;

import static org.junit.Assert.assertEquals;

import com.tencent.qcloud.tim.push.TIMPushManager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void startRegistersPushListener() throws Exception {
        // The stand-in keeps its listeners in a private list; the app just started added the last one.
        Field field = TIMPushManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(TIMPushManager.getInstance());
        assertEquals(MyApplication.class, listeners.get(listeners.size() - 1).getClass().getEnclosingClass());
    }
}
