// Stand-in for the Tencent AV SDK's AVError (com.tencent.av.sdk), which is not served: the result codes the stand-in answers.
package com.tencent.av.sdk;

public class AVError {
    public static final int AV_OK = 0;
    public static final int AV_ERR_FAILED = 1;
    public static final int AV_ERR_INVALID_ARGUMENT = 1004;
    public static final int AV_ERR_NOT_IN_ROOM = 1101;
}
