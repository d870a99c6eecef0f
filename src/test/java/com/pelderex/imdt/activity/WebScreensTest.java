/*
 * Drives the web-based screens through their JavaScript bridge. call passes a JSON method, types
 * and args message to the WebChromeClient's onJsPrompt, and the screen's answer is read back as
 * the last loaded URL, a javascript: callback carrying the function id. answer runs a screen that
 * was started for a result, lets a lambda act on it, asserts that it finished and hands its result
 * back, so one test can cover a whole round trip from page to native picker to callback. The tests
 * cover confirm dialogs, the start-consult flow through the disclaimer, subject and expert pickers
 * and pay, and the detail screen.
 */
package com.pelderex.imdt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;
import com.pelderex.imdt.constant.Constant;
import com.pelderex.imdt.entity.ConsultTypeEntity;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /** The page calls OCModel.method(args) through the injected object's prompt. */
    static void call(WebView webView, String method, String types, String args) {
        // Function arguments travel as numeric ids, which the screen later names in
        // OCModel.callback; the result's listener ignores confirmation.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///page.html",
                "{\"method\":\"" + method + "\",\"types\":" + types + ",\"args\":" + args + "}", "", new JsPromptResult(r -> { }));
    }

    static String lastUrl(Activity activity) {
        // Every screen here shares the webView1 id, so one helper reads the last URL for all of
        // them.
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** Runs the screen that the caller started for a result and hands its answer back. */
    static <T extends Activity> void answer(Activity caller, Class<T> cls, IntentForResult started, Consumer<T> act) {
        // Built from the recorded intent, so the screen gets exactly the extras its caller sent.
        T screen = Robolectric.buildActivity(cls, started.intent).setup().get();
        act.accept(screen);
        assertTrue(screen.isFinishing());
        // receiveResult looks up the started intent to find the request code, which routes the
        // answer to the caller's onActivityResult.
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Wraps the checked InterruptedException so waitFor can be used inside Consumer lambdas, which
     * cannot throw it.
     */
    static void waitFor(BooleanSupplier condition) {
        try {
            TestSupport.waitUntil(condition);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void alertConfirmCallsThePageBackCancelDoesNot() throws Exception {
        ConsultInfoActivity info = Robolectric.buildActivity(ConsultInfoActivity.class, new Intent()
                .putExtra("consultInfo", "{\"ac_id\":\"A1\",\"ac_status\":5}")).setup().get();
        WebView webView = (WebView) info.findViewById(R.id.webView1);
        // Loading about:blank before each round resets the last URL, so a round that makes no
        // callback leaves about:blank.
        for (int button : new int[]{R.id.btDialogCancel, 0, R.id.btDialogConfirm}) { // 0: 返回键
            webView.loadUrl("about:blank");
            call(webView, "alert", "[\"string\",\"string\",\"function\",\"function\"]", "[\"提示\",\"确定取消会诊?\",1,2]");
            answer(info, DialogActivity.class, shadowOf(info).getNextStartedActivityForResult(), d -> {
                assertEquals("确定取消会诊?", ((TextView) d.findViewById(R.id.tvDialogContent)).getText().toString());
                assertEquals(View.VISIBLE, d.findViewById(R.id.btDialogCancel).getVisibility());
                if (button == 0) {
                    d.onBackPressed();
                } else {
                    d.findViewById(button).performClick();
                }
            });
            // Only confirm calls back, to function id 2 with [null]; cancel and the back key call
            // neither id.
            assertEquals(button == R.id.btDialogConfirm ? "javascript:OCModel.callback(2,[null]);" : "about:blank", lastUrl(info));
        }
        call(webView, "OCAlert", "[\"string\",\"string\"]", "[\"提示\",\"已提交\"]"); // 只是提示：没有取消
        // OCAlert starts the dialog without asking for a result, so it is read with
        // getNextStartedActivity and shows no cancel button.
        DialogActivity note = Robolectric.buildActivity(DialogActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        assertEquals("提示", ((TextView) note.findViewById(R.id.tvDialogTitle)).getText().toString());
        assertEquals(View.GONE, note.findViewById(R.id.btDialogCancel).getVisibility());
    }

    @Test
    public void startConsultReachesTheConsultationWhosePickersAnswerThePage() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("13800000001");
        ConsultInfoActivity info = Robolectric.buildActivity(ConsultInfoActivity.class, new Intent()
                .putExtra("consultInfo", "{\"ac_id\":\"A1\",\"ac_status\":1}")).setup().get();
        call((WebView) info.findViewById(R.id.webView1), "startConsult", "[]", "[]");
        Intent disclaimerIntent = shadowOf(info).getNextStartedActivity();
        DisclaimerActivity disagree = Robolectric.buildActivity(DisclaimerActivity.class, disclaimerIntent).setup().get();
        // Disagreeing finishes and starts nothing; the same intent is then used to build a fresh
        // disclaimer that agrees.
        disagree.findViewById(R.id.tvDisgree).performClick();
        assertTrue(disagree.isFinishing());
        assertNull(shadowOf(disagree).getNextStartedActivity());
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, disclaimerIntent).setup().get();
        disclaimer.findViewById(R.id.tvAgree).performClick();
        assertTrue(disclaimer.isFinishing());

        ConsultationActivity consult = Robolectric.buildActivity(ConsultationActivity.class, shadowOf(disclaimer).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) consult.findViewById(R.id.webView1);
        // The consultation screen publishes its web view in a static field.
        assertSame(webView, ConsultationActivity.consultWebView);
        // The loaded URL is the app view path followed by the literal text null.
        assertEquals(Constant.APPVIEW_PATH + "null", lastUrl(consult)); // 页面不解密

        // gotoPage with SubjectViewController opens the subject picker for a result; 3 is the
        // callback id.
        call(webView, "gotoPage", "[\"string\",\"object\",\"function\"]", "[\"SubjectViewController\",{},3]");
        ConsultTypeEntity[] dept = new ConsultTypeEntity[1];
        answer(consult, ConsultTypeActivity.class, shadowOf(consult).getNextStartedActivityForResult(), t -> {
            ListView list = (ListView) t.findViewById(R.id.country_lvcountry);
            waitFor(() -> list.getAdapter() != null);
            dept[0] = (ConsultTypeEntity) list.getAdapter().getItem(0);
            list.performItemClick(null, 0, 0);
        });
        // The picked subject comes back as a name and code object in callback 3.
        assertEquals("javascript:OCModel.callback(3,[{\"name\":\"" + dept[0].getName() + "\",\"code\":\"" + dept[0].getCode() + "\"}]);", lastUrl(consult));

        call(webView, "gotoPage", "[\"string\",\"object\",\"function\"]", "[\"ExpertLibraryViewController\",{},4]");
        IntentForResult expertPick = shadowOf(consult).getNextStartedActivityForResult();
        String before = lastUrl(consult);
        // Going back without a choice must not call back, so the URL stays the same; the same
        // started intent is reused for the second try.
        answer(consult, ExpertSelectActivity.class, expertPick, Activity::onBackPressed); // 未选择：不回调
        assertEquals(before, lastUrl(consult));
        answer(consult, ExpertSelectActivity.class, expertPick, e -> {
            ListView list = (ListView) e.findViewById(R.id.list);
            waitFor(() -> list.getAdapter() != null);
            // Builds the row view straight from the adapter so that its name and hospital can be
            // read without waiting for layout.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("刘芳", ((TextView) row.findViewById(R.id.tvExpertName)).getText().toString());
            assertEquals("中心医院", ((TextView) row.findViewById(R.id.tvExpertHospital)).getText().toString());
            list.performItemClick(row, 1, 1);
        });
        String url = lastUrl(consult);
        assertTrue(url, url.startsWith("javascript:OCModel.callback(4,[{"));
        // The expert JSON is cut out from the first '{' to the last '}' of the callback URL.
        JSONObject expert = new JSONObject(url.substring(url.indexOf('{'), url.lastIndexOf('}') + 1));
        assertEquals("e02", expert.getString("code"));
        assertEquals("副主任医师", expert.getString("title"));

        call(webView, "pay", "[\"string\",\"function\"]", "[\"4\",5]"); // 免支付只在会诊申请页完成
        // pay calls back to id 5 at once with empty arguments.
        assertEquals("javascript:OCModel.callback(5,[]);", lastUrl(consult));
    }

    @Test
    public void detailOpensReportsLikeConsultInfoAndAnswersDialogs() throws Exception {
        ConsultDetailActivity detail = Robolectric.buildActivity(ConsultDetailActivity.class).setup().get();
        WebView webView = (WebView) detail.findViewById(R.id.webView1);
        // A page title reported by the web view appears in the screen header.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "会诊详情");
        assertEquals("会诊详情", ((TextView) detail.findViewById(R.id.backwardTitle)).getText().toString());
        call(webView, "gotoPage", "[\"string\",\"object\",\"function\"]",
                "[\"MyReportViewController\",{\"Sid\":\"s3001\",\"Acid\":\"A9\",\"Addtype\":1,\"Status\":\"6\"},1]");
        // The gotoPage parameters become report extras: Addtype 1 becomes viewType 1 and Status
        // becomes status.
        Intent report = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, report.getIntExtra("viewType", 0));
        assertEquals("6", report.getStringExtra("status"));
        // An alert with an empty title still opens the dialog, and confirm calls back to id 2.
        call(webView, "alert", "[\"string\",\"string\",\"function\",\"function\"]", "[\"\",\"确定?\",1,2]");
        answer(detail, DialogActivity.class, shadowOf(detail).getNextStartedActivityForResult(), d -> d.findViewById(R.id.btDialogConfirm).performClick());
        assertEquals("javascript:OCModel.callback(2,[null]);", lastUrl(detail));
    }
}
