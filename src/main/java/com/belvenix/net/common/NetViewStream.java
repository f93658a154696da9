/*
 * Connects to a camera over the first transport that succeeds, chooses a live or replay video
 * channel and serves that channel's video as a plain byte stream. The transport calls
 * onDataReceived for each packet. Camera command answers there wake threads blocked in
 * waitCommandCompletion. Video and audio packets go into a VideoFilterPipeline, whose output
 * returns through dataSunk into the videoFrames and audioFrames maps, sorted by frame index.
 * read() and readAudioFrame take frames from those maps, and each map is locked on itself.
 * Constructors that take camera details but no VideoFilterSink call start() themselves; the others
 * leave start(), and for the no-argument one also init(), to the caller.
 */
package com.belvenix.net.common;

import com.belvenix.business.AudioData;
import com.belvenix.business.AudioProtocol;
import com.belvenix.business.CameraProtocol;
import com.belvenix.business.Protocol;
import com.belvenix.business.ProtocolException;
import com.belvenix.business.ProtocolPacket;
import com.belvenix.business.VideoData;
import com.belvenix.business.VideoProtocol;
import com.belvenix.business.VideoTime;
import com.belvenix.business.WifiInfo;
import com.belvenix.net.Const;
import com.belvenix.net.NetviewAddrPair;
import com.belvenix.sensor.SensorDataHandler;
import com.belvenix.sensor.data.SensorData;
import com.belvenix.util.common.ArrayUtils;
import com.belvenix.video.FramePacket;
import com.belvenix.video.VideoChannel;
import com.belvenix.video.VideoFrame;
import com.belvenix.video.filter.FramePacketAssemblerFilter;
import com.belvenix.video.filter.VideoFilterPipeline;
import com.belvenix.video.filter.VideoFilterSink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * Serves as the transport's packet sink and, by default, as the pipeline's frame sink, so both
 * ends of the data path meet in this object.
 */
public class NetViewStream extends InputStream implements TransportSink, VideoFilterSink {
	static Logger LOG = Logger.getLogger(NetViewStream.class.getName());
	/**
	 * Video buffer limit: once more than this many frames are queued, dataSunk drops frames before
	 * it adds the new one.
	 */
	protected static final int MAX_FRAME_NUM = 50;
	
	
	/**
	 * One pending command answer. data stays null until onDataReceived stores the answer, and sync
	 * is the monitor the waiter waits on and the receiver notifies.
	 */
	protected class WaitingItem {
		public byte[] data;
		
		public Object sync;
	}
	
	/**
	 * Hosting-server addresses by camera id, shared by every instance. Only a successful lookup is
	 * stored, so a failed lookup is repeated on the next connect.
	 */
	public static Map<String,NetviewAddrPair> cameraHostingServerMap = new HashMap<String,NetviewAddrPair>();
	protected String cameraId;
	protected String userId;
	protected String password;
	/**
	 * Built by init as cameraId + "_" + username, e.g. "c1_bob", and used only to prefix log
	 * lines.
	 */
	protected String sessionId;
	
	/**
	 * Task type
	 * 1: live preview
	 * 2: replay
	 */
	protected int taskType;
	/**
	 * volatile so that close() setting it to null is seen by the polling loop in
	 * getVideoFrameStream, which then returns null and ends read() with -1.
	 */
	protected volatile TransportChannel dataChannel;
	/**
	 * Optional extra receiver of raw packets. It must be set before start(), which registers it
	 * ahead of this stream.
	 */
	public TransportSink transportSink = null;
	public SensorDataHandler sensorDataHandler = null;
	/**
	 * Bit 1 allows direct TCP, bit 2 UDP and bit 4 the transfer server, tried in that order; 0x7
	 * allows all three. Set it before start().
	 */
	public byte channelUMask = 0x7;
	protected VideoTime startTime;
	protected VideoTime endTime;
	protected VideoFilterPipeline pipeline;
	/**
	 * The pipeline delivers to this sink. When a constructor passes another sink, frames never
	 * reach dataSunk here and read() finds nothing.
	 */
	protected VideoFilterSink vfs = this;
	/**
	 * isKey and frameNum describe the frame most recently taken by getVideoFrameStream.
	 */
	public boolean isKey = false;
	
