package com.melsatra.misc;

import android.app.Activity;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.business.NVUserCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MycamList {

	public MycamList(Activity activity) {
		// TODO
	}

	public boolean refreshCameraList(NVUserCredentials credentials) {
		return false; // TODO
	}

	public List<Map<String, Object>> getCameraList() {
		return new ArrayList<Map<String, Object>>(); // TODO
	}

	public ClientCameraNode getCameraNode(int position) {
		return null; // TODO
	}
}
