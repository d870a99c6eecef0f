/*
 * Displays a consultation's details in a WebView and exposes the OCModel bridge to the page's
 * scripts through InjectedChromeClient. The page name comes from AESOperator.decrypt. The
 * "consultInfo" JSON extra supplies ac_id and ac_status, and the status decides whether a chat
 * button that opens ChatActivity for that ac_id is shown. A returning result with request code 0
 * and result code 0 triggers a JS call on the page. onDestroy deletes a temp file under the
 * external files directory.
 */
package com.pelderex.imdt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.qcloud.timchat.ui.ChatActivity;
import com.pelderex.imdt.R;
import com.pelderex.imdt.constant.Constant;
import com.pelderex.imdt.jsinterface.InjectedChromeClient;
import com.pelderex.imdt.jsinterface.OCModel;
import com.pelderex.imdt.util.AESOperator;
import com.pelderex.imdt.view.BackwardTitleBar;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultInfoActivity extends Activity {
    private WebView webView;
    private JSONObject infoObject;
    private String ac_id, usertoken;
    private int sigRequestCount = 0;
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        infoObject = null;
        // status stays 0 if the JSON cannot be read, and 0 falls in the range below that hides
        // chat.
        int status = 0;
        Boolean isChat = true;
        try {
            infoObject = new JSONObject(bundle.getString("consultInfo"));
            Log.i("bundle", infoObject.toString());
            ac_id = infoObject.getString("ac_id");
            Log.i("acid", ac_id);
            OCModel.setValue(webView, ac_id, "ac_id");
            status = infoObject.getInt("ac_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //只有在未结束之前显示聊天标志
        if(status < 3 || status >= 17) {
            isChat = false;
        }
        if(isChat) {
            TextView tvChat = (TextView) findViewById(R.id.tvAdd);
            tvChat.setText("聊天");
            tvChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳往与对方会话的界面
                    Intent intent = new Intent(ConsultInfoActivity.this, ChatActivity.class);
                    intent.putExtra("acid", ac_id);
                    intent.putExtra("isAlertMsg", false);
                    intent.putExtra("isvideo", 0);
                    startActivity(intent);
                }
            });
        }
        webView = (WebView) findViewById(R.id.webView1);
        // Links load inside this same WebView instead of an external browser, and returning true
        // marks the load as handled here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.getSettings().setSavePassword(false);
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings=webView.getSettings();
        //启用js
        webSettings.setJavaScriptEnabled(true);
        //不显示浏览器自带“+”“-”号
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSavePassword(false);
        // The chrome client injects OCModel under the name "OCModel". On each page title it
        // rebuilds the title bar from that title.
        webView.setWebChromeClient(new InjectedChromeClient("OCModel", OCModel.class) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d("ANDROID_LAB", "TITLE=" + title);
                BackwardTitleBar titleBar = new BackwardTitleBar(ConsultInfoActivity.this);
                titleBar.setWebViewTitleBar(ConsultInfoActivity.this.webView, title);
            }
        });
        // If decrypt throws, newFile stays null, and string concatenation then appends the text
        // "null" to APPVIEW_PATH.
        String newFile = null;
        try {
            newFile = AESOperator.decrypt("ptsconsultinfo.html");
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.loadUrl(Constant.APPVIEW_PATH + newFile);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 equals Activity.RESULT_CANCELED. It is also the code ConsultTypeActivity
        // uses for its pick, so both a pick and a plain back press from a child started with code
        // 0 match here.
        if (requestCode == 0 && resultCode == 0) {
            OCModel.doJsCall(webView, null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onDestroy() {
        // Removes the page's "temp" copy. File.delete just returns false if the file is absent.
        File decerFile = new File(getExternalFilesDir(null) + "/appViewDoctor/ptsconsultinfo.htmltemp");
        decerFile.delete();
        super.onDestroy();
    }
}
