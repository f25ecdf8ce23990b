/*
 * Stand-in for the analytics service's client library. The service can't be reached from here and
 * nothing may leave this machine, so events are only written to the log and never sent.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class MixpanelAPI {
	private static MixpanelAPI instance;

	/**
	 * Ignores the token and keeps one instance for every token, unlike Mixpanel, which keeps one
	 * per token.
	 */
	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		if (instance == null)
			instance = new MixpanelAPI();
		return instance;
	}

	public void track(String eventName, JSONObject properties) {
		Log.d("MixpanelAPI", eventName + " " + properties);
	}

	public void flush() {
	}
}
