/*
 * Shows the activity_main layout; this class adds no other logic.
 */
package com.pelderex.imdt.activity;

import android.app.Activity;
import android.os.Bundle;

import com.pelderex.imdt.R;

/**
 * 主界面：显示消息列表（MsgFragment）
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
