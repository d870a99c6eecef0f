// Stand-in for the Tencent AV SDK's AVVideoCtrl (com.tencent.av.sdk), which is not served: the camera, the camera
// switch and the external capture of a context in a room. Each switch succeeds and answers its callback on the main
// looper; the other members hear of the camera going on or off. Frames fed by external capture reach the members
// that asked for remote frames (setRemoteVideoPreviewCallback).
package com.tencent.av.sdk;

public class AVVideoCtrl {
    public static final int FRONT_CAMERA = 0;
    public static final int BACK_CAMERA = 1;

    public interface EnableCameraCompleteCallback {
        void onComplete(boolean enable, int result);
    }

    public interface SwitchCameraCompleteCallback {
        void onComplete(int cameraId, int result);
    }

    public interface EnableExternalCaptureCompleteCallback {
        void onComplete(boolean enable, int result);
    }

    public interface RemoteVideoPreviewCallback {
        void onFrameReceive(String identifier, byte[] data, int width, int height);
    }

    private final AVContext mContext;
    private volatile boolean mCameraOn;
    private volatile boolean mExternalCapture;
    private volatile RemoteVideoPreviewCallback mPreviewCallback;

    AVVideoCtrl(AVContext context) {
        mContext = context;
    }

    boolean isCameraOn() {
        return mCameraOn;
    }

    void reset() {
        mCameraOn = false;
        mExternalCapture = false;
    }

    public int enableCamera(final boolean enable, final EnableCameraCompleteCallback callback) {
        final AVRoom room = mContext.getRoom();
        if (room == null) {
            return AVError.AV_ERR_NOT_IN_ROOM;
        }
        AVContext.post(() -> {
            mCameraOn = enable;
            room.notifyOthers(mContext, enable ? AVRoom.EVENT_ID_ENDPOINT_HAS_CAMERA_VIDEO
                    : AVRoom.EVENT_ID_ENDPOINT_NO_CAMERA_VIDEO);
            callback.onComplete(enable, AVError.AV_OK);
        });
        return AVError.AV_OK;
    }

    /** Switches between FRONT_CAMERA and BACK_CAMERA; the camera must be on. */
    public int switchCamera(final int cameraId, final SwitchCameraCompleteCallback callback) {
        if (!mCameraOn) {
            return AVError.AV_ERR_FAILED;
        }
        AVContext.post(() -> callback.onComplete(cameraId, AVError.AV_OK));
        return AVError.AV_OK;
    }

    public int enableExternalCapture(final boolean enable, final EnableExternalCaptureCompleteCallback callback) {
        if (mContext.getRoom() == null) {
            return AVError.AV_ERR_NOT_IN_ROOM;
        }
        AVContext.post(() -> {
            mExternalCapture = enable;
            callback.onComplete(enable, AVError.AV_OK);
        });
        return AVError.AV_OK;
    }

    /** Sends one frame of the external capture to the room; refused while external capture is off. */
    public int fillExternalCaptureFrame(final byte[] data, final int width, final int height) {
        AVRoom room = mContext.getRoom();
        if (!mExternalCapture || room == null) {
            return AVError.AV_ERR_FAILED;
        }
        for (AVContext other : room.others(mContext)) {
            final RemoteVideoPreviewCallback callback = other.getVideoCtrl().mPreviewCallback;
            if (callback != null) {
                AVContext.post(() -> callback.onFrameReceive(mContext.getIdentifier(), data, width, height));
            }
        }
        return AVError.AV_OK;
    }

    /** Hands the remote members' frames to the app (null stops it); needs a started context in a room. */
    public boolean setRemoteVideoPreviewCallback(RemoteVideoPreviewCallback callback) {
        if (mContext.getRoom() == null) {
            return false;
        }
        mPreviewCallback = callback;
        return true;
    }
}
