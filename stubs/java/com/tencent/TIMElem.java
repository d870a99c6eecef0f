package com.tencent;

/** Stand-in for the Tencent IM SDK's TIMElem: one element of a message. */
public abstract class TIMElem {
    public abstract TIMElemType getType();
}
