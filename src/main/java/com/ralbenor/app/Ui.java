package com.ralbenor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 화면 공통 도구. 색, 크기, 자주 쓰는 뷰를 코드로 짓는다. */
final class Ui {
    private Ui() {}

    // Text colours keep at least 4.5:1 contrast on the background they are paired with
    // (INK/SUB on BG, FIELD and white; PRIMARY_DARK on PRIMARY_SOFT; ACCENT_INK on ACCENT_SOFT;
    // OK on OK_SOFT; white on PRIMARY). ACCENT is for text on the dark camera overlays.
    static final int INK = 0xFF191F28, SUB = 0xFF505A67, BG = 0xFFF3F4F6, FIELD = 0xFFEEF0F3,
            LINE = 0xFFE3E6EA, LINE_DARK = 0xFF626A77,
            PRIMARY = 0xFFD6322B, PRIMARY_DARK = 0xFFA8201A, PRIMARY_SOFT = 0xFFFBDAD7,
            ACCENT = 0xFFFFC233, ACCENT_INK = 0xFF875400, ACCENT_SOFT = 0xFFFFF1CC,
            OK = 0xFF17784A, OK_SOFT = 0xFFDDF3E6;

    /** Preview buffer size set by CameraRecorder (landscape). */
    private static final float BUF_W = 1280f, BUF_H = 720f;

    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    /** 머리줄과 스크롤 본문으로 화면을 (다시) 짓고 본문을 돌려준다. */
    static LinearLayout page(Activity a, String title, boolean back) {
        return page(a, title, back, null);
    }

