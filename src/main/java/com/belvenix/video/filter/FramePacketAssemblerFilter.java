package com.belvenix.video.filter;

import com.belvenix.video.FramePacket;
import com.belvenix.video.VideoFrame;

import java.util.TreeMap;

/**
 * Gathers the packets of each video frame, by frame index, into a VideoFrame.
 */
public class FramePacketAssemblerFilter {
	private TreeMap<Integer, VideoFrame> frames = new TreeMap<Integer, VideoFrame>();

	/**
	 * Returns the packet's frame once all its packets are in, else null. Unfinished frames older
	 * than a finished one are dropped: their missing packets are lost.
	 */
	public VideoFrame assemble(FramePacket packet) {
		Integer index = packet.getFrameIndex();
		VideoFrame frame = frames.get(index);
		if (frame == null) {
			frame = new VideoFrame(index, packet.isKeyFrame(), packet.getSubTotal());
			frames.put(index, frame);
		}
		frame.addPacket(packet);
		if (!frame.isDone())
			return null;
		frames.remove(index);
		frames.headMap(index).clear();
		return frame;
	}
}
