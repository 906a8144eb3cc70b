/*
 * Opens a store's details from the home tab's recommend list and checks the filled screen. open
 * signs in through HomeTab, clicks the first row of the first page's list, and starts the
 * DetailsActivity that the click asked for. It then waits until the content holder shows, which is
 * when the data is in. The tests read the store's fields, page the banner to open the image
 * viewer, and open the gallery from the recommend groups, each screen being started from the
 * intent its click produced.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrirel.uapp_mvp.views.HomeHolderActivity;
import com.dalrirel.uapp_mvp.views.HomeTab;
import com.dalrirel.view.ViewPagerWithNumber;

import org.json.JSONObject;
import org.junit.Test;

public class DetailsActivityTest extends AppTest {

    /**
     * Text of a TextView by id, shared by the tests here.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The details of the first store of the recommend list, as its row opens them, once filled. */
    static DetailsActivity open() throws Exception {
        HomeHolderActivity home = HomeTab.open("13800000002");
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so
        // position 0 is the first home page.
        ListView recommend = (ListView) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.home_pager + ":0").getView().findViewById(R.id.home_list);
        // performItemClick calls the list's item click listener directly, with the first child at
        // position 0 and id 0.
        recommend.performItemClick(recommend.getChildAt(0), 0, 0);
        // The intent the click started for DetailsActivity is run from create to resume.
        final DetailsActivity details = (DetailsActivity) Drive.start(HomeTab.next(DetailsActivity.class));
        // The content holder becomes visible only once the store's data is filled in.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return details.findViewById(R.id.content_holder).getVisibility() == View.VISIBLE;
            }
        });
        return details;
    }

    /** The store's data, the sign-in bar, the share button, its recommend groups, its banner opening the viewer. */
    @Test
    public void showsTheStore() throws Exception {
        DetailsActivity details = open();
        assertEquals("聚春园", text(details, R.id.caction_title));
        assertEquals("闽菜", text(details, R.id.details_tags));
        assertEquals("百年老字号闽菜馆", text(details, R.id.details_title));
        assertEquals("鼓楼区南后街18号", text(details, R.id.details_address));
        assertEquals("0591-87500000", text(details, R.id.details_phone));
        assertEquals("11:00-14:00\n17:00-21:30", text(details, R.id.details_officehours_content));
        assertEquals("http://ulife.example/activities/2.html", text(details, R.id.details_url));
        assertEquals("￥120", text(details, R.id.details_consume));
        assertEquals("5", text(details, R.id.details_signin_coin_count));
        assertEquals("20", text(details, R.id.details_buy_coin_count));
        // The banner counter reads position over count, here the first of three images.
        assertEquals("1/3", text(details, R.id.num));
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_bottom_container).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.caction_share).getVisibility());
        // There are two recommend groups, one row each.
        assertEquals(2, ((ListView) details.findViewById(R.id.details_recommand_list)).getCount());

        final ViewPager banner = (ViewPager) details.findViewById(R.id.viewpager);
        // Moves one page right without animation, so no scroller needs to run.
        banner.setCurrentItem(banner.getCurrentItem() + 1, false);
        final View[] shown = new View[1];
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // Among the banner's children, the page whose left edge equals the scroll offset
                // is the one in view; the looper runs until it is laid out there.
                for (int i = 0; i < banner.getChildCount(); i++) {
                    if (banner.getChildAt(i).getLeft() == banner.getScrollX()) {
                        shown[0] = banner.getChildAt(i);
                    }
                }
                return shown[0] != null;
            }
        });
        assertEquals("2/3", text(details, R.id.num));
        // Clicking the shown page opens the viewer at that image, which keeps the 2/3 position.
        shown[0].performClick();
        Activity viewer = Drive.start(HomeTab.next(ViewPagerWithNumber.class));
        assertEquals("门面", text(viewer, R.id.text_title));
        assertEquals("南后街入口", text(viewer, R.id.text_description));
        assertEquals("2/3", text(viewer, R.id.num));
    }

    /** Each recommend row opens its own group in the gallery, though a short group comes first. */
    @Test
    public void groupsOpenTheirOwnImages() throws Exception {
        DetailsActivity details = open();
        ListView groups = (ListView) details.findViewById(R.id.details_recommand_list);
        // getView with no convertView builds a fresh row for group 0, whose left image is clicked.
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.details_img_item_l).performClick();
        // Each click starts a gallery intent whose json_arr_data extra holds the group as JSON,
        // including its name.
        Intent first = HomeTab.next(GalleryActivity.class);
        assertEquals("店内环境", new JSONObject(first.getStringExtra("json_arr_data")).getString("name"));
        // The right-top image of row 1 must open the second group, not the first.
        groups.getAdapter().getView(1, null, groups).findViewById(R.id.details_img_item_rt).performClick();
        Intent second = HomeTab.next(GalleryActivity.class);
        assertEquals("精选菜品", new JSONObject(second.getStringExtra("json_arr_data")).getString("name"));

        Activity gallery = Drive.start(second);
        assertEquals("锅边", text(gallery, R.id.gallery_image_title));
        assertEquals("福州早点", text(gallery, R.id.gallery_image_desc));
        // The gallery opens at the clicked image, the second of the group's three.
        assertEquals("2/3", text(gallery, R.id.gallery_pagestate));
    }
}
