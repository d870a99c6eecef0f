/*
 * Stand-in for Alipay's com.alipay.sdk.app.PayTask (the Alipay SDK, not served), a billing stand-in that never
 * pays: pay answers in Alipay's result format with resultStatus 6001 (the user cancelled), never 9000.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
