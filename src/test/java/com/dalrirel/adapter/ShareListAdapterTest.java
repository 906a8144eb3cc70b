/*
 * Robolectric test of the share sheet opened from a store's detail screen. It clicks the share
 * action, finds the list in the latest popup window and checks the first two rows.
 */
package com.dalrirel.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.Stores;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShareListAdapterTest extends AppTest {

    /**
     * Builds each row fresh through getView with no recycled view. The icon is compared by the
     * resource id the drawable was created from, as the Robolectric shadow records it.
     */
    private static void assertRow(ListView apps, int position, int icon, String title) {
        View row = apps.getAdapter().getView(position, null, apps);
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.share_item_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(title, ((TextView) row.findViewById(R.id.share_item_title)).getText().toString());
    }

    /** The share sheet of a store's details shows a row for each app: its logo and its name. */
    @Test
    public void rows() throws Exception {
        Stores.at("13900007001");
        Stores.details(1).findViewById(R.id.caction_share).performClick();
        ListView apps = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popup_share_list);
        // Row order is part of the check: position 0 and position 1 must each match this icon and
        // title.
        assertRow(apps, 0, R.drawable.share_to_wechat_friend_logo, "微信好友");
        assertRow(apps, 1, R.drawable.share_to_sinawebo_logo, "新浪微博");
    }
}
