/*
 * Drives the subject picker screen against the stub server started by TestSupport. After sign-in
 * the list's adapter arrives from an asynchronous request, so the test polls for it before it
 * reads any rows. It checks the pinyin sort order, that a section letter shows only above the
 * first row of its group, and that touching a side-bar letter scrolls to that group, or leaves the
 * list where it is when no subject starts with that letter. Tapping a row finishes the screen with
 * the row's name and code. Other cases cover a server refusal and a non-JSON reply, each shown as
 * a toast, and a comparator check on equal non-letter keys.
 */
package com.pelderex.imdt.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;
import com.pelderex.imdt.adapter.SortAdapter;
import com.pelderex.imdt.entity.ConsultTypeEntity;
import com.pelderex.imdt.util.AsyncHttpClientUtil;
import com.pelderex.imdt.util.PinyinComparator;
import com.pelderex.imdt.view.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h240dp") // 列表放不下全部学科，跳转才看得出
public class ConsultTypeActivityTest {

    /**
     * Runs the full create, start and resume cycle with an empty intent, which starts the list
     * request, so callers must wait for the adapter before reading it.
     */
    private ConsultTypeActivity open() {
        return Robolectric.buildActivity(ConsultTypeActivity.class, new Intent()).setup().get();
    }

    // 触摸字母条上第 index 个字母（A..Z, #）
    private static void touchLetter(SideBar bar, int index) {
        // Splits the bar into 27 equal bands (A..Z plus '#') and aims at the centre of one band;
        // for 'S' (index 18) on a 270 px bar, y = 270 * 18.5 / 27 = 185.
        float y = bar.getHeight() * (index + 0.5f) / 27;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void sortedJumpsAndReturnsChoice() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("13800000001");
        ConsultTypeActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.country_lvcountry);
        // The adapter stays null until the reply is parsed on another thread, so reading it at
        // once would race the request.
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        SortAdapter adapter = (SortAdapter) list.getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(((ConsultTypeEntity) adapter.getItem(i)).getName()).append(' ');
        }
        assertEquals("儿科 骨科 呼吸内科 普外科 皮肤科 神经内科 心血管内科 眼科 ", names.toString());
        // E G H P P S X Y: 字母只在第一行上方
        assertEquals(3, adapter.getPositionForSection('P'));
        View first = adapter.getView(3, null, list), second = adapter.getView(4, null, list);
        assertEquals("P", ((TextView) first.findViewById(R.id.catalog)).getText().toString());
        // Row 4 shares the initial of row 3, so its catalog header is hidden.
        assertEquals(View.GONE, second.findViewById(R.id.catalog).getVisibility());

        SideBar bar = (SideBar) activity.findViewById(R.id.sidrbar);
        // 'S' - 'A' is 18, and the only S row is at position 5, so position 5 becomes the first
        // visible row.
        touchLetter(bar, 'S' - 'A');
        assertEquals(5, firstVisible(list));
        touchLetter(bar, 'Z' - 'A'); // 没有 Z 开头的学科：不动
        assertEquals(5, firstVisible(list));
        touchLetter(bar, 'E' - 'A');
        assertEquals(0, firstVisible(list));

        // Position 3 is the first P row; the screen finishes with result code 0 and a string array
        // holding the name and then the code.
        list.performItemClick(null, 3, 3);
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[]{"普外科", "202"}, shadowOf(activity).getResultIntent().getStringArrayExtra("result"));
    }

    @Test
    public void equalLettersCompareEqual() {
        ConsultTypeEntity a = new ConsultTypeEntity(), b = new ConsultTypeEntity();
        a.setPy("#");
        b.setPy("#");
        // Both the '#' key and a key outside A..Z ('@') must compare as 0 against an equal key.
        assertEquals(0, new PinyinComparator().compare(a, b));
        a.setPy("@");
        b.setPy("@");
        assertEquals(0, new PinyinComparator().compare(a, b));
    }

    private static int firstVisible(ListView list) {
        // Draining the main looper lets the layout pass queued by the jump run; without it the
        // previous first position could still be reported.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getFirstVisiblePosition();
    }

    @Test
    public void refusedAndNotJson() throws Exception {
        TestSupport.startServer();
        // Replaces the shared request parameters with ones the server refuses, so the server's own
        // message should appear as a toast.
        ServerRequestParams.setInstance("unknown", "dev-1", 0); // 服务器拒绝：提示其信息，没有列表
        ConsultTypeActivity activity = open();
        TestSupport.waitUntil(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ListView) activity.findViewById(R.id.country_lvcountry)).getAdapter());
        // With a null adapter, touching a letter must neither throw nor finish the screen.
        touchLetter((SideBar) activity.findViewById(R.id.sidrbar), 'S' - 'A'); // 没有列表：字母条不动
        assertFalse(activity.isFinishing());

        String base = AsyncHttpClientUtil.BASE_URL;
        // BASE_URL is a static field that every request reads, so it is restored in finally to
        // keep later tests pointed at the stub server.
        AsyncHttpClientUtil.BASE_URL = base + "/files"; // 答复不是 JSON（服务器的 404 文本）
        try {
            open();
            TestSupport.waitUntil(() -> "暂时无法使用，稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            AsyncHttpClientUtil.BASE_URL = base;
        }
    }
}
