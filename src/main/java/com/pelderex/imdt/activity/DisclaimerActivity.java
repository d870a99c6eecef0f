/*
 * Loads the decrypted disclaimer page into a WebView and offers two choices. Agree starts
 * ConsultationActivity and finishes this screen, while disagree only finishes it. Either way the
 * disclaimer leaves the back stack, so pressing back in the consultation screen does not return
 * here.
 */
package com.pelderex.imdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.pelderex.imdt.R;
import com.pelderex.imdt.constant.Constant;
import com.pelderex.imdt.util.AESOperator;

/**
 * 会诊申请前的免责声明：同意进入会诊申请，不同意关闭
 */
public class DisclaimerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout_text_title);
        WebView webView = (WebView) findViewById(R.id.webView2);
        String newFile = null;
        try {
            // Uses the same decrypt-then-load step as showPage but changes no WebView settings. If
            // decrypt throws, the URL ends in the text "null".
            newFile = AESOperator.decrypt("disclaimer.html");
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.loadUrl(Constant.APPVIEW_PATH + newFile);
        findViewById(R.id.tvAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DisclaimerActivity.this, ConsultationActivity.class));
                finish();
            }
        });
        findViewById(R.id.tvDisgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
