/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelpay.PayResp (the old WeChat open SDK, not served): WeChat's
 * answer to a PayReq, of command type 5 (pay by WeChat).
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	@Override
	public int getType() {
		return 5;
	}
}
