/*
 * Callbacks a player uses to resize its view, show each new frame bitmap and save a thumbnail.
 */
package com.melsatra.android.media;

import android.graphics.Bitmap;

public interface PlayerCallbackInterf {

	public void resizeViewScale(int width, int height);

	public void videoFrameUpdate(Bitmap bitmap); // 用来刷新显示界面

	public void saveThumb(Bitmap bitmap);
}
