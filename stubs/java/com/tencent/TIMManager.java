package com.tencent;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Tencent IM SDK's TIMManager and the IM cloud behind it, in this process: the logged-in
 * user, the conversations kept per type and peer, and the message listeners the cloud delivers to.
 */
public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    private final Map<String, TIMConversation> conversations = new HashMap<>();
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private String identifier = "";

    public static TIMManager getInstance() {
        return instance;
    }

    public void login(String identifier, String sig, TIMCallBack callBack) {
        if (identifier == null || identifier.isEmpty()) {
            callBack.onError(6017, "invalid identifier");
            return;
        }
        this.identifier = identifier;
        callBack.onSuccess();
    }

    /** The logged-in identifier, "" when none. */
    public String getLoginUser() {
        return identifier;
    }

    public void logout(TIMCallBack callBack) {
        identifier = "";
        callBack.onSuccess();
    }

    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        String key = type + "/" + peer;
        TIMConversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new TIMConversation(type, peer);
            conversations.put(key, conversation);
        }
        return conversation;
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    // The cloud delivers a sent message to the receivers later, on the main thread: a group message to every
    // listener, a C2C one only when the logged-in user is its peer or sender.
    void deliver(final TIMMessage msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TIMConversation conversation = msg.getConversation();
                if (conversation.getType() == TIMConversationType.C2C && !conversation.getPeer().equals(identifier)
                        && !msg.getSender().equals(identifier)) {
                    return;
                }
                for (TIMMessageListener listener : listeners) {
                    listener.onNewMessages(Collections.singletonList(msg));
                }
            }
        });
    }
}
