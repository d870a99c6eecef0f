// Stand-in for Tencent's TLS SDK TLSConfiguration (com.tencent.tls), which is not served: the account settings that
// ViedoManager gives before the AV login; QavsdkControl passes the app id and account type to the AV stand-in.
package com.tencent.tls;

public class TLSConfiguration {
    private static long sdkAppid;
    private static int accountType;
    private static int timeout;

    public static void setSdkAppid(long appid) {
        sdkAppid = appid;
    }

    public static void setAccountType(int type) {
        accountType = type;
    }

    public static void setTimeout(int millis) {
        timeout = millis;
    }

    public static long getSdkAppid() {
        return sdkAppid;
    }

    public static int getAccountType() {
        return accountType;
    }
}
