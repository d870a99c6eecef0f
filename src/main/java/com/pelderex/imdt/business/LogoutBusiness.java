/*
 * Logs out locally by clearing the UserInfo preferences except the device token. It then resets
 * ServerRequestParams with an empty user token, the kept device token and the stored config
 * version.
 */
package com.pelderex.imdt.business;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelderex.entity.ServerRequestParams;

/**
 * 退出登录：清除保存的登录信息和请求会话
 */
public class LogoutBusiness {

    public static void logout(Context context) {
        SharedPreferences pref = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String deviceToken = pref.getString("devicetoken", "");
        // The device token is read before the clear and written back in the same edit. The editor
        // applies clear before the puts, so the device id survives logout.
        pref.edit().clear().putString("devicetoken", deviceToken).commit();
        long version = context.getSharedPreferences("configuration", Context.MODE_PRIVATE).getLong("version", 0);
        // RequestParams ignores a null value, so an empty session replaces the old one
        ServerRequestParams.setInstance("", deviceToken, version);
    }
}
