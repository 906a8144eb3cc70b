/*
 * Collects path points in call order. Each moveTo or curveTo appends one point, and getPoints
 * hands the list out for use as animator values.
 */
package com.dalrirel.helper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 记录一条动画路径的各个点, 交给 ObjectAnimator.ofObject 配合 PathEvaluator 使用.
 */
public class AnimatorPath {

    private ArrayList<PathPoint> mPoints = new ArrayList<PathPoint>();

    public void moveTo(float x, float y) {
        mPoints.add(PathPoint.moveTo(x, y));
    }

    /**
     * 从上一个点画一段三次贝塞尔曲线到 (x, y).
     */
    public void curveTo(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        mPoints.add(PathPoint.curveTo(c0X, c0Y, c1X, c1Y, x, y));
    }

    public Collection<PathPoint> getPoints() {
        // Returns the live list, not a copy, so later moveTo or curveTo calls change what a caller
        // already holds.
        return mPoints;
    }
}
