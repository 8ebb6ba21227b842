package com.ralbenor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** 녹화 버튼. 고리 안에 원(녹화 대기) 또는 둥근 사각형(정지)을 그린다. */
final class RecordRing extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private boolean recording;

    RecordRing(Context c) {
        super(c);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(Ui.LINE_DARK);
        dot.setColor(Ui.PRIMARY);
        setClickable(true);
    }

    /** 카메라 화면용: 흰 고리, 빨간 원 */
    void setCameraStyle() {
        ring.setColor(Color.WHITE);
        dot.setColor(0xFFFF3B30);
        invalidate();
    }

    /** true: 정지 모양(둥근 사각형), false: 녹화 모양(원) */
    void setRecording(boolean on) {
        recording = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float rad = Math.min(cx, cy);
        float stroke = rad * 0.1f;
        ring.setStrokeWidth(stroke);
        c.drawCircle(cx, cy, rad - stroke / 2, ring);
        if (recording) {
            // The stop square fits well inside the ring, with a soft corner.
            float half = rad * 0.38f;
            r.set(cx - half, cy - half, cx + half, cy + half);
            c.drawRoundRect(r, half * 0.3f, half * 0.3f, dot);
        } else {
            c.drawCircle(cx, cy, rad * 0.78f, dot);
        }
    }
}
