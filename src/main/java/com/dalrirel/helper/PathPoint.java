/*
 * Describes one point of an animation path: the end coordinates, two Bezier control points, and
 * whether the point is reached by a jump or a curve. The factory methods build the two kinds.
 */
package com.dalrirel.helper;

/**
 * 路径动画上的一个点: 终点坐标, 曲线的两个控制点, 以及到达这个点的方式(移动或三次贝塞尔曲线).
 */
public class PathPoint {

    public static final int MOVE = 0;
    public static final int CURVE = 1;

    /**
     * Public, mutable fields that PathEvaluator and AnimImageView read directly.
     */
    public float mX, mY;
    public float mControl0X, mControl0Y;
    public float mControl1X, mControl1Y;
    public int mOperation;

    /**
     * 曲线点: 两个控制点和终点.
     */
    public PathPoint(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        mControl0X = c0X;
        mControl0Y = c0Y;
        mControl1X = c1X;
        mControl1Y = c1Y;
        mX = x;
        mY = y;
        mOperation = CURVE;
    }

    /**
     * A move point leaves the control fields at zero, and PathEvaluator never reads them when the
     * end point is MOVE.
     */
    private PathPoint(float x, float y) {
        mX = x;
        mY = y;
        mOperation = MOVE;
    }

    public static PathPoint moveTo(float x, float y) {
        return new PathPoint(x, y);
    }

    public static PathPoint curveTo(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        return new PathPoint(c0X, c0Y, c1X, c1Y, x, y);
    }
}
