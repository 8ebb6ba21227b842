/*
 * Registers a person's face. The front camera preview fills the screen under an oval guide. The
 * button grabs the frame on screen, checks on a background thread that a frontal face sits in the
 * oval, then posts it as JPEG to /api/people/<pid>/face. The camera is opened by whichever of the
 * surface callback, onResume or the permission answer finds both the surface and the CAMERA
 * permission ready, and it is closed in onPause. The busy flag blocks a second tap while a check
 * or upload runs; fail() clears it, and a success finishes with RESULT_OK.
 */
package com.ralbenor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/** 얼굴 등록 - 전면 카메라로 타원 안의 얼굴을 찍어 서버에 보낸다. */
public class FaceActivity extends BaseActivity implements TextureView.SurfaceTextureListener {

    private TextureView preview;
    private RecordActivity.FaceOval oval;
    private TextView hint, shot;
    private CameraRecorder camera;
    private String pid;
    /**
     * True from a successful frame grab until fail() runs or the screen finishes; it is read and
     * written only on the UI thread.
     */
    private boolean busy;

    /** The server's face_error_code → the text shown for it. */
    static int errorText(String code) {
        // String.valueOf turns a null code into "null", so null, "" and any unknown code all fall
        // to the generic enroll_failed text.
        switch (String.valueOf(code)) {
            case "no_face":   return R.string.face_no_face;
            case "too_small": return R.string.face_too_small;
            case "mismatch":  return R.string.face_mismatch;
            default:          return R.string.enroll_failed;
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        pid = getIntent().getStringExtra("pid");
        // A missing name extra becomes "", so the equals check below cannot throw.
        String name = getIntent().getStringExtra("name") == null ? "" : getIntent().getStringExtra("name");
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        Ui.fitPreview(this, preview);
        root.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        oval = new RecordActivity.FaceOval(this);
        root.addView(oval, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), Ui.dp(this, 32));
        // A name equal to the app's own "me" label gets the self-enrolment title; any other name
        // is put into the per-person title.
        box.addView(Ui.text(this, name.equals(getString(R.string.me_name))
                ? getString(R.string.face_enroll_self) : getString(R.string.face_enroll_title, name),
                20, Color.WHITE, true));
        hint = Ui.text(this, getString(R.string.face_in_circle), 15, Color.WHITE, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 16));
        box.addView(hint);
        shot = Ui.button(this, getString(R.string.take_photo), true, v -> take());
        box.addView(shot, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        // Without the permission the camera waits; onRequestPermissionsResult tries the open again
        // after the user answers.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        // openCamera checks the permission again, so a refusal ends here quietly. If the surface
        // isn't ready yet, onSurfaceTextureAvailable does the open later.
        if (preview.isAvailable()) openCamera(preview.getSurfaceTexture());
    }

    @Override protected void onResume() {
        super.onResume();
        // Reopens the camera after onPause. On a first start the surface may not exist yet, and
        // the surface callback opens it instead.
        if (preview.isAvailable()) openCamera(preview.getSurfaceTexture());
    }

    @Override protected void onPause() {
        super.onPause();
        if (camera != null) camera.close();
        // Cleared so openCamera's null guard lets the next resume build a new recorder.
        camera = null;
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { openCamera(st); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { Ui.applyFit(this, preview); }
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}

    private void openCamera(SurfaceTexture st) {
        // The camera != null guard makes repeated calls from the three open paths harmless.
        if (camera != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        camera = new CameraRecorder(this);
        camera.open(st, new CameraRecorder.Ready() {
            // Ready callbacks switch to the UI thread before they touch views.
            @Override public void ok() { runOnUiThread(() -> Ui.applyFit(FaceActivity.this, preview)); }
            @Override public void fail(String why) {
                runOnUiThread(() -> Toast.makeText(FaceActivity.this, getString(R.string.camera_fail, why),
                        Toast.LENGTH_LONG).show());
            }
        }, true);
    }

    /** Takes the frame on screen, checks the face in the oval, then sends it as JPEG. */
    private void take() {
        if (busy) return;
        // The same 480-wide sampling as RecordActivity's face check; the height must be even.
        int w = 480, h = (preview.getWidth() > 0 ? Math.round(preview.getHeight() * 480f / preview.getWidth()) : 640) & ~1;
        // For a 1080×1920 preview, h is round(1920·480/1080) = 853, cleared to 852; while the
        // width is still 0 it is 640. getBitmap scales the shown frame to w×h and gives null when
        // there is no frame yet.
        Bitmap raw = preview.getBitmap(w, h);
        if (raw == null) { fail(getString(R.string.face_no_face)); return; }
        // busy is set only after a frame was obtained, so a null frame leaves the button usable.
        busy = true;
        shot.setText(R.string.checking);
        Bitmap bm = RecordActivity.lift(raw);
        // The oval's rectangle is taken at the bitmap's own size, so the face checks and the
        // bitmap share coordinates.
        RectF o = oval.ovalIn(w, h);
        new Thread(() -> {
            // Runs off the UI thread. bm is recycled on each path once it has been checked or
            // compressed.
            if (!RecordActivity.frontalIn(bm, o)) {
                // A face found near the centre with half the oval width (half the eye distance) is
                // there but too small.
                boolean small = RecordActivity.frontalIn(bm, new RectF(o.centerX() - o.width() / 4, o.top,
                        o.centerX() + o.width() / 4, o.bottom));
                bm.recycle();
                runOnUiThread(() -> fail(getString(small ? R.string.face_too_small : R.string.face_no_face)));
                return;
            }
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            // Quality 90; the JPEG bytes are held in memory as the single POST body.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
            bm.recycle();
            try {
                // Throws on any failure, so the toast and finish below run only after the server
                // accepted the photo.
                Uploader.call(this, "POST", "/api/people/" + pid + "/face", jpg.toByteArray(), "image/jpeg");
                // Home offers face registration until the server says the owner is registered.
                try {
                    // If this request fails, the stored flag stays as it was; a missing
                    // owner_registered key reads as false.
                    Store.setOwnerFace(this, Uploader.callJson(this, "GET", "/api/people", null)
                            .optBoolean("owner_registered"));
                } catch (Exception ignored) {}
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.face_registered_toast, Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the calling screen that a face was registered.
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception e) {
                // A refusal carries {"detail", "face_error_code"} after "HTTP 422: ".
                String code = "";
                try {
                    String m = e.getMessage();
                    // With no '{' in the message, indexOf gives -1 and substring throws, which
                    // leaves code empty.
                    code = new JSONObject(m.substring(m.indexOf('{'))).optString("face_error_code");
                } catch (Exception ignored) {}
                // Server refusals are mapped through errorText; other errors, such as no
                // connection or a timeout, show Uploader.reason's text instead.
                String msg = e instanceof Uploader.HttpError ? getString(errorText(code)) : Uploader.reason(e);
                runOnUiThread(() -> fail(msg));
            }
        }).start();
    }

    /** Shows why it failed; the button now retakes. */
    private void fail(String why) {
        // Clearing busy lets take() run again; this runs on the UI thread.
        busy = false;
        hint.setText(why);
        shot.setText(R.string.retake);
    }
}
