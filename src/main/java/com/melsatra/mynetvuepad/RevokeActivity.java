package com.melsatra.mynetvuepad;

import android.app.Activity;

public class RevokeActivity extends Activity {
	// TODO
}
