/*
 * Receives payment results from the WeChat SDK. The intent that starts or reopens this activity is
 * handed to the SDK, which calls back onResp, where the result code is stored and a title and
 * message are shown. Pressing confirm closes the screen. Only after a successful payment does it
 * also trigger a JavaScript call on the consultation page's WebView.
 */
package com.pelderex.imdt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.pelderex.imdt.R;
import com.pelderex.imdt.activity.ConsultationActivity;
import com.pelderex.imdt.jsinterface.OCModel;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    private IWXAPI api;
    TextView tvTitle,tvContent,tvConfirm;
    /**
     * Starts at -2, so a confirm pressed before any response arrives skips the JavaScript call.
     */
    int responseCode=-2;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        tvTitle=(TextView)findViewById(R.id.tvDialogTitle);
        tvContent=(TextView)findViewById(R.id.tvDialogContent);
        tvConfirm=(TextView)findViewById(R.id.btDialogConfirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if(responseCode==0)
                {
                    OCModel.doJsCall(ConsultationActivity.consultWebView,null);
                }
            }
        });
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent consistent with the intent just passed to
        // the SDK when the running activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
        // Saved for every response type, although the text is updated only for payment responses.
        // An unlisted code leaves the message empty.
        responseCode=resp.errCode;
        // 5 is the WeChat pay command type
        if (resp.getType() == 5) {
            String info="";
            if(resp.errCode==0)
                info="支付成功！";
            else if(resp.errCode==-2)
                info="支付失败！";
            else if(resp.errCode==-1)
                info="支付出错！";
            tvTitle.setText("提示");
            tvContent.setText(info);
        }
    }
}
