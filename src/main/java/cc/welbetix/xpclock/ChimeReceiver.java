/*
 * Turns system broadcasts and chime deliveries into either a reschedule or a posted chime
 * notification. Boot, clock, zone, package-replaced and exact-alarm-permission broadcasts only
 * reschedule, and any other action is ignored. A chime delivery, from the alarm or from
 * ChimePulseService, must match the stored due time and token. It must also be at most five
 * minutes late and fall in the active window. Only then is it recorded, rescheduled and shown.
 */
package cc.welbetix.xpclock;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class ChimeReceiver extends BroadcastReceiver {
    static final String CHANNEL="xpclock_chime";
    @Override public void onReceive(Context c,Intent intent){
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())||Intent.ACTION_TIME_CHANGED.equals(intent.getAction())||Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())||Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())||AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(intent.getAction())){ ChimeScheduler.schedule(c); return; }
        else if(!ChimeScheduler.ACTION.equals(intent.getAction())) return;
        else{
            SharedPreferences p=c.getSharedPreferences(ChimeScheduler.PREF,Context.MODE_PRIVATE);
            if(!p.getBoolean("enabled",false)) return;
            long due=p.getLong("next_at",0), requested=intent.getLongExtra("at",0);
            String token=p.getString("schedule_token",""), requestedToken=intent.getStringExtra("token");
            // The extras must match the current schedule exactly. A delivery from an alarm or
            // pulse that has since been replaced carries an older time or token, so it is dropped
            // without rescheduling.
            if(due<=0 || due!=requested || token.isEmpty() || !token.equals(requestedToken)) return;
            long lateness=System.currentTimeMillis()-due;
            // A delivery before its due time (the wall clock moved back) or more than 300,000 ms
            // (5 min) after it is not sounded; the next time is computed from now instead.
            if(lateness<0 || lateness>300_000){ ChimeScheduler.schedule(c); return; }
            ZonedDateTime dueTime=Instant.ofEpochMilli(due).atZone(ZoneId.systemDefault());
            // Checked at the due instant, not at now. The defaults are 08:00 to 22:00 with days
            // mask 31, which is Monday to Friday.
            if(!ChimeTiming.active(p.getInt("start",480),p.getInt("end",1320),p.getInt("days",31),dueTime)){ ChimeScheduler.schedule(c); return; }
            // Removing the token makes a repeat of this delivery fail the token check; commit
            // writes synchronously before schedule runs.
            p.edit().remove("schedule_token").putLong("last_delivered_at",due).putLong("last_delivery_elapsed",SystemClock.elapsedRealtime()).putLong("delivered_count",p.getLong("delivered_count",0)+1).commit();
            ChimeScheduler.schedule(c);
        }
        SharedPreferences p=c.getSharedPreferences(ChimeScheduler.PREF,Context.MODE_PRIVATE);
        boolean sound=p.getBoolean("sound",true), vibration=p.getBoolean("vibrate",true);
        Uri uri=Uri.parse(p.getString("sound_uri",RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        // On API 26+ a channel's sound and vibration cannot be changed by the app after creation,
        // so each combination of URI, sound flag and vibration flag gets its own channel id.
        String channelId=CHANNEL+"_"+Math.abs((uri.toString()+sound+vibration).hashCode());
        NotificationManager m=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=26){
            NotificationChannel ch=new NotificationChannel(channelId,"Chime reminders",NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(vibration);
            AudioAttributes audio=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
            ch.setSound(sound?uri:null,audio);
            m.createNotificationChannel(ch);
        }
        Intent open=new Intent(c,MainActivity.class).putExtra("page",5).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi=PendingIntent.getActivity(c,5,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b=new NotificationCompat.Builder(c,channelId).setSmallIcon(R.drawable.ic_more_chime)
                .setContentTitle("Chime").setContentText("Periodic time reminder · "+p.getString("sound_name","Relaxation Morning"))
                .setContentIntent(pi).setAutoCancel(true)
                .setTimeoutAfter(10_000).setPriority(NotificationCompat.PRIORITY_HIGH);
        // Below API 26 there are no channels, so the sound is set on the notification itself.
        if(sound&&Build.VERSION.SDK_INT<26) b.setSound(uri);
        // No delay, then 250 ms on, 150 ms off and 250 ms on.
        if(vibration) b.setVibrate(new long[]{0,250,150,250});
        // Posting under ChimeScheduler.REQUEST replaces any earlier chime. A SecurityException is
        // swallowed, so the reschedule already done still stands.
        try{ m.notify(ChimeScheduler.REQUEST,b.build()); }catch(SecurityException ignored){}
    }
}
