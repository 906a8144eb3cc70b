/*
 * Helpers that reach the HolderActivity tabs as a user does. They start the app from the launcher
 * through Drive.tabs, switch tabs by checking a radio button, take the next started screen of a
 * class from Robolectric's queue, and decode the text of a QR code on screen with ZXing.
 */
package com.dalrirel.uapp_mvp.views;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.HolderActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.RuntimeEnvironment;

/** Reaches a tab of HolderActivity as a user does: the app started from the launcher by a signed-in phone in 福州市. */
public final class Tabs {

    private Tabs() {
    }

    /** The tabs' holder, from the launcher through the screens the start opens. */
    public static TabActivity holder(String phone) throws Exception {
        return Drive.tabs(phone, 26.0823, 119.2965);
    }

    /** Switches the holder to a tab by its button (R.id.tab_icon_*); the tab's activity. */
    public static Activity open(TabActivity holder, int tabButton) throws Exception {
        ((RadioButton) holder.findViewById(tabButton)).setChecked(true);
        // The current activity read right after checking the button is the tab the holder switched
        // to.
        return holder.getLocalActivityManager().getCurrentActivity();
    }

    /** The next screen of a class the app started, passing over those the tabs open by themselves (tips, popups). */
    public static Intent next(Class<?> screen) {
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The queue runs dry before the class appears only if that screen never started. The
            // assertion then fails naming the screen, where HomeTab.next returns null instead.
            assertNotNull("no " + screen.getSimpleName() + " started", i);
        } while (!i.getComponent().getClassName().equals(screen.getName()));
        return i;
    }

    /** The text of the QR code an image view shows, read as a phone's camera would. */
    public static String qr(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        // getPixels fills the array row by row with a stride of the bitmap's width, which is the
        // layout RGBLuminanceSource reads.
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The pixels become luminance, then black and white through HybridBinarizer; QRCodeReader
        // throws if it finds no code.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }
}
