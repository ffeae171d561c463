/*
 * Logs a line on each broadcast it receives and starts NotifyingDailyService, whatever the
 * intent's action.
 */
package com.fenmetia.taphao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("boot_broadcast_poc", "after cancleing starting service...");
        context.startService(new Intent(context, NotifyingDailyService.class));
    }
}
