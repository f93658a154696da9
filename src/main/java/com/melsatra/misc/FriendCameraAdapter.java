package com.melsatra.misc;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class FriendCameraAdapter extends SimpleAdapter {

	public FriendCameraAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to); // TODO
	}
}
