/*
 * Runs the scan screen's decode loop on the main thread. The constructor starts DecodeThread and
 * the camera preview, then asks for one preview frame to be sent to the decode thread's handler as
 * R.id.decode. Each reply comes back here. decode_failed requests the next frame. decode_succeeded
 * hands the Result and thumbnail to the activity and stops asking. mState gates auto-focus and
 * restarts: PREVIEW while frames are in flight, SUCCESS after a hit, DONE after quitSynchronously.
 */
package com.dalrirel.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.dalrirel.uapp.CodeScanActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.Log;
import com.dalrirel.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * 扫码页主线程上的消息循环：开预览，请求一帧交给解码线程，解不出就再要一帧，
 * 解出后把结果和帧的缩略图交给 CodeScanActivity.handleDecode。
 */
public final class CaptureActivityHandler extends Handler {

    private static final String TAG = CaptureActivityHandler.class.getSimpleName();

    /**
     * SUCCESS also serves as the idle starting state, because restartPreviewAndDecode acts only
     * from SUCCESS.
     */
    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CodeScanActivity mActivity;
    private final DecodeThread mDecodeThread;
    private State mState;

    public CaptureActivityHandler(CodeScanActivity activity, Vector<BarcodeFormat> decodeFormats,
            String characterSet) {
        mActivity = activity;
        mDecodeThread = new DecodeThread(this, decodeFormats, characterSet);
        mDecodeThread.start();
        // Set to SUCCESS before the restart call so that restartPreviewAndDecode passes its check
        // and issues the first frame request.
        mState = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.auto_focus:
                // 预览中才继续对焦
                if (mState == State.PREVIEW) {
                    // Re-arms auto-focus each time the camera reports back, so focus keeps cycling
                    // only while decoding is running.
                    CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
                }
                break;
            case R.id.restart_preview:
                restartPreviewAndDecode();
                break;
            case R.id.decode_succeeded:
                Log.d(TAG, " decode succeeded");
                // Leaving PREVIEW stops the auto-focus loop; scanning resumes only when a
                // restart_preview message arrives.
                mState = State.SUCCESS;
                Bitmap barcode = message.getData().getParcelable(DecodeThread.BARCODE_BITMAP);
                mActivity.handleDecode((Result) message.obj, barcode);
                break;
            case R.id.decode_failed:
                // 这帧没解出来，再要一帧
                mState = State.PREVIEW;
                CameraManager.get().requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
                break;
            default:
                break;
        }
    }

    /**
     * 停预览并结束解码线程，返回后不会再有回调
     */
    public void quitSynchronously() {
        mState = State.DONE;
        CameraManager.get().stopPreview();
        Message quit = Message.obtain(mDecodeThread.getHandler(), R.id.quit);
        quit.sendToTarget();
        try {
            // Waits at most half a second for the decode thread's looper to exit; an interrupt is
            // re-flagged rather than swallowed.
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Drops replies already queued so that none reach the activity after this returns.
        removeMessages(R.id.auto_focus);
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        // The guard stops a second restart while frames are already in flight, which would run two
        // request chains at once.
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            mActivity.drawViewfinder();
        }
    }
}
