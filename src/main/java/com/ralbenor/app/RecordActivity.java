/*
 * Runs one recording session for a mission situation: it loads the mission title, situation label
 * and step names, builds the camera screen in code, and opens the camera once both the preview
 * surface and camera permission exist. The record ring starts at once or after a countdown, and
 * start brings up the audio, IMU, beacon and sync recorders before asking the camera to record.
 * Once the camera confirms, a face-check step loops on the main handler. It takes preview frames,
 * brightens dark ones, runs face detection on one worker thread and asks the server about
 * identity, until five frontal frames in a row come with an accepted identity or the user skips.
 * Stopping writes meta.json on a background thread with the marks, face-check result and recorder
 * metadata, then opens the survey screen. The flags recording, busy, countdownLeft and
 * faceChecking decide which controls respond.
 */
package com.ralbenor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 녹화 화면. */
public class RecordActivity extends BaseActivity implements TextureView.SurfaceTextureListener {

    /**
     * Timer choices in seconds, cycled in this order by cycleTimer; 0 means recording starts on
     * the first press.
     */
    private static final int[] TIMERS = {0, 3, 5, 10};

    private TextureView preview;
    private FrameLayout faceLayer;
    private TextView faceSkip, faceTitle, faceSub, countdown, status, markBtn, timerBtn;
    private View switchBtn;
    private FaceOval faceOval;
    private RecordRing recBtn;
    private LinearLayout controls, top, zoomBar;
    private SharedPreferences prefs;

    /**
     * The camera is created in openCamera and set back to null when switching sides, while the
     * other four recorders are created anew on each start.
     */
    private CameraRecorder camera;
    private AudioWav audio;
    private Imu imu;
    private Beacon beacon;
    private ServerSync sync;

    /**
     * Main-thread handler that runs the countdown, the status tick, the face loop, the mark label
     * reset and every recorder callback's UI work; onDestroy clears all of its callbacks.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Read once in onCreate because the markIdle runnable and the recording start both reuse it.
     */
    private String markIdleLabel;
    /**
     * A single thread, so detections and server requests from the face loop run one at a time in
     * frame order.
     */
    private final ExecutorService faceWorker = Executors.newSingleThreadExecutor();

