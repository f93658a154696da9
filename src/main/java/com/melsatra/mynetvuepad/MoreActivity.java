package com.melsatra.mynetvuepad;

import android.app.Activity;

public class MoreActivity extends Activity {
	// TODO
}
