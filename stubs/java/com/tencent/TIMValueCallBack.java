package com.tencent;

/** Stand-in for the Tencent IM SDK's TIMValueCallBack: the answer of a call with a value. */
public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T t);
}
