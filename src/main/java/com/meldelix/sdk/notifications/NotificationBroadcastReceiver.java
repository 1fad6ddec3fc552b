/*
 * Forwards every broadcast it gets to NotificationScheduleService as a service start, keeping the
 * action and extras so the service can tell the cases apart.
 */
package com.meldelix.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification alarm and BOOT_COMPLETED and hands either, with its action and
 * extras, to NotificationScheduleService.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, NotificationScheduleService.class);
        service.setAction(intent.getAction());
        // putExtras copies the incoming intent's extras only, not its data or flags.
        service.putExtras(intent);
        context.startService(service);
    }
}
