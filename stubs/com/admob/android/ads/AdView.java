/*
 * Stand-in for the ad library's banner view; the ad service can't be had here. It shows nothing and
 * tells the listener set on it that no ad came.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private SimpleAdListener mListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(SimpleAdListener listener) {
		mListener = listener;
		if (mListener != null)
			mListener.onFailedToReceiveAd(this);
	}
}
