// Stand-in for the Tencent AV SDK's AVContext (com.tencent.av.sdk), which is not served: an in-process AV cloud.
// A context starts for an account (identifier and sig), enters rooms kept per room id in the process (AVRoom)
// and holds the audio and video controls. Results come back on the main looper, as the SDK's callbacks do.
package com.tencent.av.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AVContext {

    public static class StartParam {
        public long sdkAppId;
        public int accountType;
        public String identifier;
        public String userSig;
    }

    public interface StartContextCompleteCallback {
        void OnComplete(int result);
    }

    private final StartParam mParam;
    private boolean mStarted;
    private AVRoom mRoom;
    private AVRoom.Delegate mRoomDelegate;
    private final AVAudioCtrl mAudioCtrl = new AVAudioCtrl();
    private final AVVideoCtrl mVideoCtrl = new AVVideoCtrl(this);

    private AVContext(StartParam param) {
        mParam = param;
    }

    public static AVContext createContext(StartParam param) {
        return new AVContext(param);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Signs the account in; an account without identifier or sig is refused. */
    public int start(final StartContextCompleteCallback callback) {
        final int result = TextUtils.isEmpty(mParam.identifier) || TextUtils.isEmpty(mParam.userSig)
                ? AVError.AV_ERR_INVALID_ARGUMENT : AVError.AV_OK;
        post(() -> {
            mStarted = result == AVError.AV_OK;
            callback.OnComplete(result);
        });
        return AVError.AV_OK;
    }

    public void stop() {
        exitRoom();
        mStarted = false;
    }

    public String getIdentifier() {
        return mParam.identifier;
    }

    /** Enters the room of relationId (a positive id) once the context has started. */
    public int enterRoom(final int relationId, final AVRoom.Delegate delegate) {
        if (!mStarted || relationId <= 0 || mRoom != null) {
            post(() -> delegate.onEnterRoomComplete(AVError.AV_ERR_FAILED));
            return AVError.AV_OK;
        }
        mRoomDelegate = delegate;
        mRoom = AVRoom.join(relationId, this);
        post(() -> delegate.onEnterRoomComplete(AVError.AV_OK));
        return AVError.AV_OK;
    }

    public int exitRoom() {
        if (mRoom == null) {
            return AVError.AV_ERR_NOT_IN_ROOM;
        }
        mVideoCtrl.reset();
        mRoom.leave(this);
        mRoom = null;
        final AVRoom.Delegate delegate = mRoomDelegate;
        post(() -> delegate.onExitRoomComplete(AVError.AV_OK));
        return AVError.AV_OK;
    }

    AVRoom.Delegate getRoomDelegate() {
        return mRoomDelegate;
    }

    public AVRoom getRoom() {
        return mRoom;
    }

    public AVAudioCtrl getAudioCtrl() {
        return mAudioCtrl;
    }

    public AVVideoCtrl getVideoCtrl() {
        return mVideoCtrl;
    }
}
