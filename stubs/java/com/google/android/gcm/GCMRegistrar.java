// Stand-in for the push service's client library (stubs/, see README): hands out a registration id at once; no messages.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * There is no push service here: register hands out a new registration id at once, unregister
 * drops it, and the app's "registered on server" flag is kept beside it, in the "gcm" preferences.
 */
public final class GCMRegistrar {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static void register(Context context, String... senderIds) {
		prefs(context).edit().putString("regId", "standin-" + UUID.randomUUID()).commit();
	}

	public static void unregister(Context context) {
		prefs(context).edit().remove("regId").commit();
	}

	/**
	 * The id register handed out, or "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}
}
