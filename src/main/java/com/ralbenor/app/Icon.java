/*
 * Draws one of sixteen line-or-fill shapes, chosen by an integer kind, on a 24-unit square grid
 * that is scaled to fit the view's padded area. The constructor fixes the shape and gives the
 * outline paint and the fill paint the same color. onDraw recomputes the scale on every draw and
 * centers the grid. Each case then draws strokes, filled areas or both. The path and rectangle
 * objects are reused across draws instead of being created each time, and a kind with no matching
 * case leaves the view blank.
 */
package com.ralbenor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** 화면 곳곳의 아이콘. 24x24 격자의 선/면 그리기로, 색은 나타나는 자리에서 받는다. */
final class Icon extends View {
    /**
     * These values are the case labels in onDraw. A kind outside 0..15 matches no case, so nothing
     * is drawn.
     */
    static final int BACK = 0, CHEVRON = 1, STAR = 2, WATCH = 3, FILM = 4, SHIELD = 5,
            CLOUD = 6, HAND = 7, TARGET = 8, CHECK = 9, PERSON = 10, SPARK = 11,
            LIST = 12, FACE = 13, PLUS = 14, SWITCH = 15;

    private final int kind;
    /**
     * Outline paint. Some cases widen its stroke, so onDraw sets the width back to 2 grid units
     * before each shape.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path and rectangle shared by all cases. The path is reset before the switch, and
     * cases that draw two separate paths reset it again in between.
     */
    private final Path p = new Path();
    private final RectF r = new RectF();

