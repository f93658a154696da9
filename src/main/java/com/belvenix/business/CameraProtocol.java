/*
 * Parses the camera's binary replies from big-endian DataInputStream buffers: channel list,
 * channel status, firmware details and Wi-Fi scan. It also builds outgoing camera commands, each
 * builder writing its parameters into a byte buffer and passing them to getCameraCommand. That
 * method prefixes a one-byte command code and wraps the result in a ProtocolPacket of camera type.
 * Strings in both directions travel as a two-byte length followed by raw bytes.
 */
package com.belvenix.business;

import com.belvenix.net.Const;
import com.belvenix.util.common.NetviewType;
import com.belvenix.video.VideoChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraProtocol {
	

	/**
	 * Layout: a count byte, then for each channel an id byte, framerate byte, width and height
	 * shorts, bitrate int and type byte (11 bytes). A non-live type adds a duration int and start
	 * and end longs (20 bytes), and an audio type adds five ints (20 bytes). A count byte of 0x80
	 * or more reads as negative and yields an empty list. A buffer that ends early returns the
	 * channels completed before it.
	 */
	public static List<VideoChannel> readChannelInfo(byte[] chs) throws ProtocolException {
		VideoChannel vc;
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(chs));
		int count;
		List<VideoChannel> vcs = new ArrayList<VideoChannel>();
		
		try {
		count = input.readByte();
		for (int i=0; i<count; ++i) {
			vc = new VideoChannel();
			vc.setId(input.readByte());
			vc.setFramerate(input.readByte());
			vc.setWidth(input.readShort());
			vc.setHeight(input.readShort());
			vc.setBitrate(input.readInt());
			vc.setType(input.readByte());
			vc.setLive(vc.getType() == VideoChannel.VIDEO_CHANNEL_TYPE_LIVE ||
					vc.getType() == VideoChannel.VIDEO_CHANNEL_TYPE_LIVE_WITH_AUDIO ||
					vc.getType() == VideoChannel.VIDEO_CHANNEL_PHONE_LIVE);
			vc.setReplay(vc.getType() == VideoChannel.VIDEO_CHANNEL_TYPE_REPLAY || vc.getType() == VideoChannel.VIDEO_CHANNEL_TYPE_REPLAY_WITH_AUDIO);
			vc.setDownload(vc.getType() == VideoChannel.VIDEO_CHANNEL_TYPE_NON_LIVE || vc.getType() == VideoChannel.VIDEO_CHANNEL_TYPE_NON_LIVE_WITH_AUDIO);
			// The time block and the audio block are tested separately rather than as if/else, so
			// a non-live audio channel reads both, time first. The phone-live type skips the time
			// block but still reads the audio block.
			if (!vc.isLive()) {
				vc.setDuration(input.readInt());
				vc.setStart(input.readLong());
				vc.setEnd(input.readLong());
			} if (vc.getType() == VideoChannel.VIDEO_CHANNEL_TYPE_LIVE_WITH_AUDIO ||
					vc.getType() == VideoChannel.VIDEO_CHANNEL_TYPE_NON_LIVE_WITH_AUDIO ||
					vc.getType() == VideoChannel.VIDEO_CHANNEL_TYPE_REPLAY_WITH_AUDIO ||
					vc.getType() == VideoChannel.VIDEO_CHANNEL_PHONE_LIVE)
			{
				vc.setCodecID(input.readInt());
				vc.setAudioSampleRate(input.readInt());
				vc.setAudioSampleSize(input.readInt());
				vc.setAudioChannelType(input.readInt());
				vc.setAudioCodecID(input.readInt());
			}
			vcs.add(vc);
		}
		} catch(IOException e) {
		}
		
		return vcs;
	}
	

	/**
	 * Reads an id byte and a status byte; a buffer shorter than two bytes prints the error and
	 * returns null.
	 */
	public static VideoChannel readChannelStatus(byte[] status) throws ProtocolException {
		VideoChannel vc = null;
		DataInputStream dis;
		
		try {
			dis = new DataInputStream(new ByteArrayInputStream(status));
			vc = new VideoChannel();
			vc.setId(dis.readByte());
			vc.setStatus(dis.readByte());
		} catch(Exception e) {
			e.printStackTrace();
			vc = null;
		}
		
		return vc;
	}
	
	
	/**
	 * Three ints for major, minor and revision, then type and date as length-prefixed strings; any
	 * failure returns null without printing.
	 */
	public static FirmwareInfo readFirmwareInfo(byte[] status) {
		FirmwareInfo fi = null;
		DataInputStream dis;
		
		try {
			dis = new DataInputStream(new ByteArrayInputStream(status));
			fi = new FirmwareInfo();
			fi.setMajor(dis.readInt());
			fi.setMinor(dis.readInt());
			fi.setRevision(dis.readInt());
			fi.setType(CameraProtocol.readString(dis));
			fi.setDate(CameraProtocol.readString(dis));
		} catch(Exception ex) {
			fi = null;
		}
		
		return fi;
	}
	


	/**
	 * A count byte, then for each network an SSID and security string, a signal byte and a
	 * connected flag; a truncated buffer returns the networks read in full.
	 */
	public static List<WifiInfo> readWifiInfo(byte[] status) {
		WifiInfo wi;
		int count;
		DataInputStream dis;
		List<WifiInfo> wis = new ArrayList<WifiInfo>();
		
		try {
			dis = new DataInputStream(new ByteArrayInputStream(status));
			count = dis.readByte();
			for (int i=0; i<count; ++i) {
				wi = new WifiInfo();
				wi.setSsid(CameraProtocol.readString(dis));
				wi.setSecurity(CameraProtocol.readString(dis));
				wi.setSignal(dis.readByte());
				wi.setConnected(dis.readBoolean());
				wis.add(wi);
			}
		} catch(Exception e) {
			
		}
		
		return wis;
		
	}
	
	
	/**
	 * Seven bytes: a two-byte year, then month, day, hour, minute and second, each cut to its low
	 * 8 bits.
	 */
	private static void writeArchiveTime(DataOutputStream output, VideoTime av) throws IOException {
		output.writeShort(av.getYear());
		output.writeByte(av.getMonth());
		output.writeByte(av.getDay());
		output.writeByte(av.getHour());
		output.writeByte(av.getMinute());
		output.writeByte(av.getSecond());
	}
	
	/**
	 * The payload is the id byte plus two seven-byte times, 15 bytes, so the command body is 16
	 * bytes with its code byte.
	 */
	public static byte[] selectVideoChannel(int id, VideoTime start, VideoTime end) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);

		try {
			output.writeByte(id);
			writeArchiveTime(output, start);
			writeArchiveTime(output, end);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return getCameraCommand(Const.CPT_VIDEO_SELECT, baos.toByteArray());
	}

	
	public static byte[] operateVideoChannel(int cmd, int id) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);

		try {
			output.writeByte(id);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return getCameraCommand(cmd, baos.toByteArray());
	}
	
	/**
	 * writeBytes keeps only the low byte of each char, so "abc" goes out as 00 03 61 62 63, with
	 * the prefix counting chars.
	 */
	private static void writeString(DataOutputStream dos, String str) throws IOException {
		dos.writeShort(str.length());
		dos.writeBytes(str);
	}
	
	/**
	 * The length is read as a signed short, and the bytes are decoded with the platform default
	 * charset.
	 */
	private static String readString(DataInputStream dis) throws IOException {
		int len;
		byte[] b;
		len = dis.readShort();
		b = new byte[len];
		dis.readFully(b);
		return new String(b);
	}
	
	
	public static byte[] updateFirmware(int revision, String address) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try {
			dos.writeInt(revision);
			CameraProtocol.writeString(dos, address);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return getCameraCommand(33, baos.toByteArray());
	}

	
	public static byte[] configureWifi(String ssid, String password) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try {
			CameraProtocol.writeString(dos, ssid);
			CameraProtocol.writeString(dos, password);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return getCameraCommand(49, baos.toByteArray());
	}
	
	
	public static byte[] restartSystem() {
		return getCameraCommand(65, new byte[0]);
	}
	
	
	public static byte[] restartCamera() {
		return getCameraCommand(64, new byte[0]);
	}
	
	
	/**
	 * param must not be null; an empty array adds nothing after the code, so restartCamera's body
	 * is the single byte 64. An IOException returns null instead of a packet.
	 */
	public static byte[] getCameraCommand(int cmd, byte[] param) {
		byte[] packet = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(cmd);
			if (param.length > 0) {
				dos.write(param);
			}
			ProtocolPacket pp = new ProtocolPacket();
			pp.setType(Const.NPT_CAMERA);
			pp.setPayload(baos.toByteArray());
			packet = pp.getData();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return packet;
	}
	


	public static final int MOTO1_STOP = 0;
	public static final int MOTO1_ORIENTATION_FORWARD = 1;
	public static final int MOTO1_ORIENTATION_FORWARD_RIGHT = 2;
	public static final int MOTO1_ORIENTATION_RIGHT = 3;
	public static final int MOTO1_ORIENTATION_BACK_RIGHT = 4;
	public static final int MOTO1_ORIENTATION_BACK = 5;
	public static final int MOTO1_ORIENTATION_BACK_LEFT = 6;
	public static final int MOTO1_ORIENTATION_LEFT = 7;
	public static final int MOTO1_ORIENTATION_FORWARD_LEFT = 8;
	

	/**
	 * Four ints fill the 16-byte parameter at offsets 0, 4, 8 and 12, with the first and third
	 * slots picked by the booleans. For example (true, 10, false, 5) gives 1, 10, 4, 5.
	 */
	public static byte[] makePTZCmd(boolean direction1, int param1, boolean direction2, int param2) {
		byte[] param = new byte[16];
		
		NetviewType.int2byte(direction1 ? 1 : 2, param, 0);
		NetviewType.int2byte(param1, param, 4);
		NetviewType.int2byte(direction2 ? 3 : 4, param, 8);
		NetviewType.int2byte(param2, param, 12);
		
		return getCameraCommand(80, param);
	}
	
	
	/**
	 * The direction and the parameter fill an 8-byte buffer as two ints at offsets 0 and 4.
	 */
	public static byte[] makeMoto1Cmd(int direction1, int param1) {
		byte[] param = new byte[8];
		
		NetviewType.int2byte(direction1, param, 0);
		NetviewType.int2byte(param1, param, 4);
		
		return getCameraCommand(81, param);
	}
	
}
