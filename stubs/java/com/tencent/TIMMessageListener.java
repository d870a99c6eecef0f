package com.tencent;

import java.util.List;

/** Stand-in for the Tencent IM SDK's TIMMessageListener: receives the messages the cloud delivers. */
public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
