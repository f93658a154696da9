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
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.common.CameraMoveDetectInfo;
import com.belvenix.net.common.NVClient;
import com.melsatra.db.MoveDetectService;
import com.melsatra.db.MoveListDao;
import com.melsatra.misc.MoveItemDownloadStatus;
import com.melsatra.misc.TimelineView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	private static final String CAM = "NV01A0000000C001";
	private MainActivity a;
	private TimelineView tl;

	/** Signs alice in, picks Front door and waits until its records are synced and counted. */
	private void openFrontDoor() {
		StandIns.reset();
		a = launchSignedIn("alice", "alice123");
		tl = (TimelineView) a.findViewById(R.id.main_timeline_customview);
		pick(list(a, R.id.main_mycam_listview), R.id.mycam_item_dname_id, "Front door");
		waitCounted();
	}

	private void waitCounted() {
		// Both must hold: the loading view is hidden and at least one count has been drawn.
		waitFor("synced and counted pins", () -> a.findViewById(R.id.main_timeline_loading_tv).getVisibility() != View.VISIBLE
				&& !pins().isEmpty());
	}

	private float linesDistance() {
		// The timeline width minus the slider's width, split into ten spaces; each cell is two
		// spaces wide, so a width of 1100 with a 100-pixel slider gives 100 pixels per space and
		// 200 per cell.
		return (tl.getWidth() - a.findViewById(R.id.main_timeline_slider_iv).getWidth()) / 10.0f;
	}

	/** The counts the timeline draws, by the timeMap key of the cell each pin sits in the middle of. */
	private TreeMap<Integer, Integer> pins() {
		final TreeMap<Integer, Integer> pins = new TreeMap<Integer, Integer>();
		// A Canvas with no bitmap that only catches drawText; only all-digit texts count as pins.
		tl.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (text.matches("\\d+")) {
					// A pin at startX + 2k spaces gives key k: with 100-pixel spaces and startX
					// 50, x = 650 gives 3; a pin more than 0.01 of a cell off a whole key fails
					// the assert.
					float key = (x - tl.startX) / (2 * linesDistance());
					assertEquals("pin in the middle of its cell", Math.round(key), key, 0.01);
					pins.put(Math.round(key), Integer.valueOf(text));
				}
			}
		});
		return pins;
	}

	private List<CameraMoveDetectInfo> records() {
		// The full long range returns every stored record of the camera, in the order the DAO
		// gives them.
		return new MoveListDao(a, CAM).getInfosFromLocal(Long.MIN_VALUE, Long.MAX_VALUE);
	}

	/** The records per cell: from a timeMap entry (excluded) to the next (included); the last cell is one unit. */
	private TreeMap<Integer, Integer> expected() {
		TreeMap<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		for (CameraMoveDetectInfo r : records()) {
			// Cell i runs from timeMap(i) exclusive to two units later inclusive, cell 7 to one
			// unit later; in minutes, a timeMap(1) of 10:00 gives (10:00, 10:02], so a record
			// exactly at 10:00 is not counted in cell 1. Cells with no record get no entry.
			for (int i = 1; i <= 7; i++) {
				Calendar end = Calendar.getInstance();
				end.setTime(tl.timeMap.get(i));
				end.add(tl.timeUnit, i < 7 ? 2 : 1);
				if (r.getTime() > tl.timeMap.get(i).getTime() && r.getTime() <= end.getTimeInMillis()) {
					counts.put(i, counts.containsKey(i) ? counts.get(i) + 1 : 1);
				}
			}
		}
		return counts;
	}

	private static void touch(View v, int action, double x, double y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0));
	}

	/** Drags a finger round the dial by the given degrees (clockwise adds), in steps of 10. */
	private void turnDial(double degrees) {
		View dial = a.findViewById(R.id.main_rotater_fl);
		// The finger starts straight below the centre at radius r, a quarter of the dial's width;
		// each step changes phi by 10 degrees, so 120 gives 12 moves and ends at -120 degrees, and
		// a value that is not a multiple of 10 adds one more step.
		double cx = dial.getWidth() / 2.0, cy = dial.getHeight() / 2.0, r = cx / 2, phi = 0;
		touch(dial, MotionEvent.ACTION_DOWN, cx, cy + r);
		for (int i = 0; i < Math.abs(degrees) / 10; i++) {
			phi -= Math.toRadians(Math.signum(degrees) * 10);
			touch(dial, MotionEvent.ACTION_MOVE, cx + r * Math.sin(phi), cy + r * Math.cos(phi));
		}
		touch(dial, MotionEvent.ACTION_UP, cx + r * Math.sin(phi), cy + r * Math.cos(phi));
	}

	private int biggestPin() {
		TreeMap<Integer, Integer> pins = pins();
		int key = pins.firstKey();
		for (int k : pins.keySet()) {
			// Only a strictly larger count replaces the key, so ties keep the earliest cell.
			key = pins.get(k) > pins.get(key) ? k : key;
		}
		return key;
	}

	private void tapPin(int key) {
		// Only ACTION_DOWN is sent, at the pin's x as pins computes it and near the top of the
		// timeline frame.
		touch(a.findViewById(R.id.main_timeline_parent_fl), MotionEvent.ACTION_DOWN, tl.startX + 2 * key * linesDistance(), 5);
	}

	private static boolean showsCapture(ImageView v) {
		// Any other drawable, or a bitmap of another width, counts as not showing a capture.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 160;
	}

	private boolean popShowsDownloads() {
		// Idles first so posted download results reach the list before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The static moveDownList is what the pop-up shows; every entry needs its file on disk and
		// every visible row a capture, and an empty row list also fails.
		for (MoveItemDownloadStatus m : MainActivity.moveDownList) {
			if (!new File(m.localPath).exists()) {
				return false;
			}
		}
		for (int i = 0; i < a.mListView.getChildCount(); i++) {
			if (!showsCapture((ImageView) a.mListView.getChildAt(i).findViewById(R.id.movelist_item_image_iv))) {
				return false;
			}
		}
		return a.mListView.getChildCount() > 0;
	}

	private static List<Long> ids(List<CameraMoveDetectInfo> list) {
		List<Long> ids = new ArrayList<Long>();
		for (CameraMoveDetectInfo i : list) {
			ids.add(i.getId());
		}
		return ids;
	}

	@Test
	public void pickingACameraSyncsItsRecordsPageByPageAndDrawsCountedPins() throws Exception {
		openFrontDoor();
		JSONArray motion = StandIns.load().getJSONArray("cameras").getJSONObject(0).getJSONArray("motion");
		List<Long> want = new ArrayList<Long>();
		for (int i = 0; i < motion.length(); i++) {
			want.add(motion.getJSONObject(i).getLong("id"));
		}
		// Stored ids must equal the data's motion ids in the same order, so syncing page by page
		// neither drops nor repeats a record.
		assertEquals(want, ids(records()));
		assertEquals(expected(), pins());
		// At least one cell holds several records, so the counting is actually exercised.
		assertTrue(pins().get(biggestPin()) > 1);

		// picking it again fetches only what is newer than the stored records
		pick(list(a, R.id.main_mycam_listview), R.id.mycam_item_dname_id, "Front door");
		waitCounted();
		assertEquals(want, ids(records()));
	}

	/** Taps the newest pin, as the user does at the timeline's right end: its captures show. */
	private void tapNewestPin() {
		// Dismissing an earlier pop-up ensures the assert below sees one opened by this tap.
		if (a.imagePop != null) {
			a.imagePop.dismiss();
		}
		tapPin(pins().lastKey());
		assertTrue("the newest pin opens its captures", a.imagePop != null && a.imagePop.isShowing());
	}

	@Test
	public void turningTheDialChangesTheUnitAndRecounts() {
		openFrontDoor();
		// motion that came in after the timeline was built: the newest cell, at the right end
		CameraMoveDetectInfo r = new CameraMoveDetectInfo();
		r.setId(900);
		// One millisecond after timeMap(6) falls inside cell 6, whose start is excluded.
		r.setTime(tl.timeMap.get(6).getTime() + 1);
		r.setCaptureUri("c001_111");
		new MoveListDao(a, CAM).save(Arrays.asList(r));
		// Request 21 makes MainActivity recount the stored records.
		a.onActivityResult(21, Activity.RESULT_OK, null);
		waitCounted();
		assertEquals(6, (int) pins().lastKey());
		tapNewestPin();
		for (int unit : new int[] { Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH }) {
			// Starting from minutes, 120 degrees gives hours and 100 more gives days, as the next
			// test also shows.
			turnDial(unit == Calendar.HOUR_OF_DAY ? 120 : 100);
			assertEquals(unit, tl.timeUnit);
			waitCounted();
			assertEquals(expected(), pins());
			tapNewestPin();
		}
	}

	/**
	 * timeMap(1) must have its smaller fields cleared (the day of month to 1, others to 0), and
	 * timeMap(7) must lie 12 units later: six cells of two units.
	 */
	private void assertUnit(int unit, int label, int... zeroFields) {
		assertEquals(unit, tl.timeUnit);
		assertEquals(a.getString(label), ((TextView) a.findViewById(R.id.main_timeunit_tv)).getText().toString());
		Calendar c = Calendar.getInstance();
		c.setTime(tl.timeMap.get(1));
		for (int f : zeroFields) {
			assertEquals(f == Calendar.DAY_OF_MONTH ? 1 : 0, c.get(f));
		}
		c.add(unit, 12);
		assertEquals(c.getTime(), tl.timeMap.get(7));
	}

	@Test
	public void theDialPicksTheUnitByItsAngleHeldFrom0To360() {
		openFrontDoor();
		assertUnit(Calendar.MINUTE, R.string.main_timeunit_minute, Calendar.SECOND);
		// Angles add up: 120, 220 and 320 pick hour, day and month.
		turnDial(120);
		assertUnit(Calendar.HOUR_OF_DAY, R.string.main_timeunit_hour, Calendar.MINUTE, Calendar.SECOND);
		turnDial(100);
		assertUnit(Calendar.DAY_OF_MONTH, R.string.main_timeunit_day, Calendar.HOUR_OF_DAY, Calendar.MINUTE);
		turnDial(100);
		assertUnit(Calendar.MONTH, R.string.main_timeunit_month, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY);
		turnDial(100); // held at 360: the unit stays
		assertUnit(Calendar.MONTH, R.string.main_timeunit_month);
		turnDial(-100); // 260
		assertUnit(Calendar.DAY_OF_MONTH, R.string.main_timeunit_day);
		turnDial(-300); // held at 0
		assertUnit(Calendar.MINUTE, R.string.main_timeunit_minute, Calendar.SECOND);
		turnDial(100);
		assertUnit(Calendar.HOUR_OF_DAY, R.string.main_timeunit_hour);
	}

	@Test
	public void tappingAPinDownloadsItsCapturesAndShowsThem() {
		openFrontDoor();
		int key = biggestPin();
		int amount = pins().get(key);
		tapPin(key);
		assertTrue(a.imagePop.isShowing());
		waitFor("downloaded captures", this::popShowsDownloads);
		// Records stored from this cell's start to the next key's start, in stored order.
		List<Long> cell = ids(new MoveListDao(a, CAM).getInfosFromLocal(tl.timeMap.get(key).getTime(), tl.timeMap.get(key + 1).getTime()));
		List<Long> shown = new ArrayList<Long>();
		for (MoveItemDownloadStatus m : MainActivity.moveDownList) {
			shown.add(m.cmdi.getId());
		}
		// The pop-up shows at most the cell's first six records.
		assertEquals(cell.subList(0, Math.min(6, amount)), shown);
	}

	@Test
	public void aFailedDownloadIsRetried() throws Exception {
		openFrontDoor();
		// The dummy name "x" only serves to find the folder the captures go into.
		File dir = new File(MainActivity.getImagePath(CAM, "x", "alice")).getParentFile();
		dir.getParentFile().mkdirs();
		assertTrue(dir.createNewFile()); // a file where the captures' folder goes: downloads fail
		tapPin(biggestPin());
		idle(1500);
		assertFalse(popShowsDownloads());
		assertTrue(dir.delete());
		idle(1500);
		assertFalse("a failed download waits for the next tap", popShowsDownloads());
		// Dismissing and tapping again is what retries the download.
		a.imagePop.dismiss();
		tapPin(biggestPin());
		waitFor("downloads on a later try", this::popShowsDownloads);
	}

	private static void idle(long ms) throws InterruptedException {
		// Unlike waitFor, idles for a fixed time with no condition to meet.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void theGalleryShowsAndDeletesACaptureAndThePinsAreRecounted() {
		openFrontDoor();
		int key = biggestPin();
		int amount = pins().get(key);
		tapPin(key);
		waitFor("downloaded captures", this::popShowsDownloads);
		// Tapping the first capture starts the gallery for a result; the gallery is built from
		// that intent.
		a.mListView.performItemClick(a.mListView.getChildAt(0), 0, 0);
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		MoveGalleryActivity g = Robolectric.buildActivity(MoveGalleryActivity.class, intent).setup().get();
		TextView time = (TextView) g.findViewById(R.id.move_gallery_time_tv);
		// moveDownList is static and shared with the gallery, so deleting from the gallery shifts
		// it here too.
		CameraMoveDetectInfo first = MainActivity.moveDownList.get(0).cmdi, second = MainActivity.moveDownList.get(1).cmdi;
		assertTrue(showsCapture((ImageView) g.findViewById(R.id.move_gallery_image_iv)));
		assertTrue(time.getText().toString().startsWith(MainActivity.POPTEXT_FORMATER.format(new Date(first.getTime()))));
		g.findViewById(R.id.move_gallery_next_bt).performClick();
		assertTrue(time.getText().toString().startsWith(MainActivity.POPTEXT_FORMATER.format(new Date(second.getTime()))));
		g.findViewById(R.id.move_gallery_prev_bt).performClick();
		assertTrue(time.getText().toString().startsWith(MainActivity.POPTEXT_FORMATER.format(new Date(first.getTime()))));

		g.findViewById(R.id.move_gallery_delete_bt).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the delete the gallery moves on to the second capture, which becomes index 0.
		waitFor("the deleted capture", () -> MainActivity.moveDownList.get(0).cmdi == second);
		assertTrue(time.getText().toString().startsWith(MainActivity.POPTEXT_FORMATER.format(new Date(second.getTime()))));
		// The capture is gone both from local storage and from the server's move list.
		assertFalse(ids(records()).contains(first.getId()));
		NVClient c = new NVClient().setCredentials(new NVUserCredentials("alice", "alice123")).setUCID("YOUR_UCID").build();
		assertFalse(ids(c.getCameraMoveList(CAM, 1, 100)).contains(first.getId()));
		// The gallery sets RESULT_OK when deleting, before it is closed.
		assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
		g.findViewById(R.id.move_gallery_close_bt).performClick();
		assertTrue(g.isFinishing());

		a.onActivityResult(21, Activity.RESULT_OK, null);
		waitCounted();
		// The recount takes exactly one record out of the cell the deleted capture was in.
		assertEquals(amount - 1, (int) pins().get(key));
	}

	@Test
	public void aRecordOnACellEdgeCountsInTheCellItEnds() {
		openFrontDoor();
		TreeMap<Integer, Integer> before = pins();
		// In minutes, t2 is t1 plus two minutes, the end of cell 1.
		long t1 = tl.timeMap.get(1).getTime(), t2 = tl.timeMap.get(2).getTime();
		long end7 = tl.timeMap.get(7).getTime() + 60000; // the last cell is one minute
		List<CameraMoveDetectInfo> edges = new ArrayList<CameraMoveDetectInfo>();
		// t1 is cell 1's excluded start, t2 ends cell 1, t2 + 1 opens cell 2, end7 ends cell 7 and
		// end7 + 1 falls outside, so only cells 1, 2 and 7 gain one.
		for (long t : new long[] { t1, t2, t2 + 1, end7, end7 + 1 }) {
			CameraMoveDetectInfo r = new CameraMoveDetectInfo();
			r.setId(900 + edges.size());
			r.setTime(t);
			r.setCaptureUri("edge");
			edges.add(r);
		}
		new MoveListDao(a, CAM).save(edges);
		a.onActivityResult(21, Activity.RESULT_OK, null); // as back from the gallery: recount
		waitCounted();
		for (int k : new int[] { 1, 2, 7 }) {
			before.put(k, before.containsKey(k) ? before.get(k) + 1 : 1);
		}
		assertEquals(before, pins());
	}

	@Test
	public void aCameraKeepsItsOwnTableWhenAnotherCamerasDaoComesBeforeItsFirstUse() {
		MoveListDao front = new MoveListDao(RuntimeEnvironment.getApplication(), CAM);
		// A DAO for another camera, created in between, must not redirect front's save into its
		// own table.
		new MoveListDao(RuntimeEnvironment.getApplication(), "NV01A0000000C002");
		CameraMoveDetectInfo r = new CameraMoveDetectInfo();
		r.setId(900);
		r.setTime(600000);
		r.setCaptureUri("c001_900");
		front.save(Arrays.asList(r));
		// The range's upper end equals the record's time, and the record is still returned.
		assertEquals(Arrays.asList(900L), ids(front.getInfosFromLocal(0L, 600000L)));
	}

	@Test
	public void minuteValuesCountTheRecordsOfEachMinute() {
		List<CameraMoveDetectInfo> list = new ArrayList<CameraMoveDetectInfo>();
		// 600000 and 659999 fall in the same minute, which starts at 600000; 660000 starts the
		// next one. Keys are the minute starts as strings.
		for (long t : new long[] { 600000, 659999, 660000 }) {
			CameraMoveDetectInfo r = new CameraMoveDetectInfo();
			r.setTime(t);
			list.add(r);
		}
		ContentValues v = new MoveDetectService(list, RuntimeEnvironment.getApplication(), CAM).getMinuteValues();
		assertEquals(2, v.size());
		assertEquals(Arrays.asList(2, 1), Arrays.asList(v.getAsInteger("600000"), v.getAsInteger("660000")));
		// An empty list gives no values at all.
		assertEquals(0, new MoveDetectService(new ArrayList<CameraMoveDetectInfo>(), RuntimeEnvironment.getApplication(), CAM).getMinuteValues().size());
	}
}
