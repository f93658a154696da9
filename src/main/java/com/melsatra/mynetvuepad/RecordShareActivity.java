package com.melsatra.mynetvuepad;

import android.app.Activity;

public class RecordShareActivity extends Activity {
	// TODO
}
