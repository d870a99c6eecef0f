package com.tencent.avsdk;

import android.content.Context;

import com.tencent.av.sdk.AVContext;
import com.tencent.avsdk.listener.QavControlListener;

import java.util.Arrays;

/**
 * Feeds frames of an external source (a grey I420 picture at about 15 frames a second) into the room until canRun
 * is cleared.
 */
public class ExternalCaptureThread extends Thread {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    public volatile boolean canRun = true;
    private final Context mContext;

    public ExternalCaptureThread(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        while (canRun) {
            AVContext context = ((QavControlListener) mContext.getApplicationContext()).getQavsdkControl().getAVContext();
            if (context != null) {
                context.getVideoCtrl().fillExternalCaptureFrame(frame, WIDTH, HEIGHT);
            }
            try {
                sleep(66);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
