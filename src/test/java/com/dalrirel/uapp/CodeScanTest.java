/*
 * Runs the code-scanning activity with Robolectric's shadow camera. scanner prepares a signed-in
 * account at the stores, opens the activity, fires the preview surface's creation by hand and
 * waits for the camera to preview. show then feeds one NV21 preview frame carrying a QR code. The
 * outcome is read from the next started activity or from the alert dialog, and ok dismisses the
 * alert and waits for the activity to finish. The controller is kept in a static field so
 * closeScanner can take the activity down after every test.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalrirel.stubserver.StubServer;
import com.dalrirel.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** Scanning a store's sign-in code with the camera: the reward, an unknown code, the server's refusal. */
public class CodeScanTest extends AppTest {

    /**
     * Set by every test, either in scanner or directly; closeScanner relies on it.
     */
    private static ActivityController<CodeScanActivity> sScanner;

    /** The system takes the scanner down after the test, as it does a finished screen: the camera is released. */
    @After
    public void closeScanner() {
        sScanner.pause().stop().destroy();
    }

    /**
     * The app started by a signed-in phone at the stores, the geofence service of its context hub
     * caching the location; then the scanner open with its camera previewing.
     */
    static CodeScanActivity scanner(String phone) throws Exception {
        Stores.at(phone);
        Stores.located();

        // setup takes the activity through create, start and resume.
        sScanner = Robolectric.buildActivity(CodeScanActivity.class).setup();
        CodeScanActivity scan = sScanner.get();
        SurfaceView surface = (SurfaceView) scan.findViewById(R.id.surfave_view);
        // The fake surface holder does not announce its surface, so each registered callback is
        // told by hand; only then can the scanner open the camera.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        // The camera need not be open when surfaceCreated returns, so the looper runs until
        // mCamera is set and previewing.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return camera() != null && shadowOf(camera()).isPreviewing();
            }
        });
        return scan;
    }

    private static Camera camera() {
        // Reads CameraManager's private mCamera by reflection; null while the camera is closed.
        return ReflectionHelpers.getField(CameraManager.get(), "mCamera");
    }

    /** Holds a QR code of the text before the camera: one NV21 preview frame of it. */
    static void show(String text) throws Exception {
        // The QR image is drawn at the full preview size, so the frame fills the preview exactly.
        Camera.Size size = camera().getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of the
        // resolution, so a 640×480 preview needs 640×480×3/2 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Dark modules become luma 0 and light ones 255, giving full contrast.
                frame[y * w + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Chroma of 128 is neutral, so the frame is plain grey-scale.
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        // Delivers the frame to the preview callback the scanner registered, as one camera frame.
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    /** The message of the alert the scanner shows, waited for. */
    private static String alert() throws Exception {
        // Waits until the latest alert dialog exists and is showing.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps OK on the alert: the scanner closes. */
    private static void ok(final CodeScanActivity scan) throws Exception {
        // Clicks the positive button of the latest alert, then waits until the activity is
        // finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return scan.isFinishing();
            }
        });
    }

    @Test
    public void storeSignInCodePaysTheSignIn() throws Exception {
        CodeScanActivity scan = scanner("13900001011");
        // The server's sign-in code for id 2 is shown to the camera. The sign-in request and the
        // reward screen follow asynchronously, so up to 20 s of real time is allowed.
        show(StubServer.get().pages.signInCode(2));
        Intent reward = Drive.nextActivity(20000);
        assertEquals(UgethintActivity.class.getName(), reward.getComponent().getClassName());
        // The reward screen gets its count and title as string extras.
        assertEquals("3", reward.getStringExtra("count"));
        assertEquals("永和鱼丸到店签到", reward.getStringExtra("title"));
        // The scanner finishes itself once it hands over to the reward screen.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void unknownCodeIsNotRecognised() throws Exception {
        CodeScanActivity scan = scanner("13900001012");
        show("http://touch.example/ulife/help");
        assertEquals("未能成功识别二维码，请确认", alert());
        ok(scan);
    }

    @Test
    public void refusedSignInShowsTheServersError() throws Exception {
        CodeScanActivity scan = scanner("13900001013");
        // a code naming no beacon of any store
        show(StubServer.get().pages.signInCode(3).replace("Minor=3", "Minor=99"));
        // The server's refusal is shown as its error message in the alert.
        assertEquals("没有找到这个Beacon", alert());
        ok(scan);
    }

    /** The user leaves the scanner as its preview surface appears: the camera stays closed while away, and opens on return. */
    @Test
    public void leftBeforeTheCameraOpened() throws Exception {
        sScanner = Robolectric.buildActivity(CodeScanActivity.class).setup();
        SurfaceView surface = (SurfaceView) sScanner.get().findViewById(R.id.surfave_view);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        // Pausing before any looper step gives the scanner no chance to open the camera first.
        sScanner.pause();
        // One second of app time lets any pending work run, so a null camera afterwards shows none
        // was opened while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(camera());

        // Resuming alone, with no new surfaceCreated, must open the camera and start previewing.
        sScanner.resume();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return camera() != null && shadowOf(camera()).isPreviewing();
            }
        });
    }
}
