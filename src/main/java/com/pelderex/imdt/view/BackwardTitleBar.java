/*
 * Wires up a shared title bar inside a host Activity. Each setter writes the title text and
 * replaces the back button's click listener. One setter backs out of the Activity; the other walks
 * back through WebView history first and leaves the Activity only after that.
 */
package com.pelderex.imdt.view;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelderex.imdt.R;

public class BackwardTitleBar {
    Activity mActivity;
    ImageButton btBackward;
    public BackwardTitleBar(Activity mActivity) {
        this.mActivity=mActivity;
        btBackward=(ImageButton)mActivity.findViewById(R.id.btBackward);
    }
    public void setTitleBar(String title){
        TextView tvTitle=(TextView)mActivity.findViewById(R.id.backwardTitle);
        tvTitle.setText(title);
        btBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });
    }
    /**
     * Back goes back one WebView history entry while any remain. Only when that history is empty
     * does it leave the Activity. Calling either setter again replaces this listener.
     */
    public void setWebViewTitleBar(final WebView webView,String title){
        TextView tvTitle=(TextView)mActivity.findViewById(R.id.backwardTitle);
        tvTitle.setText(title);
        btBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView.canGoBack())
                    webView.goBack();
                else
                    mActivity.onBackPressed();
            }
        });
    }
}
