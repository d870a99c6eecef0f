/*
 * Custom IM element that keeps its own data bytes and description and mirrors the messageType and
 * acId of a JSON payload. The inherited setData parses incoming bytes, while the two-argument
 * setData builds the bytes from the fields.
 */
package com.tencent.Manager;

import com.tencent.TIMCustomElem;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfCustomElemVideo extends TIMCustomElem {

    private String acId;
    private String messageType;
    private byte[] data;
    private String desc;

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
        try {
            JSONObject jsonObject = new JSONObject(new String(data));
            // getString throws when messageType is missing, so acId is then left unchanged; the
            // key read is "acId", so payloads that use "acid" give "".
            messageType = jsonObject.getString("messageType");
            acId = jsonObject.optString("acId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setData(String acid, String messageType) {
        this.acId = acid;
        this.messageType = messageType;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("messageType", this.messageType);
            jsonObject.put("acId", acId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Bytes use the platform default charset, UTF-8 on Android.
        data = jsonObject.toString().getBytes();
    }

    @Override
    public void setDesc(String desc) {
        // The stored text always ends with a colon, for example "hello" becomes "hello:".
        this.desc = desc + ":";
    }

    public String getAcId() {
        return acId;
    }

    public void setAcId(String acId) {
        this.acId = acId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }
}
