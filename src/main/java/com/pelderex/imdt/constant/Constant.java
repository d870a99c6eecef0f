package com.pelderex.imdt.constant;

public class Constant {
    /**
     * 网页所在目录：解密后的页面写在应用的外部文件目录 getExternalFilesDir(null)/appViewDoctor/ 下
     * (ConsultInfoActivity 退出时删除其中的临时页面)，WebView 以 file:// 地址加载
     */
    public static final String APPVIEW_PATH = "file:///sdcard/Android/data/com.pelderex.imdt/files/appViewDoctor/";
}
