/*
 * Drives NetViewStream and the link classes under it, first against the camera and server that
 * StandIns starts once for the class, then against FakeCamera and hand-made packets. The live,
 * replay, talk and Wi-Fi tests open real links and read what comes out of read, readAudioFrame or
 * a VideoFilterSink; they check the camera's side through camera() and awaitCamera(). The other
 * tests use started() to skip connecting: it hands NetViewStream a FakeCamera as its data channel,
 * forces the connect mode by reflection, and lets the fake answer the channel listing and
 * selection. The lowest-level tests feed bytes straight into onDataReceived, dataSunk or a
 * socket's input.
 */
package com.belvenix.net.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.business.CameraProtocol;
import com.belvenix.business.ProtocolPacket;
import com.belvenix.business.VideoTime;
import com.belvenix.business.WifiInfo;
import com.belvenix.net.Const;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.sensor.data.SensorData;
import com.belvenix.util.common.NetviewType;
import com.belvenix.video.FramePacket;
import com.belvenix.video.VideoFrame;
import com.belvenix.video.filter.VideoFilterSink;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIns;

public class NetViewStreamTest {
	private static final String C001 = "NV01A0000000C001";
	/**
	 * The bytes each test expects at the start of the video: an H.264 start code followed by an
	 * SPS header byte.
	 */
	private static final byte[] SPS = { 0, 0, 0, 1, 0x67 };
	/** A live channel with audio, 320 wide. */
	private static final int[] LIVE_AV = { 2, 320, 256, 3 };

	@BeforeClass
	public static void startStandIns() throws Exception {
		// startAll runs once for the class and nothing resets the data between tests, so a test
		// that changes camera state, like the Wi-Fi one, restores it itself.
		StandIns.startAll();
		JSONObject data = StandIns.load();
		RequestMaker.setDefaultServer(data.getString("host"), data.getJSONObject("ports").getInt("server"));
	}

	@Test(timeout = 60000)
	public void liveOverTcpLanGivesH264AndAac() throws Exception {
		NetViewStream s = new NetViewStream(C001, "alice", "alice123");
		try {
			// Connect mode 0 is the TCP LAN link, and the 320 wide channel is the live one with
			// audio.
			assertEquals(0, s.getConnectMode());
			assertTrue(s.selectedChannel.isLive());
			assertEquals(320, s.channelWidth);
			// read() returns the video stream a byte at a time, so the first five bytes must be
			// the SPS start.
			assertArrayEquals(SPS, read(s, SPS.length));
			assertAdts(audioFrame(s));
		} finally {
			s.close();
		}
	}

	@Test(timeout = 60000)
	public void replayOpensTheReplayChannelFromItsStartTime() throws Exception {
		VideoTime start = new VideoTime();
		start.setYear(2024);
		start.setMonth(5);
		start.setDay(1);
		start.setHour(10);
		start.setMinute(20);
		start.setSecond(33);
		// Task type 2 asks for replay from start; the second VideoTime is left empty.
		NetViewStream s = new NetViewStream(C001, "alice", "alice123", 2, start, new VideoTime());
		try {
			assertTrue(s.selectedChannel.isReplay());
			// The camera records the start it was asked for; month 5 arrives as 05, so VideoTime
			// months count from 1.
			awaitCamera("lastReplayStart", "2024-05-01 10:20:33");
			assertArrayEquals(SPS, read(s, SPS.length));
		} finally {
			s.close();
		}
	}

	@Test(timeout = 60000)
	public void liveOverNatUdpAndOverTransfer() throws Exception {
		for (int mask : new int[] { 2, 4 }) {
			Sink sink = new Sink();
			// The mask is set between construction and start() so that it decides which link
			// start() opens.
			NetViewStream s = new NetViewStream(C001, "alice", "alice123", 1, sink);
			s.channelUMask = (byte) mask;
			s.start();
			try {
				// Mask 2 gives connect mode 1, the NAT UDP link, and mask 4 gives mode 2, the
				// transfer link.
				assertEquals(mask == 2 ? 1 : 2, s.getConnectMode());
				assertTrue(s.selectedChannel.isLive());
				VideoFrame key = null;
				FramePacket audio = null;
				// Frames arrive in any order, so the loop polls until it holds both a key frame
				// and an audio packet, failing after 10 s of silence.
				while (key == null || audio == null) {
					Object o = sink.got.poll(10, TimeUnit.SECONDS);
					if (o == null)
						fail("nothing from the camera over mask " + mask);
					if (o instanceof VideoFrame && ((VideoFrame) o).isKeyFrame())
						key = (VideoFrame) o;
					else if (o instanceof FramePacket)
						audio = (FramePacket) o;
				}
				// videoFrameToBytes turns the frame back into bytes, whose start must match the
				// TCP case.
				assertArrayEquals(SPS, Arrays.copyOf(NetViewStream.videoFrameToBytes(key), SPS.length));
				assertAdts(audio.getData());
			} finally {
				s.close();
			}
		}
	}

