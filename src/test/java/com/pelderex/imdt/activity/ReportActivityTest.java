/*
 * Exercises the patient-material grid against the stub server, signed in as one account. The list
 * for a sid loads asynchronously, and each test waits for an exact row count before touching any
 * child view. The tests cover opening the pager with per-row URLs and video flags, edit mode with
 * selection marks and batch delete, uploading photos chosen in the multi-image selector, a
 * read-only consultation view, refusals, a missing file, an unreachable host and a non-JSON reply.
 * The activity and grid fields are replaced on every open call, so the helpers act on the latest
 * screen.
 */
package com.pelderex.imdt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nereo.multi_image_selector.MultiImageSelectorActivity;
import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;
import com.pelderex.imdt.util.AsyncHttpClientUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    /**
     * Reassigned by each open call, so after a second open within one test the helpers read the
     * new screen.
     */
    private ReportActivity activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Every test here runs as this account, and the stub server decides which sids belong to
        // it.
        TestSupport.signIn("13800000001");
    }

    // 如 OCModel 的 MyReportViewController（页面没给 Acid 时）：就诊人的资料，可编辑
    private void open(String sid) {
        open(new Intent().putExtra("sid", sid).putExtra("viewType", 0));
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        grid = (GridView) activity.findViewById(R.id.reportView);
    }

    private void waitRows(int count) throws Exception {
        // Waiting for an exact count also waits out the reload that follows an upload or delete.
        // Idling afterwards lets the grid lay out its children, so getChildAt returns views.
        TestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject row(int position) {
        return (JSONObject) grid.getAdapter().getItem(position);
    }

    private View mark(int position) {
        // getChildAt indexes the views that are laid out, so it matches the adapter position only
        // while the first row is visible.
        return grid.getChildAt(position).findViewById(R.id.image_select);
    }

    private void tap(int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private Intent pickPhotos() {
        activity.findViewById(R.id.tvUpload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 照片
        // The selector must be the next started activity; a different first dialog item would
        // start something else.
        Intent selector = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultiImageSelectorActivity.class.getName(), selector.getComponent().getClassName());
        return selector;
    }

    @Test
    public void listShowsAndTapOpensPager() throws Exception {
        open("s3001");
        // Sid s3001 has six materials on the stub server; row 2 is a video and row 0 is not.
        waitRows(6);
        View video = grid.getChildAt(2);
        assertEquals(View.VISIBLE, video.findViewById(R.id.imgVideoPlay).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imgVideoPlay).getVisibility());
        assertEquals("2026年11月11日", ((TextView) video.findViewById(R.id.tvTimeHeader)).getText().toString());

        tap(2);
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(6, pager.getIntExtra("size", 0));
        // The pager receives every row at once: a comma-joined image URL list in which a video's
        // slot holds its thumbnail, plus video-URL and is-video arrays indexed by the same
        // position.
        assertEquals(2, pager.getIntExtra("current", 0));
        assertTrue(pager.getBooleanArrayExtra("isvideo")[2]);
        assertEquals(row(2).getString("mh_url"), pager.getStringArrayExtra("videourls")[2]);
        String[] urls = pager.getStringExtra("imageurl").split(",");
        assertEquals(row(2).getString("thumb_url"), urls[2]); // 视频页显示缩略图
        assertTrue(urls[0], urls[0].startsWith(AsyncHttpClientUtil.BASE_URL + "/files/")); // 列表给完整地址
    }

    @Test
    public void editSelectsAndDeletes() throws Exception {
        open("s3001");
        waitRows(6);
        TextView edit = (TextView) activity.findViewById(R.id.tvAdd);
        // The first click enters edit mode: the label changes to cancel and upload is hidden while
        // rows are being selected.
        edit.performClick();
        assertEquals("取消", edit.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvUpload).getVisibility());
        tap(0);
        tap(1);
        // Tapping row 1 twice toggles its mark on and then off, while row 0 keeps its mark.
        tap(1);
        assertEquals(View.VISIBLE, mark(0).getVisibility());
        assertEquals(View.GONE, mark(1).getVisibility());
        edit.performClick(); // 取消编辑：清除选中标记
        assertEquals("编辑", edit.getText().toString());
        assertEquals(View.GONE, mark(0).getVisibility());

        edit.performClick();
        tap(0);
        tap(3);
        // Rows 0 and 3 are deleted, so six rows minus two leaves four, and the first row left has
        // mh_id 102.
        activity.findViewById(R.id.tvDelete).performClick();
        TestSupport.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(102, row(0).getInt("mh_id"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvUpload).getVisibility());
        // Reopening reloads the list from the server, which shows the deletion was not only local.
        open("s3001"); // 服务器上也已删除
        waitRows(4);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // 如宿主：缩略图真的从文件解码
    public void uploadsPickedPhotosOneAfterAnother() throws Exception {
        open("s3001");
        waitRows(6);
        // The selector lists images from the public Pictures directory, so two copies of one seed
        // photo give it exactly two entries.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        for (String name : Arrays.asList("a.jpg", "b.jpg")) {
            Files.copy(new File("stubs/server/seed/files/photo1.jpg").toPath(), new File(dir, name).toPath());
        }
        Intent selector = pickPhotos();
        // The selector is launched with a limit of 9 picks.
        assertEquals(9, selector.getIntExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 0));
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, selector).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // 列表排版时解码缩略图
        // The selector's views are reached by child index: the content root's third child is the
        // image list, and the second child of its first child is the done button.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(2);
        assertEquals(2, list.getChildCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick(); // 完成(2/9)
        // Passing the picker's own result code and data back plays the system's return to
        // ReportActivity's onActivityResult.
        shadowOf(activity).receiveResult(selector, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSupport.waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // Two uploads add two rows, 6 + 2 = 8, and the last one at index 7 has type .jpg with a
        // full thumbnail URL.
        waitRows(8);
        // The progress dialog has to be closed once the last upload has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(".jpg", row(7).getString("mh_type"));
        assertTrue(row(7).getString("thumb_url").startsWith(AsyncHttpClientUtil.BASE_URL + "/files/"));
        open("s3001");
        waitRows(8);
    }

    @Test
    public void consultResourcesReadOnly() throws Exception {
        // viewType 1 together with an acid and a status limits the list to that consultation and
        // hides both upload and delete.
        open(new Intent().putExtra("sid", "s3001").putExtra("acid", "5002").putExtra("viewType", 1).putExtra("status", "6"));
        waitRows(5); // 只有该会诊的资料
        assertEquals(View.GONE, activity.findViewById(R.id.tvUpload).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvDelete).getVisibility());
    }

    @Test
    public void refusalsAndFailures() throws Exception {
        open("s3002x"); // 不是该用户的就诊人：服务器拒绝，提示其信息
        TestSupport.waitUntil(() -> "无权查看该就诊人的资料".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal still installs an adapter, here with no rows, unlike the subject picker, whose
        // adapter stays null after a refusal.
        assertEquals(0, grid.getAdapter().getCount());
        activity.findViewById(R.id.tvAdd).performClick(); // 没有列表也能进入编辑
        assertEquals("取消", ((TextView) activity.findViewById(R.id.tvAdd)).getText().toString());

        open("s3001");
        waitRows(6);
        Intent selector = pickPhotos(); // 选中的文件已不存在：服务器拒绝，什么也不加
        shadowOf(activity).receiveResult(selector, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, new ArrayList<>(Arrays.asList("/nonexistent/gone.jpg"))));
        // Waiting for the dialog to close makes sure the failed upload has finished before the
        // toast and the row count are read.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("请选择要上传的文件", ShadowToast.getTextOfLatestToast());
        assertEquals(6, grid.getAdapter().getCount());

        String base = AsyncHttpClientUtil.BASE_URL;
        // Port 1 on loopback refuses connections. BASE_URL is restored right after open, so only
        // the list load fails, and the later upload still reaches the stub server.
        AsyncHttpClientUtil.BASE_URL = "http://127.0.0.1:1"; // 列表连不上服务器，上传的照片仍显示
        open("s3001");
        AsyncHttpClientUtil.BASE_URL = base;
        File photo = Files.createTempFile("pick", ".jpg").toFile();
        Files.copy(new File("stubs/server/seed/files/photo1.jpg").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(pickPhotos(), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, new ArrayList<>(Arrays.asList(photo.getPath()))));
        TestSupport.waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // Even with no list loaded, the successful upload appends its row, which gives exactly
        // one.
        waitRows(1);

        AsyncHttpClientUtil.BASE_URL = base + "/files"; // 答复不是 JSON（服务器的 404 文本）
        try {
            open("s3001");
            TestSupport.waitUntil(() -> "暂时无法使用，稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored in finally because the static URL is shared with every later test.
            AsyncHttpClientUtil.BASE_URL = base;
        }
    }
}
