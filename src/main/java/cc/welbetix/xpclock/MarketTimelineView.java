/*
 * Lays out a 24-hour horizontal scale and paints hour gridlines, a daylight band, one row of
 * session blocks per market and a red marker for the current time. Each hour maps linearly onto
 * the width between a left label margin and a right margin. Callers supply data through setNow,
 * setSessions and setSun; each setter stores its value and calls invalidate so that onDraw
 * repaints. Until they are called, the default fields are drawn. One Paint is shared by every
 * shape and label, so each drawing step sets its color before drawing.
 */
package cc.welbetix.xpclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a 24-hour timeline of market sessions, the daylight span and the current time.
 */
public class MarketTimelineView extends View {
    /**
     * One trading session with start and end as fractional hours from 0 to 24; an end before the
     * start means the session crosses midnight.
     */
    public static final class Session {
        final String market;
        final String name;
        final float start;
        final float end;
        final int color;

        public Session(String market, String name, float start, float end, int color) {
            this.market = market;
            this.name = name;
            this.start = start;
            this.end = end;
            this.color = color;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Session> sessions = new ArrayList<>();
    /**
     * Hour fractions drawn until setNow and setSun are called.
     */
    private float now = 13.7f;
    private float sunrise = 6.35f;
    private float sunset = 19.47f;

    public MarketTimelineView(Context context) {
        super(context);
    }

    public MarketTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNow(ZonedDateTime time) {
        // Converts to a fractional hour, so 13:30:00 becomes 13 + 30/60 = 13.5; the zone of the
        // passed time decides which hour is marked.
        now = time.getHour() + time.getMinute() / 60f + time.getSecond() / 3600f;
        invalidate();
    }

    public void setSessions(List<Session> newSessions) {
        sessions.clear();
        sessions.addAll(newSessions);
        invalidate();
    }

    public void setSun(float rise, float set) {
        sunrise = rise;
        sunset = set;
        invalidate();
    }

    /**
     * Linear map: with left at 150 and width 960 pixels, hour 6 lands at 150 + 960 * 6 / 24 = 390.
     */
    private float hourToX(float hour, float left, float width) {
        return left + width * hour / 24f;
    }

    private void block(Canvas canvas, float start, float end, float y, float height, int color,
                       float left, float width) {
        paint.setColor(color);
        // A wrapping session such as 22 to 6 is split into 22 to 24 and 0 to 6, so neither
        // rectangle has negative width.
        if (end >= start) {
            canvas.drawRoundRect(new RectF(hourToX(start, left, width), y,
                    hourToX(end, left, width), y + height), 8f, 8f, paint);
        } else {
            // Session wraps past midnight: draw both parts.
            canvas.drawRoundRect(new RectF(hourToX(start, left, width), y,
                    hourToX(24f, left, width), y + height), 8f, 8f, paint);
            canvas.drawRoundRect(new RectF(hourToX(0f, left, width), y,
                    hourToX(end, left, width), y + height), 8f, 8f, paint);
        }
    }

    private void label(Canvas canvas, String text, float x, float y, float size, int color) {
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        canvas.drawText(text, x, y, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float left = 54f * density;
        // The chart spans from 54 dp on the left, which leaves room for market names, to 14 dp
        // short of the right edge.
        float width = getWidth() - left - 14f * density;

        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(45, 53, 64));
        for (int hour = 0; hour <= 24; hour += 3) {
            float x = hourToX(hour, left, width);
            canvas.drawLine(x, 28f * density, x, getHeight() - 8f * density, paint);
            label(canvas, String.format("%02d", hour), x - 7f * density, 18f * density,
                    10f * density, Color.rgb(151, 160, 173));
        }

        paint.setColor(Color.rgb(65, 55, 35));
        canvas.drawRoundRect(new RectF(hourToX(sunrise, left, width), 29f * density,
                hourToX(sunset, left, width), 48f * density), 8f, 8f, paint);
        label(canvas, "DAYLIGHT", left, 44f * density, 9f * density, Color.rgb(244, 190, 70));

        String group = "";
        int row = -1;
        for (Session session : sessions) {
            // A row starts whenever the market differs from the previous session's, so a market's
            // sessions must be adjacent in the list to share one row; rows are 48 dp apart.
            if (!session.market.equals(group)) {
                row++;
                group = session.market;
                label(canvas, session.market, 2f * density, (72 + row * 48) * density,
                        11f * density, Color.WHITE);
            }
            float y = (55 + row * 48) * density;
            block(canvas, session.start, session.end, y, 25f * density, session.color, left, width);
            // Centers the name on the block; for the wrapping case 22 to 6, (22 + 6 + 24) / 2 =
            // 26, and 26 % 24 = 2.
            float midpoint = session.end >= session.start ? (session.start + session.end) / 2f
                    : ((session.start + session.end + 24f) / 2f) % 24f;
            label(canvas, session.name, hourToX(midpoint, left, width) - 18f * density,
                    y + 17f * density, 9f * density, Color.WHITE);
        }

        float nowX = hourToX(now, left, width);
        paint.setColor(Color.rgb(255, 91, 91));
        paint.setStrokeWidth(2f * density);
        canvas.drawLine(nowX, 22f * density, nowX, getHeight() - 5f * density, paint);
        canvas.drawCircle(nowX, 24f * density, 4f * density, paint);
        // Clamps the label to start no later than 34 dp before the right edge, so it stays on
        // screen when now is near 24.
        label(canvas, "NOW", Math.min(nowX + 4f * density, getWidth() - 34f * density),
                35f * density, 9f * density, Color.rgb(255, 110, 110));
    }
}
