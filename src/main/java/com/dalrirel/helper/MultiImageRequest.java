package com.dalrirel.helper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Forwards results to the optional wrapped listener, then reports completion to MultiRequest.
 */
public class MultiImageRequest extends MultiRequest implements ImageLoader.ImageListener {

	private ImageLoader.ImageListener imageListener;

	public MultiImageRequest(ImageLoader.ImageListener listener) {
		imageListener = listener;
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer imagecontainer, boolean flag) {
		if (imageListener != null) {
			imageListener.onResponse(imagecontainer, flag);
		}
		// Volley may call onResponse first with a null bitmap before the load finishes. Only a
		// call with a bitmap counts as SUCCESS.
		if (imagecontainer.getBitmap() != null) {
			onReady(RequestState.SUCCESS);
		}
	}

	@Override
	public void onErrorResponse(VolleyError volleyerror) {
		if (imageListener != null) {
			imageListener.onErrorResponse(volleyerror);
		}
		
		onReady(RequestState.ERROR);
	}
}
