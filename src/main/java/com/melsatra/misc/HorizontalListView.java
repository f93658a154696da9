package com.melsatra.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter; // TODO
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter; // TODO
	}

	@Override
	public View getSelectedView() {
		return null; // TODO
	}

	@Override
	public void setSelection(int position) {
		// TODO
	}
}
