/*
 * Draws one of three small icons, chosen by kind, in a square area centered in the view. A kind of
 * "star" gives a five-point star, stroked or filled according to fill, and "menu" gives three
 * stacked dots. Any other kind gives a clipped disc with five rays above two horizontal lines.
 */
package cc.welbetix.xpclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class GlobalGlyph extends View {
  final String kind; final int color; final boolean fill; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  public GlobalGlyph(Context c, String kind, int color, boolean fill) { super(c); this.kind = kind; this.color = color; this.fill = fill; }
  @Override protected void onDraw(Canvas canvas) {
    // Draw in a centered 24x24 coordinate space
    float s = Math.min(getWidth(), getHeight()); canvas.save();
    canvas.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f); canvas.scale(s / 24f, s / 24f);
    p.setColor(color); p.setStrokeWidth(1.6f); p.setStrokeCap(Paint.Cap.ROUND); p.setStyle(Paint.Style.STROKE);
    if (kind.equals("star")) {
      Path star = new Path();
      for (int i = 0; i < 10; i++) {
        // Ten points step by 36 degrees from straight up, alternating between outer radius 10 and
        // inner radius 4.7 to form five tips.
        double angle = -Math.PI / 2 + i * Math.PI / 5; float radius = i % 2 == 0 ? 10f : 4.7f;
        float x = 12 + (float)Math.cos(angle) * radius, y = 12 + (float)Math.sin(angle) * radius;
        if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
      }
      star.close(); p.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE); canvas.drawPath(star, p);
    } else if (kind.equals("menu")) {
      p.setStyle(Paint.Style.FILL);
      // The dots sit at y 5, 12 and 19, 7 units apart on the vertical center line.
      for (int i = 0; i < 3; i++) canvas.drawCircle(12, 5 + i * 7, 1.5f, p);
    } else {
      canvas.drawLine(2, 17, 22, 17, p); canvas.drawLine(5, 21, 19, 21, p);
      canvas.save();
      // The clip keeps only the part of the radius-5 disc above y 16, one unit below its center at
      // 15; the inner save and restore limit the clip to the disc.
      canvas.clipRect(0, 0, 24, 16); p.setStyle(Paint.Style.FILL); canvas.drawCircle(12, 15, 5, p); canvas.restore(); p.setStyle(Paint.Style.STROKE);
      for (int i = 0; i < 5; i++) {
        // Five rays run from 180 to 360 degrees in 45-degree steps, each from radius 8 to radius
        // 10 around the disc center, so they fan over the top half.
        double angle = Math.PI + i * Math.PI / 4;
        canvas.drawLine(12 + (float)Math.cos(angle) * 8, 15 + (float)Math.sin(angle) * 8,
          12 + (float)Math.cos(angle) * 10, 15 + (float)Math.sin(angle) * 10, p);
      }
    }
    // Undoes the translate and scale so the next draw starts from the view's own coordinates.
    canvas.restore();
  }
}
