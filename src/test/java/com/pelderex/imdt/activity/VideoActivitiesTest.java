/*
 * Covers recording a short video and playing one back. The recorder screen's private recorder
 * field is read by reflection to reach Robolectric's ShadowMediaRecorder, which tracks state and
 * output path. A seed clip is copied to that path before ReportActivity uploads it. The tests
 * check that recording first asks for permissions, that stopping returns the path, what backing
 * out returns with and without a recording, the stop at the duration limit, and that the player
 * sets and starts the URL it is given.
 */
package com.pelderex.imdt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.widget.Button;
import android.widget.GridView;

import com.pelderex.imdt.R;
import com.pelderex.imdt.TestSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivitiesTest {

    /** The shadow of the screen's recorder (Robolectric's MediaRecorder records nothing). */
    private static ShadowMediaRecorder recorderOf(VideoRecorderActivity activity) throws Exception {
        // Depends on the field being named recorder; if it is renamed, getDeclaredField throws
        // NoSuchFieldException.
        Field f = VideoRecorderActivity.class.getDeclaredField("recorder");
        f.setAccessible(true);
        return Shadow.extract((MediaRecorder) f.get(activity));
    }

    @Test
    public void recordedVideoReturnsItsPathAndUploads() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("13800000001");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, new Intent().putExtra("sid", "s3001")).setup().get();
        GridView grid = (GridView) report.findViewById(R.id.reportView);
        // The row count is taken after the list loads, so the uploaded video's row is expected at
        // index rows.
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() > 0); // 列表已到：上传后多一行
        int rows = grid.getAdapter().getCount();
        report.findViewById(R.id.tvUpload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 小视频
        Intent started = shadowOf(report).getNextStartedActivity();

        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, started).setup().get();
        Button record = (Button) recorder.findViewById(R.id.shoot_button);
        // With no permissions granted, the first click only asks for them, camera first, and the
        // label stays at start recording.
        record.performClick(); // 没有相机和录音权限：先申请
        assertEquals(Manifest.permission.CAMERA, shadowOf(recorder).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("开始录制", record.getText().toString());
        shadowOf(recorder.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // An empty grant array means the request was cancelled: the screen shows a toast and does
        // not record, even though the permissions are now granted.
        recorder.onRequestPermissionsResult(0, new String[0], new int[0]); // 申请被取消：不录制
        assertEquals("没有相机或录音权限", ShadowToast.getTextOfLatestToast());
        // Two granted results make the screen start recording at once, so the recorder state and
        // the button label both change.
        recorder.onRequestPermissionsResult(0, new String[0], new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowMediaRecorder media = recorderOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, media.getState());
        assertEquals("停止录制", record.getText().toString());
        String path = media.getOutputPath();
        // The output goes under the app's own external files directory.
        assertTrue(path, path.startsWith(recorder.getExternalFilesDir(null).getPath()));
        // The second click stops recording and finishes with RESULT_OK and the file path as
        // videopath.
        record.performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        assertEquals(path, shadowOf(recorder).getResultIntent().getStringExtra("videopath"));

        // 录下的文件（Robolectric 的 MediaRecorder 不写文件，这里放入一段视频）由 ReportActivity 上传
        Files.copy(new File("stubs/server/seed/files/clip.mp4").toPath(), new File(path).toPath());
        shadowOf(report).receiveResult(started, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        // Both the toast and the extra row are awaited, because the list reload after the upload
        // is asynchronous.
        TestSupport.waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()) && grid.getAdapter().getCount() == rows + 1);
        assertEquals(".mp4", ((JSONObject) grid.getAdapter().getItem(rows)).getString("mh_type"));
    }

    @Test
    public void leavingReturnsNothingTheTimeLimitReturnsTheVideo() throws Exception {
        // Permissions are granted up front so the first click records at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        VideoRecorderActivity untouched = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
        untouched.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());
        // Backing out before recording returns RESULT_CANCELED with no data.
        assertNull(shadowOf(untouched).getResultIntent());

        ActivityController<VideoRecorderActivity> controller = Robolectric.buildActivity(VideoRecorderActivity.class).setup();
        controller.get().findViewById(R.id.shoot_button).performClick();
        File file = new File(recorderOf(controller.get()).getOutputPath());
        // Creates the file at the output path so that its deletion can be seen; createNewFile
        // returns true only when the file did not exist.
        assertTrue(file.createNewFile());
        controller.get().onBackPressed(); // 录制中离开：放弃这段录像
        controller.pause();
        // By the end of the pause step the recording file is gone and the result is cancelled.
        assertFalse(file.exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());

        VideoRecorderActivity limited = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
        limited.findViewById(R.id.shoot_button).performClick(); // 录满10秒：自动停止并返回
        ShadowMediaRecorder media = recorderOf(limited);
        // Sends the max-duration info event through the listener the screen registered; the screen
        // then stops and returns the path just as a manual stop does.
        media.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertTrue(limited.isFinishing());
        assertEquals(media.getOutputPath(), shadowOf(limited).getResultIntent().getStringExtra("videopath"));
    }

    @Test
    public void playsTheVideoPagesUrl() {
        String url = "http://127.0.0.1:8080/files/clip.mp4";
        VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class, new Intent().putExtra("url", url)).setup().get();
        ShadowVideoView video = Shadow.extract(play.findViewById(R.id.videoView));
        assertEquals(url, video.getVideoURIString());
        // The player has both set the given URI and started playback.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
