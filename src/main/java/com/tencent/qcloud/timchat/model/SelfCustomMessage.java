/*
 * Wraps a TIMMessage whose element 0 is a custom element and element 1 is the real content.
 * Display and summaries are delegated to the Text, Image, Voice or Video message class chosen by
 * element 1's type. The static lastMsg is shared by every instance, records the message most
 * recently shown, and is handed to each delegate before it renders. getPushSummary puts the custom
 * element's description in front of that summary.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.util.Log;

import com.tencent.TIMCustomElem;
import com.tencent.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import java.io.UnsupportedEncodingException;

public class SelfCustomMessage extends Message{


    private static final String TAG = "SelfCustomMessage";
    /**
     * Static, so it spans all instances, and it is updated only in showMessage.
     */
    private static TIMMessage lastMsg;

    public SelfCustomMessage(TIMMessage message){
        this.message = message;

        final TIMCustomElem elem = (TIMCustomElem) message.getElement(0);
        try {
            // Only logs the custom payload decoded as UTF-8, followed by its description.
            Log.d(TAG, new String(elem.getData(),"UTF-8")+elem.getDesc());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an outgoing message that holds just the custom element.
     */
    public SelfCustomMessage(String desc,byte[] data){
        message=new TIMMessage();
        TIMCustomElem elem=new TIMCustomElem();
        elem.setData(data);
        elem.setDesc(desc);
        message.addElement(elem);
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        // Text and Face share one branch, and types not listed fall to default and draw nothing.
        switch (message.getElement(1).getType()) {
            case Text:
            case Face:
                TextMessage textMessage = new TextMessage(message);
                // lastMsg is read before it is replaced with this message, so the delegate sees
                // the entry shown before it.
                textMessage.setHasTime(lastMsg);
                lastMsg = message;
                textMessage.showMessage(viewHolder,context);
                break;
            case Video:
                VideoMessage videoMessage = new VideoMessage(message);
                videoMessage.setHasTime(lastMsg);
                lastMsg = message;
                videoMessage.showMessage(viewHolder,context);
                break;
            case Image:
                ImageMessage imageMessage = new ImageMessage(message);
                imageMessage.setHasTime(lastMsg);
                lastMsg = message;
                imageMessage.showMessage(viewHolder,context);
                break;
            case Sound:
                VoiceMessage voiceMessage = new VoiceMessage(message);
                voiceMessage.setHasTime(lastMsg);
                lastMsg = message;
                voiceMessage.showMessage(viewHolder,context);
            default:
                break;

        }
    }

    @Override
    public String getSummary() {
        String summary = "";
        // Unlisted element types return the empty summary.
        switch (message.getElement(1).getType()) {
            case Text:
            case Face:
                TextMessage textMessage = new TextMessage(message);
                summary = textMessage.getSummary();
                break;
            case Image:
                summary = new ImageMessage(message).getSummary();
                break;
            case Sound:
                summary = new VoiceMessage(message).getSummary();
                break;
            case Video:
                summary = new VideoMessage(message).getSummary();
            default:
                break;
        }
        return summary;
    }

    public String getPushSummary() {
        String summary = "";
        switch (message.getElement(1).getType()) {
            case Text:
            case Face:
                TextMessage textMessage = new TextMessage(message);
                summary = textMessage.getSummary();
                break;
            case Image:
                summary = new ImageMessage(message).getSummary();
                break;
            case Sound:
                summary = new VoiceMessage(message).getSummary();
                break;
            case Video:
                summary = new VideoMessage(message).getSummary();
            default:
                break;
        }

        final TIMCustomElem elem = (TIMCustomElem) message.getElement(0);
        // For example, desc "Doctor:" and summary "hello" give "Doctor:hello".
        return elem.getDesc()+summary;
    }

    @Override
    public void save() {

    }
}
