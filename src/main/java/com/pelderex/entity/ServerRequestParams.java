package com.pelderex.entity;

import com.loopj.android.http.RequestParams;
import com.pelderex.util.MD5Util;

import org.json.JSONObject;

/**
 * A class to store common params for all requests to Server
 * When the app was started, execute method setInstance to init this class
 * When app is running, we can directly add common params when sending requests
 *
 */

public class ServerRequestParams {

    private static String sessionId;
    private static String deviceId;
    private static RequestParams params= new RequestParams();

    public static final String MD5_SAULT = "YOUR_MD5_SALT";//md5加密盐

    public static void setInstance(String sessionId, String deviceId, long version) {
        params.put("S",sessionId);
        params.put("D",deviceId);
        params.put("T",1);
        params.put("V",version);
        params.put("P",1);
        ServerRequestParams.sessionId=sessionId;
        ServerRequestParams.deviceId=deviceId;
    }
    public static void setDeviceId(String deviceId) {
        params.put("D",deviceId);
        ServerRequestParams.deviceId=deviceId;
    }

    // Compute sign
    // Add sign and request data
    public static RequestParams addDataSign(JSONObject data) {
        String sign;
        if(sessionId==null){
            sign=MD5Util.getMD5String32(deviceId+data+MD5_SAULT);
        } else {
            sign=MD5Util.getMD5String32(sessionId+deviceId+data+MD5_SAULT);
        }
        params.put("sign",sign);
        params.put("data", data);
        return params;
    }
}
