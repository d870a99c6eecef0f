/*
 * Shows the group conversation named by the "acid" extra and sends the user's text into it. The
 * list is rebuilt from the conversation's latest messages when the screen opens and whenever
 * MessageEvent notifies. The activity observes MessageEvent from onCreate until onDestroy. A
 * message is sent as a custom header followed by a text element, and once it is sent it is posted
 * to MessageEvent, which leads to the reload.
 */
package com.tencent.qcloud.timchat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelderex.imdt.R;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.TIMValueCallBack;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.SelfCustomElem;
import com.tencent.qcloud.timchat.model.SelfCustomMessage;
import com.tencent.qcloud.timchat.model.TextMessage;
import com.tencent.qcloud.timchat.model.VideoMessage;
import com.tencent.qcloud.timchat.model.VoiceMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The chat in the consult's group (peer acid): its messages, and the text the user sends.
 */
public class ChatActivity extends Activity implements Observer {

    private static final String TAG = "ChatActivity";
    /**
     * Each load asks for at most 100 of the latest messages, so older ones are not shown.
     */
    private static final int LOAD_COUNT = 100;
    private String acid;
    private TIMConversation conversation;
    /**
     * The same list the adapter shows. Each load clears it and refills it in place.
     */
    private List<Message> messageList = new ArrayList<>();
    private ChatAdapter adapter;
    private ListView listView;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        acid = getIntent().getStringExtra("acid");
        // A group conversation whose peer is the consult id from the intent.
        conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, acid);
        adapter = new ChatAdapter(this, R.layout.tencent_item_message, messageList);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        input = (EditText) findViewById(R.id.input);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        // Registered before the first load, so a message that arrives while loading still triggers
        // a later reload.
        MessageEvent.getInstance().addObserver(this);
        loadMessages();
    }

    @Override
    protected void onDestroy() {
        // MessageEvent is a process-wide singleton that keeps its observers, so without this a
        // destroyed activity would keep being reloaded.
        MessageEvent.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Each new message reloads the list from the conversation, so a message posted twice shows once.
     */
    @Override
    public void update(Observable observable, Object data) {
        loadMessages();
    }

    private void loadMessages() {
        // Passing no message to start from asks for the newest messages.
        conversation.getMessage(LOAD_COUNT, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "get message failed. code: " + code + " errmsg: " + desc);
            }

            @Override
            public void onSuccess(List<TIMMessage> timMessages) {
                // Cleared and rebuilt so each result replaces the previous list rather than adding
                // to it.
                messageList.clear();
                TIMMessage previous = null;
                // 会话按新到旧给出，列表按旧到新显示
                for (int i = timMessages.size() - 1; i >= 0; i--) {
                    Message message = getMessage(timMessages.get(i));
                    if (message == null) {
                        continue;
                    }
                    // previous is the last message kept, because skipped messages do not advance
                    // it. For timestamps 1000 and 1400 s, the gap of 400 is greater than 300, so
                    // the time shows. For 1000 and 1200 s it does not.
                    message.setHasTime(previous);
                    previous = timMessages.get(i);
                    messageList.add(message);
                }
                adapter.notifyDataSetChanged();
                // Scrolls to the newest message at the bottom.
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    // 第一个元素是自定义消息头的为 SelfCustomMessage，只有消息头的（如视频邀请）不在聊天中显示
    private Message getMessage(TIMMessage message) {
        // A message with no elements has no type to show.
        if (message.getElementCount() == 0) {
            return null;
        }
        switch (message.getElement(0).getType()) {
            case Custom:
                // Text sent from this screen starts with the header, so it takes this case and
                // becomes a SelfCustomMessage, not a TextMessage. A header with no element after
                // it is dropped.
                return message.getElementCount() > 1 ? new SelfCustomMessage(message) : null;
            case Text:
            case Face:
                return new TextMessage(message);
            case Image:
                return new ImageMessage(message);
            case Sound:
                return new VoiceMessage(message);
            case Video:
                return new VideoMessage(message);
            // Any other first element is skipped by loadMessages.
            default:
                return null;
        }
    }

    private void sendText() {
        String text = input.getText().toString();
        // Whitespace-only input is ignored. Other text is sent exactly as typed, without trimming.
        if (text.trim().isEmpty()) {
            return;
        }
        TIMMessage message = new TIMMessage();
        SelfCustomElem header = new SelfCustomElem();
        // The header carries the consult id and the kind "text". Its desc is the name saved at
        // login, or "" when there is none.
        header.setData(acid, "text");
        header.setDesc(getSharedPreferences("UserInfo", MODE_PRIVATE).getString("name", ""));
        TIMTextElem textElem = new TIMTextElem();
        textElem.setText(text);
        // The header must come first, because getMessage and getContentElem treat element 0 as the
        // header.
        message.addElement(header);
        message.addElement(textElem);
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "send message failed. code: " + code + " errmsg: " + desc);
                Toast.makeText(ChatActivity.this, "发送消息失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(TIMMessage msg) {
                input.setText("");
                // Clears the input only on success, so failed text stays for another try. Posting
                // to MessageEvent reaches this activity's update, and the reload then shows the
                // sent message.
                MessageEvent.getInstance().onNewMessage(msg);
            }
        });
    }
}
