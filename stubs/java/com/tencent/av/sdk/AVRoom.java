// Stand-in for the Tencent AV SDK's AVRoom (com.tencent.av.sdk), which is not served: the rooms of the in-process
// AV cloud, kept per room id. A context that enters or leaves a room, or turns its camera on or off, is reported
// to the other members' delegates (onEndpointsUpdateInfo).
package com.tencent.av.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVRoom {
    public static final int EVENT_ID_ENDPOINT_ENTER = 1;
    public static final int EVENT_ID_ENDPOINT_EXIT = 2;
    public static final int EVENT_ID_ENDPOINT_HAS_CAMERA_VIDEO = 3;
    public static final int EVENT_ID_ENDPOINT_NO_CAMERA_VIDEO = 4;

    public interface Delegate {
        void onEnterRoomComplete(int result);

        void onExitRoomComplete(int result);

        void onEndpointsUpdateInfo(int eventid, String[] updateList);
    }

    public interface RequestViewCompleteCallback {
        void OnComplete(String identifier, int result);
    }

    private static final Map<Integer, AVRoom> ROOMS = new HashMap<>();
    private final int mRoomId;
    private final List<AVContext> mMembers = new ArrayList<>();

    private AVRoom(int roomId) {
        mRoomId = roomId;
    }

    static AVRoom join(int roomId, AVContext context) {
        AVRoom room;
        synchronized (ROOMS) {
            room = ROOMS.get(roomId);
            if (room == null) {
                room = new AVRoom(roomId);
                ROOMS.put(roomId, room);
            }
            room.mMembers.add(context);
        }
        room.notifyOthers(context, EVENT_ID_ENDPOINT_ENTER);
        return room;
    }

    void leave(AVContext context) {
        synchronized (ROOMS) {
            mMembers.remove(context);
            if (mMembers.isEmpty()) {
                ROOMS.remove(mRoomId);
            }
        }
        notifyOthers(context, EVENT_ID_ENDPOINT_EXIT);
    }

    /** Whether someone is in the room of this id (the recorder needs a room). */
    public static boolean exists(int roomId) {
        synchronized (ROOMS) {
            return ROOMS.containsKey(roomId);
        }
    }

    List<AVContext> others(AVContext self) {
        synchronized (ROOMS) {
            List<AVContext> list = new ArrayList<>(mMembers);
            list.remove(self);
            return list;
        }
    }

    void notifyOthers(AVContext from, final int eventid) {
        final String[] ids = {from.getIdentifier()};
        for (AVContext other : others(from)) {
            final AVRoom.Delegate delegate = other.getRoomDelegate();
            AVContext.post(() -> delegate.onEndpointsUpdateInfo(eventid, ids));
        }
    }

    public int getRoomId() {
        return mRoomId;
    }

    /** The identifiers of the members, in the order they entered. */
    public List<String> getEndpointList() {
        List<String> ids = new ArrayList<>();
        for (AVContext member : others(null)) {
            ids.add(member.getIdentifier());
        }
        return ids;
    }

    /** Asks for a member's camera video; it fails when that member is not in the room or has no camera on. */
    public int requestView(String identifier, final RequestViewCompleteCallback callback) {
        int result = AVError.AV_ERR_FAILED;
        for (AVContext member : others(null)) {
            if (member.getIdentifier().equals(identifier) && member.getVideoCtrl().isCameraOn()) {
                result = AVError.AV_OK;
            }
        }
        final int r = result;
        AVContext.post(() -> callback.OnComplete(identifier, r));
        return AVError.AV_OK;
    }

    public String getQualityTips() {
        return "room " + mRoomId + ", members " + others(null).size();
    }
}