	public int frameNum = 0;
	public int audioRecordFrameNum = 0;
	
	public VideoChannel selectedChannel;
	public double framerate;
	public int channelWidth;
	
	/**
	 * Index of the last video frame and the last audio frame handed out.
	 */
	protected Integer videoTime = 0;
	protected Integer audioTime = 0;
	protected Integer thre = 100;
	
	/**
	 * Sequence number stamped on outgoing audio. It starts at 1 and grows by one per
	 * sendAudioFrame call.
	 */
	protected int localRecordAudioFrameNum = 1;
	protected int previousIndex = 0;
	
	
	private int connectMode;
	private int avMode;
	private int avGeneration;
	/**
	 * Video packets are ignored until a channel has been selected.
	 */
	private boolean startReceiveVideo = false;
	
	/**
	 * Holds audio back at start-up. It is cleared once more than one audio frame is queued and is
	 * never set again.
	 */
	private boolean audioBuffer = true;
	
	ConcurrentLinkedQueue<ByteArrayInputStream> dataQueue = new ConcurrentLinkedQueue<ByteArrayInputStream>();
	/**
	 * Sorted by frame index, so firstKey() is always the lowest index and frames come out in order
	 * even if they were sunk out of order.
	 */
	protected TreeMap<Integer, VideoFrame> videoFrames = new TreeMap<Integer, VideoFrame>();
	protected TreeMap<Integer, FramePacket> audioFrames = new TreeMap<Integer, FramePacket>();
	/**
	 * Bytes of the frame read() is serving now; null between frames.
	 */
	protected InputStream currStream = null;
	
	/**
	 * Pending waiters keyed by command number. The receiving thread and waiting threads both
	 * insert, hence the concurrent map.
	 */
	protected ConcurrentHashMap<Integer,NetViewStream.WaitingItem> waitingCommand = new ConcurrentHashMap<Integer,NetViewStream.WaitingItem>();

	/**
	 * Leaves every field unset; init() and then start() must be called before use.
	 */
	public NetViewStream() {
	}
	
	/**
	 * Opens a live preview at once. It throws NetViewException when no transport connects or no
	 * live channel can be selected.
	 */
	public NetViewStream(String cameraId, String username, String password) throws NetViewException {
		init(cameraId, username, password, Const.TASK_TYPE_LIVING,
				this, new VideoTime(), new VideoTime(), null);
		start();
	}
	
	public NetViewStream(String cameraId, String username, 
			String password, int taskType) throws NetViewException {
		init(cameraId, username, password, taskType,
				this, new VideoTime(), new VideoTime(), null);
		start();
	}
	
	public NetViewStream(String cameraId, String username, 
			String password, int taskType, 
			VideoTime startTime, VideoTime endTime) throws NetViewException {
		init(cameraId, username, password, taskType,
				this, startTime, endTime, null);
		start();
	}

	public NetViewStream(String cameraId, String username, 
			String password, int taskType, VideoTime startTime, VideoTime endTime,
			SensorDataHandler sensorDataHandler) throws NetViewException {
		init(cameraId, username, password, taskType,
				this, startTime, endTime, sensorDataHandler);
		start();
	}

	/**
	 * Stores the settings only. The caller must call start() before reading or sending.
	 */
	public NetViewStream(String cameraId, String username, String password, 
			int taskType, VideoFilterSink vfs) throws NetViewException {
		init(cameraId, username, password, taskType,
					vfs, new VideoTime(), new VideoTime(), null);
		
	}
	
	public NetViewStream(String cameraId, String username, 
			String password, int taskType, VideoFilterSink vfs,
			VideoTime startTime, VideoTime endTime) throws NetViewException {
		init(cameraId, username, password, taskType,
					vfs, startTime, endTime, null);		
	}
	
	/**
	 * Stores settings and resets connect mode, AV mode and generation to unknown. No network
	 * activity happens here.
	 */
	public void init(String cameraId, String username, String password, 
			int taskType, VideoFilterSink vfs, VideoTime startTime,
			VideoTime endTime, SensorDataHandler sensorDataHandler) throws NetViewException {
		this.cameraId = cameraId;
		this.userId = username;
		this.password = password;
		this.sessionId = cameraId + "_" + username;
		this.taskType = taskType;
		this.vfs = vfs;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sensorDataHandler = sensorDataHandler;
		connectMode = Const.CONNECT_MODE_UNKNOWN;
		this.avMode = Const.AV_MODE_UNKNOWN;
		this.avGeneration = VideoChannel.GENERATION_0_UNKNOWN;
	}
	
