package com.dalrirel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.dalrirel.uapp.AppTest;
import com.dalrirel.ui.LoadingButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;

public class UtilTest extends AppTest {

    @Test
    public void phoneAndEmailChecksTellLoginsApart() {
        assertTrue(DataVerify.isMobileNO("13800000001"));
        assertTrue(DataVerify.isMobileNO("15000000000"));
        assertFalse(DataVerify.isMobileNO("1380000000"));
        assertFalse(DataVerify.isMobileNO("12800000001"));
        assertTrue(DataVerify.isEmail("demo@example.com"));
        assertFalse(DataVerify.isEmail("demo@example"));
        assertFalse(DataVerify.isEmail("13800000001"));
        assertFalse(DataVerify.isMobileNO("demo@example.com"));
    }

    @Test
    public void passwordNeedsALetterAndADigitAndNoOuterSpace() {
        assertTrue(Util.isPassword("abc123"));
        assertFalse(Util.isPassword("abcdef"));
        assertFalse(Util.isPassword("123456"));
        assertFalse(Util.isPassword(" abc123"));
        assertFalse(Util.isPassword("abc123 "));
    }

    @Test
    public void buttonIsEnabledOnlyWhileEveryWatchedFieldHasText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingButton button = new LoadingButton(activity, null);
        EditText phone = new EditText(activity);
        EditText password = new EditText(activity);
        ArrayList<EditText> fields = new ArrayList<EditText>();
        fields.add(phone);
        fields.add(password);
        ValidEmpty.setEmptyWatcher(fields, button);
        assertFalse(button.isEnabled());
        phone.setText("13800000001");
        assertFalse(button.isEnabled());
        password.setText("abc123");
        assertTrue(button.isEnabled());

        // a field added to the same list later keeps the button off until it is filled too
        EditText captcha = new EditText(activity);
        fields.add(captcha);
        ValidEmpty.setEmptyWatcher(fields, button);
        assertFalse(button.isEnabled());
        phone.setText("13800000002");
        assertFalse(button.isEnabled());
        captcha.setText("x7k2");
        assertTrue(button.isEnabled());
    }

    @Test
    public void serverDatesParseAndMonthsEnd() {
        Calendar c = Util.parseDate("2026-02-03 04:05:06");
        assertEquals(2026, c.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(3, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(4, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(6, c.get(Calendar.SECOND));
        assertEquals("2026-02-03 04:05:06", Util.minsecToDate(c.getTimeInMillis()));
        assertEquals(29, Util.getMonthLastDay(2024, 2));
        assertEquals(28, Util.getMonthLastDay(2026, 2));
        assertEquals(31, Util.getMonthLastDay(2026, 12));
    }
}
