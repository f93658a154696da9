package com.melsatra.misc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class MoveHorizontalListAdapter extends BaseAdapter {

	public static class ImageLoader {
		public void clearCache() {
			// TODO
		}
	}

	public ImageLoader imageLoader = new ImageLoader();

	public MoveHorizontalListAdapter(Context context, List<MoveItemDownloadStatus> list, int layout) {
		// TODO
	}

	public void updateVisibleViews(HorizontalListView listView) {
		// TODO
	}

	@Override
	public int getCount() {
		return 0; // TODO
	}

	@Override
	public Object getItem(int position) {
		return null; // TODO
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null; // TODO
	}
}
