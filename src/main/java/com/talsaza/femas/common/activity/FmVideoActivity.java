/*
 * Records a short video with the device camera and returns the file path to the caller. Once the
 * preview surface exists and camera, audio and storage permissions are held, openCamera shows a
 * portrait preview in the idle state. The start button hands the unlocked camera to a
 * MediaRecorder writing an MP4 under DCIM/Camera, and a one-second main-thread timer counts up to
 * 30 seconds. Stopping after at least 5 seconds, or reaching the limit, releases the camera and
 * plays the clip back; confirm then returns the path as the activity result, while cancel reopens
 * the camera. The busy flag, shared by every button handler, drops taps that arrive while a step
 * is still running.
 */
package com.talsaza.femas.common.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaza.femas.common.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own click listener, surface callback and permission callback, so UI events, surface
 * lifecycle and permission results all arrive at methods of this one object.
 */
public class FmVideoActivity extends FmBaseActivity implements View.OnClickListener, SurfaceHolder.Callback, EasyPermissions.PermissionCallbacks{
    private ImageView startButton;
    private ImageView stopButton;
    private ImageView cancelButton;
    private ImageView confirmButton;
    private ImageView changeCameraButton;
    private ImageView pauseButton;
    private ImageView backButton;
    private SurfaceView surfaceView;
    private TextView timerText;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * Facing id of the camera in use. It starts at the back camera, the change button toggles it
     * between back and front, and it also picks the recording orientation hint.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private View progressBar;
    private View timerView;
    private Handler handler;
    /**
     * A fresh handler and runnable are made by each startTimer call; stopRecording removes this
     * runnable, and a running recorder always has one because start calls startTimer right after
     * mediaRecorder.start.
     */
    private Runnable timerTask;
    /**
     * Seconds counted by timer ticks since recording began; the tick compares it against 30 and
     * the stop handler against 5.
     */
    private int elapsedSeconds;
    /**
     * Re-entry guard for the button handlers: each handler returns at once while it is true. It is
     * cleared by openCamera, by every timer tick and at the end of the stop and pause branches,
     * and it is left set after back and confirm, which finish the activity.
     */
    private boolean busy;
    /**
     * Read from the params JSON in onCreate; optString leaves each one empty when its key is
     * missing.
     */
    String token;
    String account;
    String url;
    /**
     * All four are checked together before the camera opens and are requested under code 21, the
     * same code the annotation on openCameraWhenPermitted listens for.
     */
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Set once playback is started from the pause button; the surface touch listener pauses only
     * while it is true, and openCamera clears it.
     */
    private boolean paused;
    private File videoDir;
    /**
     * Created on the first prepareVideoFile call and then kept, so every recording made in one
     * activity instance writes to this same path.
     */
    private File videoFile;
    /**
     * EasyPermissions calls this after all permissions requested under code 21 are granted, so the
     * camera opens without waiting for another surface callback.
     */
    @AfterPermissionGranted(21)
    private void openCameraWhenPermitted() {
        if (EasyPermissions.hasPermissions(this, requiredPermissions)) {
            openCamera(cameraId);
        }
    }
    /**
     * Maps the surface view width to a camcorder quality level; the height is only printed. For
     * example a width of 720 gives QUALITY_720P, 1080 gives QUALITY_1080P, and any width above
     * 2160 keeps QUALITY_HIGH.
     */
    private int chooseVideoProfile(int surfaceViewWidth, int surfaceViewHeight) {
        /* 录制的类型根据手机的分辨率来选择 */
        int quality = CamcorderProfile.QUALITY_HIGH;
        System.out.println("surfaceview: "+surfaceViewWidth + "/" + surfaceViewHeight);
        if (surfaceViewWidth <= 480) {
            quality = CamcorderProfile.QUALITY_480P;
        } else if (surfaceViewWidth <= 720) {
            quality = CamcorderProfile.QUALITY_720P;
        } else if (surfaceViewWidth <= 1080) {
            quality = CamcorderProfile.QUALITY_1080P;
        } else if (surfaceViewWidth <= 2160) {
            quality = CamcorderProfile.QUALITY_2160P;
        }
        return quality;
    }


