package com.melsatra.android.media;

/**
 * What a caller does with a CameraPlayer once it is bound: play and stop, sound, talk and
 * recording.
 */
public interface PlayerControlInterf {

	public void play();

	public void pause();

	public void stop();

	public void mute();

	public void unmute();

	public void startTalking();

	public void stopTalking();

	public void setRecordPath(String targetPath, String h264SrcPath, String aacSrcPath);

	public void startRecording();

	public void stopRecording();
}
