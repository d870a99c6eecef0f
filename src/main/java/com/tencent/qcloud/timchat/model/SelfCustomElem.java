/*
 * Custom chat element whose data bytes hold a JSON object with messageType and acId, kept in step
 * with those two fields. Setting raw bytes parses them into the fields, while setData(acid,
 * messageType) builds the JSON and the bytes from the fields. The description gains a trailing
 * colon.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.TIMCustomElem;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfCustomElem extends TIMCustomElem{

    private byte[] data;
    private String desc;
    private String messageType;
    private String acId;

    @Override
    public byte[] getData(){
        return this.data;
    }

    @Override
    public String getDesc() {
        return this.desc;
    }

    @Override
    public void setData(byte[] data){
        this.data = data;
        // Bytes are decoded with the platform default charset. On invalid JSON the fields keep
        // their old values, and absent keys become empty strings.
        String dataString = new String(data);
        JSONObject dataObject = null;
        try {
            dataObject = new JSONObject(dataString);
            this.messageType = dataObject.optString("messageType");
            this.acId = dataObject.optString("acId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setData(String acid, String messageType){
        this.acId = acid;
        this.messageType = messageType;
        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("messageType", messageType);
            dataObject.put("acId", acId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.data = dataObject.toString().getBytes();
    }

    @Override
    public void setDesc(String desc){
        // For example, "Doctor" is stored as "Doctor:".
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
