package com.tencent;

/** Stand-in for the Tencent IM SDK's TIMCallBack: the answer of a call without a value. */
public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
