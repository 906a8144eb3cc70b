package com.dalrirel.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.uapp.R;

import org.junit.Test;

public class BindTest extends AccountsTest {

    @Test
    public void bindsPhoneThenActivates() throws Exception {
        // an account made by e-mail, with no phone yet
        Accounts.Account a = accounts().add(null, "abc123", "李四");
        a.email = "u" + a.id + "@example.com";
        accounts().releaseDevice(deviceId());
        String phone = freshPhone();
        loginPage();
        logIn(a.email, "abc123");
        type(R.id.bind_phone, phone);
        press(R.id.bind_next);
        assertEquals(mActivity.getString(R.string.bind_alert_available), dialog());
        assertEquals(phone, a.phone);
        assertTrue(((TextView) view(R.id.verify_tips)).getText().toString().endsWith(phone));
    }
}
