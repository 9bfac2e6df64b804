// Stand-in for the offer wall (an ad service): shows nothing, and reports no points unless a test's own call sets them.
package com.dlnetwork;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Beyond {
	private static int sNewPoints = 0;

	public static void showOffers(Activity activity) {
		Log.i("Beyond", "offer wall asked for by " + activity.getClass().getSimpleName());
	}

	/** Points earned since the last call; they are handed out once. */
	public static synchronized int takeNewPoints(Context context) {
		int points = sNewPoints;
		sNewPoints = 0;
		return points;
	}

	/** For tests only: points the wall reports next. */
	public static synchronized void setNewPoints(int points) {
		sNewPoints = points;
	}
}
