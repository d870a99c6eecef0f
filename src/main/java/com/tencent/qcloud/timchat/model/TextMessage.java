/*
 * Shows a text message as one TextView whose text is the summary, built from the message's text
 * and face elements.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.widget.TextView;

import com.tencent.TIMElem;
import com.tencent.TIMFaceElem;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

/**
 * A text message: its text and face elements, a face shown as its text.
 */
public class TextMessage extends Message {

    public TextMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        TextView tv = new TextView(context);
        tv.setText(getSummary());
        getBubbleView(viewHolder).addView(tv);
    }

    @Override
    public String getSummary() {
        // Walks every element in order. A custom header goes to the default case and adds nothing.
        // For example, header, text "hi", then a face whose data is ":)" gives "hi:)".
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < message.getElementCount(); ++i) {
            TIMElem elem = message.getElement(i);
            switch (elem.getType()) {
                case Text:
                    result.append(((TIMTextElem) elem).getText());
                    break;
                case Face:
                    // The face's data bytes become a String in the platform's default charset.
                    result.append(new String(((TIMFaceElem) elem).getData()));
                    break;
                default:
                    break;
            }
        }
        return result.toString();
    }
}
