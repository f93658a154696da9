// Stand-in camera (a device): answers the app's commands on the links StandIns hands it and streams a test picture and tone, live and replay.
package standin;

import com.belvenix.business.CameraProtocol;
import com.belvenix.business.Protocol;
import com.belvenix.business.ProtocolPacket;
import com.belvenix.net.Const;
import com.belvenix.util.common.NetviewType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers commands 16, 18, 48 and 49, takes PTZ (80), motor (81) and talk audio, sends a sensor
 * reading every two seconds and streams TestClip on the channel selected. Channel 1 is live and
 * channel 2 replay, both 320x240 at 15 fps with 16 kHz mono AAC. System property
 * "standin.camera.<id>" holds each camera, whatever class loader made it; its public fields are
 * what tests observe.
 */
public class Camera {
	static final int LIVE = 1, REPLAY = 2;
	/** Most frame bytes in one packet. */
	private static final int PACKET_DATA = 1200;
	/** How far back the camera keeps recordings, in seconds. */
	private static final int KEPT = 7 * 24 * 3600;
	private final TestClip clip = TestClip.get();
	private final Map<CameraSession, Link> links = new ConcurrentHashMap<CameraSession, Link>();
	private final JSONArray wifi;
	/** The middle of the alert range of the local setting: tenths of a degree, percent. */
	private final int temperature, humidity;
	/** The last PTZ command (its four ints) and motor command (its two ints) taken. */
	public volatile int[] lastPtz, lastMoto;
	/** Talk audio frames (ADTS) taken. */
	public volatile int talkFrames;
	/** The start time of the last replay selected, as "yyyy-MM-dd HH:mm:ss". */
	public volatile String lastReplayStart;

