/*
 * Shows the current user's name, or only the prefix when no user is set, followed by the app
 * version from AboutActivity.
 */
package com.melsatra.mynetvuepad;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belvenix.business.NVUserCredentials;
import com.melsatra.misc.ProfileManager;

/**
 * Shows the signed-in user's name and the app's version.
 */
public class MoreActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_layout);
		// With no current user, the name line holds just the prefix text.
		NVUserCredentials user = ProfileManager.getInstance().getCurrentUser();
		((TextView) findViewById(R.id.more_username_tv)).setText(getString(R.string.more_username_pre_str)
				+ (user == null ? "" : user.getUsername()));
		((TextView) findViewById(R.id.more_version_tv)).setText(getString(R.string.more_version_str) + AboutActivity.getVersion(this));
	}
}
