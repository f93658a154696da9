/*
 * Runs the app's main Android screen. It lists the user's own cameras and the cameras shared with
 * them, plays a chosen camera's live or replayed stream in a VView, and drives a rotatable,
 * draggable timeline of motion-capture records. Logging in through startLoginTask or
 * LoginNewActivity sets hasLogined and loads a list; picking a list item sets cameraNode, and then
 * updateCamState moves the play view and the toolbar buttons between the STATE_* values. For an
 * own camera, GetMoveListAndSaveTask syncs motion records into a MoveListDao and
 * InitTimelinePinsTask counts them per timeline cell. Tapping a pin calls showMoveList, which
 * fetches images through downloadPopImage and GetMoveImageTask. Many sizes and popups only exist
 * after the idle handler in onCreate has run on the first laid-out frame.
 */
package com.melsatra.mynetvuepad;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.android.gcm.GCMRegistrar;
import com.belvenix.business.ClientCameraNode;
import com.belvenix.business.NVBusinessUtil;
import com.belvenix.business.NVUserCredentials;
import com.belvenix.business.VideoTime;
import com.belvenix.net.Const;
import com.belvenix.net.common.CameraMoveDetectInfo;
import com.belvenix.net.common.NVClient;
import com.belvenix.net.common.NetViewStream;
import org.json.JSONArray;
import org.json.JSONException;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.db.MoveListDao;
import com.melsatra.misc.FriendCameraAdapter;
import com.melsatra.misc.FriendCameraList;
import com.melsatra.misc.HorizontalListView;
import com.melsatra.misc.MoveHorizontalListAdapter;
import com.melsatra.misc.MoveItemDownloadStatus;
import com.melsatra.misc.MycamAdapter;
import com.melsatra.misc.MycamList;
import com.melsatra.misc.NVBusinessUtilA;
import com.melsatra.misc.ProfileManager;
import com.melsatra.misc.RemoveFriendCameraDialog;
import com.melsatra.misc.RemoveOwnCameraDialog;
import com.melsatra.misc.TimelineView;
import com.weibo.net.Weibo;

import h264.com.VView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps all screen state in instance fields. Every callback here runs on the main thread, except
 * the doInBackground bodies of the AsyncTasks, which read cameraNode, the list objects and
 * timelineView from a worker thread.
 */
public class MainActivity extends Activity {
    /**
     * Screen diagonal in inches, computed once by initScreenSize and kept static so that other
     * classes can read it.
     */
    public static float screenSize;
    /**
     * When true, onResume reloads the camera list once and then sets it back to false; a
     * successful login result (request code 5) sets it.
     */
    public static  boolean refresh = false;
    public static final SimpleDateFormat POPTEXT_FORMATER = new SimpleDateFormat("MMM-dd HH:mm:ss");
    /**
     * Dial rotation in degrees, summed from each move's change and kept within 0 to 360. Each
     * 90-degree band selects one timeline unit: minute, hour, day, then month.
     */
    private float totalAngle = 0.0f;
    private boolean rotateAble = true;
    private String TAG = "MainActivity";
    private MainActivity mainActivity = null;

    private MycamList mycamList = null;
    private ListView mycamListView = null;
    private int currentPosition = 0;
    private ClientCameraNode cameraNode = null;

    private MycamAdapter mycamAdapter;

    private FrameLayout borderView;

    private PopupWindow toolBarPopup;
    private View popScreenShotView, popRecordView;
    private ImageView popTalkView, popSignalView;
    private View popTalkButton, popRecordButton, popScreenshotButton;

    private LinearLayout playviewParent;

    private View playview_pb;
    private View playButton;

    private TextView nowButton;

    private View rightBottomPart;
    private View timelineFrame;
    private View buttonBarParent, buttonBar;
    private View playToolbar;

    private ImageView lastImage;
    /**
     * Holds one of the STATE_* constants. Only updateCamState assigns it, always at the end of a
     * transition.
     */
    private int camState = STATE_UNKNOWN;

    /**
     * Either LIVING or REPLAY. It is passed to each new VView in prepareVideo; dragging the slider
     * switches it to REPLAY, and updateCamStatus or the now button switches it back to LIVING.
     */
    private int iTaskType = Const.TASK_TYPE_LIVING;
    private VView vView = null;
    /**
     * Replay start and end times, filled field by field in UTC when a finger is lifted from the
     * timeline in replay mode, and handed to the next VView.
     */
    private VideoTime iStartTime;
    private VideoTime iEndTime;
    /**
     * Receives the VView's playback messages on the main thread. It is built in initPlayView
     * before any VView exists, because prepareVideo passes it to the VView constructor.
     */
    private Handler handler = null;

    /**
     * Output paths chosen when recording starts; finishMergeRecordResult later hands videoPath to
     * the share screen.
     */
    private String videoPath;
    private String h264Path;
    private String aacPath;

    private ImageView addView, accountView, talkView, recordView, screenshotView, signalView, camSettingView, wifiView, shareView, deleteView;
    /**
     * Tells downloadPopImage who called it. Only INVOKEBY_TIMELINE_VIEW clears the shared image
     * list and sets totalImage before new items are added.
     */
    public final static int INVOKEBY_TIMELINE_VIEW = 18;
    public final static int INVOKEBY_MOVELIST_ADAPTER = 19;
    /**
     * Message code for delayHideTimePop. It is posted 5 seconds after a finger leaves the timeline
     * and removed again on the next touch down, so the time popup stays up while the user is still
     * touching.
     */
    public final static int HIDE_TIME_POP = 31;
    public final static int HIDE_IMAGE_POP = 32;

    private View addButton, talkButton, recordButton, screenshotButton, camSettingButton, wifiButton, shareButton, deleteButton;
    private View mainSettingButton;
    private View leftPart, topPart, seperator;
    private View timeline_parent_fl;

    private int iconSize;

    /**
     * Chooses which list is visible and which actions apply. Timeline touches, the now button and
     * the add button only act for CAM_TYPE_MYCAM.
     */
    public int cameraType = CAM_TYPE_MYCAM;

    public final static int CAM_TYPE_MYCAM = 120;
    public final static int CAM_TYPE_FRIENDCAM = 121;

    private ListView friendCamListView = null;
    private FriendCameraList friendCamList = null;
    private FriendCameraAdapter friendCamAdapter;

    /**
     * Set by the login task, by the login result in onActivityResult, and by logout. It gates the
     * add, delete and account buttons and every timeline gesture.
     */
    public boolean hasLogined = false;

    /*
     * TimeLine
     */
    private View rotater_fl;
    private ImageView rotater_iv;
    private View slider_iv;
    private View pinTop;
    private TimelineView timelineView;
    private View timePopView;
    private TextView leftbottom_camname, leftbottom_ownername, leftbottom_discription;
    private TextView timeUnit, timeText;
    public TextView sharedCam, myCam;
    public TextView imagePopText;
    private PopupWindow timePop = null;
    public PopupWindow imagePop = null;
    private TextView liveReplayText;

    /**
     * Measured widths of the slider and the timeline view. They stay zero until the idle handler
     * in onCreate runs after the first layout.
     */
    private int sliderW, timelineW;

    /**
     * First holds the slider's screen position. On the first timeline touch it is rewritten once
     * to the top-left corner of the time popup, centred above the slider.
     */
    private int[] locTimeText = new int[2];
    /**
     * Screen position of the pin-top marker, the anchor from which every image popup position is
     * derived.
     */
    private int[] locImage = new int[2];
    /**
     * Makes sure the popup geometry and the image popup are built only on the first timeline
     * touch, when the popup views have real sizes.
     */
    private boolean firstEnter = true;

    DateFormat formater = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    /**
     * centerX and centerY are the middle of the rotater frame and the pivot for deltaAngle.
     * disToScale is one fifth of the play view parent's width, and its integer copy disToSend is
     * the shortest swipe that sends a PTZ command.
     */
    private float centerX, centerY, disToScale;
    private int width,
    height,
    disToSend;
    private int rotaterWidth; // rotater_iv width;
    private int rightTopWidth, rightTopHeight;
    /**
     * record the scroll pixels for buttonBar pop out
     */
    private int toScrollX;

    /**
     * States of the play view, driven by updateCamState: READY shows the play button, CONNECTING
     * the progress bar, PLAYING enables screenshot and record, TALKING and RECORDING are entered
     * only from PLAYING, and STOPED tears the VView down.
     */
    public static final int STATE_UNKNOWN = 500;
    public static final int STATE_READY = 501;
    public static final int STATE_CONNECTING = 502;
    public static final int STATE_PLAYING = 503;
    public static final int STATE_TALKING = 504;
    public static final int STATE_RECORDING = 505;
    public static final int STATE_STOPED = 506;

    private float borderX;
    /**
     * rawW and rawH are the frame size the video currently uses, and the drag code keeps panning
     * within them. The *Half pair keeps the 4:3 windowed size computed in prepareVideo, so leaving
     * full screen can restore it.
     */
    private int rawW,rawH;
    private int rawWidthHalf, rawHeightHalf;
    /**
     * Set on the first finger down. A second finger or a double tap clears it, so a PTZ command is
     * sent on lift only for a clean one-finger swipe.
     */
    private boolean sendPTZFlag;

    /**every time when category changes, calcute must refresh.*/
    private float linesDistance;

