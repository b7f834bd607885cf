/*
 * Builds the chat server's endpoint URLs by appending fixed paths to the base server address taken
 * from Config.
 */
package com.ixriza.im.chat.net.api;

import com.ixriza.im.chat.Config;

public class ApiConstants {
    /**
     * Reads Config on every call, so callers that use it directly always get the current server.
     */
    public static String getBaseUrl() {
        return Config.getHttpServer();
    }

    // API版本号
    public static final String API_VERSION = "1.6";

    // im auth
    public static final String API_IMAUTH = getBaseUrl() + "app/sys/auth";

    // 个人信息接口
    public static final String API_GETUSERINFO =  getBaseUrl() + "app/getUserInfo";

    // 举报单个用户
    public static final String API_REPORT = getBaseUrl() + "app/user/report";

    // 聊天消息翻译api
    public static final String API_TRANSLATE = getBaseUrl() + "app/msg/translate";

    //app配置信息
    public static final String API_GETCONFIG = getBaseUrl() + "app/sys/getConfig";

    // 用户设置
    public static final String API_UPDATE_USER_SETTING = getBaseUrl() + "app/user/setting";

    //获取GDPR用户列表
    public static final String API_GET_GDPR_USER_LIST = getBaseUrl() + "app/user/getGdprList";

    //获取服务端时间
    public static final String API_GET_TIME = getBaseUrl() + "app/sys/getTime";

    // 黑名单相关
    public static final String API_BLACKLIST = getBaseUrl() + "app/user/blacklist";
    /**
     * Blacklist listing and blocking a single user use two separate paths.
     */
    public static final String API_BALCKUSER = getBaseUrl() + "app/user/block";

    //群成员禁言状态信息
    public static final String API_GETMUTESTATUS = getBaseUrl() + "app/user/getMuteStatus";

    // 语言频道
    public static final String API_GET_CHANNEL = getBaseUrl() + "app/channel/get";
    /**
     * The channel get, list and change endpoints share the app/channel/ prefix.
     */
    public static final String API_CHANNEL_LIST = getBaseUrl() + "app/channel/list";
    public static final String API_CHANGE_CHANNEL = getBaseUrl() + "app/channel/change";

    //动态路由
    public static final String API_GETROUTES = getBaseUrl() + "app/sys/route";
}
