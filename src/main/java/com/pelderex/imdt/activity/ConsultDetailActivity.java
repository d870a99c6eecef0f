package com.pelderex.imdt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelderex.imdt.R;
import com.pelderex.imdt.constant.Constant;
import com.pelderex.imdt.jsinterface.InjectedChromeClient;
import com.pelderex.imdt.jsinterface.OCModel;
import com.pelderex.imdt.util.AESOperator;
import com.pelderex.imdt.view.BackwardTitleBar;

import java.io.File;

/**
 * 会诊详情页面
 */
public class ConsultDetailActivity extends Activity {
    private WebView webView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.getSettings().setSavePassword(false);
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        //启用js
        webSettings.setJavaScriptEnabled(true);
        //不显示浏览器自带“+”“-”号
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSavePassword(false);
        webView.setWebChromeClient(new InjectedChromeClient("OCModel", OCModel.class) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                BackwardTitleBar titleBar = new BackwardTitleBar(ConsultDetailActivity.this);
                titleBar.setWebViewTitleBar(webView, title);
            }
        });
        String newFile = null;
        try {
            newFile = AESOperator.decrypt("ptsconsultdetail.html");
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.loadUrl(Constant.APPVIEW_PATH + newFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == 0) {
            OCModel.doJsCall(webView, null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        File decerFile = new File(getExternalFilesDir(null) + "/appViewDoctor/ptsconsultdetail.htmltemp");
        decerFile.delete();
        super.onDestroy();
    }
}
