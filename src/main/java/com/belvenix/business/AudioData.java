/*
 * Plain holder of one parsed audio packet's fields, filled through setters and read through
 * getters; VideoProtocol.parseVideoData copies each field from one into a VideoData, which extends
 * this class.
 */
package com.belvenix.business;

/**
 * One audio packet as AudioProtocol.parseAudioData reads it.
 */
public class AudioData {
	private int channelId;
	private boolean header;
	private boolean keyframe;
	private boolean fragmented;
	/**
	 * The array is stored and returned as given, with no copy, so a caller that changes it changes
	 * this packet too.
	 */
	private byte[] data;

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public boolean isHeader() {
		return header;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}

	public boolean isKeyframe() {
		return keyframe;
	}

	public void setKeyframe(boolean keyframe) {
		this.keyframe = keyframe;
	}

	public boolean isFragmented() {
		return fragmented;
	}

	public void setFragmented(boolean fragmented) {
		this.fragmented = fragmented;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
