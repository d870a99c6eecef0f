/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (the old WeChat open SDK, not served): the
 * base of a request to WeChat (here only PayReq).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
