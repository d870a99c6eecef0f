/*
 * Keeps the state of the app's AV session. Calls go in order: startContext first, then enterRoom,
 * then the camera, capture and audio calls, which return AV_ERR_FAILED or false while no context
 * is started. Each mIsIn* flag is set when a request is accepted and cleared in its completion
 * callback, so a screen can tell a request is pending. mLocalHasVideo, mRemoteVideos and mPaused
 * together decide whether the video view under the root given to onCreate is visible.
 */
package com.tencent.avsdk.control;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVError;
import com.tencent.av.sdk.AVRoom;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.avsdk.MemberInfo;
import com.tencent.avsdk.R;
import com.tencent.tls.TLSConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's one AV session: starts the AV context for the account (handler START_CONTEXT_SUCCESS /
 * START_CONTEXT_FAIL), enters and leaves the room (ENTER_ROOM_SUCCESS / ENTER_ROOM_FAIL), and runs the camera,
 * external capture and audio switches. Every result that the screen waits for comes as a
 * com.tencent.avsdk.ACTION_* broadcast.
 */
public class QavsdkControl {
    public static final int START_CONTEXT_FAIL = 100;
    public static final int START_CONTEXT_SUCCESS = 101;
    public static final int ENTER_ROOM_FAIL = 102;
    public static final int ENTER_ROOM_SUCCESS = 103;
    /**
     * action("VIDEO_SHOW") gives "com.tencent.avsdk.ACTION_VIDEO_SHOW".
     */
    private static final String ACTION = "com.tencent.avsdk.ACTION_";

    private final Context mContext;
    /**
     * Built with this during field setup; AVEndpointControl only stores it for its click listener,
     * so it uses this object after construction has finished.
     */
    private final AVEndpointControl mAVEndpointControl = new AVEndpointControl(this);
    private AVContext mAVContext;
    /**
     * setLocalHasVideo compares against this, so the local flag only changes once a context has
     * started or setSelfId was called.
     */
    private String mSelfIdentifier = "";
    private int mNetType;
    /**
     * mIsFrontCamera starts true and returns to true on exitRoom.
     */
    private boolean mIsEnableCamera, mIsFrontCamera = true, mIsInOnOffCamera, mIsInSwitchCamera;
    private boolean mIsEnableExternalCapture, mIsInOnOffExternalCapture;
    private boolean mLocalHasVideo, mPaused;
    /**
     * Counted by the remote preview callback and only read by getQualityTips; nothing resets it.
     */
    private int mFramesReceived;
    private View mRootView;
    private final ArrayList<MemberInfo> mMemberList = new ArrayList<>();
    /**
     * Identifiers whose view request succeeded. Set membership keeps show and close broadcasts
     * from repeating for one member.
     */
    private final Set<String> mRemoteVideos = new HashSet<>();

    public QavsdkControl(Context context) {
        // Prefers the application context so this object, which may outlive a screen, does not
        // hold an Activity; it falls back to the given context when there is none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private void broadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    private static Intent action(String name) {
        return new Intent(ACTION + name);
    }

    public int startContext(final String identifier, String userSig, final Handler handler) {
        // Stops any earlier context first, which also leaves its room. mAVContext is set only
        // after the new one reports AV_OK, so until then getAVContext returns null.
        stopContext();
        AVContext.StartParam param = new AVContext.StartParam();
        param.sdkAppId = TLSConfiguration.getSdkAppid();
        param.accountType = TLSConfiguration.getAccountType();
        param.identifier = identifier;
        param.userSig = userSig;
        final AVContext context = AVContext.createContext(param);
        // Returns start's immediate code; the outcome arrives later through the handler.
        return context.start(new AVContext.StartContextCompleteCallback() {
            @Override
            public void OnComplete(int result) {
                if (result == AVError.AV_OK) {
                    // The context and identifier are adopted only on success. After a failure
                    // mAVContext stays null, because the old context was already stopped.
                    mAVContext = context;
                    mSelfIdentifier = identifier;
                    context.getAudioCtrl().setDelegate(new AVAudioCtrl.Delegate() {
                        @Override
                        public void onOutputModeChange(int outputMode) {
                            broadcast(action("OUTPUT_MODE_CHANGE"));
                        }
                    });
                }
                handler.sendEmptyMessage(result == AVError.AV_OK ? START_CONTEXT_SUCCESS : START_CONTEXT_FAIL);
            }
        });
    }