    /**
     * Screen coordinates of the image popup, computed on the first timeline touch. showMoveList
     * shifts them by the tapped pin's x.
     */
    public int imagePopY;
    public int originImagePopX;
    public int originOneImagePopX;
    private int originTwoImagePopX;
    public int invokeBy;
    /**
     * The moment under the slider. It starts as the timeline's first mapped time, is updated on
     * every timeline move, is capped at the current time, and is the reference when the dial
     * changes unit and when replay times are built.
     */
    private Calendar pickedCal;
    /**
     * True from the moment the slider itself is touched until the finger lifts. The parent
     * timeline listener then moves the slider instead of scrolling the timeline.
     */
    private boolean sliderDraged;
    /**
     * Hides the time popup when a delayed HIDE_TIME_POP arrives; it ignores every other message
     * code.
     */
    public final Handler delayHideTimePop = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_TIME_POP:
                    hideTimePop();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
        
    };
    
    public final Handler delayHideImagePop = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
        
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemClock.sleep(1000);
        setContentView(R.layout.main_layout);
        Log.e("onCreate", "onCreate: ");
        mainActivity = this;
        // A missing SD card only shows a notice. Startup continues, although screenshots,
        // recordings and downloaded images are all stored under external storage.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.error_sd_unmounted_str, mainActivity).show();
        }
        
        // initApp must come first, because displayLoginInterface checks whether ProfileManager
        // already holds a current user.
        initApp();
        displayLoginInterface();
        initButtons();
        initTimeLineFrame();
        initLeftBottom();
        initPlayView();
        initLeftTopList();
        initScreenSize();

        // Runs once when the main queue first goes idle, after layout, so views report real sizes;
        // returning false removes the handler. Before it has run, timePop, imagePopView,
        // pickedCal, maxSlideX and the popup sizes are all unset.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                sliderW = slider_iv.getWidth();
                timelineW = timelineView.getWidth();
                borderX = sliderW / 2.0f;

                width = rotater_fl.getWidth();
                height = rotater_fl.getHeight();
                centerX = width / 2.0f;
                centerY = height / 2.0f;

                disToScale = playviewParent.getWidth() / 5.0f;
                disToSend = (int) disToScale;
                rotaterWidth = rotater_iv.getWidth();
                View main_playview_parent_fl = findViewById(R.id.main_playview_parent_fl);
                rightTopWidth = main_playview_parent_fl.getWidth();
                rightTopHeight = main_playview_parent_fl.getHeight();

                /** init timepop*/
                slider_iv.getLocationOnScreen(locTimeText);
                timePopView = getLayoutInflater().inflate(R.layout.timetext_window, null);
                timePop = new PopupWindow(timePopView, LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                timePop.showAtLocation(timeline_parent_fl, Gravity.NO_GRAVITY, locTimeText[0], locTimeText[1]);
                // The popup is shown but kept invisible, so that it has a window that
                // timePop.update can move on the first timeline touch.
                timePopView.setVisibility(View.INVISIBLE);
                timeText = (TextView) timePopView.findViewById(R.id.timetext_tv);

                /** Calculate the first cell length and init timeline parameters.*/
                pinTop.getLocationOnScreen(locImage);
                // The timeline is split into ten gaps of the width left beside the slider. For
                // example, timelineW 1000 and sliderW 40 give linesDistance 96 and startX 20 - 192
                // = -172, so the first line sits two cells before the slider's centre at rest.
                linesDistance = (timelineW - sliderW) / 10.0f;
                float startX = sliderW / 2.0f - 2 * linesDistance;
                timelineView.initParams(timelineView.getWidth(), timelineView.getHeight(), startX, slider_iv.getWidth(), linesDistance, nowButton.getWidth(), mainActivity);
                timelineView.invalidate();
                
                // Right-most slider position, left of the now button; the slider is parked there
                // to mean now. For example, 1000 - 40 - 80 gives 880 with an 80-pixel now button.
                maxSlideX = timelineW - sliderW - nowButton.getWidth();
                slider_iv.setTranslationX(maxSlideX);
                
                // Key 1 of the timeline's time map is the time of its first line; pickedCal starts
                // from it.
                Date datefirst = timelineView.getTimeMap().get(1);

                pickedCal = Calendar.getInstance();
                pickedCal.setTime(datefirst);
                // Called here because it sizes the tabs from the measured width of their frame.
                initLeftTopTag();
                rightBottomPart = findViewById(R.id.main_playCtrl_ll);
                timelineFrame = findViewById(R.id.main_timelineframe_ll);
                playToolbar = findViewById(R.id.main_playtoolbar_rl);
                // The toolbar popup copies this height, so it has to be measured before
                // initPlaytoolbarPop runs on the next lines.
                playToolbarHeight = playToolbar.getHeight();
                seperator = findViewById(R.id.main_seperator_v);
                leftPart = findViewById(R.id.main_left_ll);
                topPart = findViewById(R.id.main_nvbar_rl);
                initPlaytoolbarPop();
                getScreenSize();
                buttonBarParent = findViewById(R.id.main_buttonbar_parent_ll);
                buttonBar = findViewById(R.id.main_buttonbar_rl);
                // The button bar starts hidden by sliding its parent left by the bar's own width;
                // the scroll button animates between this offset and 0.
                toScrollX = buttonBar.getWidth();
                buttonBarParent.setTranslationX(-toScrollX);
                lastImage = (ImageView) findViewById(R.id.main_lastimage_iv);
                View toolBar = findViewById(R.id.main_playtoolbar_rl);
                int[] locTool = new int[2];
                toolBar.getLocationOnScreen(locTool);
                // The image popup fills the vertical gap between the toolbar top and the pin-top
                // marker, and every image size is scaled from that height. For example, a height
                // of 210 gives threeImageWidth 600, imageHeight 150, textHeight 40, and popup
                // widths of 610, 410 and 210 for three, two and one images.
                imagePopHeight = locImage[1] - locTool[1];
                threeImageWidth = imagePopHeight * 300/ 105;
                imageHeight = imagePopHeight * 75 / 105;
                textHeight = imagePopHeight * 20 / 105;
                threeImagePopWidth = imagePopHeight * 305/ 105;
                twoImagePopWidth = imagePopHeight * 205/ 105;
                oneImagePopWidth = imagePopHeight * 105/ 105;
                // Only the container is inflated here. The horizontal list is added into it on the
                // first timeline touch.
                imagePopView = (LinearLayout) getLayoutInflater().inflate(R.layout.movelist_image_window, null);
                return false;
            }

        });
    }

    /**
     * Wires both lists. Picking an own camera also resets the timeline and starts a fresh
     * motion-record sync; picking a shared camera only changes the selection and the snapshot.
     */
    private void initLeftTopList() {
        mycamListView = (ListView) findViewById(R.id.main_mycam_listview);
        mycamListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("itemClick", parent + " " + view + " " + position + " " + id);
                TextView mycam_item_dname_id = (TextView) view.findViewById(R.id.mycam_item_dname_id);
                TextView mycam_item_oname_id = (TextView) view.findViewById(R.id.mycam_item_oname_id);
                TextView mycam_item_cinfo_id = (TextView) view.findViewById(R.id.mycam_item_cinfo_id);
                TextView mycam_item_alert_id = (TextView) view.findViewById(R.id.mycam_item_alert_id);
                Log.e("item", mycam_item_dname_id.getText() + " " + mycam_item_oname_id.getText() + " " + mycam_item_cinfo_id.getText() + " "
                        + mycam_item_alert_id.getText() + " ");

                leftbottom_camname.setText(mycam_item_dname_id.getText());
                leftbottom_ownername.setText(mycam_item_oname_id.getText());
                signalView.setImageResource(R.drawable.signal_unkown);

                // updateCamStatus on the line above has already stopped any stream and set
                // camState to STATE_STOPED, so the loadLastImage branch below is the one normally
                // taken.
                cameraNode = mycamList.getCameraNode(position);
                updateCamStatus();
                if (cameraNode != null) {
                    // Cancels the previous camera's sync, pin and download tasks and clears its
                    // pins before starting the sync for the new camera, so results from the old
                    // camera cannot land on the new timeline.
                    cleanTask();
                    timelineView.cleanPins();
                    getNewerAndInitPins();
                    if (camState != STATE_PLAYING) {
                        loadLastImage();
                    } else {
                        updateCamState(STATE_STOPED);
                    }
                    // currentPosition is what the delete dialog later removes, so it must match
                    // the clicked row.
                    currentPosition = position;
                    ProfileManager.getInstance().setCurrentCamera(cameraNode);
                    // An offline camera keeps settings enabled but disables Wi-Fi setup; the share
                    // button keeps whatever state it had before.
                    if (cameraNode.online == false) {
                        setcamSettingEnabled(true);
                        setConfigWifiEnabled(false);
                    } else {
                        setcamSettingEnabled(true);
                        setShareEnabled(true);
                        setConfigWifiEnabled(true);
                        Log.d("DEBUG", " On click  " + position + " " + id + " " + parent.toString() + " " + view.toString());
                    }
                }
            }
        });

        friendCamListView = (ListView) findViewById(R.id.main_friendcam_listview);
        friendCamListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("itemClick", parent + " " + view + " " + position + " " + id);
                TextView fcam_item_dname_id = (TextView) view.findViewById(R.id.myview_item_dname_id);
                TextView fcam_item_oname_id = (TextView) view.findViewById(R.id.myview_item_oname_id);
                TextView fcam_item_cinfo_id = (TextView) view.findViewById(R.id.myview_item_cinfo_id);
                Log.e("item", fcam_item_dname_id.getText() + " " + fcam_item_oname_id.getText() + " " + fcam_item_cinfo_id.getText()
                        + " ");

                leftbottom_camname.setText(fcam_item_dname_id.getText());
                leftbottom_ownername.setText(fcam_item_oname_id.getText());
                signalView.setImageResource(R.drawable.signal_unkown);
                // Shared cameras get no timeline sync: the timeline listeners act only when
                // cameraType is CAM_TYPE_MYCAM.
                updateCamStatus();
                cameraNode = friendCamList.getCameraNode(position);
                if (cameraNode != null) {
                    if (camState != STATE_PLAYING) {
                        loadLastImage();
                    } else {
                        updateCamState(STATE_STOPED);
                    }
                    currentPosition = position;
                    ProfileManager.getInstance().setCurrentCamera(cameraNode);
                    if (cameraNode.online) {
                        Log.d("DEBUG", " On click  " + position + " " + id + " " + parent.toString() + " " + view.toString());
                    }
                }
            }
        });
    }

    private int playToolbarHeight;
    private int imagePopHeight;
    public int threeImageWidth;
    public int imageHeight;
    public int textHeight;
    public int oneImagePopWidth;
    public int twoImagePopWidth;
    public int threeImagePopWidth;
    public  int totalImage;

    /**
     * Builds the toolbar copy shown along the bottom in full screen. It needs playToolbarHeight,
     * so it runs from the idle handler, and until then popTalkButton and popTalkView are null,
     * which setTalkEnabled allows for.
     */
    private void initPlaytoolbarPop() {
        View popView = getLayoutInflater().inflate(R.layout.playtoolbar_window, null);
        popSignalView = (ImageView) popView.findViewById(R.id.main_signal_iv);
        toolBarPopup = new PopupWindow(popView, LayoutParams.MATCH_PARENT, playToolbarHeight);
        popTalkButton = popView.findViewById(R.id.main_talk_ll);
        popTalkView = (ImageView) popView.findViewById(R.id.main_talk_iv);
        popRecordButton = popView.findViewById(R.id.main_record_ll);
        popRecordView = popView.findViewById(R.id.main_record_iv);
        popScreenshotButton = popView.findViewById(R.id.main_screenshot_ll);
        popScreenShotView = popView.findViewById(R.id.main_screenshot_iv);

        // button listener
        popTalkButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (vView != null) {
                    if (isAudioChatting) {
                        popTalkView.clearAnimation();
                        talkView.clearAnimation();
                        isAudioChatting = false;
                        vView.stopSendAudio();
                    } else {
                        Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.talk_button_anim);
                        popTalkView.startAnimation(anim);
                        talkView.startAnimation(anim);
                        isAudioChatting = true;
                        vView.startSendAudio();
                    }
                }
            }
        });
        popRecordButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (vView != null) {
                    // Clicks less than 1000 ms after the last accepted one are dropped. For
                    // example, clicks at t and t+600 ms start only one action, and a third click
                    // at t+1100 passes because lastRecordClick was not updated by the dropped one.
                    // The windowed record button shares the same field.
                    long now = Calendar.getInstance().getTimeInMillis();
                    if (now - lastRecordClick < 1000) {
                        return;
                    }
                    lastRecordClick = now;
                    // From the popup, stopping a recording also calls togglePlayViewScreenSize
                    // before the switch to PLAYING, which starts the merge task.
                    if (camState == STATE_RECORDING) {
                        togglePlayViewScreenSize();
                        updateCamState(STATE_PLAYING);
                    } else {
                        updateCamState(STATE_RECORDING);
                    }
                }
            }
        });

        // Saves the VView's drawing cache as a PNG named by the current milliseconds in a hidden
        // folder on external storage, then opens CaptureShareActivity with the path and name. A
        // null cache, a failed write or an exception ends the click without opening anything.
        popScreenshotButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (vView != null) {
                    Bitmap bitmap = vView.getDrawingCache();
                    if (bitmap != null) {
                        String imagepath;
                        String imagename;
                        String dir = Environment.getExternalStorageDirectory() + "/.mynetvue";
                        Log.d("tempdir", dir);
                        if (null == dir || dir.equals("")) {
                            return;
                        } else {
                            File dirfile = new File(dir);
                            if (!dirfile.exists()) {
                                dirfile.mkdir();
                            }
                            imagename = new Date().getTime() + ".png";
                            imagepath = dir + "/" + imagename;
                        }

                        try {
                            FileOutputStream out = new FileOutputStream(imagepath);
                            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                            if (!written)
                                return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        Intent intent = new Intent(mainActivity, CaptureShareActivity.class);
                        intent.putExtra("imagepath", imagepath);
                        intent.putExtra("imagename", imagename);
                        NVBusinessUtilA.startActivityWithZoomIn(mainActivity, intent);
                    }
                }
            }
        });
    }
    
    /**
     * Puts the screen back into live mode for a new selection: it stops the stream, hides the time
     * popup, parks the slider at the now position, whitens the now button and shows the live
     * label.
     */
    protected void updateCamStatus() {
        updateCamState(STATE_STOPED);
        hideTimePop();
        slider_iv.setTranslationX(maxSlideX);
        nowButton.setTextColor(getResources().getColor(R.color.white));
        iTaskType = Const.TASK_TYPE_LIVING;
        liveReplayText.setText(getString(R.string.main_live_label));
    }

    private void initPlayView() {
        iStartTime = new VideoTime();
        iEndTime = new VideoTime();
        // Created in code rather than in the layout. prepareVideo and togglePlayViewScreenSize
        // reattach it each time, and it owns the touch listener for pan, zoom, PTZ and taps.
        borderView = new FrameLayout(mainActivity);

        playviewParent = (LinearLayout) findViewById(R.id.main_playview_ll);
        playview_pb = findViewById(R.id.main_play_pb);
        lastImage = (ImageView) findViewById(R.id.main_lastimage_iv);
        playButton = findViewById(R.id.main_playbutton_iv);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraNode == null) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(mainActivity.getString(R.string.error_hasnot_selectedcam),
                            mainActivity).show();
                } else if (cameraNode.online == false) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(mainActivity.getString(R.string.error_notonline_str),
                            mainActivity).show();
                } else {
                    prepareVideo();
                }
            }
        });

        // Maps VView messages to state changes. PLAYING completes a connection, while BROKEN and
        // CLOSE stop the stream. A failure shows a toast, stops, and then goes to READY so the
        // play button returns. Exceptions are caught, so a bad msg.obj is only logged.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                Log.d("NETVIEW", "Get message " + msg.what);
                try {
                    switch (msg.what) {
                        case VView.VIDEO_PLAYING:
                            playingVideo();
                            break;
                        case VView.VIDEO_BROKEN:
                            releaseVideo();
                            break;
                        case VView.VIDEO_CLOSE:
                            releaseVideo();
                            break;
                        case VView.VIDEO_FAILURE:
                            Toast.makeText(mainActivity, R.string.error_net_str, Toast.LENGTH_SHORT).show();
                            releaseVideo();
                            getReadyVideo();
                            break;
                        case VView.VIDEO_FPS_PERCENT:
                            // Signal icon by level: 0 gives level 1, 1 gives level 2, 2 gives
                            // level 3, 3 or more gives level 4, and a negative value gives level
                            // 5. The same icon is set in the windowed toolbar and in the popup.
                            int fpsLevel = (Integer) msg.obj;
                            int rid;
                            if (fpsLevel == 0) {
                                rid = R.drawable.signal_level_1;
                            } else if (fpsLevel == 1) {
                                rid = R.drawable.signal_level_2;
                            } else if (fpsLevel == 2) {
                                rid = R.drawable.signal_level_3;
                            } else if (fpsLevel >= 3) {
                                rid = R.drawable.signal_level_4;
                            } else {
                                rid = R.drawable.signal_level_5;
                            }
                            signalView.setImageResource(rid);
                            popSignalView.setImageResource(rid);
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        /*
         * GestureDetector to do ptz commands and double click play view
         */
        final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            // A double tap never pans the camera, because sendPTZFlag is cleared first. When
            // zoomed in, it animates the VView back to scale 1 with no offset and resets the
            // stored values; at scale 1 it switches between windowed and full screen.
            @Override
            @TargetApi(12)
            public boolean onDoubleTap(MotionEvent e) {
                sendPTZFlag = false;
                if (scaleRate != 1.0f) {
                    vView.animate().scaleX(1.0f).setDuration(350);
                    vView.animate().scaleY(1.0f).setDuration(350);
                    vView.animate().translationX(0.0f).setDuration(350);
                    vView.animate().translationY(0.0f).setDuration(350);
                    scaleRate = 1.0f;
                    tranX = 0.0f;
                    tranY = 0.0f;
                } else {
                    togglePlayViewScreenSize();
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (topPart.getVisibility() != View.VISIBLE) {
                    if (toolBarPopup != null && !toolBarPopup.isShowing()) {
                        toolBarPopup.showAtLocation(camSettingView.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    } else {
                        hideToolPop();
                    }
                }

                return super.onSingleTapConfirmed(e);
            }
        });

        // Being long-clickable makes borderView itself handle each gesture, so it keeps receiving
        // the move and up events even though the listener below returns false.
        borderView.setLongClickable(true);
        borderView.setOnTouchListener(new OnTouchListener() {
            private PointF startPoint = new PointF(), swipeStart = new PointF();
            private PointF endPoint = new PointF();
            private int type; // flag to indicate the touch operation
            boolean hasPointerDown = false;
            private float startDistance;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside PLAYING every event is consumed and nothing pans, zooms or sends PTZ.
                if (camState == STATE_PLAYING) {
                    int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            Log.e(TAG, "action down");
                            sendPTZFlag = true;
                            type = DRAGE;
                            startPoint.set(event.getX(), event.getY());
                            swipeStart.set(event.getX(), event.getY());
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            Log.e(TAG, "point down");
                            // A second finger switches to pinch zoom; startDistance is the first
                            // gap between the two fingers.
                            type = SCALE;
                            startDistance = getDistance(event);
                            hasPointerDown = true;
                            startDistance = getDistance(event);
                            break;
                        // Falls through into ACTION_UP with hasPointerDown set, so lifting one of
                        // two fingers clears sendPTZFlag and no PTZ command is sent for a pinch.
                        case MotionEvent.ACTION_POINTER_UP:
                            Log.e(TAG, "point up");
                            type = DRAGE;
                            hasPointerDown = true;
                        case MotionEvent.ACTION_UP:
                            Log.e(TAG, "action up");
                            if (hasPointerDown) {
                                sendPTZFlag = false;
                            }
                            hasPointerDown = false;
                            /*
                             * send task to ptz or finish schedule
                             */
                            if (sendPTZFlag) {
                                endPoint.set(event.getX(), event.getY());
                                float dis = getDistanceFrom2Point(swipeStart, endPoint);
                                // The angle at the swipe's start between a horizontal line and the
                                // swipe, using getAngle with the start as the vertex. For a swipe
                                // 100 right and 100 up it is 45 degrees. A purely vertical swipe
                                // makes one side zero length, so acos gets NaN and both degrees
                                // below cast to 0.
                                double alpha = getAngle(swipeStart.x, swipeStart.y, event.getX(), swipeStart.y, event.getX(), event.getY());
                                boolean isUpDown = false;
                                boolean isLeftRight = false;
                                int ud_degree, lr_degree;
                                // right-left
                                if (endPoint.x - swipeStart.x < 0) {
                                    isLeftRight = true;
                                }
                                // up-down
                                if (endPoint.y - swipeStart.y < 0) {
                                    isUpDown = true;
                                }
                                // Each axis is either 20 or 0. At 45 degrees both are 20. At 10
                                // degrees ud is 0 and lr (80) is 20, so a mostly horizontal swipe
                                // pans only.
                                ud_degree = (int) alpha;
                                lr_degree = (int) (90.0 - alpha);
                                if (ud_degree > 20) {
                                    ud_degree = 20;
                                } else {
                                    ud_degree = 0;
                                }
                                if (lr_degree > 20) {
                                    lr_degree = 20;
                                } else {
                                    lr_degree = 0;
                                }
                                /*
                                 * Only when scalerate == 1.0f, ptz command can be sent.
                                 */                                
                                Log.e(TAG, "dis: " + dis + " i :" + disToSend);
                                // PTZ is sent only at zoom 1, only for swipes longer than
                                // disToSend, and only while the VView has a stream.
                                if (scaleRate == 1.0f) {
                                    if (dis > disToSend && vView != null) {
                                        NetViewStream stream = vView.getStream();
                                        if (stream != null) {
                                            stream.sendPTZCmd(isUpDown, ud_degree, isLeftRight, lr_degree /* Horizontal */);
                                            Log.e(TAG, "invoke ptz test");
                                        }
                                    }
                                }
                            }
                            break;
                        // Panning reads the VView's current scale and translation from its matrix.
                        // tranX and tranY move by the finger's step only while the new translation
                        // stays inside the zoomed frame; otherwise they keep their values.
                        case MotionEvent.ACTION_MOVE:
                            if (type == DRAGE) {
                                Matrix matrix = vView.getMatrix();
                                matrix.getValues(values);
                                float mScaleX = values[Matrix.MSCALE_X];
                                float mScaleY = values[Matrix.MSCALE_Y];
                                float mTranX = values[Matrix.MTRANS_X];
                                float mTranY = values[Matrix.MTRANS_Y];
                                float x = event.getX();
                                float y = event.getY();
                                // values[2] decide to move left or right
                                // values[0] decide to zoom parameter
                                float dx = x - startPoint.x;
                                float dy = y - startPoint.y;
                                startPoint.x = x;
                                startPoint.y = y;
                                mTranX += dx;
                                if (mTranX > 0) {
                                    values[Matrix.MTRANS_X] = 0;
                                } else 
                                    if (mTranX < rawW - rawW * mScaleX) {
                                    // beyond the right edge: keep the current translation
                                } else {
                                    tranX += dx;
                                }
                                
                                mTranY += dy;
                                if (mTranY > 0) {
                                    values[Matrix.MTRANS_Y] = 0;
                                } else if (mTranY < -mScaleY * rawH + rawH) {
                                    // beyond the bottom edge: keep the current translation
                                } else {
                                    tranY += dy;
                                }

                                vView.setTranslationX(tranX);
                                vView.setTranslationY(tranY);
                            } else if (type == SCALE) {
                                float distance = getDistance(event);
                                // Zoom is updated by the ratio of the current finger gap to the
                                // previous one, and the previous gap is then moved forward. For
                                // example, gaps of 200 then 220 multiply scaleRate by 1.1.
                                float scale = distance / startDistance;
                                startDistance = distance;
                                float lastscaleRate = scaleRate;
                                scaleRate *= scale;
                                // Pinching below 1 snaps back to scale 1 with no offset and skips
                                // the steps below.
                                if (scaleRate < 1.0f) {
                                    scaleRate = 1.0f;
                                    vView.setScaleX(scaleRate);
                                    vView.setScaleY(scaleRate);
                                    tranX = 0.0f;
                                    tranY = 0.0f;
                                    vView.setTranslationX(tranX);
                                    vView.setTranslationY(tranY);
                                    break;
                                }
                                // When shrinking, the offset is pulled toward zero in proportion
                                // to the zoom lost, so at scale 1 no offset remains. For example,
                                // going from 3 to 2 with tranX -400 gives -400 + 400 * 1 / 2 =
                                // -200; the clamp stops the offset crossing zero.
                                if (lastscaleRate > scaleRate) {
                                    vView.setScaleX(scaleRate);
                                    vView.setScaleY(scaleRate);
                                    if (tranX > 0.0f) {
                                        tranX = tranX - (tranX * (lastscaleRate - scaleRate)) / (lastscaleRate - 1.0f);
                                        tranX = tranX > 0.0f ? tranX : 0.0f;
                                    } else if (tranX < 0.0f) {
                                        tranX = tranX - (tranX * (lastscaleRate - scaleRate)) / (lastscaleRate - 1.0f);
                                        tranX = tranX < 0.0f ? tranX : 0.0f;
                                    }

                                    if (tranY > 0.0f) {
                                        tranY = tranY - (tranY * (lastscaleRate - scaleRate)) / (lastscaleRate - 1.0f);
                                        tranY = tranY > 0.0f ? tranY : 0.0f;
                                    } else if (tranY < 0.0f) {
                                        tranY = tranY - (tranY * (lastscaleRate - scaleRate)) / (lastscaleRate - 1.0f);
                                        tranY = tranY < 0.0f ? tranY : 0.0f;
                                    }

                                    vView.setTranslationX(tranX);
                                    vView.setTranslationY(tranY);
                                    break;
                                }
                                // Zoom stops growing at 8 times.
                                if (scaleRate > 8.0f) {
                                    scaleRate = 8.0f;
                                }
                                vView.setScaleX(scaleRate);
                                vView.setScaleY(scaleRate);
                            }
                            break;
                    }
                    // The gesture detector sees every event, so taps and double taps are
                    // recognised alongside drag and pinch.
                    detector.onTouchEvent(event);
                } else {
                    return true;
                }

                return false;
            }
        });

    }

    private void initLeftBottom() {
        leftbottom_camname = (TextView) findViewById(R.id.main_leftbottom_camname_tv);
        leftbottom_ownername = (TextView) findViewById(R.id.main_leftbottom_ownername_tv);
        leftbottom_discription = (TextView) findViewById(R.id.main_leftbottom_discription_tv);
    }

    /**
     * Loads the stored user credentials and the config key-value store into the ProfileManager
     * singleton before any login check.
     */
    public void initApp() {
        ProfileManager.getInstance().setCurrentUser(NVBusinessUtilA.getCurrentUserCredentials(mainActivity));
        ProfileManager.getInstance().setKVDB(NVBusinessUtilA.getConfigKVDB(mainActivity));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while this screen is in the foreground.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (refresh) {
            refresh = false;
            displayCameraList();
        }

        // Account icon and add/delete buttons follow hasLogined. Add is only enabled for the
        // own-camera tab, but it is disabled whenever the user is logged out.
        if (hasLogined) {
            accountView.setImageResource(R.drawable.icon_account);
        } else {
            accountView.setImageResource(R.drawable.icon_account_active);
        }
        if (hasLogined) {
            if(cameraType == CAM_TYPE_MYCAM) {
                setAddEnabled(true);
            }
        } else {
            setAddEnabled(false);
        }
        if (hasLogined) {
            setDeleteEnabled(true);
        } else {
            setDeleteEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        // The stream is stopped on pause only while the static isGoHome is true. In every case the
        // popups are hidden and the timeline tasks cancelled, so none of them deliver into a
        // paused screen.
        if (isGoHome) {
            updateCamState(STATE_STOPED);
        }
        hideImagePop();
        hideTimePop();
        hideToolPop();
        cleanTask();
        setTimelineLoading(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stopping also detaches and stops any VView before the activity goes away.
        updateCamState(STATE_STOPED);
        super.onDestroy();
    }

    private void initButtons() {
        liveReplayText = (TextView) findViewById(R.id.main_live_replay_tv);
        final View scrollbutton = findViewById(R.id.main_scrollbutton_iv);
        final ImageView triangle = (ImageView) findViewById(R.id.main_scrolltriangle_iv);
        // Slides the button bar parent between fully shown (0) and hidden (-toScrollX) over 250
        // ms, and flips the triangle to match.
        scrollbutton.setOnClickListener(new OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override
            public void onClick(View view) {
                if (buttonBarParent.getTranslationX() == 0.0f) {
                    triangle.setImageResource(R.drawable.triangleright);
                    buttonBarParent.animate().translationX(-toScrollX).setDuration(250);
                } else {
                    triangle.setImageResource(R.drawable.triangleleft);
                    buttonBarParent.animate().translationX(0.0f).setDuration(250);
                }
            }
        });

        mainSettingButton = findViewById(R.id.main_mainsetting_iv);
        mainSettingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NVBusinessUtilA.startActivityWithZoomIn(mainActivity, MoreActivity.class);
            }
        });
        accountView = (ImageView) findViewById(R.id.main_account_iv);
        View main_account_ll = findViewById(R.id.main_account_ll);
        // When logged in, asks for confirmation and then logs out. Otherwise it opens the login
        // screen with request code 5, which onActivityResult handles.
        main_account_ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasLogined) {
                    new AlertDialog.Builder(mainActivity).setTitle(R.string.util_info_alert_title_str)
                            .setMessage(R.string.more_logout_warning_str)
                            .setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logout();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.cancel_str, null).show();
                } else {
                    // intent to login in interface
                    Intent intent = new Intent(mainActivity,LoginNewActivity.class);
                    overridePendingTransition(R.anim.zoom_enter, 0);
                    startActivityForResult(intent, 5);
                }
            }
        });
        View main_info_iv = findViewById(R.id.main_info_iv);
        main_info_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NVBusinessUtilA.startActivityWithZoomIn(mainActivity, AboutActivity.class);
            }
        });
        addView = (ImageView) findViewById(R.id.main_addcam_iv);
        addButton = findViewById(R.id.main_addcam_ll);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasLogined) {
                    NVBusinessUtilA.startActivityWithZoomIn(mainActivity,AddCameraStep1Activity.class);
                }
            }
        });
        deleteView = (ImageView) findViewById(R.id.main_deletecam_iv);
        deleteButton = findViewById(R.id.main_deletecam_ll);
        // Needs a selected camera. It opens the removal dialog for the current tab's adapter and
        // list at currentPosition.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraNode == null) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(mainActivity.getString(R.string.error_hasnot_selectedcam),
                            mainActivity).show();
                } else {
                    if (cameraType == CAM_TYPE_MYCAM) {
                        new RemoveOwnCameraDialog(mainActivity).setDialog((MycamAdapter) mycamListView.getAdapter(), currentPosition,
                                mycamList).show();
                    } else {
                        new RemoveFriendCameraDialog(mainActivity).setDialog((FriendCameraAdapter) friendCamListView.getAdapter(),
                                currentPosition, friendCamList).show();
                    }
                }
            }
        });
        camSettingView = (ImageView) findViewById(R.id.main_camsetting_iv);
        camSettingButton = findViewById(R.id.main_camsetting_ll);
        camSettingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraNode == null) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(mainActivity.getString(R.string.error_hasnot_selectedcam),
                            mainActivity).show();
                } else {
                    // Request code 20 has no case in onActivityResult, so the settings screen's
                    // result is not processed here.
                    startActivityForResult(new Intent(mainActivity, MycamSettingNewActivity.class), 20);
                    overridePendingTransition(R.anim.zoom_enter, 0);
                }
            }
        });
        shareView = (ImageView) findViewById(R.id.main_share_iv);
        shareButton = findViewById(R.id.main_share_ll);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraNode == null) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(mainActivity.getString(R.string.error_hasnot_selectedcam),
                            mainActivity).show();
                } else {
                    NVBusinessUtilA.startActivityWithZoomIn(mainActivity, RevokeActivity.class);
                }
            }
        });
        wifiView = (ImageView) findViewById(R.id.main_wifi_iv);
        wifiButton = findViewById(R.id.main_wifi_ll);
        wifiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraNode == null) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(mainActivity.getString(R.string.error_hasnot_selectedcam),
                            mainActivity).show();
                } else {
                    if (cameraNode.online == false) {
                        NVBusinessUtilA.getErrorAlertDialogWithMessage(mainActivity.getString(R.string.error_notonline_str),
                                mainActivity).show();
                    } else {
                        // Stops the stream before opening the Wi-Fi list. The result comes back
                        // under request code 19.
                        updateCamState(STATE_STOPED);
                        Intent intent = new Intent(mainActivity, ConfigWifiWifiListActivity.class);
                        overridePendingTransition(R.anim.zoom_enter, 0);
                        mainActivity.startActivityForResult(intent, 19);
                    }
                }
            }
        });

        talkView = (ImageView) findViewById(R.id.main_talk_iv);
        talkButton = findViewById(R.id.main_talk_ll);
        // Windowed copy of the popup talk toggle. It uses the same isAudioChatting flag, so either
        // button can stop audio started by the other.
        talkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vView != null) {
                    if (isAudioChatting) {
                        talkView.clearAnimation();
                        popTalkView.clearAnimation();
                        isAudioChatting = false;
                        vView.stopSendAudio();
                    } else {
                        Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.talk_button_anim);
                        talkView.startAnimation(anim);
                        popTalkView.startAnimation(anim);
                        isAudioChatting = true;
                        vView.startSendAudio();
                    }
                }
            }
        });

        recordView = (ImageView) findViewById(R.id.main_record_iv);
        recordButton = findViewById(R.id.main_record_ll);
        // Windowed record toggle with the same 1-second debounce. Leaving RECORDING for PLAYING
        // starts MergeRecordResultTask through updateCamState.
        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vView != null) {
                    long now = Calendar.getInstance().getTimeInMillis();
                    if (now - lastRecordClick < 1000) {
                        return;
                    }
                    lastRecordClick = now;
                    if (camState == STATE_RECORDING) {
                        updateCamState(STATE_PLAYING);
                    } else {
                        updateCamState(STATE_RECORDING);
                    }
                }
            }
        });
        screenshotView = (ImageView) findViewById(R.id.main_screenshot_iv);
        screenshotButton = findViewById(R.id.main_screenshot_ll);
        // Same screenshot path as the popup button: PNG in the hidden folder, then the share
        // screen.
        screenshotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vView != null) {
                    Bitmap bitmap = vView.getDrawingCache();
                    if (bitmap != null) {
                        String imagepath;
                        String imagename;
                        String dir = Environment.getExternalStorageDirectory() + "/.mynetvue";
                        Log.d("tempdir", dir);
                        if (null == dir || dir.equals("")) {
                            return;
                        } else {
                            File dirfile = new File(dir);
                            if (!dirfile.exists()) {
                                dirfile.mkdir();
                            }
                            imagename = new Date().getTime() + ".png";
                            imagepath = dir + "/" + imagename;
                        }

                        try {
                            FileOutputStream out = new FileOutputStream(imagepath);
                            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                            if (!written)
                                return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        Intent intent = new Intent(mainActivity, CaptureShareActivity.class);
                        intent.putExtra("imagepath", imagepath);
                        intent.putExtra("imagename", imagename);
                        NVBusinessUtilA.startActivityWithZoomIn(mainActivity, intent);
                    }
                }
            }
        });
        signalView = (ImageView) findViewById(R.id.main_signal_iv);

        nowButton = (Button) findViewById(R.id.main_timeline_now_bt);
        // Acts only for an own camera while logged in and in replay. It returns to live and
        // rebuilds the timeline so that it ends at the current time.
        nowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraType == CAM_TYPE_MYCAM) {
                    if (hasLogined && iTaskType == Const.TASK_TYPE_REPLAY) {
                        updateCamStatus();
                        nowButton.setEnabled(false);
                        iTaskType = Const.TASK_TYPE_LIVING;
                        nowButton.setTextColor(getResources().getColor(R.color.white));
                        /** clean pins in time line*/
                        timelineView.cleanPins();
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        timelineView.startX = sliderW / 2.0f - 2 * linesDistance;
                        // The first line is placed 9 units back and truncated to its unit. For
                        // example, with unit minute at 14:37:25 it becomes 14:28:25 and then
                        // 14:28:00. With unit month on Mar 17 it becomes Jun 17 of the year before
                        // and then Jun 1 at 00:00:00.
                        c.add(timelineView.timeUnit, -9);
                        
                        /**
                         * Truncate the calendar to the start of the current unit.*/
                        if (timelineView.timeUnit == Calendar.MINUTE) {
                            c.add(Calendar.SECOND, -c.get(Calendar.SECOND));
                        } else if (timelineView.timeUnit == Calendar.HOUR_OF_DAY) {
                            c.add(Calendar.MINUTE, -c.get(Calendar.MINUTE));
                            c.add(Calendar.SECOND, -c.get(Calendar.SECOND));
                        } else if (timelineView.timeUnit == Calendar.DAY_OF_MONTH) {
                            c.add(Calendar.HOUR_OF_DAY, -c.get(Calendar.HOUR_OF_DAY));
                            c.add(Calendar.MINUTE, -c.get(Calendar.MINUTE));
                            c.add(Calendar.SECOND, -c.get(Calendar.SECOND));
                        } else if (timelineView.timeUnit == Calendar.MONTH) {
                            c.add(Calendar.DATE, -c.get(Calendar.DAY_OF_MONTH) + 1);
                            c.add(Calendar.HOUR_OF_DAY, -c.get(Calendar.HOUR_OF_DAY));
                            c.add(Calendar.MINUTE, -c.get(Calendar.MINUTE));
                            c.add(Calendar.SECOND, -c.get(Calendar.SECOND));
                        }
                        
                        pickedCal.setTime(new Date());
                        SimpleDateFormat timeFormat = new SimpleDateFormat(
                                                                           "yyyy.MM.dd HH:mm:ss");
                        Log.e(TAG, timeFormat.format(c.getTime()));
                        resetTimeMap(c.getTime());
                        
                        // The view gets the new start calendar, and timeMapChanged tells it to
                        // redraw from the rebuilt map before the pins are counted again.
                        timelineView.cal = c;

                        timelineView.timeMapChanged = true;
                        timelineView.invalidate();
                        initTimelinePins(new MoveListDao(mainActivity, cameraNode.cameraId));
                    }
                }
            }
        });
        // init buttons
        setShareEnabled(false);
        // Every button that needs a selected or playing camera starts disabled; selection and
        // playback turn them on.
        setConfigWifiEnabled(false);
        setcamSettingEnabled(false);
        setTalkEnabled(false);
        setRecordEnabled(false);
        setScreenShotEnabled(false);
    }

    public void displayLoginInterface() {
        // With auto-login and a stored user, it logs in in the background; otherwise it opens the
        // login screen with request code 5.
        boolean isAutoLogin = NVBusinessUtilA.getCurrentUserIsAutoLogin(mainActivity);
        if (isAutoLogin && (ProfileManager.getInstance().getCurrentUser() != null)) {
            startLoginTask();
        } else {
            try {
                Intent intent = new Intent(mainActivity, LoginNewActivity.class);
                startActivityForResult(intent, 5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing until logged in. It stops the stream, clears the selection and snapshot, shows
     * the list for the current tab, creates a new list object and refreshes it in the background.
     */
    public void displayCameraList() {
        if (ProfileManager.getInstance().getCurrentUser() != null && hasLogined) {
            updateCamStatus();
            try {
                lastImage.setVisibility(View.INVISIBLE);
                cameraNode = null;
                if (cameraType == CAM_TYPE_MYCAM) {
                    friendCamListView.setVisibility(View.GONE);
                    mycamListView.setVisibility(View.VISIBLE);
                    mycamList = new MycamList(mainActivity);
                    startRefreshCameraListTask();
                } else {
                    mycamListView.setVisibility(View.GONE);
                    friendCamListView.setVisibility(View.VISIBLE);
                    friendCamList = new FriendCameraList(mainActivity);
                    startRefreshShareCameraListTask();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private AsyncTask<Void, Void, Boolean> refreshCameraListTask;
    private AsyncTask<Void, Void, Boolean> refreshShareCameraListTask;

    private ProgressDialog pd;

    /**
     * Cancels any earlier refresh and closes the shared progress dialog first. The new task stores
     * its own dialog in the same pd field, so whichever task finishes dismisses the dialog that is
     * showing.
     */
    public void startRefreshCameraListTask() {
        if (refreshCameraListTask != null) {
            try {
                refreshCameraListTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        refreshCameraListTask = new AsyncTask<Void, Void, Boolean>() {

            NVUserCredentials nvuc = null;

            @Override
            protected void onPreExecute() {
                nvuc = ProfileManager.getInstance().getCurrentUser();
                pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
                pd.show();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on a worker thread and reads the mycamList field as it is at that moment,
                // which displayCameraList has just replaced.
                return mycamList.refreshCameraList(nvuc);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                // On a false result only the dialog is closed, and the list keeps its previous
                // adapter.
                if (result) {
                    mycamAdapter = new MycamAdapter(mainActivity, mycamList.getCameraList(), R.layout.mycam_item_layout, new String[]{
                        "icon", "online", "dname", "oname", "cinfo", "unread", "cameraid"}, new int[]{R.id.mycam_item_camera_id,
                        R.id.mycam_item_online_id, R.id.mycam_item_dname_id, R.id.mycam_item_oname_id, R.id.mycam_item_cinfo_id,
                        R.id.mycam_item_alert_id});
                    mycamListView.setAdapter(mycamAdapter);
                    mycamListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // An empty list is made invisible rather than shown with no rows.
                    if (mycamList.getCameraList().size() > 0) {
                        mycamListView.setVisibility(View.VISIBLE);
                        
                    } else {
                        mycamListView.setVisibility(View.INVISIBLE);
                    }
                    super.onPostExecute(result);
                }
            }
        };
        refreshCameraListTask.execute();
    }
    
    @SuppressWarnings("deprecation")
    private void initTimeLineFrame() {
        timeUnit = ((TextView) findViewById(R.id.main_timeunit_tv));
        pinTop = findViewById(R.id.main_pintop_iv);
        rotater_fl = findViewById(R.id.main_rotater_fl);
        rotater_iv = (ImageView) findViewById(R.id.main_rotater_iv);
        timelineView = (TimelineView) findViewById(R.id.main_timeline_customview);
        slider_iv = findViewById(R.id.main_timeline_slider_iv);
        timeline_parent_fl = findViewById(R.id.main_timeline_parent_fl);
        rotater_fl.setLongClickable(true);
        rotater_fl.setOnTouchListener(new OnTouchListener() {
            PointF startP = new PointF();

            DecimalFormat formatter = new DecimalFormat("#####.0000");

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only single-finger touches on an own camera, while logged in and with a camera
                // selected, turn the dial.
                if (cameraType == CAM_TYPE_MYCAM && hasLogined && cameraNode != null && event.getPointerCount() == 1) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // In live mode, touching the dial stops the stream and shows the play
                            // button, because the timeline is about to change.
                            if (iTaskType != Const.TASK_TYPE_REPLAY) {
                                updateCamState(STATE_STOPED);
                                updateCamState(STATE_READY);
                            }

                            startP.set(event.getX(), event.getY());
                            break;
                        case MotionEvent.ACTION_UP:
                            rotateAble = true;
                            break;
                        case MotionEvent.ACTION_MOVE:

                            float x = event.getX();
                            float y = event.getY();
                            // Per-move angle change about the frame centre, brought into -180..180
                            // so crossing the atan2 seam counts as a small turn. For example, a
                            // raw 340 becomes -20.
                            double currentRotated = deltaAngle(centerX, centerY, startP.x, startP.y, x, y);
                            if (currentRotated > 180) {
                                currentRotated = currentRotated - 360;
                            } else if (currentRotated < -180) {
                                currentRotated = currentRotated + 360;
                            }
                            startP.set(x, y);
                            // The step is rounded to four decimals through the formatter and
                            // parsed back; if parsing fails, the step adds 0.
                            String fs = formatter.format(currentRotated);
                            float degree = 0;
                            try {
                                degree = Float.valueOf(fs);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            totalAngle = totalAngle + degree;
                            if (totalAngle > 360) {
                                totalAngle = 360;
                            } else if (totalAngle < 0) {
                                totalAngle = 0;
                            }
                            /* Refresh the time unit text and first line*/
                            if (totalAngle < 90) {
                                if (timelineView.timeUnit != Calendar.MINUTE) {
                                    timelineView.timeUnit = Calendar.MINUTE;
                                    timeUnit.setText(R.string.main_timeunit_minute);
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(pickedCal.getTime());
                                    int second = c.get(Calendar.SECOND);
                                    // Finds how many whole minutes lie between the slider and the
                                    // new first line. For example, translation 880, linesDistance
                                    // 96 and second 30 give temp = 880 + 192 - 48 = 1024, so
                                    // addTime is 10, and the first line goes 10 minutes back with
                                    // its seconds cleared.
                                    float temp = slider_iv.getTranslationX() + 2 * linesDistance - (second / 60.0f) * linesDistance;
                                    int addTime = (int) (temp / linesDistance);
                                    c.add(Calendar.MINUTE, -addTime);
                                    c.add(Calendar.SECOND, -c.get(Calendar.SECOND));
                                    
                                    resetTimeMap(c.getTime());

                                    timelineView.timeMapChanged = true;
                                    timelineView.oneCell = 60 * 1000;
                                    timelineView.cal = c;
                                    // The first line's x is set so that the slider falls at the
                                    // picked second. With the same numbers, sx = 880 + 20 - (11 *
                                    // 96 + 48) = -204.
                                    float sx = slider_iv.getTranslationX() + (sliderW / 2.0f - ((addTime + 1) * linesDistance + (second / 60.0f) * linesDistance));
                                    timelineView.setStartX(sx);
                                    Log.e(TAG, "second: " + second + " temp:" + temp + " addTime:" + addTime + " sx:" + sx + " linesD:"
                                            + linesDistance);
                                    refreshPinsWhenRotate();
                                }
                            } else if (totalAngle < 180) {
                                if (timelineView.timeUnit != Calendar.HOUR_OF_DAY) {
                                    timelineView.timeUnit = Calendar.HOUR_OF_DAY;
                                    timeUnit.setText(R.string.main_timeunit_hour);

                                    Calendar c = Calendar.getInstance();
                                    c.setTime(pickedCal.getTime());
                                    int minute = c.get(Calendar.MINUTE);
                                    // Same placement as the minute band, but with the minute
                                    // fraction of an hour.
                                    float temp = slider_iv.getTranslationX() + 2 * linesDistance - (minute / 60.0f) * linesDistance;
                                    int addTime = (int) (temp / linesDistance);
                                    c.add(Calendar.HOUR_OF_DAY, -addTime);
                                    c.add(Calendar.MINUTE, -minute);
                                    c.add(Calendar.SECOND, -c.get(Calendar.SECOND));

                                    resetTimeMap(c.getTime());
                                    timelineView.timeMapChanged = true;
                                    timelineView.oneCell = 60 * 1000 * 60;
                                    timelineView.cal = c;
                                    float sx = slider_iv.getTranslationX() + (sliderW / 2.0f - ((addTime + 1) * linesDistance + (minute / 60.0f) * linesDistance));
                                    timelineView.setStartX(sx);
                                    Log.e(TAG, "minute: " + minute + " temp:" + temp + " addTime:" + addTime + " sx:" + sx + " linesD:"
                                            + linesDistance);
                                    refreshPinsWhenRotate();
                                }
                            } else if (totalAngle < 270) {
                                if (timelineView.timeUnit != Calendar.DAY_OF_MONTH) {
                                    timelineView.timeUnit = Calendar.DAY_OF_MONTH;
                                    timeUnit.setText(R.string.main_timeunit_day);
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(pickedCal.getTime());
                                    int hour = c.get(Calendar.HOUR_OF_DAY);
                                    // Same placement, using the hour as a fraction of a day.
                                    float temp = slider_iv.getTranslationX() + 2 * linesDistance - (hour / 24.0f) * linesDistance;
                                    int addTime = (int) (temp / linesDistance);
                                    c.add(Calendar.DATE, -addTime);
                                    c.add(Calendar.HOUR_OF_DAY, -c.get(Calendar.HOUR_OF_DAY));
                                    c.add(Calendar.MINUTE, -c.get(Calendar.MINUTE));
                                    c.add(Calendar.SECOND, -c.get(Calendar.SECOND));

                                    resetTimeMap(c.getTime());
                                    timelineView.timeMapChanged = true;
                                    timelineView.oneCell = 60 * 1000 * 60 * 24;
                                    timelineView.cal = c;
                                    float sx = slider_iv.getTranslationX() + (sliderW / 2.0f - ((addTime + 1) * linesDistance + (hour / 24.0f) * linesDistance));
                                    timelineView.setStartX(sx);
                                    Log.e(TAG, "minute: " + hour + " temp:" + temp + " addTime:" + addTime + " sx:" + sx + " linesD:"
                                            + linesDistance);
                                    refreshPinsWhenRotate();
                                }
                            } else if (totalAngle < 360) {
                                if (timelineView.timeUnit != Calendar.MONTH && totalAngle < 360) {
                                    timelineView.timeUnit = Calendar.MONTH;
                                    timeUnit.setText(R.string.main_timeunit_month);
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(pickedCal.getTime());
                                    
                                    int day = c.get(Calendar.DAY_OF_MONTH);
                                    // Same placement, using the day of the month over 30.5 as the
                                    // fraction; the first line then goes back to the first of its
                                    // month at midnight.
                                    float temp = slider_iv.getTranslationX() + 2 * linesDistance - (day / 30.5f) * linesDistance;
                                    int addTime = (int) (temp / linesDistance);
                                    c.add(Calendar.MONTH, -addTime);
                                    c.add(Calendar.DATE, -c.get(Calendar.DAY_OF_MONTH) + 1);
                                    c.add(Calendar.HOUR_OF_DAY, -c.get(Calendar.HOUR_OF_DAY));
                                    c.add(Calendar.MINUTE, -c.get(Calendar.MINUTE));
                                    c.add(Calendar.SECOND, -c.get(Calendar.SECOND));
                                    
                                    resetTimeMap(c.getTime());
                                    timelineView.timeMapChanged = true;
                                    timelineView.oneCell = 2630880000L;
                                    timelineView.cal = c;
                                    float sx = slider_iv.getTranslationX() + (sliderW / 2.0f - ((addTime + 1) * linesDistance + (day / 30.5f) * linesDistance));
                                    timelineView.setStartX(sx);
                                    refreshPinsWhenRotate();
                                }
                            }
                            
                            // The dial image shows the clamped total, so it cannot turn past 0 or
                            // 360.
                            rotater_iv.setRotation(totalAngle);
                            break;
                    }
                }
                return false;
            }
        });
        
        // Marks a slider drag and stops the stream. It returns false, so the same touch reaches
        // the parent timeline listener, which does the actual move.
        slider_iv.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((cameraType == CAM_TYPE_MYCAM) && hasLogined && cameraNode != null) {
                    Log.e("click", "slider_iv is touch");
                    sliderDraged = true;
                    hasTouchedSlider = true;
                    updateCamState(STATE_STOPED);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.e(TAG, "ACTION_DOWN");
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        
        timeline_parent_fl.setLongClickable(true);
        // Handles down, move and up on the timeline area. Long-clickable keeps the move and up
        // events coming even though the listener returns false.
        timeline_parent_fl.setOnTouchListener(new OnTouchListener() {
            private float startX;
            private float firstX;
            private float lastEventX;
            private String format;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (cameraType == CAM_TYPE_MYCAM && hasLogined && cameraNode != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Touching the timeline in live mode stops the stream and shows the
                            // play button, like the dial.
                            if (iTaskType != Const.TASK_TYPE_REPLAY) {
                                updateCamState(STATE_STOPED);
                                updateCamState(STATE_READY);
                            }
                            // set time text popup. It's run only once.
                            if (firstEnter) {
                                firstEnter = false;
                                
                                // Offset from the slider's x to the time popup's left edge that
                                // centres the popup over the slider. For example, a slider screen
                                // x of 100, a popup width of 200 and sliderW 40 give 20, so a
                                // slider at x 500 puts the popup at 520.
                                timePopDistance = locTimeText[0] - (timePopView.getWidth() / 2 - sliderW / 2);
                                
                                locTimeText[0] = locTimeText[0] - timePopView.getWidth() / 2 + sliderW / 2;
                                locTimeText[1] = locTimeText[1] - timePopView.getHeight();                                
                                // Image popup x for each width: the pin-top centre minus half the
                                // popup width. showMoveList later adds the pin's x.
                                originImagePopX = (int) ((locImage[0] + pinTop.getWidth() / 2.0f) - threeImagePopWidth / 2.0f);
                                originOneImagePopX = locImage[0] + pinTop.getWidth() / 2 - oneImagePopWidth / 2;                               
                                imagePopY = locImage[1] - imagePopHeight;
                                originTwoImagePopX = locImage[0] + pinTop.getWidth() / 2 - twoImagePopWidth / 2;

                                timePopView.setVisibility(View.VISIBLE);
                                timePop.update(locTimeText[0], locTimeText[1], -1, -1);

                                int dp = px2dip(mainActivity, threeImagePopWidth);
                                Log.e(TAG, "dp: " + dp);
                                mListView = new HorizontalListView(mainActivity, null);
                                // Opens the gallery for the tapped image with its position, the
                                // total count and the camera id under request code 21; the result
                                // is handled in onActivityResult.
                                mListView.setOnItemClickListener(new OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Intent i = new Intent(mainActivity, MoveGalleryActivity.class);
                                        i.putExtra("position", position);
                                        i.putExtra("totalImage", totalImage);
                                        if (cameraNode != null) {
                                            i.putExtra("cameraId", cameraNode.cameraId);
                                            NVBusinessUtilA.startActivityForResult(mainActivity, i, 21);
                                        }
                                    }
                                });
                                mAdapter = new MoveHorizontalListAdapter(mainActivity, moveDownList, R.layout.movelist_horizontal_item);
                                mListView.setAdapter(mAdapter);
                                imagePopView.addView(mListView);
                                // Focusable with a background drawable, so a touch outside
                                // dismisses the popup, which runs the dismiss listener below.
                                imagePop = new PopupWindow(imagePopView, LayoutParams.WRAP_CONTENT, imagePopHeight);
                                imagePop.showAtLocation(timeline_parent_fl.getRootView(), Gravity.NO_GRAVITY, originImagePopX, imagePopY);
                                imagePop.setFocusable(true);
                                imagePop.setBackgroundDrawable(new BitmapDrawable());
                                imagePop.setOnDismissListener(new OnDismissListener() {

                                    @Override
                                    public void onDismiss() {
                                        // Closing the image popup drops the adapter's cached
                                        // images and cancels any download task.
                                        mAdapter.imageLoader.clearCache();
                                        if (gmit != null){
                                            try {
                                                gmit.cancel(true);
                                            } catch (Exception e) {
                                            }
                                            gmit = null;
                                        }
                                    }
                                });
                                // Both popups are dismissed right after setup; later moves and pin
                                // taps show them again.
                                hideImagePop();
                                hideTimePop();
                            }
                            
                            timelineView.onTouch(event);
                            // A new touch cancels any pending delayed hide of the time popup.
                            delayHideTimePop.removeMessages(HIDE_TIME_POP);
                            /*
                             * first is the start point in the screen. so the firstX is a fixed value.
                             * linesDistance is scale value.
                             */
                            firstX = slider_iv.getX();
                            lastEventX = event.getX();
                            startX = event.getX();  /*start x is the point when finger is putdown*/
                            break;
                        case MotionEvent.ACTION_UP:
                            sliderDraged = false;
                            
                            // Both popups are scheduled to hide 5 seconds after the finger lifts.
                            delayHideImagePop.sendEmptyMessageDelayed(HIDE_IMAGE_POP, 5000);
                            delayHideTimePop.sendEmptyMessageDelayed(HIDE_TIME_POP, 5000);
                            if (iTaskType == Const.TASK_TYPE_REPLAY) {
                                nowButton.setEnabled(true);
                                // Shows the replay label with the last time computed during the
                                // move.
                                liveReplayText.setText(getString(R.string.main_replay_from_pre) + " " + format);
                                
                                // Replay runs from the picked time to 30 days later, written into
                                // VideoTime as UTC fields. Calendar.MONTH counts from 0, hence the
                                // +1.
                                Calendar startUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                Calendar endUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                                startUtc.setTime(pickedCal.getTime());
                                Calendar c = Calendar.getInstance();
                                c.setTime(pickedCal.getTime());
                                c.add(Calendar.DAY_OF_YEAR, 30);

                                endUtc.setTime(c.getTime());

                                iStartTime.setYear(startUtc.get(Calendar.YEAR));
                                iStartTime.setMonth(startUtc.get(Calendar.MONTH) + 1);
                                iStartTime.setDay(startUtc.get(Calendar.DAY_OF_MONTH));
                                iStartTime.setHour(startUtc.get(Calendar.HOUR_OF_DAY));
                                iStartTime.setMinute(startUtc.get(Calendar.MINUTE));
                                iStartTime.setSecond(startUtc.get(Calendar.SECOND));

                                iEndTime.setYear(endUtc.get(Calendar.YEAR));
                                iEndTime.setMonth(endUtc.get(Calendar.MONTH) + 1);
                                iEndTime.setDay(endUtc.get(Calendar.DAY_OF_MONTH));
                                iEndTime.setHour(endUtc.get(Calendar.HOUR_OF_DAY));
                                iEndTime.setMinute(endUtc.get(Calendar.MINUTE));
                                iEndTime.setSecond(endUtc.get(Calendar.SECOND));
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (event.getPointerCount() == 1) {
                                // Converts the slider's centre into a time. The whole cells from
                                // the first line give addTime, and the remaining fraction pe is
                                // scaled by the cell length. For example, sliderW 40, slider x 500
                                // and startX -172 give progress 692, addTime 7 and pe 0.208; with
                                // minute cells the time is the first line plus 6 minutes plus
                                // about 12500 ms.
                                Date datefirst = timelineView.getTimeMap().get(1);
                                float nowx = slider_iv.getX();
                                float progress = (sliderW / 2 + nowx) - timelineView.startX;  /*slider_iv x zero point */
                                int addTime = (int) (progress / linesDistance);

                                Calendar c = Calendar.getInstance();
                                c.setTime(datefirst);
                                c.add(timelineView.timeUnit, addTime-1);   // time of the current cell: first time of the line plus whole units
                                float pe = (progress - (addTime * linesDistance)) / linesDistance;    // fraction of the current cell under the slider's center
                                long timeInMillis = c.getTimeInMillis();
                                long toAdd;
                                if (timelineView.timeUnit == Calendar.MONTH) {
                                    // For months the cell length is that month's days.
                                    // getTotalDaysOfMonth moves c, which is harmless here because
                                    // timeInMillis was read first.
                                    int totalDaysOfMonth = getTotalDaysOfMonth(c);
                                    toAdd = (long) (totalDaysOfMonth * 24f * 60f * 60f * 1000f * pe);
                                } else {
                                    toAdd = (long) (timelineView.oneCell * pe);
                                }
                                c.setTimeInMillis((timeInMillis + toAdd));
                                Long timepickd = c.getTimeInMillis();

                                long nowMillis=System.currentTimeMillis();

                                if (sliderDraged) {
                                    float x = event.getX();
                                    // The slider's new x is its x at touch down plus the finger's
                                    // travel, kept within 0..maxSlideX. It only moves while the
                                    // picked time is before now or the move goes left, so it
                                    // cannot be dragged into the future.
                                    float dx = firstX + x - lastEventX;
                                    if (dx < 0) {
                                        dx = 0;
                                    }
                                    if (dx > maxSlideX) {
                                        dx = maxSlideX;
                                    }
                                    if (timepickd < nowMillis || nowx > dx){
                                        slider_iv.setTranslationX(dx);
                                        if (timePop != null) {
                                            if (timePop.isShowing()) {
                                                timePop.update((int)slider_iv.getX() + timePopDistance, locTimeText[1], -1, -1);
                                            } else {
                                                timePop.showAtLocation(v.getRootView(), Gravity.NO_GRAVITY, (int)slider_iv.getX() + timePopDistance, locTimeText[1]);
                                            }
                                        }
                                    }
                                    // Any slider drag switches to replay and turns the now button
                                    // red and enabled, so the user can return to live.
                                    iTaskType = Const.TASK_TYPE_REPLAY;
                                    nowButton.setTextColor(getResources().getColor(R.color.red));
                                    nowButton.setEnabled(true);
                                } else {
                                    float x = event.getX();
                                    // Without a slider drag, the finger scrolls the timeline. A
                                    // step is applied while the picked time is before now or the
                                    // finger moves right, and any real step hides both popups.
                                    float dx = x - startX;
                                    if (timepickd < nowMillis || dx > 0){
                                        timelineView.invalidate(dx);
                                        startX = x;
                                        if (dx != 0) {
                                            hideImagePop();
                                            hideTimePop();
                                        }
                                    }
                                }
                                format = formater.format(timepickd);
                                pickedCal.setTimeInMillis(timepickd);
                                timeText.setText(format);
                                
                                // The picked time never passes the current time, even if the
                                // computed value does.
                                if (pickedCal.getTimeInMillis() > System.currentTimeMillis()) {
                                    pickedCal.setTimeInMillis(System.currentTimeMillis());
                                }
                                
                                if (iTaskType == Const.TASK_TYPE_REPLAY) {
                                    liveReplayText.setText(getString(R.string.main_replay_from_pre));
                                }
                            }
                            break;
                    }
                }

                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        Log.e("onActivityResult", "reqC:" + reqCode + " resC:" + resCode);
        switch (reqCode) {
            case 5:
                if (resCode == Activity.RESULT_OK) {
                    // A successful login marks the user as logged in and sets refresh, so the
                    // following onResume loads the camera list.
                    GCMIntentService.startGCM(mainActivity);
                    refresh = true;
                    hasLogined = true;
                } else {
                    hasLogined = false;
                }

                break;
            case 19: /* Wifi List activity */
                if (resCode == Activity.RESULT_OK) {
                    leftbottom_camname.setText(cameraNode.cameraName);
                    if (resCode == Activity.RESULT_OK) {
                        // Only a result of type 1 is reported: a success toast, or an error dialog
                        // with the returned message or a default text.
                        int type = data.getIntExtra("type", 0);
                        if (type == 1) {
                            boolean status = data.getBooleanExtra("status", false);
                            String emsg = data.getStringExtra("errorMsg");
                            if (status == true) {
                                Toast.makeText(mainActivity, getResources().getString(R.string.succ_str), Toast.LENGTH_SHORT).show();
                            } else {
                                if (emsg != null) {
                                    NVBusinessUtilA.getErrorAlertDialogWithMessage(emsg, mainActivity).show();
                                } else {
                                    NVBusinessUtilA.getErrorAlertDialogWithMessage(getResources().getString(R.string.setting_config_wifi_err),
                                            mainActivity).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 21:
                if (resCode == Activity.RESULT_OK) {
                    // After the gallery returns OK, the map is rebuilt from its current first time
                    // and the pins are counted again.
                    Date firstPin = timelineView.timeMap.get(1);
                    Log.e(TAG, "first time point in line: " + firstPin);
                    resetTimeMap(firstPin);
                    refreshPinsWhenRotate();
                }
                break;
        }
    }

    /**
     * Angle at the first point between the lines to the other two, by the law of cosines, in
     * degrees from 0 to 180. For example, a vertex at (0,0) with points (3,0) and (3,4) gives
     * sides 4, 5 and 3, cos 0.6, about 53.13 degrees.
     */
    private double getAngle(float centerX, float centerY, float fromX, float fromY, float toX, float toY) {
        double calcuA2B2 = Math.sqrt((fromX - toX) * (fromX - toX) + (fromY - toY) * (fromY - toY));
        double calcuO2B2 = Math.sqrt((centerX - toX) * (centerX - toX) + (centerY - toY) * (centerY - toY));
        double calcuO2A2 = Math.sqrt((fromX - centerX) * (fromX - centerX) + (fromY - centerY) * (fromY - centerY));
        double cosA = (calcuO2B2 * calcuO2B2 + calcuO2A2 * calcuO2A2 - calcuA2B2 * calcuA2B2) / (2.0 * calcuO2B2 * calcuO2A2);
        double arcA = Math.acos(cosA);
        return arcA * 180 / Math.PI;
    }

    /**
     * Signed angle from the first point to the second around the centre, in degrees. atan2 gets x
     * before y, so angles are measured from the y axis. For example, from (0,10) to (10,0) around
     * (0,0) gives 0 - 90 = -90. The result can exceed 180 in magnitude, which the caller folds
     * back.
     */
    private double deltaAngle(float centerX, float centerY, float fromX, float fromY, float toX, float toY) {
        float dx1 = fromX - centerX;
        float dy1 = fromY - centerY;
        float dx2 = toX - centerX;
        float dy2 = toY - centerY;
        double angle1 = Math.atan2(dx1, dy1);
        double angle2 = Math.atan2(dx2, dy2);
        return (angle1 - angle2) * 180 / Math.PI;
    }

    /**
     * Builds the two tabs in code from the measured frame width, so it is called from the idle
     * handler. Each tab label and its highlighted copy is 5/9 of the width, pinned left or right,
     * so the pair overlap. Clicking a visible plain label swaps which label and which highlight
     * show.
     */
    private void initLeftTopTag() {
        final FrameLayout main_lefttop_bg_fl = (FrameLayout) findViewById(R.id.main_lefttop_bg_fl);
        final int ltWidth = main_lefttop_bg_fl.getWidth();
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(ltWidth * 5 / 9, LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        sharedCam = new TextView(this);
        sharedCam.setText(R.string.main_shared);
        sharedCam.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
        sharedCam.setGravity(Gravity.CENTER);
        sharedCam.setBackgroundResource(R.drawable.tab_bg_selector);
        main_lefttop_bg_fl.addView(sharedCam, rightParams);
        myCam = new TextView(this);
        myCam.setText(R.string.main_my_cameras);
        myCam.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
        myCam.setBackgroundResource(R.drawable.tab_bg_selector);
        myCam.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(ltWidth * 5 / 9 , LayoutParams.MATCH_PARENT, Gravity.LEFT);
        main_lefttop_bg_fl.addView(myCam, leftParams);
        
        final TextView sharedCamHighlight = new TextView(this);
        sharedCamHighlight.setText(R.string.main_shared);
        sharedCamHighlight.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
        sharedCamHighlight.setBackgroundResource(R.drawable.tab_bg_highlighted);
        sharedCamHighlight.setGravity(Gravity.CENTER);
        sharedCamHighlight.setTextColor(getResources().getColor(R.color.color00));
        main_lefttop_bg_fl.addView(sharedCamHighlight, rightParams);
        final TextView myCamHighlight = new TextView(this);
        myCamHighlight.setText(R.string.main_my_cameras);
        myCamHighlight.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
        myCamHighlight.setBackgroundResource(R.drawable.tab_bg_highlighted);
        myCamHighlight.setGravity(Gravity.CENTER);
        myCamHighlight.setTextColor(getResources().getColor(R.color.color00));
        main_lefttop_bg_fl.addView(myCamHighlight, leftParams);
        
        myCamHighlight.setVisibility(View.VISIBLE);
        sharedCamHighlight.setVisibility(View.INVISIBLE);
        
        myCam.setVisibility(View.INVISIBLE);
        // Switching to own cameras disables the camera-specific buttons until a new selection,
        // enables add and delete, and reloads the list.
        myCam.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.e("left", "left click");
                cameraType = CAM_TYPE_MYCAM;
                myCamHighlight.setVisibility(View.VISIBLE);
                sharedCamHighlight.setVisibility(View.INVISIBLE);
                
                MainActivity.this.myCam.setVisibility(View.INVISIBLE);
                MainActivity.this.sharedCam.setVisibility(View.VISIBLE);
                
                setcamSettingEnabled(false);
                setShareEnabled(false);
                setConfigWifiEnabled(false);
                setDeleteEnabled(true);
                setAddEnabled(true);
                displayCameraList();
            }
        });
        // Switching to shared cameras clears the pins, disables camera-specific buttons and add,
        // and reloads the list; delete keeps its state.
        sharedCam.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.e("right", "right click");
                cameraType = CAM_TYPE_FRIENDCAM;
                myCamHighlight.setVisibility(View.INVISIBLE);
                sharedCamHighlight.setVisibility(View.VISIBLE);
                
                MainActivity.this.myCam.setVisibility(View.VISIBLE);
                MainActivity.this.sharedCam.setVisibility(View.INVISIBLE);             
                timelineView.cleanPins();
                setcamSettingEnabled(false);
                setShareEnabled(false);
                setConfigWifiEnabled(false);
                
                setAddEnabled(false);
                displayCameraList();
            }
        });
    }

    /**
     * Shows the camera's saved snapshot, the file <filesDir>/<cameraId>_ori.png, over the play
     * area, or the default cover when no file exists. It does nothing without a selected camera.
     */
    public void loadLastImage() {
        LinearLayout main_playview_ll = (LinearLayout) findViewById(R.id.main_playview_ll);
        Drawable draw = null;
        if (lastImage == null || main_playview_ll == null || cameraNode == null)
            return;
        String cameraId = cameraNode.cameraId;
        if (cameraId != null) {
            String fileName = getFilesDir().getAbsolutePath() + "/" + cameraId + "_ori.png";
            File file = new File(fileName);
            if (file.exists()) {
                Bitmap bitOri = BitmapFactory.decodeFile(fileName);
                draw = new BitmapDrawable(bitOri);
            }
        }
        if (draw != null) {
            lastImage.setImageDrawable(draw);
            lastImage.setVisibility(View.VISIBLE);
        } else {
            lastImage.setImageResource(R.drawable.coverflow_default);
            lastImage.setVisibility(View.VISIBLE);
        }
    }

    private void showPlayButton(boolean show) {
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showPlayProgress(boolean show) {
        if (playview_pb != null) {
            if (show) {
                playview_pb.setVisibility(View.VISIBLE);
            } else {
                playview_pb.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Single entry point for play state. A request for the current state does nothing. Each case
     * adjusts the buttons and the VView according to the state being left, and camState takes
     * newState at the end even when a case's guard skipped its work.
     */
    public void updateCamState(int newState) {
        if (camState == newState) {
            return;
        }
        switch (newState) {
            case STATE_READY:
                showPlayButton(true);
                showPlayProgress(false);
                setScreenShotEnabled(false);
                setRecordEnabled(false);
                setTalkEnabled(false);
                break;
            case STATE_CONNECTING:
                // While recording or talking, a reconnect leaves the current buttons and progress
                // display as they are.
                if (camState != STATE_RECORDING && camState != STATE_TALKING) {
                    showPlayButton(false);
                    showPlayProgress(true);
                    lastImage.setVisibility(View.INVISIBLE);
                    setScreenShotEnabled(false);
                    setRecordEnabled(false);
                    setTalkEnabled(false);
                }
                break;
            case STATE_PLAYING:
                switch (camState) {
                    case STATE_CONNECTING:
                        showPlayButton(false);
                        showPlayProgress(false);
                        break;
                    case STATE_RECORDING:
                        popRecordView.clearAnimation();
                        recordView.clearAnimation();
                        // Leaving RECORDING for PLAYING stops the recording inside
                        // MergeRecordResultTask, off the main thread, and then opens the share
                        // screen.
                        new MergeRecordResultTask().execute(null, null, null);
                        break;
                    case STATE_TALKING:
                        vView.stopSendAudio();
                        break;
                    default:
                        break;
                }
                setScreenShotEnabled(true);
                setRecordEnabled(true);
                showLiveSignal(true);
                // Talk is offered only for an own camera in live mode whose ROM version number is
                // above 0.
                int romVer = NVBusinessUtil.getCameraRomVerNum(cameraNode.romVersion);
                setTalkEnabled(romVer <= 0 || iTaskType == Const.TASK_TYPE_REPLAY || cameraType == CAM_TYPE_FRIENDCAM ? false : true);
                break;
            case STATE_STOPED:
                // finish the running task
                switch (camState) {
                    case STATE_TALKING:
                        if (vView != null) {
                            vView.stopSendAudio();
                        }
                        break;
                    case STATE_RECORDING:
                        popRecordView.clearAnimation();
                        recordView.clearAnimation();
                        if (vView != null) {
                            vView.stopRecording();
                        }
                        break;
                    default:
                        break;
                }
                // clean UI elements
                if (vView != null) {
                    borderView.removeView(vView);
                    playviewParent.removeView(borderView);
                    vView.stop();
                    vView = null;
                    loadLastImage();
                    
                }
                if (isAudioChatting) {
                    talkView.clearAnimation();
                    popTalkView.clearAnimation();
                    isAudioChatting = false;
                }
                showPlayButton(true);
                showPlayProgress(false);
                showLiveSignal(false);
                setTalkEnabled(false);
                setRecordEnabled(false);
                setScreenShotEnabled(false);
                break;
            case STATE_TALKING:
                if (camState == STATE_PLAYING) {
                    setScreenShotEnabled(true);
                    setRecordEnabled(false);
                    setTalkEnabled(true);
                    // Audio is started only from PLAYING.
                    vView.startSendAudio();
                }
                break;
            case STATE_RECORDING:
                if (camState == STATE_PLAYING) {
                    setScreenShotEnabled(true);
                    setRecordEnabled(true);
                    setTalkEnabled(false);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.record_button_anim);
                    popRecordView.startAnimation(anim);
                    recordView.startAnimation(anim);
                    String dir = Environment.getExternalStorageDirectory() + "/.mynetvue";
                    Log.d("tempdir", dir);
                    if (null == dir || dir.equals("")) {
                        return;
                    } else {
                        File dirfile = new File(dir);
                        if (!dirfile.exists()) {
                            dirfile.mkdir();
                        }
                        // The .mp4, .264 and .aac names come from separate clock reads, so they
                        // can differ by a millisecond. Only videoPath is passed on to the share
                        // screen.
                        String videoName = new Date().getTime() + ".mp4";
                        videoPath = dir + "/" + videoName;
                        
                        String h264Name = new Date().getTime() + ".264";
                        h264Path = dir + "/" + h264Name;
                        
                        String aacName = new Date().getTime() + ".aac";
                        aacPath = dir + "/" + aacName;
                        
                        vView.startRecording(videoPath, h264Path, aacPath);
                    }
                }
                break;
            default:
                Log.d("ocam", "unknown state:" + newState);
                break;
        }
        camState = newState;
    }

    public void prepareVideo() {
        nowButton.setEnabled(false);
        // Measures the play area and fits a 4:3 frame inside it. For example, 800x500 gives
        // 666x500 with rawW 666. 640x600 gives 640x480, and rawH keeps the measured 600.
        rawW = rawWidthHalf = playviewParent.getMeasuredWidth();
        rawH = rawHeightHalf = playviewParent.getMeasuredHeight();
        
        // keep a 4:3 frame inside the play view
        float f = rawWidthHalf * 3 / 4.0f;
        if (rawHeightHalf < f) {
            rawW = rawWidthHalf = (int) (rawHeightHalf * 4 / 3.0f);
        } else {
            rawHeightHalf = (int) f;
        }

        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        iconSize = 135;
        Log.e("main_playview_ll", "(" + rawWidthHalf + "," + rawHeightHalf 
                               + "), (" + playviewParent.getWidth() + "," + playviewParent.getHeight() 
                               + "), (" + dm.widthPixels + "," + dm.heightPixels + ")");
        Log.e("main_playview_ll", "Dm.dp:" + dm.densityDpi + "  isize:" + iconSize + " 146 * dm.density:" + 146 * dm.density);
        // The VView reports through handler. It gets the 4:3 size, the current task type and the
        // replay times set by the last timeline lift.
        vView = new VView(mainActivity, handler, rawWidthHalf, rawHeightHalf, iconSize, iTaskType, iStartTime, iEndTime);
        // Clears both containers so that only one borderView and one VView are attached at a time.
        if (borderView.getChildCount() > 0) {
            borderView.removeAllViews();
        }
        if (playviewParent.getChildCount() > 0) {
            playviewParent.removeAllViews();
        }
        
        playviewParent.addView(borderView, new FrameLayout.LayoutParams(rawWidthHalf, rawHeightHalf));
        borderView.addView(vView, new FrameLayout.LayoutParams(rawWidthHalf, rawHeightHalf));
        vView.playVideo(cameraNode);
        // CONNECTING shows the progress bar; the VView's PLAYING message then completes the switch
        // through playingVideo.
        updateCamState(STATE_CONNECTING);
    }

    public void playingVideo() {
        // Ignores a late PLAYING message if the state has already moved away from CONNECTING.
        if (camState == STATE_CONNECTING) {
            updateCamState(STATE_PLAYING);
        }
    }
    
    public void releaseVideo() {
        updateCamState(STATE_STOPED);
    }

    public void getReadyVideo() {
        updateCamState(STATE_READY);
    }

    /**
     * Shows a progress dialog, cancels any running motion-record sync, stops the recording on a
     * worker thread, and opens the share screen when done.
     */
    class MergeRecordResultTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
            pd.show();
            if (gmlt != null && !gmlt.isCancelled()) {
                gmlt.cancel(true);
                gmlt = null;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (vView != null) {
                vView.stopRecording();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
                finishMergeRecordResult();
            }
        }
    }

    public void finishMergeRecordResult() {
        // Passes the recorded file path and a fixed display name to RecordShareActivity.
        Intent intent = new Intent(mainActivity, RecordShareActivity.class);
        Bundle b = new Bundle();
        b.putString("videoPath", videoPath);
        b.putString("videoName", "MyNetVue.mp4");
        intent.putExtras(b);
        overridePendingTransition(R.anim.zoom_enter, 0);
        mainActivity.startActivity(intent);
    }

    public void startLoginTask() {
        // Cancels any earlier login attempt so that only one result updates the screen.
        if (startLoginTask != null) {
            startLoginTask.cancel(true);
            startLoginTask = null;
        }

        startLoginTask = new AsyncTask<Void, Void, Boolean>() {
            NVClient client;
            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
                dialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The client is built and logs in on the worker thread; login2 with the device id
                // is used whenever NVBusinessUtilA.getUDID returns one.
                client = new NVClient().setCredentials(ProfileManager.getInstance().getCurrentUser()).setUCID("YOUR_UCID").build();
                String UDID = NVBusinessUtilA.getUDID(mainActivity);
                return (UDID == null) ? client.login() : client.login2(UDID);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A failed login clears the stored user and the server registration flag and opens
                // the login screen with request code 5.
                if (!result) {
                    hasLogined = false;
                    ProfileManager.getInstance().setCurrentUser(null);
                    GCMRegistrar.setRegisteredOnServer(mainActivity, false);
                    // goto login interface
                    try {
                        Intent intent = new Intent(mainActivity, LoginNewActivity.class);
                        startActivityForResult(intent, 5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("error code", "getRetType: " + client.getRetType() + " getRrrCode:" + client.getErrCode());
                } else {
                    hasLogined = true;
                    GCMIntentService.startGCM(mainActivity);
                    displayCameraList();
                }
                // Account icon and add/delete enablement follow the result, using the same rules
                // as onResume.
                if (hasLogined) {
                    accountView.setImageResource(R.drawable.icon_account);
                    if (cameraType == CAM_TYPE_MYCAM) {
                        setAddEnabled(true);
                    }
                } else {
                    accountView.setImageResource(R.drawable.icon_account_active);
                    setAddEnabled(false);
                }
                if (hasLogined) {
                    setDeleteEnabled(true);
                } else {
                    setDeleteEnabled(false);
                }
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            protected void onCancelled() {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                } catch (Exception e) {
                }
            }
        };

        startLoginTask.execute(new Void[] {null, null});
    }

    private AsyncTask<Void, Void, Boolean> startLoginTask;

    // Refresh the list of cameras shared with this user
    public void startRefreshShareCameraListTask() {
        // Cancels any earlier shared-list refresh. This task keeps its own progress dialog, unlike
        // the own-camera task, and also closes it when cancelled.
        if (refreshShareCameraListTask != null) {
            try {
                refreshShareCameraListTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshShareCameraListTask = new AsyncTask<Void, Void, Boolean>() {

            ProgressDialog pd = null;
            NVUserCredentials nvuc = null;

            @Override
            protected void onPreExecute() {
                nvuc = ProfileManager.getInstance().getCurrentUser();
                pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
                pd.show();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Reads the friendCamList field on the worker thread; displayCameraList has just
                // replaced it.
                return friendCamList.refreshCameraList(nvuc);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                if (result) {
                    friendCamAdapter = new FriendCameraAdapter(mainActivity, friendCamList.getCameraList(), R.layout.myview_item_layout,
                            new String[]{"icon", "online", "dname", "oname", "cinfo"}, new int[]{R.id.myview_item_camera_id,
                                    R.id.myview_item_online_id, R.id.myview_item_dname_id, R.id.myview_item_oname_id,
                                    R.id.myview_item_cinfo_id});
                    friendCamListView.setAdapter(friendCamAdapter);
                    friendCamListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    if (friendCamList.getCameraList().size() > 0) {
                        friendCamListView.setVisibility(View.VISIBLE);
                    } else {
                        friendCamListView.setVisibility(View.INVISIBLE);
                    }
                    super.onPostExecute(result);
                }
            }

            @Override
            protected void onCancelled() {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }
        };
        refreshShareCameraListTask.execute();
    }

    /** Touch modes of the play view. */
    private static final int DRAGE = 1;
    private static final int SCALE = 2;
    /**
     * Full display size in pixels, read in the idle handler and used for the full-screen frame.
     */
    private int screenW = 0, screenH = 0;

    /**
     * True while two-way audio is being sent; both talk buttons read and flip it, and STATE_STOPED
     * clears it.
     */
    private boolean isAudioChatting = false;

    /**
     * Scales a blank background bitmap to a thumbnail whose width is 5/3 of the cell background's
     * height, at 4:3. For example, a cell height of 90 gives 150 by 112.5.
     */
    public Drawable getImageThumb() {
        
        Drawable back = getResources().getDrawable(R.drawable.cell_bg);
        
        Bitmap bitOri = BitmapFactory.decodeResource(getResources(), R.drawable.blank_background);

        Matrix matric = new Matrix();
        matric.postScale((back.getIntrinsicHeight() / 3f * 5) / (float) bitOri.getWidth(), (back.getIntrinsicHeight() / 3f * 5 * 3 / 4f)
                / (float) bitOri.getHeight());

        Bitmap bitRes = Bitmap.createBitmap(bitOri, 0, 0, bitOri.getWidth(), bitOri.getHeight(), matric, true);
        return new BitmapDrawable(bitRes);
    }

    /**
     * Same scaling as getImageThumb, applied to the bitmap decoded from filePath.
     */
    public Drawable getImageThumb(String filePath) {
        Drawable back = getResources().getDrawable(R.drawable.cell_bg);
        Bitmap bitOri = BitmapFactory.decodeFile(filePath);
        Matrix matric = new Matrix();
        matric.postScale((back.getIntrinsicHeight() / 3f * 5) / (float) bitOri.getWidth(), (back.getIntrinsicHeight() / 3f * 5 * 3 / 4f)
                / (float) bitOri.getHeight());

        Bitmap bitRes = Bitmap.createBitmap(bitOri, 0, 0, bitOri.getWidth(), bitOri.getHeight(), matric, true);
        return new BitmapDrawable(bitRes);
    }

    /**
     * Returns the number of days in the calendar's month by going to the first of the next month
     * and back one day. It moves the passed calendar. For example, Feb 15 in a non-leap year goes
     * to Mar 15, then Mar 1, then Feb 28, giving 28.
     */
    public int getTotalDaysOfMonth(Calendar cal) {
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Gap between the first two pointers, so the event must carry at least two.
     */
    public float getDistance(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return FloatMath.sqrt(x * x + y * y);
    }

    public PointF centerPoint = new PointF();

    private PointF getCenterP(MotionEvent event) {
        float centerX = (event.getX(0) + event.getX(1)) / 2;
        float centerY = (event.getY(0) + event.getY(1)) / 2;
        centerPoint.set(centerX, centerY);
        return centerPoint;
    }

    /**
     * Accumulated pan offsets and zoom of the VView. The touch code and double tap reset them; at
     * scale 1 they are both 0.
     */
    private float tranX = 0, tranY = 0;
    private float scaleRate = 1.0f;

    /**
     * Switches between full screen and the windowed layout by hiding or showing the surrounding
     * panels and reattaching the VView at the new size. Full screen uses a 4:3 frame of the screen
     * height, for example 1066x800 on an 800-pixel-high screen. rawW and rawH follow, so panning
     * bounds match the frame.
     */
    private void togglePlayViewScreenSize() {
        vView.clearAnimation();
        Log.e(TAG, "rawW: " + rawW + " rawH:" + rawH);
        if (topPart.getVisibility() == View.VISIBLE) {
            // full screen
            topPart.setVisibility(View.GONE);
            leftPart.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
            rightBottomPart.setVisibility(View.GONE);
            timelineFrame.setVisibility(View.GONE);
            borderView.removeAllViews();
            playviewParent.removeAllViews();
            int w = screenH * 4 / 3;
            rawW = w;
            rawH = screenH;
            playviewParent.addView(borderView, new FrameLayout.LayoutParams(w, screenH));
            borderView.addView(vView, new FrameLayout.LayoutParams(w, screenH));
            vView.resizeVView(w, screenH);
        } else {
            // recover
            hideToolPop();
            topPart.setVisibility(View.VISIBLE);
            leftPart.setVisibility(View.VISIBLE);
            seperator.setVisibility(View.VISIBLE);
            timelineFrame.setVisibility(View.VISIBLE);
            rightBottomPart.setVisibility(View.VISIBLE);

            borderView.removeAllViews();
            playviewParent.removeAllViews();
            rawW = rawWidthHalf;
            rawH = rawHeightHalf;
            playviewParent.addView(borderView, new FrameLayout.LayoutParams(rawWidthHalf, rawHeightHalf));
            borderView.addView(vView, new FrameLayout.LayoutParams(rawWidthHalf, rawHeightHalf));
            vView.resizeVView(rawWidthHalf, rawHeightHalf);
        }
    }

    private long lastTalkClick = 0;
    private long lastRecordClick = 0;
    /**
     * Reused buffer for Matrix.getValues, which fills all nine entries.
     */
    private float[] values = new float[] {1.0f, 0, 0, 0, 1.0f, 0, 0, 0, 0};

    /**
     * Pixels to density-independent pixels, rounded. For example, 300 px at density 2.0 gives 150.
     */
    public int px2dip(Context context, float pxValue) {
        // Density is taken from the given context's resources each call.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public void hideTimePop() {
        if (timePop != null && timePop.isShowing()) {
            timePop.dismiss();
        }
    }
    
    public void hideImagePop() {
        if (imagePop != null && imagePop.isShowing()) {
            imagePop.dismiss();
        }
    }

    public void hideToolPop() {
        if (toolBarPopup != null && toolBarPopup.isShowing()) {
            toolBarPopup.dismiss();
        }
    }

    /**
     * Called from the idle handler, so screenW and screenH are set before the first full-screen
     * toggle.
     */
    private void getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
    }

    /**
     * Screen diagonal in inches.
     */
    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal pixels over the mean dpi. For example, 1280x800 at 160 dpi gives about 1509.4 /
        // 160 = 9.43 inches.
        screenSize = (float) Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels)
                / ((dm.xdpi + dm.ydpi) / 2);
    }

    /* get Timeline data */
    private GetMoveListAndSaveTask gmlt = null;
    /**
     * Tasks held so that cleanTask, a new selection or a new sync can cancel them; only one of
     * each kind is tracked at a time.
     */
    private GetMoveImageTask gmit = null;
    private InitTimelinePinsTask itpt = null;
    /**
     * Queue of images still to download. The main thread and a running GetMoveImageTask both touch
     * it, always under its own lock.
     */
    private List<MoveItemDownloadStatus> toDownList = new ArrayList<MoveItemDownloadStatus>();
    public HorizontalListView mListView;
    private LinearLayout imagePopView;
    private int maxSlideX;
    /**
     * Replaces any running sync with a new one. When it finishes, the sync starts the pin count
     * for the current map.
     */
    public void getNewerAndInitPins() {
        if (gmlt != null) {
            try {
                gmlt.cancel(true);
                gmlt = null;
            } catch (Exception e) {
            }
        }
        gmlt = new GetMoveListAndSaveTask();
        try {
            gmlt.execute();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any running pin count with a new one over the given dao.
     */
    public void initTimelinePins(MoveListDao dao) {
        if (itpt != null) {
            try {
                itpt.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            itpt = null;
        }
        itpt = new InitTimelinePinsTask();
        itpt.execute(dao);
    }

    /**
     * Cancels sync, download and pin-count tasks and forgets them. The loading mark is cleared
     * only when a download task was running.
     */
    private void cleanTask() {
        if (gmlt != null) {
            try {
                gmlt.cancel(true);
            } catch (Exception e) {
            }
            gmlt = null;
        }
        if (gmit != null) {
            try {
                gmit.cancel(true);
            } catch (Exception e) {
            }
            gmit = null;
            setTimelineLoading(false);
        }
        if (itpt != null) {
            try {
                itpt.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            itpt = null;
        }
    }
    
    /**
     * Shows up to 6 motion records starting at the given time in the image popup. Images already
     * on disk are marked ready, and the rest are queued for GetMoveImageTask. An amount of 0 does
     * nothing.
     */
    public void downloadPopImage(long time, int amount, int invokeBy) {
        if (amount == 0) {
            return;
        }
        MoveListDao dao = new MoveListDao(mainActivity, cameraNode.cameraId);
        int toSelect = amount > 6 ? 6 : amount;
        List<CameraMoveDetectInfo> infoList = dao.query(time, toSelect);

        NVUserCredentials nvuc = NVBusinessUtilA.getCurrentUserCredentials(mainActivity);
        int size = infoList.size();
        // Any running task is cancelled before the list changes. A cancelled download task puts
        // its items back in the queue.
        cleanTask();
        if (invokeBy == INVOKEBY_TIMELINE_VIEW) { // only a click in the time line starts a new list
            moveDownList.clear();
            toDownList.clear();
            totalImage = amount;
        }
        Log.e(TAG, "amount: " + amount);
        for (int i = 0; i < size; i++) { // get detail information (MoveItemDownloadStatus type) of images
            MoveItemDownloadStatus mids = new MoveItemDownloadStatus();
            mids.cmdi = infoList.get(i);
            mids.progress = 0;
            // Ready and queued items share the local path, so a later download writes to the file
            // the adapter reads.
            mids.localPath = getImagePath(cameraNode.cameraId, mids.cmdi.getCaptureUri(), nvuc.getUsername());
            if (new File(mids.localPath).exists()) {
                mids.status = 4; // local file already downloaded
            } else {
                mids.status = 1; // still to download
                synchronized (toDownList) {
                    toDownList.add(mids);
                }
            }
            moveDownList.add(mids);
        }

        Log.e(TAG, "size: " + size + " tDownsize: " + toDownList.size() + " moveDownListSize: " + moveDownList.size());
        // The adapter shows the new items right away; queued ones are redrawn as each download
        // finishes.
        mAdapter.notifyDataSetChanged();

        int queuedCount = 0;
        synchronized (toDownList) {
            queuedCount = toDownList.size();
        }
        // Starts a download task only when something is queued.
        if (queuedCount > 0) {
            gmit = new GetMoveImageTask();
            gmit.execute();
        }
    }

    /**
     * Builds <external storage>/.mynetvue/Documents/MC/<username>/<cameraID>/<filename>.jpg.
     */
    public static String getImagePath(String cameraID, String filename, String username) {
        return Environment.getExternalStorageDirectory() + "/.mynetvue" + MOTION_CAPTURE_PATH + username + "/" + cameraID + "/" + filename + ".jpg";
    }

    private static final String MOTION_CAPTURE_PATH = "/Documents/MC/";
    private MoveHorizontalListAdapter mAdapter;
    /**
     * Static so that adapters and the gallery reached through this screen share the same items;
     * downloadPopImage rebuilds it for each pin tap.
     */
    public static List<MoveItemDownloadStatus> moveDownList = new ArrayList<MoveItemDownloadStatus>();
    /**
     * When true, onPause stops the stream.
     */
    public static boolean isGoHome = true;
    /**
     * Created once by GetMoveImageTask and kept statically across tasks; logout wipes the stored
     * credentials through a separate manager.
     */
    public static AmazonClientManager clientManager = null;

    /**
     * Pulls motion records newer than the stored top id in repeated batches until the server
     * returns nothing, then counts pins. The loading mark is shown for the whole sync.
     */
    private class GetMoveListAndSaveTask extends AsyncTask<Void, Void, Void> {
        NVUserCredentials nvuc = null;
        NVClient nvClient = null;
        MoveListDao dao = null;
        private int dataSize = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setTimelineLoading(true);
            nvuc = NVBusinessUtilA.getCurrentUserCredentials(mainActivity);
            nvClient = new NVClient();
            // cameraNode is read when the task starts, so the dao stays bound to the camera
            // selected then.
            dao = new MoveListDao(mainActivity, cameraNode.cameraId);
        }

        @Override
        protected Void doInBackground(Void... params) {
            nvClient.setCredentials(nvuc).setUCID("YOUR_UCID").build();
            // Each pass starts from the largest id saved so far. It stops when cancelled, when the
            // server returns null or an empty list, or on any exception.
            while (!isCancelled() && dataSize > 0) {
                long maxid = dao.getMaxOnlineId();
                // Ids below 1, as in an empty table, start from 1.
                topID = maxid < 1 ? 1 : maxid;
                Log.e(TAG, "tid get from db -->" + topID);
                try {
                    List<CameraMoveDetectInfo> ret = nvClient.getCameraMoveList(cameraNode.cameraId, topID, 2);
                    if (ret == null) {
                        dataSize = 0;
                    } else {
                        dataSize = ret.size();
                        if (ret.size() > 0) {
                            dao.save(ret);
                        }
                    }
                } catch (Exception e) {
                    dataSize = 0;
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setTimelineLoading(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            setTimelineLoading(false);
            // Pins are counted only after the sync finishes, so they include the records just
            // saved.
            initTimelinePins(dao);
        }
    }

    /**
     * Counts stored records in each timeline span and hands the seven counts to the view. Spans
     * run between consecutive map times; the last runs from key 7 for one unit.
     */
    private class InitTimelinePinsTask extends AsyncTask<MoveListDao, Void, SparseArray<Integer>> {
        MoveListDao dao;

        @Override
        protected SparseArray<Integer> doInBackground(MoveListDao... params) {
            dao = params[0];
            int count = dao.count(timelineView.timeMap.get(1).getTime(), timelineView.timeMap.get(2).getTime());
            int count2 = dao.count(timelineView.timeMap.get(2).getTime(), timelineView.timeMap.get(3).getTime());
            int count3 = dao.count(timelineView.timeMap.get(3).getTime(), timelineView.timeMap.get(4).getTime());
            int count4 = dao.count(timelineView.timeMap.get(4).getTime(), timelineView.timeMap.get(5).getTime());
            int count5 = dao.count(timelineView.timeMap.get(5).getTime(), timelineView.timeMap.get(6).getTime());
            int count6 = dao.count(timelineView.timeMap.get(6).getTime(), timelineView.timeMap.get(7).getTime());
            Calendar c = Calendar.getInstance();
            c.setTime(timelineView.timeMap.get(7));
            // Key 7 has no following key, so its span ends one unit later.
            c.add(timelineView.timeUnit, 1);
            int count7 = dao.count(timelineView.timeMap.get(7).getTime(), c.getTimeInMillis());

            SparseArray<Integer> countArray = new SparseArray<Integer>();
            countArray.put(1, count);
            countArray.put(2, count2);
            countArray.put(3, count3);
            countArray.put(4, count4);
            countArray.put(5, count5);
            countArray.put(6, count6);
            countArray.put(7, count7);
            return countArray;
        }

        @Override
        protected void onPostExecute(SparseArray<Integer> result) {
            super.onPostExecute(result);
            // Skips drawing the counts if the selection was cleared while counting.
            if (cameraNode != null) {
                timelineView.invalidate(result, dao);
            }
            setTimelineLoading(false);
        }
    }

    /**
     * Downloads queued motion images one at a time after making sure the AWS client has valid
     * credentials, refreshing the adapter's visible rows after each success.
     */
    private class GetMoveImageTask extends AsyncTask<List<MoveItemDownloadStatus>, List<MoveItemDownloadStatus>, List<MoveItemDownloadStatus>> {
        private List<MoveItemDownloadStatus> toDownloadList = null;
        private List<MoveItemDownloadStatus> failedDownloadList = null;
        private NVUserCredentials nvuc;
        private NVClient nvClient;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e(TAG, "onPreExecute tDown:" + toDownList.size());
            toDownloadList = new ArrayList<MoveItemDownloadStatus>();
            failedDownloadList = new ArrayList<MoveItemDownloadStatus>();
            nvuc = NVBusinessUtilA.getCurrentUserCredentials(mainActivity);
            nvClient = new NVClient();
            // Takes the whole queue under its lock and empties it, so items queued later wait for
            // the next task.
            synchronized (toDownList) {
                Iterator<MoveItemDownloadStatus> io = toDownList.iterator();
                while (io.hasNext()) {
                    toDownloadList.add(io.next());
                }
                toDownList.clear();
            }
        }

        @Override
        protected List<MoveItemDownloadStatus> doInBackground(List<MoveItemDownloadStatus>... params) {
            nvClient.setCredentials(nvuc).setUCID("YOUR_UCID").build();
            if (clientManager == null) {
                clientManager = new AmazonClientManager(getSharedPreferences("com.melsatra.aws", MODE_PRIVATE));
            }
            Log.e(TAG, "doInBackground tDown:" + toDownList.size());
            if (clientManager == null) {
                Log.d(TAG, "AwsClientManager null..return");
                return null;
            }

            String userName = nvuc.getUsername();
            // When stored credentials do not validate, fetches a token string from the server. It
            // must parse as a JSON array with at least four entries, which become the new
            // credentials and are validated again; any failure ends the task with nothing
            // downloaded.
            if (!clientManager.validateCredentials(userName, "10")) {
                String tokenString = nvClient.getAwsToken("10");
                if (isCancelled())
                    return null;
                if (tokenString == null)
                    return null;
                JSONArray ja = null;
                try {
                    ja = new JSONArray(tokenString);
                } catch (Exception e) {
                    return null;
                }
                if (ja == null || ja.length() < 4)
                    return null;
                try {
                    clientManager.setCredentials(ja.getString(0), ja.getString(1), ja.getString(2), ja.getString(3));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                if (!clientManager.validateCredentials(userName, "10"))
                    return null;
            }

            if (isCancelled())
                return null;
            AmazonS3Client s3 = clientManager.s3();

            // Takes items from the head so that what remains after a cancel is exactly what was
            // not tried.
            while (toDownloadList.size() > 0 && !isCancelled()) {
                MoveItemDownloadStatus mids = toDownloadList.get(0);
                toDownloadList.remove(0);
                boolean flag = false;
                try {
                    // The object key is the lowercased user name, the camera id and the capture
                    // name with .jpg; the file goes straight to the item's local path.
                    GetObjectRequest gor = new GetObjectRequest("mynetvue-motioncapture-us", userName.toLowerCase() + "/" + cameraNode.cameraId
                            + "/" + mids.cmdi.getCaptureUri() + ".jpg");
                    Log.e(TAG, userName.toLowerCase() + "/" + cameraNode.cameraId + "/" + mids.cmdi.getCaptureUri() + ".jpg");
                    ObjectMetadata om = s3.getObject(gor, new File(mids.localPath));
                    if (om == null) {
                        flag = true;
                    } else {
                        Log.d(TAG, "s3 download succ:" + mids.cmdi.getCaptureUri());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    flag = true;
                }
                // A null result or an exception counts as a failure; the item is kept for a later
                // task.
                if (flag) {
                    failedDownloadList.add(mids);
                } else {
                    // Each success triggers onProgressUpdate on the main thread, which redraws the
                    // visible rows.
                    this.publishProgress(params);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            synchronized (toDownList) {
                Iterator<MoveItemDownloadStatus> io = toDownloadList.iterator();
                while (io.hasNext()) {
                    toDownList.add(io.next());
                }
                io = failedDownloadList.iterator();
                while (io.hasNext()) {
                    toDownList.add(io.next());
                }
                toDownloadList.clear();
                failedDownloadList.clear();
            }
        }

        @Override
        protected void onPostExecute(List<MoveItemDownloadStatus> result) {
            super.onPostExecute(result);
            Log.e(TAG, "onPostExecute tDown:" + toDownList.size());
            synchronized (toDownList) {
                // Only items queued while this task ran start a new task. Its own remaining and
                // failed items wait in the queue for the next one.
                boolean queued = toDownList.size() > 0;
                Iterator<MoveItemDownloadStatus> io = toDownloadList.iterator();
                while (io.hasNext()) {
                    toDownList.add(io.next());
                }
                io = failedDownloadList.iterator();
                while (io.hasNext()) {
                    toDownList.add(io.next());
                }
                toDownloadList.clear();
                failedDownloadList.clear();
                if (queued) {
                    if (gmit != null) {
                        try {
                            gmit.cancel(true);
                        } catch (Exception e) {
                        }
                        gmit = null;
                    }
                    gmit = new GetMoveImageTask();
                    gmit.execute();
                }
            }
        }

        @Override
        protected void onProgressUpdate(List<MoveItemDownloadStatus>... values) {
            super.onProgressUpdate(values);
            Log.e(TAG, "onProgressUpdate");
            // Only the rows on screen are redrawn, so the list position is kept.
            mAdapter.updateVisibleViews(mListView);
        }
    }

    /*
     * Timeline relevant
     */
    private long topID, bottomID;
    public ClientCameraNode getCameraNode() {
        return cameraNode;
    }

    /**
     * Positions the image popup over a tapped pin and loads its images. Near the right edge a
     * narrower popup is used. For example, with timelineW 1000, threeImagePopWidth 305 and pin.x
     * 850, 850 + 2 + 101.7 fits but 850 + 2 + 152.5 does not, so the two-image width is used.
     */
    public void showMoveList(TimelineView.Pin pin) {
        if (hasLogined && cameraNode!=null){
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(pin.pinTime);
            if (imagePop != null) {
                mAdapter = null;
                // A new adapter over the shared list is attached before downloads start, so the
                // popup never shows the previous pin's rows.
                mAdapter = new MoveHorizontalListAdapter(mainActivity, moveDownList, R.layout.movelist_horizontal_item);
                mListView.setAdapter(mAdapter);
                if (pin.amount == 1 || pin.x + 2 + threeImagePopWidth / 3.0f > timelineW) {
                    imagePop.setWidth(oneImagePopWidth);
                    if (imagePop.isShowing()) {
                        imagePop.update(originOneImagePopX + (int)pin.x+1, imagePopY, -1, -1);
                    } else {
                        imagePop.showAtLocation(timelineView.getRootView(), Gravity.NO_GRAVITY, originOneImagePopX + (int)pin.x+1, imagePopY);
                    }
                } else if (pin.amount == 2 || pin.x + 2 + threeImagePopWidth / 2.0f > timelineW) {
                    imagePop.setWidth(twoImagePopWidth);
                    if (imagePop.isShowing()) {
                        imagePop.update(originTwoImagePopX + (int)pin.x + 2, imagePopY, -1, -1);
                    } else {
                        imagePop.showAtLocation(timelineView.getRootView(), Gravity.NO_GRAVITY, originTwoImagePopX + (int)pin.x+2, imagePopY);
                    }
                } else {
                    imagePop.setWidth(threeImagePopWidth);
                    if (imagePop.isShowing()) {
                        imagePop.update(originImagePopX + (int)pin.x + 2 + 3, imagePopY, -1, -1);
                    } else {
                        imagePop.showAtLocation(timelineView.getRootView(), Gravity.NO_GRAVITY, originImagePopX + (int)pin.x + 2 + 3, imagePopY);
                    }
                } 
                // Loads the images for the pin's time and count; the list is cleared because the
                // caller is the timeline.
                downloadPopImage(pin.pinTime, pin.amount, INVOKEBY_TIMELINE_VIEW);
            }
        }
    }

    private boolean hasTouchedSlider = false;
    /**
     * Offset from the slider's x to the time popup's left edge, set on the first timeline touch.
     */
    private int timePopDistance;

    /**
     * The enable and disable setters each set the button's enabled flag and swap its icon to
     * match.
     */
    private void setAddEnabled(boolean enable) {
        addButton.setEnabled(enable);
        if (enable) {
            addView.setImageResource(R.drawable.icon_add);
        } else {
            addView.setImageResource(R.drawable.icon_add_disabled);
        }
    }

    private void setDeleteEnabled(boolean enable) {
        deleteButton.setEnabled(enable);
        if (enable) {
            deleteView.setImageResource(R.drawable.icon_delete);
        } else {
            deleteView.setImageResource(R.drawable.icon_delete_disabled);
        }
    }

    private void setcamSettingEnabled(boolean enable) {
        camSettingButton.setEnabled(enable);
        if (enable) {
            camSettingView.setImageResource(R.drawable.icon_settings);
        } else {
            camSettingView.setImageResource(R.drawable.icon_settings_disabled);
        }
    }

    private void setShareEnabled(boolean enable) {
        shareButton.setEnabled(enable);
        if (enable) {
            shareView.setImageResource(R.drawable.icon_share);
        } else {
            shareView.setImageResource(R.drawable.icon_share_disabled);
        }
    }

    private void setConfigWifiEnabled(boolean enable) {
        wifiButton.setEnabled(enable);
        if (enable) {
            wifiView.setImageResource(R.drawable.icon_wifi);
        } else {
            wifiView.setImageResource(R.drawable.icon_wifi_disabled);
        }
    }
    
    /**
     * The popup talk views are null until the idle handler builds the toolbar popup, so they are
     * updated only once they exist.
     */
    private void setTalkEnabled(boolean enable) {
        talkButton.setEnabled(enable);
        if (popTalkButton != null)
            popTalkButton.setEnabled(enable);
        
        if (enable) {
            talkView.setImageResource(R.drawable.icon_talk);
            if (popTalkView != null)
                popTalkView.setImageResource(R.drawable.icon_talk);
        } else {
            talkView.setImageResource(R.drawable.icon_talk_disabled);
            if (popTalkView != null)
                popTalkView.setImageResource(R.drawable.icon_talk_disabled);
        }
    }

    private void setRecordEnabled(boolean enable) {
        recordButton.setEnabled(enable);
        if (enable) {
            recordView.setImageResource(R.drawable.icon_record);
        } else {
            recordView.setImageResource(R.drawable.icon_record_disabled);
        }
    }

    private void setScreenShotEnabled(boolean enable) {
        screenshotButton.setEnabled(enable);
        if (enable) {
            screenshotView.setImageResource(R.drawable.icon_screenshot);
        } else {
            screenshotView.setImageResource(R.drawable.icon_screenshot_disabled);
        }
    }

    /**
     * Turns Wi-Fi setup, share and camera settings on or off together.
     */
    public void set3BTEnabled(boolean enable) {
        wifiButton.setEnabled(enable);
        if (enable) {
            wifiView.setImageResource(R.drawable.icon_wifi);
        } else {
            wifiView.setImageResource(R.drawable.icon_wifi_disabled);
        }
        shareButton.setEnabled(enable);
        if (enable) {
            shareView.setImageResource(R.drawable.icon_share);
        } else {
            shareView.setImageResource(R.drawable.icon_share_disabled);
        }
        camSettingButton.setEnabled(enable);
        if (enable) {
            camSettingView.setImageResource(R.drawable.icon_settings);
        } else {
            camSettingView.setImageResource(R.drawable.icon_settings_disabled);
        }
    }

    /**
     * Clears the timeline and buttons, hides the lists and drops the selection, then stops the
     * stream and removes stored user, AWS, push and social-login state. onResume is called at the
     * end to redraw the account icon and the add/delete buttons for the logged-out state.
     */
    private void logout() {
        timelineView.setDao(null);
        timelineView.cleanPins();
        setShareEnabled(false);
        setcamSettingEnabled(false);
        setConfigWifiEnabled(false);
        setAddEnabled(false);
        setDeleteEnabled(false);
        lastImage.setVisibility(View.INVISIBLE);
        mycamListView.setVisibility(View.GONE);
        friendCamListView.setVisibility(View.GONE);
        cameraNode = null;
        hasLogined = false;
        updateCamState(STATE_STOPED);
        ProfileManager.getInstance().setCurrentUser(null);
        NVBusinessUtilA.clearCurrentUserCredentials(mainActivity);
        //---- clear amazon ----
        AmazonClientManager clientManager = new AmazonClientManager(getSharedPreferences("com.melsatra.aws", MODE_PRIVATE));
        clientManager.wipe();
        //---------------------
        GCMIntentService.cleanGCM(mainActivity);
        logoutWeibo();
        onResume();
    }

    /**
     * Removes the saved token and expiry from the "nvpwd" preferences and clears the Weibo
     * singleton's access token.
     */
    private void logoutWeibo() {
        SharedPreferences sp = mainActivity.getSharedPreferences("nvpwd", MODE_PRIVATE);
        sp.edit().remove("expires_in")
                 .remove("token").commit();
        Weibo.getInstance().setAccessToken(null);
    }

    /**
     * Shows or hides the loading mark over the timeline while motion records sync.
     */
    public void setTimelineLoading(boolean loading) {
        // Shows or hides the loading text over the timeline; the sync and pin tasks switch it
        // around their work.
        findViewById(R.id.main_timeline_loading_tv).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The signal icon and the live/replay label appear only while playing.
     */
    private void showLiveSignal(boolean willShow) {
        if (willShow) {
            signalView.setVisibility(View.VISIBLE);
            liveReplayText.setVisibility(View.VISIBLE);
        } else {
            signalView.setVisibility(View.INVISIBLE);
            liveReplayText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the pins and recounts them for the current map, which was just rebuilt.
     */
    private void refreshPinsWhenRotate() {
        if (cameraNode != null) {
            timelineView.cleanPins();
            initTimelinePins(new MoveListDao(mainActivity, cameraNode.cameraId));
        }        
    }

    /**
     * Fills keys 1 to 7 with times two units apart, starting at date. For example, with hour units
     * and 10:00 they are 10:00, 12:00, 14:00 and so on to 22:00.
     */
    public void resetTimeMap(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        for (int i = 1; i <= 7; i++) {
            int offset = (i == 1 ? 0 : 2);
            c.add(timelineView.timeUnit, offset);
            timelineView.timeMap.put(i, c.getTime());
        }
    }
    
    /**
     * Return the distance between two PointF
     * 
     * @return distance value
     */
    public float getDistanceFrom2Point(PointF p, PointF p2) {
        // Straight-line distance between the two points.
        float x = p2.x - p.x;
        float y = p2.y - p.y;
        return FloatMath.sqrt(x * x + y * y);
    }
}
