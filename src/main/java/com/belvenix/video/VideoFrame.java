/*
 * Collects the packets of one video frame, keyed and sorted by sub-index, and marks the frame done
 * once the number of packets held equals the expected count. Packets carrying another frame index
 * are refused, which lets the caller pass them on to another frame. reset and setVideoFrame let
 * one instance be reused.
 */
package com.belvenix.video;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class VideoFrame {

	private boolean	keyFrame;
	private TreeMap<Integer, FramePacket> packets = new TreeMap<Integer, FramePacket>();
	private boolean	isDone		   = false;
	private int		frameIndex	   = 0;
	private int		totalPacketNum = 0;

	public VideoFrame(int frameIndex, boolean keyFrame, int packetCount) {
		setFrameIndex(frameIndex);
		setKeyFrame(keyFrame);
		totalPacketNum = packetCount;
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}

	public void setKeyFrame(boolean keyFrame) {
		this.keyFrame = keyFrame;
	}

	public void setVideoFrame(int frameIndex, int totalPacketNum) {
		setFrameIndex(frameIndex);
		this.totalPacketNum = totalPacketNum;
	}

	public int getPacketsCount() {
		return packets.size();
	}

	public void removeAllPackets() {
		packets.clear();
	}

	/**
	 * Returns false and leaves the frame unchanged when the packet belongs to another frame. A
	 * repeated sub-index keeps the first packet and only prints a line if the sequence ids differ.
	 * A sub-index at or past the expected count is dropped.
	 */
	public boolean addPacket(FramePacket packet) {
		boolean isInCurrentFrame = true;
		if (packet.getFrameIndex() != frameIndex) {
			isInCurrentFrame = false;
		} else {
			FramePacket oldpack = packets.get(packet.getSubIndex());
			if (oldpack != null) {
				if (oldpack.getSeqId() != packet.getSeqId()) {
					System.out.println("IMPOSSIBLE IS NOTHING...");
				}
			} else {
				if (packet.getSubIndex() < totalPacketNum) {
					packets.put(packet.getSubIndex(), packet);
				}

				if (packets.size() == totalPacketNum) {
					setDone(true);
				}
			}
		}
		return isInCurrentFrame;
	}
	
	/**
	 * Unlike addPacket, this stores any sub-index and replaces an existing packet at the same
	 * sub-index, so the done check counts distinct sub-indexes.
	 */
	public boolean insertPacket(int frameIndex, int subIndex, byte[] packetData) {
		boolean inCurrentFrame = true;
		
		if (frameIndex != this.frameIndex) {
			inCurrentFrame = false;
		} else {
			packets.put(subIndex, new FramePacket(subIndex, packetData));
			
			if (packets.size() == totalPacketNum) {
				setDone(true);
			}
		}
		
		return inCurrentFrame;
	}

	public void setDone(boolean isDone) {
		this.isDone = isDone;
	}

	public boolean isDone() {
		return isDone;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public int getTotalPacketNum() {
		return totalPacketNum;
	}

	/**
	 * Builds a new list in ascending sub-index order, which is the TreeMap's key order.
	 */
	public ArrayList<FramePacket> getPackets() {
		ArrayList<FramePacket> lst = new ArrayList<FramePacket>();
		for (Iterator<Integer> iterator = packets.keySet().iterator(); iterator.hasNext();) {
			Integer key = iterator.next();
			lst.add(packets.get(key));
		}
		return lst;
	}

	/**
	 * A sub-index with no packet makes the map return null, so getData throws
	 * NullPointerException.
	 */
	public byte[] getPacket(int idx) {
		return packets.get(idx).getData();
	}

	/**
	 * Also clears the done flag, which removeAllPackets alone leaves set.
	 */
	public void reset() {
		isDone = false;
		totalPacketNum = 0;
		frameIndex = 0;
		removeAllPackets();
	}

}
