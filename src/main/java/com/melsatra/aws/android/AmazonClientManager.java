package com.melsatra.aws.android;

import android.content.SharedPreferences;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.melsatra.misc.ProfileManager;

/**
 * Keeps the S3 token the server gives (NVClient.getAwsToken) per user and level in the given
 * preferences. validateCredentials picks the user and level that setCredentials and s3 then use.
 */
public class AmazonClientManager {
	private final SharedPreferences prefs;
	private String key = "";

	public AmazonClientManager(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/** True while a token for the user and level is stored and not yet expired. */
	public boolean validateCredentials(String username, String level) {
		key = username + "." + level + ".";
		return prefs.getString(key + "session", null) != null
				&& Long.parseLong(prefs.getString(key + "expiration", "0")) > System.currentTimeMillis();
	}

	/** expiration: epoch milliseconds. */
	public void setCredentials(String accessKey, String secretKey, String sessionToken, String expiration) {
		prefs.edit().putString(key + "access", accessKey).putString(key + "secret", secretKey)
				.putString(key + "session", sessionToken).putString(key + "expiration", expiration).commit();
	}

	public AmazonS3Client s3() {
		AmazonS3Client s3 = new AmazonS3Client(new BasicSessionCredentials(prefs.getString(key + "access", null),
				prefs.getString(key + "secret", null), prefs.getString(key + "session", null)));
		s3.setEndpoint(ProfileManager.getInstance().getKVDB().getString("s3_endpoint", null));
		s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		return s3;
	}

	public void wipe() {
		prefs.edit().clear().commit();
	}
}
