// Stand-in for the Tencent AV SDK's AVAudioCtrl (com.tencent.av.sdk), which is not served: the microphone and the
// audio output of a context. Output modes are numbered as AvActivity's toggle sends them (0 the loudspeaker,
// 1 the earpiece); a change is reported to the delegate on the main looper.
package com.tencent.av.sdk;

public class AVAudioCtrl {
    public static final int OUTPUT_MODE_SPEAKER = 0;
    public static final int OUTPUT_MODE_HEADSET = 1;

    public interface Delegate {
        void onOutputModeChange(int outputMode);
    }

    private boolean mMicOn;
    private int mOutputMode = OUTPUT_MODE_SPEAKER;
    private Delegate mDelegate;

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public boolean enableMic(boolean enable) {
        mMicOn = enable;
        return true;
    }

    public boolean isMicEnabled() {
        return mMicOn;
    }

    public boolean setAudioOutputMode(final int outputMode) {
        if (outputMode != OUTPUT_MODE_SPEAKER && outputMode != OUTPUT_MODE_HEADSET) {
            return false;
        }
        mOutputMode = outputMode;
        final Delegate delegate = mDelegate;
        if (delegate != null) {
            AVContext.post(() -> delegate.onOutputModeChange(outputMode));
        }
        return true;
    }

    public int getAudioOutputMode() {
        return mOutputMode;
    }
}
