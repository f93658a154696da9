/*
 * Shows which users the current camera is shared with, and shares it with a typed user name or
 * revokes a tapped user. Every ShareTask, including the first one with a null user, ends by
 * reloading the shared list from the server and keeping only entries for this camera. The list on
 * screen changes only when a whole task succeeds. Any failure shows the client's error and leaves
 * the old list in place.
 */
package com.melsatra.mynetvuepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.net.common.NVClient;
import com.melsatra.misc.NVBusinessUtilA;
import com.melsatra.misc.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The users the current camera is shared with: share it with one more, or revoke a share.
 */
public class RevokeActivity extends Activity {
	private String cameraId;
	private ListView listView;
	private EditText usernameEt;
	/**
	 * Backs the adapter. It is replaced as a whole after each successful task, so a tapped
	 * position indexes the rows on screen.
	 */
	private List<String> users = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.revoke_layout);
		cameraId = ProfileManager.getInstance().getCurrentCamera().cameraId;
		usernameEt = (EditText) findViewById(R.id.revoke_username_et);
		listView = (ListView) findViewById(R.id.revoke_lv);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The user is read when the row is tapped, and the revoke goes through the confirm
				// dialog first.
				final String user = users.get(position);
				new AlertDialog.Builder(RevokeActivity.this).setTitle(R.string.revoke_str)
						.setMessage(getString(R.string.revoke_confirm_strF, user))
						.setPositiveButton(R.string.revoke_str, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new ShareTask(false, user).execute();
							}
						}).setNegativeButton(R.string.cancel_str, null).show();
			}
		});
		findViewById(R.id.revoke_share_bt).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Typed text, even an empty string, is non-null, so it always goes to shareCamera.
				new ShareTask(true, usernameEt.getText().toString()).execute();
			}
		});
		// A null user skips the share or revoke and only loads the list.
		new ShareTask(false, null).execute();
	}

	/**
	 * Shares with user (share true) or revokes user's share, then reloads the list; a null user
	 * only reloads it.
	 */
	private class ShareTask extends AsyncTask<Void, Void, Boolean> {
		private final boolean share;
		private final String user;
		private NVClient client;
		private ProgressDialog dialog;
		/**
		 * Built on the background thread and swapped into users only in onPostExecute.
		 */
		private List<String> newUsers = new ArrayList<String>();

		ShareTask(boolean share, String user) {
			this.share = share;
			this.user = user;
		}

		@Override
		protected void onPreExecute() {
			dialog = NVBusinessUtilA.getProgressDialogWithMessage(null, RevokeActivity.this);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			client = new NVClient().setCredentials(ProfileManager.getInstance().getCurrentUser()).setUCID("YOUR_UCID").build();
			// With a user, the list is reloaded only if the share or revoke call succeeded.
			if (user != null && !(share ? client.shareCamera(cameraId, user) : client.revokeCamera(cameraId, user))) {
				return false;
			}
			List<ClientCameraNode> shared = client.getSharedCameraList();
			if (shared == null) {
				return false;
			}
			for (ClientCameraNode node : shared) {
				// Calling equals on cameraId tolerates nodes with a null cameraId.
				if (cameraId.equals(node.cameraId)) {
					newUsers.add(node.toWho);
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				users = newUsers;
				listView.setAdapter(new ArrayAdapter<String>(RevokeActivity.this, android.R.layout.simple_list_item_1, users));
				// The typed name is cleared only after a successful share, so a failed one can be
				// retried.
				if (share) {
					usernameEt.setText("");
				}
			} else {
				NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getErrorMessage(RevokeActivity.this, client),
						RevokeActivity.this).show();
			}
		}
	}
}
