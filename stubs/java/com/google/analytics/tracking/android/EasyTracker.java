// Stand-in for the Google Analytics EasyTracker (an analytics service, not served on Maven Central):
// only the members the app calls. It keeps the context and how many activities are running, sending nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	Context context;
	int running;

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public synchronized void activityStart(Activity activity) {
		running++;
	}

	public synchronized void activityStop(Activity activity) {
		running--;
	}
}
