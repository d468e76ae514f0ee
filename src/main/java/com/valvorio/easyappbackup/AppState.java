/*
 * Holds process-wide static flags and tables that the app's screens and services share: which
 * backup location was just picked, whether the Drive settings screen is on its first run,
 * package-name prefixes mapped to ad network names, a list of package prefixes, and font and
 * text-size settings. These values live only as long as the process, and each one starts from the
 * default set here.
 */
package com.valvorio.easyappbackup;

import android.graphics.Typeface;

import java.util.HashMap;

public class AppState {

	protected static boolean driveSelected = false;
	protected static boolean sdcardSelected = false;
	protected static boolean drivePrefsFirstRun=false;
	/**
	 * Keys are package or class-name prefixes and values are display names. Several keys share one
	 * value, such as AdMob and LeadBolt. The map is filled by the initializer block of an
	 * anonymous subclass.
	 */
	protected static final HashMap<String, String> AD_NETWORK_PACKAGES = new HashMap<String, String>() {
		{
			this.put("com.apperhand.", "StartApp");
			this.put("com.appflood.", "AppFlood");
			this.put("com.google.ads.", "AdMob");
			this.put("com.google.android.gms.ads.", "AdMob");
			this.put("com.adsdk.sdk.", "MobFox");
			this.put("com.tapfortap.", "TapForTap");
			this.put("com.airpush.", "Airpush");
			this.put("com.adfonic", "AdFonic");
			this.put("com.inmobi.", "InMobi");
			this.put("com.millennialmedia.", "Millennial Media");
			this.put("com.getjar.", "Getjar");
			this.put("com.tapjoy.", "Tapjoy");
			this.put("com.pad.android.xappad.AdNotification", "LeadBolt");
			this.put("com.LeadBolt.", "LeadBolt");
			this.put("om.appbucks.", "AppBucks");
			this.put("com.vdopia.", "Vdopia");
			this.put("com.burstly.", "Burstly");
			this.put("com.mobclix.", "Mobclix");
			this.put("com.komlimobile.", "KomliMobile");
			this.put("com.greystripe.", "Greystripe");
			this.put("com.revmob.", "RevMob");
			this.put("com.appbrain.", "AppBrain");
			this.put("com.jirbo.adcolony.", "AdColony");
			this.put("com.mobileapptracker.", "MobileAppTracking");
		}
	};
	protected static final String[] EXCLUDED_PACKAGE_PREFIXES = new String[] {
			"alias.", "com.actionbarsherlock.", "com.amazon.", "com.android.",
			"com.clockworkmod.", "com.cooliris.", "com.crittercism",
			"com.facebook.", "com.google.", "com.moolahmedia.",
			"com.openfeint.", "com.paypal.", "com.phonegap.", "com.soundhound.",
			"org.acra.", "org.openintents." };

	protected static boolean skipStoragePathCheck=false, sdcardListChanged=false,
			driveListChanged=false, adsFlagG = false;
	public static boolean useCustomFont = false;
	public static Typeface customTypeface;
	protected static int defaultTextSize=5;
}
