/*
 * Integer codes posted as Message.what to report login, friend search and add, group search,
 * creation and invitation, and chat results. IMManager posts IM_FLAG_CHAT_SUCCESS when it starts a
 * chat and reacts to IM_FLAG_LOGIN_SUCCESS. The values must stay distinct because handlers switch
 * on them.
 */
package com.tencent.Manager;

public class IMStatus {
    //登录失败标记
    public static final int IM_FLAG_LOGIN_FAIL = -1;
    //登录成功的标记
    public static final int IM_FLAG_LOGIN_SUCCESS = 0;
    //查询好友成功
    public static final int IM_FLAG_SEARCH_FRIND_SUCCESS = 1;
    //查询好友失败
    public static final int IM_FLAG_SEARCH_FRIND_FAIL = 2;
    //请求添加好友成功
    public static final int IM_FLAG_ADD_FRIND_SUCCESS = 3;
    //请求添加好友失败
    public static final int IM_FLAG_ADD_FRIND_FAIL = 4;
    //查询群聊记录成功
    public static final int IM_FLAG_SEARCH_GROUP_SUCCESS = 5;
    //查询群聊记录失败
    public static final int IM_FLAG_SEARCH_GROUP_FAIL = 6;
    //创建群聊成功
    public static final int IM_FLAG_CREATE_GROUP_SUCCESS = 7;
    //创建群聊失败;
    public static final int IM_FLAG_CREATE_GROUP_FAIL = 8;
    //邀请成员加入群聊成功
    public static final int IM_FLAG_INVITE_GROUP_SUCCESS = 9;
    //邀请成员加入群聊失败
    public static final int IM_FLAG_INVITE_GROUP_FAIL = 10;
    //用户已经在聊天室中
    public static final int IM_FLAG_EXIST_IN_GROUP = 11;
    //聊天请求成功
    public static final int IM_FLAG_CHAT_SUCCESS = 12;
}
