package com.brarevik.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Iconos vectoriales en trazo sobre una cuadrícula de 24, pintados con
 * Canvas. Se colorean llamando a setColor.
 */
public class Icon extends Drawable {
  static final String HOME = "home", PHONE = "phone", RECENTS = "recents";
  static final String GRID = "grid", MAP = "map", NAV = "nav";
  static final String CLOSE = "close", CHECK = "check", BACK = "back";
  static final String PAUSE = "pause", SCAN = "scan", TAKEN = "taken";
  static final String SKIPPED = "skipped", RETRY = "retry", DOTS = "dots";
  static final String MOUNTAIN = "mountain", HIDE = "hide", PLAY = "play";
  static final String POWER = "power";

  private final String type;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  private final RectF rect = new RectF();

  Icon(String type, int color) {
    this.type = type;
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
  }

  void setColor(int color) {
    paint.setColor(color);
    invalidateSelf();
  }

  /**
   * Takes x,y pairs and appends them to the shared path without drawing. An odd count reads past
   * the array end.
   */
  private void poly(float... v) {
    path.moveTo(v[0], v[1]);
    for (int i = 2; i < v.length; i += 2) path.lineTo(v[i], v[i + 1]);
  }

  private void line(Canvas c, float x1, float y1, float x2, float y2) {
    c.drawLine(x1, y1, x2, y2, paint);
  }

  /**
   * Switches back to STROKE afterwards so later shapes in the same icon stay outlined.
   */
  private void fillCircle(Canvas c, float cx, float cy, float r) {
    paint.setStyle(Paint.Style.FILL);
    c.drawCircle(cx, cy, r, paint);
    paint.setStyle(Paint.Style.STROKE);
  }

