/*
 * Unit checks of the string and date helpers in DataVerify and Util. Mobile numbers and e-mail
 * addresses must be told apart, a password needs a letter and a digit and no leading or trailing
 * space, and a server date string must parse to a Calendar and format back to the same text. Month
 * lengths are checked too, including a leap February.
 */
package com.dalrirel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrirel.uapp.AppTest;

import org.junit.Test;

import java.util.Calendar;

public class UtilTest extends AppTest {

    @Test
    public void phoneAndEmailChecksTellLoginsApart() {
        assertTrue(DataVerify.isMobileNO("13800000001"));
        assertTrue(DataVerify.isMobileNO("15000000000"));
        // Ten digits are refused: a mobile number has eleven.
        assertFalse(DataVerify.isMobileNO("1380000000"));
        // Eleven digits are still refused when the second digit is 2.
        assertFalse(DataVerify.isMobileNO("12800000001"));
        assertTrue(DataVerify.isEmail("demo@example.com"));
        assertFalse(DataVerify.isEmail("demo@example"));
        assertFalse(DataVerify.isEmail("13800000001"));
        // An e-mail address is never taken for a mobile number, so a login string matches at most
        // one of the two checks.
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
    public void serverDatesParseAndMonthsEnd() {
        Calendar c = Util.parseDate("2026-02-03 04:05:06");
        assertEquals(2026, c.get(Calendar.YEAR));
        // Calendar months count from zero, so FEBRUARY is 1 here, while getMonthLastDay below
        // takes February as 2.
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(3, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(4, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(6, c.get(Calendar.SECOND));
        // Formatting the parsed time must give back the same string. That holds only if both
        // helpers use the same pattern and time zone.
        assertEquals("2026-02-03 04:05:06", Util.minsecToDate(c.getTimeInMillis()));
        // A leap year gives 29 for February and a common year gives 28.
        assertEquals(29, Util.getMonthLastDay(2024, 2));
        assertEquals(28, Util.getMonthLastDay(2026, 2));
        assertEquals(31, Util.getMonthLastDay(2026, 12));
    }
}
