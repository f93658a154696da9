/*
 * Checks the typed camera id and name against the length limits in Const, then adds the camera on
 * the server in an AsyncTask behind a progress dialog. Success sets MainActivity.refresh and
 * finishes, so the main list reloads on return. Failure shows the message built from the client's
 * error.
 */
package com.melsatra.mynetvuepad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.belvenix.net.Const;
import com.belvenix.net.common.NVClient;
import com.melsatra.misc.NVBusinessUtilA;
import com.melsatra.misc.ProfileManager;

/**
 * Adds a camera to the account by its id and a name; the main list reloads on return.
 */
public class AddCameraStep1Activity extends Activity {
	private EditText idEt, nameEt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addcamera_layout);
		idEt = (EditText) findViewById(R.id.addcamera_id_et);
		nameEt = (EditText) findViewById(R.id.addcamera_name_et);
		findViewById(R.id.addcamera_add_bt).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = idEt.getText().toString();
				String name = nameEt.getText().toString();
				// checkLength returns an error message or null. The name is checked only once the
				// id passes, so only the first failure is shown.
				String err = LoginNewActivity.checkLength(AddCameraStep1Activity.this, id, Const.NV_CAMERAID_MIN_LENGTH,
						Const.NV_CAMERAID_MAX_LENGTH, R.string.util_err_cameraid_too_short_strF, R.string.util_err_cameraid_too_long_strF);
				if (err == null) {
					err = LoginNewActivity.checkLength(AddCameraStep1Activity.this, name, Const.NV_CAMERANAME_MIN_LENGTH,
							Const.NV_CAMERANAME_MAX_LENGTH, R.string.util_err_cameraname_too_short_strF,
							R.string.util_err_cameraname_too_long_strF);
				}
				if (err != null) {
					NVBusinessUtilA.getErrorAlertDialogWithMessage(err, AddCameraStep1Activity.this).show();
				} else {
					addCamera(id, name);
				}
			}
		});
	}

	private void addCamera(final String id, final String name) {
		new AsyncTask<Void, Void, Boolean>() {
			NVClient client;
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				// The dialog is created and shown in onPreExecute, on the UI thread, and dismissed
				// in onPostExecute whatever the result.
				dialog = NVBusinessUtilA.getProgressDialogWithMessage(null, AddCameraStep1Activity.this);
				dialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The client is built on the background thread and kept in the field, so
				// onPostExecute can read its error for the message.
				client = new NVClient().setCredentials(ProfileManager.getInstance().getCurrentUser()).setUCID("YOUR_UCID").build();
				return client.addCamera(id, name);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dialog.dismiss();
				if (result) {
					// Makes the main screen reload its camera list when it comes back, before this
					// screen closes.
					MainActivity.refresh = true;
					finish();
				} else {
					NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getErrorMessage(AddCameraStep1Activity.this, client),
							AddCameraStep1Activity.this).show();
				}
			}
		}.execute();
	}
}
