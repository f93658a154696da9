package com.melsatra.mynetvuepad;

import android.content.Context;
import android.os.AsyncTask;

import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.common.NVClient;
import com.google.android.gcm.GCMRegistrar;
import com.melsatra.misc.NVBusinessUtilA;
import com.melsatra.misc.ProfileManager;

/**
 * Push registration: with the push service, then with the NetView server for this device.
 */
public class GCMIntentService {
	private static final String SENDER_ID = "mynetvue";
	/** The user the device was registered for; sign-out clears the current user before cleanGCM. */
	private static NVUserCredentials user;

	/**
	 * Gets a registration id from the push service if there is none yet, then, unless the server
	 * already has it, registers it with the server off the main thread.
	 */
	public static void startGCM(final Context context) {
		user = ProfileManager.getInstance().getCurrentUser();
		if (GCMRegistrar.getRegistrationId(context).length() == 0) {
			GCMRegistrar.register(context, SENDER_ID);
		}
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.length() == 0 || GCMRegistrar.isRegisteredOnServer(context)) {
			return;
		}
		final NVClient client = client();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return client.registerPNS(NVBusinessUtilA.getUDID(context), regId);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				GCMRegistrar.setRegisteredOnServer(context, result);
			}
		}.execute();
	}

	/**
	 * Unregisters from the push service and signs the device out of the server's push list.
	 */
	public static void cleanGCM(final Context context) {
		GCMRegistrar.unregister(context);
		GCMRegistrar.setRegisteredOnServer(context, false);
		final NVClient client = client();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return client.logout2(NVBusinessUtilA.getUDID(context));
			}
		}.execute();
	}

	private static NVClient client() {
		return new NVClient().setCredentials(user).setUCID("YOUR_UCID").build();
	}
}