	public void start() throws NetViewException {
		// Connecting comes first, so a failure throws before the pipeline or any sink is set up.
		dataChannel = connectToDataChannel();
		if (dataChannel == null)
			throw new NetViewException("Unable to connect to camera " +
							cameraId);
		// The pipeline has to exist before the channel starts, because onDataReceived hands video
		// and audio packets to it.
		pipeline = new VideoFilterPipeline();
		pipeline.add(new FramePacketAssemblerFilter());
		pipeline.setFilterSink(vfs);
		if (transportSink != null)
			dataChannel.addSink(transportSink);
		dataChannel.addSink(this);
		dataChannel.start();

		// Any other task type connects but selects no channel, so no video is accepted.
		if (taskType == Const.TASK_TYPE_LIVING) { // Live
			if (!selectLiveChannel()) {
				try {
					// The transport is disconnected before the exception so a failed start leaves
					// no open connection.
					close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				throw new NetViewException("Unable to connect to the live video stream on camera");
			}
		}
		else if (taskType == Const.TASK_TYPE_REPLAY) { // Replay
			if (!selectReplayChannel()) {
				try {
					close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				throw new NetViewException("Unable to connect to the replay video stream on camera");
			}
		}
	}
	
	/**
	 * Finds the camera's hosting server, from the cache or by a query, then tries the transports
	 * allowed by channelUMask in turn. The first that connects is returned and sets connectMode.
	 * It returns null when there is no address or no transport connects.
	 */
	protected TransportChannel connectToDataChannel() {
		TransportChannel retval = null;
		TCPChannel channel;
		NetviewAddrPair addr = cameraHostingServerMap.get(cameraId);
		
		if (addr == null) {
			RequestMaker rm = new RequestMaker(null, false);
			addr = rm.doQueryHostingServer(cameraId);
			if (addr != null)
				cameraHostingServerMap.put(cameraId, addr);
		}
		
		if (addr == null)
			return null;
		// With a mask of 0x6, for example, TCP is skipped and UDP is tried first, then the
		// transfer server.
		if ((channelUMask & 1) != 0) {
			LOG.info("Trying local TCP connection...");
			channel = new TCPChannel(addr.addr, addr.port, cameraId, userId, password, taskType);
			if (channel.connect()) {
				retval = channel;
				connectMode = Const.CONNECT_MODE_TCPLAN;
				LOG.info(sessionId + " will use TCP for data transmission");
				return retval;
			}
		}
		if ((channelUMask & 2) != 0) {
			LOG.info("Trying NAT UDP connection...");
			UDPChannel uc = new UDPChannel(addr.addr, addr.port, cameraId, userId, password, taskType);
			if (uc.connect()) {
				retval = uc;
				connectMode = Const.CONNECT_MODE_UDP;
				LOG.info(sessionId + " will use NAT UDP for data transmission");
				return retval;
			}
		}
		
		if ((channelUMask & 4) != 0) {
			LOG.info("Trying Transfer connection...");
			TransferChannel tc = new TransferChannel(addr.addr, addr.port, cameraId, userId, password, taskType);
			if (tc.connect()) {
				retval = tc;
				connectMode = Const.CONNECT_MODE_TCPTRAN;
				LOG.info(sessionId + " will use transfer server for data transmission");
				return retval;
			}
		}
		LOG.info("No data connection available.");
		return retval;
	}

	/**
	 * Joins the payloads of the frame's packets in order. Packets of 3 and 5 bytes give an 8-byte
	 * array with the second packet copied from offset 3.
	 */
	protected static byte[] videoFrameToBytes(VideoFrame frame) {
		int frameSize = 0;
		for (FramePacket pkt: frame.getPackets())
			frameSize += pkt.getData().length;
		
		byte[] data = new byte[frameSize];
		int pos = 0;

		for (FramePacket pkt: frame.getPackets()) {
			System.arraycopy(pkt.getData(), 0, data, pos, pkt.getData().length);
			pos += pkt.getData().length;
		}
		return data;
	}
	public boolean getIsKey() {
		return isKey;
	}
	
	/**
	 * Takes the lowest-index frame out of videoFrames and records its index, key flag and frame
	 * number.
	 */
	protected InputStream getVideoFrameStream() {
		VideoFrame frame = null;
		// Polls every 1 ms until a frame arrives. Returns null when interrupted or closed, which makes
		// read() return -1.
		while (frame == null) {
			if (dataChannel == null)
				return null;
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
			synchronized (videoFrames) {
				if (videoFrames.size() != 0) {
					Integer index = videoFrames.firstKey();
					videoTime = index;
					frame = videoFrames.get(index);
					videoFrames.remove(index);
					isKey = frame.isKeyFrame();
					frameNum = frame.getFrameIndex();
				}
			}
		}
		return new ByteArrayInputStream(videoFrameToBytes(frame));
	}
	
	/**
	 * Sends the first size bytes of data as one audio packet. data must hold at least size bytes.
	 * Send failures, a closed channel among them, are swallowed, and the counter still advances.
	 * It always returns 1.
	 */
	public int sendAudioFrame(byte[] data, int size) {
		// 10-byte header: two '0' bytes, then the frame number twice (big-endian)
		byte[] temp = new byte[size + 10];
		temp[0] = (byte)'0';
		temp[1] = (byte)'0';
		// For frame number 258 (0x102), bytes 2 to 5 and 6 to 9 are each 0, 0, 1, 2.
		temp[2] = (byte)((localRecordAudioFrameNum >> 24) & 0xff);
		temp[3] = (byte)((localRecordAudioFrameNum >> 16) & 0xff);
		temp[4] = (byte)((localRecordAudioFrameNum >> 8) & 0xff);
		temp[5] = (byte)(localRecordAudioFrameNum & 0xff);
		temp[6] = (byte)((localRecordAudioFrameNum >> 24) & 0xff);
		temp[7] = (byte)((localRecordAudioFrameNum >> 16) & 0xff);
		temp[8] = (byte)((localRecordAudioFrameNum >> 8) & 0xff);
		temp[9] = (byte)(localRecordAudioFrameNum & 0xff);
		System.arraycopy(data, 0, temp, 10, size);
		ProtocolPacket packet = new ProtocolPacket();
		packet.setType(Const.NPT_AUDIO_DATA);
		packet.setPayload(temp);
		try {
			this.dataChannel.send(packet.getData());
		} catch (Exception e) {
		}
		localRecordAudioFrameNum += 1;
		return 1;
	}
	
	/**
	 * Copies the lowest-index audio frame into buffer and returns its length, or -1 when nothing
	 * is ready. buffer must be at least as long as the frame. Trace: with 0 or 1 frame queued it
	 * returns -1; the first call that sees 2 frames clears audioBuffer and still returns -1; later
	 * calls return frames.
	 */
	public int readAudioFrame(byte [] buffer) {
		FramePacket audioPacket;
		int nRead = -1;
		
		synchronized (audioFrames) {
			if (audioBuffer) {
				if (audioFrames.size() > 1) {
					audioBuffer = false;
				}
				return nRead;
			}
			
			if (audioFrames.size() == 0)
				return nRead;
			Integer index = audioFrames.firstKey();
			audioTime = index;
			audioRecordFrameNum = index;
			audioPacket = audioFrames.get(index);
			audioFrames.remove(index);
		}
		
		// Copying happens outside the lock, since the packet has already been removed from the
		// map.
		System.arraycopy(audioPacket.getData(), 0, buffer, 0, audioPacket.getData().length);
		nRead = audioPacket.getData().length;
		return nRead;
	}
	
	/**
	 * Returns the current frame one byte at a time and moves to the next frame when it runs out,
	 * so frames follow each other with no separator. It blocks while no frame is queued and
	 * returns -1 once the channel is closed or the thread is interrupted.
	 */
	@Override
	public int read() throws IOException {
		if (dataChannel == null) {
			LOG.severe("No data is available");
			return -1;
		}
		while (true) {
			if (currStream == null)
				currStream = this.getVideoFrameStream();
			if (currStream == null)
				return -1;
			int ret = currStream.read();
			if (ret != -1)
				return ret;
			currStream = null;
		}
	}
 
	@Override
	public void close() throws IOException {
		// A second call finds the channel null and does nothing.
		if (this.dataChannel != null) {
			LOG.info("Disconnecting from camera");
			dataChannel.disconnect();
			this.dataChannel = null;
		}
	}

	/**
	 * Called when command 22 is answered. It does nothing here.
	 */
	public void cameraStop() {
		
	}
	
	/**
	 * Dispatches each transport packet by type. Every exception is caught and printed, so a bad
	 * packet only loses that packet and nothing is thrown back to the channel.
	 */
	@Override
	public void onDataReceived(byte[] data, TransportChannel channel) {		
		try {
			ProtocolPacket pkt = Protocol.readPacket(data);
			int type = pkt.getType();
			
			byte[] payload = pkt.getPayload();
			if (type == Const.NPT_CAMERA) { // camera command response
				// The first payload byte is the command number; the rest is handed to the waiter
				// as the answer.
				int cmdType = payload[0];
				if (cmdType == 22) {
					cameraStop();
				}
				// Answers to command 80 never reach a waiter; command 22 both stops and is
				// delivered.
				if (cmdType != 80) {
					byte[] cdata = ArrayUtils.copyOfRange(payload,  1, payload.length);
					// An answer that comes before its waiter has registered is kept for it.
					WaitingItem item = waiterFor(cmdType);
					// The data is stored and notify is sent under the same monitor the waiter
					// checks and waits on, so the answer can't slip in between its check and its
					// wait.
					synchronized (item.sync) {
						item.data = cdata;
						item.sync.notifyAll();
					}
				}
				
			}
			else if (type == 3) { // exception
				ProtocolException exception = Protocol.getException(pkt.getPayload());
				LOG.severe("Protocol Exception: " +exception.getCode() + " : " + exception.getMessage());
			}
			else if (type == Const.NPT_VIDEO_DATA) { // video
				// Headers go to onHeaderReceived, and other packets are parsed according to the
				// selected channel's generation.
				if (!startReceiveVideo || (this.avMode != Const.AV_MODE_VIDEO_AUDIO && this.avMode != Const.AV_MODE_VIDEO_ONLY))
					return;
	
				VideoData vd = VideoProtocol.parseVideoData(payload);
				if (vd.isHeader()) {
					this.onHeaderReceived(vd.getData());
				} else {
					FramePacket vp = VideoProtocol.parseFramePacket(vd, avGeneration);
					this.onFramePacketReceived(vp);					
				}
				
			}
			else if (type == Const.NPT_AUDIO_DATA) { // audio
				// Audio has no startReceiveVideo check; it only needs an AV mode that includes
				// audio.
				if (avMode != Const.AV_MODE_VIDEO_AUDIO && avMode != Const.AV_MODE_AUDIO_ONLY)
					return;
				AudioData ad = AudioProtocol.parseAudioData(payload);
				FramePacket ap = AudioProtocol.parseFramePacket(ad);
				pipeline.doAudioFilter(ap);
			}
			else if (type == 8) { // sensor
				// Sensor packets are dropped when no handler is set or when decoding yields null.
				if (sensorDataHandler != null) {
					Object sd =  SensorData.decode(pkt);
					if (sd != null) {
						sensorDataHandler.sensorDataUpdate(sd);
					}
				}
			}
			else {
				LOG.severe("Unsupported protocol packet type");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hook that subclasses can override to change where parsed video packets go.
	 */
	protected void onFramePacketReceived(FramePacket packet) {
		pipeline.handleVideoData(packet);
	}
	
	/**
	 * Stream headers are ignored here.
	 */
	protected void onHeaderReceived(byte[] data) {
	}
	
	/**
	 * Asks the camera for command 48 and parses the answer, giving an empty list on timeout or
	 * parse failure. The send is outside the try, so calling it after close() throws.
	 */
	public List<WifiInfo> getWifiInfoList() {
		List<WifiInfo> retval;
		dataChannel.send(CameraProtocol.getCameraCommand(48, new byte[0]));
		try {
			byte[] data = waitCommandCompletion(dataChannel, 48);
			retval = CameraProtocol.readWifiInfo(data);
		} catch (Exception e) {
			LOG.severe("Unable to get channel info");
			e.printStackTrace();
			retval = new ArrayList<>();
		}
		return retval;
	}

	/**
	 * true means only that the send did not throw, not that the camera accepted the settings.
	 */
	public boolean configWifiInfo(String ssid, String passwd) {
		boolean result = false;
		try {
			byte[] data = CameraProtocol.configureWifi(ssid, passwd);
			dataChannel.send(data);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	
	/**
	 * Among replay channels, over direct TCP a channel replaces the candidate if it is wider or
	 * has a higher bitrate; over other transports if it is narrower or has a lower bitrate.
	 * Example over TCP: (640 px, 500) then (1280 px, 300) picks the second for its width. It then
	 * sends the select with startTime and endTime and waits for the answer.
	 */
	protected boolean selectReplayChannel() {
		boolean retval = false;
		VideoChannel candidate = new VideoChannel();
		VideoChannel result = null;
		
		candidate.setId(-1);
		List<VideoChannel> channels = getChannels(true);
		if (channels != null) {
			for (VideoChannel channel: channels) {
				LOG.info(channel.toString());
				if (channel.isReplay()) {
					if (connectMode == Const.CONNECT_MODE_TCPLAN) {
						if (candidate.getId() < 0 || channel.getWidth() > candidate.getWidth()
								|| channel.getBitrate() > candidate.getBitrate())								
							candidate = channel;
					}
					else {
						if (candidate.getId() < 0 || channel.getWidth() < candidate.getWidth()
							|| channel.getBitrate() < candidate.getBitrate())
							candidate = channel;							
					}
				}
			}
		}
		LOG.info("this.startTime");
		if (candidate.getId() == -1) {
			LOG.info("No Replay channel available");
			this.selectedChannel = null;
			retval = false;
		}
		else {
			// Generations other than the three listed leave avMode as it was, after init
			// AV_MODE_UNKNOWN, so onDataReceived drops both video and audio.
			this.avGeneration = candidate.getGeneration();
			if (this.avGeneration == VideoChannel.GENERATION_1_VIDEO) {
				this.avMode = Const.AV_MODE_VIDEO_ONLY;
			}
			else if (this.avGeneration == VideoChannel.GENERATION_2_AV || this.avGeneration == VideoChannel.GENERATION_3_PHONE) {
				this.avMode = Const.AV_MODE_VIDEO_AUDIO;
			}
			channelWidth = candidate.getWidth();
			this.selectedChannel = candidate;
			this.framerate = candidate.getFramerate();
			result = candidate;
			LOG.info("Trying to select replay video channel: " + result.toString());
			// Set before the select is sent so video after the answer is accepted. It stays set
			// even if the select fails.
			startReceiveVideo = true;
			dataChannel.send(CameraProtocol.selectVideoChannel(result.getId(), this.startTime, this.endTime));
			retval = waitForSelectCommand(result.getId());
		}
		return retval;
	}

	/**
	 * Takes the last download channel in the list and selects it like a replay, but it leaves
	 * channelWidth unchanged.
	 */
	protected boolean selectDownloadChannel() {
		boolean retval = false;
		VideoChannel candidate = new VideoChannel();
		VideoChannel result = null;

		candidate.setId(-1);
		List<VideoChannel> channels = getChannels(true);
		if (channels != null) {
			for (VideoChannel channel: channels) {
				LOG.info(channel.toString());
				if (channel.isDownload()) {
					candidate = channel;
				}
			}
		}
		if (candidate.getId() == -1) {
			LOG.info("No Replay channel available");
			this.selectedChannel = null;
			retval = false;
		}
		else {
			this.avGeneration = candidate.getGeneration();
			if (this.avGeneration == VideoChannel.GENERATION_1_VIDEO) {
				this.avMode = Const.AV_MODE_VIDEO_ONLY;
			}
			else if (this.avGeneration == VideoChannel.GENERATION_2_AV || this.avGeneration == VideoChannel.GENERATION_3_PHONE) {
				this.avMode = Const.AV_MODE_VIDEO_AUDIO;
			}
			this.selectedChannel = candidate;
			this.framerate = candidate.getFramerate();
			result = candidate;
			LOG.info("Trying to select download video channel: " + result.toString());
			startReceiveVideo = true;
			dataChannel.send(CameraProtocol.selectVideoChannel(result.getId(), this.startTime, this.endTime));
			retval = waitForSelectCommand(result.getId());
		}
		return retval;
	}

	
	/**
	 * Uses the same width and bitrate rule as selectReplayChannel, but sends empty times.
	 */
	protected boolean selectLiveChannel() {
		boolean retval = false;
		VideoChannel candidate = new VideoChannel();
		VideoChannel result = null;
		
		candidate.setId(-1);
		// Over the transfer server the channel list is not requested explicitly
		List<VideoChannel> channels;
		if (connectMode == Const.CONNECT_MODE_TCPTRAN)
			channels = getChannels(false);
		else 
			channels = getChannels(true);

		if (channels != null) {
			for (VideoChannel channel: channels) {
				LOG.info(channel.toString());
				if (channel.isLive()) {
					if (connectMode == Const.CONNECT_MODE_TCPLAN) {
						if (candidate.getId() < 0 || channel.getWidth() > candidate.getWidth()
								|| channel.getBitrate() > candidate.getBitrate())								
							candidate = channel;
					}
					else {
						if (candidate.getId() < 0 || channel.getWidth() < candidate.getWidth()
							|| channel.getBitrate() < candidate.getBitrate())
							candidate = channel;							
					}
				}
			}
		}
		if (candidate.getId() == -1) {
			LOG.info("No Live channel available");
			this.selectedChannel = null;
		}
		else {
			this.avGeneration = candidate.getGeneration();
			if (this.avGeneration == VideoChannel.GENERATION_1_VIDEO) {
				this.avMode = Const.AV_MODE_VIDEO_ONLY;
			}
			else if (this.avGeneration == VideoChannel.GENERATION_2_AV || this.avGeneration == VideoChannel.GENERATION_3_PHONE) {
				this.avMode = Const.AV_MODE_VIDEO_AUDIO;
			}
			result = candidate;
			channelWidth = result.getWidth();
			this.framerate = result.getFramerate();
			this.selectedChannel = result;		
			LOG.info("Trying to select live video channel: " + result.toString());
			startReceiveVideo = true;
			// Over the transfer server no select command is sent and success is assumed.
			if (this.connectMode != Const.CONNECT_MODE_TCPTRAN) {
				dataChannel.send(CameraProtocol.selectVideoChannel(result.getId(), new VideoTime(), new VideoTime()));
				retval = this.waitForSelectCommand(result.getId());
			}
			else {
				retval = true;
			}
		}
		
		return retval;
	}
	
	/**
	 * When isSend is false it only waits for an answer to CPT_VIDEO_INFO. It returns an empty list
	 * rather than null on timeout or parse failure.
	 */
	public List<VideoChannel> getChannels(boolean isSend) {
		List<VideoChannel> retval;
		LOG.info("Get channel information");
		if (isSend)
			dataChannel.send(CameraProtocol.getCameraCommand(Const.CPT_VIDEO_INFO, new byte[0]));
		try {
			byte[] data = waitCommandCompletion(dataChannel, Const.CPT_VIDEO_INFO);
			retval = CameraProtocol.readChannelInfo(data);
		} catch (Exception e) {
			LOG.severe("Unable to get channel info");
			e.printStackTrace();
			retval = new ArrayList<>();
		}
		return retval;
	}
	
	/**
	 * A first answer byte of 0 means success. An empty answer makes data[0] throw, and the
	 * exception handler returns false; id is used only in the log.
	 */
	protected boolean waitForSelectCommand(int id) {
		boolean retval = false;
		try {
			byte[] data = waitCommandCompletion(dataChannel, Const.CPT_VIDEO_SELECT);
			if (data[0] == 0) {
				LOG.info("Success");
				retval = true;
			}
		} catch (Exception e) {
			LOG.severe("Unable to select channel id "+id);
		}
		return retval;
	}
	
	/** The command's waiter, registered by its answer or by waitCommandCompletion, whichever comes first. */
	private WaitingItem waiterFor(int command) {
		WaitingItem item = new WaitingItem();
		item.sync = new Object();
		// putIfAbsent lets whichever comes first, the answer or the waiter, create the entry, and
		// the other then gets the same item.
		WaitingItem registered = waitingCommand.putIfAbsent(command, item);
		return registered != null ? registered : item;
	}

	/**
	 * Registers a waiter keyed by command number, or takes the answer that came before it, then
	 * waits up to 10 s for onDataReceived to fill in the data. Only one waiter per command exists
	 * at a time; a second call for the same command shares the first one's answer. No data by then
	 * means a ProtocolException.
	 */
	protected byte[] waitCommandCompletion(TransportChannel dataChannel, int command) throws ProtocolException {
		WaitingItem item = waiterFor(command);
		synchronized (item.sync) {
			try {
				// Data that came before the wait is returned at once without waiting.
				if (item.data == null)
					item.sync.wait(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
		// Removes the entry only if it is still this item, so a newer waiter's entry stays. The
		// next request for this command then starts from a fresh item.
		waitingCommand.remove(command, item);
		if (item.data == null)
			throw new ProtocolException("Operation timeout");
		return item.data;
	}
	
	
	/**
	 * Removes from videoFrames the frame just before each key frame except the first. With K1 P2
	 * P3 K4 P5 it removes P3. If nothing was removed and the last frame isn't a key frame, that
	 * last frame goes: P1 P2 P3 loses P3. The caller must hold the videoFrames lock.
	 */
	protected int dropFrames() {
		// Iterating over a copied array lets the loop remove from the map without disturbing its
		// own iteration.
		VideoFrame vf[] = videoFrames.values().toArray(new VideoFrame[0]);
		Integer last = null;
		int removed = 0;
		boolean lastKeyFrame = false;
		
		for (VideoFrame f: vf) {
			if (f.isKeyFrame() && (last != null)) {
				videoFrames.remove(last);
				removed++;
			}
			last = f.getFrameIndex();
			lastKeyFrame = f.isKeyFrame();
		}
		if (removed == 0 && last != null && !lastKeyFrame) {
			videoFrames.remove(last);
			removed++;
		}
		
		return removed;
	}

	/**
	 * Stores pipeline output: FramePackets are audio frames and VideoFrames are video frames, both
	 * keyed by frame index, so a repeated index replaces the earlier entry. audioFrames has no
	 * size limit here.
	 */
	@Override
	public void dataSunk(Object o) throws Exception {
			if (o instanceof FramePacket) {
				FramePacket ap = (FramePacket)o;
				synchronized (audioFrames) {
					audioFrames.put(ap.getFrameIndex(), ap);
				}			
			}
			else if (o instanceof VideoFrame) {
				VideoFrame frame = (VideoFrame)o;
				synchronized (videoFrames) {
					// With more than 50 frames queued, dropFrames thins the queue first. If that
					// removes nothing, the oldest frames are removed until fewer than 50 remain.
					if (videoFrames.size() > MAX_FRAME_NUM) {
						int removed = dropFrames();
						
						if (removed == 0) {
							while (videoFrames.size() >= MAX_FRAME_NUM)
								videoFrames.remove(videoFrames.firstKey());
						}
					}
					videoFrames.put(frame.getFrameIndex(), frame);
				}		
			}
	}

	/**
	 * Transport exceptions reported here are ignored.
	 */
	@Override
	public void exceptionCaught(Object obj, Throwable t) {
		
	}
	
	public int getConnectMode() {
		return connectMode;
	}
	
	public int getAvMode() {
		return avMode;
	}
	
	public void setAvMode(int avMode) {
		this.avMode = avMode;
	}
	
	public int getAvGeneration() {
		return avGeneration;
	}
	
	/**
	 * Returns false when the stream is closed or the send throws; true only means the command was
	 * sent.
	 */
	public boolean sendPTZCmd(boolean updown, int udDegree, boolean leftright, int lrDegree) {
		boolean result = false;
		
		if (this.dataChannel != null) {
			try {
				dataChannel.send(CameraProtocol.makePTZCmd(
						updown, udDegree, leftright, lrDegree));
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Same result rule as sendPTZCmd.
	 */
	public boolean sendMoto1Cmd(int orientation, int time) {
		boolean result = false;
		
		if (this.dataChannel != null) {
			try {
				dataChannel.send(CameraProtocol.makeMoto1Cmd(
						orientation, time));
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}
}
