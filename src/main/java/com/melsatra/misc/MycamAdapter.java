package com.melsatra.misc;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melsatra.mynetvuepad.MainActivity;
import com.melsatra.mynetvuepad.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Binds camera rows (MycamList.getCameraList) to a list item: the "icon" path is shown as a
 * thumbnail, or a placeholder when the file is missing, and "online" as a coloured word.
 */
public class MycamAdapter extends SimpleAdapter {
	private MainActivity activity;
	private int onlineViewId;

	public MycamAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		activity = (MainActivity) context;
		onlineViewId = to[Arrays.asList(from).indexOf("online")];
	}

	@Override
	public void setViewImage(ImageView v, String path) {
		v.setImageDrawable(new File(path).exists() ? activity.getImageThumb(path) : activity.getImageThumb());
	}

	@Override
	public void setViewText(TextView v, String text) {
		if (v.getId() != onlineViewId) {
			super.setViewText(v, text);
			return;
		}
		boolean online = Boolean.parseBoolean(text);
		v.setText(online ? R.string.main_onlinestatus_online : R.string.main_onlinestatus_offline);
		v.setTextColor(activity.getResources().getColor(online ? R.color.online : R.color.offline));
	}
}
