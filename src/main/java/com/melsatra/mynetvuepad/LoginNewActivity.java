/*
 * Checks the typed user name and password on the UI thread, then signs in off the main thread. The
 * checks run in a fixed order: user name length, then the user name pattern, then password length.
 * The first failure is shown in an error dialog and no request is sent. When the server accepts
 * the credentials, they are saved with the auto-login choice, made the current user, and the
 * activity finishes with RESULT_OK.
 */
package com.melsatra.mynetvuepad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.Const;
import com.belvenix.net.common.NVClient;
import com.melsatra.misc.NVBusinessUtilA;
import com.melsatra.misc.ProfileManager;

/**
 * Signs in with a user name and password and returns RESULT_OK once the server accepts them.
 */
public class LoginNewActivity extends Activity {
	private EditText usernameEt, passwordEt;
	private CheckBox autoLoginCb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		usernameEt = (EditText) findViewById(R.id.login_username_et);
		passwordEt = (EditText) findViewById(R.id.login_password_et);
		autoLoginCb = (CheckBox) findViewById(R.id.login_autologin_cb);
		findViewById(R.id.login_login_bt).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = usernameEt.getText().toString();
				String password = passwordEt.getText().toString();
				String err = checkLength(LoginNewActivity.this, username, Const.NV_USERNAME_MIN_LENGTH, Const.NV_USERNAME_MAX_LENGTH,
						R.string.util_err_username_too_short_strF, R.string.util_err_username_too_long_strF);
				// The pattern is tested only after the length check passes, so a too-short name
				// reports its length rather than its format.
				if (err == null && !username.matches(Const.NV_USERNAME_PATTERN)) {
					err = getString(R.string.util_err_username_invalid_format_str);
				}
				if (err == null) {
					// The password is checked only when the user name passed both checks.
					err = checkLength(LoginNewActivity.this, password, Const.NV_PASSWORD_MIN_LENGTH, Const.NV_PASSWORD_MAX_LENGTH,
							R.string.util_err_password_too_short_strF, R.string.util_err_password_too_long_strF);
				}
				if (err != null) {
					NVBusinessUtilA.getErrorAlertDialogWithMessage(err, LoginNewActivity.this).show();
				} else {
					login(new NVUserCredentials(username, password), autoLoginCb.isChecked());
				}
			}
		});
	}

	/**
	 * The too-short or too-long message (a format string taking the limit), or null within the limits.
	 */
	static String checkLength(Context context, String s, int min, int max, int shortId, int longId) {
		// With min 6 and a 3-character string, this returns shortId's text formatted with 6. The
		// max case works the same way with longId. A length equal to either limit passes.
		if (s.length() < min) {
			return context.getString(shortId, min);
		}
		if (s.length() > max) {
			return context.getString(longId, max);
		}
		return null;
	}

	private void login(final NVUserCredentials creds, final boolean autoLogin) {
		new AsyncTask<Void, Void, Boolean>() {
			// Kept as a field so onPostExecute can ask NVBusinessUtilA for the error from this
			// client's failed login.
			NVClient client;
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = NVBusinessUtilA.getProgressDialogWithMessage(null, LoginNewActivity.this);
				dialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				client = new NVClient().setCredentials(creds).setUCID("YOUR_UCID").build();
				String UDID = NVBusinessUtilA.getUDID(LoginNewActivity.this);
				// When a device id is available, the login is tied to the device through login2.
				// Otherwise the plain login is used.
				return (UDID == null) ? client.login() : client.login2(UDID);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dialog.dismiss();
				if (result) {
					// Credentials are saved and set as current before the result is returned, so
					// the caller sees a signed-in user.
					NVBusinessUtilA.saveCurrentUserCredentials(LoginNewActivity.this, creds, autoLogin);
					ProfileManager.getInstance().setCurrentUser(creds);
					setResult(RESULT_OK);
					finish();
				} else {
					NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getErrorMessage(LoginNewActivity.this, client),
							LoginNewActivity.this).show();
				}
			}
		}.execute();
	}
}
