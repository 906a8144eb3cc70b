package com.dalrirel.uapp_mvp.views;

import android.app.TabActivity;
import android.content.Intent;

import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.R;

import org.junit.Test;

public class B7ProbeTest extends AppTest {
    @Test
    public void probe() throws Exception {
        TabActivity h = Tabs.holder("13800000001");
        System.out.println("DBG cur0 " + h.getLocalActivityManager().getCurrentActivity() + " id " + h.getLocalActivityManager().getCurrentId());
        try {
            android.app.ActivityThread t = android.app.ActivityThread.currentActivityThread();
            android.content.pm.ActivityInfo ai = h.getPackageManager().getActivityInfo(new android.content.ComponentName(h, WalletViewActivity.class), 0);
            System.out.println("DBG now " + t.startActivityNow(h, "x", new Intent(h, WalletViewActivity.class), ai, new android.os.Binder(), null, null, null, null));
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
    }
}
