/*
 * Wraps an optional Volley ImageListener, passing each callback to it first and then reporting the
 * request's outcome to MultiRequest through onReady.
 */
package com.dalrirel.helper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class MultiImageRequest extends MultiRequest implements ImageLoader.ImageListener {

	private ImageLoader.ImageListener imageListener;

	public MultiImageRequest(ImageLoader.ImageListener listener) {
		imageListener = listener;
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
		if (imageListener != null) {
			imageListener.onResponse(imageContainer, isImmediate);
		}
		// Volley's ImageLoader may call onResponse with a null bitmap while the image is still
		// loading, so only a real bitmap marks success.
		if (imageContainer.getBitmap() != null) {
			onReady(RequestState.SUCCESS);
		}
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		if (imageListener != null) {
			imageListener.onErrorResponse(volleyError);
		}
		
		onReady(RequestState.ERROR);
	}
}
