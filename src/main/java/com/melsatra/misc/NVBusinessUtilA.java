package com.melsatra.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.common.NVClient;
import com.melsatra.android.common.NVUtils;

/**
 * The app's dialogs, screen starts and stored account. Error dialogs are NVUtils'.
 */
public class NVBusinessUtilA extends NVUtils {

	public static AlertDialog getNoticeAlertDialogWithMessage(int srcID, Activity activity) {
		return null; // TODO
	}

	public static ProgressDialog getProgressDialogWithMessage(String message, Activity activity) {
		return null; // TODO
	}

	public static void startActivityWithZoomIn(Activity activity, Class<?> cls) {
		// TODO
	}

	public static void startActivityWithZoomIn(Activity activity, Intent intent) {
		// TODO
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		// TODO
	}

	public static NVUserCredentials getCurrentUserCredentials(Context context) {
		return null; // TODO
	}

	public static boolean getCurrentUserIsAutoLogin(Context context) {
		return false; // TODO
	}

	public static void saveCurrentUserCredentials(Context context, NVUserCredentials credentials, boolean autoLogin) {
		// TODO
	}

	public static void clearCurrentUserCredentials(Context context) {
		// TODO
	}

	public static SharedPreferences getConfigKVDB(Context context) {
		return null; // TODO
	}

	public static String getUDID(Context context) {
		return null; // TODO
	}

	/**
	 * The message for a failed request: the server's reason or the local error.
	 */
	public static String getErrorMessage(Context context, NVClient client) {
		return null; // TODO
	}
}
