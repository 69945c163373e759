/*
 * Stand-in for the score service's highscores screen: lists the scores kept by the ScoreloopManager
 * stand-in, highest first, with their modes.
 */
package com.scoreloop.android.coreui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HighscoresActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<int[]> scores;
		synchronized (ScoreloopManager.sScores) {
			scores = new ArrayList<int[]>(ScoreloopManager.sScores);
		}
		Collections.sort(scores, new Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				return Integer.compare(b[0], a[0]);
			}
		});
		StringBuilder text = new StringBuilder("Highscores\n");
		for (int[] s : scores)
			text.append('\n').append(s[0]).append("  (mode ").append(s[1]).append(')');
		TextView view = new TextView(this);
		view.setText(text);
		setContentView(view);
	}
}
