package com.melsatra.mynetvuepad;

import android.app.Activity;

public class MoveGalleryActivity extends Activity {
	// TODO
}
