/*
 * Drives the device statistics service under Robolectric through one scripted run of system
 * events, printing the service's log and then the requests the HAL object recorded. The two tests
 * differ only in the radio HAL version they set and the HAL object they pass: 2.0 with
 * AidlDeviceInfoHal, 1.4 with HidlDeviceInfoHal. The shared run method sets radio power and
 * registers the HAL before boot-starting the service, then sends screen, power-save and battery
 * broadcasts and drains the main looper before listing the requests.
 */
package com.qualcomm.qti.devicestatisticsservice;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the platform for the service, once on each path, and prints the service's log and what
 * the stand-in HAL received.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatisticsServiceExample {

    @Test
    public void aidlPath() throws Exception {
        // The version is set before run, so it is already in place when boot starts the service.
        ShadowRadioTelephonyManager.setRadioHalVersion(2, 0);
        run("AIDL", new AidlDeviceInfoHal());
    }

    @Test
    public void hidlPath() throws Exception {
        ShadowRadioTelephonyManager.setRadioHalVersion(1, 4);
        run("HIDL", new HidlDeviceInfoHal());
    }

    private void run(String path, DeviceInfoHal hal) throws Exception {
        System.out.println("===== " + path + " path: the service's log =====");
        // Logs go to stdout only until the stream is reset after the looper drains.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ShadowRadioTelephonyManager.setRadioPowerState(TelephonyManager.RADIO_POWER_ON);
        hal.register();

        // The battery: 3000000 uAh left at 60 of 100, on USB.
        shadowOf(app.getSystemService(BatteryManager.class))
                .setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000000);
        // Because the broadcast is sticky, a battery receiver registered later at boot still gets
        // this 60% state.
        app.sendStickyBroadcast(battery(60));

        // Boot: the manifest's receiver asks for the service, which the platform then starts.
        DeviceStatisticsServiceTest.startThroughBoot(new int[1]);

        // The HAL asks for reports; then the system moves on.
        hal.setPowerInfoReporting(true, 20, 50);
        hal.setDeviceInfoReporting(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The shadow flag is set before the broadcast, so a receiver that queries PowerManager
        // sees true.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        app.sendStickyBroadcast(battery(15));
        // Drains the queued broadcast deliveries on the main thread before any requests are
        // printed.
        shadowOf(getMainLooper()).idle();

        ShadowLog.stream = null;
        System.out.println("===== " + path + " path: what the HAL received =====");
        hal.requests().forEach(System.out::println);
    }

    /**
     * The scale is fixed at 100, so the level reads directly as a percent: battery(15) means 15%
     * while plugged into USB.
     */
    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
    }
}
