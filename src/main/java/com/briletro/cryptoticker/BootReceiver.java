/*
 * Reacts to device boot broadcasts by opening MainActivity and then starting MonitorService as a
 * foreground service. Only the three listed boot actions reach the launches; any other action, or
 * a missing one, returns first. Each launch has its own try block, so a failure in the first still
 * lets the second run.
 */
package com.briletro.cryptoticker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action cannot match any case, so it is ignored.
        if (action == null) {
            return;
        }
        // Each case matches the hash first, then equals() confirms the exact string, so a
        // different action with the same hash still returns.
        switch (action.hashCode()) {
            case -1787487905:
                if (action.equals("android.intent.action.QUICKBOOT_POWERON")) {
                    break;
                } else {
                    return;
                }
            case -905063602:
                if (action.equals("android.intent.action.LOCKED_BOOT_COMPLETED")) {
                    break;
                } else {
                    return;
                }
            case 798292259:
                if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                    break;
                } else {
                    return;
                }
            default:
                return;
        }
        try {
            // Android requires FLAG_ACTIVITY_NEW_TASK when a receiver context starts an activity.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
        }
        // Any failure here is caught and dropped silently, so a failed start leaves no trace.
        try {
            context.startForegroundService(new Intent(context, MonitorService.class));
        } catch (Throwable t) {
        }
    }
}
