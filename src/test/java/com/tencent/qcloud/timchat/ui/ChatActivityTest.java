/*
 * Tests the consult group chat screen against the IM SDK. sendAs posts a message into a group as
 * another member by switching the IM login and then back to the patient. open signs the patient in
 * and reaches ChatActivity through the tvAdd button on ConsultInfoActivity. The assertions read
 * rows from the list adapter and messages from the conversation history. The first test covers
 * which messages show, sending text, blank and logged-out sends, and arrivals; the second covers
 * how each element kind is shown and summarized and what taps on voice and video do.
 */
package com.tencent.qcloud.timchat.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderex.imdt.R;
import com.pelderex.imdt.activity.ConsultInfoActivity;
import com.pelderex.imdt.activity.VideoPlayActivity;
import com.tencent.TIMCallBack;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMImageElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMSoundElem;
import com.tencent.TIMTextElem;
import com.tencent.TIMValueCallBack;
import com.tencent.TIMVideoElem;
import com.tencent.qcloud.timchat.model.SelfCustomElem;
import com.tencent.qcloud.timchat.model.SelfCustomMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * One class serves both callback interfaces and ignores every result, so SDK calls can be made
     * without checking their outcome.
     */
    static class Answer implements TIMCallBack, TIMValueCallBack<TIMMessage> {
        public void onError(int code, String desc) {
        }

        public void onSuccess() {
        }

        public void onSuccess(TIMMessage msg) {
        }
    }

    private static void login(String user) {
        // Every login uses the same sig; only the user id changes.
        TIMManager.getInstance().login(user, "sig", new Answer());
    }

    // another member of the group sends, as his own app would
    private static void sendAs(String user, String acid, TIMElem... elems) {
        login(user);
        TIMMessage msg = new TIMMessage();
        for (TIMElem elem : elems) {
            msg.addElement(elem);
        }
        TIMManager.getInstance().getConversation(TIMConversationType.Group, acid).sendMessage(msg, new Answer());
        // sendAs always ends logged in as the patient, so later SDK calls and the chat screen act
        // as p1001.
        login("p1001");
    }

    private static SelfCustomElem header(String acid, String name) {
        // A SelfCustomElem carrying the group id and the sender's display name as desc; messages
        // with it show that name, while messages without it show the sender's account.
        SelfCustomElem elem = new SelfCustomElem();
        elem.setData(acid, "text");
        elem.setDesc(name);
        return elem;
    }

    private static TIMTextElem text(String text) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        return elem;
    }

    // the patient, signed in as the app's start does, opens the chat from the consult's screen
    private static ChatActivity open(String acid) {
        // The display name stored here becomes the prefix of getPushSummary for the patient's own
        // messages.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().putString("name", "张三").commit();
        login("p1001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsultInfoActivity.class)
                .putExtra("consultInfo", "{\"ac_id\":\"" + acid + "\",\"ac_status\":5}");
        ConsultInfoActivity info = Robolectric.buildActivity(ConsultInfoActivity.class, intent).setup().get();
        info.findViewById(R.id.tvAdd).performClick();
        // The chat opened is the activity ConsultInfoActivity starts when tvAdd is tapped.
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
    }

    private static int count(ChatActivity chat) {
        return ((ListView) chat.findViewById(R.id.list)).getAdapter().getCount();
    }

    private static View row(ChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.list);
        // Passing no view to reuse makes the adapter build a fresh row for each call.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // Some ids name a RelativeLayout that wraps the text, and its first child is the TextView
        // read.
        return ((TextView) (view instanceof RelativeLayout ? ((RelativeLayout) view).getChildAt(0) : view)).getText().toString();
    }

    private static List<TIMMessage> history(String acid) {
        final List<TIMMessage> result = new ArrayList<>();
        // Fetches at most 100 messages; the list is filled only if the callback runs before the
        // return.
        TIMManager.getInstance().getConversation(TIMConversationType.Group, acid).getMessage(100, null, new TIMValueCallBack<List<TIMMessage>>() {
            public void onError(int code, String desc) {
            }

            public void onSuccess(List<TIMMessage> msgs) {
                result.addAll(msgs);
            }
        });
        return result;
    }

    @Test
    public void showsHistorySendsTextAndShowsArrivals() throws Exception {
        sendAs("d2001", "CHAT1", header("CHAT1", "李医生"), text("您好"));
        TIMCustomElem call = new TIMCustomElem();
        // A custom element tagged "call" is a video invitation, which the chat list must leave
        // out.
        call.setData("{}".getBytes());
        call.setExt("call".getBytes());
        sendAs("d2001", "CHAT1", call);
        ChatActivity chat = open("CHAT1");
        // the earlier text shows on the left with its sender; the call invitation is no chat message
        assertEquals(1, count(chat));
        View first = row(chat, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.leftPanel).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.rightPanel).getVisibility());
        assertEquals("李医生", text(first, R.id.sender));
        assertEquals("您好", text(first, R.id.leftMessage));

        EditText input = chat.findViewById(R.id.input);
        input.setText("  ");
        chat.findViewById(R.id.btn_send).performClick();
        // Whitespace-only input sends nothing, so history still holds the two messages from the
        // doctor.
        assertEquals(2, history("CHAT1").size());

        input.setText("头疼三天");
        chat.findViewById(R.id.btn_send).performClick();
        ShadowLooper.idleMainLooper();
        // A successful send clears the input and appends the message on the right.
        assertEquals("", input.getText().toString());
        assertEquals(2, count(chat));
        View mine = row(chat, 1);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rightPanel).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.leftPanel).getVisibility());
        assertEquals("头疼三天", text(mine, R.id.rightMessage));
        // Index 0 is the newest message, which is the one just sent.
        TIMMessage sent = history("CHAT1").get(0);
        assertEquals("p1001", sent.getSender());
        // The sent message opens with a custom element whose JSON data names the group under acId.
        assertEquals("CHAT1", new JSONObject(new String(((TIMCustomElem) sent.getElement(0)).getData())).getString("acId"));
        SelfCustomMessage message = new SelfCustomMessage(sent);
        assertEquals("头疼三天", message.getSummary());
        assertEquals("张三:头疼三天", message.getPushSummary());

        sendAs("d2001", "CHAT1", header("CHAT1", "李医生"), text("请上传检查报告"));
        ShadowLooper.idleMainLooper();
        assertEquals(3, count(chat));
        View arrived = row(chat, 2);
        assertEquals("李医生", text(arrived, R.id.sender));
        assertEquals("请上传检查报告", text(arrived, R.id.leftMessage));

        // signed out of IM, the text is not sent and stays in the input
        TIMManager.getInstance().logout(new Answer());
        input.setText("还在吗");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("发送消息失败", ShadowToast.getTextOfLatestToast());
        // Four messages: the doctor's three and the patient's one; the failed send added none.
        assertEquals(4, history("CHAT1").size());
        assertEquals("还在吗", input.getText().toString());
    }

    @Test
    public void showsEachKindWithItsSummary() throws Exception {
        TIMImageElem image = new TIMImageElem();
        image.setPath("/nonexistent/a.jpg");
        TIMSoundElem voice = new TIMSoundElem();
        voice.setPath("/nonexistent/a.amr");
        voice.setDuration(3);
        TIMVideoElem video = new TIMVideoElem();
        video.setVideoPath("/nonexistent/a.mp4");
        video.setSnapshotPath("/nonexistent/a.jpg");
        // These two texts have no header element, so they show under the sender's account.
        sendAs("d2001", "CHAT2", text("早上好"));
        sendAs("d2001", "CHAT2", text("今天复诊"));
        sendAs("d2001", "CHAT2", header("CHAT2", "李医生"), image);
        sendAs("d2001", "CHAT2", header("CHAT2", "李医生"), voice);
        sendAs("d2001", "CHAT2", header("CHAT2", "李医生"), video);
        ChatActivity chat = open("CHAT2");
        // Five rows, one for each message.
        assertEquals(5, count(chat));
        // a plain text shows under the member's account, the time above the first message only
        View first = row(chat, 0);
        assertEquals("d2001", text(first, R.id.sender));
        assertEquals("早上好", text(first, R.id.leftMessage));
        // The time line shows above the first row and is hidden on the second.
        assertEquals(View.VISIBLE, first.findViewById(R.id.systemMessage).getVisibility());
        assertEquals(View.GONE, row(chat, 1).findViewById(R.id.systemMessage).getVisibility());

        List<TIMMessage> history = history("CHAT2");
        // History runs newest first: video at 0, voice at 1, image at 2.
        assertEquals("李医生:[视频]", new SelfCustomMessage(history.get(0)).getPushSummary());
        assertEquals("[语音]", new SelfCustomMessage(history.get(1)).getSummary());
        assertEquals("[图片]", new SelfCustomMessage(history.get(2)).getSummary());
        // The voice row shows its 3-second duration after the label.
        assertEquals("[语音] 3\"", text(row(chat, 3), R.id.leftMessage));
        // a tap on the voice plays it, a missing file is told; a tap on the video plays it
        ShadowMediaPlayer.addException(DataSource.toDataSource("/nonexistent/a.amr"), new IOException("no file"));
        row(chat, 3).findViewById(R.id.leftMessage).performClick();
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        row(chat, 4).findViewById(R.id.leftMessage).performClick();
        Intent play = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // A video tap starts VideoPlayActivity with the video's path passed as "url".
        assertEquals("/nonexistent/a.mp4", play.getStringExtra("url"));
    }
}