    Icon(Context c, int kind, int color) {
        super(c);
        this.kind = kind;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(color);
        fill.setColor(color);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Example: a 120x80 view with no padding gives s = 80/24, about 3.33. The grid then starts
        // at x = (120 - 80) / 2 = 20 and y = 0, so the icon stays square and centered.
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h) / 24f;
        // Paired with restore at the end so the translate and scale do not affect later drawing on
        // the same canvas.
        c.save();
        c.translate(getPaddingLeft() + (w - 24f * s) / 2f,
                getPaddingTop() + (h - 24f * s) / 2f);
        c.scale(s, s);
        // Widths are in grid units and get scaled by s, so at s of about 3.33 a width of 2 is
        // about 6.7 pixels.
        line.setStrokeWidth(2f);
        p.reset();
        switch (kind) {
            case BACK:
                line.setStrokeWidth(2.4f);
                p.moveTo(15, 4); p.lineTo(7, 12); p.lineTo(15, 20);
                c.drawPath(p, line);
                break;
            case CHEVRON:
                p.moveTo(9, 5); p.lineTo(16, 12); p.lineTo(9, 19);
                c.drawPath(p, line);
                break;
            case STAR:
                // Ten points alternate between outer radius 10 and inner radius 4.3, 36 degrees
                // apart, around (12, 13). i = 0 has angle pi/2 and lands at (12, 3), the top tip.
                // y is subtracted because canvas y grows downward.
                for (int i = 0; i < 10; i++) {
                    double a = Math.PI * i / 5 + Math.PI / 2;
                    float rr = (i % 2 == 0) ? 10f : 4.3f;
                    float x = 12 + (float) (rr * Math.cos(a)), y = 13 - (float) (rr * Math.sin(a));
                    if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
                }
                p.close();
                c.drawPath(p, fill);
                break;
            case WATCH:
                r.set(6, 6, 18, 18);
                c.drawRoundRect(r, 4, 4, line);
                c.drawLine(9, 6, 10, 2, line); c.drawLine(15, 6, 14, 2, line);
                c.drawLine(9, 18, 10, 22, line); c.drawLine(15, 18, 14, 22, line);
                c.drawLine(12, 12, 12, 9.5f, line);
                c.drawLine(12, 12, 14, 13, line);
                break;
            case FILM:
                r.set(3, 5, 21, 19);
                c.drawRoundRect(r, 4, 4, line);
                p.moveTo(10, 9); p.lineTo(15.5f, 12); p.lineTo(10, 15); p.close();
                c.drawPath(p, fill);
                break;
            case SHIELD:
                p.moveTo(12, 3); p.lineTo(19.5f, 6); p.lineTo(19.5f, 11.5f);
                p.cubicTo(19.5f, 16, 16, 19.5f, 12, 21);
                p.cubicTo(8, 19.5f, 4.5f, 16, 4.5f, 11.5f); p.lineTo(4.5f, 6); p.close();
                c.drawPath(p, line);
                // Without this reset the check stroke would be added to the shield outline path
                // and the outline would be stroked again.
                p.reset(); p.moveTo(8.8f, 12); p.lineTo(11.2f, 14.4f); p.lineTo(15.5f, 9.8f);
                c.drawPath(p, line);
                break;
            case CLOUD:
                p.moveTo(7, 18);
                p.cubicTo(3.5f, 18, 2.5f, 13.5f, 6, 12.5f);
                p.cubicTo(6.5f, 8, 12, 6.5f, 14, 10);
                p.cubicTo(17, 8.5f, 20.5f, 11, 19.5f, 14);
                p.cubicTo(22, 15, 21, 18, 18.5f, 18); p.close();
                c.drawPath(p, line);
                break;
            case HAND:
                r.set(5, 8, 17, 19);
                c.drawRoundRect(r, 4, 4, line);
                c.drawLine(9, 8, 9, 12, line); c.drawLine(13, 8, 13, 12, line);
                p.moveTo(17, 11); p.cubicTo(20, 11, 20, 15, 17, 15); c.drawPath(p, line);
                c.drawLine(8, 19, 8, 22, line); c.drawLine(14, 19, 14, 22, line);
                break;
            case TARGET:
                c.drawCircle(12, 12, 8.5f, line);
                c.drawCircle(12, 12, 4.5f, line);
                c.drawCircle(12, 12, 1.6f, fill);
                c.drawLine(17, 7, 21, 3, line);
                break;
            case CHECK:
                line.setStrokeWidth(2.6f);
                p.moveTo(5, 12.5f); p.lineTo(10, 17); p.lineTo(19, 7);
                c.drawPath(p, line);
                break;
            case PERSON:
                c.drawCircle(12, 8, 3.8f, line);
                p.moveTo(4.5f, 20); p.cubicTo(5.5f, 14.5f, 18.5f, 14.5f, 19.5f, 20);
                c.drawPath(p, line);
                break;
            case SPARK:
                p.moveTo(10, 3); p.lineTo(11.5f, 8.5f); p.lineTo(17, 10);
                p.lineTo(11.5f, 11.5f); p.lineTo(10, 17); p.lineTo(8.5f, 11.5f);
                p.lineTo(3, 10); p.lineTo(8.5f, 8.5f); p.close();
                c.drawPath(p, fill);
                c.drawCircle(18, 18, 2.2f, fill);
                break;
            case LIST:
                for (int i = 0; i < 3; i++) {
                    // Three rows at y = 6, 12 and 18, each a filled dot followed by a line.
                    c.drawCircle(5, 6 + i * 6, 1.4f, fill);
                    c.drawLine(9, 6 + i * 6, 20, 6 + i * 6, line);
                }
                break;
            case FACE:
                // Each moveTo starts a separate corner bracket, so all four are stroked by one
                // drawPath call.
                p.moveTo(3, 8); p.lineTo(3, 3); p.lineTo(8, 3);
                p.moveTo(16, 3); p.lineTo(21, 3); p.lineTo(21, 8);
                p.moveTo(21, 16); p.lineTo(21, 21); p.lineTo(16, 21);
                p.moveTo(8, 21); p.lineTo(3, 21); p.lineTo(3, 16);
                c.drawPath(p, line);
                c.drawCircle(9.5f, 10.5f, 1.1f, fill);
                c.drawCircle(14.5f, 10.5f, 1.1f, fill);
                p.reset(); p.moveTo(9, 15); p.cubicTo(10.5f, 16.8f, 13.5f, 16.8f, 15, 15);
                c.drawPath(p, line);
                break;
            case PLUS:
                line.setStrokeWidth(2.4f);
                c.drawLine(12, 5, 12, 19, line);
                c.drawLine(5, 12, 19, 12, line);
                break;
            case SWITCH:
                // 두 화살표가 맞물린 원형 전환 모양
                r.set(4, 4, 20, 20);
                // drawArc angles run clockwise from three o'clock. 200 to 340 is the upper arc and
                // 20 to 160 the lower one, leaving 40-degree gaps on the right and left. useCenter
                // false draws only the curve.
                c.drawArc(r, 200, 140, false, line);
                c.drawArc(r, 20, 140, false, line);
                // Both arrowheads are separate subpaths of one path and are drawn together.
                p.moveTo(19.5f, 4.5f); p.lineTo(19.8f, 9f); p.lineTo(15.4f, 8.6f);
                p.moveTo(4.5f, 19.5f); p.lineTo(4.2f, 15f); p.lineTo(8.6f, 15.4f);
                c.drawPath(p, line);
                break;
        }
        c.restore();
    }
}
