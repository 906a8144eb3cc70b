/*
 * Opens the profile completion activity on the AccountsTest base, checks its title and checks that
 * the done button finishes it.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.dalrirel.ui.fragment.AccountsTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CompleteInfoActivityTest extends AccountsTest {

    @Test
    public void opensAndFinishesOnDone() throws Exception {
        mActivity = Drive.start(new Intent(RuntimeEnvironment.getApplication(), CompleteInfoActivity.class));
        assertEquals("完善个人信息", ((TextView) view(R.id.caction_title)).getText().toString());
        // The finish is checked right after the press, so it must happen synchronously.
        press(R.id.complete_info_done);
        assertTrue(mActivity.isFinishing());
    }
}
