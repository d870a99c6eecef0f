/*
 * Sends video-call signalling over Tencent IM (TIM). It builds a JSON payload with MessageModel
 * and sends it as a custom element, either one-to-one to otherId or to the group acid.
 * startChatAction leads to enterChat, which posts IM_FLAG_CHAT_SUCCESS to the caller's handler and
 * then sends a "call" invite. sendHangUpMessage chooses its conversation by otherId. Each send
 * method stores the chosen conversation in a shared field that sendMsgContent then uses, so the
 * conversation must be set right before the send.
 */
package com.tencent.Manager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.TIMCallBack;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMUser;
import com.tencent.TIMValueCallBack;
import com.tencent.qcloud.presentation.event.MessageEvent;

public class IMManager {

    private final int MAX_PAGE_NUM = 20;
    private static IMManager imManager;
    private String userSign;
    private String userId;
    private String userName;
    private String otherId;
    private String otherName;
    private final static String TAG = "IMManager";
    String flag;
    String sender;
    int chatId;
    private Context context;
    private String roomId;
    private String acid;
    private String MIPUSH_APPID = "YOUR_MIPUSH_APPID";
    private String MIPUSH_APPKEY = "YOUR_MIPUSH_APPKEY";
    private int mLoadMsgNum = 20;
    TIMUser user;
    private Handler handler;
    Handler videoHandler;

    public static IMManager getInstance(Context context, final String userSign, final String userId, final String userName, final String otherId, final String otherName, final String roomId, final String acid, Handler handler) {
        // Returns a new object on every call; the static imManager field is not set here.
        return new IMManager(context, userSign, userId, userName, otherId, otherName, roomId, acid, handler);
    }

