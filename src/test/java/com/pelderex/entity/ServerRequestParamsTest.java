package com.pelderex.entity;

import static org.junit.Assert.assertEquals;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelderex.imdt.TestSupport;
import com.pelderex.imdt.util.AsyncHttpClientUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server takes a call only when its sign covers the data sent. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestParamsTest {

    private static JSONObject call(RequestParams params) throws Exception {
        // A one-element array lets the anonymous handler hand the response out. waitUntil runs the
        // main looper until it is set.
        final JSONObject[] answer = new JSONObject[1];
        AsyncHttpClientUtil.get("User/MyMessage", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer[0] = response;
            }
        });
        // Only onSuccess sets the answer, so a failed call leaves it null and waitUntil fails the
        // test after 10 s.
        TestSupport.waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void signCoversTheData() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("13800000001");
        JSONObject data = new JSONObject().put("type", "1").put("pagesize", 5).put("pageno", 1);
        assertEquals(200, call(ServerRequestParams.addDataSign(data)).getInt("R"));
        // A fresh signing of the original data. Then data asking for pagesize 50 is put in while
        // the sign stays the one for pagesize 5.
        RequestParams tampered = ServerRequestParams.addDataSign(data);
        tampered.put("data", new JSONObject().put("type", "1").put("pagesize", 50).put("pageno", 1));
        JSONObject refused = call(tampered);
        assertEquals(403, refused.getInt("R"));
        assertEquals("签名错误", refused.getString("I"));
    }
}
