package com.melsatra.mynetvuepad;

import android.app.Activity;

public class ConfigWifiWifiListActivity extends Activity {
	// TODO
}
