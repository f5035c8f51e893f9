package cc.welbetix.xpclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Global page's 24-hour timeline: the clock's enabled market sessions and its daylight on the
 * shown day, both in the clock's zone.
 */
public class GlobalTimeline extends MarketTimelineView {
    private final ZoneId zone;

    public GlobalTimeline(Context context, GlobalData.Clock clock, LocalDate day) {
        super(context);
        zone = ZoneId.of(clock.zone);
        GlobalMath.Sun sun = GlobalMath.sun(day, zone, clock.latitude, clock.longitude);
        // No rise means the sun was already up at midnight and no set that it is still up at the
        // end of the day. With neither, the whole day is light or dark by its daylight total.
        setSun(sun.rise == null ? 0 : GlobalMath.hour(sun.rise, day, zone),
                sun.set == null ? (sun.daylightSeconds > 0 ? 24 : 0) : GlobalMath.hour(sun.set, day, zone));
        // daySpans clips to the day, so an overnight session arrives as two bars that never wrap.
        List<Session> sessions = new ArrayList<>();
        for (GlobalData.Market market : clock.markets)
            for (GlobalData.Session session : market.sessions)
                for (GlobalMath.Span span : GlobalMath.daySpans(market, session, day, zone))
                    sessions.add(new Session(market.name, session.name, GlobalMath.hour(span.start, day, zone),
                            GlobalMath.hour(span.end, day, zone), GlobalPanel.BLUE));
        setSessions(sessions);
    }

    public void update(Instant now) {
        setNow(now.atZone(zone));
    }

    /** Hour labels every three hours, on the same 0–24 scale as the tracks beneath. */
    public static class Axis extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Axis(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            paint.setTextSize(10f * density);
            paint.setColor(GlobalPanel.MUTED);
            for (int hour = 0; hour <= 24; hour += 3) {
                // The end labels align inwards so that 00 and 24 stay inside the view.
                paint.setTextAlign(hour == 0 ? Paint.Align.LEFT : hour == 24 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                canvas.drawText(String.format(Locale.US, "%02d", hour), getWidth() * hour / 24f,
                        getHeight() - 7f * density, paint);
            }
        }
    }

    /**
     * One row of bars on a display day: a single market session, or every session of a place.
     * spans are the sessions' occurrences clipped to that day, so an overnight one can give two.
     */
    public static class Track extends View {
        public final List<GlobalMath.Span> spans = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final LocalDate day;
        private final ZoneId zone;
        private final int color;
        /** The now mark as a fractional hour, or -1 while now lies outside the day. */
        private float now = -1;

        public Track(Context context, GlobalData.Market market, GlobalData.Session session, LocalDate day, ZoneId zone) {
            this(context, day, zone, GlobalPanel.BLUE);
            spans.addAll(GlobalMath.daySpans(market, session, day, zone));
        }

        public Track(Context context, GlobalData.Market place, LocalDate day, ZoneId zone) {
            this(context, day, zone, GlobalPanel.GREEN);
            for (GlobalData.Session session : place.sessions) spans.addAll(GlobalMath.daySpans(place, session, day, zone));
        }

        private Track(Context context, LocalDate day, ZoneId zone, int color) {
            super(context);
            this.day = day;
            this.zone = zone;
            this.color = color;
        }

        public void update(Instant time) {
            boolean inDay = !time.isBefore(day.atStartOfDay(zone).toInstant())
                    && time.isBefore(day.plusDays(1).atStartOfDay(zone).toInstant());
            now = inDay ? GlobalMath.hour(time, day, zone) : -1;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            float width = getWidth(), top = 4f * density, bottom = getHeight() - 4f * density, radius = 4f * density;
            paint.setColor(Color.rgb(45, 53, 64));
            canvas.drawRoundRect(0, top, width, bottom, radius, radius, paint);
            paint.setColor(color);
            for (GlobalMath.Span span : spans)
                canvas.drawRoundRect(width * GlobalMath.hour(span.start, day, zone) / 24f, top,
                        width * GlobalMath.hour(span.end, day, zone) / 24f, bottom, radius, radius, paint);
            if (now < 0) return;
            paint.setColor(Color.rgb(255, 91, 91));
            paint.setStrokeWidth(2f * density);
            canvas.drawLine(width * now / 24f, 0, width * now / 24f, getHeight(), paint);
        }
    }
}