    static LinearLayout page(Activity a, String title, boolean back, View right) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);
        // Keeps the header clear of the status bar when the window draws edge to edge.
        root.setFitsSystemWindows(true);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(a, back ? 8 : 20), dp(a, 12), dp(a, 16), dp(a, 8));
        if (back) {
            FrameLayout b = iconTile(a, Icon.BACK, INK, BG, 44);
            b.setBackground(pressable(BG, dp(a, 14)));
            b.setContentDescription(a.getString(R.string.back));
            b.setOnClickListener(v -> a.finish());
            head.addView(b, margins(a, dp(a, 44), dp(a, 44), 0, 0, 0, 6, 0));
        }
        head.addView(text(a, title, 20, INK, true), weight());
        if (right != null) head.addView(right, margins(a, WRAP_CONTENT, WRAP_CONTENT, 0, 10, 0, 0, 0));
        root.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 32));
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        a.setContentView(root);
        return body;
    }

    static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(round(Color.WHITE, dp(c, 20)));
        l.setPadding(dp(c, 18), dp(c, 18), dp(c, 18), dp(c, 18));
        return l;
    }

    /** 줄(row)을 담는 카드 - 줄이 제 여백을 가지므로 안쪽 여백이 작다 */
    static LinearLayout listCard(Context c) {
        LinearLayout l = card(c);
        l.setPadding(0, dp(c, 6), 0, dp(c, 6));
        return l;
    }

    /** Adds full width with the standard gap below. */
    static void add(Context c, LinearLayout parent, View child) {
        parent.addView(child, margins(c, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 12));
    }

    /** 아이콘 타일 · 제목/부제 · 오른쪽 뷰 한 줄. iconKind -1 이면 타일 없음. */
    static LinearLayout row(Context c, int iconKind, int fg, int bg, String title, String sub,
                            View right, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        r.setMinimumHeight(dp(c, 56));
        if (iconKind >= 0) r.addView(iconTile(c, iconKind, fg, bg, 40), margins(c, dp(c, 40), dp(c, 40), 0, 0, 0, 14, 0));
        LinearLayout words = new LinearLayout(c);
        words.setOrientation(LinearLayout.VERTICAL);
        words.addView(text(c, title, 16, INK, true));
        if (sub != null) {
            TextView s = text(c, sub, 13, SUB, false);
            s.setPadding(0, dp(c, 3), 0, 0);
            words.addView(s);
        }
        r.addView(words, weight());
        if (right != null) r.addView(right, margins(c, WRAP_CONTENT, WRAP_CONTENT, 0, 10, 0, 0, 0));
        if (click != null) {
            r.setBackground(pressable(0, dp(c, 14)));
            r.setOnClickListener(click);
        }
        return r;
    }

    static TextView chip(Context c, String text, int fg, int bg) {
        TextView t = text(c, text, 13, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(round(bg, dp(c, 99)));
        t.setPadding(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6));
        return t;
    }

    static TextView button(Context c, String text, boolean primary, View.OnClickListener click) {
        TextView b = text(c, text, 16, primary ? Color.WHITE : INK, true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(c, 52));
        b.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        b.setBackground(pressable(primary ? PRIMARY : FIELD, dp(c, 14)));
        b.setOnClickListener(click);
        return b;
    }

    /** type 0 (TYPE_NULL) would refuse typing, so it stands for plain text. */
    static EditText input(Context c, String hint, String value, int type) {
        EditText e = new EditText(c);
        e.setInputType(type == InputType.TYPE_NULL ? InputType.TYPE_CLASS_TEXT : type);
        e.setHint(hint);
        e.setText(value);
        e.setTextSize(16);
        e.setTextColor(INK);
        e.setHintTextColor(LINE_DARK);
        e.setBackground(round(FIELD, dp(c, 12)));
        e.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        return e;
    }

    /** w/h are px, MATCH_PARENT or WRAP_CONTENT; margins are dp. */
    static LinearLayout.LayoutParams margins(Context c, int w, int h, float weight,
                                             int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
    }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    }

    static GradientDrawable round(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    /** 눌리면 살짝 어두워지는 둥근 배경 (반투명 색에도 겹쳐 칠한다) */
    static Drawable pressable(int color, int radiusPx) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed}, new LayerDrawable(new Drawable[]{
                round(color, radiusPx), round(0x22000000, radiusPx)}));
        d.addState(new int[0], round(color, radiusPx));
        return d;
    }

    static GradientDrawable gradient(int radiusPx) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{PRIMARY, PRIMARY_DARK});
        d.setCornerRadius(radiusPx);
        return d;
    }

    /** 둥근 바탕 위 가운데에 Icon. 크기는 놓는 쪽의 LayoutParams 가 정한다. */
    static FrameLayout iconTile(Context c, int kind, int fg, int bg, int sizeDp) {
        FrameLayout f = new FrameLayout(c);
        f.setBackground(round(bg, dp(c, sizeDp * 0.3f)));
        int s = dp(c, sizeDp * 0.55f);
        f.addView(new Icon(c, kind, fg), new FrameLayout.LayoutParams(s, s, Gravity.CENTER));
        return f;
    }

    /** 진행 막대. fraction 0..1 */
    static View progress(Context c, float fraction) {
        LinearLayout bar = new LinearLayout(c);
        bar.setWeightSum(1f);
        bar.setBackground(round(FIELD, dp(c, 99)));
        View fill = new View(c);
        fill.setBackground(round(PRIMARY, dp(c, 99)));
        bar.addView(fill, new LinearLayout.LayoutParams(0, MATCH_PARENT, Math.max(0f, Math.min(1f, fraction))));
        return bar;
    }

    static TextView sectionTitle(Context c, String s) {
        TextView t = text(c, s, 14, SUB, true);
        t.setPadding(dp(c, 4), dp(c, 14), dp(c, 4), dp(c, 8));
        return t;
    }

    static String won(Context c, int amount) {
        return c.getString(R.string.money, amount);
    }

    static String plusWon(Context c, int amount) {
        return c.getString(R.string.money_plus, amount);
    }

    /** 미리보기를 맞추고, 크기가 바뀔 때마다 다시 맞춘다. */
    static void fitPreview(Activity a, TextureView v) {
        v.addOnLayoutChangeListener((x, l, t, r, b, ol, ot, or, ob) -> applyFit(a, v));
        applyFit(a, v);
    }

    /**
     * Centre-crops the 1280x720 buffer into the view for the display rotation. TextureView
     * stretches the upright buffer (720x1280 in portrait) to the view, so the matrix first
     * undoes that stretch, scales by the larger view/buffer ratio, then turns it for the rotation
     * (as in the camera2 sample).
     */
    static void applyFit(Activity a, TextureView v) {
        float w = v.getWidth(), h = v.getHeight();
        if (w == 0 || h == 0) return;
        int rot = a.getWindowManager().getDefaultDisplay().getRotation() & 3;
        boolean side = rot == 1 || rot == 3;   // Surface.ROTATION_90 / ROTATION_270
        float s = side ? Math.max(w / BUF_W, h / BUF_H) : Math.max(w / BUF_H, h / BUF_W);
        Matrix m = new Matrix();
        m.setScale(BUF_H * s / w, BUF_W * s / h, w / 2, h / 2);
        m.postRotate(new int[]{0, 270, 180, 90}[rot], w / 2, h / 2);
        v.setTransform(m);
    }
}
