package com.pelderex.imdt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.util.AsyncHttpClientUtil;
import com.pelderex.stub.ConsultServer;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Starts the consult server stand-in for a test, signs in without the UI, and waits for replies. */
public final class TestSupport {
    private static ConsultServer server;

    /** A fresh server from the seed data on a free port of this machine, which the app is pointed at. */
    public static synchronized ConsultServer startServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new ConsultServer(0, new File(System.getProperty("consult.seed", "stubs/server/seed")));
        server.start();
        AsyncHttpClientUtil.BASE_URL = "http://127.0.0.1:" + server.getListeningPort();
        return server;
    }

    /** Saves the login as LoginActivity does and applies it, as the app's start does. */
    public static JSONObject signIn(String account) throws Exception {
        JSONObject user = server.openSession(account);
        Context context = RuntimeEnvironment.getApplication();
        String deviceToken = context.getSharedPreferences("UserInfo", 0).getString("devicetoken", "");
        context.getSharedPreferences("UserInfo", 0).edit()
                .putString("usertoken", user.getString("usertoken"))
                .putString("userId", user.getString("userId"))
                .putString("name", user.getString("name"))
                .putString("sig", user.getString("sig"))
                .putInt("usertype", user.getInt("usertype")).commit();
        ServerRequestParams.setInstance(user.getString("usertoken"), deviceToken, 0);
        TIMManager.getInstance().login(user.getString("userId"), user.getString("sig"), new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                fail(desc);
            }

            @Override
            public void onSuccess() {
            }
        });
        return user;
    }

    /** Runs the main looper until the condition holds, as replies from the server arrive; 10 s at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in 10 s");
    }
}
