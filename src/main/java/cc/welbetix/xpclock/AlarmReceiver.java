package cc.welbetix.xpclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action, including none, is treated as a timer finishing.
        if (!"cc.welbetix.xpclock.STOP_SOUND".equals(action)
                && !"cc.welbetix.xpclock.MUTE".equals(action)
                && !"cc.welbetix.xpclock.DISMISS".equals(action)) {
            action = "cc.welbetix.xpclock.FINISH";
        }
        Intent event = new Intent(context, TimerService.class).setAction(action)
                .putExtra("id", intent.getLongExtra("id", -1));
        ContextCompat.startForegroundService(context, event);
    }
}
