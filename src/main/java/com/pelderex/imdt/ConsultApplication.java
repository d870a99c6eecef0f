/*
 * Sets up process-wide state when the app starts. It creates the QavsdkControl that
 * getQavsdkControl hands out for the life of the process. It restores the saved session into
 * ServerRequestParams and logs in to TIMManager when a user token is stored. It then copies the
 * bundled area database out of assets if it is not there yet, and finally starts
 * IncomingCallObserver, in that order within onCreate.
 */
package com.pelderex.imdt;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelderex.entity.ServerRequestParams;
import com.tencent.Manager.IncomingCallObserver;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.avsdk.listener.QavControlListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ConsultApplication extends Application implements QavControlListener {
    private static final String TAG = "ConsultApplication";
    /**
     * Created once in onCreate and returned through getQavsdkControl, the QavControlListener
     * method, so it is null until onCreate has run.
     */
    private QavsdkControl mQavsdkControl;

    @Override
    public void onCreate() {
        super.onCreate();
        mQavsdkControl = new QavsdkControl(this);
        applyLogin();
        copyAreaDb();
        IncomingCallObserver.start(this);
    }

    @Override
    public QavsdkControl getQavsdkControl() {
        return mQavsdkControl;
    }

    // 启动时把保存的登录信息交给 ServerRequestParams
    private void applyLogin() {
        SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        String deviceToken = pref.getString("devicetoken", "");
        // An empty stored value means no device id exists yet, so a random UUID is stored with
        // commit, which writes synchronously. Later reads, including those in LoginActivity and
        // LogoutBusiness, then get the same id.
        if (deviceToken.isEmpty()) {
            deviceToken = UUID.randomUUID().toString();
            pref.edit().putString("devicetoken", deviceToken).commit();
        }
        String userToken = pref.getString("usertoken", "");
        // Defaults to 0 when the "configuration" file has no "version" entry.
        long version = getSharedPreferences("configuration", MODE_PRIVATE).getLong("version", 0);
        ServerRequestParams.setInstance(userToken, deviceToken, version);
        // An empty user token means nobody is logged in, so ServerRequestParams still gets the
        // device token but the IM login is skipped.
        if (userToken.isEmpty()) {
            return;
        }
        TIMManager.getInstance().login(pref.getString("userId", ""), pref.getString("sig", ""), new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "im login failed: " + desc);
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    // 把随应用发布的地区数据库放到 AreaDataBase 读取的位置
    private void copyAreaDb() {
        File db = new File("/data" + android.os.Environment.getDataDirectory().getAbsolutePath() + "/" + getPackageName() + "/area.db");
        // An existing file is kept as it is, so the asset is copied only when the file is absent.
        if (db.exists()) {
            return;
        }
        // Creates the parent directories so FileOutputStream can open the target file.
        db.getParentFile().mkdirs();
        try (InputStream in = getAssets().open("AreaDb.db"); OutputStream out = new FileOutputStream(db)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop. Any exception is
            // logged and startup continues.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "copy area db failed", e);
        }
    }
}
