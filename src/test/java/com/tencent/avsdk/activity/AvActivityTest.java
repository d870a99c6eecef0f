/*
 * Covers the AV call screen and what it reports. enter accepts a call through
 * ViedoManager.receiveVideoAction and builds the AvActivity that call starts. peerEnters puts the
 * other party into the same room with its own AVContext. The tests check the bottom bar's toggles,
 * the member count, the wait and session timers, hang-up messages, and the consult status the
 * server holds afterwards. The first test runs as the patient: the doctor entering hides the wait
 * panel, a warning toast follows 12 minutes of idling, and 3 minutes later the screen closes and
 * sends suspendCall. The second runs as the doctor and covers no answer, hang-up after the peer
 * joined, and opening without a prepared AV context.
 */
package com.tencent.avsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;
import com.pelderex.imdt.util.AsyncHttpClientUtil;
import com.tencent.Manager.CallsTest;
import com.tencent.Manager.ViedoManager;
import com.tencent.TIMConversationType;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVRoom;
import com.tencent.avsdk.MultiVideoMembersControlUI;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.avsdk.listener.QavControlListener;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AvActivityTest {
    private Application app;
    private JSONObject user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        // The singleton field is reached by reflection and set to null, so a manager set up by an
        // earlier test is not reused.
        Field instance = ViedoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // This list is static and filled when members arrive; clearing it makes the wait in the
        // first test see only this test's list.
        MultiVideoMembersControlUI.objectArray = null;
    }

    @After
    public void tearDown() {
        ((QavControlListener) app).getQavsdkControl().stopContext();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String text(AvActivity av, int id) {
        return ((TextView) av.findViewById(id)).getText().toString();
    }

    /** Accepts a call as CallVideoActivity does, through ViedoManager into the room, and opens the screen it starts. */
    private ActivityController<AvActivity> enter(int roomId, String other, String otherName, String acid) throws Exception {
        ViedoManager manager = ViedoManager.getInstance(app);
        // The user's id, name and sig come from the signed-in user JSON, so user must be assigned
        // before enter is called.
        manager.setData(user.getString("userId"), user.getString("name"), other, otherName, roomId, user.getString("sig"), acid);
        manager.receiveVideoAction();
        ShadowLooper.idleMainLooper();
        // receiveVideoAction starts the screen from the application context; setup takes the new
        // activity through create, start and resume.
        return Robolectric.buildActivity(AvActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The other side enters the same room from its own device (a context of the AV stand-in). */
    private static AVContext peerEnters(String identifier, int roomId) {
        AVContext.StartParam param = new AVContext.StartParam();
        param.identifier = identifier;
        param.userSig = "sig";
        AVContext peer = AVContext.createContext(param);
        // The start callback is ignored; idling lets the start finish before entering the room.
        peer.start(result -> { });
        ShadowLooper.idleMainLooper();
        // The delegate does nothing, because the test only needs the peer counted as a room
        // member.
        peer.enterRoom(roomId, new AVRoom.Delegate() {
            @Override
            public void onEnterRoomComplete(int result) {
            }

            @Override
            public void onExitRoomComplete(int result) {
            }

            @Override
            public void onEndpointsUpdateInfo(int eventid, String[] updateList) {
            }
        });
        ShadowLooper.idleMainLooper();
        return peer;
    }

    private static String lastSentTo(String peer) throws Exception {
        JSONObject m = new JSONObject(new String(CallsTest.lastSent(TIMConversationType.C2C, peer).getData()));
        // Reduces the last message to its type and room, such as "suspendCall 1301", so a single
        // assert checks both.
        return m.getString("messageType") + " " + m.getInt("roomId");
    }

    private static int consultStatus(String acid) throws Exception {
        // Zero means no answer yet, so the wait ends only when a success callback stores a nonzero
        // status.
        final int[] status = {0};
        AsyncHttpClientUtil.get("Userconsulation/UserConsulationDetail", ServerRequestParams.addDataSign(new JSONObject().put("acid", acid)),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        status[0] = response.optJSONObject("Paramdata").optInt("ac_status");
                    }
                });
        TestSupport.waitUntil(() -> status[0] != 0);
        return status[0];
    }

    @Test
    public void buttonsSwitchCameraMicAndSpeakerAndTheDoctorStartsTheSession() throws Exception {
        user = TestSupport.signIn("13800000001");
        ActivityController<AvActivity> controller = enter(1301, "d2001", "李医生", "5002");
        AvActivity av = controller.get();
        QavsdkControl control = ((QavControlListener) app).getQavsdkControl();
        assertEquals("李医生", text(av, R.id.qav_wait_doctor_name));
        assertEquals(app.getString(R.string.video_wait_status_1), text(av, R.id.qav_wait_doctor_status));
        TestSupport.waitUntil(() -> MultiVideoMembersControlUI.objectArray != null);
        // Two entries, one for each side of the call.
        assertEquals(2, MultiVideoMembersControlUI.objectArray.length());

        idle(Duration.ofSeconds(1)); // the camera opens a second after the start
        assertEquals(app.getString(R.string.audio_close_camera_acc_txt), text(av, R.id.qav_bottombar_camera));
        av.findViewById(R.id.qav_bottombar_switchcamera).performClick();
        ShadowLooper.idleMainLooper();
        // One click moves the camera from the front one to the other.
        assertFalse(control.getIsFrontCamera());

        AVContext doctor = peerEnters("d2001", 1301);
        assertEquals(2, control.getMemberList().size());
        // With the doctor in the room, the waiting panel is hidden.
        assertEquals(View.GONE, av.findViewById(R.id.layout_wait_doctor).getVisibility());
        // Idling past 30 s shows that, once the doctor has joined, the no-answer timeout does not
        // close the screen.
        idle(Duration.ofSeconds(31)); // no longer waiting for an answer
        assertFalse(av.isFinishing());
        av.findViewById(R.id.qav_bottombar_enable_ex).performClick(); // with the camera on
        // Enabling external capture shows a progress dialog that closes once the looper runs.
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.at_on_external_capture), shadowOf(waiting).getMessage().toString());
        assertTrue(waiting.isShowing());
        ShadowLooper.idleMainLooper();
        assertFalse(waiting.isShowing());
        assertEquals(app.getString(R.string.video_close_external_acc_txt), text(av, R.id.qav_bottombar_enable_ex));
        // The completion broadcast carries error 7, and the alert must show the error prefix
        // followed by 7.
        app.sendBroadcast(new Intent("com.tencent.avsdk.ACTION_ENABLE_EXTERNAL_CAPTURE_COMPLETE").putExtra("av_error_result", 7));
        ShadowLooper.idleMainLooper(); // the SDK could not turn it off: its own code, not the camera's
        assertEquals(app.getString(R.string.error_code_prefix) + 7, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With the mobile network info cleared and a connectivity change broadcast, the test only
        // needs the screen to keep working.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // a device without mobile data
        ShadowLooper.idleMainLooper();

        av.findViewById(R.id.qav_bottombar_camera).performClick();
        ShadowLooper.idleMainLooper();
        // After the camera is closed, its button offers to reopen it, the wait status changes, and
        // the switch button toggles between headset and speaker instead of cameras.
        assertEquals(app.getString(R.string.audio_open_camera_acc_txt), text(av, R.id.qav_bottombar_camera));
        assertEquals(app.getString(R.string.video_wait_status_2), text(av, R.id.qav_wait_doctor_status));
        assertEquals(app.getString(R.string.audio_switch_to_headset_mode_acc_txt), text(av, R.id.qav_bottombar_switchcamera));
        av.findViewById(R.id.qav_bottombar_switchcamera).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.audio_switch_to_speaker_mode_acc_txt), text(av, R.id.qav_bottombar_switchcamera));
        av.findViewById(R.id.qav_bottombar_mute).performClick();
        assertEquals(app.getString(R.string.gaudio_open_mic_acc_txt), text(av, R.id.qav_bottombar_mute));
        assertTrue(av.findViewById(R.id.qav_bottombar_mute).isSelected());
        // Mute selects the button and turns the microphone off in the AV context's audio control.
        assertFalse(control.getAVContext().getAudioCtrl().isMicEnabled());
        av.findViewById(R.id.qav_show_tips).performClick();
        assertEquals(app.getString(R.string.tips_close), text(av, R.id.qav_show_tips));
        av.findViewById(R.id.qav_bottombar_enable_user_rend).performClick();
        assertEquals(app.getString(R.string.start_recording_video), text(av, R.id.qav_bottombar_enable_user_rend));
        assertTrue(av.isRecordVideo);

        // 12 minutes of idling bring the warning toast; the next 3 reach the end of the session,
        // closing the screen and sending suspendCall to the doctor.
        idle(Duration.ofMinutes(12));
        assertEquals("温馨提醒！视频会诊剩余时间不足3分钟！", ShadowToast.getTextOfLatestToast());
        idle(Duration.ofMinutes(3));
        assertTrue(av.isFinishing());
        assertEquals("suspendCall 1301", lastSentTo("d2001"));
        // The activity's lifecycle is finished before the doctor's context stops.
        controller.pause().stop().destroy();
        doctor.stop();
    }

    @Test
    public void doctorHangUpAfterTheSessionStartedPostsWaitReport() throws Exception {
        user = TestSupport.signIn("13900000002");
        // nobody answers in 30 s: the call ends without a report
        ActivityController<AvActivity> controller = enter(1302, "p1001", "张三", "5002");
        // As the doctor, nobody joins room 1302 within 30 s, so the screen gives up.
        idle(Duration.ofSeconds(30));
        assertEquals("暂时无人接听！", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        assertEquals("suspendCall 1302", lastSentTo("p1001"));
        controller.pause().stop().destroy();
        // After the unanswered call, the server holds status 5 for consult 5002.
        assertEquals(5, consultStatus("5002"));

        controller = enter(1303, "p1001", "张三", "5002");
        AVContext patient = peerEnters("p1001", 1303);
        controller.get().findViewById(R.id.qav_bottombar_hangup).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        patient.stop();
        // The report reaches the server asynchronously after the screen closes, so this polls up
        // to 20 times, 100 ms apart, before the final check.
        for (int i = 0; i < 20 && consultStatus("5002") != 16; i++) {
            Thread.sleep(100);
        }
        assertEquals(16, consultStatus("5002"));

        // without an AV context the screen closes, and the camera reports its error code
        controller = Robolectric.buildActivity(AvActivity.class, new Intent(app, AvActivity.class).putExtra("relationId", 1304)).setup();
        assertTrue(controller.get().isFinishing());
        // A second later, the camera's failure shows as the error prefix followed by 1.
        idle(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_code_prefix) + 1, shadowOf(dialog).getMessage().toString());
        controller.pause().stop().destroy();
    }
}
