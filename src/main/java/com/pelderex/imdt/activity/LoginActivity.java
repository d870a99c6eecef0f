/*
 * Collects an account and password, posts them to Login/Login with the parameters from
 * ServerRequestParams.addDataSign, and on a status-200 reply saves the returned session. saveLogin
 * stores the fields in the UserInfo preferences. It then rebuilds ServerRequestParams from the new
 * user token, the stored device token and the config version, and starts the TIMManager login. It
 * opens MainActivity without waiting for the IM result. ConsultApplication reads the same keys at
 * startup and LogoutBusiness clears them.
 */
package com.pelderex.imdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.R;
import com.pelderex.imdt.util.AsyncHttpClientUtil;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends Activity {
    private EditText etAccount, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etAccount = (EditText) findViewById(R.id.etAccount);
        etPassword = (EditText) findViewById(R.id.etPassword);
        findViewById(R.id.btLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // The account is trimmed but the password is not, so spaces in a password are sent as
        // typed.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();
        // Checked before any request is built, so an empty field never reaches the server.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("account", account);
            data.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = ServerRequestParams.addDataSign(data);
        AsyncHttpClientUtil.post("Login/Login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("R") == 200) {
                        // Paramdata must hold usertoken, userId, name, sig and usertype. Every
                        // field is read before commit, so a missing one throws before anything is
                        // stored.
                        saveLogin(response.getJSONObject("Paramdata"));
                    } else {
                        Toast.makeText(LoginActivity.this, response.getString("I"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error", "login fail");
                Toast.makeText(LoginActivity.this, "暂时无法使用，稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 保存登录信息，设置请求参数，登录IM后进入主界面
    private void saveLogin(JSONObject user) throws JSONException {
        SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        String usertoken = user.getString("usertoken");
        String userId = user.getString("userId");
        String sig = user.getString("sig");
        // commit writes synchronously, so the values are on disk before the next screen starts.
        pref.edit().putString("usertoken", usertoken)
                .putString("userId", userId)
                .putString("name", user.getString("name"))
                .putString("sig", sig)
                .putInt("usertype", user.getInt("usertype")).commit();
        long version = getSharedPreferences("configuration", MODE_PRIVATE).getLong("version", 0);
        // The device token comes from the preferences, where ConsultApplication creates it at
        // startup.
        ServerRequestParams.setInstance(usertoken, pref.getString("devicetoken", ""), version);
        // The IM login runs asynchronously. Its failure is only logged, and the switch to
        // MainActivity does not wait for it.
        TIMManager.getInstance().login(userId, sig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e("im", "im login failed: " + desc);
            }

            @Override
            public void onSuccess() {
                Log.i("im", "im login succ");
            }
        });
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the login screen off the back stack.
        finish();
    }
}
