/*
 * Checks the service's start-up. The boot receiver asks for the service only on BOOT_COMPLETED.
 * onStartCommand is expected to pick the AIDL or HIDL client from the radio HAL version and
 * whether the AIDL service is declared, register four broadcast receivers and return START_STICKY.
 * With ro.radio.noril set, it is expected to return START_NOT_STICKY and register and send
 * nothing. startThroughBoot and registeredActions are shared with DeviceInfoClientTest.
 */
package com.qualcomm.qti.devicestatisticsservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatisticsServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Boots as the platform does and starts the service that the boot receiver asked for. */
    static ServiceController<DeviceStatisticsService> startThroughBoot(int[] startResult) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot broadcast so the boot receiver's start request is recorded before it is
        // read.
        shadowOf(getMainLooper()).idle();
        Intent asked = shadowOf(app).getNextStartedService();
        ServiceController<DeviceStatisticsService> controller =
                Robolectric.buildService(DeviceStatisticsService.class, asked).create();
        // Calling onStartCommand on the service object gives its return value directly, with the
        // same intent the boot receiver asked for.
        startResult[0] = controller.get().onStartCommand(asked, 0, 1);
        // Lets work posted during start, such as the features announcement, run before the caller
        // checks.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    static List<String> registeredActions() {
        // Keeps only receivers registered at run time by leaving out the boot receiver, takes the
        // first action of each filter, and sorts the actions so the registration order does not
        // matter.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> !(w.getBroadcastReceiver() instanceof DeviceStatisticsBootReceiver))
                .map(w -> w.getIntentFilter().getAction(0))
                .sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void bootCompletedStartsTheServiceAndOtherActionsNothing() {
        // Called directly with an action other than BOOT_COMPLETED, the receiver must not ask for
        // any service.
        new DeviceStatisticsBootReceiver().onReceive(mApp, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(mApp).getNextStartedService());

        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals(new ComponentName(mApp, DeviceStatisticsService.class),
                shadowOf(mApp).getNextStartedService().getComponent());
    }

    @Test
    public void startPicksTheClientAndRegistersFourBroadcasts() throws Exception {
        ShadowRadioTelephonyManager.setRadioPowerState(TelephonyManager.RADIO_POWER_ON);
        AidlDeviceInfoHal aidl = new AidlDeviceInfoHal();
        HidlDeviceInfoHal hidl = new HidlDeviceInfoHal();
        // Both HALs are registered so the test can see which one the client chose.
        aidl.register();
        hidl.register();
        int[] result = new int[1];

        ShadowRadioTelephonyManager.setRadioHalVersion(2, 0);
        ServiceController<DeviceStatisticsService> service = startThroughBoot(result);
        assertEquals(Service.START_STICKY, result[0]);
        assertEquals(List.of(Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_SCREEN_ON, "android.os.action.POWER_SAVE_MODE_CHANGED"),
                registeredActions());
        // Only the AIDL HAL got a request: the features announcement with serial 0.
        assertEquals(List.of(DeviceInfoHal.features(0, true, true)), aidl.requests());
        assertTrue(hidl.requests().isEmpty());
        service.destroy();

        ShadowRadioTelephonyManager.setRadioHalVersion(1, 4);
        service = startThroughBoot(result);
        // The AIDL count stays 1, and the HIDL HAL's first request again has serial 0, since a new
        // service instance starts its serials afresh.
        assertEquals(1, aidl.requests().size());
        assertEquals(DeviceInfoHal.features(0, true, true), hidl.requests().get(0));
        service.destroy();

        ShadowRadioTelephonyManager.setRadioHalVersion(2, 1);
        // Radio HAL 2.1 with the AIDL service marked undeclared must fall back to HIDL, shown by
        // new HIDL requests while the AIDL count stays the same.
        ShadowServiceManager.setServiceDeclaredOrNot(
                DeviceInfoAidlClient.DEVICE_INFO_SERVICE_NAME, false);
        int before = hidl.requests().size();
        startThroughBoot(result);
        assertEquals(1, aidl.requests().size());
        assertTrue(hidl.requests().size() > before);
    }

    @Test
    public void withoutRilTheServiceBailsOut() throws Exception {
        // Marks the device as having no RIL.
        ShadowSystemProperties.override("ro.radio.noril", "true");
        ShadowRadioTelephonyManager.setRadioPowerState(TelephonyManager.RADIO_POWER_ON);
        HidlDeviceInfoHal hidl = new HidlDeviceInfoHal();
        hidl.register();
        int[] result = new int[1];

        startThroughBoot(result);

        // The service is expected to give up: not sticky, no receivers and no request to the HAL.
        assertEquals(Service.START_NOT_STICKY, result[0]);
        assertTrue(registeredActions().isEmpty());
        assertTrue(hidl.requests().isEmpty());
    }
}
