package com.tencent;

/** Stand-in for the Tencent IM SDK's TIMElemType: the kind of a message element. */
public enum TIMElemType {
    Text, Image, Sound, Video, Face, Custom
}
