/*
 * Robolectric tests that play the camera set in setUp through VView, CameraPlayer and the main
 * screen, against the servers StandIns.startAll runs. They check that a picture appears and then
 * changes, that talk audio reaches the camera, that a recording holds video and audio of the right
 * length, and that stopping ends the picture and the threads. setUp sets the server, the signed-in
 * user and the current camera, and gives the microphone its samples. Two collections serve every
 * test: messages collects each status the players post to handler, and tracks gains each
 * AudioTrack that is given sound.
 */
package h264.com;

import static com.melsatra.mynetvuepad.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.business.NVUserCredentials;
import com.belvenix.net.common.RequestMaker;
import com.belvenix.sensor.data.SensorData;
import com.melsatra.android.media.CameraPlayer;
import com.melsatra.android.media.PlayerControlInterf;
import com.melsatra.misc.ProfileManager;
import com.melsatra.mynetvuepad.MainActivity;
import com.melsatra.mynetvuepad.MainScreen;
import com.melsatra.mynetvuepad.R;
import com.melsatra.widget.VideoPlayView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandIns;

/**
 * The codec through VView and CameraPlayer against the stand-in camera. The JVM loads the codec
 * library into one class loader only, so every test that touches it runs in one sandbox: this
 * class's, which ScreensTest shares by the same config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Rgb565Bitmap.class)
public class CodecTest {
	/**
	 * Used both as the camera id and as the stem of the icon file names the players write.
	 */
	private static final String CAMERA = "NV01A0000000C001";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Filled only by handler; has() and the status asserts search it.
	 */
	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			// A copy is kept because the Looper recycles the original message once handleMessage
			// returns.
			messages.add(Message.obtain(m));
		}
	};
	private final ClientCameraNode camera = new ClientCameraNode();
	/** The audio tracks that sound was written to. */
	private final Set<AudioTrack> tracks = ConcurrentHashMap.newKeySet();
	/**
	 * Read by name through reflection in talkFrames(), so it works whatever class loader made the
	 * camera.
	 */
	private Object standinCamera;

	@Before
	public void setUp() throws Exception {
		StandIns.startAll();
		JSONObject data = StandIns.load();
		RequestMaker.setDefaultServer(data.getString("host"), data.getJSONObject("ports").getInt("server"));
		ProfileManager.getInstance().setCurrentUser(new NVUserCredentials("alice", "alice123"));
		camera.cameraId = CAMERA;
		camera.romVersion = "0300010622";
		ProfileManager.getInstance().setCurrentCamera(camera);
		standinCamera = System.getProperties().get("standin.camera." + CAMERA);
		// A microphone read blocks until its samples are there: 2048 bytes of silence every 32 ms.
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
				try {
					// Sleeps one millisecond per 64 bytes: 2048 bytes take 32 ms.
					Thread.sleep(size / 64);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the reading thread can still see it and end.
					Thread.currentThread().interrupt();
				}
				// Reports the whole request as read without writing into b.
				return size;
			}
		});
		// Playing once adds one track, so the replay tests expect a size of 1 and then 2.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> tracks.add(track));
	}

	@Test
	public void vviewShowsTalksAndRecords() throws Exception {
		VView v = new VView(RuntimeEnvironment.getApplication(), handler, 640, 480, 73, 1, null, null);
		v.playVideo(camera);
		// More than 8 distinct RGB_565 values means a decoded frame, not a blank or single-colour
		// buffer.
		waitFor("a picture", () -> colours(v.mPixel) > 8);
		// A copy, so the next wait sees a change even if frames are written into the same array.
		byte[] first = v.mPixel.clone();
		waitFor("a moving picture", () -> !Arrays.equals(first, v.mPixel));

		// The camera's count only grows, so the wait is measured from this baseline.
		int talked = talkFrames();
		v.startSendAudio();
		waitFor("talk frames", () -> talkFrames() > talked + 10);
		v.stopSendAudio();

		File mp4 = tmp.newFile("v.mp4");
		// Only the unique name is kept; the file is removed so the recorder creates it.
		mp4.delete();
		v.startRecording(mp4.getPath(), new File(tmp.getRoot(), "v.264").getPath(), new File(tmp.getRoot(), "v.aac").getPath());
		// Records for about 2 s, the length assertRecorded expects.
		Thread.sleep(2000);
		v.stopRecording();
		v.stop();
		assertRecorded(mp4, 2);
	}

	@Test
	public void vviewPlaysAgainAfterAStopWhileTalking() throws Exception {
		VView v = new VView(RuntimeEnvironment.getApplication(), handler, 640, 480, 73, 1, null, null);
		v.playVideo(camera);
		waitFor("a picture and sound", () -> colours(v.mPixel) > 8 && tracks.size() == 1);
		v.startSendAudio();
		// Stops the player while talk is still on, then ends talk afterwards; playVideo must still
		// work after this order.
		v.stop();
		v.stopSendAudio();
		Thread.sleep(500);

		byte[] last = v.mPixel.clone();
		v.playVideo(camera);
		// Both a changed picture and a second audio track are needed to show a fresh playback.
		waitFor("a new picture and sound", () -> !Arrays.equals(last, v.mPixel) && tracks.size() == 2);
		v.stop();
	}

	@Test
	public void vviewStopEndsTheAudioThreadWhenTheStreamDidNotOpen() throws Exception {
		ClientCameraNode offline = new ClientCameraNode();
		// This id has no camera behind it, so the stream fails and VIDEO_FAILURE is posted.
		offline.cameraId = "NV01A0000000C002";
		VView v = new VView(RuntimeEnvironment.getApplication(), handler, 640, 480, 73, 1, null, null);
		v.playVideo(offline);
		waitFor("the failure", () -> has(VView.VIDEO_FAILURE));
		// The thread is taken before stop so the test still holds it after stop.
		Field f = VView.class.getDeclaredField("audioReceiveThread");
		f.setAccessible(true);
		Thread audio = (Thread) f.get(v);
		v.stop();
		// Waits at most 2 s; a thread still alive after that fails the test.
		audio.join(2000);
		assertFalse(audio.isAlive());
	}

	@Test
	public void cameraPlayerShowsInViewTalksRecordsAndStops() throws Exception {
		VideoPlayView view = new VideoPlayView(RuntimeEnvironment.getApplication(), 640, 480, 73, CAMERA + ".png", CAMERA + "_ori.png");
		CameraPlayer player = play(view);
		PlayerControlInterf control = player.getPlayerController();
		Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		// draw erases shot each time, so a blank view gives one colour.
		waitFor("a picture", () -> colours(draw(view, shot)) > 8);
		int[] first = pixels(shot);
		waitFor("a moving picture", () -> !Arrays.equals(first, pixels(draw(view, shot))));

		int talked = talkFrames();
		control.startTalking();
		waitFor("talk frames", () -> talkFrames() > talked + 10);
		control.stopTalking();

		File mp4 = tmp.newFile("p.mp4");
		mp4.delete();
		control.setRecordPath(mp4.getPath(), new File(tmp.getRoot(), "p.264").getPath(), new File(tmp.getRoot(), "p.aac").getPath());
		control.startRecording();
		Thread.sleep(2000);
		control.stopRecording();
		// The mp4 is probed only after the end-of-compression status arrives.
		waitFor("the compressed recording", () -> has(CameraPlayer.STATUS_RECORDING_COMPRESS_END));
		assertRecorded(mp4, 2);

		control.stop();
		waitFor("the stop", () -> !player.isActive() && has(CameraPlayer.STATUS_STOPED));
		int[] last = pixels(draw(view, shot));
		// After the stop the view must show the same pixels half a second later.
		Thread.sleep(500);
		assertTrue(Arrays.equals(last, pixels(draw(view, shot))));
		// Each status the session should have posted from bind through recording.
		for (int s : new int[] { CameraPlayer.STATUS_BINDED, CameraPlayer.STATUS_CONNECT_START, CameraPlayer.STATUS_CONNECT_SUCC,
				CameraPlayer.STATUS_VIDEO_DECODED, CameraPlayer.STATUS_TALKING_START, CameraPlayer.STATUS_RECORDING_START })
			assertTrue("status " + s, has(s));
		assertTrue(messages.stream().anyMatch(m -> m.what == CameraPlayer.STATUS_FPS_CHANGE && (Integer) m.obj > 0));
		// The camera sends a sensor reading every two seconds, so one arrives during the test.
		assertTrue(messages.stream().anyMatch(m -> m.what == CameraPlayer.STATUS_SENSOR_UPDATE && m.obj instanceof SensorData));
	}

	@Test
	public void mainActivityPlayShowsMovingPictureThumbnailsAndSignal() throws Exception {
		MainActivity a = MainScreen.launchSignedIn("alice", "alice123");
		MainScreen.pick(MainScreen.list(a, R.id.main_mycam_listview), R.id.mycam_item_dname_id, "Front door");
		ImageView signal = (ImageView) a.findViewById(R.id.main_signal_iv);
		// The signal icon before playing; it must differ from full signal, checked after the wait.
		int before = shadowOf(signal.getDrawable()).getCreatedFromResId();
		a.findViewById(R.id.main_playbutton_iv).performClick();
		// VView is the first child of the first child of the play area.
		VView v = (VView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.main_playview_ll)).getChildAt(0)).getChildAt(0);
		File icon = new File(a.getFilesDir(), CAMERA + ".png"), ori = new File(a.getFilesDir(), CAMERA + "_ori.png");
		// Deleted so their existence later shows that this playback wrote them.
		icon.delete();
		ori.delete();
		Bitmap shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888);
		waitFor("a picture and its files", () -> colours(draw(v, shot)) > 8 && icon.exists() && ori.exists());
		int[] first = pixels(shot);
		waitFor("a moving picture", () -> !Arrays.equals(first, pixels(draw(v, shot))));
		waitFor("full signal", () -> shadowOf(signal.getDrawable()).getCreatedFromResId() == R.drawable.signal_level_4);
		assertTrue(before != R.drawable.signal_level_4);
		v.stop();

		// picked again after playing: its last picture and the list's thumbnail come from those files
		ListView mine = MainScreen.list(a, R.id.main_mycam_listview);
		MainScreen.pick(mine, R.id.mycam_item_dname_id, "Garage");
		MainScreen.pick(mine, R.id.mycam_item_dname_id, "Front door");
		ImageView last = (ImageView) a.findViewById(R.id.main_lastimage_iv);
		// The last picture's bitmap is decoded from the _ori file.
		assertEquals(ori.getPath(), shadowOf(((BitmapDrawable) last.getDrawable()).getBitmap()).getCreatedFromPath());
		ImageView thumb = (ImageView) mine.getAdapter().getView(0, null, mine).findViewById(R.id.mycam_item_camera_id);
		Bitmap scaled = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		// The thumbnail is a scaled copy whose source bitmap was decoded from the icon file.
		assertEquals(icon.getPath(), shadowOf(shadowOf(scaled).getCreatedFromBitmap()).getCreatedFromPath());
	}

	@Test
	public void cameraPlayerPlaysAgainAfterAStopAndEndsAtClose() throws Exception {
		VideoPlayView view = new VideoPlayView(RuntimeEnvironment.getApplication(), 640, 480, 73, CAMERA + ".png", CAMERA + "_ori.png");
		CameraPlayer player = play(view);
		Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		waitFor("a picture and sound", () -> colours(draw(view, shot)) > 8 && tracks.size() == 1);
		player.getPlayerController().stop();
		waitFor("the stop", () -> !player.isActive());

		int[] last = pixels(draw(view, shot));
		player.getPlayerController().play();
		waitFor("a new picture and sound", () -> !Arrays.equals(last, pixels(draw(view, shot))) && tracks.size() == 2);
		player.close();
		// close alone must end the audio read thread; stop is then called on the closed player.
		waitFor("the end of the audio loop", () -> !player.audioReadThread.isAlive());
		player.getPlayerController().stop();
	}

	/** A player of the camera, bound to the view and playing. */
	private CameraPlayer play(VideoPlayView view) {
		CameraPlayer player = new CameraPlayer();
		player.init(camera, new NVUserCredentials("alice", "alice123"), 1, null, null);
		// Bound before play so every status, from STATUS_BINDED on, reaches handler.
		player.bind(view, handler);
		player.getPlayerController().play();
		return player;
	}

	private boolean has(int what) {
		return messages.stream().anyMatch(m -> m.what == what);
	}

	private int talkFrames() {
		try {
			// Reads the camera's public talkFrames field through its own class.
			return standinCamera.getClass().getField("talkFrames").getInt(standinCamera);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bitmap draw(android.view.View view, Bitmap shot) {
		// Clears to transparent so nothing from the previous draw survives where the view paints
		// nothing.
		shot.eraseColor(0);
		view.draw(new Canvas(shot));
		return shot;
	}

	private static int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	/**
	 * Counts distinct ARGB values; a view that drew nothing gives 1, the erase colour.
	 */
	private static int colours(Bitmap b) {
		Set<Integer> set = new HashSet<Integer>();
		for (int p : pixels(b))
			set.add(p);
		return set.size();
	}

	/** Distinct RGB_565 values in a 320x240 picture. */
	private static int colours(byte[] rgb565) {
		Set<Integer> set = new HashSet<Integer>();
		// Reads each pixel low byte first: bytes 0x1F, 0x00 give 0x001F.
		for (int i = 0; i < 320 * 240 * 2; i += 2)
			set.add(rgb565[i] & 0xff | (rgb565[i + 1] & 0xff) << 8);
		return set.size();
	}

	/**
	 * Asserts the file holds video then audio, each lasting about the recorded time or up to a GOP more. The
	 * floor leaves room for the read thread's stamps, which run up to one read (about 0.4 s here) ahead of
	 * the unit handled, yet fails on a wrong rate, such as one from a span of 0.
	 */
	private static void assertRecorded(File f, double seconds) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration", "-of", "csv=p=0", f.getPath())
				.redirectErrorStream(true).start();
		// Error output is merged, so an ffprobe error changes the line count and fails the first
		// assert.
		String[] streams = new String(p.getInputStream().readAllBytes()).trim().split("\n");
		p.waitFor();
		// One "codec_type,duration" line per stream: video first, then audio.
		assertEquals(2, streams.length);
		for (int i = 0; i < 2; i++) {
			String[] s = streams[i].split(",");
			assertEquals(i == 0 ? "video" : "audio", s[0]);
			double d = Double.parseDouble(s[1]);
			// For 2 s the duration must lie strictly between 1 and 3.5.
			assertTrue(streams[i], d > seconds / 2 && d < seconds + 1.5);
		}
	}
}
