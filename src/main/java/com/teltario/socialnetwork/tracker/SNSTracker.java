/*
 * Sends usage events to Google Analytics for the social network service, one shared instance per
 * process. The constructor quiets the analytics logger, sets the local dispatch period and picks a
 * release or debug tracker ID from the platform build type. Each sendEvent call first checks three
 * gates: the SKU flag, a non-null context and a setting read through SNSTrackerUtils. It then
 * resolves the calling process's package name from its PID and sends one event. The event category
 * is an engine name mapped from a numeric service tag.
 */
package com.teltario.socialnetwork.tracker;

import android.content.Context;
import android.os.Build;

import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.util.AppUtils;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class SNSTracker {
	private static final String TAG = SNSTracker.class.getSimpleName();
	/**
	 * Computed once at class load. Only the SKU is upper-cased, so "cn" and "Cn" also turn
	 * tracking off for the whole process.
	 */
	private static final Boolean GA_ENABLE = !SocialNetworkSource.DEVICE_SKU
			.toUpperCase().equals("CN");

	public enum TRACKER {
		SERVICE_API, ENGINE_FB, ENGINE_GOOGLE, ENGINE_PLURK, ENGINE_TWITTER, ENGINE_FLICKR, ENGINE_LINKEDIN, ENGINE_SINAWEIBO, ENGINE_TENCENTWEIBO, UNKNOW
	}

	// Singleton.
	private static volatile SNSTracker mInstance;

	/**
	 * Stores the application context rather than the caller's, so the singleton does not keep an
	 * Activity alive; later calls ignore their context argument.
	 */
	public static synchronized SNSTracker getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new SNSTracker(context.getApplicationContext());
		}
		return mInstance;
	}

	private Tracker mTrackerSNSAPI;
	private Context mContext;

	@SuppressWarnings("deprecation")
	private SNSTracker(Context context) {
		GoogleAnalytics.getInstance(context).getLogger()
				.setLogLevel(Logger.LogLevel.ERROR);
		GAServiceManager.getInstance().setLocalDispatchPeriod(0);
		// Build.TYPE is "user" on platform release builds, so "userdebug" and "eng" builds report
		// to the debug tracker ID.
		if (Build.TYPE.equals("user")) { // build for release
			mTrackerSNSAPI = GoogleAnalytics.getInstance(context).getTracker(
					"YOUR_GA_TRACKING_ID_RELEASE");
		} else {
			mTrackerSNSAPI = GoogleAnalytics.getInstance(context).getTracker(
					"YOUR_GA_TRACKING_ID_DEBUG");
		}

		mContext = context;
	}

	/*
	 * Sends an event whose category is the engine name of ga_service_tag and
	 * whose label is the caller's package name; ga_event_category and
	 * ga_event_label are not used.
	 */
	public void sendEvent(int pid, int ga_service_tag, String ga_event_category,
			String ga_event_action, String ga_event_label, Long ga_event_value) {
		// Any failed gate makes the call a silent no-op: no lookup, no send.
		if (!GA_ENABLE || mContext == null
				|| !SNSTrackerUtils.getEnableAsusAnalytics(mContext)) {
			return;
		}

		// package name
		String callerPackageName = AppUtils.getPackageNameByPID(mContext, pid);

		// add event
		Tracker sns_tracker = mTrackerSNSAPI;
		// Custom dimension 1 is always the literal "dimension1". Action and value pass through
		// unchanged, and value may be null when the short overload is used.
		sns_tracker.send(MapBuilder
				.createEvent(getEngineName(ga_service_tag), ga_event_action,
						callerPackageName, ga_event_value)
				.set(Fields.customDimension(1), "dimension1").build());
	}

	/**
	 * Passes null label and value; the label slot is filled with the package name anyway.
	 */
	public void sendEvent(int pid, int ga_service_tag, String ga_event_category,
			String ga_event_action) {
		sendEvent(pid, ga_service_tag, ga_event_category, ga_event_action,
				null, null);
	}

	/**
	 * Each handled tag is a single power of two. For example 16 gives "ENGINE_TWITTER", while a
	 * combined value such as 3 (1|2) falls to default and gives "UNKNOW". SERVICE_API is never
	 * returned here.
	 */
	private String getEngineName(int ga_service_tag) {
		String engine_name = "";
		switch (ga_service_tag) {
		case 1: // Facebook
			engine_name = TRACKER.ENGINE_FB.name();
			break;
		case 2: // Flickr
			engine_name = TRACKER.ENGINE_FLICKR.name();
			break;
		case 256: // LinkedIn
			engine_name = TRACKER.ENGINE_LINKEDIN.name();
			break;
		case 4: // Plurk
			engine_name = TRACKER.ENGINE_PLURK.name();
			break;
		case 32: // Sina Weibo
			engine_name = TRACKER.ENGINE_SINAWEIBO.name();
			break;
		case 64: // Tencent Weibo
			engine_name = TRACKER.ENGINE_TENCENTWEIBO.name();
			break;
		case 16: // Twitter
			engine_name = TRACKER.ENGINE_TWITTER.name();
			break;
		case 128: // Google
			engine_name = TRACKER.ENGINE_GOOGLE.name();
			break;
		default:
			engine_name = TRACKER.UNKNOW.name();
			break;
		}
		return engine_name;
	}
}
