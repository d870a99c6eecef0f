package com.tencent.Manager;

import android.content.Context;
import android.content.Intent;

import com.pelderex.imdt.activity.ConsultCallActivity;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.qcloud.presentation.event.MessageEvent;

import java.util.Observable;
import java.util.Observer;

/**
 * Watches the messages that arrive (MessageEvent) and opens the incoming call screen when another user's custom
 * message with ext "call" comes in: "data" is the element's bytes (the call's JSON), "desc" its text.
 */
public class IncomingCallObserver implements Observer {
    private static IncomingCallObserver sObserver;
    private final Context mContext;

    private IncomingCallObserver(Context context) {
        mContext = context;
    }

    /**
     * Called once by the Application; a later call replaces the observer.
     */
    public static void start(Context context) {
        MessageEvent.getInstance().deleteObserver(sObserver);
        sObserver = new IncomingCallObserver(context.getApplicationContext());
        MessageEvent.getInstance().addObserver(sObserver);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (!(data instanceof TIMMessage)) {
            return;
        }
        TIMMessage msg = (TIMMessage) data;
        if (msg.getSender() == null || msg.getSender().equals(TIMManager.getInstance().getLoginUser())) {
            return;
        }
        for (int i = 0; i < msg.getElementCount(); i++) {
            TIMElem elem = msg.getElement(i);
            if (elem.getType() == TIMElemType.Custom && ((TIMCustomElem) elem).getExt() != null
                    && "call".equals(new String(((TIMCustomElem) elem).getExt()))) {
                TIMCustomElem call = (TIMCustomElem) elem;
                mContext.startActivity(new Intent(mContext, ConsultCallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("data", call.getData())
                        .putExtra("desc", call.getDesc()));
                return;
            }
        }
    }
}
