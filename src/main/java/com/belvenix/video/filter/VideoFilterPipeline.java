package com.belvenix.video.filter;

import com.belvenix.video.FramePacket;
import com.belvenix.video.VideoFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * Video packets go through the assembler filters and each finished VideoFrame to the sink; audio
 * packets go straight to the sink. What the sink throws goes to its exceptionCaught.
 */
public class VideoFilterPipeline {
	private List<FramePacketAssemblerFilter> filters = new ArrayList<FramePacketAssemblerFilter>();
	private VideoFilterSink sink;

	public void add(FramePacketAssemblerFilter filter) {
		filters.add(filter);
	}

	public void setFilterSink(VideoFilterSink sink) {
		this.sink = sink;
	}

	public void handleVideoData(FramePacket packet) {
		for (FramePacketAssemblerFilter filter : filters) {
			VideoFrame frame = filter.assemble(packet);
			if (frame != null)
				sink(frame);
		}
	}

	public void doAudioFilter(FramePacket packet) {
		sink(packet);
	}

	private void sink(Object o) {
		try {
			sink.dataSunk(o);
		} catch (Exception e) {
			sink.exceptionCaught(o, e);
		}
	}
}
