/*
 * Plays one camera stream: play() starts a thread that opens a NetViewStream with the node and
 * credentials stored by init(), then sizes a bitmap from the selected channel. Separate threads
 * then split the socket data into H.264 frames and decode them into that bitmap, and read, decode
 * and play AAC audio frames. Status changes reach the UI as Handler messages whose what is one of
 * the STATUS_ codes, and decoded pictures go to the bound callback. The control object also caches
 * the stream since the last SPS so that a recording can start from it, muxes recordings with
 * ffmpeg, and sends microphone audio back for talking. init() must come before play(), because
 * startPlayer reads what init stored.
 */
package com.melsatra.android.media;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.util.Log;

import com.belvenix.business.ClientCameraNode;
import com.belvenix.business.NVUserCredentials;
import com.belvenix.business.VideoTime;
import com.belvenix.net.Const;
import com.belvenix.net.common.NetViewException;
import com.belvenix.net.common.NetViewStream;
import com.belvenix.sensor.SensorDataHandler;
import com.belvenix.util.common.NetviewType;
import com.belvenix.video.VideoChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * 设备播放器
 */
public class CameraPlayer implements SensorDataHandler {

    /**
     * Receives resize, thumbnail and frame updates. It may be null; pictures are then still
     * decoded into the bitmap but handed to no one.
     */
    public PlayerCallbackInterf callbackInterf;
    /**
     * Set to the camera id by init.
     */
    public String PLAYER_NAME = "";

    //播放参数
    public ClientCameraNode cameraNode;
    /**
     * Username and password are read from it only when startPlayer opens the stream.
     */
    private NVUserCredentials userCredentials;
    /**
     * Passed to the stream. Only the live and replay task types start the read loops after
     * connecting.
     */
    public int iTaskType;
    /**
     * Start and end times are passed to NetViewStream unchanged.
     */
    public VideoTime iStartTime;
    public VideoTime iEndTime;

    //视频位图
    private Bitmap VideoBit;
    //视频数据临时缓冲区
    private byte[] mPixel;
    /**
     * Wraps mPixel, so whatever the decoder writes into mPixel is what copyPixelsFromBuffer copies
     * into VideoBit.
     */
    private ByteBuffer buffer;

    //线程
    public Thread videoReadThread;
    /**
     * isActive treats the player as running while either read thread is alive. audioWriteThread
     * belongs to talking and is not counted.
     */
    public Thread audioReadThread;
    public Thread audioWriteThread;

    //控制
    private CameraPlayerControl playerControl = new CameraPlayerControl();

    //播放器状态
    public static final int STATUS_UNKNOWN = 0;
    /**
     * Sent as the what of handler messages. Only STATUS_FPS_CHANGE and STATUS_SENSOR_UPDATE carry
     * an object: the fps level 0 to 3, or the sensor data.
     */
    public static final int STATUS_NEW = 1;
    public static final int STATUS_INITED = 2;
    public static final int STATUS_CONNECT_START = 3;
    public static final int STATUS_CONNECT_FAIL = 4;
    public static final int STATUS_CONNECT_SUCC = 5;
    public static final int STATUS_VIDEO_DECODED = 6;
    public static final int STATUS_MUTE = 7;
    public static final int STATUS_UNMUTE = 8;
    public static final int STATUS_CONNECT_BROKEN = 9;
    public static final int STATUS_STOPED = 10;
    public static final int STATUS_TALKING_START = 11;
    public static final int STATUS_TALKING_END = 12;
    public static final int STATUS_RECORDING_START = 13;
    public static final int STATUS_RECORDING_END = 14;
    public static final int STATUS_RECORDING_COMPRESS_START = 15;
    public static final int STATUS_RECORDING_COMPRESS_END = 16;
    public static final int STATUS_FPS_CHANGE = 17;
    public static final int STATUS_SENSOR_UPDATE = 18;
    public static final int STATUS_BINDED = 19;
    public static final int STATUS_TCP_CONNECTION = 20;
    public static final int STATUS_UDP_CONNECTION = 21;
    public static final int STATUS_TRANSFER_CONNECTION = 22;

    //播放连接
    public NetViewStream nvStream;
    /**
     * Set by stop and close and cleared by play. Both read loops leave once they see it, but they
     * check it only between reads.
     */
    public boolean isStoped = false;

    //功能参数
    private boolean hasVideo;
    /**
     * Set from the channel generation after connecting and cleared when the matching read thread
     * ends. startRecording opens a source file only for a kind that is true.
     */
    private boolean hasAudio;

    /**
     * Target of every status message. While it is null, statusUpdate drops them.
     */
    public Handler handler = null;

    public CameraPlayer() {

        //置初始状态
        statusUpdate(STATUS_NEW);
        //打印log
        System.out.println("new camera player.");
    }

