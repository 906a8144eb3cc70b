/*
 * Hands a Bitmap or Drawable between screens through static fields instead of an intent. The
 * bitmap is held only weakly, so getBitmapArg returns null once it has been collected or was never
 * set. The drawable is held strongly until release.
 */
package com.dalrirel.uapp;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.dalrirel.utils.Log;

import java.lang.ref.WeakReference;

/*
 * 用于传递启动intent时不能传递的数据
 * 
 * 限制：同一时间只能有一个去处理该数据
 */
public class StaticArg {
	public static final String TAG = "StaticArg";

	private static WeakReference<Drawable> mDrawableWeakRef = null;
	private static WeakReference<Bitmap> mBitmapWeakRef = null;

	private static Drawable mDrawable = null;
	private static Bitmap mBitmap = null;


	/**
	 * A null bitmap is ignored, leaving any earlier reference in place.
	 */
	public static void setBitmapArg(Bitmap bm){
		if (bm != null){
			try{
				mBitmapWeakRef = new WeakReference<Bitmap>(bm);
			}
			catch (Exception e){
				e.printStackTrace();
			}

		}
	}

	public static Bitmap getBitmapArg(){
		Bitmap bm = null;
		if (mBitmapWeakRef != null){
			bm = mBitmapWeakRef.get();
		}
		return bm;
	}

	public static void setDrawable(Drawable arg){
		mDrawable = arg;
	}

	public static Drawable getDrawable(){
		return mDrawable;
	}

	public static void release(){
		Log.d(TAG, "清除引用");
		mDrawable = null;
		mBitmap = null;
	}


}
