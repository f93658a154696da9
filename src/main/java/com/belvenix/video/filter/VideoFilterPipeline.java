package com.belvenix.video.filter;

import com.belvenix.video.FramePacket;

public class VideoFilterPipeline {

	public void add(FramePacketAssemblerFilter filter) {
		// TODO
	}

	public void setFilterSink(VideoFilterSink sink) {
		// TODO
	}

	public void handleVideoData(FramePacket packet) {
		// TODO
	}

	public void doAudioFilter(FramePacket packet) {
		// TODO
	}
}
