/*
 * Stand-in for the score service's client; its server can't be had here. It keeps each submitted
 * score with its mode in memory and answers the observer afterwards on the main thread, as a network
 * answer would come: a failure when the mode is not one of the modes set.
 */
package com.scoreloop.android.coreui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;

import java.util.ArrayList;
import java.util.List;

public class ScoreloopManager {

	/** Kept scores, each as { score, mode }. */
	static final List<int[]> sScores = new ArrayList<int[]>();
	private static int sNumberOfModes;

	public static void init(Context context, String gameId, String gameSecret) {
	}

	public static void setNumberOfModes(int numberOfModes) {
		sNumberOfModes = numberOfModes;
	}

	public static void submitScore(final int score, final int mode, final RequestControllerObserver observer) {
		final RequestController controller = new RequestController();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mode < 0 || mode >= sNumberOfModes) {
					observer.requestControllerDidFail(controller, new IllegalArgumentException("unknown mode " + mode));
					return;
				}
				synchronized (sScores) {
					sScores.add(new int[] { score, mode });
				}
				observer.requestControllerDidReceiveResponse(controller);
			}
		});
	}
}
