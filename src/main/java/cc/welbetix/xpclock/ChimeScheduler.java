/*
 * Owns the chime schedule kept in the chime_settings preferences. Each schedule call cancels what
 * is pending and computes the next allowed time. A time at most a minute away goes to
 * ChimePulseService; a later one goes to an AlarmManager alarm clock plus a silent status
 * notification. Every delivery carries the due time and a random token, also stored as next_at and
 * schedule_token, so ChimeReceiver accepts only the latest one. The interval anchor is set by
 * start and rebuilt from elapsed realtime within a boot. reconcile reschedules after stale state
 * or a zone, boot or wall-clock change. Skipped occurrences are stored as keys and pruned once
 * they are past.
 */
package cc.welbetix.xpclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class ChimeScheduler {
    public static final String PREF="chime_settings";
    static final String ACTION="cc.welbetix.xpclock.CHIME", STATUS_CHANNEL="xpclock_chime_status";
    static final int REQUEST=7301, STATUS_ID=7300;

    /**
     * interval_seconds takes priority; otherwise the minutes stored under interval are converted,
     * defaulting to 60 min, which is 3600 s. The result is never below 1.
     */
    static int seconds(SharedPreferences p){ return Math.max(1,p.getInt("interval_seconds",p.getInt("interval",60)*60)); }
    /** Android's system boot counter, used to tell whether an elapsed-realtime anchor is from this boot. */
    static int boot(Context c){ return Settings.Global.getInt(c.getContentResolver(),Settings.Global.BOOT_COUNT,0); }
    /**
     * Exact alarms need an explicit grant only from API 31 on.
     */
    public static boolean ready(Context c){ return Build.VERSION.SDK_INT<31 || c.getSystemService(AlarmManager.class).canScheduleExactAlarms(); }
    private static Intent broadcast(Context c){ return new Intent(c,ChimeReceiver.class).setAction(ACTION); }

    /**
     * Leaves enabled untouched. Removing next_at and schedule_token makes any delivery still in
     * flight fail ChimeReceiver's checks. FLAG_NO_CREATE returns null when no alarm intent exists,
     * so none is created just to cancel it.
     */
    public static void cancel(Context c){
        ChimePulseService.disarm();
        PendingIntent pi=PendingIntent.getBroadcast(c,REQUEST,broadcast(c),PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_IMMUTABLE);
        if(pi!=null) c.getSystemService(AlarmManager.class).cancel(pi);
        c.getSystemService(NotificationManager.class).cancel(STATUS_ID);
        c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().remove("next_at").remove("schedule_token").apply();
    }

    /**
     * Records the anchor as wall time, elapsed realtime and boot count together so
     * synchronizeAnchor can rebuild it. Also clears the delivery record and the skips tied to the
     * previous anchor.
     */
    public static void start(Context c){
        c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit()
                .putBoolean("enabled",true).putLong("anchor_at",System.currentTimeMillis()).putLong("anchor_elapsed",SystemClock.elapsedRealtime())
                .putInt("anchor_boot",boot(c)).remove("last_delivered_at").remove("skipped_occurrences").commit();
        schedule(c);
    }
    public static void stop(Context c){
        c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putBoolean("enabled",false).remove("anchor_at").remove("anchor_elapsed").remove("schedule_error").commit();
        // REQUEST is also the id the receiver posts the chime under.
        cancel(c); ChimePulseService.stop(c); c.getSystemService(NotificationManager.class).cancel(REQUEST);
    }

    /** Re-derives the wall-clock anchor from elapsed realtime when it was recorded in this boot, then stores it again. */
    private static void synchronizeAnchor(Context c,SharedPreferences p,final long now){
        long elapsed=SystemClock.elapsedRealtime();
        long anchor=p.getLong("anchor_at",now);
        int boot=boot(c);
        // Within the same boot the anchor is rebuilt from elapsed time, which wall-clock changes
        // do not affect. For example, anchor_elapsed 1,000,000 with elapsed now 4,600,000 gives
        // anchor = now − 3,600,000. After a reboot, or without an elapsed record, the stored wall
        // time is kept, or now if it is absent.
        if(p.contains("anchor_elapsed") && p.getInt("anchor_boot",-1)==boot)
            anchor=now-(elapsed-p.getLong("anchor_elapsed",elapsed));
        // Re-bases anchor_elapsed to the current boot so the next call takes the elapsed path; the
        // value can be negative when the anchor predates the boot.
        p.edit().putLong("anchor_at",anchor).putLong("anchor_elapsed",elapsed-(now-anchor)).putInt("anchor_boot",boot).commit();
    }

    public static void schedule(Context c){
        // Cancelling first invalidates the previous token before a new one exists.
        cancel(c); SharedPreferences p=c.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        if(!p.getBoolean("enabled",false)){ ChimePulseService.stop(c); return; }
        // Anchor sync and pruning run before next(), which reads the anchor and skip set they
        // store.
        long now=System.currentTimeMillis(); synchronizeAnchor(c,p,now); pruneSkipped(p,now); long at=next(p,Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()));
        // -1 means ChimeTiming found no time, for example with a days mask of 0.
        if(at<=0){ ChimePulseService.stop(c); p.edit().putString("schedule_error","No active time: check days and hours").commit(); return; }
        if(!ready(c)){ ChimePulseService.stop(c); p.edit().putString("schedule_error","Allow alarms & reminders to start chime").commit(); return; }
        String token=UUID.randomUUID().toString();
        // FLAG_UPDATE_CURRENT replaces the extras of an existing alarm intent with the new time
        // and token.
        PendingIntent pi=PendingIntent.getBroadcast(c,REQUEST,broadcast(c).putExtra("at",at).putExtra("token",token),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent show=PendingIntent.getActivity(c,5,new Intent(c,MainActivity.class).putExtra("page",5).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        p.edit().putLong("next_at",at).putString("schedule_token",token).remove("schedule_error")
                .putString("scheduled_zone",ZoneId.systemDefault().getId()).putLong("clock_reference",now-SystemClock.elapsedRealtime()).commit();
        // A SecurityException undoes the stored schedule and records the permission error.
        try{
            // Chimes due within 60,000 ms go to the foreground service; if it cannot be started,
            // an alarm clock is used instead.
            if(at-System.currentTimeMillis()<=60_000 && ChimePulseService.refresh(c)) return;
            ChimePulseService.stop(c);
            // setAlarmClock fires exactly even in idle modes, and show is the intent the system
            // opens from its alarm display.
            c.getSystemService(AlarmManager.class).setAlarmClock(new AlarmManager.AlarmClockInfo(at,show),pi); showStatus(c,p,at);
        }catch(SecurityException e){ cancel(c); p.edit().putString("schedule_error","Allow alarms & reminders to start chime").commit(); }
    }

    /** Reschedules when the pending chime is missing or stale, or the zone, boot or wall clock changed. */
    public static void reconcile(Context c){
        SharedPreferences p=c.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        if(!p.getBoolean("enabled",false)) return;
        long now=System.currentTimeMillis(), next=p.getLong("next_at",0);
        // A due time up to 5,000 ms in the past still counts as pending. Wall minus elapsed may
        // drift up to 2,000 ms before a clock change is assumed; setting the clock forward 10 s
        // shifts it by 10,000 ms and reschedules.
        if(!ready(c) || next==0 || next<now-5000 || !p.getString("scheduled_zone","").equals(ZoneId.systemDefault().getId()) || p.getInt("anchor_boot",-1)!=boot(c) || Math.abs(System.currentTimeMillis()-SystemClock.elapsedRealtime()-p.getLong("clock_reference",0))>2000) schedule(c);
    }

    static void showStatus(Context c,SharedPreferences p,long at){
        NotificationManager m=c.getSystemService(NotificationManager.class);
        if(Build.VERSION.SDK_INT>=26){
            NotificationChannel ch=new NotificationChannel(STATUS_CHANNEL,"Active chime",NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null,null); ch.enableVibration(false); m.createNotificationChannel(ch);
        }
        PendingIntent open=PendingIntent.getActivity(c,5,new Intent(c,MainActivity.class).putExtra("page",5).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // Whole hours show as h, whole minutes as min and anything else in seconds: 7200 gives 2
        // h, 120 gives 2 min and 90 gives 90 sec.
        int s=seconds(p); String interval=(s%3600==0?s/3600+" h":s%60==0?s/60+" min":s+" sec");
        Notification n=new NotificationCompat.Builder(c,STATUS_CHANNEL).setSmallIcon(R.drawable.ic_more_chime)
                .setContentTitle("Chime is active · "+interval).setContentText("Next: "+Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("EEE HH:mm:ss",Locale.US))+" · "+(p.getBoolean("aligned",true)?"Clock aligned":"Interval from Start"))
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW).build();
        try{ m.notify(STATUS_ID,n); }catch(SecurityException ignored){}
    }

    public static void refreshStatus(Context c){
        SharedPreferences p=c.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        long at=p.getLong("next_at",0);
        // Only a future due time is shown; a past next_at would display a stale time.
        if(p.getBoolean("enabled",false) && at>System.currentTimeMillis()) showStatus(c,p,at);
    }

    static long rawNext(SharedPreferences p,ZonedDateTime now){
        // The defaults match ChimeReceiver's window check; without a stored anchor the interval
        // counts from now.
        return ChimeTiming.next(seconds(p),p.getInt("start",480),p.getInt("end",1320),p.getInt("days",31),p.getBoolean("aligned",true),p.getLong("anchor_at",now.toInstant().toEpochMilli()),now);
    }
    /**
     * The interval key uses anchor 0 when none is stored.
     */
    static String occurrenceKey(SharedPreferences p,long at){ return ChimeSelection.key(p.getBoolean("aligned",true),p.getLong("anchor_at",0),seconds(p),at); }
    /**
     * Copied because the set SharedPreferences returns must not be modified.
     */
    static Set<String> skipped(SharedPreferences p){ return new HashSet<>(p.getStringSet("skipped_occurrences",Collections.emptySet())); }
    static long next(SharedPreferences p,ZonedDateTime now){
        // Each candidate comes from a fresh rawNext after the previous one, in the caller's zone,
        // stepping past skipped keys.
        return ChimeSelection.nextAllowed(now.toInstant().toEpochMilli(),v->rawNext(p,Instant.ofEpochMilli(v).atZone(now.getZone())),v->occurrenceKey(p,v),skipped(p));
    }
    static List<Long> upcoming(SharedPreferences p,long now){
        // Lists up to 12 raw times in the system zone and keeps skipped ones in the list; the list
        // is empty when the chime is disabled.
        if(!p.getBoolean("enabled",false)) return Collections.emptyList(); return ChimeSelection.upcoming(now,12,v->rawNext(p,Instant.ofEpochMilli(v).atZone(ZoneId.systemDefault())));
    }
    /**
     * keep true restores an occurrence and false skips it; rescheduling right after applies the
     * change to the pending chime.
     */
    static void select(Context c,String key,boolean keep){
        SharedPreferences p=c.getSharedPreferences(PREF,Context.MODE_PRIVATE); Set<String> s=skipped(p);
        if(keep) s.remove(key); else s.add(key);
        p.edit().putStringSet("skipped_occurrences",s).commit(); schedule(c);
    }
    private static void pruneSkipped(SharedPreferences p,long now){
        Set<String> s=skipped(p); boolean aligned=p.getBoolean("aligned",true);
        // The bound matches the key kind: a timestamp in aligned mode, a tick index otherwise.
        // With anchor 0, a 60 s interval and now at 150 s, max is 2, so i:2 (120 s) is removed and
        // i:3 (180 s) stays.
        long max=aligned?now:Math.floorDiv(now-p.getLong("anchor_at",now),seconds(p)*1000L);
        if(s.removeIf(v->{
            // Keys of the other mode and unparseable keys are removed too; the file is rewritten
            // only when something was removed.
            try{ return !v.startsWith(aligned?"a:":"i:") || Long.parseLong(v.substring(2))<=max; }
            catch(RuntimeException exception){ return true; }
        })) p.edit().putStringSet("skipped_occurrences",s).commit();
    }
    private ChimeScheduler(){}
}
