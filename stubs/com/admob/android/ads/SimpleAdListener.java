/*
 * Stand-in for the ad library's listener base class: the four callbacks the game overrides, doing
 * nothing.
 */
package com.admob.android.ads;

public class SimpleAdListener {

	public void onReceiveAd(AdView adView) {
	}

	public void onFailedToReceiveAd(AdView adView) {
	}

	public void onReceiveRefreshedAd(AdView adView) {
	}

	public void onFailedToReceiveRefreshedAd(AdView adView) {
	}
}
