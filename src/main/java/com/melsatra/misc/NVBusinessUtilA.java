package com.melsatra.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.Const;
import com.belvenix.net.common.NVClient;
import com.belvenix.net.common.RequestMaker;
import com.melsatra.android.common.NVUtils;
import com.melsatra.mynetvuepad.R;

import java.lang.reflect.Field;

/**
 * The app's dialogs, screen starts and stored account. Error dialogs are NVUtils'.
 * The account is kept in the "nvpwd" preferences (username, password, autologin), the settings in
 * "config" (s3_endpoint).
 */
public class NVBusinessUtilA extends NVUtils {
	private static final String PREFS_ACCOUNT = "nvpwd";

	public static AlertDialog getNoticeAlertDialogWithMessage(int srcID, Activity activity) {
		return new AlertDialog.Builder(activity)
		.setTitle(R.string.util_notice_alert_title_str)
		.setMessage(srcID)
		.setPositiveButton(R.string.util_notice_alert_button_ok_str, null)
		.create();
	}

	/**
	 * A null message shows the loading text.
	 */
	public static ProgressDialog getProgressDialogWithMessage(String message, Activity activity) {
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setMessage(message != null ? message : activity.getString(R.string.pd_message_loading_str));
		pd.setCancelable(false);
		return pd;
	}

	public static void startActivityWithZoomIn(Activity activity, Class<?> cls) {
		startActivityWithZoomIn(activity, new Intent(activity, cls));
	}

	public static void startActivityWithZoomIn(Activity activity, Intent intent) {
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.zoom_enter, 0);
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.zoom_enter, 0);
	}

	private static SharedPreferences account(Context context) {
		return context.getSharedPreferences(PREFS_ACCOUNT, Context.MODE_PRIVATE);
	}

	/**
	 * The stored account, or null when none is stored.
	 */
	public static NVUserCredentials getCurrentUserCredentials(Context context) {
		SharedPreferences sp = account(context);
		String username = sp.getString("username", null);
		return username == null ? null : new NVUserCredentials(username, sp.getString("password", ""));
	}

	public static boolean getCurrentUserIsAutoLogin(Context context) {
		return account(context).getBoolean("autologin", false);
	}

	public static void saveCurrentUserCredentials(Context context, NVUserCredentials credentials, boolean autoLogin) {
		account(context).edit().putString("username", credentials.getUsername())
				.putString("password", credentials.getPassword()).putBoolean("autologin", autoLogin).commit();
	}

	public static void clearCurrentUserCredentials(Context context) {
		account(context).edit().remove("username").remove("password").remove("autologin").commit();
	}

	/**
	 * The "config" preferences, refreshed from the app's settings; the settings also give the
	 * server RequestMaker talks to.
	 */
	public static SharedPreferences getConfigKVDB(Context context) {
		SharedPreferences kvdb = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String ip = context.getString(R.string.server_ip);
		String port = context.getString(R.string.server_port);
		kvdb.edit().putString("s3_endpoint", context.getString(R.string.s3_endpoint)).commit();
		RequestMaker.setDefaultServer(ip, Integer.parseInt(port));
		return kvdb;
	}

	/**
	 * The device's id (Android's ANDROID_ID), or null when the device has none.
	 */
	public static String getUDID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The message for a failed request: the server's reason or the local error. A code is matched
	 * to the constant that holds it (NVClient.RR_ERR_* or Const.LOCAL_ERR_*), whose name in lower
	 * case names the string; codes without one get rr_err_unknown or local_err_unknown.
	 */
	public static String getErrorMessage(Context context, NVClient client) {
		boolean local = client.getRetType() == NVClient.RET_TYPE_LOCAL_ERROR;
		String prefix = local ? "LOCAL_ERR_" : "RR_ERR_";
		int id = 0;
		for (Field f : (local ? Const.class : NVClient.class).getFields()) {
			try {
				if (f.getName().startsWith(prefix) && f.getInt(null) == client.getErrCode()) {
					id = context.getResources().getIdentifier(f.getName().toLowerCase(), "string", context.getPackageName());
				}
			} catch (IllegalAccessException e) {
			}
		}
		return context.getString(id != 0 ? id : local ? R.string.local_err_unknown : R.string.rr_err_unknown);
	}
}
