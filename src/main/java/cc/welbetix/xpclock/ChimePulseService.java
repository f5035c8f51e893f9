/*
 * Keeps a foreground service running for chimes due within about a minute, and fires them from a
 * main-thread Handler under a partial wake lock instead of an exact alarm. ChimeScheduler reaches
 * the running service through the static instance: refresh re-arms it, disarm drops the pending
 * callback and stop ends it. The callback calls ChimeReceiver.onReceive directly with the stored
 * next_at and schedule_token. The receiver therefore applies the same checks as it does for an
 * alarm delivery, then reschedules.
 */
package cc.welbetix.xpclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public final class ChimePulseService extends Service {
    private static final String CHANNEL="xpclock_chime_precision", STOP="chime.pulse.stop";
    private static final int ID=7302;
    /**
     * Set in onCreate and onStartCommand and cleared in onDestroy only if it still points here;
     * the static helpers treat null as not running.
     */
    private static ChimePulseService instance;
    private final Handler handler=new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wake;
    /**
     * Set by stop so refresh does not re-arm a service that is being stopped; onStartCommand
     * clears it again.
     */
    private boolean stopping;

    static void disarm(){ if(instance!=null) instance.handler.removeCallbacksAndMessages(null); }
    static void stop(Context c){ disarm(); if(instance!=null) instance.stopping=true; c.stopService(new Intent(c,ChimePulseService.class)); }
    static boolean refresh(Context c){
        // A live service is re-armed in place; otherwise a start is requested and the new instance
        // arms itself in onStartCommand. Returns false when the platform refuses the foreground
        // start, and the caller then falls back to an exact alarm.
        if(instance!=null && !instance.stopping){ instance.arm(); return true; }
        try{
            Intent request=new Intent(c,ChimePulseService.class);
            ContextCompat.startForegroundService(c,request); return true;
        }catch(IllegalStateException e){ return false; }
    }

    @Override public void onCreate(){
        super.onCreate(); instance=this;
        if(Build.VERSION.SDK_INT>=26){
            NotificationChannel ch=new NotificationChannel(CHANNEL,"Precise chime",NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null,null); getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        wake=getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"xpClock:chime");
        // Not reference counted, so repeated arm calls re-acquire with a new timeout without
        // stacking, and the one release in onDestroy frees the lock.
        wake.setReferenceCounted(false);
    }

    @Override public IBinder onBind(Intent i){return null;}

    @Override public int onStartCommand(Intent intent,int flags,int start){
        instance=this; stopping=false;
        PendingIntent open=PendingIntent.getActivity(this,5,new Intent(this,MainActivity.class).putExtra("page",5),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent cancel=PendingIntent.getService(this,ID,new Intent(this,ChimePulseService.class).setAction(STOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification n=new NotificationCompat.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_more_chime)
                .setContentTitle("Chime is active").setContentText("Precise timing · "+ChimeScheduler.seconds(getSharedPreferences(ChimeScheduler.PREF,MODE_PRIVATE))+" sec interval")
                .setContentIntent(open).setOngoing(true).setSilent(true).addAction(0,"Stop chime",cancel).build();
        // Runs before the stop check, so every start, including the Stop action, enters the
        // foreground as startForegroundService requires.
        startForeground(ID,n);
        if(intent!=null && STOP.equals(intent.getAction())){ ChimeScheduler.stop(this); return START_NOT_STICKY; }
        SharedPreferences p=getSharedPreferences(ChimeScheduler.PREF,MODE_PRIVATE);
        // When next_at is missing (it defaults to 0) or already past, the scheduler recomputes it
        // instead of arming it.
        if(p.getLong("next_at",0)<=System.currentTimeMillis()) ChimeScheduler.schedule(this); else arm();
        return START_STICKY;
    }

    private void arm(){
        handler.removeCallbacksAndMessages(null);
        SharedPreferences p=getSharedPreferences(ChimeScheduler.PREF,MODE_PRIVATE);
        long at=p.getLong("next_at",0); String token=p.getString("schedule_token","");
        // There is nothing valid to wait for: the chime is disabled, or it has no due time or no
        // token.
        if(!p.getBoolean("enabled",false) || at<=0 || token.isEmpty()){ stopSelf(); return; }
        long delay=Math.max(1,at-System.currentTimeMillis());
        // The lock outlasts the wait by 15 s so the device stays awake through the receiver's
        // work; a 40 s wait holds it for 55 s.
        wake.acquire(delay+15_000);
        handler.postDelayed(()->new ChimeReceiver().onReceive(this,new Intent(ChimeScheduler.ACTION).putExtra("at",at).putExtra("token",token)),delay);
    }

    @Override public void onDestroy(){ handler.removeCallbacksAndMessages(null); if(wake!=null && wake.isHeld()) wake.release(); if(instance==this) instance=null; stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
}
