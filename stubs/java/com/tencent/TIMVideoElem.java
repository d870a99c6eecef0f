package com.tencent;

/** Stand-in for the Tencent IM SDK's TIMVideoElem: a video element (video and snapshot files on this device). */
public class TIMVideoElem extends TIMElem {
    private String videoPath;
    private String snapshotPath;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Video;
    }
}