    /** 타원 안에 충분히 큰 얼굴이 있는지. */
    static boolean frontalIn(Bitmap src, RectF oval) {
        // FaceDetector는 RGB_565만 받는다
        Bitmap b = src.copy(Bitmap.Config.RGB_565, false);
        // Only the RGB_565 copy is recycled here, even when detection throws; the caller's bitmap
        // stays usable.
        try {
            // Up to three faces can come back, and any one of them that passes all three checks is
            // enough.
            FaceDetector.Face[] faces = new FaceDetector.Face[3];
            int n = new FaceDetector(b.getWidth(), b.getHeight(), faces.length).findFaces(b, faces);
            PointF mid = new PointF();
            for (int i = 0; i < n; i++) {
                FaceDetector.Face f = faces[i];
                // The midpoint lies between the eyes; with an oval 300 px wide, eyes must be at
                // least 54 px apart and that point must fall inside the oval.
                f.getMidPoint(mid);
                // 눈 사이 거리가 타원 가로의 18% 이상이고 중심이 타원 안에 있어야 한다
                if (f.confidence() >= 0.4f && f.eyesDistance() >= oval.width() * 0.18f
                        && oval.contains(mid.x, mid.y)) return true;
            }
            return false;
        } finally { b.recycle(); }
    }
    /**
     * countdownLeft above 0 means a countdown is running; timerSeconds is the chosen delay, saved
     * as rec_timer.
     */
    private int countdownLeft, timerSeconds;
    /**
     * busy covers a start waiting for the camera and a save in progress; front is the camera side,
     * saved as rec_front.
     */
    private boolean recording, faceChecking, facePassed, noPerson, busy, front;
    /**
     * Written by askServer's thread and read on the main and worker threads.
     */
    private volatile String identity = "pending";   // pending | checked | mismatch | no_registry | offline
    /**
     * -1 means no similarity has arrived yet; faceCheckInfo writes identity_score only when this
     * is 0 or more.
     */
    private volatile double identityScore = -1;
    /**
     * Wall-clock time of the last identity request, read and written on the face worker thread to
     * space requests at least a second apart.
     */
    private long lastIdMs;
    /**
     * The JPEG is encoded on the calling thread before the request thread starts, so the caller
     * may recycle the bitmap as soon as this returns.
     */
    private void askServer(Bitmap bm) {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 88, jpg);
        byte[] data = jpg.toByteArray();
        new Thread(() -> {
            try {
                // The reply is read for three fields: registered, match and similarity.
                JSONObject r = Uploader.call(this, "POST", "/api/face/check", data, "image/jpeg");
                boolean reg = r.optBoolean("registered");
                // Stores whether the server has a face on record for the owner, whatever the match
                // outcome.
                Store.setOwnerFace(this, reg);
                if (!reg) identity = "no_registry";
                else {
                    // Keeps the highest similarity across repeated requests; the lock makes the
                    // read-compare-write a single step between overlapping request threads.
                    synchronized (this) { identityScore = Math.max(identityScore, r.optDouble("similarity", -1)); }
                    // Once identity is checked, faceLoop stops sending requests for this session.
                    identity = r.optBoolean("match") ? "checked" : "mismatch";
                }
            } catch (Exception e) {
                // An error only replaces a still-pending identity. HTTP 422 keeps it pending so a
                // later frame asks again, and any other error sets offline, which onFace accepts.
                if (identity.equals("pending"))
                    identity = (e instanceof Uploader.HttpError) && ((Uploader.HttpError) e).code == 422
                            ? "pending" : "offline";
            }
        }).start();
    }

    /**
     * steps starts empty so the top panel shows only the base steps label when the mission has no
     * primitives or fails to load.
     */
    private String missionId, situation, title, situationShown, steps = "";
    private File dir;
    private long startNs;
    /**
     * Clock.now stamps of mark taps in the current recording; cleared when the camera confirms the
     * start and saved as self_marks_ns.
     */
    private final List<Long> marks = new ArrayList<>();
    /**
     * With three marks the idle label reads as the label followed by " · 3"; with none it is the
     * bare label.
     */
    private final Runnable markIdle = () -> markBtn.setText(marks.isEmpty() ? markIdleLabel
            : String.format(Locale.KOREA, "%s · %d", markIdleLabel, marks.size()));

    /**
     * The camera is not opened here; it opens from the surface callback or the permission result,
     * whichever comes after the other condition holds.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        markIdleLabel = getString(R.string.mark_idle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Holds the last timer choice and camera side so they persist between sessions.
        prefs = getSharedPreferences("ralbenor", MODE_PRIVATE);
        timerSeconds = prefs.getInt("rec_timer", 0);
        front = prefs.getBoolean("rec_front", false);

        missionId = getIntent().getStringExtra("mission");
        situation = getIntent().getStringExtra("situation");
        try {
            // On any failure the title falls back to the mission id, and situationShown and steps
            // keep whatever was set before it, possibly null and empty.
            JSONObject m = Store.mission(this, missionId);
            title = m.getString("title");
            situationShown = situation;
            JSONArray ss = m.optJSONArray("situations");
            // The raw situation string is looked up by position in the mission's list and replaced
            // by Store.situationLabel for that index.
            for (int i = 0; ss != null && i < ss.length(); i++)
                if (ss.optString(i).equals(situation)) situationShown = Store.situationLabel(this, m, i);
            JSONArray prims = m.optJSONArray("primitives");
            // In Korean each primitive is looked up in primitivesKo and falls back to its raw
            // name; other languages use an empty object, so primitives a and b read as "a → b".
            JSONObject ko = Store.lang(this).equals("ko") ? Store.primitivesKo(this) : new JSONObject();
            StringBuilder b = new StringBuilder();
            for (int i = 0; prims != null && i < prims.length(); i++)
                b.append(i > 0 ? " → " : "").append(ko.optString(prims.getString(i), prims.getString(i)));
            steps = b.toString();
        } catch (Exception e) { title = missionId; }

        build();

        // Both permissions are asked for if either is missing; onRequestPermissionsResult then
        // tries to open the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
    }

    /**
     * All views hang off one FrameLayout, and later children draw on top: preview, face layer, top
     * panel, countdown, zoom bar, controls and mark button.
     */
    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        Ui.fitPreview(this, preview);
        root.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // 두 손가락 핀치 줌
        ScaleGestureDetector pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // Multiplies the current zoom by the gesture's scale factor, so zoom 2 with factor
                // 1.1 asks for 2.2, then repaints the preset buttons.
                if (camera != null) { camera.setZoom(camera.zoom() * d.getScaleFactor()); paintZoom(); }
                return true;
            }
        });
        // Returning true takes every touch on the preview, so the detector sees whole two-finger
        // gestures.
        preview.setOnTouchListener((v, e) -> { pinch.onTouchEvent(e); return true; });

        // 1단계: 얼굴 타원과 건너뛰기
        faceLayer = new FrameLayout(this);
        // Stays hidden until the camera confirms recording and startFaceCheck shows it.
        faceLayer.setVisibility(View.GONE);
        faceOval = new FaceOval(this);
        faceLayer.addView(faceOval, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        faceTitle = shadowText(22, true);
        box.addView(faceTitle);
        faceSub = shadowText(15, false);
        faceSub.setPadding(0, Ui.dp(this, 6), 0, 0);
        box.addView(faceSub);
        faceSkip = Ui.text(this, getString(R.string.no_person), 14, Color.WHITE, true);
        faceSkip.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
        faceSkip.setBackground(Ui.round(0x88000000, Ui.dp(this, 20)));
        faceSkip.setVisibility(View.GONE);
        // Skipping ends the check as not passed with noPerson set, which picks the no-face title
        // and the go-ahead subtitle in endFaceCheck.
        faceSkip.setOnClickListener(v -> { noPerson = true; endFaceCheck(false); });
        box.addView(faceSkip, Ui.margins(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 14, 0, 0));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        // Raises the face texts above the bottom controls.
        bp.bottomMargin = Ui.dp(this, 150);
        faceLayer.addView(box, bp);
        root.addView(faceLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // 맨 위 – 임무·상황
        top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackground(Ui.round(0x99000000, Ui.dp(this, 18)));
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        top.addView(Ui.text(this, getString(R.string.mission_name, title) + "  " + Ui.plusWon(this, Store.perMission(this)),
                17, Color.WHITE, true));

        // 이번 임무의 수행 단계
        TextView seq = Ui.text(this, steps.isEmpty() ? getString(R.string.steps_two) : getString(R.string.steps_two) + " · " + steps, 13, Ui.ACCENT, true);
        seq.setPadding(0, Ui.dp(this, 8), 0, 0);
        top.addView(seq);
        // Shows the situation before recording; tick replaces this text every half second while
        // recording.
        status = Ui.text(this, getString(R.string.situation_line, situationShown != null ? situationShown : situation),
                13, 0xDDFFFFFF, false);
        status.setPadding(0, Ui.dp(this, 6), 0, 0);
        top.addView(status);
        root.addView(top);

        // 카운트다운 숫자
        countdown = shadowText(96, true);
        countdown.setGravity(Gravity.CENTER);
        countdown.setVisibility(View.GONE);
        root.addView(countdown, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // 줌 단계 – 배율은 카메라가 열린 뒤에 채운다
        zoomBar = new LinearLayout(this);
        zoomBar.setGravity(Gravity.CENTER);
        zoomBar.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        zoomBar.setBackground(Ui.round(0x55000000, Ui.dp(this, 24)));
        zoomBar.setVisibility(View.GONE);
        root.addView(zoomBar);

        // 하단 – 타이머·녹화·카메라 전환
        controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));

        timerBtn = Ui.text(this, "", 14, Color.WHITE, true);
        timerBtn.setGravity(Gravity.CENTER);
        timerBtn.setBackground(Ui.pressable(0x55000000, Ui.dp(this, 26)));
        timerBtn.setOnClickListener(v -> cycleTimer());
        // Sets the timer label from the saved choice before the first press.
        paintTimer();

        recBtn = new RecordRing(this);
        recBtn.setCameraStyle();
        recBtn.setContentDescription(getString(R.string.record_btn));
        // One button handles start, countdown cancel and stop, as chosen by press.
        recBtn.setOnClickListener(v -> press());

        FrameLayout sw = new FrameLayout(this);
        sw.setBackground(Ui.pressable(0x55000000, Ui.dp(this, 26)));
        Icon swi = new Icon(this, Icon.SWITCH, Color.WHITE);
        sw.addView(swi, new FrameLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26), Gravity.CENTER));
        sw.setContentDescription(getString(R.string.switch_camera));
        sw.setOnClickListener(v -> switchCamera());
        switchBtn = sw;

        controls.addView(timerBtn, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        controls.addView(recBtn, new LinearLayout.LayoutParams(Ui.dp(this, 78), Ui.dp(this, 78)));
        controls.addView(switchBtn, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        root.addView(controls);

        // 녹화 중 이벤트 표시 버튼
        markBtn = Ui.text(this, markIdleLabel, 13, Color.WHITE, true);
        markBtn.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        markBtn.setBackground(Ui.pressable(0x66000000, Ui.dp(this, 18)));
        markBtn.setContentDescription(getString(R.string.mark_desc));
        markBtn.setVisibility(View.GONE);
        // Taps count only while recording. The count shows for 1.5 s before markIdle restores the
        // label, and removing the pending reset first makes quick taps restart that window.
        markBtn.setOnClickListener(v -> {
            if (!recording) return;
            marks.add(Clock.now());
            markBtn.setText(getString(R.string.marked, marks.size()));
            ui.removeCallbacks(markIdle);
            ui.postDelayed(markIdle, 1500);
        });
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
        mp.bottomMargin = Ui.dp(this, 130);
        root.addView(markBtn, mp);

        setContentView(root);
        // Runs after every view exists, since it replaces layout params on the controls, zoom bar,
        // top panel and mark button.
        applyLayout();
    }

    private TextView shadowText(float sp, boolean bold) {
        TextView t = Ui.text(this, "", sp, Color.WHITE, bold);
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(10, 0, 0, Color.BLACK);
        return t;
    }

    /** 가로면 버튼을 세로로 쌓고 화면 오른쪽에 붙인다. */
    private void applyLayout() {
        // Recomputed on each call so a rotation moves the controls to the right edge or back to
        // the bottom.
        boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        controls.setOrientation(land ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int gap = Ui.dp(this, 34);
        // Each control gets half the 34 dp gap on both sides along the stacking axis, so
        // neighboring buttons end up 34 dp apart.
        for (int idx = 0; idx < controls.getChildCount(); idx++) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) controls.getChildAt(idx).getLayoutParams();
            p.setMargins(land ? 0 : gap / 2, land ? gap / 2 : 0, land ? 0 : gap / 2, land ? gap / 2 : 0);
        }
        controls.setLayoutParams(new FrameLayout.LayoutParams(land ? WRAP_CONTENT : MATCH_PARENT, land ? MATCH_PARENT : WRAP_CONTENT,
                land ? (Gravity.END | Gravity.CENTER_VERTICAL) : (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)));
        // 줌 단계도 방향을 따른다
        zoomBar.setOrientation(land ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams zp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                land ? (Gravity.END | Gravity.CENTER_VERTICAL) : (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Keeps the zoom bar clear of the control strip, 120 dp from the right in landscape and
        // 128 dp up in portrait.
        if (land) zp.rightMargin = Ui.dp(this, 120); else zp.bottomMargin = Ui.dp(this, 128);
        zoomBar.setLayoutParams(zp);
        // 상단 정보도 같은 오른쪽 띠를 피한다
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        // The 120 dp right margin in landscape matches the zoom bar's so the top panel does not
        // cover the controls.
        tp.setMargins(Ui.dp(this, 12), Ui.dp(this, 36), land ? Ui.dp(this, 120) : Ui.dp(this, 12), 0);
        top.setLayoutParams(tp);
        // 가로일 때 이벤트 표시는 왼쪽 하단으로 뺀다
        FrameLayout.LayoutParams mp = (FrameLayout.LayoutParams) markBtn.getLayoutParams();
        mp.gravity = land ? (Gravity.START | Gravity.BOTTOM) : (Gravity.BOTTOM | Gravity.CENTER);
        mp.bottomMargin = land ? Ui.dp(this, 20) : Ui.dp(this, 130);
        mp.leftMargin = land ? Ui.dp(this, 20) : 0;
        markBtn.setLayoutParams(mp);
    }

    /**
     * Re-runs the layout and refits the preview without rebuilding views, so recording and
     * face-check state carry through a rotation.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLayout();
        Ui.applyFit(this, preview);
    }

    /**
     * The result arrays are not read; openCamera checks camera permission itself and returns early
     * without it.
     */
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        if (preview.isAvailable()) openCamera(preview.getSurfaceTexture());
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { openCamera(st); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { Ui.applyFit(this, preview); }
    /**
     * Returning true lets the system release the surface texture.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}

    private void openCamera(SurfaceTexture st) {
        // Returns early when a camera already exists, so the surface callback and the permission
        // result never open two cameras.
        if (camera != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        camera = new CameraRecorder(this);
        camera.open(st, new CameraRecorder.Ready() {
            @Override public void ok() { ui.post(() -> {
                // The zoom presets depend on the opened camera's min and max zoom, so the bar is
                // rebuilt after each open.
                buildZoomBar();
                Ui.applyFit(RecordActivity.this, preview);
            }); }
            @Override public void fail(String why) {
                ui.post(() -> Toast.makeText(RecordActivity.this, getString(R.string.camera_fail, why), Toast.LENGTH_LONG).show());
            }
        }, front);
    }

    /** 녹화·저장·카운트다운 중에는 전환하지 않는다. */
    private void switchCamera() {
        // Switching is blocked while recording, while a start or save is busy, and while a
        // countdown runs.
        if (recording || busy || countdownLeft > 0) return;
        front = !front;
        prefs.edit().putBoolean("rec_front", front).apply();
        // Clearing the field lets openCamera's early return pass so the other side can open.
        if (camera != null) camera.close();
        camera = null;
        if (preview.isAvailable()) openCamera(preview.getSurfaceTexture());
        say(getString(front ? R.string.front_camera : R.string.back_camera));
    }

    /** 이 카메라의 배율 범위에 드는 단계만 버튼으로 만든다. */
    private void buildZoomBar() {
        zoomBar.removeAllViews();
        if (camera == null) return;
        float[] fs = {0.5f, 1, 2, 5};
        for (float z : fs) {
            // Presets outside the camera's range are skipped, with 0.01 of slack; with a range of
            // 1 to 10, only 1×, 2× and 5× appear.
            if (z < camera.minZoom() - 0.01f || z > camera.maxZoom() + 0.01f) continue;
            // 0.5 is labeled ".5×" and the others by their whole number, such as "2×".
            TextView b = Ui.text(this, (z < 1 ? ".5" : Integer.toString((int) z)) + "×", 13, Color.WHITE, true);
            b.setGravity(Gravity.CENTER);
            // The tag holds the preset value that paintZoom compares with the current zoom.
            b.setTag(z);
            b.setOnClickListener(v -> { camera.setZoom(z); paintZoom(); });
            zoomBar.addView(b, Ui.margins(this, Ui.dp(this, 40), Ui.dp(this, 40), 0, 3, 3, 3, 3));
        }
        // The bar is shown only with at least two presets and no face check running; endFaceCheck
        // shows it later otherwise.
        zoomBar.setVisibility(zoomBar.getChildCount() > 1 && !faceChecking ? View.VISIBLE : View.GONE);
        paintZoom();
    }

    private void paintZoom() {
        if (camera == null) return;
        // A preset counts as current when it is within 0.05 of the camera's zoom, so a pinch to
        // 2.03 still highlights 2×.
        float z = camera.zoom();
        for (int i = 0; i < zoomBar.getChildCount(); i++) {
            TextView b = (TextView) zoomBar.getChildAt(i);
            boolean on = Math.abs((Float) b.getTag() - z) < 0.05f;
            b.setTextColor(on ? Ui.ACCENT : Color.WHITE);
            b.setBackground(Ui.round(on ? 0xAA000000 : 0x33000000, Ui.dp(this, 20)));
            if (on || i == 0) b.setText(on && Math.abs(z - Math.round(z)) > 0.05f && z > 1
                    ? String.format(Locale.US, "%.1f×", z) : b.getText());
        }
    }

    // ---------- 타이머 ----------
    private void cycleTimer() {
        // Locked while recording or counting down, so the delay in use cannot change
        // mid-countdown.
        if (recording || countdownLeft > 0) return;
        int i = 0;
        while (i < TIMERS.length && TIMERS[i] != timerSeconds) i++;
        timerSeconds = TIMERS[(i + 1) % TIMERS.length];
        prefs.edit().putInt("rec_timer", timerSeconds).apply();
        paintTimer();
        say(timerSeconds == 0 ? getString(R.string.timer_off) : getString(R.string.timer_toast, timerSeconds));
    }

    private void paintTimer() {
        timerBtn.setText(timerSeconds == 0 ? getString(R.string.timer_btn_off)
                : getString(R.string.timer_secs, timerSeconds));
        // The off label uses a smaller text size than the seconds label.
        timerBtn.setTextSize(timerSeconds == 0 ? 10 : 15);
        timerBtn.setContentDescription(timerSeconds == 0 ? getString(R.string.timer_off)
                : getString(R.string.timer_desc, timerSeconds));
    }

    /** 녹화 버튼 하나로 정지, 카운트다운 취소, 시작을 맡는다. */
    private void press() {
        // Presses are ignored while a start or save is busy and before the camera has been
        // created.
        if (busy || camera == null) return;
        if (recording) { stop(); return; }
        if (countdownLeft > 0) { cancelCountdown(); return; }
        if (timerSeconds == 0) { start(); return; }
        // A 3 s timer shows 3 at once, then 2 and 1 one second apart.
        countdownLeft = timerSeconds;
        countdown.setVisibility(View.VISIBLE);
        say(getString(R.string.tap_again_cancel));
        countdownTick();
    }

    /**
     * Held in fields so cancelCountdown can remove exactly these posted runnables.
     */
    private final Runnable tickRunner = this::countdownTick;
    /**
     * Clears the count and hides the number before start, so a later press no longer reads as a
     * cancel.
     */
    private final Runnable startRunner = () -> { countdownLeft = 0; countdown.setVisibility(View.GONE); start(); };

    private void countdownTick() {
        // Returns when a cancel has already zeroed the count.
        if (countdownLeft <= 0) return;
        countdown.setText(String.valueOf(countdownLeft));
        // A 3 s timer shows 3, 2, 1 one second apart, and recording starts one second after 1 is
        // shown. The count stays above 0 until then, so a press or a pause in that last second
        // still cancels.
        if (countdownLeft == 1) ui.postDelayed(startRunner, 1000);
        else { countdownLeft--; ui.postDelayed(tickRunner, 1000); }
    }

    /**
     * Called from press and onPause; both pending runnables are removed so neither a tick nor the
     * start can still fire.
     */
    private void cancelCountdown() {
        countdownLeft = 0;
        ui.removeCallbacks(tickRunner);
        ui.removeCallbacks(startRunner);
        countdown.setVisibility(View.GONE);
        say(getString(R.string.timer_cancelled));
    }

    private void say(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ---------- 녹화 ----------
    private void start() {
        // Recording is refused while the phone is in a call or voice communication mode.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null && (am.getMode() == AudioManager.MODE_IN_CALL || am.getMode() == AudioManager.MODE_IN_COMMUNICATION)) {
            Toast.makeText(this, R.string.in_call, Toast.LENGTH_LONG).show();
            return;
        }
        // busy stays set until the camera reports success or failure, blocking presses and camera
        // switches meanwhile.
        busy = true;
        // Each session gets its own folder, named by Clock.sessionId, under the sessions
        // directory.
        dir = new File(Store.sessionsDir(this), Clock.sessionId());
        dir.mkdirs();
        // The four recorders start in this order before the camera; if any throws, stopRecorders
        // stops each one separately and the screen is left idle.
        try {
            audio = new AudioWav();
            audio.start(dir);
            imu = new Imu(this);
            imu.start(dir);
            beacon = new Beacon();
            beacon.start(dir);
            sync = new ServerSync(this);
            sync.start(dir);
        } catch (Exception e) {
            stopRecorders();
            Toast.makeText(this, getString(R.string.start_fail, e.getMessage()), Toast.LENGTH_LONG).show();
            busy = false;
            return;
        }
        // The current display rotation is passed to camera.start along with the session folder.
        int rot = getWindowManager().getDefaultDisplay().getRotation();
        camera.start(dir, rot, new CameraRecorder.Ready() {
            @Override public void ok() { ui.post(() -> {
                // Recording state changes only once the camera confirms, and startNs is stamped
                // here for the status clock and the face-check start time.
                recording = true; busy = false;
                startNs = Clock.now();
                marks.clear();
                markBtn.setText(markIdleLabel);
                recBtn.setRecording(true);
                // Timer and switch buttons are dimmed; cycleTimer and switchCamera already ignore
                // them while recording.
                timerBtn.setAlpha(0.3f); switchBtn.setAlpha(0.3f);
                tick();
                startFaceCheck();
            }); }
            // A camera failure stops the other recorders right away, then clears busy and reports
            // on the main thread.
            @Override public void fail(String why) { stopRecorders(); ui.post(() -> {
                busy = false;
                Toast.makeText(RecordActivity.this, getString(R.string.record_fail, why), Toast.LENGTH_LONG).show();
            }); }
        });
    }

    private void tick() {
        if (!recording) return;
        // Whole seconds since startNs; at 75 s the status shows 1 minute and 15 seconds.
        long s = (Clock.now() - startNs) / 1_000_000_000L;
        // The quiet warning appears only after the first 4 s and while the audio peak stays below
        // 30.
        boolean quiet = s >= 4 && audio != null && audio.peak < 30f;
        status.setText(getString(R.string.rec_status, (int) (s / 60), (int) (s % 60),
                situationShown != null ? situationShown : situation)
                + (quiet ? "\n" + getString(R.string.quiet_warn) : ""));
        // Reschedules itself every 500 ms until recording turns false.
        ui.postDelayed(this::tick, 500);
    }

    // ---------- 1단계: 얼굴 확인 ----------
    private long faceStartMs, faceEndNs;
    /**
     * Resets all per-session check state and identity, and hides the zoom bar and mark button
     * during step 1.
     */
    private void startFaceCheck() {
        faceChecking = true;
        facePassed = false; noPerson = false; faceStreak = 0; faceEndNs = 0;
        identity = "pending"; identityScore = -1; lastIdMs = 0;
        faceStartMs = System.currentTimeMillis();
        faceOval.setOk(false);
        faceOval.setVisibility(View.VISIBLE);
        faceSkip.setVisibility(View.VISIBLE);
        faceTitle.setText(R.string.step1_title);
        faceSub.setText(R.string.face_look);
        faceLayer.setVisibility(View.VISIBLE);
        zoomBar.setVisibility(View.GONE);
        markBtn.setVisibility(View.GONE);
        // The loop begins on the next main-looper turn.
        ui.post(this::faceLoop);
    }

    /** 프리뷰 프레임을 480폭으로 떠서 작업 스레드에서 얼굴을 찾고, 결과를 200ms 뒤 onFace로 넘긴다. */
    private void faceLoop() {
        if (!faceChecking || !recording) return;
        // The sample is 480 wide with the preview's aspect kept, so a 1080×2340 preview gives
        // 1040; 640 is used before the preview has a width.
        int w = 480, h = preview.getWidth() > 0 ? Math.round(preview.getHeight() * 480f / preview.getWidth()) : 640;
        // The height is rounded down to an even number, so 1041 becomes 1040.
        Bitmap raw = preview.getBitmap(w, h & ~1);
        // With no frame available, the loop tries again after 200 ms.
        if (raw == null) { ui.postDelayed(this::faceLoop, 200); return; }
        Bitmap bm = lift(raw);      // 어두우면 밝힌 사본으로 검출한다
        // The oval is placed in the sample's own pixel size, matching the on-screen oval's
        // position.
        RectF oval = faceOval.ovalIn(w, h);
        // Detection and the identity request run on the single worker; bm can be recycled right
        // after askServer because that method has already encoded it.
        faceWorker.execute(() -> {
            boolean found = frontalIn(bm, oval);
            // 얼굴이 잡히면 1초에 한 번까지 서버에 본인 확인을 묻는다
            if (found && System.currentTimeMillis() - lastIdMs > 1000 && !identity.equals("checked")) {
                lastIdMs = System.currentTimeMillis();
                askServer(bm);
            }
            bm.recycle();
            // The result returns to the main thread 200 ms later, pacing the loop to one detection
            // plus 200 ms per frame.
            ui.postDelayed(() -> onFace(found), 200);
        });
    }

    /**
     * Consecutive frames with a frontal face in the oval; any miss resets it.
     */
    private int faceStreak;
    /** 평균 밝기가 85 미만인 어두운 프레임만 최대 6배까지 밝힌다. 밝힌 경우 원본은 해제한다. */
    static Bitmap lift(Bitmap src) {
        // 32×24로 줄여 평균 밝기를 잰다
        Bitmap s = Bitmap.createScaledBitmap(src, 32, 24, true);
        long sum = 0;
        for (int y = 0; y < 24; y++)
            for (int x = 0; x < 32; x++) {
                int c = s.getPixel(x, y);
                // Integer luma per pixel with weights 299, 587 and 114 per thousand, giving 0 to
                // 255.
                sum += (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            }
        s.recycle();
        // 768 is the 32×24 pixel count, so l is the mean luma.
        float l = sum / 768f;
        if (l >= 85) return src;
        // Gain is 120 over the mean, capped at 6; a mean of 40 gives 3, a mean of 10 gives 6, and
        // a mean of 0 is treated as 1.
        float g = Math.min(6f, 120f / Math.max(l, 1));
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        // The matrix scales red, green and blue by g and leaves alpha unchanged; channels clip at
        // 255.
        p.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(
                new float[]{g,0,0,0,0, 0,g,0,0,0, 0,0,g,0,0, 0,0,0,1,0})));
        new Canvas(out).drawBitmap(src, 0, 0, p);
        // The source is recycled only on this path; the caller owns and recycles whichever bitmap
        // is returned.
        src.recycle();
        return out;
    }
    /**
     * Runs on the main thread for each detection result and either ends the check or asks for the
     * next frame.
     */
    private void onFace(boolean frontal) {
        if (!faceChecking) return;
        // no_registry and offline also let the check pass; only pending and mismatch hold it back.
        boolean idOk = identity.equals("checked") || identity.equals("no_registry") || identity.equals("offline");
        // The streak counts frontal frames whether or not identity is accepted, so the check ends
        // on the first frame where the streak is at least 5 and identity is accepted.
        faceStreak = frontal ? faceStreak + 1 : 0;
        faceOval.setOk(frontal && idOk);
        long lapsedMs = System.currentTimeMillis() - faceStartMs;
        if (!frontal) faceSub.setText(R.string.face_look);
        else if (idOk) faceSub.setText(R.string.same_face_ok);
        else if (identity.equals("mismatch") && lapsedMs > FACE_MISMATCH_MS)
            faceSub.setText(R.string.face_mismatch);     // 4초가 지나기 전에는 불일치로 안내하지 않는다
        else faceSub.setText(R.string.checking_identity);
        // 연속 5프레임 얼굴이 잡히고 신원이 통과하면 끝낸다
        if (faceStreak >= FACE_STREAK && idOk) endFaceCheck(true);
        else faceLoop();
    }

    /**
     * Consecutive frontal frames needed to pass.
     */
    private static final int FACE_STREAK = 5;
    /**
     * How long a mismatch is shown as still checking before the mismatch message appears.
     */
    private static final long FACE_MISMATCH_MS = 4000;

    private void endFaceCheck(boolean passed) {
        // Returns when the check has already ended, so a skip, a pass and a stop end it only once.
        if (!faceChecking) return;
        faceChecking = false;
        facePassed = passed;
        faceEndNs = Clock.now();
        faceSkip.setVisibility(View.GONE);
        // After a pass the oval stays visible for 700 ms to show its OK color.
        faceOval.setVisibility(passed ? View.VISIBLE : View.GONE);
        // Title order: a skip gives the no-face title, otherwise a failed check gives the continue
        // title, and a pass shows identity_ok only when the server matched.
        faceTitle.setText(noPerson ? R.string.no_face_check : !passed ? R.string.no_face_continue
                : identity.equals("checked") ? R.string.identity_ok : R.string.face_ok);
        faceSub.setText(passed || noPerson ? R.string.step2_go : R.string.step2_warn);
        markBtn.setVisibility(View.VISIBLE);
        ui.postDelayed(() -> faceOval.setVisibility(View.GONE), 700);
        // After 2.5 s the overlay is hidden, unless a new face check has started by then.
        ui.postDelayed(() -> {
            if (!faceChecking) {
                faceLayer.setVisibility(View.GONE);
                // 배율 단계가 둘 이상일 때만 줌 버튼을 보인다
                if (zoomBar.getChildCount() > 1) zoomBar.setVisibility(View.VISIBLE);
            }
        }, 2500);
    }

    // ---------- 정지·저장 ----------
    private void stop() {
        // busy blocks presses and camera switches until the save fails or the screen closes.
        busy = true;
        recording = false;
        if (faceChecking) {            // 얼굴 확인 도중에 멈추면 그 시점을 끝으로 기록한다
            faceChecking = false;
            faceEndNs = Clock.now();
        }
        recBtn.setRecording(false);
        markBtn.setVisibility(View.GONE);
        faceLayer.setVisibility(View.GONE);
        // Stopping and saving run off the main thread, camera first, then beacon, sync, audio and
        // IMU.
        new Thread(() -> {
            try {
                JSONObject video = camera.stop(dir);
                beacon.stop();
                sync.stop();
                JSONObject audioMeta = audio.stop(dir);
                long imuRows = imu.stop();
                JSONArray mk = new JSONArray();
                // Marks no longer change here because the mark button ignores taps once recording
                // is false.
                for (long t : marks) mk.put(t);

                // The camera, audio and IMU results go in under video, audio and phone_imu_rows,
                // with face_check from faceCheckInfo.
                JSONObject meta = new JSONObject()
                        .put("session_id", dir.getName())
                        .put("format", "ralbenor/1")
                        .put("clock", "BOOTTIME")
                        .put("mission", new JSONObject().put("id", missionId).put("title", title)
                                .put("situation", situation))
                        .put("devices", new JSONObject().put("phone",
                                new JSONObject().put("model", Build.MANUFACTURER + " " + Build.MODEL)
                                        .put("android", Build.VERSION.RELEASE).put("id", Store.deviceId(this))))
                        .put("participant", new JSONObject().put("consent", Store.consentJson(this))
                                .put("age_band", Store.ageBand(this)).put("gender", Store.gender(this)))
                        .put("face_check", faceCheckInfo())
                        .put("self_marks_ns", mk)
                        .put("video", video)
                        .put("audio", audioMeta)
                        .put("phone_imu_rows", imuRows)
                        .put("recorded_at", Clock.wallIso());
                Files.write(new File(dir, "meta.json"), meta.toString(2));
                Uploader.save(dir, "state", "saved"); // finished: resume hands it on after a restart
                Store.markSituation(this, missionId, situation);

                // On success the survey screen opens with the session folder path and this screen
                // finishes.
                ui.post(() -> {
                    startActivity(new Intent(this, SurveyActivity.class)
                            .putExtra("dir", dir.getAbsolutePath()));
                    finish();
                });
            } catch (Exception e) {
                // On failure the recorders are stopped separately, and busy is cleared so the
                // screen responds again.
                stopRecorders();
                ui.post(() -> {
                    busy = false;
                    Toast.makeText(this, getString(R.string.save_fail, e.getMessage()), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** Stops the recorders that a failed start or save left running; one's error doesn't keep the others going. */
    private void stopRecorders() {
        // Each stop has its own try, so a recorder that never started does not stop the rest from
        // being stopped.
        try { beacon.stop(); } catch (Exception ignore) {}
        try { sync.stop(); } catch (Exception ignore) {}
        try { audio.stop(dir); } catch (Exception ignore) {}
        try { imu.stop(); } catch (Exception ignore) {}
    }

    /**
     * end_ns is written only when the check ended, and the score is rounded to three places, so
     * 0.87654 becomes 0.877.
     */
    private JSONObject faceCheckInfo() throws Exception {
        JSONObject f = new JSONObject().put("passed", facePassed).put("no_person", noPerson)
                .put("start_ns", startNs).put("clock", "BOOTTIME")
                .put("detector", "android.media.FaceDetector").put("identity", identity);
        if (faceEndNs > 0) f.put("end_ns", faceEndNs);
        if (identityScore >= 0) f.put("identity_score", Math.round(identityScore * 1000) / 1000.0);
        return f;
    }

    @Override protected void onPause() {
        super.onPause();
        // Leaving the screen stops and saves an active recording, but not while a start or save is
        // busy or while the activity is changing configuration.
        if (recording && !busy && !isChangingConfigurations()) stop();   // 회전 중에는 멈추지 않는다
        if (countdownLeft > 0) cancelCountdown();
    }

    @Override protected void onDestroy() {
        // Clears every pending tick, countdown, face-loop and label callback before the recorders
        // are stopped.
        ui.removeCallbacksAndMessages(null);
        if (recording) {
            try {
                // The five stops share one try, so the first one that throws skips the stops after
                // it.
                camera.stop(dir); beacon.stop(); audio.stop(dir); imu.stop(); sync.stop();
            } catch (Exception ignore) {}
        }
        if (camera != null) camera.close();
        // Interrupts the face worker and drops any queued detection.
        faceWorker.shutdownNow();
        super.onDestroy();
    }

    /** 얼굴이 들어갈 타원만 뚫린 어두운 덮개와 테두리 – 통과하면 테두리 색이 바뀐다. */
    static final class FaceOval extends View {
        /**
         * ok selects the outline color; setOk redraws.
         */
        private boolean ok;
        private final Paint dim = new Paint(), line = new Paint(Paint.ANTI_ALIAS_FLAG), clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        FaceOval(Context c) {
            super(c);
            // A software layer lets the CLEAR paint cut the oval out of the dim fill inside this
            // view's own layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            dim.setColor(0x77000000);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            line.setStyle(Paint.Style.STROKE);
            // A 4 dp outline, converted to pixels with the display density.
            line.setStrokeWidth(4 * c.getResources().getDisplayMetrics().density);
        }
        void setOk(boolean v) { ok = v; invalidate(); }
        /** w×h 영역 안의 얼굴 타원 – 가로 중앙, 세로 38% 지점. */
        RectF ovalIn(int w, int h) {
            // Width is the smaller of 62% of w and 42% of h, height is 1.3 times that; for
            // 480×1040 this gives about 298×387 centered at y 395.
            float ow = Math.min(w * 0.62f, h * 0.42f), oh = ow * 1.3f;
            return new RectF((w - ow) / 2, h * 0.38f - oh / 2, (w + ow) / 2, h * 0.38f + oh / 2);
        }
        @Override protected void onDraw(Canvas c) {
            // Dims the whole view, clears the oval so the preview shows through, then draws the
            // outline in the OK color or white.
            r.set(ovalIn(getWidth(), getHeight()));
            c.drawRect(0, 0, getWidth(), getHeight(), dim);
            c.drawOval(r, clear);
            line.setColor(ok ? Ui.OK : Color.WHITE);
            c.drawOval(r, line);
        }
    }
}
