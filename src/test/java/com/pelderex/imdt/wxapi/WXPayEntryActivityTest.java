/*
 * Drives a payment from a consultation page through to its result screen. The page's web view asks
 * OCModel to pay, and the intent that call starts is replayed into WXPayEntryActivity. The test
 * then checks the result dialog's text and what the dialog's confirm button loads back into the
 * web view. The first entry activity shows the unpaid result, and its confirm only finishes the
 * activity. The second is fed an error and then errCode 0, and only after that success does
 * confirm load the JavaScript callback for id 6.
 */
package com.pelderex.imdt.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;
import com.pelderex.imdt.activity.ConsultationActivity;
import com.pelderex.imdt.jsinterface.JsCallback;
import com.pelderex.imdt.jsinterface.OCModel;
import com.tencent.mm.sdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    /**
     * Reads the text shown by the view with this id; the cast fails if the id names a view that is
     * not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a response that carries only an error code, so onResp can be driven directly with
     * each outcome.
     */
    private static PayResp resp(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void weChatPayShowsItsResultAndOnlyPaidCallsThePageBack() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("13800000001");
        ConsultationActivity consult = Robolectric.buildActivity(ConsultationActivity.class).setup().get();
        WebView webView = ConsultationActivity.consultWebView;
        OCModel.setValue(webView, "5001", "ac_id");
        // The callback id 6 given here is the id the success path later echoes back in
        // OCModel.callback(6,[null]).
        OCModel.pay(webView, "1", new JsCallback(webView, "OCModel", 6));
        // Pay starts the next activity asynchronously, so reading it before this wait would return
        // null.
        TestSupport.waitUntil(() -> shadowOf(consult).peekNextStartedActivity() != null);
        Intent weChat = shadowOf(consult).getNextStartedActivity();

        // the WeChat stand-in answers unpaid
        WXPayEntryActivity unpaid = Robolectric.buildActivity(WXPayEntryActivity.class, weChat).setup().get();
        assertEquals("提示", text(unpaid, R.id.tvDialogTitle));
        assertEquals("支付失败！", text(unpaid, R.id.tvDialogContent));
        // Loading a marker URL first shows that confirming a failed payment loads nothing into the
        // page.
        webView.loadUrl("about:blank");
        unpaid.findViewById(R.id.btDialogConfirm).performClick();
        assertTrue(unpaid.isFinishing());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        // WeChat answering an error, then paid (as only a test may make it)
        WXPayEntryActivity paid = Robolectric.buildActivity(WXPayEntryActivity.class, weChat).setup().get();
        paid.onResp(resp(-1));
        assertEquals("支付出错！", text(paid, R.id.tvDialogContent));
        paid.onResp(resp(0));
        assertEquals("支付成功！", text(paid, R.id.tvDialogContent));
        paid.findViewById(R.id.btDialogConfirm).performClick();
        assertTrue(paid.isFinishing());
        assertEquals("javascript:OCModel.callback(6,[null]);", shadowOf(webView).getLastLoadedUrl());
    }
}
