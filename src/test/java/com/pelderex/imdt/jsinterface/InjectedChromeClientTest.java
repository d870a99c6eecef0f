/*
 * Checks the WebChromeClient that ConsultInfoActivity puts on its WebView. Once the page finishes
 * loading, the client loads a script defining window.OCModel. Page calls then reach onJsPrompt as
 * JSON naming the method, its argument types and its arguments. prompt() builds that JSON, calls
 * onJsPrompt directly and parses the answer, a JSON object with code and result, from the
 * JsPromptResult. One screen is followed through injection, stored values, navigation, unmatched
 * calls and destruction.
 */
package com.pelderex.imdt.jsinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelderex.imdt.R;
import com.pelderex.imdt.activity.ConsultInfoActivity;
import com.pelderex.imdt.activity.ConsultInfoActivityTest;
import com.pelderex.imdt.activity.ConsultTypeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InjectedChromeClientTest {

    /** What the injected object sends through prompt() for OCModel.method(args), and the answer it reads. */
    static JSONObject prompt(WebView webView, String method, String types, String args) throws Exception {
        // The result's receiver does nothing; only the string that the client confirms is read
        // back.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///page.html",
                "{\"method\":\"" + method + "\",\"types\":" + types + ",\"args\":" + args + "}", "", result);
        return new JSONObject(result.getStringResult());
    }

    @Test
    public void pageCallsReachOCModelByNameAndTypes() throws Exception {
        ActivityController<ConsultInfoActivity> controller = ConsultInfoActivityTest.open("C1", 5);
        ConsultInfoActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView1);
        WebChromeClient client = shadowOf(webView).getWebChromeClient();

        // injected once the page has loaded, once per page
        client.onProgressChanged(webView, 60);
        // Progress below 100 injects nothing, so the last URL is still the one the activity
        // loaded.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("null"));
        client.onProgressChanged(webView, 100);
        String script = shadowOf(webView).getLastLoadedUrl();
        // The script returns at once when window.OCModel already exists, so running it twice on a
        // page does not redefine the object.
        assertTrue(script.startsWith("javascript:(function(){if(window.OCModel)return;"));
        assertTrue(script.contains("o.gotoPage=") && script.contains("o.setValue=") && script.contains("o.pay="));
        webView.loadUrl("about:blank");
        // A further progress of 100 after loadUrl loads nothing new, so about:blank stays the last
        // URL.
        client.onProgressChanged(webView, 100);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        // setValue: the string overload collapses spaces, the object overload keeps the object
        assertEquals("{\"code\":200,\"result\":true}", prompt(webView, "setValue", "[\"string\",\"string\"]", "[\"a   b\",\"k1\"]").toString());
        prompt(webView, "setValue", "[\"object\",\"string\"]", "[{\"x\":1},\"k2\"]");
        assertEquals("a b", prompt(webView, "getValue", "[\"string\"]", "[\"k1\"]").get("result"));
        // The object overload stored a JSON object, and getValue hands back that object, not a
        // string.
        assertEquals(1, prompt(webView, "getValue", "[\"string\"]", "[\"k2\"]").getJSONObject("result").getInt("x"));
        // acid is answered from the id the screen was opened with, without any setValue.
        assertEquals("C1", prompt(webView, "getValue", "[\"string\"]", "[\"acid\"]").get("result"));

        // gotoPage with three arguments loads the page; with a function it opens the picker and keeps the function
        prompt(webView, "gotoPage", "[\"string\",\"object\"]", "[\"MCWebViewController\",{\"HtmlName\":\"http://pages.example/a.html\"}]");
        assertEquals("http://pages.example/a.html", shadowOf(webView).getLastLoadedUrl());
        // The trailing 7 is the number of the page function. The picker returns result code 0 with
        // no data, and the client then calls function 7 with one null argument.
        prompt(webView, "gotoPage", "[\"string\",\"object\",\"function\"]", "[\"SubjectViewController\",{},7]");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsultTypeActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, 0, null);
        assertEquals("javascript:OCModel.callback(7,[null]);", shadowOf(webView).getLastLoadedUrl());

        // no method of that name and types
        assertEquals(500, prompt(webView, "selectRelation", "[\"number\",\"function\"]", "[1,0]").getInt("code"));
        assertEquals(500, prompt(webView, "noSuchCall", "[]", "[]").getInt("code"));

        // once the screen is gone its page is not called back
        webView.loadUrl("about:blank");
        controller.pause().stop().destroy();
        // After destroy, doJsCall loads nothing, so about:blank stays the last URL.
        OCModel.doJsCall(webView, null);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }
}
