package com.melsatra.misc;

import android.app.AlertDialog;

import com.melsatra.mynetvuepad.MainActivity;

/**
 * Asks whether to remove the picked camera shared with the user, then removes it on the server.
 */
public class RemoveFriendCameraDialog {
	private MainActivity activity;

	public RemoveFriendCameraDialog(MainActivity activity) {
		this.activity = activity;
	}

	public AlertDialog setDialog(FriendCameraAdapter adapter, int position, FriendCameraList list) {
		return RemoveOwnCameraDialog.confirm(activity, list.getCameraNode(position), false);
	}
}
