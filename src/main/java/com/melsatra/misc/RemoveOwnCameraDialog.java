package com.melsatra.misc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.net.common.NVClient;
import com.melsatra.mynetvuepad.MainActivity;
import com.melsatra.mynetvuepad.R;

/**
 * Asks whether to remove the picked own camera, then removes it on the server.
 */
public class RemoveOwnCameraDialog {
	private MainActivity activity;

	public RemoveOwnCameraDialog(MainActivity activity) {
		this.activity = activity;
	}

	public AlertDialog setDialog(MycamAdapter adapter, int position, MycamList list) {
		return confirm(activity, list.getCameraNode(position), true);
	}

	/**
	 * On OK the camera is removed off the main thread (own: removeMyCamera, shared with the user:
	 * removeFriendCamera). Success reloads the list and its adapter, which also clears the picked
	 * camera; failure shows the reason.
	 */
	static AlertDialog confirm(final MainActivity activity, final ClientCameraNode node, final boolean own) {
		return new AlertDialog.Builder(activity).setTitle(R.string.remove_camera_str).setMessage(node.cameraName)
				.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AsyncTask<Void, Void, Boolean>() {
							NVClient client = new NVClient().setCredentials(ProfileManager.getInstance().getCurrentUser()).setUCID("YOUR_UCID")
									.build();
							ProgressDialog pd = NVBusinessUtilA.getProgressDialogWithMessage(null, activity);

							@Override
							protected void onPreExecute() {
								pd.show();
							}

							@Override
							protected Boolean doInBackground(Void... params) {
								return own ? client.removeMyCamera(node.cameraId) : client.removeFriendCamera(node.cameraId);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								pd.dismiss();
								if (result) {
									activity.displayCameraList();
								} else {
									NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getErrorMessage(activity, client), activity)
											.show();
								}
							}
						}.execute();
					}
				}).setNegativeButton(R.string.cancel_str, null).create();
	}
}
