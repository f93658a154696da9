package com.melsatra.mynetvuepad;

import android.app.Activity;

public class LoginNewActivity extends Activity {
	// TODO
}
