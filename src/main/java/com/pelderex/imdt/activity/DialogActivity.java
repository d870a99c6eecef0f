/*
 * Shows a title and message taken from the launching Intent, with a confirm button and an optional
 * cancel button. It reports the choice through the result code: 0 for confirm, 1 for cancel or the
 * back key.
 */
package com.pelderex.imdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelderex.imdt.R;

/**
 * 提示框：确定返回0，调用方据此回调页面；取消(或返回键)返回1
 */
public class DialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tvDialogTitle)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.tvDialogContent)).setText(intent.getStringExtra("content"));
        // 未点确定就关闭时不是0 (RESULT_CANCELED 等于0)
        setResult(1);
        findViewById(R.id.btDialogConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is the result code that ConsultationActivity and ConsultDetailActivity check,
                // together with request code 0.
                setResult(0);
                finish();
            }
        });
        View btCancel = findViewById(R.id.btDialogCancel);
        // The cancel button shows only when isAlert is true. The default false hides it, which
        // leaves confirm or the back key, and the back key keeps result 1.
        btCancel.setVisibility(intent.getBooleanExtra("isAlert", false) ? View.VISIBLE : View.GONE);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
