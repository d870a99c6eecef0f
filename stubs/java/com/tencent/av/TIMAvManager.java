// Stand-in for the Tencent IM SDK's TIMAvManager (com.tencent.av), which is not served: the cloud recorder of a
// room of the in-process AV stand-in (com.tencent.av.sdk). Start records a room that has members; stop ends the
// recording and answers the ids of the recorded files. Answers come on the main looper.
package com.tencent.av;

import android.os.Handler;
import android.os.Looper;

import com.tencent.TIMCallBack;
import com.tencent.TIMValueCallBack;
import com.tencent.av.sdk.AVRoom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one recording per room, keyed by the relation id. A second start on the same room answers
 * 6015 until stop clears it. Stop builds its single file id from the file name, class id and a
 * counter, so unlike the real recorder it names no stored cloud file.
 */
public class TIMAvManager {
    private static final TIMAvManager INSTANCE = new TIMAvManager();
    private final Map<Integer, RecordParam> mRecording = new HashMap<>();
    private int mFileSeq;

    public enum SDKType {
        Normal
    }

    public class RoomInfo {
        private int roomId;
        private int relationId;

        public void setRoomId(int roomId) {
            this.roomId = roomId;
        }

        public void setRelationId(int relationId) {
            this.relationId = relationId;
        }
    }

    public class RecordParam {
        private String filename;
        private int classId;
        private SDKType sdkType;

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setClassId(int classId) {
            this.classId = classId;
        }

        public void setSdkType(SDKType sdkType) {
            this.sdkType = sdkType;
        }
    }

    public static TIMAvManager getInstance() {
        return INSTANCE;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void requestMultiVideoRecorderStart(RoomInfo roomInfo, RecordParam param, final TIMCallBack cb) {
        final int room = roomInfo.relationId;
        synchronized (mRecording) {
            if (!AVRoom.exists(room) || param.filename == null || param.filename.isEmpty()) {
                post(() -> cb.onError(6014, "no such room or no file name"));
                return;
            }
            if (mRecording.containsKey(room)) {
                post(() -> cb.onError(6015, "room " + room + " is already recording"));
                return;
            }
            mRecording.put(room, param);
        }
        post(cb::onSuccess);
    }

    public void requestMultiVideoRecorderStop(RoomInfo roomInfo, final TIMValueCallBack<List<String>> cb) {
        final int room = roomInfo.relationId;
        final RecordParam param;
        final List<String> fileIds = new ArrayList<>();
        synchronized (mRecording) {
            param = mRecording.remove(room);
            if (param != null) {
                fileIds.add(param.filename + "_" + param.classId + "_" + (++mFileSeq));
            }
        }
        if (param == null) {
            post(() -> cb.onError(6016, "room " + room + " is not recording"));
        } else {
            post(() -> cb.onSuccess(fileIds));
        }
    }
}
