package com.melsatra.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.mynetvuepad.MainActivity;
import com.melsatra.mynetvuepad.R;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The captures of a pin: each item shows the capture's image once its file is on disk, else a
 * placeholder, and its time.
 */
public class MoveHorizontalListAdapter extends BaseAdapter {

	/**
	 * Keeps the decoded images while the pop is open, by file path and size: a file still being
	 * downloaded is decoded again once it has grown.
	 */
	public static class ImageLoader {
		private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

		public void display(String path, ImageView view) {
			String key = path + " " + new File(path).length();
			Bitmap b = cache.get(key);
			if (b == null && new File(path).exists()) {
				b = BitmapFactory.decodeFile(path);
				if (b != null) {
					cache.put(key, b);
				}
			}
			if (b != null) {
				view.setImageBitmap(b);
			} else {
				view.setImageResource(R.drawable.coverflow_default);
			}
		}

		public void clearCache() {
			cache.clear();
		}
	}

	public ImageLoader imageLoader = new ImageLoader();
	private final LayoutInflater inflater;
	private final List<MoveItemDownloadStatus> list;
	private final int layout;

	public MoveHorizontalListAdapter(Context context, List<MoveItemDownloadStatus> list, int layout) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.layout = layout;
	}

	/** Binds the shown items again, so the images downloaded since appear. */
	public void updateVisibleViews(HorizontalListView listView) {
		if (listView == null) {
			return;
		}
		for (int i = 0; i < listView.getChildCount(); i++) {
			int position = listView.getFirstVisiblePosition() + i;
			if (position < list.size()) {
				getView(position, listView.getChildAt(i), listView);
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : inflater.inflate(layout, parent, false);
		MoveItemDownloadStatus mids = list.get(position);
		imageLoader.display(mids.localPath, (ImageView) v.findViewById(R.id.movelist_item_image_iv));
		((TextView) v.findViewById(R.id.movelist_item_time_tv)).setText(MainActivity.POPTEXT_FORMATER.format(new Date(mids.cmdi.getTime())));
		return v;
	}
}
