/*
 * Exercises video call signalling over IM between the doctor's and the patient's sides. An
 * incoming call message opens ConsultCallActivity, and accepting it leads through
 * CallVideoActivity into AvActivity in the caller's room. The ring screen sends a suspendCall
 * message on hang-up, closes on its own near 30 seconds, and reports an AV login failure by toast.
 * An outgoing call from ViedoManager sends a custom element tagged "call" to the peer, or to the
 * consult's group when no peer is named. Each test starts the server and clears ViedoManager's
 * singleton, and the app's shared QavsdkControl context is stopped afterwards.
 */
package com.tencent.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;
import com.pelderex.imdt.activity.ConsultCallActivity;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;
import com.tencent.avsdk.activity.AvActivity;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.avsdk.listener.QavControlListener;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private Application app;
    /**
     * Callbacks posted to this main-looper handler run only when the test idles the main looper,
     * which is why the steps below idle after each asynchronous call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        // Clearing the singleton keeps data set by an earlier test's setData out of this one.
        ViedoManager.instance = null;
        // Gives every media source a 1000 ms duration and no preparation delay, so playback of any
        // source can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        ((QavControlListener) app).getQavsdkControl().stopContext();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The custom element of the newest message of a conversation. */
    public static TIMCustomElem lastSent(TIMConversationType type, String peer) {
        // A one-element array lets the anonymous callback hand out its result; if the callback has
        // not run by the return, null is returned.
        final TIMCustomElem[] elem = new TIMCustomElem[1];
        TIMManager.getInstance().getConversation(type, peer).getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                fail(desc);
            }

            @Override
            public void onSuccess(List<TIMMessage> msgs) {
                // Takes the first element of the first returned message; an empty list throws
                // here.
                elem[0] = (TIMCustomElem) msgs.get(0).getElement(0);
            }
        });
        return elem[0];
    }

    private Intent nextStarted(Class<?> cls) {
        // Pops the next activity started from the application context; if none was started, the
        // intent is null and getComponent throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void incomingCallIsAcceptedIntoTheRoom() throws Exception {
        // the doctor calls the patient, and waits in the room
        JSONObject doctor = TestSupport.signIn("13900000002");
        // A separate control plays the calling doctor, apart from the app's own control, which the
        // patient side uses.
        QavsdkControl caller = new QavsdkControl(app);
        caller.startContext("d2001", doctor.getString("sig"), handler);
        // The context starts asynchronously, so it must finish before the room can be entered.
        ShadowLooper.idleMainLooper();
        caller.enterRoom(1203, "", handler);
        // Logs the doctor into IM and sends the invitation for room 1203 and consult 5001 to the
        // patient.
        IMHelper.loginImServer(app, doctor.getString("sig"), "d2001", "李医生", "p1001", "张三", "1203", "5001", handler);
        // Switching the IM login to the patient makes the invitation arrive as incoming on this
        // app.
        TestSupport.signIn("13800000001"); // the message reaches the patient's app
        ShadowLooper.idleMainLooper();

        Intent call = nextStarted(ConsultCallActivity.class);
        // The call screen is started from outside an activity, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity consult = Robolectric.buildActivity(ConsultCallActivity.class, call).setup().get();
        assertEquals("李医生邀请你视频通话", text(consult, R.id.tvCallInfo));
        consult.findViewById(R.id.btCallAccept).performClick();
        assertTrue(consult.isFinishing());

        Activity ring = Robolectric.buildActivity(CallVideoActivity.class, nextStarted(CallVideoActivity.class)).setup().get();
        assertEquals("李医生", text(ring, R.id.qav_wait_doctor_header_title));
        ring.findViewById(R.id.qav_call_ok).performClick();
        ShadowLooper.idleMainLooper();

        Intent av = nextStarted(AvActivity.class);
        assertEquals(1203, av.getIntExtra("relationId", 0));
        assertEquals("d2001", av.getStringExtra("identifier"));
        assertEquals("李医生", av.getStringExtra("otherName"));
        // Two members: the calling control and the app's control after accepting.
        assertEquals(2, ((QavControlListener) app).getQavsdkControl().getMemberList().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        caller.stopContext();
    }

    @Test
    public void callScreenHangsUpTimesOutAndReportsLoginFailure() throws Exception {
        TestSupport.signIn("13800000001");
        // The invitation JSON is built directly for room 1204, so no IM exchange is needed to
        // reach the ring screen.
        String message = new MessageModel("d2001", "李医生", "p1001", "张三", "call", 1204, "1", "5001", "4").getMessageJson();
        Intent ringIntent = new Intent(app, CallVideoActivity.class).putExtra("message", message)
                .putExtra("userId", "p1001").putExtra("userName", "张三").putExtra("userSign", "");

        Activity ring = Robolectric.buildActivity(CallVideoActivity.class, ringIntent).setup().get();
        ring.findViewById(R.id.qav_call_hangup).performClick();
        assertTrue(ring.isFinishing());
        JSONObject hangUp = new JSONObject(new String(lastSent(TIMConversationType.C2C, "d2001").getData()));
        assertEquals("suspendCall", hangUp.getString("messageType"));
        assertEquals("p1001", hangUp.getString("senderId"));
        assertEquals(1204, hangUp.getInt("roomId"));

        // Passing a saved-state Bundle sends the activity through its restore path; the title must
        // still come from the intent's message.
        ring = Robolectric.buildActivity(CallVideoActivity.class, ringIntent).setup(new Bundle()).get(); // recreated
        assertEquals("李医生", text(ring, R.id.qav_wait_doctor_header_title));
        // Idling 29 s and then 2 s more brackets the automatic close between 29 and 31 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(!ring.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ring.isFinishing());

        // without a sig the AV login fails: a message, and no video screen
        ring = Robolectric.buildActivity(CallVideoActivity.class, ringIntent).setup().get();
        ring.findViewById(R.id.qav_call_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.qav_login_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void outgoingCallInvitesThePeerOrTheConsultGroup() throws Exception {
        JSONObject patient = TestSupport.signIn("13800000001");
        // The manager is set up as the caller: patient as user, doctor as peer, room 1205, consult
        // 5001.
        ViedoManager manager = ViedoManager.getInstance(app);
        manager.setData("p1001", "张三", "d2001", "李医生", 1205, patient.getString("sig"), "5001");
        manager.startVideoAction();
        ShadowLooper.idleMainLooper();
        assertEquals(1205, nextStarted(AvActivity.class).getIntExtra("relationId", 0));
        TIMCustomElem invite = lastSent(TIMConversationType.C2C, "d2001");
        // The ext bytes mark the element as a call invitation, and the desc is the notice shown to
        // the receiver.
        assertEquals("call", new String(invite.getExt()));
        assertEquals("张三邀请你视频通话", invite.getDesc());
        JSONObject data = new JSONObject(new String(invite.getData()));
        assertEquals(1205, data.getInt("roomId"));
        assertEquals("d2001", data.getString("receiveId"));

        // no peer named: the invitation goes to the consult's group
        IMHelper.loginImServer(app, patient.getString("sig"), "p1001", "张三", "", "", "1206", "5002", handler);
        invite = lastSent(TIMConversationType.Group, "5002");
        assertEquals("call", new String(invite.getExt()));
        assertEquals("5002", new JSONObject(new String(invite.getData())).getString("acid"));
        ShadowLooper.idleMainLooper();
        // Even after idling, the sender's own group invitation starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity()); // the user's own invitation does not ring
    }
}