	@Test(timeout = 60000)
	public void talkPtzMotorAndSensorReachTheirEnds() throws Exception {
		BlockingQueue<Object> readings = new LinkedBlockingQueue<Object>();
		// The last argument receives sensor readings; here it only queues them for the poll below.
		NetViewStream s = new NetViewStream(C001, "alice", "alice123", 1, new VideoTime(), new VideoTime(), readings::add);
		try {
			SensorData sd = (SensorData) readings.poll(5, TimeUnit.SECONDS);
			// C001's local setting alerts outside 18-26 degrees and 35-65 %.
			assertTrue(sd.getTemperature() > 18 && sd.getTemperature() < 26);
			assertTrue(sd.getHumidity() > 35 && sd.getHumidity() < 65);

			// Reading the talk counter first lets the check below wait for exactly one more frame,
			// whatever earlier tests sent.
			int talk = (Integer) camera("talkFrames");
			byte[] aac = audioFrame(s);
			s.sendAudioFrame(aac, aac.length);
			// The camera keeps each command's values as an int array, which camera() turns into
			// text, so the expected values below are strings.
			assertTrue(s.sendPTZCmd(true, 5, false, 7));
			assertTrue(s.sendMoto1Cmd(CameraProtocol.MOTO1_ORIENTATION_RIGHT, 2));
			awaitCamera("talkFrames", talk + 1);
			awaitCamera("lastPtz", "[1, 5, 4, 7]");
			awaitCamera("lastMoto", "[3, 2]");
		} finally {
			s.close();
		}
		// After close the PTZ command can no longer be sent and reports false.
		assertFalse(s.sendPTZCmd(true, 5, false, 7));
	}

	@Test(timeout = 60000)
	public void wifiListAndConfigure() throws Exception {
		// Opened for Wi-Fi configuration rather than video.
		NetViewStream s = new NetViewStream(C001, "alice", "alice123", Const.TASK_TYPE_CONFIG_WIFI);
		try {
			assertEquals("[HomeNet WPA2 80 true, Guest NONE 40 false]", wifi(s));
			assertTrue(s.configWifiInfo("Guest", ""));
			// Switching to Guest with an empty password moves the connected flag from HomeNet to
			// Guest.
			assertEquals("[HomeNet WPA2 80 false, Guest NONE 40 true]", wifi(s));
		} finally {
			// Restoring HomeNet in finally keeps the camera's state for later tests, since the
			// class never resets the data.
			s.configWifiInfo("HomeNet", "homenet-pw");
			s.close();
		}
	}

	@Test(timeout = 60000)
	public void channelChoicePerConnectMode() throws Exception {
		// Live video only, live with audio, replay with audio, replay video only.
		byte[] channels = channels(new int[] { 1, 640, 512, 0 }, LIVE_AV, new int[] { 3, 640, 512, 5 }, new int[] { 4, 320, 256, 2 });

		// Over TCP the widest channel, over the other links the narrowest.
		int[][] cases = { // connect mode, task type, channel chosen, avMode
				{ 0, 1, 1, 2 }, { 1, 1, 2, 1 }, { 0, 2, 3, 1 }, { 1, 2, 4, 2 } };
		// The channels are 1, 640 wide live video; 2, 320 live with audio; 3, 640 replay with
		// audio; and 4, 320 replay video. Each case uses a fresh fake so its recorded selection is
		// its own, and in these cases avMode is 2 for the video-only channels and 1 for those with
		// audio.
		for (int[] c : cases) {
			FakeCamera cam = new FakeCamera(channels, 0);
			NetViewStream s = started(cam, c[0], c[1]);
			assertEquals(c[2], s.selectedChannel.getId());
			// cam.selected is the channel id carried by the select command, so the stream asked
			// the camera for the channel it reports.
			assertEquals(c[2], cam.selected);
			assertEquals(c[3], s.getAvMode());
		}
		// A live link over transfer asks nothing: the camera sends its channels unasked.
		FakeCamera cam = new FakeCamera(channels, 0);
		// started() sets unasked for mode 2 with task 1, so the fake's start() delivers the list
		// and commands stays empty.
		NetViewStream s = started(cam, 2, 1);
		assertEquals(2, s.selectedChannel.getId());
		assertEquals(new ArrayList<Integer>(), cam.commands);
	}

