/*
 * Hosts the consultation application web page and provides showPage, the WebView setup that
 * ConsultDetailActivity also uses. showPage sets the layout, keeps every link inside the same
 * WebView, enables JavaScript and DOM storage, injects OCModel under the name "OCModel", mirrors
 * the page title into a BackwardTitleBar and loads the decrypted page file. Picker results come
 * back through onActivityResult, are turned into JSON and are passed to OCModel.doJsCall. The
 * static consultWebView lets another screen reach the live page, and it is cleared on destroy only
 * while it still points to this activity's WebView.
 */
package com.pelderex.imdt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会诊申请页面
 */
public class ConsultationActivity extends Activity {
    // 支付结果页(WXPayEntryActivity)回调页面时使用
    public static WebView consultWebView;
    /**
     * The WebView returned by showPage; onActivityResult sends picker results back into it.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = showPage(this, "ptsconsultation.html");
        // Assigned after showPage so the static refers to the view already loading the page; a
        // newer instance overwrites it.
        consultWebView = webView;
    }

    /**
     * 会诊网页界面：webview_layout，注入OCModel，标题栏随页面标题，载入解密后的页面(ConsultDetailActivity 同用)
     */
    @SuppressLint("SetJavaScriptEnabled")
    static WebView showPage(final Activity activity, String page) {
        activity.setContentView(R.layout.webview_layout);
        final WebView webView = (WebView) activity.findViewById(R.id.webView1);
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
                // Each time the page reports a title, a new BackwardTitleBar is built for the
                // activity and given the WebView and that title.
                BackwardTitleBar titleBar = new BackwardTitleBar(activity);
                titleBar.setWebViewTitleBar(webView, title);
            }
        });
        String newFile = null;
        try {
            // The decrypted name is appended to APPVIEW_PATH. If decrypt throws, newFile stays
            // null and the concatenated URL ends in the text "null".
            newFile = AESOperator.decrypt(page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.loadUrl(Constant.APPVIEW_PATH + newFile);
        return webView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == 0) {
            JSONObject result = null;
            try {
                // 学科选择返回 {名称, 编号}，专家选择返回专家的JSON；提示框确定不带数据
                Object picked = data != null && data.hasExtra("result") ? data.getExtras().get("result") : null;
                if (picked instanceof String[]) {
                    String[] arr = (String[]) picked;
                    // A two-item array such as {"Cardiology", "12"} becomes
                    // {"name":"Cardiology","code":"12"}, so the array needs at least two items.
                    result = new JSONObject().put("name", arr[0]).put("code", arr[1]);
                } else if (picked != null) {
                    // Any other non-null value is cast to String and parsed as a JSON object,
                    // which matches the JSON string that ExpertSelectActivity returns.
                    result = new JSONObject((String) picked);
                }
            } catch (JSONException e) {
                Log.e("result", "bad picker result", e);
            }
            // Runs even when there was no data or parsing failed, in which case result is null.
            OCModel.doJsCall(webView, result);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        File decerFile = new File(getExternalFilesDir(null) + "/appViewDoctor/ptsconsultation.htmltemp");
        decerFile.delete();
        // The identity check stops this instance from clearing a reference that a newer
        // ConsultationActivity has already set.
        if (consultWebView == webView) {
            consultWebView = null;
        }
        super.onDestroy();
    }
}
