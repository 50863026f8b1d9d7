/*
 * Starts DeviceStatisticsService when the boot-completed broadcast arrives and ignores every other
 * action.
 */
package com.qualcomm.qti.devicestatisticsservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeviceStatisticsBootReceiver extends BroadcastReceiver {
    private static final String TAG = "DeviceStatisticsBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "Boot complete received. Start DeviceStatisticsService");
            startDeviceStatisticsService(context);
        }
    }

    private void startDeviceStatisticsService(Context context) {
        Intent intent = new Intent(context, DeviceStatisticsService.class);
        // startService returns null when the service component cannot be found; that case is only
        // logged, with no retry.
        ComponentName comp = context.startService(intent);
        if (comp == null) {
            Log.e(TAG, "Could not start service - " + DeviceStatisticsService.class);
        }
    }
}
