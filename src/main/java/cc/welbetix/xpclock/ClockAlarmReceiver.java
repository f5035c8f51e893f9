package cc.welbetix.xpclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ClockAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        // A delivery rings every alarm that is due and may open the ringing screen. Boot, clock,
        // zone and package-replace changes invalidate the armed times, so they only re-arm.
        boolean delivery = ClockAlarmScheduler.ACTION.equals(intent.getAction());
        ClockAlarmScheduler.reconcile(c, delivery, delivery);
    }
}
