package com.belvenix.video.filter;

public class FramePacketAssemblerFilter {
	// TODO
}
