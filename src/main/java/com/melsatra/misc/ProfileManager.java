/*
 * Holds the signed-in user, the camera picked on the main screen and the config preferences in one
 * instance created when the class loads and shared through getInstance. Each value is set and read
 * through plain setter and getter pairs, with no checks.
 */
package com.melsatra.misc;

import android.content.SharedPreferences;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.business.NVUserCredentials;

/**
 * The signed-in user, the camera picked on the main screen and the config store.
 */
public class ProfileManager {
	private static ProfileManager instance = new ProfileManager();
	private NVUserCredentials currentUser;
	private ClientCameraNode currentCamera;
	private SharedPreferences kvdb;

	public static ProfileManager getInstance() {
		return instance;
	}

	public NVUserCredentials getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(NVUserCredentials currentUser) {
		this.currentUser = currentUser;
	}

	public ClientCameraNode getCurrentCamera() {
		return currentCamera;
	}

	public void setCurrentCamera(ClientCameraNode currentCamera) {
		this.currentCamera = currentCamera;
	}

	/**
	 * Null until setKVDB is called. AmazonClientManager.s3 reads s3_endpoint from this store, so
	 * setKVDB must come before it.
	 */
	public SharedPreferences getKVDB() {
		return kvdb;
	}

	public void setKVDB(SharedPreferences kvdb) {
		this.kvdb = kvdb;
	}
}
