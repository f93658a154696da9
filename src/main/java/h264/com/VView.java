/*
 * Plays a camera's network stream in an Android view. A worker thread started by playVideo reads
 * H.264 bytes and splits them into NAL units at 00 00 00 01 start codes. It decodes each unit
 * natively into an RGB_565 pixel array, and onDraw copies that array into a bitmap scaled to the
 * view. A second thread reads AAC frames from the same stream, decodes them and plays them through
 * an AudioTrack, while startSendAudio runs a third thread that encodes microphone PCM to AAC and
 * sends it back. Until startRecording, the receive threads cache video and audio since the latest
 * SPS; startRecording seeds raw files from that cache, and stopRecording muxes them with ffmpeg.
 */
package h264.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.business.NVBusinessUtil;
import com.belvenix.business.VideoTime;
import com.belvenix.net.Const;
import com.belvenix.net.common.NetViewStream;
import com.belvenix.util.common.NetviewType;
import com.belvenix.video.VideoChannel;
import com.melsatra.misc.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class VView extends View implements Runnable {

	private static String tag = "vview";
	private Handler handler = null;
	private ClientCameraNode cameraNode;
	private NetViewStream stream = null;
	private double framerate = 15;
	private int lastLevel = 0;

	Bitmap mBitQQ = null;
	/**
	 * Created by run at the stream's raw size; onDraw fills it from buffer, draws it and saves
	 * snapshots from it.
	 */
	private Bitmap VideoBit;
	Paint mPaint = null;
	Bitmap mSCBitmap = null;
	public int width = 320;
	public int height = 240;
	// protect original video heigth and width
	public int portWidth = 320;
	public int portHeight = 240;
	private int portLeft = 0;
	private int portTop = 0;
	/**
	 * Decoder frame size: the constructor assumes 640x480, and run switches to 320x240 unless the
	 * channel is 640 wide.
	 */
	public int rawWidth = 320;
	public int rawHeight = 240;
	private int extradata_size = 0;
	private byte extradata[];
	private boolean isInit = false;
	public int left = 0;
	public int top = 0;
	public int iconSize = 73;

	/**
	 * The last four bytes seen by MergeBuffer, packed big-endian; it equals 1 exactly when they
	 * are 00 00 00 01. The starting value cannot match before four real bytes are shifted in, and
	 * run sets it to -1 after each match for the same reason.
	 */
	private int mTrans = 0x0F0F0F0F;

	/**
	 * Set once the first audio frame has been decoded and the AudioTrack created; from then on,
	 * frames are cached or recorded and played.
	 */
	private boolean ifReceiveAudio = false;
	/**
	 * Mutes playback only: received audio is still decoded, cached and recorded.
	 */
	private boolean ifAudioOn = true;
	private boolean ifSendAudio = false;
	/**
	 * Pre-record caches that run allocates (500000 bytes of video, 1000000 of audio). Both restart
	 * at each SPS, and data past their capacity is dropped.
	 */
	private byte audioCached[];
	private byte videoCached[];
	private int audioCachedLen = 0;
	private int videoCachedLen = 0;
	private boolean isRecording = false;
	private boolean isTalking = false;
	private String videoPath;
	private String h264Path;
	private String aacPath;
	private FileOutputStream out;
	private FileOutputStream audioOut;
	private FileOutputStream outAudio;
	private FileOutputStream ntvOut;
	/**
	 * Stream stamps (frameNum and audioRecordFrameNum) taken at the cached SPS and at the last
	 * written unit; stopRecording derives the frame rate and the audio offset from them.
	 */
	private int videoRecordStartTime = 0;
	private int audioRecordStartTime = 0;
	private int videoRecordStopTime = 0;
	private int audioRecordStopTime = 0;
	private int videoRecordNum = 0;
	private NetViewStream videoStream;
	private AudioTrack track = null;
	private AudioRecord recorder = null;
	private static final int RECORDER_SAMPLERATE = 32000;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private long frameNum = 0;

	private Thread currThread = null;
	private Thread audioReceiveThread = null;
	private Thread audioSendThread = null;

	public final static int VIDEO_PLAYING = 1;
	public final static int VIDEO_BROKEN = 2;
	public final static int VIDEO_CLOSE = 3;
	public final static int VIDEO_FAILURE = 4;
	public final static int VIDEO_FPS_PERCENT = 5;

	private float fps = 0;
	private long decodeTime = 0;
	private long displayTime = 0;
	private int frames = 0;
	private long totalTime = 0;
	/**
	 * Decoder output in RGB_565 at two bytes per pixel, so 640*480*2 = 614400 bytes, sized for the
	 * 640x480 maximum so it also holds a 320x240 frame. The video thread writes it and onDraw
	 * reads it through buffer.
	 */
	byte[] mPixel;
	private ByteBuffer buffer;

	private Context parentContext;

	private VideoTime iStartTime;

	private VideoTime iEndTime;

	private int iTaskType;


	/**
	 * CPUdecision, from the CPUneon library, picks the native builds: 1 loads the NEON builds, any
	 * other value the plain ones. The view height keeps the 4:3 raw shape at the given width and
	 * is centered vertically in the given height, so width 720 and height 1280 give 540 and a top
	 * of 370.
	 */
	public VView(Context context, Handler hd,int width,int height,int iSize,int taskType,VideoTime startTime,VideoTime endTime) {
		super(context);

		parentContext = context;
		handler = hd;
		System.loadLibrary("CPUneon");
		if(CPUdecision()==1){
			System.loadLibrary("vo-aacenc");
			System.loadLibrary("ffmpeg");
			System.loadLibrary("ffmpeg-test-jni");
			System.loadLibrary("videokit");
			System.loadLibrary("codec");			
		}
		else {
			System.loadLibrary("vo-aacenc_noNeon");
			System.loadLibrary("ffmpeg_noNeon");
			System.loadLibrary("ffmpeg-test-jni_noNeon");
			System.loadLibrary("videokit_noNeon");
			System.loadLibrary("codec_noNeon");
		}

		setFocusable(true);

		mPaint = new Paint();
		mPaint.setColor(Color.RED);
	    
		iStartTime = startTime;
		iEndTime = endTime;
		iTaskType = taskType;
		rawWidth = 640;
		rawHeight = 480;
		this.width = width;
		this.height = rawHeight * width / rawWidth;
		this.portWidth = this.width;
		this.portHeight = this.height;
		this.iconSize = iSize;
		this.top = (height - this.height)/2;
		if(this.top < 0)
			this.top = 0;
		portLeft = this.left;
		portTop = this.top;
		mPixel = new byte[this.rawWidth * this.rawHeight * 2];
		buffer = ByteBuffer.wrap(mPixel);
		for (int i = 0; i < mPixel.length; i++) {
			mPixel[i] = 0;
		}
		this.setDrawingCacheEnabled(true);
		
	}

	public NetViewStream getStream() {
		return stream;
	}

	/**
	 * Takes effect only when not already recording, and expects playback to be running, since it
	 * reads videoStream and the caches that run allocates. The raw H.264 file starts with the
	 * cached units from the latest SPS, and for AV generations 2 and 3 the AAC file starts with
	 * the cached audio. Once isRecording is set, the receive threads append to these files instead
	 * of the caches.
	 */
	public void startRecording(String iVideoPath , String iH264Path , String iAacPath) {
		if (!isRecording) {
			videoPath = iVideoPath;
			h264Path = iH264Path;
			aacPath = iAacPath;
			try {
				out = new FileOutputStream(h264Path);
				out.write(videoCached, 0, videoCachedLen);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (videoStream.getAvGeneration()==VideoChannel.GENERATION_2_AV||videoStream.getAvGeneration()==VideoChannel.GENERATION_3_PHONE) {
				try {
					outAudio = new FileOutputStream(aacPath);
					outAudio.write(audioCached, 0, audioCachedLen);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isRecording = true;
		}
	}

	/**
	 * Closes the raw files, picks a frame rate and runs ffmpeg to wrap them into videoPath with
	 * stream copy, so nothing is re-encoded.
	 */
	public void stopRecording() {
		if (!isRecording)// check if recording
			return;
		// The count and stamps are taken before the flag clears, so an SPS that the read thread
		// handles after the stop cannot restart them.
		int videoRecordNum = this.videoRecordNum, videoRecordStartTime = this.videoRecordStartTime,
				videoRecordStopTime = this.videoRecordStopTime, audioRecordStartTime = this.audioRecordStartTime;
		isRecording = false;
		try {
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (videoStream.getAvGeneration()==VideoChannel.GENERATION_2_AV||videoStream.getAvGeneration()==VideoChannel.GENERATION_3_PHONE) {
			try {
				outAudio.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String videoFramerate = String.valueOf(15);
		// On camera firmware version 1, builds 605 and 606, replay and non-TCPLAN live streams are
		// muxed at three fifths of the channel rate, so 15 gives 9; all other cases use the
		// channel rate.
		if (NVBusinessUtil.getCameraRomVerNum(ProfileManager.getInstance().getCurrentCamera().romVersion) == 1
				&& (NVBusinessUtil.getCameraRomBuildNum(ProfileManager.getInstance().getCurrentCamera().romVersion) == 605||NVBusinessUtil.getCameraRomBuildNum(ProfileManager.getInstance().getCurrentCamera().romVersion) == 606)) {
			if(videoStream.selectedChannel.isReplay()){
				videoFramerate = String.valueOf(videoStream.selectedChannel.getFramerate()/5 * 3);
			}
			else if(videoStream.selectedChannel.isLive())
			{
				if(videoStream.getConnectMode()!=Const.CONNECT_MODE_TCPLAN)
				{
					videoFramerate = String.valueOf(videoStream.selectedChannel.getFramerate()/5 * 3);
				}
				else
				{
					videoFramerate = String.valueOf(videoStream.selectedChannel.getFramerate());
				}
				
			}
		} else {
			videoFramerate = String.valueOf(videoStream.selectedChannel.getFramerate());
		}
		
		android.util.Log.d("LIB-DEBUG",h264Path);
		android.util.Log.d("LIB-DEBUG",aacPath);
		boolean audioFlag = false;
		// Audio is muxed only when the AAC file exists and is not empty; otherwise the video-only
		// command runs.
		File f =new File(aacPath);
		if(f.exists()){
			try {
				FileInputStream in = new FileInputStream(f);
				if(in!=null)
				{
					if(in.available()>0)
						audioFlag=true;
					in.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			 catch (IOException e) {
					e.printStackTrace();
				}
		}
		if(audioFlag)
		{
			// When audio is muxed in and the span is above 0, the measured rate replaces the one
			// chosen above. It is frames decoded divided by the elapsed frameNum span, taken as
			// milliseconds. For example, 270 frames over 30000 gives 9.
			if(videoRecordStopTime>videoRecordStartTime)
				videoFramerate = String.valueOf((int)(videoRecordNum/((double)(videoRecordStopTime-videoRecordStartTime)/1000)));
			// The -itsoffset option delays whichever input follows it, so the stream that started
			// later is shifted. For example, a 2350 difference gives "2.350" seconds.
			if(videoRecordStartTime>audioRecordStartTime)
			{
				int timeInfo = (videoRecordStartTime-audioRecordStartTime)/1000;
				int miliSecond = (videoRecordStartTime-audioRecordStartTime) - timeInfo*1000;
				String itsoffset = String.valueOf(timeInfo)+"."+String.format(Locale.US, "%03d", miliSecond);
				// -r placed before -i sets the rate of the raw H.264 input, which carries no
				// timestamps of its own; aac_adtstoasc rewrites the ADTS headers for the output
				// container.
				String[] cmd = { "ffmpeg","-r", videoFramerate,"-itsoffset", itsoffset , "-i", h264Path,"-i", aacPath , "-absf","aac_adtstoasc", "-vcodec", "copy", "-acodec", "copy",videoPath };
				runFFMPEG(cmd);
			}
			else if(audioRecordStartTime>videoRecordStartTime)
			{
				int timeInfo = (audioRecordStartTime-videoRecordStartTime)/1000;
				int miliSecond = (audioRecordStartTime-videoRecordStartTime) - timeInfo*1000;
				String itsoffset = String.valueOf(timeInfo)+"."+String.format(Locale.US, "%03d", miliSecond);
				String[] cmd = { "ffmpeg","-r", videoFramerate, "-i", h264Path,"-itsoffset", itsoffset, "-i", aacPath , "-absf","aac_adtstoasc", "-vcodec", "copy", "-acodec", "copy",videoPath };
				runFFMPEG(cmd);
			}
			else
			{
				String[] cmd = { "ffmpeg","-r", videoFramerate, "-i", h264Path,"-i", aacPath , "-absf","aac_adtstoasc", "-vcodec", "copy", "-acodec", "copy","-sameq",videoPath };	
				runFFMPEG(cmd);	
			}
		}
		else
		{
			String[] cmd = { "ffmpeg","-r", videoFramerate, "-i", h264Path, "-vcodec", "copy","-sameq",videoPath };	
			runFFMPEG(cmd);	
		}
	}

	/**
	 * Sets the drawn video size and puts the video at the view's top-left corner; onDraw uses the
	 * new values on its next frame.
	 */
	public void resizeVView(int w, int h) {
		this.width = w;
		this.height = h;
		this.left = 0;
		this.top = 0;
	}

	/**
	 * Restores the size computed by the constructor, with left and top set to 0.
	 */
	public void resizeVView() {
		this.width = portWidth;
		this.height = portHeight;
		this.left = 0;
		this.top = 0;
	}

	/**
	 * Does nothing while already talking. Captures 32 kHz mono 16-bit PCM from the microphone with
	 * the platform's minimum buffer, and starts a thread that encodes and sends it until
	 * stopSendAudio or stop interrupts it.
	 */
	public void startSendAudio() {
		if(isTalking==false){
			int bufferSize = 0;
			bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
					RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					RECORDER_SAMPLERATE, RECORDER_CHANNELS,
					RECORDER_AUDIO_ENCODING, bufferSize);
			recorder.startRecording();
			// The send thread keeps its own recorder, which stopSendAudio may clear under it.
			final AudioRecord sendRecorder = recorder;
			ifSendAudio = true;
			isTalking = true;
			audioSendThread = new Thread(new Runnable() {
	
				@Override
				public void run() {
					byte[] cache = new byte[10000];
					int readNum = 0;
					int DecodeBufSize = 2048;
					// The native encoder is set up on the send thread and finished there once the
					// loop ends.
					encodeInit();
					while (!audioSendThread.isInterrupted()) {
						if (ifSendAudio) {
							readNum = sendRecorder.read(cache, 0, DecodeBufSize);
							// AudioRecord.read returns a negative error code once the recorder is
							// stopped or released, so only positive counts are encoded.
							if (readNum > 0) {
								byte[] readOut = NetviewType.subarray(cache, 0, DecodeBufSize);
								byte[] aacData = encodeOneFrame(readOut);
								// Empty encoder output is not sent.
								if(aacData.length>0){
									videoStream.sendAudioFrame(aacData , aacData.length);
								}
							}
						}
					}
					encodeFinish();
				}
				
			},"AudioSend Thread");
			
			audioSendThread.start();
		}
	}

	/**
	 * Does nothing unless talking. The interrupt ends the send loop, which then calls
	 * encodeFinish.
	 */
	public void stopSendAudio() {
		if(isTalking){
			isTalking=false;
			audioSendThread.interrupt();
			recorder.stop();
			recorder.release();
			recorder = null;
			ifSendAudio = false;
		}
	}

	public void turnAudioOn() {
		ifAudioOn = true;
	}

	public void turnAudioOff() {
		ifAudioOn = false;
	}

	/**
	 * Stops any earlier playback first, then starts the video thread (run) and an audio thread.
	 * The audio thread polls every millisecond until run has opened videoStream, and an interrupt
	 * during that wait ends it.
	 */
	public void playVideo( ClientCameraNode camera ) {
		this.cameraNode = camera;
		this.stop();
		currThread = new Thread(this);
		currThread.start();
		audioReceiveThread = new Thread(new Runnable() {

			@Override
			public void run() {
				byte[] audioCache = new byte[10000];
				int readNum = 0;

				// wait until the video thread has opened the stream, or the view is stopped
				while (videoStream==null) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
				// The first frame received is decoded only to learn the sample rate and channel
				// count for the AudioTrack; it is neither played nor cached.
				track = null;
				ifReceiveAudio = false;
				decodeInit();
				
				while (!audioReceiveThread.isInterrupted()) {
					if (!ifReceiveAudio) {
						readNum = videoStream.readAudioFrame(audioCache);
						if (readNum > 0) {
							byte[] readOut = NetviewType.subarray(audioCache, 0, readNum);
							DecodeResult aacDecode = new DecodeResult();
							int ifSuccess = decodeOneFrame(readOut, aacDecode);
							android.util.Log.d("aacdecodeinfo", "res:" + ifSuccess + " samplerate:" + aacDecode.samplerate + " channel:" + aacDecode.channel);
							// A channel count of 2 selects stereo; any other value plays as mono.
							int iChannel = aacDecode.channel == 2? AudioFormat.CHANNEL_CONFIGURATION_STEREO: AudioFormat.CHANNEL_CONFIGURATION_MONO;
							int iMinBufSize   = AudioTrack.getMinBufferSize(aacDecode.samplerate,
									iChannel,
											AudioFormat.ENCODING_PCM_16BIT );
							track = new AudioTrack(AudioManager.STREAM_MUSIC,
						                aacDecode.samplerate, // sampleRateInHz
						                iChannel, // channelConfig
						                AudioFormat.ENCODING_PCM_16BIT, // audioFormat
						                iMinBufSize, // bufferSizeInBytes
						                AudioTrack.MODE_STREAM); // mode
							
							ifReceiveAudio = true;
							track.play();
						}
					}
					if (ifReceiveAudio) {
						readNum = videoStream.readAudioFrame(audioCache);
						if (readNum > 0) {
							if (isRecording) {
								try {
									outAudio.write(audioCache, 0, readNum);
									audioRecordStopTime = videoStream.audioRecordFrameNum;
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// A frame that would overflow the cache is dropped; the SPS
								// handling in run empties the cache again.
								if (readNum > 0 && audioCachedLen + readNum <= audioCached.length) {
									System.arraycopy(audioCache, 0,
											audioCached, audioCachedLen,
											readNum);
									audioCachedLen += readNum;
								}
							}
							
							byte[] readOut = NetviewType.subarray(audioCache, 0, readNum);
							DecodeResult aacDecode = new DecodeResult();
							decodeOneFrame(readOut, aacDecode);
							// Decoded PCM is played even while recording, unless muted.
							if(aacDecode.data.length>0&&ifAudioOn){
								track.write(aacDecode.data, 0, aacDecode.data.length);
							}
							
						}
					}
				}
				// Reached only after the thread is interrupted; the native decoder and the track
				// are released here.
				decodeFinish();
				if (track != null) {
					track.stop();
					track.release();
				}
			}

		},"AudioReceive Thread");
		audioReceiveThread.start();
	}

	/**
	 * Opens a live stream, or a replay stream between iStartTime and iEndTime, depending on the
	 * task type, and keeps its nominal frame rate for the fps levels. On any exception it closes
	 * whatever stream the field holds and returns null, which run reports as VIDEO_FAILURE.
	 */
	private NetViewStream getVideoStream(String camid, String userId,
			String pass) {
		try {
			if (iTaskType==Const.TASK_TYPE_LIVING) {
				stream = new NetViewStream(camid, userId, pass);
			}
			else if(iTaskType==Const.TASK_TYPE_REPLAY){
				stream = new NetViewStream(camid, userId, pass,Const.TASK_TYPE_REPLAY,iStartTime,iEndTime);
			}
			framerate = stream.framerate;
			return stream;
		} catch (Exception e) {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
		return null;
	}

	/**
	 * The stream is closed before the interrupts, and the video loop also ends on a read exception
	 * or a non-positive count.
	 */
	public void stop() {
		// The audio threads are stopped too when the video thread has already ended.
		if (currThread != null) {
			if (videoStream != null) {
				try {
					videoStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			currThread.interrupt();
			audioReceiveThread.interrupt();
			if(audioSendThread!=null)
				audioSendThread.interrupt();
			if(recorder!=null){
				recorder.stop();
				recorder.release();
				recorder = null;
				isTalking = false;
			}
		}
		// Cleared even when already null, so isPlaying reports false until the next playVideo.
		currThread = null;
	}

	public boolean isPlaying() {
		if (currThread != null && currThread.isAlive()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (videoStream != null && VideoBit != null) {

			VideoBit.copyPixelsFromBuffer(buffer);
			buffer.position(0);

			// When the decoded-frame count reads 3, 18, 33, 48, 63, 78 or 93 at draw time, the
			// handler is told playback is live, and two PNG snapshots are saved in app-private
			// storage: an iconSize square as cameraId.png and a width-by-height image as
			// cameraId_ori.png. One count can be seen by more than one draw, so this may repeat.
			if (frames % 15 == 3 && frames < 100) {
				try {
					Message msg = new Message();
					msg.what = VIDEO_PLAYING;
					handler.sendMessage(msg);

					Bitmap icon = Bitmap.createScaledBitmap(VideoBit,
							iconSize, iconSize, true);
					FileOutputStream fout = parentContext.openFileOutput(
							cameraNode.cameraId + ".png",
							Context.MODE_PRIVATE);
					try {
						icon.compress(Bitmap.CompressFormat.PNG, 100, fout);
						fout.flush();
					} finally {
						fout.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					Bitmap temp = Bitmap.createScaledBitmap(VideoBit,
							width, height, false);
					FileOutputStream fout2 = parentContext.openFileOutput(
							cameraNode.cameraId + "_ori.png",
							Context.MODE_PRIVATE);
					try {
						temp.compress(Bitmap.CompressFormat.PNG, 100, fout2);
						fout2.flush();
					} finally {
						fout2.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			canvas.drawColor(Color.BLACK);
			canvas.drawARGB(0xFF, 132, 130, 132);
			// The scale also applies to left and top, which are view pixels, so they are divided by it.
			float wS = (float) width / (float) rawWidth;
			float hS = (float) height / (float) rawHeight;
			canvas.scale(wS, hS);
			// With width 960 over rawWidth 640, wS is 1.5, so a left of 30 becomes 20 in bitmap
			// units and lands back at 30 on screen.
			canvas.drawBitmap(VideoBit, left / wS, top / hS, null);
		}

	}

	/**
	 * Returns how many bytes it took from SockBuf, starting at SockBufUsed. It stops just after a
	 * start code, at SockRemain, or when NalBuf is full, and mTrans carries a partial start code
	 * across calls. For example, from AA 00 00 00 01 BB with mTrans at -1, it copies five bytes,
	 * leaves mTrans at 1 and leaves BB for the next call.
	 */
	int MergeBuffer(byte[] NalBuf, int NalBufUsed, byte[] SockBuf,
			int SockBufUsed, int SockRemain) {
		int i = 0;
		byte Temp;

		// copy bytes until a 0x00000001 start code has been seen or NalBuf is full
		for (i = 0; i < SockRemain && i + NalBufUsed < NalBuf.length; i++) {
			Temp = SockBuf[i + SockBufUsed];
			NalBuf[i + NalBufUsed] = Temp;

			mTrans <<= 8;
			mTrans |= Temp;
			if (mTrans == 1) {
				i++;
				break;
			}
		}

		return i;
	}

	/**
	 * Opens the stream and sets the raw size: 640x480 when the channel is 640 wide, otherwise
	 * 320x240. After the read loop ends, it closes the stream and releases the decoder, and clears
	 * isInit so the next playback initializes the decoder again.
	 */
	@Override
	public void run() {
		videoStream = getVideoStream(cameraNode.cameraId, ProfileManager.getInstance().getCurrentUser().getUsername(),ProfileManager.getInstance().getCurrentUser().getPassword());
		if (videoStream == null) {
			Message msg = new Message();
			msg.what = VIDEO_FAILURE;
			handler.sendMessage(msg);
			return;
		}
		
		if ( videoStream.channelWidth != 640){
			rawWidth = 320;
			rawHeight = 240;
		}else{
			rawWidth = 640;
			rawHeight = 480;
		}
		
		long start, end;

		if ( videoStream.channelWidth != 640){
			VideoBit = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
		} else {
			VideoBit = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
		} 

		long last = System.currentTimeMillis();
		int flen = 0;
		int NalBufUsed = 0;
		boolean bFirst = true;
		boolean bFindPPS = true;
		int SockBufUsed = 0;
		byte SockBuf[] = new byte[2048];
		// Room for one NAL unit of up to 40980 bytes, both start codes included; larger units are
		// dropped.
		byte NalBuf[] = new byte[40480 + 500];
		int i;
		fps = 0;
		decodeTime = 0;
		displayTime = 0;
		frames = 0;
		int lastFrames = 0;
		if (videoStream != null) {
			videoCached = new byte[500000];
			audioCached = new byte[1000000];
			start = System.currentTimeMillis();
			last = start;
			while ((!Thread.currentThread().isInterrupted())
			) {
				try {
					flen = videoStream.read(SockBuf, 0, 2048);
				} catch (Exception e) {
					break;
				}

				if (flen <= 0) {
					System.out.println("Error occurs when reading video stream");
					break;
				}

				SockBufUsed = 0;
				while (flen - SockBufUsed > 0) {
					i = MergeBuffer(NalBuf, NalBufUsed, SockBuf, SockBufUsed,
							flen - SockBufUsed);
					NalBufUsed += i;
					SockBufUsed += i;

					// The bytes that follow are then gathered as if they began a new unit.
					if (mTrans != 1 && NalBufUsed >= NalBuf.length) {
						// NAL unit larger than NalBuf: drop it
						NalBuf[0] = 0;
						NalBuf[1] = 0;
						NalBuf[2] = 0;
						NalBuf[3] = 1;
						NalBufUsed = 4;
						continue;
					}

					// NalBuf now holds the leading start code, the unit, and the next unit's start
					// code as its last four bytes. That is why NalBufUsed - 4 is used, and why
					// each reset writes 00 00 00 01 with NalBufUsed 4. Byte 4 is the NAL header;
					// its low five bits give the type, and 7 is SPS.
					if (mTrans == 1) {
						mTrans = -1;
						// The first start code only opens a unit, and its bytes stay in NalBuf as
						// the prefix.
						if (bFirst == true) // the first start flag
						{
							bFirst = false;
						} else // a complete NAL data, include 0x00000001 trail.
						{
							if (bFindPPS == true)
							{
								// skip NAL units until the first SPS arrives
								if ((NalBuf[4] & 0x1F) != 7) {
									NalBuf[0] = 0;
									NalBuf[1] = 0;
									NalBuf[2] = 0;
									NalBuf[3] = 1;
									NalBufUsed = 4;
									continue;
								} else {
									bFindPPS = false;
								}
							}

							if (isRecording) {
								try {
									// Each unit is written with its leading start code, giving an
									// Annex B stream.
									out.write(NalBuf, 0, NalBufUsed - 4);
									videoRecordStopTime = videoStream.frameNum;
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							} else {
								// Each SPS restarts the caches and their start stamps, so the
								// cache, and any file that startRecording seeds from it, begins at
								// the most recent SPS.
								if ((NalBuf[4] & 0x1F) == 7) {
									// clear video/audio record cache
									videoCachedLen = 0;
									audioCachedLen = 0;
									videoRecordStartTime = videoStream.frameNum;
									audioRecordStartTime = videoStream.audioRecordFrameNum;
									videoRecordNum = 0;
								}
								// A unit that would overflow the video cache is skipped, and the
								// cache keeps what it had.
								if (videoCachedLen + NalBufUsed - 4 <= videoCached.length) {
									System.arraycopy(NalBuf, 0, videoCached,
											videoCachedLen, NalBufUsed - 4);
									videoCachedLen += NalBufUsed - 4;
								}
							}
							// video show
							long nanos = System.nanoTime();
							// The unit that triggers decoder setup, which is the first SPS, is not
							// passed to iDecoderNal; decoding starts with the unit after it.
							if (isInit == false) {
								iInitDecoder(rawWidth, rawHeight);
								isInit = true;
								NalBuf[0] = 0;
								NalBuf[1] = 0;
								NalBuf[2] = 0;
								NalBuf[3] = 1;
								NalBufUsed = 4;
								continue;
							}
							// A positive result means a picture was written into mPixel;
							// postInvalidate then has the UI thread copy it in onDraw.
							int iTemp = iDecoderNal(NalBuf, NalBufUsed - 4, mPixel);
							decodeTime += (System.nanoTime() - nanos) / 1000000;

							if (iTemp > 0) {
								videoRecordNum++;

								frames++;
								nanos = System.nanoTime();

								postInvalidate();
								displayTime += (System.nanoTime() - nanos) / 1000000;
							}

							end = System.currentTimeMillis();
							totalTime = end - start;
							// About once a second, fps is the number of frames decoded since the
							// last check over the elapsed time. It is graded against the nominal
							// rate: above 0.1% is level 1, from a third level 2, and from two
							// thirds level 3. With framerate 15, 8 frames in 1250 ms give fps 6.4,
							// a ratio of about 0.43 and level 2.
							if (end - last > 1000) {
								fps = (frames - lastFrames) / (float) (end - last)
										* 1000;
								int currLevel = 0;
								double percent = fps / framerate;
								if (percent > 0.001) {
									currLevel++;
								}
								if (percent >= 0.333) {
									currLevel++;
								}
								if (percent >= 0.667) {
									currLevel++;
								}

								Log.i("Decode", String.format(
										"frame decoded: %s fps: %.2f level:%d", frames, fps, currLevel ));
								
								// The handler hears of a level only when it changes.
								if (lastLevel != currLevel) {
									handler.obtainMessage(VIDEO_FPS_PERCENT, currLevel)
											.sendToTarget();
								}
								
								lastLevel = currLevel;
								lastFrames = frames;

								last = System.currentTimeMillis();
							}

							NalBuf[0] = 0;
							NalBuf[1] = 0;
							NalBuf[2] = 0;
							NalBuf[3] = 1;
							NalBufUsed = 4;
						}
					}
				} // end of while
			} // end of while

			try {
				if (videoStream != null) {
					videoStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			iUninitDecoder();
			isInit = false;
		}

		Log.i(tag, "Exit");
	}

    /**
     * Native AAC decoder; it fills the given DecodeResult with the sample rate, the channel count
     * and the PCM data.
     */
    public native int decodeOneFrame(byte[] byte1,  DecodeResult  decodeResult );
    /**
     * Out-parameter of decodeOneFrame; data holds the 16-bit PCM that the AudioTrack plays.
     */
    public class DecodeResult{
    	public int samplerate;
    	public int channel;
    	public byte[] data;
    }
    public native int iInitDecoder(int width, int height);
    /**
     * Decodes one NAL unit, start code included, into bufOut; run treats a positive return as a
     * produced picture.
     */
    public native int iDecoderNal(byte nal[], int nalLen, byte bufOut[]);
    public native int iUninitDecoder();
	/**
	 * Runs ffmpeg with the given argument list, whose first entry is the program name.
	 */
	public native void runFFMPEG(String[] command);
	public native void decodeInit();
    public native void decodeFinish();
    public native void encodeInit();
    public native byte[] encodeOneFrame(byte[] buf);
    public native void encodeFinish();
    /**
     * The constructor loads the NEON builds when this returns 1.
     */
    public native int CPUdecision();
}
