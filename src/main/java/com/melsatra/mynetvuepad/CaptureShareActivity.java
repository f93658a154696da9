package com.melsatra.mynetvuepad;

import android.app.Activity;

public class CaptureShareActivity extends Activity {
	// TODO
}
