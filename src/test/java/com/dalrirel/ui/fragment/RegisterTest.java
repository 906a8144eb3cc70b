/*
 * Tests registration from the login page: a captcha step, completed registration leading on to the
 * activation page, going back mid-registration, and refused phone numbers. filledIn fills the
 * register page with a fresh phone, presses Next and accepts the captcha dialog. It then waits for
 * the captcha image to load and types the text that the stub server gives for that image URL. Each
 * test then presses Next again, or goes back.
 */
package com.dalrirel.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class RegisterTest extends AccountsTest {

    /** The register page filled in for a new phone, with the captcha the server asks for on Next. */
    private String filledIn() throws Exception {
        String phone = freshPhone();
        loginPage();
        press(R.id.login_new_user_layout);
        type(R.id.register_phone, phone);
        type(R.id.register_pwd, "abc123");
        type(R.id.register_username, "张三");
        // The first Next only brings up the captcha request; the account is created on the second
        // press.
        press(R.id.register_next);
        // the server asks for a captcha: its field and image come up
        assertEquals("请输入验证码", dialog());
        confirm();
        final NetworkImageView image = (NetworkImageView) view(R.id.register_captcha_img);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // Both the URL and the drawable are needed: captchaText below is keyed by the URL,
                // and the drawable shows the image has loaded.
                return image.getImageURL() != null && image.getDrawable() != null;
            }
        });
        type(R.id.register_captcha, accounts().captchaText(image.getImageURL()));
        return phone;
    }

    @Test
    public void registersWithCaptchaThenActivates() throws Exception {
        // Released before registering, so the new account's device check shows the activation
        // dialog.
        accounts().releaseDevice(deviceId());
        String phone = filledIn();
        press(R.id.register_next);
        // the device check of the activation page
        assertEquals(mActivity.getString(R.string.bind_alert_available), dialog());
        Accounts.Account a = accounts().byPhone(phone);
        assertEquals("张三", a.name);
        // After registration the app's user id is the new account's id, and the app counts itself
        // as logged in.
        assertEquals(a.id, Dalrirel.getUserId());
        assertTrue(BaseApplication.isLogin());
        assertTrue(((TextView) view(R.id.verify_tips)).getText().toString().endsWith(phone));
    }

    @Test
    public void backWhileRegisteringKeepsTheAccount() throws Exception {
        // the app's first run: it has not read its device id yet
        ReflectionHelpers.setStaticField(Dalrirel.class, "uuid", null);
        // This test does not release the device first.
        final String phone = filledIn();
        pressThenBack(R.id.register_next);
        // The account is created on the server even though the user went back before the answer
        // came.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return accounts().byPhone(phone) != null;
            }
        });
        staysOnTheLoginPage(R.id.verify_tips);
    }

    @Test
    public void refusesBadAndRegisteredPhones() throws Exception {
        loginPage();
        press(R.id.login_new_user_layout);
        type(R.id.register_phone, "1350000");
        type(R.id.register_pwd, "abc123");
        type(R.id.register_username, "张三");
        press(R.id.register_next);
        assertEquals("您输入的手机号格式有误，请重新输入", dialog());
        confirm();
        // registration stops there: nothing more comes of the bad number
        assertFalse(Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        }, 1000));
        // This phone is expected to belong to an existing stub account, so the registered-number
        // message comes up.
        type(R.id.register_phone, "13800000001");
        press(R.id.register_next);
        assertEquals("该手机号已被注册", dialog());
    }
}
