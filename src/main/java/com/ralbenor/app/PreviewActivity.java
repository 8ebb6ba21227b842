/*
 * Shows a recording's title, the face-swap counters read from its local state, and up to six
 * preview images downloaded from the server. The recording's directory arrives in the "dir" extra,
 * and its folder name is used as the session id in the preview URLs. Each image loads on its own
 * thread and is set on the UI thread, and a non-200 answer for the first image switches the
 * summary to a pending message.
 */
package com.ralbenor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Shows a recording's face-swap counters and six preview frames fetched from the server. */
public class PreviewActivity extends BaseActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Requires the "dir" extra; the folder's name also serves as the session id.
        File dir = new File(getIntent().getStringExtra("dir"));
        LinearLayout body = Ui.page(this, getString(R.string.preview_title), true);

        JSONObject st = Uploader.localState(dir);
        LinearLayout c = Ui.card(this);
        c.addView(Ui.text(this, Store.titleOf(this, st, getString(R.string.recording)), 17, Ui.INK, true));
        TextView sum = Ui.text(this, getString(R.string.preview_sum), 13, Ui.SUB, false);
        sum.setPadding(0, Ui.dp(this, 6), 0, 0);
        c.addView(sum);

        // Counters appear only when the state holds privacy.face_swap; missing integer fields
        // print as 0 through optInt and a missing reid_max prints as NaN through optDouble.
        JSONObject fs = st.optJSONObject("privacy") == null ? null : st.optJSONObject("privacy").optJSONObject("face_swap");
        if (fs != null) {
            TextView t = Ui.text(this, getString(R.string.preview_stats,
                    fs.optInt("frames"), fs.optInt("swapped"),
                    fs.optInt("small_face_swapped"),
                    fs.optInt("reid_blocked"), fs.optDouble("reid_max")), 13, Ui.INK, true);
            t.setPadding(0, Ui.dp(this, 10), 0, 0);
            c.addView(t);
        }
        Ui.add(this, body, c);

        GridLayout g = new GridLayout(this);
        g.setColumnCount(2);
        // Width minus 44dp of margins and gap, halved for two columns; each cell is 4:3 because
        // its height is cell * 3 / 4.
        int cell = (getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 44)) / 2;
        for (int i = 0; i < 6; i++) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.round(Ui.LINE, Ui.dp(this, 14)));
            iv.setClipToOutline(true);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cell; lp.height = cell * 3 / 4;
            // Only cells in the left column get a right margin, which puts a 12dp gap between the
            // columns.
            lp.setMargins(0, 0, i % 2 == 0 ? Ui.dp(this, 12) : 0, Ui.dp(this, 12));
            g.addView(iv, lp);
            int index = i;
            new Thread(() -> {
                try {
                    URL u = new URL(Store.server(this) + "/api/sessions/" + dir.getName() + "/preview/" + index);
                    HttpURLConnection h = (HttpURLConnection) u.openConnection();
                    // The request carries the stored token and device id as headers.
                    h.setRequestProperty("X-DC-Token", Store.token(this));
                    h.setRequestProperty("X-DC-Device", Store.deviceId(this));
                    if (h.getResponseCode() != 200) {
                        // Only the first slot updates the summary, so even if all six fail the
                        // message is set once.
                        if (index == 0) runOnUiThread(() -> sum.setText(R.string.preview_pending));
                        h.disconnect();
                        return;
                    }
                    try (InputStream in = h.getInputStream()) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        runOnUiThread(() -> iv.setImageBitmap(bmp));
                    }
                } catch (Exception ignored) {}
            }).start();
        }
        body.addView(g);
    }
}
