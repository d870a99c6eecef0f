/*
 * Static entry point that builds a new IMManager with the user, peer, room, group and
 * status-handler details, keeps it in a static field, and starts sending the call invite.
 */
package com.tencent.Manager;

import android.content.Context;
import android.os.Handler;

public class IMHelper {

    private static IMManager imManager;
    public static final String TAG = IMHelper.class.getSimpleName();

    public static void loginImServer(Context context, final String userSign, final String userId, final String userName, final String otherId, final String otherName, final String roomId, final String acid, Handler handler) {
        imManager = IMManager.getInstance(context, userSign, userId, userName, otherId, otherName, roomId, acid, handler);
        imManager.startChatAction();
    }
}
