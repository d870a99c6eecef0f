package com.tencent.avsdk.control;

import com.tencent.avsdk.MultiVideoMembersControlUI;

/**
 * The room's other members as seen by the user: a tap on a member shows that member's camera video, when it is on
 * and not shown yet.
 */
public class AVEndpointControl {
    private final MultiVideoMembersControlUI.MultiVideoMembersClickListener mMembersOnClickListener;

    AVEndpointControl(final QavsdkControl control) {
        mMembersOnClickListener = new MultiVideoMembersControlUI.MultiVideoMembersClickListener() {
            @Override
            public void onMembersClick(String identifier, int videoSrcType) {
                if (identifier != null && !control.isRemoteVideoShown(identifier)) {
                    control.setRemoteHasVideo(true, identifier, videoSrcType);
                }
            }
        };
    }

    public MultiVideoMembersControlUI.MultiVideoMembersClickListener getMembersOnClickListener() {
        return mMembersOnClickListener;
    }
}
