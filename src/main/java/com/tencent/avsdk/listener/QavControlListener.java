package com.tencent.avsdk.listener;

import com.tencent.avsdk.control.QavsdkControl;

/**
 * Implemented by the Application, which holds the one QavsdkControl of the process.
 */
public interface QavControlListener {
    QavsdkControl getQavsdkControl();
}
