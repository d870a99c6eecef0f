/*
 * Drives the message list fragment inside MainActivity under Robolectric against a local server
 * that setUp starts before each test. Each test signs an account in, builds the activity with
 * open(), then polls with waitRows, because pages are fetched asynchronously and bound to the
 * adapter later. pull() fires the pull-to-refresh library's own listener, so paging and reloading
 * follow the same path as a real gesture. Some steps change AsyncHttpClientUtil.BASE_URL, a static
 * shared by every request, to provoke error answers and unreachable servers, and put the saved
 * value back before moving on.
 */
package com.pelderex.imdt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;
import com.pelderex.imdt.activity.ConsultInfoActivity;
import com.pelderex.imdt.activity.LoginActivity;
import com.pelderex.imdt.activity.MainActivity;
import com.pelderex.imdt.util.AsyncHttpClientUtil;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MsgFragmentTest {
    private MainActivity main;
    private MsgFragment fragment;

    @Before
    public void setUp() throws Exception {
        // The server must be listening before open() sends the fragment's first request, so it is
        // started before each test.
        TestSupport.startServer();
    }

    private void open() {
        // setup() runs the activity through create, start and resume, which attaches the fragment
        // and sends its first page request. Calling open() again builds a new activity and
        // fragment, which is how later steps get a fresh first request after changing the address
        // or the login.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (MsgFragment) main.getFragmentManager().findFragmentById(R.id.content_container);
    }

    private void waitRows(int count) throws Exception {
        // A null adapter means no answer has been bound yet, so it is checked first to keep
        // getCount from failing. The count must match exactly, so a page that adds too many rows
        // also keeps the wait from passing.
        TestSupport.waitUntil(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == count);
    }

    // 如同用户上拉或下拉后松手：库此时调用的 OnRefreshListener2
    @SuppressWarnings("unchecked")
    private void pull(boolean up) throws Exception {
        // The listener sits in a private field of the library's base class, so reflection is the
        // only way to reach it here; renaming that field in the library breaks this helper.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(fragment.getPullToRefreshListView());
        // up calls onPullUpToRefresh, which fetches the next page; down calls onPullDownToRefresh,
        // which reloads from the first page.
        if (up) {
            listener.onPullUpToRefresh(fragment.getPullToRefreshListView());
        } else {
            listener.onPullDownToRefresh(fragment.getPullToRefreshListView());
        }
    }

    @Test
    public void firstPageShowsAndTapOpensConsult() throws Exception {
        TestSupport.signIn("13800000001");
        open();
        waitRows(5);
        ListAdapter rows = fragment.getListAdapter();
        ListView list = fragment.getPullToRefreshListView().getRefreshableView();
        // For this account, row 1 of the first page is unread and row 2 is read. Passing null as
        // convertView makes the adapter inflate a fresh view for each row.
        View unread = rows.getView(1, null, list), read = rows.getView(2, null, list);
        assertEquals("支付成功", ((TextView) unread.findViewById(R.id.msg_title)).getText().toString());
        // getCreatedFromResId reports which drawable the background was inflated from, which is
        // how the read and unread states are told apart.
        assertEquals(R.drawable.message_unread_bg, shadowOf(unread.findViewById(R.id.msg_layout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.message_read_bg, shadowOf(read.findViewById(R.id.msg_layout).getBackground()).getCreatedFromResId());

        list.performItemClick(null, 1, 0); // 刷新头是第 0 行，第一条消息在第 1 行
        // getNextStartedActivity takes the intent that the click started. The consult is passed as
        // a JSON string extra and is parsed back to check its ac_id.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConsultInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5001", new JSONObject(next.getStringExtra("consultInfo")).getString("ac_id"));
    }

    @Test
    public void pullUpPagesPullDownReloads() throws Exception {
        TestSupport.signIn("13800000001"); // 13 条，每页 5 条
        open();
        waitRows(5);
        pull(true);
        // At five rows a page, the first pull up reaches 10 rows and the second reaches 13, a
        // partial page. The third pull finds nothing more and only shows a toast.
        waitRows(10);
        pull(true);
        waitRows(13);
        pull(true);
        TestSupport.waitUntil(() -> "已加载所有数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(13, fragment.getListAdapter().getCount());
        boolean[] told = {false}; // 下拉清空旧行时列表须得到通知
        // The observer is registered only after the last page, so it records only the change
        // caused by the pull down.
        fragment.getListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        pull(false);
        // This is checked right after pull(false), before any reload answer can arrive, so the old
        // rows must be cleared and the list notified synchronously.
        assertTrue(told[0]);
        waitRows(5);

        // 出错的答复或连不上服务器也结束刷新状态
        String base = AsyncHttpClientUtil.BASE_URL;
        // The server does not know paths under this prefix and answers with an error.
        AsyncHttpClientUtil.BASE_URL = base + "/v0";
        // setRefreshing puts the view into the refreshing state first, so the following wait only
        // passes if the fragment ends refreshing after the failed request.
        fragment.getPullToRefreshListView().setRefreshing(false);
        pull(false);
        TestSupport.waitUntil(() -> !fragment.getPullToRefreshListView().isRefreshing());
        // Nothing normally listens on port 1 of the loopback address, so the connection is
        // refused. This covers the case where the server cannot be reached.
        AsyncHttpClientUtil.BASE_URL = "http://127.0.0.1:1";
        fragment.getPullToRefreshListView().setRefreshing(false);
        pull(false);
        TestSupport.waitUntil(() -> !fragment.getPullToRefreshListView().isRefreshing());
        AsyncHttpClientUtil.BASE_URL = base;
    }

    @Test
    public void noMessagesOtherAnswerAndExpiredLogin() throws Exception {
        TestSupport.signIn("13900000002"); // 医生没有消息
        open();
        // With no messages, the adapter holds a single placeholder row whose item is a plain
        // string.
        waitRows(1);
        assertEquals("暂无消息", fragment.getListAdapter().getItem(0));
        fragment.getPullToRefreshListView().getRefreshableView().performItemClick(null, 1, 0); // 占位行不打开什么
        assertNull(shadowOf(main).getNextStartedActivity());

        String base = AsyncHttpClientUtil.BASE_URL;
        AsyncHttpClientUtil.BASE_URL = base + "/v0"; // 服务器不认识的接口：提示其信息
        open();
        TestSupport.waitUntil(() -> "未知接口: v0/User/MyMessage".equals(ShadowToast.getTextOfLatestToast()));
        // After an error answer no adapter is bound at all, so neither rows nor the placeholder
        // appear.
        assertNull(fragment.getListAdapter());
        AsyncHttpClientUtil.BASE_URL = base;

        // Port 0 takes any free port. This socket does not reply until the activity has been
        // destroyed, so the answer arrives for a screen that is gone. The timeout bounds accept,
        // so the test fails instead of hanging if no request ever comes.
        try (ServerSocket slow = new ServerSocket(0)) { // 答复到达前离开界面：答复被丢下
            slow.setSoTimeout(10000);
            AsyncHttpClientUtil.BASE_URL = "http://127.0.0.1:" + slow.getLocalPort();
            ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
            left.pause().stop().destroy();
            // accept returns once the fragment's request connects. The reply is a minimal HTTP
            // response whose body reports a page count of zero.
            try (Socket call = slow.accept()) {
                byte[] body = "{\"R\":200,\"Paramdata\":{\"pagecount\":0}}".getBytes();
                call.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                call.getOutputStream().write(body);
                // Idling the main looper ten times over about half a second lets the response
                // callback run. The test only requires that handling it after destroy throws
                // nothing.
                for (int i = 0; i < 10; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        AsyncHttpClientUtil.BASE_URL = base;

        ServerRequestParams.setInstance("expired", "dev-1", 0); // 会话失效：注销并换成登录界面
        open();
        // The fragment's handling of the expired session finishes the activity and starts the
        // login screen.
        TestSupport.waitUntil(() -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A null usertoken shows that the logout cleared the stored token.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).getString("usertoken", null));
    }
}
