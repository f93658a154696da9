package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the push service's client library (stubs/, see README): TODO.
 */
public final class GCMRegistrar {

	public static void setRegisteredOnServer(Context context, boolean flag) {
		// TODO
	}
}
