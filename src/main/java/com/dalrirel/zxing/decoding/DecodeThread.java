/*
 * Owns the decode thread. It builds the decode hints once; run then prepares a Looper, creates the
 * DecodeHandler on it and loops until a quit message arrives. getHandler blocks on a latch until
 * that handler exists, so the main thread may ask for it straight after start.
 */
package com.dalrirel.zxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：自带 Looper，预览帧以消息送到它的 DecodeHandler 上解码。
 */
final class DecodeThread extends Thread {

    /**
     * Bundle key under which DecodeHandler stores the thumbnail and CaptureActivityHandler reads
     * it back.
     */
    static final String BARCODE_BITMAP = "barcode_bitmap";

    private final Handler mResultHandler;
    private final Map<DecodeHintType, Object> mHints;
    private final CountDownLatch mHandlerReady = new CountDownLatch(1);
    private Handler mHandler;

    /**
     * decodeFormats 为空时只识别二维码
     */
    DecodeThread(Handler resultHandler, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super("uapp-decode");
        mResultHandler = resultHandler;
        mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            // POSSIBLE_FORMATS is always set, so the reader is always limited to a given format
            // set.
            mHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        } else {
            // copyOf takes its own copy of the given formats, so later changes to the Vector do
            // not reach the hints.
            mHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(decodeFormats));
        }
        if (characterSet != null) {
            // When no character set is given, the hint is left out and the reader uses its
            // default.
            mHints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    /**
     * 等到线程的 Looper 建好才返回
     */
    Handler getHandler() {
        try {
            mHandlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new DecodeHandler(mResultHandler, mHints);
        // Counted down only after mHandler is assigned, so any caller released from await sees the
        // handler.
        mHandlerReady.countDown();
        Looper.loop();
    }
}