    /**
     * Attaches the callback and handler. If the stream is already playing, the view gets the
     * channel size at once, because startPlayer sends the resize only to a callback that is
     * present when it connects.
     */
    public void bind(PlayerCallbackInterf callbackInterf, Handler handler) {

        this.callbackInterf = callbackInterf;
        this.handler = handler;
        if (nvStream != null && isActive() && callbackInterf != null) {

            callbackInterf.resizeViewScale(nvStream.selectedChannel.getWidth(), nvStream.selectedChannel.getHeight());
        }
        statusUpdate(STATUS_BINDED);
    }

    /**
     * Stores the parameters that startPlayer reads later. Nothing is opened here, so this must run
     * before play.
     */
    public void init(ClientCameraNode cameraNode, NVUserCredentials userCredentials, int taskType, VideoTime startTime, VideoTime endTime) {

        //播放参数
        this.PLAYER_NAME = cameraNode.cameraId;
        this.cameraNode = cameraNode;
        this.userCredentials = userCredentials;
        this.iTaskType = taskType;
        this.iStartTime = startTime;
        this.iEndTime = endTime;

        statusUpdate(STATUS_INITED);
    }

    public boolean isActive() {

        return (videoReadThread != null && videoReadThread.isAlive()) || (audioReadThread != null && audioReadThread.isAlive());
    }

    public PlayerControlInterf getPlayerController() {

        return this.playerControl;
    }

    //VoIP模式开关开启
    private boolean VoIPOn = false;

    /**
     * Switches the stream between audio only and video plus audio. Turning it off clears saved, so
     * a fresh thumbnail is taken from the pictures that follow. The flag changes even with no
     * stream, but then no mode is sent.
     */
    public void changeVoIPMode(boolean on) {

        if (nvStream != null) {
            if (on) {
                this.nvStream.setAvMode(Const.AV_MODE_AUDIO_ONLY);
            } else {
                this.saved = false;
                this.nvStream.setAvMode(Const.AV_MODE_VIDEO_AUDIO);
            }
        }
        this.VoIPOn = on;
    }

    public boolean isVoIPOn() {

        return VoIPOn;
    }

    //终止连接
    public void close() {

        // As in stop, the read loops leave at their next check.
        isStoped = true;
        // Unlike stop, this leaves talking and recording as they are and posts no STATUS_STOPED.
        stopPlayer();
    }

    //播放器控制
    class CameraPlayerControl implements PlayerControlInterf {

        /**
         * Returns at once. Connecting and starting the loops happen on a new thread, so results
         * arrive only as status messages. Each call opens a new stream and overwrites nvStream.
         */
        public void play() {

            isStoped = false;
            Thread aMainThread = new Thread(new Runnable() {

                public void run() {

                    //开始连接
                    statusUpdate(STATUS_CONNECT_START);
                    //开始播放
                    if (startPlayer()) {
                        //连接成功
                        statusUpdate(STATUS_CONNECT_SUCC);
                        //播放
                        if (iTaskType == Const.TASK_TYPE_LIVING || iTaskType == Const.TASK_TYPE_REPLAY) {
                            // The generation decides which kinds a recording may include:
                            // generation 1 is video only, while 2 and 3 carry audio too. Any other
                            // value leaves both flags as they were. The audio loop is started in
                            // every case.
                            int generation = nvStream.selectedChannel.getGeneration();
                            if (generation == VideoChannel.GENERATION_1_VIDEO) {
                                hasVideo = true;
                                hasAudio = false;
                            } else if (generation == VideoChannel.GENERATION_2_AV || generation == VideoChannel.GENERATION_3_PHONE) {
                                hasVideo = true;
                                hasAudio = true;
                            }
                            //开始视频解码和播放循环
                            openReadVideo();
                            //开始音频解码和播放循环
                            openReadAudio();
                        }
                    } else {
                        //连接失败
                        statusUpdate(STATUS_CONNECT_FAIL);
                    }

                    System.out.println("camera player main thread finish..");
                }
            });
            aMainThread.start();
        }

        public void pause() {

        }

        /**
         * Tears down in order: talking first, then recording without compressing, then an
         * interrupt to each read thread, then the stream close. Setting isStoped first means each
         * loop leaves at its next check between reads. STATUS_STOPED is posted whether or not
         * anything was running.
         */
        public void stop() {

            isStoped = true;
            if (isActive()) {
                //停留说话
                closeTalking();
                //停止录像
                closeRecording();
                //停留视频解码和播放循环
                closeReadVideo();
                //停止音频解码和播放循环
                closeReadAudio();
                //结束播放器
                stopPlayer();
            }
            statusUpdate(STATUS_STOPED);
        }

