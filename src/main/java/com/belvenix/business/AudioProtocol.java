package com.belvenix.business;

import com.belvenix.util.common.ArrayUtils;
import com.belvenix.video.FramePacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class AudioProtocol {


	/**
	 * Decode byte array to Audio Packet
	 * 
	 * @param data	Byte array containing audio packet data
	 * @return	Parsed audio data
	 * @throws ProtocolException
	 */
	public static AudioData parseAudioData(byte[] data) throws ProtocolException {
		AudioData ad;
		
		ad = new AudioData();
		
		try {
		// Byte 0 is the channel id, bit 0 of byte 1 marks a header, bit 1 a keyframe and bit 2 a
		// fragment. The payload starts at byte 2. An array shorter than two bytes fails here and
		// comes back as a ProtocolException.
		ad.setChannelId(data[0]);
		ad.setHeader((data[1] & 0x01) != 0);
		ad.setKeyframe((data[1] & 0x02) != 0);
		ad.setFragmented((data[1] & 0x04) != 0);
		ad.setData(ArrayUtils.copyOfRange(data, 2, data.length));
		} catch(Throwable t)  {
			throw new ProtocolException("Error when parsing audio packet", t);
		}

		return ad;
	}
	

	/**
	 * Parse audio data to frame packet
	 * 
	 * @param ad	Audio data
	 * @return		Parsed audio frame packet
	 * @throws ProtocolException
	 */
	public static FramePacket parseFramePacket(AudioData ad) throws ProtocolException {
		FramePacket fm;
		DataInputStream dis, timeDis;
		byte[] sb, tmpRaw;
		
		// Only non-header packets carry the frame layout read below.
		if (ad.isHeader()) {
			throw new ProtocolException("Audio header is not in a frame packet");
		}
		
		try {
			tmpRaw = ad.getData();
			sb = new byte[4];
			fm = new FramePacket();
			dis = new DataInputStream(new ByteArrayInputStream(tmpRaw));
			
			// Layout: 4-byte big-endian sequence id, 4-byte little-endian frame index, then two
			// big-endian shorts (total, index) only when fragmented, then the frame data.
			fm.setSeqId(dis.readInt());
			// timestamp is stored little-endian
			sb[3] = dis.readByte();
			sb[2] = dis.readByte();
			sb[1] = dis.readByte();
			sb[0] = dis.readByte();
			// The reversed bytes are read back big-endian, so stored bytes 01 00 00 00 give index
			// 1.
			timeDis = new DataInputStream(new ByteArrayInputStream(sb));
			fm.setFrameIndex(timeDis.readInt());
			fm.setKeyFrame(ad.isKeyframe());
			if (ad.isFragmented()) {
				fm.setSubTotal(dis.readShort());
				fm.setSubIndex(dis.readShort());
			} else {
				// An unfragmented frame counts as one part: total 1, index 0.
				fm.setSubTotal(1);
				fm.setSubIndex(0);
			}
			// Whatever follows the header fields is frame data. It can be empty.
			sb = new byte[dis.available()];
			dis.readFully(sb);
			fm.setData(sb);
			
		} catch(Throwable t) {
			// A payload too short for the fields above ends up here and is wrapped as a
			// ProtocolException.
			throw new ProtocolException("Error when parsing audio packet", t);
		}
		
		return fm;
	}

}