    /**
     * Builds the output path under the public DCIM/Camera folder, creating the folder when it is
     * absent. The name is VID_ followed by the time of the first call in yyyyMMdd_HHmmss form and
     * .mp4.
     */
    private void prepareVideoFile() {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            // The dialog finishes the activity only when confirmed; the method does not return
            // early and still builds the path.
            new AlertDialog.Builder(this).setMessage("无SD卡存储").setPositiveButton("确定", (dialog, which) -> finish()).setCancelable(false).create().show();
        }
        if (this.videoDir == null) {
            this.videoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        }
        if (!this.videoDir.exists()) {
            this.videoDir.mkdirs();
        }
        String timeText = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String fileName = "VID_" + timeText + ".mp4";
        if (this.videoFile == null) {
            this.videoFile = new File(this.videoDir, fileName);
        }
    }
    /**
     * Shown when a permission was permanently denied: confirming opens this app's system settings
     * page and cancelling finishes the activity. The dialog cannot be dismissed any other way.
     */
    private void showPermissionSettingsDialog() {
        new AlertDialog.Builder(this).setMessage("应用需要开启权限，否则无法正常使用，请打开设置").setPositiveButton("确定", (dialog, which) -> {
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivity(intent);
        }).setNegativeButton("取消", (dialog, which) -> finish()).setCancelable(false).create().show();
    }
    /**
     * Opens the camera with the given facing id and puts the screen back in the idle recording
     * state, with only start, change camera and back visible and busy and paused cleared. It then
     * sizes the surface from a camcorder profile, applies focus and stabilization where supported
     * and starts the preview on the current holder, so it must run after the surface exists and
     * the permissions are held.
     */
    private void openCamera(int id) {
        // Any camera still held is released first so that the device can be opened again.
        if (this.camera != null) {
            releaseCamera();
        }
        this.camera = Camera.open(id);
        if (this.camera == null) {
            new AlertDialog.Builder(this).setMessage("未能获取到相机").setPositiveButton("确定", (dialog, which) -> finish()).setCancelable(false).create().show();
        }
        this.busy = false;
        this.paused = false;
        this.pauseButton.setVisibility(View.GONE);
        this.stopButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.GONE);
        this.confirmButton.setVisibility(View.GONE);
        this.timerView.setVisibility(View.GONE);
        this.startButton.setVisibility(View.VISIBLE);
        this.changeCameraButton.setVisibility(View.VISIBLE);
        this.backButton.setVisibility(View.VISIBLE);
        // Turns the preview 90 degrees so the sensor image shows upright on a portrait screen.
        this.camera.setDisplayOrientation(90);
        Camera.Parameters params = this.camera.getParameters();
        int quality = chooseVideoProfile(surfaceView.getWidth(), surfaceView.getHeight());
        // A camera lacking the chosen profile uses its highest one, which every camera has.
        if (!CamcorderProfile.hasProfile(id, quality)) {
            quality = CamcorderProfile.QUALITY_HIGH;
        }
        CamcorderProfile profile = CamcorderProfile.get(id, quality);
        // Width and height are swapped because the preview is rotated: a 1080P profile of 1920 by
        // 1080 makes the surface 1080 wide and 1920 tall.
        RelativeLayout.LayoutParams cameraSurfaceParams = new RelativeLayout.LayoutParams(profile.videoFrameHeight, profile.videoFrameWidth);
        cameraSurfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cameraSurfaceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        surfaceView.setLayoutParams(cameraSurfaceParams);
        // The preview size is fixed at 1280 by 720 whatever profile sized the view, matching the
        // size later given to the recorder.
        params.setPreviewSize(1280, 720);
        params.set("orientation", "portrait");
        // Continuous video focus and stabilization are set only when the camera lists them, since
        // setParameters rejects values the camera does not support.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(true);
        }
        this.camera.setParameters(params);
        // If binding the surface fails, the error is only printed and the preview is still
        // started.
        try {
            camera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();

    }
    /**
     * Plays the recorded file on the same surface after the camera has let it go. The player is
     * created but not started: the pause button shown at the end starts it, and the completion
     * listener shows that button again when playback ends.
     */
    private void startPlayback() {
        if (videoFile == null) {
            return;
        }
        releasePlayer();
        this.mediaPlayer = MediaPlayer.create(this, Uri.parse(videoFile.getAbsolutePath()));
        this.mediaPlayer.setDisplay(surfaceHolder);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
        this.mediaPlayer.setOnCompletionListener(player -> pauseButton.setVisibility(View.VISIBLE));
        try {
            mediaPlayer.prepare();
        }
        catch (Exception e) {
            // Exceptions from prepare are only printed, and the pause button is shown regardless.
            e.printStackTrace();
        }
        this.pauseButton.setVisibility(View.VISIBLE);
    }
    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected boolean isKeepScreenOn() {
        // 控制屏幕常亮
        return true;
    }
    /**
     * Ends a recording only if one is running, so back, surface destruction and the timer can all
     * call it without checking first. It also removes the pending timer tick, then swaps the stop
     * control for cancel and confirm.
     */
    private void stopRecording() {
        if (this.mediaRecorder != null) {
            this.stopButton.setVisibility(View.GONE);
            this.timerView.setVisibility(View.GONE);
            this.mediaRecorder.stop();
            this.handler.removeCallbacks(this.timerTask);
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            this.cancelButton.setVisibility(View.VISIBLE);
            this.confirmButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Posts a tick every second on the main looper, so the runnable can update views directly.
     * Each tick counts a second; the 31st tick, when the count passes 30, stops recording, frees
     * the camera and starts playback instead of posting again.
     */
    private void startTimer() {
        this.handler = new Handler(Looper.getMainLooper());
        this.elapsedSeconds = 0;
        this.timerTask = new Runnable() {
            @Override
            public void run() {
                elapsedSeconds++;
                if (elapsedSeconds > 30) {
                    stopRecording();
                    releaseCamera();
                    startPlayback();
                } else {
                    // Minutes stay at 00 because the shown count never goes above 30; 7 seconds
                    // reads 00:07.
                    String formattedTime = String.format("00:%02d",elapsedSeconds);
                    timerText.setText(formattedTime);
                    handler.postDelayed(this, 1000);
                    // Because busy is cleared only here during recording, the stop button is
                    // ignored until the first tick, about one second after start.
                    busy = false;
                }
            }
        };
        this.timerText.setText("00:00");
        this.handler.postDelayed(this.timerTask, 1000);
    }

    /**
     * Stops the preview before releasing, then nulls the field so later calls do nothing.
     */
    private void releaseCamera() {
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * Stops, resets and releases the player, then nulls the field so repeated calls do nothing.
     */
    private void releasePlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    protected int setContentView() {
        return R.layout.fm_activity_camera;
    }
    @Override
    public void onBackPressed() {
        // Asks for confirmation first; on yes it ends any recording and frees camera and player
        // before the default back handling, while cancel leaves everything as it was.
        new AlertDialog.Builder(this).setTitle("提示").setMessage("返回会取消当前所有操作").setPositiveButton("确定", (dialog, which) -> {
            stopRecording();
            releaseCamera();
            releasePlayer();
            super.onBackPressed();
        }).setNegativeButton("取消", (dialog, which) -> {
        }).setCancelable(false).create().show();
    }
    /**
     * Nothing is needed here because the annotated openCameraWhenPermitted acts on the grant.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {}
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A permanent denial can only be undone in system settings, so the settings dialog is
        // shown; otherwise the activity closes.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showPermissionSettingsDialog();
        } else {
            finish();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls the granted or denied callback and any
        // method annotated with this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller passes a JSON string in the params extra with account, token, url and
        // rankText keys; a parse failure is only printed.
        String params = getIntent().getStringExtra("params");
        JSONObject paramsJson = null;
        try {
            paramsJson = new JSONObject(params);
            this.account = paramsJson.optString("account");
            this.token = paramsJson.optString("token");
            this.url = paramsJson.optString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.progressBar = findViewById(R.id.modal_progressbar);
        this.startButton = findViewById(R.id.start);
        this.stopButton = findViewById(R.id.stop);
        this.changeCameraButton = findViewById(R.id.change);
        this.pauseButton = findViewById(R.id.pause);
        this.surfaceView = findViewById(R.id.surfaceview);
        TextView cameraMsg = findViewById(R.id.cameraMsg);
        this.confirmButton = findViewById(R.id.confirm);
        this.cancelButton = findViewById(R.id.cancel);
        this.backButton = findViewById(R.id.back);
        this.timerText = findViewById(R.id.timer);
        this.timerView = findViewById(R.id.timerView);
        assert paramsJson != null;
        // The rankText value becomes the text of the cameraMsg view over the preview.
        cameraMsg.setText(paramsJson.optString("rankText"));

        this.pauseButton.setOnClickListener(this);
        this.startButton.setOnClickListener(this);
        this.stopButton.setOnClickListener(this);
        this.changeCameraButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.setKeepScreenOn(true);
        // The camera is not opened here; surfaceCreated does that, because the preview needs a
        // live surface.
        surfaceHolder.addCallback(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.start) {
            if (this.busy) {
                return;
            }
            this.busy = true;
            this.changeCameraButton.setVisibility(View.GONE);
            this.backButton.setVisibility(View.GONE);
            this.startButton.setVisibility(View.GONE);
            this.timerView.setVisibility(View.VISIBLE);
            this.stopButton.setVisibility(View.VISIBLE);
            // The camera has to be unlocked before MediaRecorder can take it over, which setCamera
            // does straight after.
            this.camera.unlock();
            this.mediaRecorder = new MediaRecorder();
            this.mediaRecorder.setCamera(this.camera);
            // The recorder setters follow the order MediaRecorder requires: sources, then output
            // format, then encoders and sizes, then the output file, then prepare and start.
            this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            this.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
            // 输出格式为MP4
            this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // 音频编码
            this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 视频编码为H264
            this.mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 3 * 1024 * 1024 is 3,145,728 bits per second.
            this.mediaRecorder.setVideoEncodingBitRate(3*1024*1024);
            // 录制出来视频宽*高
            this.mediaRecorder.setVideoSize(1280, 720);
            // The back camera's frames are tagged with 90 degrees and the front camera's with 270
            // so the file plays upright in portrait.
            this.mediaRecorder.setOrientationHint(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270);
            prepareVideoFile();
            this.mediaRecorder.setOutputFile(this.videoFile.getAbsolutePath());
            this.mediaRecorder.setPreviewDisplay(this.surfaceHolder.getSurface());
            try {
                this.mediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // The recorder cannot start: it is let go, and the reopened camera is back at the
                // idle recording state.
                this.mediaRecorder.release();
                this.mediaRecorder = null;
                openCamera(cameraId);
                return;
            }
            this.mediaRecorder.start();
            // The timer starts only after the recorder is running, so a failed prepare never
            // leaves a tick pending.
            startTimer();
        } else if (id == R.id.stop) {
            if (this.busy) {
                return;
            }
            this.busy = true;
            stopRecording();
            // A recording of 4 counted seconds or fewer returns to the idle controls without
            // reopening the camera, while 5 or more goes to playback.
            if (elapsedSeconds < 5) {
                // 视频时长不足5秒，回到录制界面
                this.cancelButton.setVisibility(View.GONE);
                this.confirmButton.setVisibility(View.GONE);
                this.startButton.setVisibility(View.VISIBLE);
                this.changeCameraButton.setVisibility(View.VISIBLE);
                this.backButton.setVisibility(View.VISIBLE);
                Toast.makeText(this, "视频小于5秒，暂不支持", Toast.LENGTH_SHORT).show();
            } else {
                releaseCamera();
                startPlayback();
            }
            busy = false;
        } else if (id == R.id.confirm) {
            if (this.busy) {
                return;
            }
            this.busy = true;
            releasePlayer();
            // The media scan broadcast, the result and finish run on a separate thread while the
            // progress bar shows; the result extra holds the file's absolute path under the key
            // result.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Uri uri = Uri.fromFile(videoFile);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(intent);
                    Intent data = new Intent();
                    data.putExtra("result", videoFile.getAbsolutePath());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }.start();
            progressBar.setVisibility(View.VISIBLE);
        } else if (id == R.id.cancel) {
            if (this.busy) {
                return;
            }
            this.busy = true;
            // Discarding the clip frees the player and reopens the same camera, which also clears
            // busy and brings back the idle controls.
            releasePlayer();
            openCamera(this.cameraId);
        }else if (id == R.id.back) {
            if (this.busy) {
                return;
            }
            this.busy = true;
            releaseCamera();
            finish();
        }else if (id == R.id.change) {
            if (this.busy) {
                return;
            }
            this.busy = true;
            releaseCamera();
            // Flips between the back and front ids; openCamera then clears busy.
            this.cameraId = this.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            openCamera(this.cameraId);
        } else if (id == R.id.pause) {
            if (this.busy) {
                return;
            }
            this.busy = true;
            // Despite its id, this button starts or resumes playback. After that, touching the
            // surface pauses the player and brings the button back, and the listener returns false
            // so the touch is not consumed.
            this.paused = true;
            this.pauseButton.setVisibility(View.GONE);
            this.mediaPlayer.start();
            busy = false;
            this.surfaceView.setOnTouchListener((v, event) -> {
                if (!busy) {
                    if (paused) {
                        busy = true;
                        mediaPlayer.pause();
                        pauseButton.setVisibility(View.VISIBLE);
                        busy = false;
                    }
                }
                return false;
            });
        }
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        verifyStoragePermissions();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface ends any recording and frees camera and player, since none of them
        // has anything to draw on.
        stopRecording();
        releaseCamera();
        releasePlayer();
    }
    /**
     * Opens the camera right away when all four permissions are held; otherwise requests them
     * under code 21, after which openCameraWhenPermitted or onPermissionsDenied continues.
     */
    public void verifyStoragePermissions() {
        if (!EasyPermissions.hasPermissions(this, requiredPermissions)) {
            EasyPermissions.requestPermissions(this, "应用需要开启权限", 21, requiredPermissions);
        } else {
            openCamera(this.cameraId);
        }
    }

}
