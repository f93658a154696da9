package com.melsatra.mynetvuepad;

import android.app.Activity;

public class MycamSettingNewActivity extends Activity {
	// TODO
}
