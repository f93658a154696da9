package com.melsatra.misc;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Binds the rows of cameras shared with the user, as MycamAdapter does.
 */
public class FriendCameraAdapter extends MycamAdapter {

	public FriendCameraAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
