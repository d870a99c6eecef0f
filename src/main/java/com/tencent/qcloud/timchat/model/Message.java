package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A chat message over the TIMMessage it wraps: shows itself in a chat row and tells its summary.
 */
public abstract class Message {

    // 与上一条消息相隔超过 5 分钟时显示时间
    private static final long TIME_GAP = 5 * 60;
    // 摘要文字所用的 Context，由 ChatAdapter 给出
    protected static Context context;

    protected TIMMessage message;
    private boolean hasTime;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public abstract void showMessage(ChatAdapter.ViewHolder viewHolder, Context context);

    public abstract String getSummary();

    public void save() {
    }

    /**
     * The time shows above this message when it is the first or far enough from the previous one.
     */
    public void setHasTime(TIMMessage previous) {
        hasTime = previous == null || Math.abs(message.timestamp() - previous.timestamp()) > TIME_GAP;
    }

    /**
     * Fills the row's time, side and sender, and answers the emptied bubble on the sender's side.
     */
    protected RelativeLayout getBubbleView(ChatAdapter.ViewHolder viewHolder) {
        viewHolder.systemMessage.setVisibility(hasTime ? View.VISIBLE : View.GONE);
        viewHolder.systemMessage.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(message.timestamp() * 1000)));
        viewHolder.sending.setVisibility(View.GONE);
        viewHolder.sendError.setVisibility(View.GONE);
        boolean self = message.isSelf();
        viewHolder.leftPanel.setVisibility(self ? View.GONE : View.VISIBLE);
        viewHolder.rightPanel.setVisibility(self ? View.VISIBLE : View.GONE);
        viewHolder.sender.setText(getSenderName());
        RelativeLayout bubble = self ? viewHolder.rightMessage : viewHolder.leftMessage;
        bubble.removeAllViews();
        bubble.setOnClickListener(null);
        return bubble;
    }

    // 自定义消息头的 desc 为“姓名:”，没有姓名时用发送者帐号
    private String getSenderName() {
        TIMElem elem = message.getElement(0);
        if (elem instanceof TIMCustomElem) {
            String desc = ((TIMCustomElem) elem).getDesc();
            if (desc != null && desc.length() > 1 && desc.endsWith(":")) {
                return desc.substring(0, desc.length() - 1);
            }
        }
        return message.getSender();
    }

    /**
     * The element of this message's kind: the one after the custom header, when there is one.
     */
    protected TIMElem getContentElem() {
        TIMElem elem = message.getElement(0);
        return elem instanceof TIMCustomElem ? message.getElement(1) : elem;
    }
}