    private IMManager(Context context, final String userSign, final String userId, final String userName, final String otherId, final String otherName, final String roomId, final String acid, Handler handler) {
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // Looper thread such as the main thread; this handler calls enterChat only for
        // IM_FLAG_LOGIN_SUCCESS.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg != null) {
                    Log.v(TAG, "" + msg.what);
                    switch (msg.what) {
                        case IMStatus.IM_FLAG_LOGIN_SUCCESS:
                            enterChat();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        this.context = context;
        this.userSign = userSign;
        this.userId = userId;
        this.userName = userName;
        this.otherId = otherId;
        this.otherName = otherName;
        this.roomId = roomId;
        this.acid = acid;
        this.videoHandler = handler;
        init();
    }

    private void init() {
    }

    public void startChatAction() {
        Log.v(TAG, "startChatAction------>");
        // startChatAction calls enterChat directly, so IM login must already be done.
        enterChat();
    }

    public void login() {

    }

    private void setOfflinePush() {
    }

    public void logout() {
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "logout imserver failed. code: " + i + " errmsg: " + s);
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "logout succ");
            }
        });
    }

    private void enterChat() {
        Log.v(TAG, "enterChat------>");
        // The handler is notified before the send, so it hears of success even if the send fails
        // later.
        sendIMMessage(IMStatus.IM_FLAG_CHAT_SUCCESS);
        String flag = "call";
        // Integer.parseInt throws NumberFormatException unless roomId is numeric text, for example
        // "1234" becomes 1234 while "abc" throws.
        MessageModel messageModel = new MessageModel(userId, userName, otherId, otherName, flag, Integer.parseInt(roomId), String.valueOf(System.currentTimeMillis()), acid, "4");
        String text = messageModel.getMessageJson();
        // When both otherId and otherName are empty the invite goes to the group acid, otherwise
        // it goes one-to-one to otherId; otherId must not be null.
        if (otherId.equals("") && otherName.equals("")) {
            sendGroupVideoMessage(text);
        } else {
            sendCustomMessage(text);
        }
    }


    private TIMConversation conversation;

    public void sendCustomMessage(String msgInfo) {
        // The conversation is stored in the shared field that sendMsgContent sends through.
        conversation = TIMManager.getInstance().getConversation(
                TIMConversationType.C2C,    //会话类型：单聊
                otherId);                //会话对方用户帐号

        //构造一条消息
        TIMMessage msg = new TIMMessage();
        //添加消息内容
        TIMCustomElem elem = new TIMCustomElem();
        // getBytes uses the platform default charset, UTF-8 on Android; the ext "call" tags the
        // element as an invite, and desc is userName followed by Chinese text meaning "invites you
        // to a video call".
        elem.setData(msgInfo.getBytes());
        elem.setExt("call".getBytes());
        elem.setDesc(userName + "邀请你视频通话");

        // addElement returns 0 on success; any other value is logged and the message is dropped.
        int iRet = msg.addElement(elem);
        if (iRet != 0) {
            Log.d(TAG, "add element error:" + iRet);
        } else {
            sendMsgContent(msg);
        }
    }

    public void sendGroupVideoMessage(String msgInfo) {
        // Same build as sendCustomMessage, but the conversation is the group identified by acid.
        conversation = TIMManager.getInstance().getConversation(
                TIMConversationType.Group,    //会话类型：群聊
                acid);                //群组ID

        //构造一条消息
        TIMMessage msg = new TIMMessage();
        //添加消息内容
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(msgInfo.getBytes());
        elem.setExt("call".getBytes());
        elem.setDesc(userName + "邀请你视频通话");

        int iRet = msg.addElement(elem);
        if (iRet != 0) {
            Log.d(TAG, "add element error:" + iRet);
        } else {
            sendMsgContent(msg);
        }
    }

    public void sendHangUpMessage(String msgInfo) {
        // Only otherId is checked here, while enterChat needs both otherId and otherName empty
        // before it picks the group.
        if (otherId.equals("")) {
            conversation = TIMManager.getInstance().getConversation(
                    TIMConversationType.Group,    //会话类型：群聊
                    acid);                //群组ID
        } else {
            conversation = TIMManager.getInstance().getConversation(
                    TIMConversationType.C2C,    //会话类型：单聊
                    otherId);
        }
        //构造一条消息
        TIMMessage msg = new TIMMessage();
        //添加消息内容
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(msgInfo.getBytes());
        // No ext is set and desc is empty, unlike the invite elements.
        elem.setDesc("");

        int iRet = msg.addElement(elem);
        if (iRet != 0) {
            Log.d(TAG, "add element error:" + iRet);
        } else {
            sendMsgContent(msg);
        }
    }


    private void sendMsgContent(final TIMMessage msg) {
        Log.d(TAG, "ready send  msg");
        // If there is no network, only a toast is shown and the message is never sent.
        if (CommonHelper.GetNetWorkStatus(context)) {
            conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {//发送消息回调
                @Override
                public void onError(int code, String desc) {//发送消息失败
                    //错误码code和错误描述desc，可用于定位请求失败原因
                    if (code == 85) {
                        desc = "消息太长";
                    } else if (code == 6011) {
                        desc = "对方账号不存在或未登陆过！";
                    }
                    Log.e(TAG, "send message failed. code: " + code + " errmsg: " + desc);
                    // The toast asks the user to leave the room and request again.
                    Toast.makeText(context, "发送消息失败，请重新退出房间，发起请求", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(TIMMessage msg) {//发送消息成功
                    MessageEvent.getInstance().onNewMessage(null);
                    Log.e(TAG, "Send text Msg ok");

                }
            });
            // The message goes to MessageEvent right away, before the send result arrives; on
            // success a null notification follows.
            MessageEvent.getInstance().onNewMessage(msg);
        } else {
            Toast.makeText(context, "网络不可用，请检查网络设置!", Toast.LENGTH_LONG).show();
        }

    }

    private boolean isTopActivity() {
        boolean isTop = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads the top activity of the foremost task and matches it by a substring of its class
        // name.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        if (cn.getClassName().contains("CallVideoActivity")) {
            isTop = true;
        }
        Log.d(TAG, "is Top Activity:" + isTop);
        return isTop;
    }

    private boolean isATopActivity() {
        boolean isTop = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        if (cn.getClassName().contains("AvActivity")) {
            isTop = true;
        }
        Log.d(TAG, "is Top Activity:" + isTop);
        return isTop;
    }


    public void SetMessageListener() {

    }

    public void RemoveMessageListener() {

    }

    private void sendIMMessage(int msg_status) {
        Message msg = Message.obtain();
        msg.what = msg_status;
        // videoHandler is the handler passed in by the caller and must not be null.
        videoHandler.sendMessage(msg);
    }
}
