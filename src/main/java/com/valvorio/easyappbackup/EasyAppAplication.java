/*
 * Creates each analytics tracker the first time its target is asked for and reuses it on every
 * later request.
 */
package com.valvorio.easyappbackup;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The app's Application. It keeps one analytics tracker per target, made on first request.
 */
public class EasyAppAplication extends Application {

	public enum TrackerTarget {
		APP_TRACKER
	}

	private final HashMap<TrackerTarget, Tracker> trackers = new HashMap<TrackerTarget, Tracker>();

	/**
	 * synchronized, so two threads asking at the same time still share one tracker per target.
	 */
	public synchronized Tracker getTracker(TrackerTarget target) {
		if (!trackers.containsKey(target)) {
			trackers.put(target, GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0"));
		}
		return trackers.get(target);
	}
}
