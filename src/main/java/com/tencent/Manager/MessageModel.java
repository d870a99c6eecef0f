/*
 * Plain holder for one call-signalling message that turns itself into JSON text; IMManager and
 * CallVideoActivity send that text as the payload of a custom IM element.
 */
package com.tencent.Manager;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageModel {

    public MessageModel() {
    }

    public MessageModel(String senderId, String sender, String receiveId, String receiveName, String messageType, int roomId, String timestamp, String acid, String servicType) {
        this.senderId = senderId;
        this.senderName = sender;
        this.receiveId = receiveId;
        this.receiveName = receiveName;
        this.messageType = messageType;
        this.roomId = roomId;
        this.timestamp = timestamp;
        this.acid = acid;
        this.servicType = servicType;
    }

    public String senderId;
    public String senderName;
    public String receiveId;
    public String receiveName;
    public String messageType;
    public int roomId;
    public String timestamp;
    public String acid;
    public String servicType;

    /**
     * Key names differ from field names: senderName is written as "sender" and servicType as
     * "serviceType". JSONObject.put leaves out keys whose value is null, and roomId is written as
     * a JSON number.
     */
    public String getMessageJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderId", senderId);
            jsonObject.put("sender", senderName);
            jsonObject.put("receiveId", receiveId);
            jsonObject.put("receiveName", receiveName);
            jsonObject.put("messageType", messageType);
            jsonObject.put("roomId", roomId);
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("acid", acid);
            jsonObject.put("serviceType", servicType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
