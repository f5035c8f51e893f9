/*
 * Relays every broadcast it gets to TimerService as a foreground-service start. Any action other
 * than stop sound, mute or dismiss becomes ACTION_FINISH, and the "id" extra is passed on, or -1
 * when it is missing.
 */
package cc.welbetix.xpclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TimerService.ACTION_STOP_SOUND.equals(action)
                && !TimerService.ACTION_MUTE.equals(action)
                && !TimerService.ACTION_DISMISS.equals(action)) {
            action = TimerService.ACTION_FINISH;
        }
        Intent event = new Intent(context, TimerService.class).setAction(action)
                .putExtra("id", intent.getLongExtra("id", -1));
        ContextCompat.startForegroundService(context, event);
    }
}
