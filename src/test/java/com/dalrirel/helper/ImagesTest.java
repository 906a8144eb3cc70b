/*
 * Two checks of sized image URLs. The first starts the app from its launcher with a signed-in
 * account and a fixed location, then waits for the tab holder activity. It checks the holder's
 * passed flag, the daily limit in its home JSON and the width of the city image. The second checks
 * genImgUrl against fixed widths and a foreign base URL.
 */
package com.dalrirel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.StaticArg;
import com.dalrirel.uapp_contexhub_lib.AppConfig;

import org.json.JSONObject;
import org.junit.Test;

/** Sized image URLs served by the image host, and the start's city check waiting for two requests as one. */
public class ImagesTest extends AppTest {

    @Test
    public void theCityCheckWaitsForTheLimitAndTheCitysImageSizedToTheScreen() throws Exception {
        Drive.signedIn("13800000002");
        Drive.locate(26.072759, 119.315934, "福州市");
        Drive.start(Drive.launcher());
        Intent tabs = Drive.nextActivity(20000);
        assertEquals(HolderActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue(tabs.getBooleanExtra(HolderActivity.P_IS_PASSED, false));
        JSONObject checked = new JSONObject(tabs.getStringExtra("p_home_json"));
        // Asserting the limit value shows that the limit request finished before the tab holder
        // was started.
        assertEquals(500, checked.getJSONObject("limit").getJSONObject("pay_merchant").getInt("daily_limit"));
        // the screen is 320 px wide: the image asked for is "fw320", 320 px wide
        Bitmap image = StaticArg.getBitmapArg();
        assertEquals(320, image.getWidth());
    }

    @Test
    public void wwwSizesTakeTheSmallestAtLeastTheWidth() throws Exception {
        String host = AppConfig.getApiHostImage();
        // Each width gets the smallest size not below it: 50 gives s50, 55 gives m80, 85 gives m90
        // and 95 gives m110; 2000 exceeds every size, so the bare path comes back.
        assertEquals(host + "p.jpg.s50.jpg", ImgHelper.genImgUrl(host, "p.jpg", 50));
        assertEquals(host + "p.jpg.m80.jpg", ImgHelper.genImgUrl(host, "p.jpg", 55));
        assertEquals(host + "p.jpg.m90.jpg", ImgHelper.genImgUrl(host, "p.jpg", 85));
        assertEquals(host + "p.jpg.m110.jpg", ImgHelper.genImgUrl(host, "p.jpg", 95));
        assertEquals(host + "p.jpg", ImgHelper.genImgUrl(host, "p.jpg", 2000));
        // A base URL other than the image host yields BASEURL_ERROR.
        assertEquals(ImgHelper.BASEURL_ERROR, ImgHelper.genImgUrl("http://other.example", "p.jpg", 100));
    }
}
