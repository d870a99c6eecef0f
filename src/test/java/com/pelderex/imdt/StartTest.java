/*
 * Walks the first start end to end in Robolectric. The launcher's MainActivity finishes and starts
 * LoginActivity. The test fills in the account and password and clicks login, then checks what was
 * saved to the UserInfo preferences and the IM login user. A second MainActivity, built from the
 * intent login started, must then list at least one message row.
 */
package com.pelderex.imdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.pelderex.imdt.activity.LoginActivity;
import com.pelderex.imdt.activity.MainActivity;
import com.tencent.TIMManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app from its launcher: with no saved login the messages call answers 401 and the login screen
 * opens; signing in there saves the login and returns to the messages list. Against -Dconsult.server when it is set
 * (the README's run), else against the server stand-in started here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSignsInAndShowsMessages() throws Exception {
        if (System.getProperty("consult.server") == null) {
            TestSupport.startServer();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper until the launcher's unauthorised reply makes it finish.
        TestSupport.waitUntil(() -> main.isFinishing());
        // Prints the launcher's latest toast to the test output only; nothing asserts it.
        System.out.println("Launcher: " + ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        SharedPreferences pref = login.getSharedPreferences("UserInfo", 0);
        // Read before login so the test can check that signing in leaves the device token
        // unchanged.
        String deviceToken = pref.getString("devicetoken", "");
        ((EditText) login.findViewById(R.id.etAccount)).setText("13800000001");
        ((EditText) login.findViewById(R.id.etPassword)).setText("123456");
        login.findViewById(R.id.btLogin).performClick();
        // peek leaves the started intent in place, and getNextStartedActivity then takes it.
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The values the server is expected to return for account 13800000001, saved by the login
        // screen.
        assertEquals("p1001", pref.getString("userId", ""));
        assertEquals("张三", pref.getString("name", ""));
        assertEquals("sig-p1001", pref.getString("sig", ""));
        assertEquals(1, pref.getInt("usertype", 0));
        assertFalse(pref.getString("usertoken", "").isEmpty());
        assertEquals(deviceToken, pref.getString("devicetoken", ""));
        // Signing in also logs the user into the IM SDK under the same user id.
        assertEquals("p1001", TIMManager.getInstance().getLoginUser());

        MainActivity signedIn = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // The messages list is the ListFragment in the main content container. Its adapter appears
        // only after the server replies, so the test waits for it.
        ListFragment messages = (ListFragment) signedIn.getFragmentManager().findFragmentById(R.id.content_container);
        TestSupport.waitUntil(() -> messages.getListAdapter() != null);
        ListAdapter rows = messages.getListAdapter();
        // Each row is a JSONObject. Its title, info and createtime are printed for the test
        // output.
        assertTrue(rows.getCount() > 0);
        for (int i = 0; i < rows.getCount(); i++) {
            JSONObject row = (JSONObject) rows.getItem(i);
            System.out.println("Message: " + row.getString("title") + " | " + row.getString("info") + " | " + row.getString("createtime"));
        }
    }
}
