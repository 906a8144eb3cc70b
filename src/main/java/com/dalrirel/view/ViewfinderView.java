/*
 * Draws the barcode-scan overlay: a mask outside a centered square frame, colored corner marks,
 * and a laser line that steps down the frame. The frame is recomputed from the view size on every
 * draw, so it follows size changes. The animation runs because each onDraw schedules the next
 * redraw of the frame area 30 ms later. drawViewfinder sends the line back to the top.
 */
package com.dalrirel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dalrirel.uapp.R;

/**
 * 扫码框：框外半透明遮罩，框的四角，和一条上下移动的扫描线。框是视图正中的正方形。
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 30L;
    /** 框边长占视图短边的比例 */
    private static final float FRAME_RATIO = 0.65f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mFrame = new Rect();
    private final int mMaskColor;
    private final int mCornerColor;
    private final int mLaserColor;
    private final float mDensity;
    /**
     * -1 means not placed yet. Any value outside the frame restarts the line at the frame top.
     */
    private int mLaserTop = -1;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskColor = getResources().getColor(R.color.viewfinder_mask);
        mCornerColor = getResources().getColor(R.color.init_purple);
        mLaserColor = getResources().getColor(R.color.possible_result_points);
        mDensity = getResources().getDisplayMetrics().density;
    }

    /**
     * 重新开始扫描时调用：扫描线回到框顶并重画
     */
    public void drawViewfinder() {
        mLaserTop = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Before layout the view has no size, so nothing is drawn and no redraw is scheduled yet.
        if (width == 0 || height == 0) {
            return;
        }
        // Example: a 1080x1920 view gives side 702 (1080 × 0.65), left 189 and top 609, so the
        // frame spans 189 to 891 across and 609 to 1311 down.
        int side = (int) (Math.min(width, height) * FRAME_RATIO);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        mFrame.set(left, top, left + side, top + side);

        // 框外遮罩
        mPaint.setColor(mMaskColor);
        // Four bands around the frame: full-width bands above and below, and side strips only as
        // tall as the frame, so no area is painted twice.
        canvas.drawRect(0, 0, width, mFrame.top, mPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
        canvas.drawRect(0, mFrame.bottom, width, height, mPaint);

        // 四角
        int cornerLength = (int) (20 * mDensity);
        int cornerWidth = (int) (4 * mDensity);
        mPaint.setColor(mCornerColor);
        canvas.drawRect(mFrame.left, mFrame.top, mFrame.left + cornerLength, mFrame.top + cornerWidth, mPaint);
        canvas.drawRect(mFrame.left, mFrame.top, mFrame.left + cornerWidth, mFrame.top + cornerLength, mPaint);
        canvas.drawRect(mFrame.right - cornerLength, mFrame.top, mFrame.right, mFrame.top + cornerWidth, mPaint);
        canvas.drawRect(mFrame.right - cornerWidth, mFrame.top, mFrame.right, mFrame.top + cornerLength, mPaint);
        canvas.drawRect(mFrame.left, mFrame.bottom - cornerWidth, mFrame.left + cornerLength, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.left, mFrame.bottom - cornerLength, mFrame.left + cornerWidth, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right - cornerLength, mFrame.bottom - cornerWidth, mFrame.right, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right - cornerWidth, mFrame.bottom - cornerLength, mFrame.right, mFrame.bottom, mPaint);

        // 扫描线，每次下移一点，到底后回到顶部
        int step = Math.max(1, (int) (3 * mDensity));
        // The line restarts at the top when it is unset or when another step would pass bottom
        // minus step. For example, a frame top of 609 with step 9 (density 3) gives tops 609, 618,
        // 627 and so on.
        if (mLaserTop < mFrame.top || mLaserTop > mFrame.bottom - step) {
            mLaserTop = mFrame.top;
        } else {
            mLaserTop += step;
        }
        mPaint.setColor(mLaserColor);
        // The line runs between the inner edges of the corner marks and is 2 dp thick, at least 1
        // px.
        canvas.drawRect(mFrame.left + cornerWidth, mLaserTop, mFrame.right - cornerWidth,
                mLaserTop + Math.max(1, (int) (2 * mDensity)), mPaint);

        // Only the frame area is invalidated. Each draw posts the next one, so the laser keeps
        // moving as long as the view is drawn.
        postInvalidateDelayed(ANIMATION_DELAY, mFrame.left, mFrame.top, mFrame.right, mFrame.bottom);
    }
}
