package com.belvenix.business;

import com.belvenix.video.FramePacket;

/**
 * Video packets use the audio packet layout, so the reading is AudioProtocol's.
 */
public class VideoProtocol {

	public static VideoData parseVideoData(byte[] data) throws ProtocolException {
		AudioData ad = AudioProtocol.parseAudioData(data);
		VideoData vd = new VideoData();
		vd.setChannelId(ad.getChannelId());
		vd.setHeader(ad.isHeader());
		vd.setKeyframe(ad.isKeyframe());
		vd.setFragmented(ad.isFragmented());
		vd.setData(ad.getData());
		return vd;
	}

	/**
	 * Every channel generation sends its frame packets in the same layout.
	 */
	public static FramePacket parseFramePacket(VideoData vd, int avGeneration) throws ProtocolException {
		return AudioProtocol.parseFramePacket(vd);
	}
}