	@Test(timeout = 60000)
	public void anAnswerComingAtOnceIsNotLost() throws Exception {
		FakeCamera cam = new FakeCamera(channels(LIVE_AV), 0);
		// With no delay the fake answers inside send(), before the stream can start waiting, which
		// checks that the answer is kept rather than missed.
		cam.delay = 0;
		assertEquals(2, started(cam, 0, 1).selectedChannel.getId());
	}

	@Test(timeout = 60000)
	public void failedSelectClosesTheLink() throws Exception {
		// Refused, no live channel at all, and no answer within 10 s.
		FakeCamera[] cams = { new FakeCamera(channels(LIVE_AV), 1), new FakeCamera(channels(), 0),
				new FakeCamera(channels(LIVE_AV), null) };
		// The fakes answer the select with status 1, offer an empty channel list, or never answer
		// because status is null.
		for (FakeCamera cam : cams) {
			try {
				started(cam, 0, 1);
				fail("select did not fail");
			} catch (NetViewException e) {
				// Whichever way select fails, the stream throws NetViewException and has called
				// disconnect() on the channel.
				assertTrue(cam.disconnected);
			}
		}
	}

	@Test(timeout = 60000)
	public void packetsMakeFramesDespiteFragmentsAndBadPackets() throws Exception {
		FakeCamera cam = new FakeCamera(channels(LIVE_AV), 0);
		NetViewStream s = started(cam, 0, 1);

		// Frame 0 loses a fragment; frame 1 comes in three, out of order and one twice; frame 2 whole.
		s.onDataReceived(av(4, 0, 2, 0, "lost"), cam);
		// Parts are joined by part number with the repeated A ignored, so frame 1 becomes ABC;
		// frame 0 never gets its second part and never completes.
		s.onDataReceived(av(4, 1, 3, 2, "C"), cam);
		s.onDataReceived(av(4, 1, 3, 0, "A"), cam);
		s.onDataReceived(av(4, 1, 3, 0, "A"), cam);
		// Three bytes cannot hold a packet head; the stream must skip them and keep going.
		s.onDataReceived(new byte[] { 4, 0, 0 }, cam); // shorter than its head
		s.onDataReceived(av(4, 1, 3, 1, "B"), cam);
		s.onDataReceived(av(4, 2, 0, 0, "D"), cam);
		// Frame 3 with a byte more than its length field says: dropped.
		byte[] corrupt = av(4, 3, 0, 0, "X");
		s.onDataReceived(Arrays.copyOf(corrupt, corrupt.length + 1), cam);
		// Only frames 1 and 2 come out, as ABC then D, leaving the queue empty.
		assertEquals("ABCD", new String(read(s, 4)));
		assertTrue(s.videoFrames.isEmpty());
		// With nothing queued, a read waiting for frames ends when another thread closes the stream.
		new Thread(() -> {
			try {
				Thread.sleep(200);
				s.close();
			} catch (Exception e) {
			}
		}).start();
		// read() blocks while the queue is empty; the close from the other thread after 200 ms
		// must wake it with -1 instead of leaving it to the test timeout.
		assertEquals(-1, s.read());
	}

