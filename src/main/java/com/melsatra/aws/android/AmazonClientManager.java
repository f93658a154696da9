package com.melsatra.aws.android;

import android.content.SharedPreferences;

import com.amazonaws.services.s3.AmazonS3Client;

public class AmazonClientManager {

	public AmazonClientManager(SharedPreferences prefs) {
		// TODO
	}

	public boolean validateCredentials(String username, String level) {
		return false; // TODO
	}

	public void setCredentials(String accessKey, String secretKey, String sessionToken, String expiration) {
		// TODO
	}

	public AmazonS3Client s3() {
		return null; // TODO
	}

	public void wipe() {
		// TODO
	}
}
