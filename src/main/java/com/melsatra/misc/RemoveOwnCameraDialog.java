package com.melsatra.misc;

import android.app.AlertDialog;

import com.melsatra.mynetvuepad.MainActivity;

public class RemoveOwnCameraDialog {

	public RemoveOwnCameraDialog(MainActivity activity) {
		// TODO
	}

	public AlertDialog setDialog(MycamAdapter adapter, int position, MycamList list) {
		return null; // TODO
	}
}
