package com.melsatra.android.media;

/**
 * The native codec CameraPlayer uses: H.264 decoding to RGB_565, AAC decoding and encoding, and
 * muxing with ffmpeg.
 */
public class NetviewCodec {

	static {
		System.loadLibrary("codec");
	}

	public static class AACDecodeResult {
		public int samplerate;
		public int channel;
		public byte[] data;
	}

	public native int h264DecInit(int width, int height);

	public native int h264DecOneFrame(byte[] nal, int nalLen, byte[] out);

	public native int h264DecFinish();

	public native int aacDecInit();

	public native int aacDecOneFrame(byte[] frame, AACDecodeResult result);

	public native int aacDecFinish();

	public native int aacEncInit(int sampleRate, int channels);

	public native byte[] aacEncOneFrame(byte[] pcm);

	public native int aacEncFinish();

	public native void runFFMPEG(String[] command);
}
