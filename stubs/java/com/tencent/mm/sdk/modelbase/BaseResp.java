/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp (the old WeChat open SDK, not served): a
 * response from WeChat with its error code (0 done, -1 error, -2 cancelled by the user) and its command type.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;

	public abstract int getType();
}
