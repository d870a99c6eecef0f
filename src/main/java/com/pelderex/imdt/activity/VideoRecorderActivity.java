/*
 * Records a short video from the camera with sound, using one button: the first press starts
 * recording, and the second press or the time limit stops it. A non-null recorder means recording
 * is in progress, and release frees the recorder and then the camera, nulling both. A successful
 * stop returns the file path as "videopath" with RESULT_OK, while a failed stop deletes the file
 * and finishes without a result. A failed start stays on this screen. Leaving the screen while
 * recording discards the file.
 */
package com.pelderex.imdt.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelderex.imdt.R;

import java.io.File;

/**
 * 录制小视频：停止后返回视频路径(videopath)；未录制就离开不返回结果
 */
public class VideoRecorderActivity extends Activity {
    /**
     * Both permissions are needed from API 23 on. startRecord checks them by index 0 and 1, so the
     * order matters.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private SurfaceView surfaceView;
    private Button btRecord;
    private Camera camera;
    private MediaRecorder recorder;
    private File videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        btRecord = (Button) findViewById(R.id.shoot_button);
        btRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recorder doubles as the recording flag, because release sets it back to null.
                if (recorder == null) {
                    startRecord();
                } else {
                    stopRecord();
                }
            }
        });
    }

    private void startRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED)) {
            // The answer arrives in onRequestPermissionsResult, which calls startRecord again once
            // both are granted.
            requestPermissions(PERMISSIONS, 0);
            return;
        }
        try {
            camera = Camera.open();
            // Rotates the preview by 90 degrees; setOrientationHint(90) below tags the file so
            // players apply the same rotation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            // The camera must be unlocked before MediaRecorder.setCamera so the recorder can use
            // it; release locks it again before releasing it.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // MediaRecorder needs the sources set before the output format, and the format set
            // before the encoders.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOrientationHint(90);
            // 最长10秒，到时即停止并返回
            recorder.setMaxDuration(10000);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecord();
                    }
                }
            });
            // The name is VID_ followed by the current milliseconds, stored in the app's external
            // Movies directory.
            videoFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "VID_" + System.currentTimeMillis() + ".mp4");
            recorder.setOutputFile(videoFile.getPath());
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            // prepare must come after every setting and the output file, and start must come after
            // prepare.
            recorder.prepare();
            recorder.start();
            btRecord.setText(R.string.stop_recording_video);
        } catch (Exception e) {
            Log.e("recorder", "start record failed", e);
            Toast.makeText(this, "无法录制视频", Toast.LENGTH_SHORT).show();
            // Frees whatever was set up before the failure and keeps the screen open so the button
            // can be pressed again.
            release();
        }
    }

    private void stopRecord() {
        try {
            recorder.stop();
            // Uses RESULT_OK, unlike the 0 and 1 codes that other screens in this app use.
            setResult(RESULT_OK, new Intent().putExtra("videopath", videoFile.getPath()));
        } catch (RuntimeException e) {
            // 录制时间过短时没有有效视频
            Log.e("recorder", "stop record failed", e);
            videoFile.delete();
        }
        // Release and finish run whether or not the stop succeeded.
        release();
        finish();
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            // Locks the camera again after the unlock in startRecord, before releasing it.
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The length check makes an empty grant array, as from a cancelled request, count as a
        // denial.
        boolean granted = grantResults.length == PERMISSIONS.length;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            startRecord();
        } else {
            Toast.makeText(this, "没有相机或录音权限", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        // 录制中离开则放弃本次录制
        if (recorder != null) {
            // Releases before deleting so the recorder no longer writes to the file.
            release();
            videoFile.delete();
        }
        super.onPause();
    }
}
