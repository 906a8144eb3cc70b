/*
 * Interpolates between two path points for a nineoldandroids animator. A curve segment follows a
 * cubic Bezier from the previous point, and a move segment jumps straight to its end.
 */
package com.dalrirel.helper;

import com.nineoldandroids.animation.TypeEvaluator;

/**
 * 计算路径上两点之间的位置: 曲线段按三次贝塞尔插值, 移动段直接到达终点.
 */
public class PathEvaluator implements TypeEvaluator<PathPoint> {

    @Override
    public PathPoint evaluate(float t, PathPoint startValue, PathPoint endValue) {
        float x, y;
        // The end point decides the segment type, and the curve starts at the previous point's end
        // coordinates.
        if (endValue.mOperation == PathPoint.CURVE) {
            float oneMinusT = 1 - t;
            // These are the four cubic weights and they always sum to 1. At t = 0.5 they are
            // 0.125, 0.375, 0.375 and 0.125.
            float a = oneMinusT * oneMinusT * oneMinusT;
            float b = 3 * oneMinusT * oneMinusT * t;
            float c = 3 * oneMinusT * t * t;
            float d = t * t * t;
            x = a * startValue.mX + b * endValue.mControl0X + c * endValue.mControl1X + d * endValue.mX;
            y = a * startValue.mY + b * endValue.mControl0Y + c * endValue.mControl1Y + d * endValue.mY;
        } else {
            x = endValue.mX;
            y = endValue.mY;
        }
        // The result is wrapped as a move point, because only its coordinates are read when it is
        // applied.
        return PathPoint.moveTo(x, y);
    }
}