        //录像数据缓存
        private byte[] videoCached;
        /**
         * While not recording, these hold the stream since the last SPS, so startRecording can
         * begin each file at a decodable point. The lengths are the used parts of arrays that the
         * video thread allocates.
         */
        private byte[] audioCached;
        private int videoCachedLen = 0;
        private int audioCachedLen = 0;
        /**
         * False until the video loop has set up the H.264 decoder. It is reset when that loop
         * ends, so the next play sets the decoder up again.
         */
        private boolean isVideoInited = false;

        //fps计算
        private float fps = 0;
        /**
         * Last fps level posted. STATUS_FPS_CHANGE goes out only when a new level differs from it,
         * and it is not reset between plays.
         */
        private int lastLevel = 0;

        //视频循环
        private void openReadVideo() {

            if (nvStream != null) {

                videoReadThread = new Thread(new Runnable() {

                    public void run() {

                        //视频缓冲区参数
                        boolean bFirst = true;
                        // Stays true until a frame with NAL type 7 (an SPS) is seen. Every frame
                        // before that is dropped.
                        boolean bFindPPS = true;
                        int videoRecvFrames = 0;
                        int NalBufUsed = 0, SockBufUsed = 0;
                        // NalBuf holds the frame being assembled, up to 409800 bytes. SockBuf
                        // takes one socket read of up to 2048 bytes.
                        byte[] NalBuf = new byte[409800];
                        byte[] SockBuf = new byte[2048];
                        //参数初始化
                        fps = 0;
                        frames = 0;
                        //录像数据缓存
                        videoCached = new byte[5000000];
                        audioCached = new byte[1000000];
                        //fps时间
                        long tmCount = System.currentTimeMillis();
                        // tmStop marks the start of the current fps window, and lastFrames is the
                        // picture count at that point.
                        long tmStop = tmCount;
                        long lastFrames = 0;

                        while (true) {

                            if (Thread.currentThread().isInterrupted() || isStoped) {

                                break;
                            }
                            int r;
                            try {
                                r = nvStream.read(SockBuf, 0, SockBuf.length);
                            } catch (Exception e) {
                                break;
                            }
                            // A read of zero or less ends the loop, as does an exception thrown by
                            // read.
                            if (r <= 0) {

                                System.out.println("Error occurs when reading video stream");
                                break;
                            }
                            try {
                                SockBufUsed = 0;
                                // One read can hold several start codes. Merging therefore repeats
                                // until all r bytes are used, and each MergeBuffer call stops
                                // after at most one start code.
                                while (r - SockBufUsed > 0) {
                                    //合成帧数据
                                    int NalBufUsed_add = MergeBuffer(NalBuf, NalBufUsed, SockBuf, SockBufUsed, r - SockBufUsed);
                                    // Both indexes advance by the same count, because every byte
                                    // scanned is copied. When the count ends on a start code,
                                    // NalBuf holds 00 00 00 01, one frame, and the next start
                                    // code, so the frame with its own leading start code is the
                                    // first NalBufUsed - 4 bytes.
                                    NalBufUsed += NalBufUsed_add;
                                    SockBufUsed += NalBufUsed_add;
                                    //组合得到数据帧
                                    while (mTrans == 0x00000001) {
                                        //每次重置数据帧控制位
                                        mTrans = 0xffffffff;
                                        // The first start code only marks where frames begin. The
                                        // bytes before it are discarded by the reset at the bottom
                                        // of this loop.
                                        if (bFirst) { //以结束帧头开始

                                            bFirst = false;
                                        } else {  //提取数据帧

                                            //每次会话第一次必须是SPS
                                            if (bFindPPS) {
                                                // NalBuf[4] is the NAL header right after the
                                                // leading start code. Its low five bits are the
                                                // H.264 NAL type, and 7 is an SPS. Until an SPS
                                                // arrives, each frame is dropped by resetting to a
                                                // bare start code, so caching and decoding begin at
                                                // an SPS.
                                                if ((NalBuf[4] & 0x1f) != 7) {

                                                    NalBuf[0] = 0;
                                                    NalBuf[1] = 0;
                                                    NalBuf[2] = 0;
                                                    NalBuf[3] = 1;
                                                    NalBufUsed = 4;
                                                    break;
                                                } else {
                                                    bFindPPS = false;
                                                }
                                            }
                                            //保存录像数据
                                            if (record_isRecording) {
                                                try {
                                                    // While recording, each frame goes straight to the
                                                    // file with its start code. The stream's frame
                                                    // number becomes the stop stamp that later gives the
                                                    // framerate.
                                                    videoOutputStream.write(NalBuf, 0, NalBufUsed - 4);
                                                    videoRecordStopTime = nvStream.frameNum;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                //保存最近的数据缓冲区
                                                if ((NalBuf[4] & 0x1f) == 7) {
                                                    // Each SPS restarts the caches and stamps, so a
                                                    // recording opens with the latest SPS and what
                                                    // followed it. Example: with an SPS every 50 frames,
                                                    // the video cache never holds more than those 50
                                                    // frames.
                                                    videoCachedLen = 0;
                                                    audioCachedLen = 0;
                                                    videoRecordStartTime = nvStream.frameNum;
                                                    audioRecordStartTime = nvStream.audioRecordFrameNum;
                                                    videoRecordNum = 0;
                                                }
                                                int nalLen = NalBufUsed - 4;
                                                // A frame that would overflow the 5000000-byte cache
                                                // is skipped, not cut; empty frames are skipped too.
                                                if (nalLen > 0 && nalLen <= videoCached.length - videoCachedLen) {
                                                    System.arraycopy(NalBuf, 0, videoCached, videoCachedLen, nalLen);
                                                    videoCachedLen += nalLen;
                                                }
                                            }
                                            //解码视频数据帧
                                            if (!isVideoInited) {

                                                // The first frame to reach this point only sets up
                                                // the decoder at the channel size, after closing any
                                                // earlier decoder state. It is then discarded like a
                                                // dropped frame, so decoding starts with the next
                                                // frame.
                                                codec.h264DecFinish();
                                                codec.h264DecInit(nvStream.selectedChannel.getWidth(), nvStream.selectedChannel.getHeight());
                                                isVideoInited = true;

                                                NalBuf[0] = 0;
                                                NalBuf[1] = 0;
                                                NalBuf[2] = 0;
                                                NalBuf[3] = 1;
                                                NalBufUsed = 4;
                                                break;
                                            }
                                            // Decodes into mPixel, whose size matches the RGB_565
                                            // bitmap. A positive result means a picture is ready.
                                            int retVal = codec.h264DecOneFrame(NalBuf, NalBufUsed - 4, mPixel);
                                            if (retVal > 0) {

                                                // videoRecordNum feeds the recording framerate,
                                                // frames drives the thumbnail choice, and
                                                // videoRecvFrames drives the fps window.
                                                videoRecordNum++;
                                                frames++;
                                                videoRecvFrames++;
                                                VideoBit.copyPixelsFromBuffer(buffer);
                                                // copyPixelsFromBuffer advances the buffer position,
                                                // so the buffer is rewound for the next picture.
                                                buffer.position(0);
                                                //刷新视频显示
                                                videoFrameDecoded();
                                            }
                                            //统计fps
                                            long tmCurrent = System.currentTimeMillis();
                                            if ((tmCurrent - tmStop) > 1000) {
                                                // Once more than a second has passed, fps is the
                                                // decoded pictures per second in that window.
                                                // Example: 45 pictures over 1500 ms give 30.
                                                fps = ((float) (videoRecvFrames - lastFrames)) / (tmCurrent - tmStop) * 1000;
                                                int currLevel = 0;
                                                // The level compares fps with the channel's nominal
                                                // framerate: 0 for a ratio of 0.001 or less, 1 below
                                                // 0.333, 2 below 0.667, and 3 from there up.
                                                // Example: 10 fps on a 25 fps channel is 0.4, which
                                                // is level 2.
                                                double fps_offset = fps / nvStream.selectedChannel.getFramerate();
                                                if (fps_offset > 0.001) {
                                                    //0.001<fps<0.333
                                                    currLevel++;
                                                }
                                                if (fps_offset >= 0.333) {
                                                    //0.333<fps<0.667
                                                    currLevel++;
                                                }
                                                if(fps_offset >= 0.667) {
                                                    //fps >= 0.667
                                                    currLevel++;
                                                }
                                                Log.i("Decode", String.format("frame decoded: %s fps: %.2f level:%d", videoRecvFrames, fps, currLevel));
                                                if(lastLevel != currLevel) {
                                                    statusUpdate(STATUS_FPS_CHANGE, currLevel);
                                                }
                                                lastLevel = currLevel;
                                                //下一组
                                                lastFrames = videoRecvFrames;
                                                // Starts the next window at the current time.
                                                tmStop = System.currentTimeMillis();
                                            }
                                        }

                                        //每次重置数据帧缓冲区
                                        NalBuf[0] = 0;
                                        NalBuf[1] = 0;
                                        NalBuf[2] = 0;
                                        NalBuf[3] = 1;
                                        NalBufUsed = 4;
                                    }
                                }

                            } catch (Exception e) {
                                // A failure while handling one chunk is printed, and the loop goes
                                // on to the next read with whatever partial frame NalBuf holds.
                                e.printStackTrace();
                            }
                        }
                        //结束循环
                        codec.h264DecFinish();
                        // Clearing these makes the next play set up the decoder again and marks
                        // video as unavailable for recording.
                        isVideoInited = false;
                        hasVideo = false;

                        System.out.println("camera player video thread finish..");
                    }
                });
                videoReadThread.start();
            }
        }

        /**
         * Only sets the interrupt flag. The thread leaves at its next check and closes the decoder
         * itself.
         */
        private void closeReadVideo() {

            if (videoReadThread != null) {

                videoReadThread.interrupt();
            }
        }

        //音频循环
        private AudioTrack track = null;
        /**
         * False until the first audio frame has reported the decoder's sample rate and channel
         * count. The track is built from that frame.
         */
        private boolean isTrackInited = false;

        private void openReadAudio() {

            if (nvStream != null) {

                audioReadThread = new Thread(new Runnable() {

                    public void run() {

                        byte[] audioData;
                        audioData = new byte[10000];

                        track = null;
                        // The decoder is closed and opened again, so each play starts from fresh
                        // AAC state.
                        isTrackInited = false;
                        codec.aacDecFinish();
                        codec.aacDecInit();

                        while (true) {

                            if (audioReadThread.isInterrupted() || isStoped) {

                                break;
                            }

                            try {

                                // Once the track exists, each frame is recorded or cached before
                                // decoding, then played unless muted.
                                if (isTrackInited) {

                                    int audioLen = nvStream.readAudioFrame(audioData);
                                    if (audioLen > 0) {
                                        //保存录像数据
                                        if (record_isRecording) {
                                            try {
                                                audioOutputStream.write(audioData, 0, audioLen);
                                                audioRecordStopTime = nvStream.audioRecordFrameNum;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            //保存最近的数据缓冲区
                                            if (audioLen > 0 && audioLen <= audioCached.length - audioCachedLen) {
                                                System.arraycopy(audioData, 0, audioCached, audioCachedLen, audioLen);
                                                audioCachedLen += audioLen;
                                            }
                                        }
                                        //解码帧优化
                                        byte[] dataFrame = NetviewType.subarray(audioData, 0, audioLen);
                                        NetviewCodec.AACDecodeResult ac = new NetviewCodec.AACDecodeResult();
                                        codec.aacDecOneFrame(dataFrame, ac);
                                        if (ac.data.length > 0) {
                                            // Muting still decodes every frame, so the decoder
                                            // keeps up with the stream; only the write to the
                                            // track is skipped.
                                            if (!isMute) {
                                                track.write(ac.data, 0, ac.data.length);
                                            }
                                        }
                                    }
                                } else {
                                    // The first frame is decoded only to learn its format. It is
                                    // not played, cached or recorded.
                                    int audioLen = nvStream.readAudioFrame(audioData);
                                    if (audioLen > 0) {
                                        byte[] dataFrame = NetviewType.subarray(audioData, 0, audioLen);
                                        NetviewCodec.AACDecodeResult ac = new NetviewCodec.AACDecodeResult();
                                        int res = codec.aacDecOneFrame(dataFrame, ac);

                                        Log.d("aacdecodeinfo", "res:" + res + " samplerate:" + ac.samplerate + " channel:" + ac.channel);
                                        // Two channels give a stereo track, and any other count
                                        // gives mono. Example: a report of 16000 and 1 builds a
                                        // mono 16000 Hz track whose buffer is the platform minimum
                                        // for that format.
                                        int ac_channel = ac.channel == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
                                        int AudioSize = AudioTrack.getMinBufferSize(ac.samplerate, ac_channel, AudioFormat.ENCODING_PCM_16BIT);
                                        track = new AudioTrack(AudioManager.STREAM_MUSIC, ac.samplerate, ac_channel, AudioFormat.ENCODING_PCM_16BIT, AudioSize, AudioTrack.MODE_STREAM);
                                        isTrackInited = true;
                                        track.play();
                                    }
                                }
                            } catch (Exception e) {
                                // Exceptions, including ones from reading, are printed and the
                                // loop goes on. It leaves only on interrupt or isStoped.
                                e.printStackTrace();
                            }
                        }
                        //结束循环
                        codec.aacDecFinish();

                        // The thread that built the track stops and releases it here.
                        if (track != null) {
                            track.stop();
                            track.release();
                            track = null;
                        }
                        hasAudio = false;

                        System.out.println("camera player audio thread finish..");
                    }
                });
                audioReadThread.start();
            }
        }

        /**
         * Only sets the interrupt flag. The audio thread releases the track and decoder on its way
         * out.
         */
        private void closeReadAudio() {

            if (audioReadThread != null) {

                audioReadThread.interrupt();
            }
        }

        private boolean isMute = false;

        /**
         * Takes effect from the next decoded audio frame.
         */
        public void mute() {

            isMute = true;
            statusUpdate(STATUS_MUTE);
        }

        public void unmute() {

            isMute = false;
            statusUpdate(STATUS_UNMUTE);
        }

        //录像功能参数
        private boolean record_isRecording = false;
        /**
         * Open only while recording. The read threads write to them, and closeRecording closes and
         * clears them.
         */
        private FileOutputStream videoOutputStream;
        private FileOutputStream audioOutputStream;
        private String record_targetPath;
        private String record_videoSrcPath;
        private String record_audioSrcPath;

        /**
         * Stream frame numbers taken at the last SPS (start) and at the last written frame (stop).
         * The video and audio start stamps give the offset, and the video start and stop stamps
         * give the framerate.
         */
        private int videoRecordStartTime = 0;
        private int audioRecordStartTime = 0;

        private int videoRecordStopTime = 0;
        private int audioRecordStopTime = 0;

        /**
         * Pictures decoded since the last SPS while idle, and on through the recording.
         */
        private int videoRecordNum = 0;

        /**
         * Must be called before startRecording, which opens both source paths, and before a
         * compress, which writes the target path.
         */
        public void setRecordPath(String targetPath, String h264SrcPath, String aacSrcPath) {

            this.record_targetPath = targetPath;
            this.record_videoSrcPath = h264SrcPath;
            this.record_audioSrcPath = aacSrcPath;
        }

        /**
         * Writes the cache since the last SPS into each source file first, then sets the flag so
         * the read threads append new frames after it. A kind the channel lacks gets no file. An
         * open failure is printed, and recording goes on.
         */
        public void startRecording() {

            if (!record_isRecording) {

                statusUpdate(STATUS_RECORDING_START);
                //开始视频录制
                if (hasVideo) {

                    try {
                        videoOutputStream = new FileOutputStream(record_videoSrcPath);
                        videoOutputStream.write(videoCached, 0, videoCachedLen);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //开始音频录制
                if (hasAudio) {

                    try {
                        audioOutputStream = new FileOutputStream(record_audioSrcPath);
                        audioOutputStream.write(audioCached, 0, audioCachedLen);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //置标志
                record_isRecording = true;
            }
        }

        /**
         * Runs the ffmpeg step on its own thread, so the caller returns once the files are closed.
         * STATUS_RECORDING_COMPRESS_START and END follow from that thread.
         */
        public void stopRecording() {

            // The count and stamps are taken before the flag clears, so an SPS that the read thread
            // handles after the stop cannot restart them under the compress step.
            final int num = videoRecordNum, start = videoRecordStartTime, stop = videoRecordStopTime, audioStart = audioRecordStartTime;
            closeRecording();
            statusUpdate(STATUS_RECORDING_END);
            //压缩合并文件
            Thread newThread = new Thread(new Runnable() {

                public void run() {

                    doRecordCompress(num, start, stop, audioStart);
                }
            });
            newThread.start();
        }

        /**
         * Clears the flag before closing, so the read threads stop writing and go back to caching.
         * Does nothing when not recording.
         */
        private void closeRecording() {

            if (record_isRecording) {

                //置标志
                record_isRecording = false;
                //关闭视频流
                try {
                    if (videoOutputStream != null)
                        videoOutputStream.close();
                    videoOutputStream = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //关闭音频流
                try {
                    if (audioOutputStream != null)
                        audioOutputStream.close();
                    audioOutputStream = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds an ffmpeg command from the two source files and runs it through the codec. If
         * both files exist and are non-empty, they are muxed by stream copy, with the later input
         * shifted when the start stamps differ. A video file alone gives video only, and with no
         * video file nothing runs. STATUS_RECORDING_COMPRESS_END is posted in every case.
         */
        private void doRecordCompress(int videoRecordNum, int videoRecordStartTime, int videoRecordStopTime, int audioRecordStartTime) {

            statusUpdate(STATUS_RECORDING_COMPRESS_START);
            //执行ffmpeg
            String[] ffmpegStr = null;
            // The channel's nominal framerate, used unless the recorded span gives one.
            String frameRate = String.valueOf(nvStream.selectedChannel.getFramerate());

            //判断文件是否存在且非空
            boolean  ifAacFileExist = false;
            // A file counts as present when it exists and available() reports more than zero
            // bytes.
            File file = new File(record_audioSrcPath);
            if(file.exists()) {  //文件存在时
                try {
                    FileInputStream fis = new FileInputStream(file);    //读入文件
                    if (fis != null && fis.available() > 0) {
                        ifAacFileExist = true;
                    }
                    fis.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            boolean  ifH264FileExist = false;
            File fileH264 = new File(record_videoSrcPath);

            if(fileH264.exists()) {
                try {
                    FileInputStream fisH264 = new FileInputStream(fileH264);
                    if (fisH264 != null ) {
                        if(fisH264.available() > 0) {
                            ifH264FileExist = true;
                        }
                        fisH264.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The framerate comes from the recorded span, taken as milliseconds. Example: 300
            // frames over a stop minus start of 10000 gives 30. Without a span the channel's
            // framerate stays.
            if(ifAacFileExist && ifH264FileExist) {

                //根据时间戳修正offset
                int frameRateOri = (int) (videoRecordNum / ((videoRecordStopTime - videoRecordStartTime) / 1000.0));
                if (videoRecordStopTime > videoRecordStartTime)
                    frameRate = String.valueOf(frameRateOri);

                // Stamps are compared as milliseconds. Equal stamps take the last branch, with no
                // offset.
                if (videoRecordStartTime > audioRecordStartTime) {
                    //录像视频流时间较晚时
                    int disTime = videoRecordStartTime - audioRecordStartTime;

                    // The input that started later is delayed by the gap. Example: a gap of 2345
                    // gives 2.345 seconds.
                    int second = disTime / 1000;
                    int millisecond = disTime - second * 1000;
                    String soVideo = String.valueOf(second) + "." + String.format(Locale.US, "%03d", millisecond);

                     // The offset sits before the video input, shifting it later. aac_adtstoasc
                     // converts the ADTS headers of the AAC file for the output container.
                     ffmpegStr = new String[]{"ffmpeg", "-r", frameRate,
                            "-itsoffset", soVideo, "-i", record_videoSrcPath, "-i", record_audioSrcPath,
                            "-absf", "aac_adtstoasc", "-vcodec", "copy", "-acodec", "copy", record_targetPath};
                } else if (audioRecordStartTime > videoRecordStartTime) {
                    //录像音频流时间较晚时
                    int disTime = audioRecordStartTime - videoRecordStartTime;
                    int second = disTime / 1000;
                    int millisecond = disTime - second * 1000;
                    String soVideo = String.valueOf(second) + "." + String.format(Locale.US, "%03d", millisecond);
                     // Here the offset sits before the audio input instead.
                     ffmpegStr = new String[]{"ffmpeg", "-r", frameRate, "-i", record_videoSrcPath,
                            "-itsoffset", soVideo, "-i", record_audioSrcPath,  "-absf", "aac_adtstoasc",
                            "-vcodec", "copy", "-acodec", "copy", record_targetPath};
                }
                else {
                    ffmpegStr = new String[]{"ffmpeg", "-r", frameRate, "-i", record_videoSrcPath, "-i", record_audioSrcPath,"-absf", "aac_adtstoasc", "-vcodec", "copy", "-acodec", "copy", "-sameq", record_targetPath};
                }
            } else {
                // Audio alone produces no command.
                if(ifH264FileExist) {
                    ffmpegStr = new String[]{"ffmpeg", "-r", frameRate, "-i", record_videoSrcPath, "-vcodec", "copy", "-sameq", record_targetPath};
                }
            }
            if(ffmpegStr != null)
                codec.runFFMPEG(ffmpegStr);
            statusUpdate(STATUS_RECORDING_COMPRESS_END);
        }

        //TALK功能参数
        private boolean talk_isTalking = false;
        private boolean isSendingTalkAudio = false;
        private AudioRecord recorder = null;
        private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
        private static final int RECORDER_SAMPLERATE = 32000;

        /**
         * Starts the microphone and a thread that encodes and sends its audio. A second call while
         * talking does nothing.
         */
        public void startTalking() {

            if (!talk_isTalking) {

                statusUpdate(STATUS_TALKING_START);
                int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
                recorder = new AudioRecord(AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
                recorder.startRecording();
                // The send loop keeps its own recorder, which closeTalking may clear under it.
                final AudioRecord talkRecorder = recorder;
                //标志
                isSendingTalkAudio = true;
                talk_isTalking = true;
                audioWriteThread = new Thread(new Runnable() {

                    public void run() {

                        byte[] buffer;
                        buffer = new byte[10000];

                        codec.aacEncFinish();
                        // Closes any earlier encoder state and opens the encoder for 32000 Hz with
                        // one channel, matching the recorder.
                        codec.aacEncInit(RECORDER_SAMPLERATE, 1);

                        while (true) {
                            //停止标志
                            if (audioWriteThread.isInterrupted()) {

                                break;
                            }
                            //编码传输
                            if (isSendingTalkAudio) {
                                // 2048 bytes is 1024 sixteen-bit mono samples, or 32 ms at 32000
                                // Hz; 1024 samples is the length of one AAC frame.
                                int bufferReadResult = talkRecorder.read(buffer, 0, 2048);
                                if (bufferReadResult > 0) {

                                    //编码优化
                                    byte[] dataFrame = NetviewType.subarray(buffer, 0, 2048);
                                    byte[] encoded = codec.aacEncOneFrame(dataFrame);
                                    if (encoded.length > 0) {

                                        // Encoded frames are dropped when there is no stream.
                                        if (nvStream != null) {

                                            nvStream.sendAudioFrame(encoded, encoded.length);
                                        }
                                    }
                                }
                            }
                        }
                        codec.aacEncFinish();
                    }
                });
                audioWriteThread.start();
            }
        }

        public void stopTalking() {

            closeTalking();
            statusUpdate(STATUS_TALKING_END);
        }

        /**
         * Interrupts the send loop before stopping and releasing the recorder, which the loop
         * reads through its own reference. Does nothing when not talking.
         */
        private void closeTalking() {

            if (talk_isTalking) {
                //置标志
                talk_isTalking = false;
                //终止循环
                audioWriteThread.interrupt();
                //终止记录音
                recorder.stop();
                recorder.release();
                recorder = null;
                //标志
                isSendingTalkAudio = false;
            }
        }

        /*check 00 00 00 01 in data stream*/
        private int mTrans = 0x0F0F0F0F;

        /**
         * Scans SockBuf from SockBufUsed and copies each byte into NalBuf after NalBufUsed,
         * stopping just after the first 00 00 00 01 start code. Returns the count of bytes copied,
         * and that count includes the start code. Copying also stops once the write index in
         * NalBuf reaches its end.
         */
        private int MergeBuffer(byte[] NalBuf, int NalBufUsed, byte[] SockBuf, int SockBufUsed, int SockRemain) {

            int i = 0;
            byte Temp;

            for (i = 0; i < SockRemain; i++) {

                Temp = SockBuf[i + SockBufUsed];
                if (i + NalBufUsed >= NalBuf.length) {
                    break;
                }
                NalBuf[i + NalBufUsed] = Temp;

                mTrans <<= 8;
                // A negative byte is sign-extended and sets the upper bits. Those bits are shifted
                // out by the time three more bytes arrive, and until then the value cannot equal
                // 1, so a match still means exactly 00 00 00 01.
                mTrans |= Temp;
                if (mTrans == 0x00000001) {
                    // The break skips the loop's own increment, so i is raised here to count the
                    // byte just copied.
                    i++;
                    break;
                }
            }

            return i;
        }
    }

    //解码帧计数
    private int frames = 0;

    /**
     * Whether a thumbnail has been taken. Only changeVoIPMode clears it.
     */
    private boolean saved = false;

    /**
     * Runs on the video thread after each picture. The first time frames is 3 more than a multiple
     * of 15 with a callback bound, it posts STATUS_VIDEO_DECODED and hands over a thumbnail.
     * Because frames restarts at 0 each play, that is the third picture when a callback is bound
     * from the start. The same bitmap object is passed for every picture of a play.
     */
    private void videoFrameDecoded() {

        if (callbackInterf != null) {

            //save thumb
            if (!saved && frames % 15 == 3) {
                saved = true;
                statusUpdate(STATUS_VIDEO_DECODED);
                callbackInterf.saveThumb(VideoBit);
            }
            //update video frame
            callbackInterf.videoFrameUpdate(VideoBit);
        }
    }

    //终止这个播放器
    private void stopPlayer() {

        // Closes the stream but keeps the reference. A close failure is only printed.
        if (nvStream != null) {
            try {
                nvStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //启动播放功能
    private boolean startPlayer() {

        // Opens the stream, passing this player as its sensor handler. It then sizes the bitmap
        // and pixel buffer from the selected channel at two bytes per pixel for RGB_565; for
        // example, 640 by 480 gives 614400 bytes. A NetViewException closes and clears the stream
        // and returns false.
        try {

            //建立播放连接
            nvStream = new NetViewStream(cameraNode.cameraId, userCredentials.getUsername(), userCredentials.getPassword(), iTaskType, iStartTime, iEndTime, this);

            //设置视频播放窗口参数
            VideoBit = Bitmap.createBitmap(nvStream.selectedChannel.getWidth(), nvStream.selectedChannel.getHeight(), Bitmap.Config.RGB_565);
            mPixel = new byte[nvStream.selectedChannel.getWidth() * nvStream.selectedChannel.getHeight() * 2];

            for (int i = 0; i < mPixel.length; i++) {
                mPixel[i] = 0;
            }
            buffer = ByteBuffer.wrap(mPixel);
            if(callbackInterf != null) {

                callbackInterf.resizeViewScale(nvStream.selectedChannel.getWidth(), nvStream.selectedChannel.getHeight());
            }

            return true;
		} catch (NetViewException e1) {
            e1.printStackTrace();
            if(nvStream != null){
                try {
					nvStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				nvStream = null;
            }
        }

        return false;
    }

    /**
     * Posts what as a message to the bound handler, so status reaches that handler's thread. With
     * no handler, it is dropped.
     */
    private void statusUpdate(int what) {

        if(handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }

    private void statusUpdate(int what, Object obj) {

        if(handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /*sensor data callback*/
    @Override
    public void sensorDataUpdate(Object sensorData) {

        // startPlayer hands this player to NetViewStream as its sensor handler, and the data is
        // forwarded as the object of a STATUS_SENSOR_UPDATE message.
        statusUpdate(STATUS_SENSOR_UPDATE, sensorData);
    }

    //播放编码核心
    private NetviewCodec codec = new NetviewCodec();

}
