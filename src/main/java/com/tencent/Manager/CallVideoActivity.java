/*
 * Shows an incoming video-call screen: it reads the caller's details from a JSON "message" extra,
 * plays a ring sound, and waits for the user to accept or decline, giving up after 30 seconds.
 * Accepting stops the ring and passes caller and callee data to ViedoManager so it can join the
 * call. Declining stops the ring, sends a "suspendCall" message back through ViedoManager and
 * closes the screen. The buttons, the timer and onDestroy all share the ring player and the
 * countdown, and each of them stops or releases these.
 */
package com.tencent.Manager;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.avsdk.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CallVideoActivity extends Activity {

    /**
     * Raw JSON text from the launching intent; getData reads senderId, sender, roomId and acid
     * from it.
     */
    String message;
    String sender;
    String senderName;
    String flag;
    int roomId;
    String acid;

    MediaPlayer mPlayer;
    private TimeCount timeCount;

    String userId;
    String userName;
    String userSign;

    ImageView qav_wait_doctor_header;
    Button qav_call_ok;
    Button qav_call_hangup;
    TextView qav_wait_doctor_header_title;

    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy so other code
     * can reach the ringing screen.
     */
    public static Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call_video);
        // init must run before getData, because getData parses the "message" extra that init
        // stores. The extras come from the intent, which a recreated activity keeps.
        init(savedInstanceState);
        mActivity = this;
        getData();
        // playMP3 also starts the 30-second timer, so the screen closes by itself if neither
        // button is pressed.
        playMP3();
        initView();
    }

    private void getData() {

        try {
            // Invalid JSON is caught and logged, leaving sender, senderName and acid null and
            // roomId 0; optString and optInt give "" and 0 for missing keys instead of throwing.
            JSONObject jsonObject = new JSONObject(message);
            sender = jsonObject.optString("senderId");
            senderName = jsonObject.optString("sender");
            roomId = jsonObject.optInt("roomId");
            acid = jsonObject.optString("acid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView() {

        qav_wait_doctor_header = (ImageView) findViewById(R.id.qav_wait_doctor_header);
        qav_call_ok = (Button) findViewById(R.id.qav_call_ok);
        qav_call_hangup = (Button) findViewById(R.id.qav_call_hangup);
        qav_wait_doctor_header_title = (TextView) findViewById(R.id.qav_wait_doctor_header_title);

        qav_wait_doctor_header_title.setText(senderName);
        qav_call_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the ring and cancelling the timer first keeps onFinish from closing the
                // screen after the call is accepted.
                hangUpCall();
                ViedoManager viedoManager = ViedoManager.getInstance(CallVideoActivity.this);
                viedoManager.setData(userId,userName,sender,senderName,roomId,userSign,acid);
                viedoManager.receiveVideoAction();
            }
        });
        qav_call_hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUpCall();
                // Decline message: this user is the sender and the caller is the receiver, with
                // type "suspendCall", the current time in milliseconds as the timestamp, and
                // service type "4".
                MessageModel messageModel = new MessageModel(userId, userName, sender, senderName, "suspendCall", roomId, String.valueOf(System.currentTimeMillis()), acid, "4");
                ViedoManager viedoManager = ViedoManager.getInstance(CallVideoActivity.this);

                viedoManager.setData(userId,userName,sender,senderName,roomId,userSign,acid);
                viedoManager.SendHangUpMessage(messageModel.getMessageJson());

                finish();
            }
        });
    }

    public void hangUpCall() {
        // The player is only stopped here, not released, so onDestroy can still release it.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        // Nulling the timer makes a second call, for example a button followed by onDestroy, skip
        // the cancel.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
    }

    public void playMP3() {
        // Each call creates a new player, and a freshly created one is not yet playing, so start
        // and the timer both run.
        mPlayer = MediaPlayer.create(this, R.raw.call);
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            start();
        }
    }

    private void init(Bundle savedInstanceState) {
        Intent intent = getIntent();
        message = intent.getStringExtra("message");

        userId = intent.getStringExtra("userId");
        userName = intent.getStringExtra("userName");
        userSign = intent.getStringExtra("userSign");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static field is cleared only if it still points to this instance, so a newer
        // instance is not wiped.
        if (mActivity == this) {
            mActivity = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            hangUpCall();
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    public void start() {//开始计时函数
        // 30000 ms in total with 1000 ms ticks; onTick does nothing, so only the end of the
        // countdown has an effect.
        timeCount = new TimeCount(30000, 1000);//构造CountDownTimer对象
        timeCount.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent; the caller fields parsed in
        // onCreate keep their values.
        setIntent(intent);
    }
}
