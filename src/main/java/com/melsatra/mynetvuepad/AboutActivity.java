package com.melsatra.mynetvuepad;

import android.app.Activity;

public class AboutActivity extends Activity {
	// TODO
}