    public void stopContext() {
        if (mAVContext != null) {
            // exitRoom runs before stop, so the room is left and local room state cleared while
            // the context still exists.
            exitRoom();
            mAVContext.stop();
            mAVContext = null;
        }
    }

    public AVContext getAVContext() {
        return mAVContext;
    }

    public int enterRoom(int roomId, String role, final Handler handler) {
        // Without a started context, the handler still gets ENTER_ROOM_FAIL at once, along with
        // the failed return code.
        if (mAVContext == null) {
            handler.sendEmptyMessage(ENTER_ROOM_FAIL);
            return AVError.AV_ERR_FAILED;
        }
        return mAVContext.enterRoom(roomId, new AVRoom.Delegate() {
            @Override
            public void onEnterRoomComplete(int result) {
                // Members are read whatever the result; with no room the list ends up empty.
                refreshMembers();
                handler.sendEmptyMessage(result == AVError.AV_OK ? ENTER_ROOM_SUCCESS : ENTER_ROOM_FAIL);
            }

            @Override
            public void onExitRoomComplete(int result) {
            }

            @Override
            public void onEndpointsUpdateInfo(int eventid, String[] updateList) {
                // Each id gets its own broadcast: camera-on and camera-off events become
                // VIDEO_SHOW and VIDEO_CLOSE, and every other event id becomes MEMBER_CHANGE.
                for (String id : updateList) {
                    if (eventid == AVRoom.EVENT_ID_ENDPOINT_HAS_CAMERA_VIDEO) {
                        broadcast(action("VIDEO_SHOW").putExtra("identifier", id));
                    } else if (eventid == AVRoom.EVENT_ID_ENDPOINT_NO_CAMERA_VIDEO) {
                        broadcast(action("VIDEO_CLOSE").putExtra("identifier", id));
                    } else {
                        broadcast(action("MEMBER_CHANGE").putExtra("identifier", id));
                    }
                }
            }
        });
    }

    public void exitRoom() {
        if (mAVContext != null) {
            mAVContext.exitRoom();
        }
        // Cleared even without a context, so the next room starts with no members, no shown videos
        // and the camera and capture flags off.
        mMemberList.clear();
        mRemoteVideos.clear();
        mIsEnableCamera = mIsEnableExternalCapture = mLocalHasVideo = false;
        mIsInOnOffCamera = mIsInSwitchCamera = mIsInOnOffExternalCapture = false;
        mIsFrontCamera = true;
    }

    private void refreshMembers() {
        mMemberList.clear();
        AVRoom room = mAVContext == null ? null : mAVContext.getRoom();
        if (room != null) {
            for (String id : room.getEndpointList()) {
                mMemberList.add(new MemberInfo(id));
            }
        }
    }

    /** Takes the room's members again; a member who left no longer shows video. */
    public void onMemberChange(String selfIdentifier, String recvIdentifier) {
        refreshMembers();
        // Iterates a copy because setRemoteHasVideo removes from mRemoteVideos, which would
        // otherwise break the iteration.
        for (String id : new ArrayList<>(mRemoteVideos)) {
            boolean present = false;
            for (MemberInfo member : mMemberList) {
                // A member counts as present if any entry matches its identifier.
                present |= member.identifier.equals(id);
            }
            if (!present) {
                // With false, only the removal and the VIDEO_CLOSE_COMPLETE broadcast happen; the
                // source type is not used.
                setRemoteHasVideo(false, id, 0);
            }
        }
    }

    public ArrayList<MemberInfo> getMemberList() {
        // Returns the live list; each refresh clears and refills this same list.
        return mMemberList;
    }

    public AVEndpointControl getAVEndpointControl() {
        return mAVEndpointControl;
    }

    public void setNetType(int netType) {
        mNetType = netType;
    }

