/*
 * Runs MainActivity under Robolectric against the server data from StandIns, launching it signed
 * in through MainScreen.launchSignedIn and checking views, dialogs and stored state. Background
 * work such as the camera lists, push registration and deletes is awaited with MainScreen.waitFor.
 * Server state is checked directly through a separate NVClient from alice(). Only
 * bothListsAndPickingACamera resets the data first, and the delete test resets it when done
 * because it removes both of alice's cameras.
 */
package com.melsatra.mynetvuepad;

import static com.melsatra.mynetvuepad.MainScreen.launchSignedIn;
import static com.melsatra.mynetvuepad.MainScreen.list;
import static com.melsatra.mynetvuepad.MainScreen.pick;
import static com.melsatra.mynetvuepad.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.common.NVClient;
import com.google.android.gcm.GCMRegistrar;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.misc.NVBusinessUtilA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icon(MainActivity a, int id) {
		// Compares the resource id the drawable was made from, so icon state is checked without
		// drawing.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String dialogMessage() {
		// Reads the newest dialog shown, so each check must follow the click that opens it.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static NVClient alice() {
		// A separate client for checking or changing the server outside the activity.
		return new NVClient().setCredentials(new NVUserCredentials("alice", "alice123")).setUCID("YOUR_UCID").build();
	}

	@Test
	public void signsInWithStoredCredentialsAndRegistersForPush() {
		MainActivity a = launchSignedIn("alice", "alice123");
		assertEquals(R.drawable.icon_account, icon(a, R.id.main_account_iv));
		assertTrue(a.findViewById(R.id.main_addcam_ll).isEnabled());
		assertEquals(2, list(a, R.id.main_mycam_listview).getAdapter().getCount());
		// Registration runs in the background; the server's device records, read from a System
		// property, then hold the same id as the second entry for tablet-1.
		waitFor("push registration", () -> GCMRegistrar.isRegisteredOnServer(a));
		String regId = GCMRegistrar.getRegistrationId(a);
		assertTrue(regId.length() > 0);
		@SuppressWarnings("unchecked")
		Map<String, String[]> pushRecords = (Map<String, String[]>) System.getProperties().get("standin.devices");
		assertEquals(regId, pushRecords.get("tablet-1")[1]);

		// a restart signs in again with login2: the server keeps the device's registration
		assertTrue(GCMRegistrar.isRegisteredOnServer(launchSignedIn("alice", "alice123")));
		assertEquals(regId, pushRecords.get("tablet-1")[1]);

		// a stored password the server refuses: signed out, and the login screen asks
		NVBusinessUtilA.saveCurrentUserCredentials(a, new NVUserCredentials("alice", "wrong123"), true);
		// setup() runs create, start and resume, so the stored wrong password is tried at once.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity b = controller.get();
		// While the login screen waits, hasLogined stays false, push is unregistered and the
		// account icon shows its active form.
		waitFor("the login screen", () -> shadowOf(b).peekNextStartedActivityForResult() != null);
		Intent login = shadowOf(b).getNextStartedActivityForResult().intent;
		assertEquals(LoginNewActivity.class.getName(), login.getComponent().getClassName());
		assertFalse(b.hasLogined);
		assertFalse(GCMRegistrar.isRegisteredOnServer(b));
		assertEquals(R.drawable.icon_account_active, icon(b, R.id.main_account_iv));

		// the login screen signs in and returns RESULT_OK to request 5: the list loads
		LoginNewActivity l = Robolectric.buildActivity(LoginNewActivity.class, login).setup().get();
		((EditText) l.findViewById(R.id.login_username_et)).setText("alice");
		((EditText) l.findViewById(R.id.login_password_et)).setText("alice123");
		l.findViewById(R.id.login_login_bt).performClick();
		waitFor("the login screen to finish", l::isFinishing);
		// pause, receiveResult and resume reproduce the activity regaining focus with the login
		// screen's result code, and the reload follows from that.
		controller.pause();
		shadowOf(b).receiveResult(login, shadowOf(l).getResultCode(), null);
		controller.resume();
		// The list and the push registration come back only after the result is handled.
		waitFor("the camera list", () -> b.hasLogined && list(b, R.id.main_mycam_listview).getAdapter() != null);
		waitFor("push registration", () -> GCMRegistrar.isRegisteredOnServer(b));
	}

	@Test
	public void bothListsAndPickingACamera() {
		// Resetting first gives back both of alice's cameras, which other tests may have removed.
		StandIns.reset();
		MainActivity a = launchSignedIn("alice", "alice123");
		ListView mine = list(a, R.id.main_mycam_listview);
		View garage = mine.getAdapter().getView(1, null, mine);
		assertEquals("Garage", ((TextView) garage.findViewById(R.id.mycam_item_dname_id)).getText().toString());
		assertEquals(a.getString(R.string.main_onlinestatus_offline), ((TextView) garage.findViewById(R.id.mycam_item_online_id)).getText().toString());
		// Garage's row shows offline and an alert count of 2 from the server data.
		assertEquals("2", ((TextView) garage.findViewById(R.id.mycam_item_alert_id)).getText().toString());
		pick(mine, R.id.mycam_item_dname_id, "Front door");
		assertEquals("Front door", text(a, R.id.main_leftbottom_camname_tv));
		assertEquals("alice", text(a, R.id.main_leftbottom_ownername_tv));
		assertEquals("NV01A0000000C001", a.getCameraNode().cameraId);
		// An online camera of one's own enables settings, share and Wi-Fi; the offline Garage
		// keeps settings but loses Wi-Fi.
		assertTrue(a.findViewById(R.id.main_camsetting_ll).isEnabled());
		assertTrue(a.findViewById(R.id.main_share_ll).isEnabled());
		assertTrue(a.findViewById(R.id.main_wifi_ll).isEnabled());
		assertEquals(R.drawable.icon_wifi, icon(a, R.id.main_wifi_iv));

		pick(mine, R.id.mycam_item_dname_id, "Garage");
		assertTrue(a.findViewById(R.id.main_camsetting_ll).isEnabled());
		assertFalse(a.findViewById(R.id.main_wifi_ll).isEnabled());

		// The shared tab loads its list in the background, so the adapter is awaited.
		a.sharedCam.performClick();
		ListView shared = list(a, R.id.main_friendcam_listview);
		waitFor("the shared list", () -> shared.getAdapter() != null);
		assertEquals(1, shared.getAdapter().getCount());
		// Adding a camera is off in the shared tab; a friend's camera shows its owner and cannot
		// be set up.
		assertFalse(a.findViewById(R.id.main_addcam_ll).isEnabled());
		pick(shared, R.id.myview_item_dname_id, "Nursery");
		assertEquals("Nursery", text(a, R.id.main_leftbottom_camname_tv));
		assertEquals("bob", text(a, R.id.main_leftbottom_ownername_tv));
		assertFalse(a.findViewById(R.id.main_camsetting_ll).isEnabled());
	}

	@Test
	public void playWithoutCameraOrOfflineCameraShowsError() {
		MainActivity a = launchSignedIn("alice", "alice123");
		a.findViewById(R.id.main_playbutton_iv).performClick();
		// With nothing picked, play shows the no-camera error; with the offline Garage picked, it
		// shows the not-online error.
		assertEquals(a.getString(R.string.error_hasnot_selectedcam), dialogMessage());
		pick(list(a, R.id.main_mycam_listview), R.id.mycam_item_dname_id, "Garage");
		a.findViewById(R.id.main_playbutton_iv).performClick();
		assertEquals(a.getString(R.string.error_notonline_str), dialogMessage());
	}

	@Test
	public void deleteRemovesTheCameraFromServerAndList() {
		MainActivity a = launchSignedIn("alice", "alice123");
		ListView mine = list(a, R.id.main_mycam_listview);
		try {
			a.findViewById(R.id.main_deletecam_ll).performClick();
			assertEquals(a.getString(R.string.error_hasnot_selectedcam), dialogMessage());

			pick(mine, R.id.mycam_item_dname_id, "Garage");
			a.findViewById(R.id.main_deletecam_ll).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The positive button runs the delete, and the list shrinks only after the server
			// answers.
			waitFor("the list without Garage", () -> mine.getAdapter().getCount() == 1);
			// The selection is cleared, and the server, read through a fresh client, keeps only
			// C001.
			assertNull(a.getCameraNode());
			assertEquals("NV01A0000000C001", alice().getMyCameraList().get(0).cameraId);

			// removed meanwhile from another device: the server's refusal is shown
			pick(mine, R.id.mycam_item_dname_id, "Front door");
			// The activity still lists C001, so its own delete reaches the server and gets
			// DEVICE_USER_NOT_MATCH, shown with its localized text.
			alice().removeMyCamera("NV01A0000000C001");
			a.findViewById(R.id.main_deletecam_ll).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			String refused = a.getString(R.string.rr_err_device_user_not_match);
			waitFor("the refusal", () -> refused.equals(dialogMessage()));
		} finally {
			// Both deletes leave alice without cameras, so the data is reset whatever happens.
			StandIns.reset();
		}
	}

	@Test
	public void signOutClearsAccountPushS3AndWeibo() {
		MainActivity a = launchSignedIn("alice", "alice123");
		waitFor("push registration", () -> GCMRegistrar.isRegisteredOnServer(a));
		// Entries in the nvpwd preferences and AWS credentials that sign-out must clear.
		SharedPreferences weibo = a.getSharedPreferences("nvpwd", Context.MODE_PRIVATE);
		weibo.edit().putString("token", "t").putString("expires_in", "3600").commit();
		AmazonClientManager aws = new AmazonClientManager(a.getSharedPreferences("com.melsatra.aws", 0));
		aws.validateCredentials("alice", "10");
		// validateCredentials binds the manager to alice and 10 before credentials valid for an
		// hour are stored; after sign-out the same check must fail.
		aws.setCredentials("k", "s", "t", String.valueOf(System.currentTimeMillis() + 3600000));

		a.findViewById(R.id.main_account_ll).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the confirm posted, so the checks below see its end
		// state.
		shadowOf(Looper.getMainLooper()).idle();

		// Sign-out clears the saved user, the auto-login flag, the push id and its server flag,
		// the nvpwd token and the AWS credentials, and it turns add and delete off.
		assertFalse(a.hasLogined);
		assertNull(NVBusinessUtilA.getCurrentUserCredentials(a));
		assertFalse(NVBusinessUtilA.getCurrentUserIsAutoLogin(a));
		assertEquals("", GCMRegistrar.getRegistrationId(a));
		assertFalse(GCMRegistrar.isRegisteredOnServer(a));
		assertFalse(weibo.contains("token"));
		assertFalse(aws.validateCredentials("alice", "10"));
		assertEquals(R.drawable.icon_account_active, icon(a, R.id.main_account_iv));
		assertFalse(a.findViewById(R.id.main_addcam_ll).isEnabled());
		assertFalse(a.findViewById(R.id.main_deletecam_ll).isEnabled());
	}
}
