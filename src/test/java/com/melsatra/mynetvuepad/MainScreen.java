package com.melsatra.mynetvuepad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.business.NVUserCredentials;
import com.melsatra.misc.NVBusinessUtilA;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * Test support: MainActivity launched signed in the way the app does it, against the stand-ins.
 */
public class MainScreen {

	/**
	 * Idles the main looper (where AsyncTasks post their results) until cond holds; fails after 20 s.
	 */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Starts the stand-ins, stores user and password with auto-login, launches MainActivity and
	 * waits until it has signed in and shows the user's own cameras, with its tabs in place.
	 */
	public static MainActivity launchSignedIn(String user, String password) {
		StandIns.startAll();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tablet-1");
		NVBusinessUtilA.saveCurrentUserCredentials(RuntimeEnvironment.getApplication(), new NVUserCredentials(user, password), true);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the signed-in camera list", () -> activity.hasLogined && activity.myCam != null
				&& list(activity, R.id.main_mycam_listview).getAdapter() != null);
		return activity;
	}

	public static ListView list(MainActivity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/**
	 * Taps the row whose name view (nameId) shows name; fails when no row does.
	 */
	public static void pick(ListView list, int nameId, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(nameId)).getText().toString())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}
}
