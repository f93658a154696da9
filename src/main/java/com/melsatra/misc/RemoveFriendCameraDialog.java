package com.melsatra.misc;

import android.app.AlertDialog;

import com.melsatra.mynetvuepad.MainActivity;

public class RemoveFriendCameraDialog {

	public RemoveFriendCameraDialog(MainActivity activity) {
		// TODO
	}

	public AlertDialog setDialog(FriendCameraAdapter adapter, int position, FriendCameraList list) {
		return null; // TODO
	}
}