	@Test(timeout = 60000)
	public void channelStopsAndStartsAgainAfterAnError() throws Exception {
		// A link whose first receive fails, then gives a byte every 10 ms.
		AtomicInteger recvs = new AtomicInteger();
		// recvs counts every call, including the failing first one, and is what the checks below
		// watch.
		NetViewSocket link = new NetViewSocket() {
			public boolean connect(String id) {
				return true;
			}

			public int send(byte[] buff) {
				return buff.length;
			}

			public int recv(byte[] buff) {
				if (recvs.getAndIncrement() == 0)
					return -1;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				return 1;
			}

			public void close() {
			}
		};
		TransportChannel ch = new TransportChannel(link, "", 0, C001, "alice") {
		};
		ch.start();
		// The first failed receive ends the channel, which clears isActive.
		while (ch.isActive())
			Thread.sleep(10);
		Thread.sleep(100); // the receive thread ends just after it clears the flag
		// Starting again must open a new receive loop; the test waits up to 5 s for at least five
		// receives in all.
		ch.start();
		for (long end = System.currentTimeMillis() + 5000; recvs.get() < 5 && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertTrue(ch.isActive());
		ch.stop();
		Thread.sleep(100);
		// After stop and a 100 ms settle, the count must stay the same for another 200 ms, showing
		// the receive thread really ended.
		int stopped = recvs.get();
		Thread.sleep(200);
		assertEquals(stopped, recvs.get());
	}

	@Test(timeout = 60000)
	public void socketsEndAtAPacketCutShortAndCloseUnconnected() throws Exception {
		// A type-41 head for 10 bytes, then 4 of them and the end of the stream.
		byte[] cut = Arrays.copyOf(new NetviewPacket(41, new byte[10]).getAllBytes(), 20);
		// With 20 bytes kept, the head takes 16 of them and only 4 of the 10 body bytes remain.
		NetViewSocket[] links = { new NetviewTcplanSocket("alice", "alice123", "", 0, 1), new NetviewTcptraSocket("alice", "alice123", "", 0, 1) };
		for (NetViewSocket link : links) {
			// close() first leaves the socket unconnected; its input is then swapped by reflection
			// for the cut bytes, and recv must report -1 rather than a partial packet.
			link.close();
			set(link, "in", new ByteArrayInputStream(cut));
			assertEquals(-1, link.recv(new byte[64]));
		}
	}

	@Test(timeout = 60000)
	public void natTraversalAnswersAPeerProbeThatComesBeforeItsAck() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		DatagramSocket peer = new DatagramSocket(0, loopback);
		DatagramSocket app = new DatagramSocket(0, loopback);
		// The UDP socket, camera address, camera port and session id are set by reflection, so
		// traversal runs against the local peer with no server.
		NetviewUdpnatSocket link = new NetviewUdpnatSocket("alice", "alice123", "", 0, 0, 1);
		set(link, "udpSocket", app);
		set(link, "camIp", loopback.getHostAddress());
		set(link, "camPort", peer.getLocalPort());
		set(link, "sid", 7);
		new Thread(() -> {
			try {
				// The peer waits for the app's first datagram, then sends a type 29 packet and
				// then a type 30 packet, each with session id 7 as its body; tryUdpnatTravel must
				// succeed with them in that order.
				peer.receive(new DatagramPacket(new byte[528], 528));
				for (int type : new int[] { 29, 30 }) {
					byte[] b = new NetviewPacket(type, NetviewType.int2byte(7)).getAllBytes();
					peer.send(new DatagramPacket(b, b.length, app.getLocalSocketAddress()));
				}
			} catch (IOException e) {
			}
		}).start();
		try {
			assertTrue(link.tryUdpnatTravel());
		} finally {
			peer.close();
			app.close();
		}
	}