    /** The video screen's surface: the renderer shows the video view while there is video and the screen runs. */
    public void onCreate(Context context, View contentView) {
        // refreshVideoView looks up R.id.av_video_glview under this root each time it runs.
        mRootView = contentView;
        mPaused = false;
        refreshVideoView();
        broadcast(action("SURFACE_CREATED"));
    }

    public void onResume() {
        mPaused = false;
        refreshVideoView();
    }

    public void onPause() {
        mPaused = true;
        refreshVideoView();
    }

    public void onDestroy() {
        // Without a root, refreshVideoView does nothing until the next onCreate.
        mRootView = null;
    }

    private void refreshVideoView() {
        View view = mRootView == null ? null : mRootView.findViewById(R.id.av_video_glview);
        if (view != null) {
            // Visible only when the screen is not paused and there is local video or any remote
            // video; INVISIBLE keeps the view's layout space.
            view.setVisibility(!mPaused && (mLocalHasVideo || !mRemoteVideos.isEmpty()) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setSelfId(String identifier) {
        mSelfIdentifier = identifier;
    }

    public void setLocalHasVideo(boolean hasVideo, String identifier) {
        // Only the user's own identifier changes the local flag; other identifiers are ignored.
        if (mSelfIdentifier.equals(identifier)) {
            mLocalHasVideo = hasVideo;
            refreshVideoView();
        }
    }

    /** Shows (after the room answers the view request) or drops a member's video, and reports it done. */
    public void setRemoteHasVideo(boolean hasVideo, String identifier, int videoSrcType) {
        AVRoom room = mAVContext == null ? null : mAVContext.getRoom();
        // With no room, a show request does nothing and nothing is broadcast.
        if (hasVideo && room != null) {
            room.requestView(identifier, new AVRoom.RequestViewCompleteCallback() {
                @Override
                public void OnComplete(String id, int result) {
                    // add returns false for an id already shown, so a repeated successful request
                    // neither refreshes nor broadcasts again. The id reported by the callback is
                    // the one recorded.
                    if (result == AVError.AV_OK && mRemoteVideos.add(id)) {
                        refreshVideoView();
                        broadcast(action("VIDEO_SHOW_COMPLETE").putExtra("identifier", id));
                    }
                }
            });
        } else if (!hasVideo && mRemoteVideos.remove(identifier)) {
            refreshVideoView();
            broadcast(action("VIDEO_CLOSE_COMPLETE").putExtra("identifier", identifier));
        }
    }

    /**
     * Package-private so AVEndpointControl can skip members already shown.
     */
    boolean isRemoteVideoShown(String identifier) {
        return mRemoteVideos.contains(identifier);
    }

    public boolean getIsEnableCamera() {
        return mIsEnableCamera;
    }

    public boolean getIsFrontCamera() {
        return mIsFrontCamera;
    }

    public boolean getIsInOnOffCamera() {
        return mIsInOnOffCamera;
    }

    public boolean getIsInSwitchCamera() {
        return mIsInSwitchCamera;
    }

    public boolean getIsEnableExternalCapture() {
        return mIsEnableExternalCapture;
    }

    public boolean getIsInOnOffExternalCapture() {
        return mIsInOnOffExternalCapture;
    }

    public void setIsInOnOffCamera(boolean isInOnOffCamera) {
        mIsInOnOffCamera = isInOnOffCamera;
    }

    public void setIsInSwitchCamera(boolean isInSwitchCamera) {
        mIsInSwitchCamera = isInSwitchCamera;
    }

    public void setIsOnOffExternalCapture(boolean isOnOffExternalCapture) {
        mIsInOnOffExternalCapture = isOnOffExternalCapture;
    }

    /** Turns the camera on or off; ACTION_ENABLE_CAMERA_COMPLETE follows when 0 is returned. */
    public int toggleEnableCamera() {
        if (mAVContext == null) {
            return AVError.AV_ERR_FAILED;
        }
        // Requests the opposite of the current state. mIsEnableCamera changes only in the callback
        // on AV_OK, to the state the SDK reports.
        int result = mAVContext.getVideoCtrl().enableCamera(!mIsEnableCamera, new AVVideoCtrl.EnableCameraCompleteCallback() {
            @Override
            public void onComplete(boolean enable, int result) {
                mIsInOnOffCamera = false;
                if (result == AVError.AV_OK) {
                    mIsEnableCamera = enable;
                }
                // The broadcast is sent on failure too, carrying the error code.
                broadcast(action("ENABLE_CAMERA_COMPLETE").putExtra("av_error_result", result).putExtra("isEnable", enable));
            }
        });
        // The pending flag is set only when the request was accepted; the callback clears it.
        mIsInOnOffCamera = result == AVError.AV_OK;
        return result;
    }

    /** Switches between the front and back camera; ACTION_SWITCH_CAMERA_COMPLETE follows when 0 is returned. */
    public int toggleSwitchCamera() {
        if (mAVContext == null) {
            return AVError.AV_ERR_FAILED;
        }
        // The target is the other camera. The callback sets mIsFrontCamera from the camera id it
        // receives, so after a failure isFront carries the old state.
        int cameraId = mIsFrontCamera ? AVVideoCtrl.BACK_CAMERA : AVVideoCtrl.FRONT_CAMERA;
        int result = mAVContext.getVideoCtrl().switchCamera(cameraId, new AVVideoCtrl.SwitchCameraCompleteCallback() {
            @Override
            public void onComplete(int cameraId, int result) {
                mIsInSwitchCamera = false;
                if (result == AVError.AV_OK) {
                    mIsFrontCamera = cameraId == AVVideoCtrl.FRONT_CAMERA;
                }
                broadcast(action("SWITCH_CAMERA_COMPLETE").putExtra("av_error_result", result).putExtra("isFront", mIsFrontCamera));
            }
        });
        mIsInSwitchCamera = result == AVError.AV_OK;
        return result;
    }

    /**
     * Unlike toggleEnableCamera, the wanted state is passed in rather than derived.
     */
    public int enableExternalCapture(boolean isEnable) {
        if (mAVContext == null) {
            return AVError.AV_ERR_FAILED;
        }
        int result = mAVContext.getVideoCtrl().enableExternalCapture(isEnable, new AVVideoCtrl.EnableExternalCaptureCompleteCallback() {
            @Override
            public void onComplete(boolean enable, int result) {
                mIsInOnOffExternalCapture = false;
                if (result == AVError.AV_OK) {
                    mIsEnableExternalCapture = enable;
                }
                broadcast(action("ENABLE_EXTERNAL_CAPTURE_COMPLETE").putExtra("av_error_result", result).putExtra("isEnable", enable));
            }
        });
        mIsInOnOffExternalCapture = result == AVError.AV_OK;
        return result;
    }

    /** Has the app receive the other members' frames itself (true) or stop them (false); false when refused. */
    public boolean enableUserRender(boolean enable) {
        if (mAVContext == null) {
            return false;
        }
        // A null callback stops the frames. The installed callback only counts frames into
        // mFramesReceived, and the SDK's answer is returned as is.
        return mAVContext.getVideoCtrl().setRemoteVideoPreviewCallback(!enable ? null : new AVVideoCtrl.RemoteVideoPreviewCallback() {
            @Override
            public void onFrameReceive(String identifier, byte[] data, int width, int height) {
                mFramesReceived++;
            }
        });
    }

    /** Whether the sound goes to the loudspeaker. */
    public boolean getHandfreeChecked() {
        // False when there is no context.
        return mAVContext != null && mAVContext.getAudioCtrl().getAudioOutputMode() == AVAudioCtrl.OUTPUT_MODE_SPEAKER;
    }

    public String getQualityTips() {
        AVRoom room = mAVContext == null ? null : mAVContext.getRoom();
        if (room == null) {
            // Empty when there is no context or no room.
            return "";
        }
        // Appends the net type number, the mic state, the camera state (front, back or off) and
        // the frame count to the room's tips, e.g. "<tips>\nnet 1, mic on, camera front, frames
        // received 120".
        return room.getQualityTips() + "\nnet " + mNetType + ", mic " + (mAVContext.getAudioCtrl().isMicEnabled() ? "on" : "off")
                + ", camera " + (mIsEnableCamera ? (mIsFrontCamera ? "front" : "back") : "off") + ", frames received " + mFramesReceived;
    }
}
