// The stand-in camera's test clip: a test picture (H.264) and a tone (AAC), made once with Debian's ffmpeg program and looped by standin.Camera.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TestClip {
	static final int WIDTH = 320, HEIGHT = 240, FPS = 15, SECONDS = 4, RATE = 16000;
	/** Samples in one AAC frame. */
	static final int AAC_SAMPLES = 1024;
	private static final byte[] START_CODE = { 0, 0, 0, 1 };
	private static TestClip clip;
	/** One access unit per frame: Annex-B, 4-byte start codes, SPS and PPS before each IDR. */
	final List<byte[]> video = new ArrayList<byte[]>();
	final List<Boolean> key = new ArrayList<Boolean>();
	/** One ADTS frame each. */
	final List<byte[]> audio = new ArrayList<byte[]>();
	int kbps;

	static synchronized TestClip get() {
		if (clip == null) {
			try {
				clip = new TestClip();
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException("no test clip", e);
			}
		}
		return clip;
	}

	private TestClip() throws IOException, InterruptedException {
		File dir = Files.createTempDirectory("standin-clip").toFile();
		File v = new File(dir, "v.h264"), a = new File(dir, "a.aac"), log = new File(dir, "log");
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
				"-f", "lavfi", "-i", "testsrc=size=" + WIDTH + "x" + HEIGHT + ":rate=" + FPS,
				"-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + RATE,
				"-t", "" + SECONDS, "-map", "0:v", "-c:v", "libx264", "-profile:v", "baseline", "-g", "" + FPS,
				"-pix_fmt", "yuv420p", "-f", "h264", v.getPath(),
				"-t", "" + SECONDS, "-map", "1:a", "-c:a", "aac", "-ac", "1", "-f", "adts", a.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		if (p.waitFor() != 0)
			throw new IOException("ffmpeg: " + new String(Files.readAllBytes(log.toPath())));
		byte[] h264 = Files.readAllBytes(v.toPath());
		cutVideo(h264);
		cutAudio(Files.readAllBytes(a.toPath()));
		kbps = h264.length * 8 / SECONDS / 1000;
		for (File f : new File[] { v, a, log, dir })
			f.delete();
	}

	/** Each NAL unit again behind a 4-byte start code; a frame ends with its slice. */
	private void cutVideo(byte[] d) {
		List<Integer> nals = new ArrayList<Integer>();
		for (int i = 2; i < d.length; i++)
			if (d[i] == 1 && d[i - 1] == 0 && d[i - 2] == 0)
				nals.add(i + 1);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean idr = false;
		for (int n = 0; n < nals.size(); n++) {
			int s = nals.get(n), e = n + 1 < nals.size() ? nals.get(n + 1) - 3 : d.length;
			while (e > s && d[e - 1] == 0)
				e--;
			frame.write(START_CODE, 0, 4);
			frame.write(d, s, e - s);
			int type = d[s] & 0x1f;
			idr |= type == 5;
			if (type == 1 || type == 5) {
				video.add(frame.toByteArray());
				key.add(idr);
				frame.reset();
				idr = false;
			}
		}
	}

	private void cutAudio(byte[] d) {
		for (int i = 0; i + 7 <= d.length;) {
			int len = (d[i + 3] & 3) << 11 | (d[i + 4] & 0xff) << 3 | (d[i + 5] & 0xff) >> 5;
			audio.add(Arrays.copyOfRange(d, i, i + len));
			i += len;
		}
	}

	/** The key frame at or before frame f of the loop. */
	int keyFrameAt(int f) {
		f %= video.size();
		while (!key.get(f))
			f--;
		return f;
	}
}