	public Camera(JSONObject entry) {
		try {
			wifi = new JSONArray(entry.getJSONArray("wifi").toString());
			JSONObject local = new JSONObject(entry.getJSONObject("setting").getString("local"));
			temperature = (local.getInt("min_t") + local.getInt("max_t")) * 5;
			humidity = (local.getInt("min_h") + local.getInt("max_h")) / 2;
			System.getProperties().put("standin.camera." + entry.getString("id"), this);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void open(CameraSession session) {
		Link link = new Link(session);
		links.put(session, link);
		StandIns.daemon(link);
	}

	public void onMessage(CameraSession session, byte[] message) {
		try {
			ProtocolPacket p = Protocol.readPacket(message);
			byte[] b = p.getPayload();
			if (p.getType() == 5 && b.length > 11 && (b[10] & 0xff) == 0xff && (b[11] & 0xf0) == 0xf0)
				talkFrames++;
			else if (p.getType() == 2)
				command(session, b[0], new DataInputStream(new ByteArrayInputStream(b, 1, b.length - 1)));
		} catch (Exception e) {
			byte[] msg = e.toString().getBytes(StandardCharsets.UTF_8);
			byte[] b = new byte[4 + msg.length];
			b[3] = 1;
			System.arraycopy(msg, 0, b, 4, msg.length);
			session.send(packet(3, b));
		}
	}

	public void onClose(CameraSession session) {
		links.remove(session);
	}

	private void command(CameraSession s, int cmd, DataInputStream in) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		if (cmd == Const.CPT_VIDEO_INFO) {
			channelInfo(out);
		} else if (cmd == Const.CPT_VIDEO_SELECT) {
			out.writeByte(links.get(s).select(in) ? 0 : 1);
		} else if (cmd == 48) {
			synchronized (wifi) {
				out.writeByte(wifi.length());
				for (int i = 0; i < wifi.length(); i++) {
					JSONObject w = wifi.getJSONObject(i);
					writeString(out, w.getString("ssid"));
					writeString(out, w.getString("security"));
					out.writeByte(w.getInt("signal"));
					out.writeBoolean(w.getBoolean("connected"));
				}
			}
		} else if (cmd == 49) {
			String ssid = new String(in.readNBytes(in.readShort()), StandardCharsets.ISO_8859_1);
			synchronized (wifi) {
				for (int i = 0; i < wifi.length(); i++)
					wifi.getJSONObject(i).put("connected", wifi.getJSONObject(i).getString("ssid").equals(ssid));
			}
			return;
		} else if (cmd == 80 || cmd == 81) {
			int[] v = new int[cmd == 80 ? 4 : 2];
			byte[] b = new byte[4];
			for (int i = 0; i < v.length; i++) {
				in.readFully(b);
				v[i] = NetviewType.byte2int(b);
			}
			if (cmd == 80)
				lastPtz = v;
			else
				lastMoto = v;
			return;
		} else {
			throw new IOException("unsupported command " + cmd);
		}
		s.send(CameraProtocol.getCameraCommand(cmd, baos.toByteArray()));
	}

	/** CameraProtocol.readChannelInfo's layout; codec ids are FFmpeg's (H.264, AAC). */
	private void channelInfo(DataOutputStream out) throws IOException {
		out.writeByte(2);
		for (int id = LIVE; id <= REPLAY; id++) {
			out.writeByte(id);
			out.writeByte(TestClip.FPS);
			out.writeShort(TestClip.WIDTH);
			out.writeShort(TestClip.HEIGHT);
			out.writeInt(clip.kbps);
			out.writeByte(id == LIVE ? 3 : 5);
			if (id == REPLAY) {
				long now = System.currentTimeMillis();
				out.writeInt(KEPT);
				out.writeLong(now - KEPT * 1000L);
				out.writeLong(now);
			}
			out.writeInt(27);
			out.writeInt(TestClip.RATE);
			out.writeInt(16);
			out.writeInt(0);
			out.writeInt(86018);
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeShort(s.length());
		out.writeBytes(s);
	}

	private static byte[] packet(int type, byte[] payload) {
		ProtocolPacket p = new ProtocolPacket();
		p.setType(type);
		p.setPayload(payload);
		try {
			return p.getData();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One link: its sensor readings and, once a channel is selected, its stream. */
	private class Link implements Runnable {
		final CameraSession s;
		int channel, firstFrame, firstAudio, frames, audios, seq;
		long started;

		Link(CameraSession s) {
			this.s = s;
		}

		/** Command 18: the channel id, then the start and end times (replay from the start). */
		boolean select(DataInputStream in) throws IOException {
			int id = in.readByte();
			if (id != LIVE && id != REPLAY)
				return false;
			int from = 0;
			if (id == REPLAY) {
				int y = in.readShort(), mo = in.readByte(), d = in.readByte(), h = in.readByte(), mi = in.readByte(), se = in.readByte();
				lastReplayStart = String.format("%04d-%02d-%02d %02d:%02d:%02d", y, mo, d, h, mi, se);
				// The recording loops the clip: the start time's place in the loop, from its key frame.
				from = clip.keyFrameAt(((h * 60 + mi) * 60 + se) * TestClip.FPS);
			}
			start(id, from);
			return true;
		}

		synchronized void start(int id, int from) {
			channel = id;
			firstFrame = from;
			firstAudio = from * TestClip.RATE / TestClip.AAC_SAMPLES / TestClip.FPS;
			frames = 0;
			audios = 0;
			started = System.currentTimeMillis();
		}

		public void run() {
			// Over transfer a live link selects nothing: send the channel info a few times and stream live.
			boolean unasked = s.connectMode() == Const.CONNECT_MODE_TCPTRAN && s.taskType() == Const.TASK_TYPE_LIVING;
			if (unasked)
				start(LIVE, 0);
			try {
				for (long tick = 0, next = 0; s.isOpen(); Thread.sleep(5)) {
					long now = System.currentTimeMillis();
					if (now >= next) {
						if (unasked && tick < 6) {
							ByteArrayOutputStream b = new ByteArrayOutputStream();
							channelInfo(new DataOutputStream(b));
							s.send(CameraProtocol.getCameraCommand(Const.CPT_VIDEO_INFO, b.toByteArray()));
						}
						if (tick % 4 == 0) {
							int t = temperature + (int) (tick / 4 % 5) - 2, h = humidity + (int) (tick / 4 % 3) - 1;
							s.send(packet(8, new byte[] { (byte) (t >> 8), (byte) t, (byte) h }));
						}
						tick++;
						next = now + 500;
					}
					stream(now);
				}
			} catch (InterruptedException | IOException e) {
			}
		}

		/** Sends every frame due by now, each numbered with its time in milliseconds from the start, as the app's recorder reads it. */
		synchronized void stream(long now) throws IOException {
			if (channel == 0)
				return;
			long ms = now - started;
			for (; frames * 1000L <= ms * TestClip.FPS; frames++) {
				int f = (firstFrame + frames) % clip.video.size();
				send(Const.NPT_VIDEO_DATA, (int) (frames * 1000L / TestClip.FPS), clip.key.get(f), clip.video.get(f));
			}
			for (; audios * 1000L * TestClip.AAC_SAMPLES <= ms * TestClip.RATE; audios++)
				send(Const.NPT_AUDIO_DATA, (int) (audios * 1000L * TestClip.AAC_SAMPLES / TestClip.RATE), false, clip.audio.get((firstAudio + audios) % clip.audio.size()));
		}

		/** AudioProtocol's layout, in packets of at most PACKET_DATA frame bytes. */
		void send(int type, int index, boolean key, byte[] data) throws IOException {
			int parts = (data.length + PACKET_DATA - 1) / PACKET_DATA;
			for (int i = 0; i < parts; i++) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(b);
				out.writeByte(channel);
				out.writeByte((key ? 2 : 0) | (parts > 1 ? 4 : 0));
				out.writeInt(seq++);
				out.write(NetviewType.int2byte(index));
				if (parts > 1) {
					out.writeShort(parts);
					out.writeShort(i);
				}
				out.write(data, i * PACKET_DATA, Math.min(PACKET_DATA, data.length - i * PACKET_DATA));
				s.send(packet(type, b.toByteArray()));
			}
		}
	}
}
