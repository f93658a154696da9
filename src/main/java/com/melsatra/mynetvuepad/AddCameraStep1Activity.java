package com.melsatra.mynetvuepad;

import android.app.Activity;

public class AddCameraStep1Activity extends Activity {
	// TODO
}
