/*
 * Decodes preview frames on the decode thread's looper and reports each outcome to the main-thread
 * handler. A decode message carries the frame bytes in obj and its width and height in arg1 and
 * arg2. The frame is turned into a luminance source by CameraManager, binarized and passed to one
 * reused MultiFormatReader. Exactly one reply is sent per frame: decode_succeeded with the Result
 * and a thumbnail in the message bundle, or decode_failed, which the main thread answers by
 * requesting another frame.
 */
package com.dalrirel.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrirel.uapp.R;
import com.dalrirel.utils.Log;
import com.dalrirel.zxing.camera.CameraManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * 在解码线程上解一帧预览数据，结果以 decode_succeeded / decode_failed 发回主线程。
 */
final class DecodeHandler extends Handler {

    private static final String TAG = DecodeHandler.class.getSimpleName();

    private final Handler mResultHandler;
    private final MultiFormatReader mReader;

    DecodeHandler(Handler resultHandler, Map<DecodeHintType, Object> hints) {
        mResultHandler = resultHandler;
        mReader = new MultiFormatReader();
        // The hints map, built by DecodeThread, fixes which formats and which character set the
        // reader tries.
        mReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.decode:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case R.id.quit:
                // Ends Looper.loop in DecodeThread.run, so the thread finishes and later messages
                // to this handler are not processed.
                Looper.myLooper().quit();
                break;
            default:
                break;
        }
    }

    private void decode(byte[] data, int width, int height) {
        long start = System.currentTimeMillis();
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        Result result = null;
        try {
            // decodeWithState reuses the hints set in the constructor instead of setting them
            // again for every frame.
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // 这帧里没有可识别的码
        } finally {
            // Reset in finally so that a failed frame leaves no reader state behind for the next
            // one.
            mReader.reset();
        }
        if (result != null) {
            Log.d(TAG, " decoded in " + (System.currentTimeMillis() - start) + " ms: " + result.getText());
            Message message = Message.obtain(mResultHandler, R.id.decode_succeeded, result);
            Bundle bundle = new Bundle();
            bundle.putParcelable(DecodeThread.BARCODE_BITMAP, toBitmap(source));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            // Sent even when nothing is found, because the main thread requests the next frame
            // only on receiving this reply.
            Message.obtain(mResultHandler, R.id.decode_failed).sendToTarget();
        }
    }

    /**
     * 帧的灰度缩略图（宽高各一半）
     */
    private static Bitmap toBitmap(PlanarYUVLuminanceSource source) {
        // renderThumbnail already returns ARGB pixels, so they go straight into createBitmap with
        // a stride equal to the thumbnail width.
        int[] pixels = source.renderThumbnail();
        int width = source.getThumbnailWidth();
        int height = source.getThumbnailHeight();
        return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
    }
}
