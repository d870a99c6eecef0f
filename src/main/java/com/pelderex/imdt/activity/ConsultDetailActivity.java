/*
 * Shows the consultation detail page through ConsultationActivity.showPage. When a launched screen
 * returns request 0 with result 0, it calls OCModel.doJsCall on that page with no data, and on
 * destroy it deletes the page's temporary file.
 */
package com.pelderex.imdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.pelderex.imdt.jsinterface.OCModel;

import java.io.File;

/**
 * 会诊详情页面
 */
public class ConsultDetailActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = ConsultationActivity.showPage(this, "ptsconsultdetail.html");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 0 is the code DialogActivity sets on confirm; it is also the value of
        // RESULT_CANCELED.
        if (requestCode == 0 && resultCode == 0) {
            OCModel.doJsCall(webView, null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The temporary name is the page name plus "temp", in the appViewDoctor folder of the
        // external files directory.
        File decerFile = new File(getExternalFilesDir(null) + "/appViewDoctor/ptsconsultdetail.htmltemp");
        decerFile.delete();
        super.onDestroy();
    }
}
