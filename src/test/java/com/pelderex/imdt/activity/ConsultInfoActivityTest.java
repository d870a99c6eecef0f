/*
 * Tests the consult detail screen for four consult statuses, opened with the JSON extra a messages
 * row provides. Statuses 3 and 16 show a chat button that opens ChatActivity for the consult.
 * Statuses 2 and 17 leave that button empty and inert. In every case destroying the screen removes
 * the temporary page file.
 */
package com.pelderex.imdt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelderex.imdt.R;
import com.pelderex.imdt.constant.Constant;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConsultInfoActivityTest {

    /** Opens the screen as MsgFragment does, with a row's customparams. */
    public static ActivityController<ConsultInfoActivity> open(String acid, int status) {
        // The consultInfo extra is a JSON object with ac_id and ac_status. setup runs the activity
        // through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsultInfoActivity.class)
                .putExtra("consultInfo", "{\"ac_id\":\"" + acid + "\",\"ac_status\":" + status + "}");
        return Robolectric.buildActivity(ConsultInfoActivity.class, intent).setup();
    }

    @Test
    public void showsTitleBarPageAndChatWhileConsultRuns() throws Exception {
        // Each status gets its own activity and shadow, so a started intent from one iteration is
        // never read in another.
        for (int status : new int[]{3, 16}) {
            ConsultInfoActivity activity = open("A" + status, status).get();
            WebView webView = activity.findViewById(R.id.webView1);
            // the consult page stays hidden: AESOperator decodes nothing, so no page name follows the folder
            assertEquals(Constant.APPVIEW_PATH + "null", shadowOf(webView).getLastLoadedUrl());
            // Feeds a page title to the WebView's chrome client as if the page had loaded, and
            // expects the title bar to show it.
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "会诊详情");
            assertEquals("会诊详情", ((TextView) activity.findViewById(R.id.backwardTitle)).getText().toString());
            TextView chat = activity.findViewById(R.id.tvAdd);
            assertEquals("聊天", chat.getText().toString());
            chat.performClick();
            // The chat intent carries the consult id as "acid", isAlertMsg false and isvideo 0.
            // The defaults passed to the getters differ from these values, so a missing extra
            // fails the test.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("A" + status, next.getStringExtra("acid"));
            assertFalse(next.getBooleanExtra("isAlertMsg", true));
            assertEquals(0, next.getIntExtra("isvideo", -1));
            // The back button finishes the screen.
            activity.findViewById(R.id.btBackward).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void hidesChatOutsideRunningConsultAndDropsTempPage() throws Exception {
        for (int status : new int[]{2, 17}) {
            ActivityController<ConsultInfoActivity> controller = open("B" + status, status);
            ConsultInfoActivity activity = controller.get();
            TextView chat = activity.findViewById(R.id.tvAdd);
            // For statuses outside the running ones the chat button shows no text, and a click
            // starts no activity.
            assertEquals("", chat.getText().toString());
            chat.performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            File temp = new File(activity.getExternalFilesDir(null), "appViewDoctor/ptsconsultinfo.htmltemp");
            // Creates the folder so the file can be made. createNewFile returning true proves the
            // file did not exist before this step.
            temp.getParentFile().mkdirs();
            assertTrue(temp.createNewFile());
            // Taking the activity through pause, stop and destroy must delete the temporary page
            // file.
            controller.pause().stop().destroy();
            assertFalse(temp.exists());
        }
    }
}