  @Override
  public void draw(Canvas c) {
    Rect b = getBounds();
    // Fits the 24-unit grid into the smaller side and centres it. Example: 48x36 bounds give s =
    // 1.5, so 24 * 1.5 = 36 and the x offset is (48 - 36) / 2 = 6, with y offset 0.
    float s = Math.min(b.width(), b.height()) / 24f;
    c.save();
    c.translate(b.left + (b.width() - 24f * s) / 2f,
        b.top + (b.height() - 24f * s) / 2f);
    c.scale(s, s);
    // Width is in grid units and scales with s. It is set on every draw because PAUSE raises it to
    // 3.
    paint.setStrokeWidth(2.2f);
    paint.setStyle(Paint.Style.STROKE);
    // The path is shared across draws and must be cleared, or earlier shapes would be drawn again.
    path.reset();

    // An unknown type draws nothing. A null type throws at the switch.
    switch (type) {
      case HOME: {
        c.drawCircle(12, 12, 7.5f, paint);
        break;
      }
      case PHONE: {
        rect.set(6.5f, 2f, 17.5f, 22f);
        c.drawRoundRect(rect, 3f, 3f, paint);
        line(c, 10.5f, 18f, 13.5f, 18f);
        break;
      }
      case RECENTS: {
        rect.set(5.5f, 5.5f, 18.5f, 18.5f);
        c.drawRoundRect(rect, 2.5f, 2.5f, paint);
        break;
      }
      case GRID: {
        rect.set(4f, 4f, 10.5f, 10.5f); c.drawRoundRect(rect, 1.8f, 1.8f, paint);
        rect.set(13.5f, 4f, 20f, 10.5f); c.drawRoundRect(rect, 1.8f, 1.8f, paint);
        rect.set(4f, 13.5f, 10.5f, 20f); c.drawRoundRect(rect, 1.8f, 1.8f, paint);
        rect.set(13.5f, 13.5f, 20f, 20f); c.drawRoundRect(rect, 1.8f, 1.8f, paint);
        break;
      }
      case MAP: {
        poly(3, 6, 9, 3, 15, 6, 21, 3, 21, 18, 15, 21, 9, 18, 3, 21);
        path.close();
        c.drawPath(path, paint);
        line(c, 9, 3, 9, 18);
        line(c, 15, 6, 15, 21);
        break;
      }
      case NAV: {
        poly(12, 2.5f, 19.5f, 21, 12, 16.5f, 4.5f, 21);
        path.close();
        c.drawPath(path, paint);
        break;
      }
      case CLOSE: {
        line(c, 6, 6, 18, 18);
        line(c, 18, 6, 6, 18);
        break;
      }
      case CHECK: {
        poly(4.5f, 12.5f, 9.5f, 17.5f, 19.5f, 6.5f);
        c.drawPath(path, paint);
        break;
      }
      case BACK: {
        poly(16, 5, 7, 12, 16, 19);
        path.close();
        c.drawPath(path, paint);
        break;
      }
      case PAUSE: {
        paint.setStrokeWidth(3f);
        line(c, 9, 6, 9, 18);
        line(c, 15, 6, 15, 18);
        break;
      }
      case SCAN: {
        line(c, 3, 8, 3, 4); line(c, 3, 4, 4, 3); line(c, 4, 3, 8, 3);
        line(c, 16, 3, 20, 3); line(c, 20, 3, 21, 4); line(c, 21, 4, 21, 8);
        line(c, 21, 16, 21, 20); line(c, 21, 20, 20, 21); line(c, 20, 21, 16, 21);
        line(c, 8, 21, 4, 21); line(c, 4, 21, 3, 20); line(c, 3, 20, 3, 16);
        poly(7, 16, 10, 11, 12.5f, 14, 14.5f, 12, 17, 16);
        c.drawPath(path, paint);
        break;
      }
      case TAKEN: {
        c.drawCircle(12, 12, 9.5f, paint);
        poly(7.5f, 12.5f, 10.5f, 15.5f, 16.5f, 9f);
        c.drawPath(path, paint);
        break;
      }
      case SKIPPED: {
        c.drawCircle(12, 12, 9.5f, paint);
        line(c, 9, 9, 15, 15);
        line(c, 15, 9, 9, 15);
        break;
      }
      case RETRY: {
        rect.set(4f, 4f, 20f, 20f);
        // The arc starts at 20 degrees and sweeps 290, leaving a 70 degree gap at the top right
        // where the arrowhead poly sits.
        c.drawArc(rect, 20f, 290f, false, paint);
        poly(19.5f, 3.5f, 19.5f, 9f, 14f, 9f);
        c.drawPath(path, paint);
        break;
      }
      case DOTS: {
        fillCircle(c, 5, 12, 2f);
        fillCircle(c, 12, 12, 2f);
        fillCircle(c, 19, 12, 2f);
        break;
      }
      case MOUNTAIN: {
        poly(3, 19, 9, 9, 13, 15, 15.5f, 11.5f, 21, 19);
        path.close();
        c.drawPath(path, paint);
        fillCircle(c, 17.5f, 5.5f, 1.9f);
        break;
      }
      case HIDE: {
        path.moveTo(2.5f, 12f);
        path.quadTo(12, 3f, 21.5f, 12f);
        path.quadTo(12, 21f, 2.5f, 12f);
        c.drawPath(path, paint);
        c.drawCircle(12, 12, 3f, paint);
        line(c, 4, 3.5f, 20, 20.5f);
        break;
      }
      case PLAY: {
        poly(8, 5, 19, 12, 8, 19);
        path.close();
        c.drawPath(path, paint);
        break;
      }
      case POWER: {
        rect.set(4.5f, 4.5f, 19.5f, 19.5f);
        // From -55 degrees, a 290 degree sweep leaves a 70 degree gap centred straight up, and the
        // line runs through it.
        c.drawArc(rect, -55f, 290f, false, paint);
        line(c, 12, 2.5f, 12, 11);
        break;
      }
    }
    c.restore();
  }

  @Override public void setAlpha(int a) {
    paint.setAlpha(a);
  }

  @Override public void setColorFilter(ColorFilter f) {
    paint.setColorFilter(f);
  }

  @Override public int getOpacity() {
    // Strokes cover only part of the bounds, so the drawable is reported as translucent.
    return PixelFormat.TRANSLUCENT;
  }
}
