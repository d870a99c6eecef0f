/*
 * Calls OCModel's static methods directly, as the page would through the injected object, on a
 * ConsultInfoActivity opened by ConsultInfoActivityTest.open. fn(i) stands for the page function
 * numbered i. OCModel answers by loading javascript:OCModel.callback(i,[...]) into the WebView,
 * and answered(i) waits for that URL and parses its arguments. Side effects are checked through
 * toasts, started intents and Robolectric's latest dialog. picker() reads and drives the wheel
 * dialogs that the select methods open. Tests that post requests start the server through
 * TestSupport first, and most of them also sign in.
 */
package com.pelderex.imdt.jsinterface;

import static com.pelderex.imdt.jsinterface.InjectedChromeClientTest.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.NumberPicker;

import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;
import com.pelderex.imdt.activity.ConsultInfoActivity;
import com.pelderex.imdt.activity.ConsultInfoActivityTest;
import com.pelderex.imdt.activity.ReportActivity;
import com.pelderex.imdt.util.AreaDataBase;
import com.pelderex.imdt.wxapi.WXPayEntryActivity;
import com.pelderex.stub.ConsultServer;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's calls of OCModel, grouped by purpose, on the consult info screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OCModelTest {
    private ConsultInfoActivity activity;
    private WebView webView;

    private void open(String acid, int status) {
        activity = ConsultInfoActivityTest.open(acid, status).get();
        webView = activity.findViewById(R.id.webView1);
    }

    /** The page function passed as argument number i. */
    private JsCallback fn(int i) {
        // "OCModel" is the name of the page object, and i is the callback number that the page
        // would have passed.
        return new JsCallback(webView, "OCModel", i);
    }

    /** Waits for OCModel to call page function i back and gives its arguments. */
    private JSONArray answered(int i) throws Exception {
        // The URL ends in ");", so dropping the prefix and the last two characters leaves the
        // argument array. For example, javascript:OCModel.callback(4,["x"]); gives ["x"].
        String prefix = "javascript:OCModel.callback(" + i + ",";
        // String.valueOf turns a missing last URL into "null", so the check does not fail before
        // anything has loaded.
        TestSupport.waitUntil(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith(prefix));
        String url = shadowOf(webView).getLastLoadedUrl();
        return new JSONArray(url.substring(prefix.length(), url.length() - 2));
    }

    private static void toast(String text) throws Exception {
        TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }

    /** The wheels of the picker on screen, read as "a/b/c"; set holds values to turn them to first, -1 leaves one. */
    private static String picker(boolean submit, int... set) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wheel row is the second child of the positive button's grandparent, so this lookup
        // depends on the dialog's view layout.
        ViewGroup row = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.button1).getParent().getParent()).getChildAt(1);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            NumberPicker wheel = (NumberPicker) row.getChildAt(i);
            // A negative entry, or no entry, keeps that wheel's value. Hidden wheels may be set
            // but are not read.
            if (i < set.length && set[i] >= 0) {
                wheel.setValue(set[i]);
            }
            if (wheel.getVisibility() == View.VISIBLE) {
                // A wheel's text is its displayed value at the current index; visible wheels are
                // joined with "/".
                shown.append(shown.length() > 0 ? "/" : "").append(wheel.getDisplayedValues()[wheel.getValue()]);
            }
        }
        // button1 is the positive button, which submits; button2 is the negative one, which
        // cancels.
        dialog.findViewById(submit ? android.R.id.button1 : android.R.id.button2).performClick();
        return shown.toString();
    }

    @Test
    public void account() throws Exception {
        ConsultServer server = TestSupport.startServer();
        open("A1", 1);
        JSONObject phone = json("{\"phone\":\"13700000009\"}");
        // A phone number that fails the format check is rejected with a toast, and success is not
        // called.
        OCModel.postSendCode(webView, json("{\"phone\":\"123\"}"), fn(1));
        toast("手机号格式不正确");
        OCModel.postSendCode(webView, phone, fn(1));
        // A sent code calls success with an empty argument list.
        assertEquals(0, answered(1).length());
        // put changes phone in place, so the same object carries phone, code and password. The
        // wrong code calls failure, numbered 3, and shows a toast.
        OCModel.postRegister(webView, phone.put("code", "x").put("password", "abc123"), fn(2), fn(3));
        answered(3);
        toast("验证码错误");
        // sentCode reads the code that the server issued for this number, so this registration
        // succeeds.
        OCModel.postRegister(webView, phone.put("code", server.sentCode("13700000009")), fn(2), fn(3));
        answered(2);
        toast("注册成功！");

        OCModel.postEditMemberInfo(webView, json("{\"name\":\"张三丰\"}"), fn(4), fn(5));
        answered(5); // no login yet: the server answers 401
        TestSupport.signIn("13800000001");
        OCModel.postEditMemberInfo(webView, json("{\"name\":\"张三丰\"}"), fn(4), fn(5));
        answered(4);
    }

    @Test
    public void navigation() throws Exception {
        open("A1", 5);
        // canGoBack decides between going back in the WebView history and finishing the activity.
        shadowOf(webView).setCanGoBack(true);
        OCModel.goBackPage(webView);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        OCModel.goBackPage(webView);
        assertTrue(activity.isFinishing());
        // The previous activity has finished, so a new one is opened for each check.
        open("A1", 5);
        OCModel.GobackRoot(webView);
        assertTrue(activity.isFinishing());

        open("A1", 5);
        OCModel.gotoPage(webView, "MCWebViewController", json("{\"HtmlName\":\"ptsreport.html\"}"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("null")); // a page of the app: hidden, not decoded
        OCModel.gotoPage(webView, "MCWebViewController", json("{\"HtmlName\":\"https://pages.example/a.html\"}"));
        assertEquals("https://pages.example/a.html", shadowOf(webView).getLastLoadedUrl());
        // With a callback argument, a relative name is loaded unchanged.
        OCModel.gotoPage(webView, "MCWebViewController", json("{\"HtmlName\":\"b.html\"}"), fn(1));
        assertEquals("b.html", shadowOf(webView).getLastLoadedUrl());

        // The sufferid stored by the page becomes the sid extra when the call gives only Acid.
        OCModel.setValue(webView, "s3001", "sufferid");
        OCModel.setValue(webView, "5", "consultStatus");
        OCModel.gotoPage(webView, "MyReportViewController", json("{\"Acid\":\"A1\"}"), fn(1));
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("s3001", report.getStringExtra("sid"));
        assertEquals("A1", report.getStringExtra("acid"));
        // An explicit Sid replaces the stored one. Addtype becomes the viewType extra and Status
        // becomes the status extra.
        OCModel.gotoPage(webView, "MyReportViewController", json("{\"Sid\":\"s3002\",\"Acid\":\"A1\",\"Addtype\":1,\"Status\":\"6\"}"), fn(1));
        report = shadowOf(activity).getNextStartedActivity();
        assertEquals("s3002", report.getStringExtra("sid"));
        assertEquals(1, report.getIntExtra("viewType", 0));
        assertEquals("6", report.getStringExtra("status"));
        OCModel.setValue(webView, "6", "consultStatus"); // a finished consult: its resources stay closed
        OCModel.gotoPage(webView, "MyReportViewController", json("{\"Acid\":\"A1\"}"), fn(1));
        // No intent was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageDataFromLoginAndAreaPickers() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("13800000001");
        open("5002", 5);
        assertEquals("p1001", OCModel.getValue(webView, "userId"));
        // usertype comes back as an integer, not a string.
        assertEquals(1, OCModel.getValue(webView, "usertype"));
        assertEquals("张三", OCModel.getValue(webView, "name"));
        assertEquals("5002", OCModel.getValue(webView, "acid"));

        // the page's saved address comes back as objects; the area data (the shipped db) finds it for the pickers
        JSONObject address = new JSONObject()
                .put("citys", "[{\"code\":\"330000\"},{\"code\":\"330100\"},{\"code\":\"330106\"}]")
                .put("road", "{\"code\":\"330106002\"}");
        OCModel.setParameters(webView, new JSONObject().put("addressdata", address.toString()));
        Field loaded = OCModel.class.getDeclaredField("areaDataBase"); // as at the app's start: not loaded yet
        loaded.setAccessible(true);
        // Clearing the static field makes OCModel load the area data again.
        loaded.set(null, null);
        JSONObject back = OCModel.parameters(webView).getJSONObject("addressdata");
        assertEquals("330106", back.getJSONArray("citys").getJSONObject(2).getString("code"));
        assertEquals("330106002", back.getJSONObject("road").getString("code"));
        JSONObject saved = json("{\"citys\":1,\"road\":2}");
        // The loop waits for a load to assign the field again, bounded at five seconds, so a load
        // that never starts ends the loop instead of hanging the test.
        for (long until = System.currentTimeMillis() + 5000; loaded.get(null) == null && System.currentTimeMillis() < until; ) {
            Thread.yield(); // the page asks once the area data has begun to load
        }
        OCModel.selectDistrict(webView, saved, fn(1));
        // The first wheels show the district saved through setParameters. This pick is cancelled,
        // so no callback is made.
        assertEquals("浙江省/杭州市/西湖区", picker(false));
        OCModel.selectDistrict(webView, saved, fn(1));
        // -1 keeps the province and 1 turns the city wheel to its second entry; the district wheel
        // then reads the first district of that city. The answer holds one code and name object
        // per level.
        assertEquals("浙江省/宁波市/海曙区", picker(true, -1, 1));
        assertEquals("[{\"code\":\"330000\",\"name\":\"浙江省\"},{\"code\":\"330200\",\"name\":\"宁波市\"},"
                + "{\"code\":\"330203\",\"name\":\"海曙区\"}]", answered(1).get(0).toString());
        OCModel.selectDistrict(webView, json("{\"citys\":1}"), fn(2)); // no saved address: from the first
        assertEquals("北京市/市辖区/东城区", picker(true));
        answered(2);

        // streets of the district chosen: with a street code, or with the page's street object
        OCModel.selectDistrict(webView, saved, fn(3));
        picker(true, 2, 0, 1);
        // A string street code preselects that street, while the empty object in the next call
        // starts at the first street of the district.
        prompt(webView, "selectStreet", "[\"string\",\"string\",\"function\"]", "[\"330106\",\"330106002\",4]");
        assertEquals("西溪街道", picker(true));
        assertEquals("{\"code\":\"330106002\",\"name\":\"西溪街道\"}", answered(4).get(0).toString());
        prompt(webView, "selectStreet", "[\"string\",\"object\",\"function\"]", "[\"330106\",{},5]");
        assertEquals("北山街道", picker(true));
        assertEquals("330106001", answered(5).getJSONObject(0).getString("code"));

        // Both loads use the same instance, so an unchanged province count shows that repeated
        // loads do not add entries. The city list holds one entry per province.
        AreaDataBase again = new AreaDataBase(); // a second load holds each province once
        again.getAreaData();
        int provinces = again.getProList().size();
        again.getAreaData();
        assertEquals(provinces, again.getProList().size());
        assertEquals(provinces, again.getCityList().size());
    }

    @Test
    public void relationAndBirthdayPickers() throws Exception {
        open("A1", 5);
        // "3" preselects relation id 3. The answer carries the relation name and its numeric id.
        OCModel.selectRelation(webView, "3", fn(1));
        assertEquals("朋友", picker(true));
        assertEquals("{\"relation\":\"朋友\",\"id\":3}", answered(1).get(0).toString());
        OCModel.selectRelation(webView, "", fn(2));
        // An empty string starts at the first relation; turning the wheel to 1 answers id 1.
        assertEquals("家人", picker(true, 1));
        assertEquals(1, answered(2).getJSONObject(0).getInt("id"));
        OCModel.selectRelation(webView, "", fn(3));
        picker(false);
        // Cancelling makes no callback, so the last URL is still the one from callback 2.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:OCModel.callback(2,"));

        OCModel.selectBirthday(webView, "1990年05月", fn(4));
        // The wheels show the month without a leading zero, while the answer keeps the "1990年05月"
        // form it was given.
        assertEquals("1990年/5月", picker(true));
        assertEquals("1990年05月", answered(4).get(0));
        OCModel.selectBirthday(webView, "", fn(5));
        // With no preset, year index 100 reads as 2000 and month index 11 as December.
        picker(true, 100, 11);
        assertEquals("2000年12月", answered(5).get(0));
    }

    @Test
    public void consultation() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("13800000001");
        open("5002", 5);
        OCModel.postGetConsultType(webView, new JSONObject(), fn(1), fn(2));
        // The types are answered as one argument, which is an array of type objects.
        assertEquals("图文会诊", answered(1).getJSONArray(0).getJSONObject(0).getString("name"));

        OCModel.postConsultationDetail(webView, new JSONObject(), fn(3), fn(4));
        assertEquals("神经内科", answered(3).getJSONObject(0).getString("department"));
        // Loading the detail also stores consultStatus and sufferid as page values.
        assertEquals("5", OCModel.getValue(webView, "consultStatus"));
        assertEquals("s3001", OCModel.getValue(webView, "sufferid"));
        OCModel.postGetTopConsultResource(webView, new JSONObject(), fn(5), fn(6));
        assertEquals(4, answered(5).getJSONObject(0).getJSONArray("data").length());
        OCModel.postConsultationApply(webView, json("{\"ac_type\":\"2\"}"), fn(7), fn(8));
        // Applying answers the new consult's acid, and cancelling that consult succeeds. Consult
        // 5002 has already started, so cancelling it shows a toast instead.
        String acid = answered(7).getJSONObject(0).getString("acid");
        OCModel.postCancelConsult(webView, json("{\"acid\":\"" + acid + "\"}"), fn(9), fn(10));
        answered(9);
        OCModel.postCancelConsult(webView, json("{\"acid\":\"5002\"}"), fn(11), fn(12));
        toast("会诊已开始，无法取消");
        OCModel.postConsultEvaluate(webView, json("{\"acid\":\"5003\",\"score\":5}"), fn(13), fn(14));
        answered(13);
        OCModel.postConsultEvaluate(webView, json("{\"acid\":\"5003\",\"score\":4}"), fn(15), fn(16));
        toast("会诊结束后才能评价");
        // The rejected evaluation only shows a toast: the last callback is still 13, so neither 15
        // nor 16 was called.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:OCModel.callback(13,"));

        // request posts to any path given. An unknown path calls failure, numbered 20, and shows
        // the server's message.
        OCModel.request(webView, "ResourceOfConsult/GetDepartMentList", new JSONObject(), fn(17), fn(18));
        assertEquals("心血管内科", answered(17).getJSONArray(0).getJSONObject(0).getString("department_name"));
        OCModel.request(webView, "ResourceOfConsult/NoSuchCall", new JSONObject(), fn(19), fn(20));
        answered(20);
        toast("未知接口: ResourceOfConsult/NoSuchCall");
    }

    @Test
    public void payment() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("13800000001");
        open("5001", 1);
        OCModel.postGetPayInfo(webView, json("{\"acid\":\"5001\"}"), fn(1), fn(2));
        assertEquals(0, answered(1).getJSONObject(0).getInt("ispaid"));

        OCModel.pay(webView, "0", fn(3)); // Alipay answers unpaid
        toast("支付失败");
        OCModel.pay(webView, "1", fn(4)); // WeChat opens its pay result screen (WXPayEntryActivityTest)
        toast("获取订单中...");
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WXPayEntryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        OCModel.pay(webView, "4", fn(5)); // free only on the consultation screen
        OCModel.setValue(webView, "5002", "ac_id");
        OCModel.pay(webView, "0", fn(6));
        toast("该会诊无需支付");
        // The last callback is still number 1, so none of the pay calls above called the page
        // back.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:OCModel.callback(1,"));
    }
}
