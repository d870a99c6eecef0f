/*
 * Starts the full-screen material pager with three pages, passed the way the report grid passes
 * them: a photo, a video shown by its thumbnail, and a photo the stub server does not have. The
 * tests wait for loading to settle and then check the page counter, the progress, image and
 * play-icon visibility on each page, and that tapping the video page starts the player with its
 * mp4 URL while a photo page starts nothing. A second test spreads two fingers to zoom and checks
 * that a horizontal drag then pans the image instead of turning the page, until reset.
 */
package com.pelderex.imdt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;
import com.pelderex.imdt.util.AsyncHttpClientUtil;
import com.pelderex.imdt.view.ImageViewWithProgress;
import com.pelderex.imdt.view.PinchImageView;
import com.pelderex.imdt.view.PinchImageViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportPagerActivityTest {
    private ReportPagerActivity activity;
    private PinchImageViewPager pager;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // 如 ReportActivity 所传：照片、视频（缩略图与 mp4）、服务器上没有的照片
        String base = AsyncHttpClientUtil.BASE_URL + "/files/";
        // Index 1 is the current page, so the counter shows 2 of 3; videourls and isvideo line up
        // with the comma-separated image list.
        Intent intent = new Intent().putExtra("imageurl", base + "101.jpg," + base + "103_thumb.jpg," + base + "999.jpg,")
                .putExtra("videourls", new String[]{null, base + "103.mp4", null})
                .putExtra("isvideo", new boolean[]{false, true, false}).putExtra("size", 3).putExtra("current", 1);
        activity = Robolectric.buildActivity(ReportPagerActivity.class, intent).setup().get();
        pager = (PinchImageViewPager) activity.findViewById(R.id.pager);
    }

    // 按位置取页（ViewPager 按位置横向排开各页）
    private ImageViewWithProgress page(int position) {
        // A child's index need not equal its page position, so the page is found by its left edge:
        // page n starts at n times the pager width.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == position * pager.getWidth()) {
                return (ImageViewWithProgress) child;
            }
        }
        // Raised when the requested page is not among the laid-out children.
        throw new AssertionError("no page " + position);
    }

    private static int visibility(View page, int id) {
        return page.findViewById(id).getVisibility();
    }

    @Test
    public void pagesLoadWithProgressAndPlayVideo() throws Exception {
        assertEquals("3", ((TextView) activity.findViewById(R.id.tvTotal)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.tvCurrent)).getText().toString());
        ImageViewWithProgress video = page(1); // 加载可能在启动时已完成：只看结果
        // Page 2 points at a file the server lacks, so when loading fails its progress bar hides
        // and no image is shown.
        TestSupport.waitUntil(() -> visibility(video, R.id.image) == View.VISIBLE && visibility(page(0), R.id.image) == View.VISIBLE
                && visibility(page(2), R.id.imgProgressBar) == View.GONE);
        assertEquals(View.GONE, visibility(video, R.id.imgProgressBar));
        assertEquals(View.VISIBLE, visibility(video, R.id.imgVideoPlay));
        assertEquals(View.GONE, visibility(page(0), R.id.imgVideoPlay));
        assertEquals(View.GONE, visibility(page(2), R.id.image)); // 加载失败：不显示图片

        video.getmPinchImageView().performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(AsyncHttpClientUtil.BASE_URL + "/files/103.mp4", play.getStringExtra("url"));
        page(0).getmPinchImageView().performClick();
        // A photo page has no video URL, so clicking it starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 shows "3" because the counter is one-based.
        assertEquals("3", ((TextView) activity.findViewById(R.id.tvCurrent)).getText().toString());
        activity.findViewById(R.id.tvFinish).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds one event with n pointers, ids 0..n-1, at the given x values and a fixed y of 200.
     */
    private static MotionEvent touch(int action, float... xs) {
        int n = xs.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long t = SystemClock.uptimeMillis();
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags, all neutral.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float transX(PinchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MTRANS_X is the image matrix's horizontal offset; dragging the image left makes it
        // smaller.
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void pinchZoomKeepsItsPanAndResets() throws Exception {
        TestSupport.waitUntil(() -> visibility(page(1), R.id.image) == View.VISIBLE);
        PinchImageView image = page(1).getmPinchImageView();
        float c = image.getWidth() / 2f;
        // At fit size the image has no room to scroll, so the pager may turn pages.
        assertFalse(image.canScrollHorizontally(1));
        // 两指从中间向两边张开
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c - 20));
        // The second pointer goes down with pointer index 1 shifted into the action's index bits.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c - 20, c + 20));
        // Each side moves out in five steps from 40 to 200 px, so the gap grows from 40 to 400 px,
        // a tenfold spread.
        for (int d = 40; d <= 200; d += 40) {
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c - d, c + d));
        }
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c - 200, c + 200));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c - 200));
        // Once zoomed, the image can scroll both ways, which tells the pager to leave horizontal
        // drags to it.
        assertTrue(image.canScrollHorizontally(1) && image.canScrollHorizontally(-1));

        // 放大后横向拖动：图片平移，不翻页
        float before = transX(image), x = pager.getWidth() / 2f;
        // The drag goes to the pager, not the image, and moves 100 px left in 20 px steps.
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x));
        for (int d = 20; d <= 100; d += 20) {
            pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - d));
        }
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 100));
        assertEquals(1, pager.getCurrentItem());
        // The page stays at 1 while the image shifts more than 50 px left.
        assertTrue(transX(image) < before - 50);

        image.reset();
        // reset returns the image to fit size, so it can no longer scroll either way.
        assertFalse(image.canScrollHorizontally(1) || image.canScrollHorizontally(-1));
    }
}
