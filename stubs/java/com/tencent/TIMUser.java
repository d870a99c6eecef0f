package com.tencent;

/** Stand-in for the Tencent IM SDK's TIMUser (IMManager only declares a field of it). */
public class TIMUser {
}