	@Test
	public void fullQueueDropsTheFramesBeforeKeyFrames() throws Exception {
		// This stream is only fed through dataSunk, which fills its videoFrames queue directly.
		NetViewStream s = new NetViewStream();
		// Key frames are 1, 11, 21, 31, 41 and 51, and all 51 frames are queued without loss.
		for (int i = 1; i <= 51; i++)
			s.dataSunk(new VideoFrame(i, i % 10 == 1, 1));
		assertEquals(51, s.videoFrames.size());
		// Frame 52 overflows the queue: the frames just before key frames, 10, 20, 30, 40 and 50,
		// are dropped, leaving 47 queued with every other id present, 52 included.
		s.dataSunk(new VideoFrame(52, false, 1));
		for (int i = 1; i <= 52; i++)
			assertEquals("frame " + i, i % 10 != 0, s.videoFrames.containsKey(i));

		// Without key frames the newest queued frame goes.
		s = new NetViewStream();
		for (int i = 1; i <= 51; i++)
			s.dataSunk(new VideoFrame(i, false, 1));
		// With no key frames, adding 52 drops 51, the newest frame already queued, and 52 takes
		// its place, so the size stays 51.
		s.dataSunk(new VideoFrame(52, false, 1));
		assertEquals(51, s.videoFrames.size());
		assertFalse(s.videoFrames.containsKey(51));
	}

	/** Collects what the pipeline finishes. */
	static class Sink implements VideoFilterSink {
		/**
		 * Unbounded, so the test thread can poll it with a timeout while the pipeline keeps
		 * adding.
		 */
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

		public void dataSunk(Object o) {
			got.add(o);
		}

		/**
		 * Errors are ignored; a test that gets nothing fails on its own poll timeout.
		 */
		public void exceptionCaught(Object obj, Throwable t) {
		}
	}

	/**
	 * A data channel with no link under it that answers as a camera, delay ms later (0: before send
	 * returns): 16 with its channels, 18 with the status given (null: never), and sends its channels
	 * unasked over transfer.
	 */
	static class FakeCamera extends TransportChannel {
		final byte[] channels;
		final Integer status;
		final List<Integer> commands = new ArrayList<Integer>();
		/**
		 * Set by started() before start(), since answers go to this stream's onDataReceived.
		 */
		NetViewStream stream;
		/**
		 * True only for a live task in connect mode 2, where the list comes without being asked.
		 */
		boolean unasked;
		int delay = 200;
		/**
		 * Stays -1 until a select command arrives.
		 */
		int selected = -1;
		boolean disconnected;

		FakeCamera(byte[] channels, Integer status) {
			super(null, "", 0, C001, "alice");
			this.channels = channels;
			this.status = status;
		}

		@Override
		public void start() {
			if (unasked)
				answer(16, channels);
		}

		@Override
		public void disconnect() {
			disconnected = true;
		}

		@Override
		public void send(byte[] data) {
			// Byte 5 of a command holds its type, and for a select (18) byte 6 holds the channel
			// id; every type is logged in commands.
			commands.add((int) data[5]);
			if (data[5] == 16)
				answer(16, channels);
			else if (data[5] == 18 && status != null) {
				selected = data[6];
				answer(18, new byte[] { status.byteValue() });
			}
		}

		void answer(int cmd, byte[] body) {
			// Delay 0 answers on the caller's thread before send returns; otherwise a new thread
			// answers after delay ms.
			if (delay == 0) {
				stream.onDataReceived(CameraProtocol.getCameraCommand(cmd, body), this);
				return;
			}
			new Thread(() -> {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
				stream.onDataReceived(CameraProtocol.getCameraCommand(cmd, body), this);
			}).start();
		}
	}

	private static void set(Object o, String field, Object value) throws Exception {
		// getDeclaredField looks only in the object's own class, so the field must be declared
		// there, not inherited.
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** A stream started on the fake camera as if it had connected in the given mode. */
	private static NetViewStream started(FakeCamera cam, int connectMode, int taskType) throws Exception {
		// The override replaces the real connection with the fake, so start() goes straight to
		// listing and selecting channels.
		NetViewStream s = new NetViewStream() {
			@Override
			protected TransportChannel connectToDataChannel() {
				return cam;
			}
		};
		// The stream is passed as its own sink, so finished frames go into its own queues where
		// read() finds them.
		s.init(C001, "alice", "alice123", taskType, s, new VideoTime(), new VideoTime(), null);
		Field mode = NetViewStream.class.getDeclaredField("connectMode");
		mode.setAccessible(true);
		// connectMode is private, so it is set by reflection, and it must be in place before
		// start().
		mode.setInt(s, connectMode);
		cam.stream = s;
		// unasked must be set before start(), because the fake's start() sends the list at once
		// when it is true.
		cam.unasked = connectMode == 2 && taskType == 1;
		s.start();
		return s;
	}

	/** Channels {id, width, bitrate, type} in CameraProtocol.readChannelInfo's layout, 15 fps, 4:3. */
	private static byte[] channels(int[]... chs) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// Layout: a count byte, then for each channel its id, 15 fps, width, height, bitrate and
		// type.
		out.writeByte(chs.length);
		for (int[] c : chs) {
			out.writeByte(c[0]);
			out.writeByte(15);
			out.writeShort(c[1]);
			// Height is three quarters of the width, e.g. 320 gives 240.
			out.writeShort(c[1] * 3 / 4);
			out.writeInt(c[2]);
			out.writeByte(c[3]);
			// Types other than 0 and 3 carry one more int and two longs; types 3 and up carry five
			// more ints, so LIVE_AV, type 3, gets only the five ints.
			if (c[3] != 0 && c[3] != 3) {
				out.writeInt(3600);
				out.writeLong(0);
				out.writeLong(3600000);
			}
			if (c[3] >= 3) {
				for (int v : new int[] { 27, 16000, 16, 0, 86018 })
					out.writeInt(v);
			}
		}
		return b.toByteArray();
	}

