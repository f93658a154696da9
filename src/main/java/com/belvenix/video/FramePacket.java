/*
 * Mutable holder of one part of a frame, filled through setters or through the two-argument
 * constructor.
 */
package com.belvenix.video;

/**
 * One packet of an audio or video frame: its part subIndex of subTotal.
 */
public class FramePacket {
	private int seqId;
	private int frameIndex;
	private boolean keyFrame;
	private int subTotal;
	private int subIndex;
	private byte[] data;

	public FramePacket() {
	}

	/**
	 * Sets only subIndex and data; the other fields keep their defaults of 0 and false.
	 */
	public FramePacket(int subIndex, byte[] data) {
		this.subIndex = subIndex;
		this.data = data;
	}

	public int getSeqId() {
		return seqId;
	}

	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}

	public void setKeyFrame(boolean keyFrame) {
		this.keyFrame = keyFrame;
	}

	public int getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(int subTotal) {
		this.subTotal = subTotal;
	}

	public int getSubIndex() {
		return subIndex;
	}

	public void setSubIndex(int subIndex) {
		this.subIndex = subIndex;
	}

	/**
	 * Returns the stored array itself, without copying it.
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
