package com.melsatra.mynetvuepad;

import static com.melsatra.mynetvuepad.MainScreen.launchSignedIn;
import static com.melsatra.mynetvuepad.MainScreen.list;
import static com.melsatra.mynetvuepad.MainScreen.pick;
import static com.melsatra.mynetvuepad.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.common.NVClient;
import com.melsatra.misc.NVBusinessUtilA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import h264.com.Rgb565Bitmap;
import h264.com.VView;

import standin.StandIns;

/**
 * The screens MainActivity opens, each opened from its button and driven against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Rgb565Bitmap.class)
public class ScreensTest {
	private static final String C001 = "NV01A0000000C001";
	/**
	 * Set only by openLogin, so pause().resume() on it works only in tests that signed in through
	 * the login screen.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	@Before
	public void setUp() {
		StandIns.reset();
	}

	/** Waits for a message dialog, dismisses it and gives its message. */
	static String dialogMessage() {
		// ProgressDialog is an AlertDialog subclass, and a screen may show one while it waits on
		// the server; excluding it keeps the helper from dismissing the progress instead of the
		// message.
		waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissed so the next call's wait cannot find this same dialog still showing.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String items(ListView list) {
		// Every item is followed by ';', so an empty list gives "" and two items give
		// "bob;carol;".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			sb.append(list.getItemAtPosition(i)).append(';');
		}
		return sb.toString();
	}

	/** Signs in as alice and picks the camera called name. */
	void pickCamera(String name) {
		// Signs in through stored credentials rather than the login screen, so mainController
		// stays unset.
		main = launchSignedIn("alice", "alice123");
		pick(list(main, R.id.main_mycam_listview), R.id.mycam_item_dname_id, name);
	}

	/** The screen the last click of MainActivity started, created and shown. */
	<T extends Activity> T started(Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so each click must be matched
		// by exactly one call here, in order.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Building from the same intent passes its extras, such as the picked camera, to the new
		// screen; setup runs it through create, start and resume.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen the last click started for requestCode. */
	<T extends Activity> ActivityController<T> startedForResult(Class<T> cls, int requestCode) {
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// Checks that the click used startActivityForResult with the request code MainActivity
		// routes in onActivityResult.
		assertEquals(requestCode, request.requestCode);
		return Robolectric.buildActivity(cls, request.intent).setup();
	}

	/** Hands a finished screen's result back to MainActivity. */
	void giveResult(Activity screen) {
		// The screen must already have called finish; its result code and intent are read from its
		// shadow.
		assertTrue(screen.isFinishing());
		// receiveResult looks up the pending request by this intent, so the intent names the
		// screen's class just as MainActivity's request did.
		shadowOf(main).receiveResult(new Intent(main, screen.getClass()), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	static NVClient client(String user, String password) {
		// A client of its own, signed in as the given user, so tests can change or read server
		// state without going through any screen.
		return new NVClient().setCredentials(new NVUserCredentials(user, password)).setUCID("YOUR_UCID").build();
	}

	/** Launches MainActivity with no stored account: it opens the login screen for request 5. */
	LoginNewActivity openLogin() {
		// With no stored account after the reset, setup alone makes MainActivity start the login
		// screen; the controller is kept for the later pause and resume.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		return startedForResult(LoginNewActivity.class, 5).get();
	}

	/** Signs in on the login screen, hands its result to MainActivity and waits for count cameras. */
	void signIn(LoginNewActivity login, int count) {
		type(login, R.id.login_username_et, "alice");
		type(login, R.id.login_password_et, "alice123");
		click(login, R.id.login_login_bt);
		// The login runs in the background, so the test waits for the screen to finish before
		// reading its result.
		waitFor("signed in", login::isFinishing);
		giveResult(login);
		// Pause then resume runs MainActivity's resume path after the result has arrived; the wait
		// below then polls until the list holds count rows.
		mainController.pause().resume();
		waitFor("the camera list", () -> list(main, R.id.main_mycam_listview).getCount() == count);
	}

	@Test
	public void loginChecksInputAndServerThenSignsIn() {
		LoginNewActivity login = openLogin();
		// Rows of username, password and expected message: the first three fail the input checks
		// (password minimum 6, username minimum 3, a space breaks the format), and the fourth
		// passes them and is refused by the server.
		String[][] bad = {
				{"alice", "", login.getString(R.string.util_err_password_too_short_strF, 6)},
				{"al", "alice123", login.getString(R.string.util_err_username_too_short_strF, 3)},
				{"al ice", "alice123", login.getString(R.string.util_err_username_invalid_format_str)},
				{"alice", "alice999", login.getString(R.string.rr_err_user_pwd_not_match)}};
		for (String[] b : bad) {
			type(login, R.id.login_username_et, b[0]);
			type(login, R.id.login_password_et, b[1]);
			click(login, R.id.login_login_bt);
			assertEquals(b[2], dialogMessage());
			// The screen has to stay open after every refused try, because the same instance takes
			// the next row and the final sign-in.
			assertFalse(login.isFinishing());
		}
		((CheckBox) login.findViewById(R.id.login_autologin_cb)).setChecked(true);
		signIn(login, 2);
		assertTrue(NVBusinessUtilA.getCurrentUserIsAutoLogin(main));
		assertEquals("alice", NVBusinessUtilA.getCurrentUserCredentials(main).getUsername());
	}

	@Test
	public void moreAndAboutShowUserAndVersion() {
		main = launchSignedIn("alice", "alice123");
		click(main, R.id.main_mainsetting_iv);
		MoreActivity more = started(MoreActivity.class);
		assertEquals("User name: alice", text(more, R.id.more_username_tv));
		assertEquals("Version: 1.0", text(more, R.id.more_version_tv));
		click(main, R.id.main_info_iv);
		// About's text must begin with the app name and version on a line of its own.
		assertTrue(text(started(AboutActivity.class), R.id.about_content_tv).startsWith("MyNetVue 1.0\n"));
	}

	@Test
	public void captureAndRecordShare() throws Exception {
		pickCamera("Front door");
		click(main, R.id.main_playbutton_iv);
		// The video view is the first child of the first child of the play area; its parent is the
		// border that receives the touches below.
		VView video = (VView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_playview_ll)).getChildAt(0)).getChildAt(0);
		// The bitmap only gives draw a target the size of the video.
		Canvas canvas = new Canvas(Bitmap.createBitmap(video.width, video.height, Bitmap.Config.ARGB_8888));
		// the screen draws the view, which then reports that it plays
		waitFor("live video", () -> {
			video.draw(canvas);
			return main.findViewById(R.id.main_record_ll).isEnabled();
		});
		// a swipe up and left over the video, in steps, tilts the camera up and pans it left
		ViewGroup border = (ViewGroup) video.getParent();
		// d is a quarter of the play area's width; the swipe goes from (2d, 2d) in four moves of
		// d/4 on both axes and ends at (d, d), so with a width of 400 it runs from (200, 200) to
		// (100, 100).
		float d = main.findViewById(R.id.main_playview_ll).getWidth() / 4f;
		border.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2 * d, 2 * d, 0));
		for (int i = 1; i <= 4; i++) {
			border.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2 * d - i * d / 4, 2 * d - i * d / 4, 0));
		}
		border.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, d, d, 0));
		Object camera = System.getProperties().get("standin.camera." + C001);
		waitFor("the PTZ command", () -> {
			try {
				// Arrays.toString of a null field gives "null", so the wait keeps polling until a
				// command has arrived.
				return "[1, 20, 3, 20]".equals(Arrays.toString((int[]) camera.getClass().getField("lastPtz").get(camera)));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		click(main, R.id.main_screenshot_ll);
		CaptureShareActivity capture = started(CaptureShareActivity.class);
		click(capture, R.id.capture_share_bt);
		// The screenshot screen must share a non-empty PNG.
		assertShared(capture, "image/png");

		click(main, R.id.main_record_ll);
		// Two seconds of wall time pass between starting and stopping the recording, without
		// idling the main looper.
		Thread.sleep(2000);
		click(main, R.id.main_record_ll);
		// The recording screen starts only after stopping completes; peek leaves the intent queued
		// so started can still take it.
		waitFor("the recording", () -> shadowOf(main).peekNextStartedActivity() != null);
		RecordShareActivity record = started(RecordShareActivity.class);
		assertEquals("MyNetVue.mp4", text(record, R.id.record_share_name_tv));
		click(record, R.id.record_share_bt);
		assertShared(record, "video/mp4");
	}

	/** The screen sent an existing file of that type through a chooser. */
	static void assertShared(Activity screen, String type) {
		// The share goes out as a chooser that wraps an ACTION_SEND; the stream URI inside it must
		// point to a non-empty file.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void addCameraChecksLimitsAndServerThenListShowsIt() {
		// Removing C002 on the server first leaves alice with one camera, so the add screen can
		// add it back; the assert also checks that the removal succeeded.
		assertTrue(client("alice", "alice123").removeMyCamera("NV01A0000000C002"));
		signIn(openLogin(), 1);
		click(main, R.id.main_addcam_ll);
		AddCameraStep1Activity add = started(AddCameraStep1Activity.class);
		// Rows of id, name and expected message: an empty id, a 21-character id, an empty name, a
		// 22-character name, and an id the server says belongs to another user.
		String[][] bad = {
				{"", "Garage", add.getString(R.string.util_err_cameraid_too_short_strF, 1)},
				{"NV01A0000000C0020000X", "Garage", add.getString(R.string.util_err_cameraid_too_long_strF, 20)},
				{"NV01A0000000C002", "", add.getString(R.string.util_err_cameraname_too_short_strF, 1)},
				{"NV01A0000000C002", "A garage name too long", add.getString(R.string.util_err_cameraname_too_long_strF, 20)},
				{"NV02B0000000C003", "Garage", add.getString(R.string.rr_err_device_already_regto_user)}};
		for (String[] b : bad) {
			type(add, R.id.addcamera_id_et, b[0]);
			type(add, R.id.addcamera_name_et, b[1]);
			click(add, R.id.addcamera_add_bt);
			assertEquals(b[2], dialogMessage());
		}
		// Only the id is retyped; the name field still holds "Garage" from the last row.
		type(add, R.id.addcamera_id_et, "NV01A0000000C002");
		click(add, R.id.addcamera_add_bt);
		waitFor("added", add::isFinishing);
		mainController.pause().resume();
		waitFor("the camera list", () -> list(main, R.id.main_mycam_listview).getCount() == 2);
	}

	/** Opens the settings of the picked camera for request 20 and waits for them. */
	MycamSettingNewActivity openSettings() {
		click(main, R.id.main_camsetting_ll);
		MycamSettingNewActivity settings = startedForResult(MycamSettingNewActivity.class, 20).get();
		// Settings load in the background; the storage text stays empty until they have arrived.
		waitFor("the settings", () -> text(settings, R.id.setting_storage_tv).length() > 0);
		return settings;
	}

	@Test
	public void settingsChangeReachServerAndShowAgain() {
		pickCamera("Front door");
		MycamSettingNewActivity settings = openSettings();
		assertEquals("Storage: TF card", text(settings, R.id.setting_storage_tv));
		assertEquals("26", text(settings, R.id.setting_max_t_et));
		CheckBox ir = (CheckBox) settings.findViewById(R.id.setting_ir_cb);
		assertFalse(ir.isChecked());
		ir.setChecked(true);
		type(settings, R.id.setting_min_t_et, "12");
		click(settings, R.id.setting_begin_bt);
		// The begin button opens a TimePickerDialog; 7:30 confirmed here later shows as "From
		// 07:30".
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(7, 30);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		click(settings, R.id.setting_done_bt);
		// Done saves to the server and then finishes with RESULT_OK, so the wait also covers the
		// save.
		waitFor("saved", settings::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		// Reopening reads the settings from the server again, proving the change was stored and
		// not only shown.
		settings = openSettings();
		assertTrue(((CheckBox) settings.findViewById(R.id.setting_ir_cb)).isChecked());
		assertEquals("12", text(settings, R.id.setting_min_t_et));
		assertEquals("From 07:30", text(settings, R.id.setting_begin_bt));
	}

	@Test
	public void settingThatFailsToParseShowsDefaultsAndBadLimitIsRefused() {
		// Unparseable settings stored directly on the server make the screen fall back to the
		// defaults checked below.
		assertTrue(client("alice", "alice123").setCameraLocalSetting(C001, "{not json"));
		pickCamera("Front door");
		MycamSettingNewActivity settings = openSettings();
		assertEquals("18", text(settings, R.id.setting_min_t_et));
		assertEquals("60", text(settings, R.id.setting_max_h_et));
		// An empty limit is refused with an input error, and the screen stays open.
		type(settings, R.id.setting_max_h_et, "");
		click(settings, R.id.setting_done_bt);
		assertEquals(settings.getString(R.string.error_input_str), dialogMessage());
		assertFalse(settings.isFinishing());
	}

	/** Opens the share screen of the picked camera and waits for its list. */
	ListView openShares() {
		click(main, R.id.main_share_ll);
		ListView list = (ListView) started(RevokeActivity.class).findViewById(R.id.revoke_lv);
		// The adapter is set only once the shares have loaded.
		waitFor("the shares", () -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void shareRevokeAndUnknownUser() {
		pickCamera("Front door");
		ListView list = openShares();
		// In the reset data Front door is already shared with bob.
		assertEquals("bob;", items(list));
		// The list's context is the share screen itself, so the screen is reached without taking
		// another started intent.
		RevokeActivity revoke = (RevokeActivity) list.getContext();
		type(revoke, R.id.revoke_username_et, "nobody");
		click(revoke, R.id.revoke_share_bt);
		assertEquals(revoke.getString(R.string.rr_err_target_not_exist), dialogMessage());
		type(revoke, R.id.revoke_username_et, "carol");
		click(revoke, R.id.revoke_share_bt);
		waitFor("shared", () -> list.getCount() == 2);
		// openShares starts a fresh share screen from the server's data; the older list is still
		// used for the revoke below.
		assertEquals("bob;carol;", items(openShares()));
		// Row 1 is carol; tapping it asks for confirmation, and the positive button revokes.
		shadowOf(list).performItemClick(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("revoked", () -> list.getCount() == 1);
		assertEquals("bob;", items(openShares()));
	}

	/** Opens the Wi-Fi screen of the picked camera for request 19 and waits for its list. */
	ActivityController<ConfigWifiWifiListActivity> openWifi() {
		click(main, R.id.main_wifi_ll);
		ActivityController<ConfigWifiWifiListActivity> wifi = startedForResult(ConfigWifiWifiListActivity.class, 19);
		waitFor("the networks", () -> ((ListView) wifi.get().findViewById(R.id.wifilist_lv)).getAdapter() != null);
		return wifi;
	}

	/** Picks a network, gives its password and hands the result to MainActivity. */
	void configure(ActivityController<ConfigWifiWifiListActivity> wifi, int position, String password) {
		// Tapping a network opens a dialog whose view is the password field; confirming it
		// configures the network and finishes the screen.
		shadowOf((ListView) wifi.get().findViewById(R.id.wifilist_lv)).performItemClick(position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("configured", wifi.get()::isFinishing);
		giveResult(wifi.get());
		// Ends this screen's lifecycle before openWifi builds another.
		wifi.destroy();
	}

	@Test
	public void wifiListsConfiguresAndReportsToMain() {
		pickCamera("Front door");
		ActivityController<ConfigWifiWifiListActivity> wifi = openWifi();
		// Each row shows name, security and signal, and "(connected)" marks the camera's current
		// network.
		assertEquals("HomeNet, WPA2, 80% (connected);Guest, NONE, 40%;", items((ListView) wifi.get().findViewById(R.id.wifilist_lv)));
		configure(wifi, 1, "guest-pass");
		assertEquals(main.getString(R.string.succ_str), ShadowToast.getTextOfLatestToast());
		wifi = openWifi();
		// After configuring Guest, Guest is the one marked connected.
		assertEquals("HomeNet, WPA2, 80%;Guest, NONE, 40% (connected);", items((ListView) wifi.get().findViewById(R.id.wifilist_lv)));
		configure(wifi, 0, "home-pass");
	}

	@Test
	public void wifiWithNoNetworksReportsItToMain() {
		main = launchSignedIn("bob", "bob12345");
		pick(list(main, R.id.main_mycam_listview), R.id.mycam_item_dname_id, "Nursery");
		click(main, R.id.main_wifi_ll);
		// bob's Nursery camera has no networks, so the screen finishes by itself without any
		// input; MainActivity then reports the empty list in a message.
		ConfigWifiWifiListActivity wifi = startedForResult(ConfigWifiWifiListActivity.class, 19).get();
		waitFor("the result", wifi::isFinishing);
		giveResult(wifi);
		assertEquals(main.getString(R.string.wifi_list_empty_str), dialogMessage());
	}
}
