package com.melsatra.mynetvuepad;

import android.content.Context;

public class GCMIntentService {

	public static void startGCM(Context context) {
		// TODO
	}

	public static void cleanGCM(Context context) {
		// TODO
	}
}
