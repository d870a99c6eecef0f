package com.tencent.avsdk;

import org.json.JSONArray;

/**
 * The members of the video consultation: the consult's chat list (filled by AvActivity.getChat) and the listener
 * that a tap on a member reaches.
 */
public class MultiVideoMembersControlUI {
    public static JSONArray objectArray;

    public interface MultiVideoMembersClickListener {
        void onMembersClick(String identifier, int videoSrcType);
    }
}