	/** One audio or video packet in AudioProtocol's layout; parts 0 is unfragmented, frame 1 a key frame. */
	private static byte[] av(int type, int index, int parts, int part, String data) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(1);
		// Flag 2 marks frame 1 as a key frame and flag 4 marks a fragmented packet.
		out.writeByte((index == 1 ? 2 : 0) | (parts > 0 ? 4 : 0));
		// A sequence number of index × 10 + part, e.g. frame 1 part 2 gives 12.
		out.writeInt(index * 10 + part);
		out.write(NetviewType.int2byte(index));
		// Only fragmented packets carry the part count and part number.
		if (parts > 0) {
			out.writeShort(parts);
			out.writeShort(part);
		}
		out.writeBytes(data);
		// Wrapped in a ProtocolPacket of the given type, whose bytes are what a link would
		// deliver.
		ProtocolPacket p = new ProtocolPacket();
		p.setType(type);
		p.setPayload(b.toByteArray());
		return p.getData();
	}

	private static byte[] read(NetViewStream s, int n) throws Exception {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) s.read();
		return b;
	}

	private static byte[] audioFrame(NetViewStream s) throws InterruptedException {
		byte[] buf = new byte[4096];
		int n;
		// readAudioFrame returns 0 or less until a frame is queued, so this polls every 10 ms,
		// with the test timeout bounding the wait.
		while ((n = s.readAudioFrame(buf)) <= 0)
			Thread.sleep(10);
		return Arrays.copyOf(buf, n);
	}

	private static void assertAdts(byte[] frame) {
		// An ADTS AAC header: the first 12 bits must be the 0xFFF sync word, and the 13-bit frame
		// length spread over bytes 3 to 5 must equal the frame's size.
		assertEquals(0xfff, (frame[0] & 0xff) << 4 | (frame[1] & 0xf0) >> 4);
		assertEquals(frame.length, (frame[3] & 3) << 11 | (frame[4] & 0xff) << 3 | (frame[5] & 0xff) >> 5);
	}

	private static String wifi(NetViewStream s) {
		List<String> l = new ArrayList<String>();
		for (WifiInfo w : s.getWifiInfoList())
			l.add(w.getSsid() + " " + w.getSecurity() + " " + w.getSignal() + " " + w.isConnected());
		return l.toString();
	}

	/** A public field of the stand-in camera, whatever class loader made it; int arrays as text. */
	private static Object camera(String field) throws Exception {
		// System properties are shared by every class loader, so the camera object is found there
		// and read reflectively instead of cast.
		Object cam = System.getProperties().get("standin.camera." + C001);
		Object v = cam.getClass().getField(field).get(cam);
		// Turns int arrays into text like [3, 2], so equals() compares their contents.
		return v instanceof int[] ? Arrays.toString((int[]) v) : v;
	}

	private static void awaitCamera(String field, Object want) throws Exception {
		// Polls every 20 ms for up to 5 s, then asserts, so a miss fails with both values shown.
		for (long end = System.currentTimeMillis() + 5000; !want.equals(camera(field)) && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertEquals(want, camera(field));
	}
}
