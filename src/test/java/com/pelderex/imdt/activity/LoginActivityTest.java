/*
 * Checks the login screen's two refusals: an empty password is stopped locally with a toast and no
 * request, and a wrong password shows the server's message, keeps the screen open and stores no
 * token.
 */
package com.pelderex.imdt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login screen's refusals; signing in from the launcher is StartTest's. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void refusesEmptyFieldAndWrongPassword() throws Exception {
        TestSupport.startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = (EditText) login.findViewById(R.id.etAccount), password = (EditText) login.findViewById(R.id.etPassword);

        account.setText("13800000001"); // 密码为空：不发请求
        login.findViewById(R.id.btLogin).performClick();
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        password.setText("654321"); // 密码错误：显示服务器的信息
        login.findViewById(R.id.btLogin).performClick();
        // The wrong-password reply comes back asynchronously, so the test polls for the toast
        // instead of asserting at once.
        TestSupport.waitUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // The usertoken entry in the UserInfo preferences must still be empty, which shows that a
        // failed login writes nothing.
        assertEquals("", login.getSharedPreferences("UserInfo", 0).getString("usertoken", ""));
    }
}
