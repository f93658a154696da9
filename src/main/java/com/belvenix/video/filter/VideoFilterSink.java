package com.belvenix.video.filter;

/**
 * Takes what a filter pipeline finishes: VideoFrames and audio FramePackets.
 */
public interface VideoFilterSink {

	public void dataSunk(Object o) throws Exception;

	public void exceptionCaught(Object obj, Throwable t);
}
