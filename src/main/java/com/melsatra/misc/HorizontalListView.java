package com.melsatra.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The image pop's row of captures: a horizontal, scrolling AdapterView whose items are clicked.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
