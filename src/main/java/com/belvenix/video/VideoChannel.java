/*
 * Holds the settings of one video channel: picture size, frame and bit rate, audio format, time
 * span and a numeric type code. getTypeString and getGeneration derive their answers from the type
 * code alone. The live, replay and download flags are set separately, so they do not follow a
 * change of type. toString puts the id, type string, size, rates and audio channel type on one
 * line for logs.
 */
package com.belvenix.video;

public class VideoChannel {
	/**
	 * Type codes kept in type: 0 to 2 carry video only, 3 to 5 add audio to the same three modes,
	 * and 6 is a separate phone live mode.
	 */
	public static final int VIDEO_CHANNEL_TYPE_LIVE = 0;
	public static final int VIDEO_CHANNEL_TYPE_NON_LIVE = 1;
	public static final int VIDEO_CHANNEL_TYPE_REPLAY = 2;
	public static final int VIDEO_CHANNEL_TYPE_LIVE_WITH_AUDIO = 3;
	public static final int VIDEO_CHANNEL_TYPE_NON_LIVE_WITH_AUDIO = 4;
	public static final int VIDEO_CHANNEL_TYPE_REPLAY_WITH_AUDIO = 5;
	public static final int VIDEO_CHANNEL_PHONE_LIVE = 6;
	public static final int AUDIO_CHANNEL_TYPE_MONO = 0;//单声道
	public static final int AUDIO_CHANNEL_TYPE_DUAL = 1;//双声道
	/**
	 * Values returned by getGeneration, grouping the type codes by what they carry.
	 */
	public static final int GENERATION_0_UNKNOWN = 0;
	public static final int GENERATION_1_VIDEO = 1;
	public static final int GENERATION_2_AV = 2;
	public static final int GENERATION_3_PHONE = 3;
	
	/**
	 * Every field holds 0, false or null until its setter runs, and no setter checks ranges.
	 */
	private int id;
	private int status;
	private double framerate;
	private double bitrate;
	private int height;
	private int width;
	private String description;
	private long start;
	private long end;
	private int duration;
	private boolean live;
	private int type;
	private int audioChannelType;
	private boolean replay;
	private int codecID;//视频编解码类型
	private int audioSampleSize;//音频采样大小
	private int audioSampleRate;//音频采样率
	private int audioCodecID;//音频编解码类型
	private boolean download;
	
	public boolean isLive() {
		return live;
	}
	public void setLive(boolean live) {
		this.live = live;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public double getFramerate() {
		return framerate;
	}
	public void setFramerate(double framerate) {
		this.framerate = framerate;
	}
	public double getBitrate() {
		return bitrate;
	}
	public void setBitrate(double bitrate) {
		this.bitrate = bitrate;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public long getStart() {
		return start;
	}
	public void setStart(long start) {
		this.start = start;
	}
	public long getEnd() {
		return end;
	}
	public void setEnd(long end) {
		this.end = end;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * Maps the type codes in pairs: 0 and 3 give live, 1 and 4 give download, and 2 and 5 give
	 * replay. Any other code, including 6, gives unknown.
	 */
	public String getTypeString(){
		return  this.type == VIDEO_CHANNEL_TYPE_LIVE || this.type == VIDEO_CHANNEL_TYPE_LIVE_WITH_AUDIO ? "live" :
				this.type == VIDEO_CHANNEL_TYPE_NON_LIVE || this.type == VIDEO_CHANNEL_TYPE_NON_LIVE_WITH_AUDIO ? "download" :
				(this.type == VIDEO_CHANNEL_TYPE_REPLAY || this.type == VIDEO_CHANNEL_TYPE_REPLAY_WITH_AUDIO) ? "replay" : "unknown";
	}
	@Override
	public String toString() {
		// %02f keeps the default precision of six decimals, so a frame rate of 25 prints as
		// 25.000000 fps.
		return String.format("Channel %d, %s, %dx%d, %02f fps, %02f kbps, %d Hz, %d AC ", getId(), getTypeString(), getWidth(), getHeight(), getFramerate(), getBitrate(), getAudioSampleRate(), getAudioChannelType());
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return type;
	}
	public int getAudioSampleRate() {
		return audioSampleRate;
	}
	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}
	public int getAudioChannelType() {
		return audioChannelType;
	}
	public void setAudioChannelType(int audioChannelType) {
		this.audioChannelType = audioChannelType;
	}
	public int getCodecID() {
		return codecID;
	}
	public void setCodecID(int codecID) {
		this.codecID = codecID;
	}
	public int getAudioSampleSize() {
		return audioSampleSize;
	}
	public void setAudioSampleSize(int audioSampleSize) {
		this.audioSampleSize = audioSampleSize;
	}
	public int getAudioCodecID() {
		return audioCodecID;
	}
	public void setAudioCodecID(int audioCodecID) {
		this.audioCodecID = audioCodecID;
	}
	public boolean isReplay() {
		return replay;
	}
	public void setReplay(boolean replay) {
		this.replay = replay;
	}
	public boolean isDownload() {
		return download;
	}
	public void setDownload(boolean download) {
		this.download = download;
	}
	
	/**
	 * Codes 0 to 2 give generation 1, codes 3 to 5 give 2, code 6 gives 3, and any other value
	 * gives 0. An instance whose type was never set holds 0, so it counts as live and generation
	 * 1.
	 */
	public int getGeneration() {
		switch(type) {
		case VIDEO_CHANNEL_TYPE_LIVE:
		case VIDEO_CHANNEL_TYPE_NON_LIVE:
		case VIDEO_CHANNEL_TYPE_REPLAY:
			return GENERATION_1_VIDEO;
		case VIDEO_CHANNEL_TYPE_LIVE_WITH_AUDIO:
		case VIDEO_CHANNEL_TYPE_NON_LIVE_WITH_AUDIO:
		case VIDEO_CHANNEL_TYPE_REPLAY_WITH_AUDIO:
			return GENERATION_2_AV;
		case VIDEO_CHANNEL_PHONE_LIVE:
			return GENERATION_3_PHONE;
		default:
			return GENERATION_0_UNKNOWN;
		}
	}
	
	
}
