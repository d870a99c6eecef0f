/*
 * Runs one audio/video call screen on top of the shared QavsdkControl. onCreate reads the call
 * parameters from intent extras, registers two broadcast receivers and schedules the camera toggle
 * and microphone after one second; it also fetches the chat list. Results arrive as broadcasts,
 * which update the stored error codes, mRecvIdentifier and the capture thread, and then call
 * refreshCameraUI. refreshCameraUI redraws the buttons and waiting dialogs, and through
 * handWaitView it switches between a 30 s no-answer countdown and a 15 min session countdown,
 * based on how many members are in the room. Hang-up and either countdown ending send a
 * suspendCall message and finish the screen, and onDestroy releases the room, receivers and
 * timers. The failure dialogs take their text from the error-code fields, so a code must be stored
 * before showDialog is called.
 */
package com.tencent.avsdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.Manager.CallVideoActivity;
import com.tencent.Manager.MessageModel;
import com.tencent.Manager.ViedoManager;
import com.tencent.TIMCallBack;
import com.tencent.TIMValueCallBack;
import com.tencent.av.TIMAvManager;
import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.avsdk.ExternalCaptureThread;
import com.tencent.avsdk.MemberInfo;
import com.tencent.avsdk.MultiVideoMembersControlUI;
import com.tencent.avsdk.MyCheckable;
import com.tencent.avsdk.R;
import com.tencent.avsdk.Util;
import com.tencent.avsdk.control.AVEndpointControl;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.avsdk.listener.QavControlListener;
import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.util.AsyncHttpClientUtil;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvActivity extends Activity implements View.OnClickListener {
  private static final String TAG = "AvActivity";
  /**
   * Set in onCreate; onDestroy clears it only while it still points at this activity, so tearing
   * down an older screen does not wipe out a newer one.
   */
  public static AvActivity instance = null;

  /**
   * Becomes true only in the recorder-start success callback; onDestroy sends a recorder stop only
   * when it is set.
   */
  boolean isRecordVideo;
  /**
   * Static, so the value from the last call's "acid" extra is shared by every instance and
   * outlives the activity; getChat reads it through getAcid.
   */
  private static String acid = "";

  /**
   * Ids passed to showDialog: onCreateDialog builds a progress or error dialog for each, and
   * onPrepareDialog matches the failure ids again to append the stored error code.
   */
  private static final int DIALOG_INIT = 0;

  /**
   * Used as both the first delay and the period of the tips task: first run 2000 ms after
   * scheduling, then every 2000 ms.
   */
  private static final int TIMER_INTERVAL = 2000;   // 2s

  private static final int DIALOG_AT_ON_CAMERA = 1;
  private static final int DIALOG_ON_CAMERA_FAILED = 2;
  private static final int DIALOG_AT_OFF_CAMERA = 3;
  private static final int DIALOG_OFF_CAMERA_FAILED = 4;
  private static final int DIALOG_AT_SWITCH_FRONT_CAMERA = 5;
  private static final int DIALOG_SWITCH_FRONT_CAMERA_FAILED = 6;
  private static final int DIALOG_AT_SWITCH_BACK_CAMERA = 7;
  private static final int DIALOG_SWITCH_BACK_CAMERA_FAILED = 8;

  private static final int DIALOG_AT_ON_EXTERNAL_CAPTURE = 9;
  private static final int DIALOG_AT_ON_EXTERNAL_CAPTURE_FAILED = 10;
  private static final int DIALOG_AT_OFF_EXTERNAL_CAPTURE = 11;
  private static final int DIALOG_AT_OFF_EXTERNAL_CAPTURE_FAILED = 12;

  /**
   * Obtained from the application in initSetting; nearly every other method dereferences it, so
   * initSetting must run before onResume or any receiver callback.
   */
  private QavsdkControl mQavsdkControl = null;
  /**
   * True between onPause and onResume; while set, a camera-enable completion does not apply local
   * video or change mainView.
   */
  private boolean mIsPaused = false;
  /**
   * Zero means success. A nonzero value is appended to the failure dialog text by onPrepareDialog,
   * and onResume or onPause re-show a camera failure dialog while this code stays nonzero.
   */
  private int mOnOffCameraErrorCode = 0;
  private int mSwitchCameraErrorCode = 0;
  private int mEnableExternalCaptureErrorCode = 0;
  private int mCloseRoomErrorCode = 0;

  /**
   * Each stays null until onCreateDialog first builds it, and is then reused by refreshCameraUI
   * when it shows or hides waiting dialogs.
   */
  private ProgressDialog mDialogInit = null;
  private ProgressDialog mDialogAtOnCamera = null;
  private ProgressDialog mDialogAtOffCamera = null;
  private ProgressDialog mDialogAtOnExternalCapture = null;
  private ProgressDialog mDialogAtOffExternalCapture = null;
  private ProgressDialog mDialogAtSwitchFrontCamera = null;
  private ProgressDialog mDialogAtSwitchBackCamera = null;

  /**
   * Starts as the "identifier" extra and is replaced by the id carried in ACTION_VIDEO_SHOW and
   * ACTION_VIDEO_CLOSE broadcasts.
   */
  private String mRecvIdentifier = "";
  private String mSelfIdentifier = "";
  private String mRecvName = "";
  private String mSelfName = "";
  /**
   * Read from the "relationId" extra and sent as both room id and relation id in recorder
   * requests, and in hang-up messages.
   */
  private int roomId = 0;

  int mRotationAngle = 0;

  private Context ctx;
  private TextView tvTipsMsg;
  private TextView tvShowTips;
  /**
   * Flipped by tapping tvShowTips; the tips timer task reads it to decide whether to fill or clear
   * tvTipsMsg.
   */
  private boolean showTips = false;
  /**
   * A null field means that countdown is not running; handWaitView starts and stops them, and stop
   * or stopAv cancel and null them.
   */
  private TimeCount timeCount;
  private AvTimeCount avTimeCount;
  /**
   * Ensures the three-minute warning toast appears only once per activity.
   */
  private boolean isTimeNoteAlert = false;
  /**
   * Flips only when enableUserRender reports success, so a refused request leaves the button label
   * unchanged.
   */
  private boolean isUserRendEnable = false;
  private View voiceView, videoView, videoLayoutBtn;
  private TextView doctorName, doctorStatus, doctorHeaderTig;
  private ImageView doctorHeader;
  private ExternalCaptureThread inputStreamThread;
  private Button dutyModeButton;
  private Button recordButton;

  /**
   * getExtras() must be non-null, so the launching intent has to carry extras. A missing string
   * key yields null, and a missing "relationId" yields 0.
   */
  private void init() {
    mRecvIdentifier = getIntent().getExtras().getString("identifier");
    mRecvName = getIntent().getExtras().getString("otherName");
    mSelfIdentifier = getIntent().getExtras().getString("selfIdentifier");
    mSelfName = getIntent().getExtras().getString("selfName");
    roomId = getIntent().getExtras().getInt("relationId");
    acid = getIntent().getExtras().getString("acid");
  }

  public static String getAcid() {
    return acid;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout must be set before initView looks up views. init runs before initSetting because
    // openVideo shows mRecvName. The receivers are registered before initSetting schedules the
    // camera toggle, so its completion broadcast is caught.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.av_activity);
    clearNotification();
    instance = this;
    ctx = this;
    init();
    initView();
    initReceiver();
    initSetting();
    // Closes the CallVideoActivity screen if it is still open, so it does not remain behind this
    // call screen.
    if (CallVideoActivity.mActivity != null) {
      CallVideoActivity.mActivity.finish();
    }

    // Requests the chat list with isvideo set to 1.
    getChat(1);

  }

  /**
   * Binds the bottom-bar buttons and waiting-view widgets to this click listener. mainView must be
   * assigned here, because the camera-enable broadcast handler changes its visibility.
   */
  private void initView() {
    findViewById(R.id.qav_bottombar_mute).setOnClickListener(this);
    videoLayoutBtn = (Button)findViewById(R.id.qav_bottombar_camera);
    videoLayoutBtn.setOnClickListener(this);
    findViewById(R.id.qav_bottombar_hangup).setOnClickListener(this);
    videoView = findViewById(R.id.av_video_glview);
    voiceView = findViewById(R.id.layout_wait_doctor);
    dutyModeButton = (Button)findViewById(R.id.qav_bottombar_switchcamera);
    doctorName = (TextView)findViewById(R.id.qav_wait_doctor_name);
    doctorStatus = (TextView)findViewById(R.id.qav_wait_doctor_status);
    doctorHeader = (ImageView)findViewById(R.id.qav_wait_doctor_header);
    doctorHeaderTig = (TextView)findViewById(R.id.qav_wait_doctor_header_title);
    mainView = findViewById(R.id.av_video_layer_ui);

    // This one button serves two roles: switching cameras when video is on, and toggling speaker
    // or headset output when it is off (see onClick and updateHandfreeButton).
    dutyModeButton.setOnClickListener(this);

    findViewById(R.id.qav_bottombar_enable_ex).setOnClickListener(this);

    recordButton = (Button)findViewById(R.id.qav_bottombar_enable_user_rend);
    recordButton.setOnClickListener(this);

    tvTipsMsg = (TextView)findViewById(R.id.qav_tips_msg);
    tvTipsMsg.setTextColor(Color.RED);
    tvShowTips = (TextView)findViewById(R.id.qav_show_tips);
    tvShowTips.setTextColor(Color.GREEN);
    tvShowTips.setText(R.string.tips_show);
    // After the tip views are set up, the tips timer is scheduled with TIMER_INTERVAL as both
    // delay and period; onDestroy cancels it.
    tvShowTips.setOnClickListener(this);
    //定时器的操作
    timer.schedule(task, TIMER_INTERVAL, TIMER_INTERVAL);

  }


  /**
   * Registers two receivers: one for the SDK action strings listed here and one for connectivity
   * changes. Each is unregistered once in onDestroy.
   */
  private void initReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.tencent.avsdk.ACTION_SURFACE_CREATED");
    intentFilter.addAction("com.tencent.avsdk.ACTION_VIDEO_SHOW");
    intentFilter.addAction("com.tencent.avsdk.ACTION_VIDEO_SHOW_COMPLETE");
    intentFilter.addAction("com.tencent.avsdk.ACTION_VIDEO_CLOSE");
    intentFilter.addAction("com.tencent.avsdk.ACTION_VIDEO_CLOSE_COMPLETE");
    intentFilter.addAction("com.tencent.avsdk.ACTION_ENABLE_CAMERA_COMPLETE");
    intentFilter.addAction("com.tencent.avsdk.ACTION_ENABLE_EXTERNAL_CAPTURE_COMPLETE");
    intentFilter.addAction("com.tencent.avsdk.ACTION_SWITCH_CAMERA_COMPLETE");
    intentFilter.addAction("com.tencent.avsdk.ACTION_MEMBER_CHANGE");
    intentFilter.addAction("com.tencent.avsdk.ACTION_OUTPUT_MODE_CHANGE");
    registerReceiver(mBroadcastReceiver, intentFilter);

    IntentFilter mIntentFilter = new IntentFilter();
    // Delivers connectivity changes to connectionReceiver, which passes the new network type to
    // the control.
    mIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    registerReceiver(connectionReceiver, mIntentFilter);
  }

  /**
   * Links to the application's control and pushes the current network type only when
   * Util.getNetWorkType returns nonzero. With no AV context the screen finishes; otherwise the
   * control attaches to the content root view. The delayed camera and mic steps are scheduled in
   * both cases.
   */
  private void initSetting() {
    mQavsdkControl = ((QavControlListener)getApplication()).getQavsdkControl();
    int iType = Util.getNetWorkType(ctx);
    Log.e(TAG, "WL_DEBUG connectionReceiver onCreate = " + iType);
    if (iType != 0) {
      mQavsdkControl.setNetType(Util.getNetWorkType(ctx));
    }
    if (mQavsdkControl.getAVContext() == null) {
      finish();
    } else {
      mQavsdkControl.onCreate(getApplication(), findViewById(android.R.id.content));
      findViewById(R.id.qav_bottombar_camera).setVisibility(View.VISIBLE);
      updateHandfreeButton();
    }

    ////////////////////添加自己上屏的功能//////////////////////
    openVideo();
    ///////////////////添加自己的音频功能///////////////////////
    openAudio(true);
  }


  /**
   * On each connectivity change, re-reads the network type and passes it to the control, including
   * a zero type that initSetting would skip. Mobile info may be null on devices without mobile
   * data, hence the null check before isConnected.
   */
  private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      ConnectivityManager connectMgr = (ConnectivityManager)
              getSystemService(CONNECTIVITY_SERVICE);
      // mobile 3G Data Network
      NetworkInfo mobNetInfo =
              connectMgr.getNetworkInfo
                      (ConnectivityManager.TYPE_MOBILE);
      // wifi
      NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo
              (ConnectivityManager.TYPE_WIFI);
      // A device without mobile data has no mobile network info.
      boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
      Log.e(TAG, "WL_DEBUG netinfo mobile = " + mobConnected + ", wifi = " + wifiNetInfo.isConnected());
      int iType = Util.getNetWorkType(ctx);
      Log.e(TAG, "WL_DEBUG connectionReceiver getNetWorkType = " + iType);
      mQavsdkControl.setNetType(iType);
      // Losing both networks is only logged here; the call is not ended.
      if (!mobConnected && !wifiNetInfo.isConnected()) {
        Log.e(TAG, "WL_DEBUG connectionReceiver no network = ");
      }
    }
  };

  /**
   * new Handler() binds to the main looper because this runs from onCreate, so openCamear runs on
   * the UI thread 1000 ms later.
   */
  private void openVideo() {
    doctorName.setText(mRecvName);

    new Handler().postDelayed(new Runnable() {
      public void run() {
        openCamear();
      }
    }, 1000);

  }

  /**
   * The delayed mic change swallows every exception, so a missing context or audio control leaves
   * the mic unchanged instead of crashing.
   */
  private void openAudio(final boolean open) {
    new Handler().postDelayed(new Runnable() {
      public void run() {
        try {
          AVAudioCtrl audio_ctrl = mQavsdkControl.getAVContext().getAudioCtrl();
          audio_ctrl.enableMic(open);
        } catch (Exception ex) {
        }
      }
    }, 1000);
  }

  @Override
  public void onResume() {
    // Each resume sends a new recorder-start request. Example: acid "A1" and self id "u9" give the
    // file name "A1u9".
    super.onResume();
    mIsPaused = false;
    mQavsdkControl.onResume();
    TIMAvManager.RoomInfo roomInfo = TIMAvManager.getInstance().new RoomInfo();
    roomInfo.setRoomId(roomId);
    roomInfo.setRelationId(roomId);
    TIMAvManager.RecordParam recordParam = TIMAvManager.getInstance().new RecordParam();
    String fileName = acid + mSelfIdentifier;
    Log.e(TAG, "fileName: " + fileName);
    recordParam.setFilename(fileName);
    recordParam.setClassId(12170);
    recordParam.setSdkType(TIMAvManager.SDKType.Normal);
    requestMultiVideoRecorderStart(roomInfo, recordParam);

    // Redraws the buttons and dialogs from the control's state, and re-shows the camera failure
    // dialog if the last toggle failed.
    refreshCameraUI();
    if (mOnOffCameraErrorCode != 0) {
      showDialog(DIALOG_ON_CAMERA_FAILED);
    }
  }

  /**
   * isEnable is read before the toggle, so a failure names the attempted direction: a camera that
   * was on means turning it off failed. A nonzero return is treated as an immediate failure;
   * otherwise the result arrives later as ACTION_ENABLE_CAMERA_COMPLETE.
   */
  private void openCamear() {
    boolean isEnable = mQavsdkControl.getIsEnableCamera();
    mOnOffCameraErrorCode = mQavsdkControl.toggleEnableCamera(); //控制自己的video
    refreshCameraUI();

    if (mOnOffCameraErrorCode != 0) {
      showDialog(isEnable ? DIALOG_OFF_CAMERA_FAILED : DIALOG_ON_CAMERA_FAILED);

      // Clears the in-progress flag so the next refreshCameraUI hides the waiting dialog that the
      // first refresh may have shown.
      mQavsdkControl.setIsInOnOffCamera(false);
      refreshCameraUI();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    mIsPaused = true;
    // Pauses the control before refreshing, so the UI reflects the paused state. A lingering
    // camera error is shown as an off-camera failure.
    mQavsdkControl.onPause();
    refreshCameraUI();
    if (mOnOffCameraErrorCode != 0) {
      showDialog(DIALOG_OFF_CAMERA_FAILED);
    }
  }

  @Override
  protected void onDestroy() {
    // Stops recording only if it started, releases the control, unregisters both receivers,
    // cancels the tips timer, clears the capture thread, exits the room and stops the context.
    // Only then does it report and cancel the countdowns.
    super.onDestroy();

    Log.e("memoryLeak", "memoryLeak avactivity onDestroy");
    TIMAvManager.RoomInfo roomInfo = TIMAvManager.getInstance().new RoomInfo();
    roomInfo.setRoomId(roomId);
    roomInfo.setRelationId(roomId);
    if (isRecordVideo) {
      requestMultiVideoRecorderStop(roomInfo);
    }
    mQavsdkControl.onDestroy();
    if (mBroadcastReceiver != null) {
      unregisterReceiver(mBroadcastReceiver);
    }
    if (connectionReceiver != null) {
      unregisterReceiver(connectionReceiver);
    }

    // Both the task and its Timer are cancelled and nulled, so no further tips updates run after
    // destruction.
    if (timer != null) {
      task.cancel();
      timer.cancel();
      task = null;
      timer = null;
    }
    Log.e("memoryLeak", "memoryLeak avactivity onDestroy end");

    Log.d(TAG, "WL_DEBUG onDestroy");
    // Clears canRun on the capture thread and drops the reference; the thread is not joined.
    if (inputStreamThread != null) {
      inputStreamThread.canRun = false;
      inputStreamThread = null;
    }
    if (instance == this) {
      instance = null;
    }
    mQavsdkControl.exitRoom();
    mQavsdkControl.stopContext();
    // Must come before stopAv, which nulls avTimeCount. A non-null session timer means a second
    // member was seen, so the consult stop is reported.
    if (avTimeCount != null) {
      postStopConsult();
    }
    stop();
    stopAv();
  }

  /**
   * Runs when the surface is created and dismisses the initialization dialog if it is showing.
   */
  private void locateCameraPreview() {
    if (mDialogInit != null && mDialogInit.isShowing()) {
      mDialogInit.dismiss();
    }
  }

  @Override
  public void onClick(View view) {
    int viewId = view.getId();
    // The speaker mode is sent when handfree is unchecked and the headset mode when checked.
    if (viewId == R.id.qav_bottombar_handfree) {
      AVAudioCtrl audioCtrl = mQavsdkControl.getAVContext().getAudioCtrl();
      boolean isHandfree = mQavsdkControl.getHandfreeChecked();
      audioCtrl.setAudioOutputMode(!isHandfree ? AVAudioCtrl.OUTPUT_MODE_SPEAKER : AVAudioCtrl.OUTPUT_MODE_HEADSET);                    // 切换扬声器和听筒
    } else if (viewId == R.id.qav_bottombar_mute) {
      // Toggling fires mMuteCheckable.onCheckedChanged, which enables or disables the mic and
      // relabels the button.
      mMuteCheckable.toggle();
    } else if (viewId == R.id.qav_bottombar_camera) {
      openCamear();
    } else if (viewId == R.id.qav_bottombar_hangup) {
      // Builds a suspendCall message with the current time in milliseconds as its timestamp and
      // sends it through ViedoManager. If the session countdown exists, the consult stop is
      // reported before the screen finishes.
      MessageModel messageModel = new MessageModel(mSelfIdentifier, mSelfName,
              mRecvIdentifier, mRecvName, "suspendCall",
              roomId, String.valueOf(System.currentTimeMillis()),
              acid, "4");
      String data = messageModel.getMessageJson();
      ViedoManager viedoManager = ViedoManager.getInstance(ctx);
      viedoManager.setData(mSelfIdentifier, mSelfName,
              mRecvIdentifier, "", roomId, "", acid);
      viedoManager.SendHangUpMessage(data);

      if (avTimeCount != null) {
        postStopConsult();
      }
      finish();
    } else if (viewId == R.id.qav_bottombar_switchcamera) {
      // With the camera on this switches cameras; with it off it flips the audio output mode, like
      // the handfree button. isFront is read before the toggle, so a failure while on the front
      // camera shows the back-camera failure.
      if (isEnableCamera()) {
        boolean isFront = mQavsdkControl.getIsFrontCamera();

        mSwitchCameraErrorCode = mQavsdkControl.toggleSwitchCamera();
        refreshCameraUI();
        if (mSwitchCameraErrorCode != 0) {
          showDialog(isFront ? DIALOG_SWITCH_BACK_CAMERA_FAILED
                  : DIALOG_SWITCH_FRONT_CAMERA_FAILED);

          mQavsdkControl.setIsInSwitchCamera(false);
          refreshCameraUI();
        }
      } else {
        AVAudioCtrl audioCtrl = mQavsdkControl.getAVContext().getAudioCtrl();
        boolean isHandfree = mQavsdkControl.getHandfreeChecked();
        audioCtrl.setAudioOutputMode(!isHandfree ? AVAudioCtrl.OUTPUT_MODE_SPEAKER : AVAudioCtrl.OUTPUT_MODE_HEADSET);                    // 切换扬声器和听筒
      }
    } else if (viewId == R.id.qav_show_tips) {
      // Flips the flag that the tips task reads; the label shows the action the next tap will
      // perform.
      showTips = showTips ? false : true;
      if (showTips) {
        tvShowTips.setText(R.string.tips_close);
      } else {
        tvShowTips.setText(R.string.tips_show);
      }
    } else if (viewId == R.id.qav_bottombar_enable_ex) {
      // The requested state is the opposite of the current one. On a nonzero return the
      // in-progress flag is cleared so the waiting dialog goes away.
      boolean isEnable = mQavsdkControl.getIsEnableExternalCapture();
      mEnableExternalCaptureErrorCode = mQavsdkControl.enableExternalCapture(isEnable ? false : true);
      refreshCameraUI();
      if (mEnableExternalCaptureErrorCode != 0) {
        showDialog(isEnable ? DIALOG_AT_OFF_EXTERNAL_CAPTURE_FAILED : DIALOG_AT_ON_EXTERNAL_CAPTURE_FAILED);

        mQavsdkControl.setIsOnOffExternalCapture(false);
        refreshCameraUI();
      }
    } else if (viewId == R.id.qav_bottombar_enable_user_rend) {
      // The label is chosen from the state after the attempt, so a refused request keeps the old
      // text.
      if (mQavsdkControl.enableUserRender(!isUserRendEnable)) {
        isUserRendEnable = isUserRendEnable ? false : true;
      }
      if (isUserRendEnable) {
        recordButton.setText(R.string.start_recording_video);
      } else {
        recordButton.setText(R.string.stop_recording_video);
      }
    } else if (viewId == R.id.qav_wait_doctor_header) {
      // Tapping the header does something only while the local camera is on.
      if (isEnableCamera()) {
        openOrcloseVideo();
      }
    }
  }

  //定时器的处理，显示 tips
  Timer timer = new Timer();
  /**
   * Runs on the Timer's background thread, so the view updates are posted to the UI thread. With
   * tips on, empty quality text leaves the previous tip in place; with tips off, the text is
   * cleared on every tick.
   */
  TimerTask task = new TimerTask() {
    @Override
    public void run() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (showTips) {
            if (null != tvTipsMsg) {
              String strTips = mQavsdkControl.getQualityTips();
              if (!TextUtils.isEmpty(strTips)) {
                tvTipsMsg.setText(strTips);
              }
            }
          } else {
            tvTipsMsg.setText("");
          }
        }
      }); // end runOnUiThread
    }
  };

  /**
   * Forwards a member click for the current mRecvIdentifier with source type 0 to the listener
   * held by the endpoint control. Nothing happens if no listener is set.
   */
  private void openOrcloseVideo() {
    int videoSrcType = 0;
    AVEndpointControl mAVEndpointControl = mQavsdkControl.getAVEndpointControl();
    MultiVideoMembersControlUI.MultiVideoMembersClickListener mMembersOnClickListener = mAVEndpointControl.getMembersOnClickListener();
    if (mMembersOnClickListener != null) {
      mMembersOnClickListener.onMembersClick(mRecvIdentifier, videoSrcType);
    }
  }

  /**
   * Reads the camera state live from the control; the refresh and layout methods rely on this.
   */
  public boolean isEnableCamera() {
    return mQavsdkControl.getIsEnableCamera();
  }

  /**
   * Handles each SDK action registered in initReceiver. Missing extras fall back to 0 for error
   * codes and false for flags.
   */
  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String strAction = intent.getAction();
      Log.d(TAG, "WL_DEBUG onReceive action = " + strAction);
      if (strAction.equals("com.tencent.avsdk.ACTION_SURFACE_CREATED")) {
        locateCameraPreview();
      } else if (strAction.equals("com.tencent.avsdk.ACTION_VIDEO_CLOSE")) {
        // The current remote id is marked as having no video before being replaced by the
        // broadcast's id; reversing the order would clear the new id instead.
        String strID = intent.getStringExtra("identifier");

        if (!TextUtils.isEmpty(mRecvIdentifier)) {
          mQavsdkControl.setRemoteHasVideo(false, mRecvIdentifier, 1);
        }

        mRecvIdentifier = strID;
      } else if (strAction.equals("com.tencent.avsdk.ACTION_VIDEO_SHOW")) {
        // Here the id is adopted first and then marked as having video.
        String strID = intent.getStringExtra("identifier");
        mRecvIdentifier = strID;

        if (!TextUtils.isEmpty(mRecvIdentifier)) {
          mQavsdkControl.setRemoteHasVideo(true, mRecvIdentifier, 1);
        }


      } else if (strAction.equals("com.tencent.avsdk.ACTION_VIDEO_SHOW_COMPLETE")) {
        // Once remote video is shown, the waiting header and its title are hidden.
        doctorHeader.setVisibility(View.GONE);
        doctorHeaderTig.setVisibility(View.GONE);
      } else if (strAction.equals("com.tencent.avsdk.ACTION_VIDEO_CLOSE_COMPLETE")) {
        openOrcloseVideo();
      } else if (strAction.equals("com.tencent.avsdk.ACTION_ENABLE_CAMERA_COMPLETE")) {
        // The UI refresh runs before the code is stored. isEnable is the requested state, so a
        // failure with isEnable true shows the on-camera failure. On success the local video and
        // mainView follow isEnable, unless the screen is paused.
        refreshCameraUI();
        mOnOffCameraErrorCode = intent.getIntExtra("av_error_result", 0);
        boolean isEnable = intent.getBooleanExtra("isEnable", false);
        if (mOnOffCameraErrorCode == 0) {
          if (!mIsPaused) {
            mQavsdkControl.setSelfId(mSelfIdentifier);
            mQavsdkControl.setLocalHasVideo(isEnable, mSelfIdentifier);
            if (isEnable) {
              mainView.setVisibility(View.VISIBLE);
            } else {
              mainView.setVisibility(View.GONE);
            }
          }
        } else {
          showDialog(isEnable ? DIALOG_ON_CAMERA_FAILED
                  : DIALOG_OFF_CAMERA_FAILED);
        }
      } else if (strAction.equals("com.tencent.avsdk.ACTION_ENABLE_EXTERNAL_CAPTURE_COMPLETE")) {
        refreshCameraUI();
        mEnableExternalCaptureErrorCode = intent.getIntExtra("av_error_result", 0);
        boolean isEnable = intent.getBooleanExtra("isEnable", false);
        if (mEnableExternalCaptureErrorCode == 0) {
          if (isEnable) {
            // A successful enable starts a new capture thread; a successful disable clears canRun
            // and drops the reference.
            inputStreamThread = new ExternalCaptureThread(getApplicationContext());
            inputStreamThread.start();
          } else {
            if (null != inputStreamThread) {
              inputStreamThread.canRun = false;
              inputStreamThread = null;
            }
          }

        } else {
          showDialog(isEnable ? DIALOG_AT_ON_EXTERNAL_CAPTURE_FAILED
                  : DIALOG_AT_OFF_EXTERNAL_CAPTURE_FAILED);
        }
      } else if (strAction.equals("com.tencent.avsdk.ACTION_SWITCH_CAMERA_COMPLETE")) {
        refreshCameraUI();
        mSwitchCameraErrorCode = intent.getIntExtra("av_error_result", 0);
        boolean isFront = intent.getBooleanExtra("isFront", false);
        // Unlike onClick, isFront here reports the target camera: true means switching to the
        // front camera failed.
        if (mSwitchCameraErrorCode != 0) {
          showDialog(isFront ? DIALOG_SWITCH_FRONT_CAMERA_FAILED
                  : DIALOG_SWITCH_BACK_CAMERA_FAILED);
        }
      } else if (strAction.equals("com.tencent.avsdk.ACTION_MEMBER_CHANGE")) {
        // The control updates its member list first, so handWaitView counts the new members when
        // it picks the countdown.
        mQavsdkControl.onMemberChange(mSelfIdentifier, mRecvIdentifier);
        refreshVideoOrVoiceView();

      } else if (strAction.equals("com.tencent.avsdk.ACTION_OUTPUT_MODE_CHANGE")) {
        // Redraws the switch button to match the new output mode.
        updateHandfreeButton();
      }
    }
  };

  /**
   * Starts checked, meaning the mic is on. Checked enables the mic and unselects the button;
   * unchecked disables it and selects the button, with a label offering the opposite action.
   */
  private MyCheckable mMuteCheckable = new MyCheckable(true) {
    @Override
    protected void onCheckedChanged(boolean isChecked) {
      Button buttonMute = (Button)findViewById(R.id.qav_bottombar_mute);
      AVAudioCtrl audio_ctrl = mQavsdkControl.getAVContext().getAudioCtrl();
      if (isChecked) {
        buttonMute.setSelected(false);
        buttonMute.setText(R.string.gaudio_close_mic_acc_txt);
        audio_ctrl.enableMic(true);
      } else {
        buttonMute.setSelected(true);
        buttonMute.setText(R.string.gaudio_open_mic_acc_txt);
        audio_ctrl.enableMic(false);
      }

    }
  };

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      default:
        break;

      case DIALOG_INIT:
        dialog = mDialogInit = Util.newProgressDialog(this, R.string.interface_initialization);
        break;

      case DIALOG_AT_ON_CAMERA:
        dialog = mDialogAtOnCamera = Util.newProgressDialog(this, R.string.at_on_camera);
        break;

      case DIALOG_ON_CAMERA_FAILED:
        dialog = Util.newErrorDialog(this, R.string.on_camera_failed);
        break;

      case DIALOG_AT_OFF_CAMERA:
        dialog = mDialogAtOffCamera = Util.newProgressDialog(this, R.string.at_off_camera);
        break;

      case DIALOG_OFF_CAMERA_FAILED:
        dialog = Util.newErrorDialog(this, R.string.off_camera_failed);
        break;

      case DIALOG_AT_SWITCH_FRONT_CAMERA:
        dialog = mDialogAtSwitchFrontCamera = Util.newProgressDialog(this,
                R.string.at_switch_front_camera);
        break;

      case DIALOG_SWITCH_FRONT_CAMERA_FAILED:
        dialog = Util.newErrorDialog(this, R.string.switch_front_camera_failed);
        break;

      case DIALOG_AT_SWITCH_BACK_CAMERA:
        dialog = mDialogAtSwitchBackCamera = Util.newProgressDialog(this,
                R.string.at_switch_back_camera);
        break;

      case DIALOG_SWITCH_BACK_CAMERA_FAILED:
        dialog = Util.newErrorDialog(this, R.string.switch_back_camera_failed);
        break;

      case DIALOG_AT_ON_EXTERNAL_CAPTURE:
        dialog = mDialogAtOnExternalCapture = Util.newProgressDialog(this,
                R.string.at_on_external_capture);
        break;

      case DIALOG_AT_ON_EXTERNAL_CAPTURE_FAILED:
        dialog = Util.newErrorDialog(this, R.string.on_external_capture_failed);
        break;

      case DIALOG_AT_OFF_EXTERNAL_CAPTURE:
        dialog = mDialogAtOffExternalCapture = Util.newProgressDialog(this,
                R.string.at_off_external_capture);
        break;

      case DIALOG_AT_OFF_EXTERNAL_CAPTURE_FAILED:
        dialog = Util.newErrorDialog(this, R.string.off_external_capture_failed);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      case DIALOG_ON_CAMERA_FAILED:
      case DIALOG_OFF_CAMERA_FAILED:
        ((AlertDialog)dialog).setMessage(getString(R.string.error_code_prefix)
                + mOnOffCameraErrorCode);
        break;
      case DIALOG_SWITCH_FRONT_CAMERA_FAILED:
      case DIALOG_SWITCH_BACK_CAMERA_FAILED:
        ((AlertDialog)dialog).setMessage(getString(R.string.error_code_prefix)
                + mSwitchCameraErrorCode);
        break;
      case DIALOG_AT_ON_EXTERNAL_CAPTURE_FAILED:
      case DIALOG_AT_OFF_EXTERNAL_CAPTURE_FAILED:
        ((AlertDialog)dialog).setMessage(getString(R.string.error_code_prefix)
                + mEnableExternalCaptureErrorCode);
        break;
      default:
        break;
    }
  }

  /**
   * Chooses the layout from the control's current camera state.
   */
  private void refreshVideoOrVoiceView() {
    handWaitView(isEnableCamera());
  }

  View mainView;

  /**
   * With more than one member, the no-answer countdown stops and the session countdown starts if
   * not already running. Otherwise a no-answer countdown starts if none exists. Example: alone
   * gives 30 s; a peer joins (size 2), which cancels it and starts 15 min; the peer leaves (size
   * 1), which starts a new 30 s countdown while the session timer keeps running.
   */
  private void handWaitView(boolean bVideo) {
    ArrayList<MemberInfo> memberList = mQavsdkControl.getMemberList();
    Log.v(TAG, "memberList.size---------->" + memberList.size());
    if (null != memberList && memberList.size() > 1) {
      stop();
      if (null == avTimeCount) {
        startAv();
      }
    } else {
      if (timeCount == null) {
        start();
      }
    }

    // In video mode with a peer present, the waiting view is hidden; alone, it shows the first
    // waiting status in white. In voice mode the header stays visible, and the status text and
    // color depend on whether a peer is present.
    if (bVideo) {
      if (null != memberList && memberList.size() > 1) {
        doctorHeader.setVisibility(View.GONE);
        voiceView.setVisibility(View.GONE);
      } else {
        doctorHeader.setEnabled(false);
        doctorHeader.setVisibility(View.VISIBLE);
        doctorHeaderTig.setVisibility(View.GONE);
        doctorStatus.setText(getString(R.string.video_wait_status_1));
        doctorStatus.setTextColor(Color.parseColor("#FFFFFF"));
        voiceView.setVisibility(View.VISIBLE);
      }
    } else {
      doctorHeader.setEnabled(false);
      doctorHeaderTig.setVisibility(View.GONE);
      if (null != memberList && memberList.size() > 1) {
        doctorStatus.setText(getString(R.string.video_wait_status_2));
        doctorStatus.setTextColor(Color.parseColor("#fc9b45"));
        doctorHeader.setVisibility(View.VISIBLE);
        voiceView.setVisibility(View.VISIBLE);
      } else {
        doctorStatus.setText(getString(R.string.video_wait_status_1));
        doctorStatus.setTextColor(Color.parseColor("#FFFFFF"));
        doctorHeader.setVisibility(View.VISIBLE);
        voiceView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Asynchronous; only success sets isRecordVideo, and failure is just logged. Called on each
   * onResume.
   */
  public void requestMultiVideoRecorderStart(TIMAvManager.RoomInfo roomInfo, TIMAvManager.RecordParam recordParam) {
    TIMAvManager.getInstance().requestMultiVideoRecorderStart(roomInfo, recordParam, new TIMCallBack() {
      @Override
      public void onError(int code, String desc) {
        Log.e(TAG, "Recorder start failed: " + code + " desc " + desc);
      }

      @Override
      public void onSuccess() {
        Log.d(TAG, "Recorder start succ");
        isRecordVideo = true;
      }
    });
  }

  /**
   * On success, logs each returned file id; failure is only logged.
   */
  public void requestMultiVideoRecorderStop(TIMAvManager.RoomInfo roomInfo) {
    TIMAvManager.getInstance().requestMultiVideoRecorderStop(roomInfo, new TIMValueCallBack<List<String>>() {
      @Override
      public void onError(int code, String desc) {
        Log.e(TAG, "Recorder stop failed: " + code + " desc " + desc);
      }

      @Override
      public void onSuccess(List<String> stringList) {
        Log.d(TAG, "Recorder stop succ");
        for (String s : stringList) {
          Log.d(TAG, "fileId: " + s);
        }
      }
    });
  }

  /**
   * Reads the camera and external-capture flags from the control and updates labels and icons.
   * While an operation is in progress, it shows the waiting dialog for the direction implied by
   * the current state (enabled means turning off, front means switching to back) and hides the
   * other. It ends with refreshVideoOrVoiceView, so every refresh also re-checks the countdowns.
   */
  private void refreshCameraUI() {
    boolean isEnable = mQavsdkControl.getIsEnableCamera();
    boolean isFront = mQavsdkControl.getIsFrontCamera();
    boolean isInOnOffCamera = mQavsdkControl.getIsInOnOffCamera();
    boolean isInSwitchCamera = mQavsdkControl.getIsInSwitchCamera();

    Button buttonEnableCamera = (Button)findViewById(R.id.qav_bottombar_camera);
    Button buttonSwitchCamera = (Button)findViewById(R.id.qav_bottombar_switchcamera);
    Button buttonExternalCapture = (Button)findViewById(R.id.qav_bottombar_enable_ex);

    boolean isEnableExternalCapture = mQavsdkControl.getIsEnableExternalCapture();
    boolean isOnOffExternalCapture = mQavsdkControl.getIsInOnOffExternalCapture();
    if (isEnableExternalCapture) {
      buttonExternalCapture.setSelected(true);
      buttonExternalCapture.setText(R.string.video_close_external_acc_txt);
    } else {
      buttonExternalCapture.setSelected(false);
      buttonExternalCapture.setText(R.string.video_open_external_acc_txt);
    }

    if (isEnable) {
      setCameraMode(true);
    } else {
      setCameraMode(false);
    }

    if (isInOnOffCamera) {
      if (isEnable) {
        Util.switchWaitingDialog(this, mDialogAtOffCamera, DIALOG_AT_OFF_CAMERA, true);
        Util.switchWaitingDialog(this, mDialogAtOnCamera, DIALOG_AT_ON_CAMERA, false);
      } else {
        Util.switchWaitingDialog(this, mDialogAtOffCamera, DIALOG_AT_OFF_CAMERA, false);
        Util.switchWaitingDialog(this, mDialogAtOnCamera, DIALOG_AT_ON_CAMERA, true);
      }
    } else {
      Util.switchWaitingDialog(this, mDialogAtOffCamera, DIALOG_AT_OFF_CAMERA, false);
      Util.switchWaitingDialog(this, mDialogAtOnCamera, DIALOG_AT_ON_CAMERA, false);
    }

    if (isInSwitchCamera) {
      if (isFront) {
        Util.switchWaitingDialog(this, mDialogAtSwitchBackCamera, DIALOG_AT_SWITCH_BACK_CAMERA, true);
        Util.switchWaitingDialog(this, mDialogAtSwitchFrontCamera, DIALOG_AT_SWITCH_FRONT_CAMERA, false);
      } else {
        Util.switchWaitingDialog(this, mDialogAtSwitchBackCamera, DIALOG_AT_SWITCH_BACK_CAMERA, false);
        Util.switchWaitingDialog(this, mDialogAtSwitchFrontCamera, DIALOG_AT_SWITCH_FRONT_CAMERA, true);
      }
    } else {
      Util.switchWaitingDialog(this, mDialogAtSwitchBackCamera, DIALOG_AT_SWITCH_BACK_CAMERA, false);
      Util.switchWaitingDialog(this, mDialogAtSwitchFrontCamera, DIALOG_AT_SWITCH_FRONT_CAMERA, false);
    }

    if (isOnOffExternalCapture) {
      if (isEnableExternalCapture) {
        Util.switchWaitingDialog(this, mDialogAtOffExternalCapture, DIALOG_AT_OFF_EXTERNAL_CAPTURE, true);
        Util.switchWaitingDialog(this, mDialogAtOnExternalCapture, DIALOG_AT_ON_EXTERNAL_CAPTURE, false);
      } else {
        Util.switchWaitingDialog(this, mDialogAtOffExternalCapture, DIALOG_AT_OFF_EXTERNAL_CAPTURE, false);
        Util.switchWaitingDialog(this, mDialogAtOnExternalCapture, DIALOG_AT_ON_EXTERNAL_CAPTURE, true);
      }
    } else {
      Util.switchWaitingDialog(this, mDialogAtOffExternalCapture, DIALOG_AT_OFF_EXTERNAL_CAPTURE, false);
      Util.switchWaitingDialog(this, mDialogAtOnExternalCapture, DIALOG_AT_ON_EXTERNAL_CAPTURE, false);
    }

    refreshVideoOrVoiceView();
  }

  /**
   * Camera on gives both buttons their camera icons and labels. Camera off gives the enable button
   * its open-camera look and hands the switch button to updateHandfreeButton, which shows it as an
   * audio-output toggle.
   */
  private void setCameraMode(boolean isCameraMode) {
    Button buttonEnableCamera = (Button)findViewById(R.id.qav_bottombar_camera);
    Button buttonSwitchCamera = (Button)findViewById(R.id.qav_bottombar_switchcamera);

    if (isCameraMode) {
      Drawable drawable = getResources().getDrawable(R.drawable.ico_qav_video_2);
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      buttonEnableCamera.setCompoundDrawables(null, drawable, null, null);
      buttonEnableCamera.setText(R.string.audio_close_camera_acc_txt);

      drawable = getResources().getDrawable(R.drawable.ico_qav_change_camer);
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      buttonSwitchCamera.setCompoundDrawables(null, drawable, null, null);
      buttonSwitchCamera.setText(R.string.video_change_header);
    } else {
      Drawable drawable = getResources().getDrawable(R.drawable.ico_qav_video_1);
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      buttonEnableCamera.setCompoundDrawables(null, drawable, null, null);
      buttonEnableCamera.setText(R.string.audio_open_camera_acc_txt);

      updateHandfreeButton();
    }
  }

  /**
   * dutyModeButton and the looked-up view share one id, so both names refer to the same button.
   * With the camera off, the label depends on the handfree flag.
   */
  private void updateHandfreeButton() {
    Button buttonSwitchCamera = (Button)findViewById(R.id.qav_bottombar_switchcamera);
    if (isEnableCamera()) {
      Drawable drawable = getResources().getDrawable(R.drawable.ico_qav_change_camer);
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      buttonSwitchCamera.setCompoundDrawables(null, drawable, null, null);
      buttonSwitchCamera.setText(R.string.video_change_header);
    } else {
      if (mQavsdkControl.getHandfreeChecked()) {
        Drawable drawable = getResources().getDrawable(R.drawable.ico_qav_voice_2);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        dutyModeButton.setCompoundDrawables(null, drawable, null, null);
        dutyModeButton.setText(R.string.audio_switch_to_headset_mode_acc_txt);
      } else {
        Drawable drawable = getResources().getDrawable(R.drawable.ico_qav_voice_1);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        dutyModeButton.setCompoundDrawables(null, drawable, null, null);
        dutyModeButton.setText(R.string.audio_switch_to_speaker_mode_acc_txt);
      }
    }
  }

  /**
   * 30 000 ms total with 1000 ms ticks. Replaces any reference without cancelling it, so callers
   * check timeCount first.
   */
  public void start() {
    // 构造CountDownTimer对象
    timeCount = new TimeCount(30 * 1000, 1000);
    timeCount.start();
  }

  /**
   * If no second member joins in time, onFinish shows a toast, sends a suspendCall hang-up and
   * finishes; it does not call postStopConsult itself.
   */
  class TimeCount extends CountDownTimer {
    public TimeCount(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
    }

    @Override
    public void onFinish() {// 计时完毕时触发
      Toast.makeText(AvActivity.this, "暂时无人接听！", Toast.LENGTH_SHORT).show();

      MessageModel messageModel = new MessageModel(mSelfIdentifier, mSelfName,
              mRecvIdentifier, mRecvName, "suspendCall",
              roomId, String.valueOf(System.currentTimeMillis()),
              acid, "4");
      String data = messageModel.getMessageJson();
      ViedoManager viedoManager = ViedoManager.getInstance(ctx);
      viedoManager.setData(mSelfIdentifier, mSelfName,
              mRecvIdentifier, "", roomId, "", acid);
      viedoManager.SendHangUpMessage(data);

      finish();
    }

    @Override
    public void onTick(long millisUntilFinished) {// 计时过程显示
    }
  }

  /**
   * Cancels and nulls the no-answer countdown; a null field makes this a no-op.
   */
  public void stop() {
    if (timeCount != null) {
      timeCount.cancel();
      timeCount = null;
    }
  }

  /**
   * 15 × 60 × 1000 = 900 000 ms with 1000 ms ticks.
   */
  public void startAv() {
    // 构造CountDownTimer对象
    avTimeCount = new AvTimeCount(15 * 60 * 1000, 1000);
    avTimeCount.start();
  }

  /**
   * When the session time runs out, onFinish sends a suspendCall hang-up, reports the consult stop
   * and finishes the screen.
   */
  class AvTimeCount extends CountDownTimer {
    public AvTimeCount(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
    }

    @Override
    public void onFinish() {// 计时完毕时触发
      Toast.makeText(AvActivity.this, "视频会诊时间已到，会诊结束。", Toast.LENGTH_SHORT).show();

      MessageModel messageModel = new MessageModel(mSelfIdentifier, mSelfName,
              mRecvIdentifier, mRecvName, "suspendCall",
              roomId, String.valueOf(System.currentTimeMillis()),
              acid, "4");
      String data = messageModel.getMessageJson();
      ViedoManager viedoManager = ViedoManager.getInstance(ctx);
      viedoManager.setData(mSelfIdentifier, mSelfName,
              mRecvIdentifier, "", roomId, "", acid);
      viedoManager.SendHangUpMessage(data);
      postStopConsult();
      finish();
    }

    @Override
    public void onTick(long millisUntilFinished) {// 计时过程显示
      // 3 × 60 × 1000 = 180 000 ms, so the warning fires on the first tick at or below that value,
      // about 720 000 ms into the session.
      if (!isTimeNoteAlert && millisUntilFinished <= 3 * 60 * 1000) {
        isTimeNoteAlert = true;
        Toast.makeText(AvActivity.this, "温馨提醒！视频会诊剩余时间不足3分钟！", Toast.LENGTH_LONG).show();
      }
    }
  }


  /**
   * Cancels and nulls the session countdown; onDestroy calls this only after checking avTimeCount
   * for the report.
   */
  public void stopAv() {
    if (avTimeCount != null) {
      avTimeCount.cancel();
      avTimeCount = null;
    }
  }


  /**
   * Cancels every notification this app has posted, so call alerts are cleared when the screen
   * opens.
   */
  private void clearNotification() {
    NotificationManager nm = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
    nm.cancelAll();
  }


  /**
   * Loads the stored tokens and version into the global ServerRequestParams before signing. Only a
   * stored usertype of 2 sends the request; the default 0 or any other type sends nothing. The
   * signed body carries acid; a 200 "R" response is logged, and there is no failure handler.
   */
  private void postStopConsult() {
    SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
    SharedPreferences spConfiguration = getSharedPreferences("configuration", MODE_PRIVATE);
    int type = sp.getInt("usertype", 0);
    String deviceToken = sp.getString("devicetoken", "");
    String userToken = sp.getString("usertoken", "");
    Long lversion = spConfiguration.getLong("version", 0);
    ServerRequestParams.setInstance(userToken, deviceToken, lversion);

    if (type == 2) {
      JSONObject jb = new JSONObject();

      try {
        jb.put("acid", acid);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      RequestParams params = ServerRequestParams.addDataSign(jb);

      AsyncHttpClientUtil.get("Doctor/WaitReport", params, new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          try {
            int state = response.getInt("R");
            if (state == 200) {
              Log.i("waitReport", response.toString());

            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * Uses the same stored credentials. Signs a body of acid and isvideo, and on an "R" of 200
   * stores the "Paramdata" array in the static MultiVideoMembersControlUI.objectArray; other
   * statuses and failures are only logged.
   */
  private void getChat(int isVideo) {
    SharedPreferences sp = getSharedPreferences(
            "UserInfo", MODE_PRIVATE);
    SharedPreferences spConfiguration = getSharedPreferences("configuration", MODE_PRIVATE);
    String deviceToken = sp.getString("devicetoken", "");
    String userToken = sp.getString("usertoken", "");
    Long lversion = spConfiguration.getLong("version", 0);
    ServerRequestParams.setInstance(userToken, deviceToken, lversion);

    String aId = getAcid();
    JSONObject jo = new JSONObject();

    try {
      jo.put("acid", aId);
      jo.put("isvideo", isVideo);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    RequestParams params = ServerRequestParams.addDataSign(jo);
    Log.i("params", params.toString());

    AsyncHttpClientUtil.get("Userconsulation/GetChatList", params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          Log.d("response123", response.toString());
          int status = response.getInt("R");
          if (status == 200) {
            JSONArray array = response.getJSONArray("Paramdata");
            MultiVideoMembersControlUI.objectArray = array;
          } else {
            Log.d("update sig fail", response.toString());
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }


      @Override
      public void onFailure(int statusCode, Header[] headers, String
              responseString, Throwable throwable) {
        Log.d("update sig fail", responseString.toString());
      }
    });
  }

}
