/*
 * Drives the single camera of the scan screen. openDriver opens the back camera, sets the preview
 * surface and picks a preview size and focus mode, then startPreview starts frames. The decoder
 * asks for one frame at a time with requestPreviewFrame, and the focus loop re-arms through
 * requestAutoFocus. Each request stores a Handler that the camera callback takes and clears, so
 * every request yields at most one message. stopPreview and closeDriver forget pending handlers,
 * and get returns null until init runs.
 */
package com.dalrirel.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.dalrirel.utils.Log;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * 扫码页的相机：打开后置摄像头、预览到 SurfaceHolder，按需取一帧预览数据交给解码线程，并定时自动对焦。
 * 全局只有一个，由 init 创建。
 */
public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();
    /** 对焦完成后隔多久再次对焦 */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;
    /** 预览尺寸的上限，太大的帧解码太慢 */
    private static final int MAX_PREVIEW_PIXELS = 1280 * 720;

    /**
     * Set once by init. The context it was built with stays for the whole process.
     */
    private static CameraManager sCameraManager;

    private final Context mContext;
    private Camera mCamera;
    /**
     * Whether startPreview ran. Start and stop are not repeated, and requests are ignored while
     * this is false.
     */
    private boolean mPreviewing;
    /**
     * Size actually in use on the camera, read back after configure and sent with every frame so
     * the bytes can be read.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * Handler and what for the single pending frame request. The handler is null when none is
     * pending.
     */
    private Handler mPreviewHandler;
    private int mPreviewMessage;
    private Handler mAutoFocusHandler;
    private int mAutoFocusMessage;

    /** 一帧预览数据：what 为请求时给的消息，arg1/arg2 为宽高，obj 为 NV21 数据 */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The handler is copied to a local and the field cleared before sending, so one
            // request gives one message and any later frame is dropped.
            Handler handler = mPreviewHandler;
            if (handler != null) {
                mPreviewHandler = null;
                // arg1 and arg2 carry the width and height that buildLuminanceSource needs along
                // with these bytes.
                handler.obtainMessage(mPreviewMessage, mPreviewWidth, mPreviewHeight, data).sendToTarget();
            } else {
                Log.d(TAG, " 没有请求的预览帧，丢弃");
            }
        }
    };

    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Handler handler = mAutoFocusHandler;
            if (handler != null) {
                mAutoFocusHandler = null;
                // Sent 1500 ms after focusing ends, so a receiver that calls requestAutoFocus
                // again refocuses about every 1.5 s plus the focus time.
                Message message = handler.obtainMessage(mAutoFocusMessage, success);
                handler.sendMessageDelayed(message, AUTO_FOCUS_INTERVAL_MS);
            }
        }
    };

    private CameraManager(Context context) {
        mContext = context;
    }

    /**
     * 多次调用只创建一次
     */
    public static void init(Context context) {
        // Only the first call creates the instance, so its context is kept even if it is an
        // activity.
        if (sCameraManager == null) {
            sCameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return sCameraManager;
    }

    /**
     * 打开摄像头并设定预览参数，已打开时什么也不做
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // A second call keeps the open camera, together with the surface it was first given.
        if (mCamera != null) {
            return;
        }
        // Camera.open() opens the first back-facing camera and returns null when there is none.
        // Other failures throw RuntimeException.
        Camera camera = Camera.open();
        if (camera == null) {
            throw new IOException("没有可用的摄像头");
        }
        // On any failure the camera is released before rethrowing, so mCamera stays null and the
        // device is not left held.
        try {
            camera.setPreviewDisplay(holder);
            configure(camera);
        } catch (IOException e) {
            camera.release();
            throw e;
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }
        // Assigned only after setup succeeds, so a non-null mCamera always means a configured
        // camera.
        mCamera = camera;
    }

    public void closeDriver() {
        if (mCamera != null) {
            // release also ends the preview, so the flags are reset here without calling
            // stopPreview.
            mCamera.release();
            mCamera = null;
            mPreviewing = false;
            mPreviewHandler = null;
            mAutoFocusHandler = null;
        }
    }

    public void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public void stopPreview() {
        if (mCamera != null && mPreviewing) {
            // The one-shot callback is removed first, so no frame is delivered after the preview
            // stops.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
        // Cleared even when not previewing. A focus message already posted with its delay is still
        // delivered.
        mPreviewHandler = null;
        mAutoFocusHandler = null;
    }

    /**
     * 下一帧预览数据以 what 消息发给 handler
     */
    public void requestPreviewFrame(Handler handler, int what) {
        // Ignored unless the preview runs. A new request replaces an unanswered one, and only the
        // last handler and what are kept.
        if (mCamera != null && mPreviewing) {
            mPreviewHandler = handler;
            mPreviewMessage = what;
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }

    /**
     * 对焦一次，结束后隔一会儿把 what 消息发给 handler
     */
    public void requestAutoFocus(Handler handler, int what) {
        if (mCamera != null && mPreviewing) {
            mAutoFocusHandler = handler;
            mAutoFocusMessage = what;
            try {
                // If autoFocus throws, the handler is cleared and no message follows, which ends
                // the focus loop.
                mCamera.autoFocus(mAutoFocusCallback);
            } catch (RuntimeException e) {
                // 不支持对焦的摄像头
                Log.w(TAG, " autoFocus failed " + e.getMessage());
                mAutoFocusHandler = null;
            }
        }
    }

    /**
     * 整帧 NV21 数据的亮度部分
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // The whole frame is the crop, at offset 0,0 with full width and height, and there is no
        // horizontal flip. width and height must match the frame's, as sent in arg1 and arg2.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    private void configure(Camera camera) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Portrait means the screen is taller than wide. The shown preview is then turned 90
        // degrees.
        boolean portrait = metrics.heightPixels > metrics.widthPixels;
        // 摄像头的帧总是横向的，按横屏比较宽高比
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);

        Camera.Parameters parameters = camera.getParameters();
        // Example: a 1080x1920 screen gives a target ratio of 1920/1080 ≈ 1.778.
        Camera.Size best = findPreviewSize(parameters.getSupportedPreviewSizes(),
                (float) screenLong / screenShort);
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Auto focus is set only when supported. Otherwise the camera's default focus mode stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        if (portrait) {
            // setDisplayOrientation turns only what is shown on the surface. Frame bytes stay
            // landscape, so the decoder gets landscape width and height.
            camera.setDisplayOrientation(90);
        }
        // Read back from the camera so the size is right even when no size was chosen and the
        // default stayed.
        Camera.Size size = camera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        Log.d(TAG, " preview size " + mPreviewWidth + "x" + mPreviewHeight);
    }

    /**
     * 不超过上限的尺寸中宽高比最接近屏幕的，一样接近时取大的
     */
    private static Camera.Size findPreviewSize(List<Camera.Size> sizes, float screenRatio) {
        // A null list, or one with only oversized entries, gives null, and configure then keeps
        // the camera's default size.
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int pixels = size.width * size.height;
            // Sizes over 921600 pixels are skipped, while 1280x720 itself is allowed.
            if (pixels > MAX_PREVIEW_PIXELS) {
                continue;
            }
            // Long side over short side, so the orientation of the size does not matter.
            float ratio = (float) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            float diff = Math.abs(ratio - screenRatio);
            // A size wins if it is closer by more than 0.01, or within 0.01 of the best and
            // larger. For ratio 1.778, 1280x720 (diff 0) beats 800x480 (1.667), and 960x540 ties
            // on ratio but has fewer pixels, so 1280x720 wins in either order.
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && pixels > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
