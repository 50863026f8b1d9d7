/*
 * Runs every scenario twice, with AidlDeviceInfoHal under radio HAL 2.0 and with HidlDeviceInfoHal
 * under 1.4, and compares what the HAL recorded with strings built by DeviceInfoHal's formatters.
 * Each test boots the service, then changes the radio state, battery, screen, power save and the
 * HAL's reporting settings, idling the main looper so queued work runs. mSeen counts the recorded
 * requests already checked, and mSerial is the serial the next expected request must carry. Both
 * rely on the client numbering all its requests 0, 1, 2 and so on, so the expectation helpers must
 * be called in the order the client sends.
 */
package com.qualcomm.qti.devicestatisticsservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import vendor.qti.hardware.radio.internal.deviceinfo.DeviceState;

/** The client jobs, on the AIDL client and on the HIDL client. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DeviceInfoClientTest {
    /**
     * Total capacity in charge-counter units; battery(level, plugged) derives the counter from it,
     * so each report is expected to carry exactly this value: level 21 gives 2100000, and 2100000
     * / 21 * 100 is 10000000.
     */
    private static final int CAPACITY = 10000000;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final boolean mAidl;
    private DeviceInfoHal mHal;
    /**
     * Serial of the next expected request; each expectation helper bumps it, and start and
     * assertSent reset it to the recorded count.
     */
    private int mSerial;
    /**
     * How many recorded requests are already checked; assertSent compares only the ones after it.
     */
    private int mSeen;

    /**
     * The {0} pattern puts AIDL or HIDL into each test's name, so a failure shows which client
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> clients() {
        return Arrays.asList(new Object[] {"AIDL"}, new Object[] {"HIDL"});
    }

    public DeviceInfoClientTest(String client) {
        mAidl = client.equals("AIDL");
    }

    @Before
    public void setUp() throws Exception {
        // Radio HAL 2.0 leads the service to the AIDL client and 1.4 to the HIDL one, as
        // DeviceStatisticsServiceTest checks.
        ShadowRadioTelephonyManager.setRadioHalVersion(mAidl ? 2 : 1, mAidl ? 0 : 4);
        mHal = mAidl ? new AidlDeviceInfoHal() : new HidlDeviceInfoHal();
        // Registered before any start, so the client finds the service when it connects.
        mHal.register();
    }

    private ServiceController<DeviceStatisticsService> start(int radioPowerState) {
        // Set before the boot so the client sees this state when it connects, which decides
        // whether features are announced at once.
        ShadowRadioTelephonyManager.setRadioPowerState(radioPowerState);
        ServiceController<DeviceStatisticsService> service =
                DeviceStatisticsServiceTest.startThroughBoot(new int[1]);
        // Everything sent during start-up, such as the features announcement, counts as seen;
        // because serials start at 0, the next expected serial equals this count.
        mSeen = mSerial = mHal.requests().size();
        return service;
    }

    /** Sends a battery report at level percent; the charge counter keeps CAPACITY constant. */
    private void battery(int level, int plugged) {
        battery(level, 100, plugged, level * (long) CAPACITY / 100);
    }

    private void battery(int level, int scale, int plugged, long chargeCounter) {
        // The charge counter is set before the broadcast goes out, so it is current when the
        // service handles the battery change.
        shadowOf(mApp.getSystemService(BatteryManager.class))
                .setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, chargeCounter);
        send(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    private void send(Intent intent) {
        mApp.sendBroadcast(intent);
        // Broadcasts are delivered through the main looper, so idling makes the service handle
        // this one, and anything it posts, before the method returns.
        shadowOf(getMainLooper()).idle();
    }

    private void radio(int state) {
        ShadowRadioTelephonyManager.setRadioPowerState(state);
        // The client hears the radio state change only once the main looper runs.
        shadowOf(getMainLooper()).idle();
    }

    private String features() {
        // Each expectation helper uses up one serial, so a list of them built for assertSent must
        // follow the client's sending order.
        return DeviceInfoHal.features(mSerial++, true, true);
    }

    private String powerInfo(int level, int index, int charger, int capacity, boolean save) {
        return DeviceInfoHal.powerInfo(mSerial++, (byte) level, (byte) index, charger, capacity,
                save);
    }

    private String interactive(int state) {
        return DeviceInfoHal.interactive(mSerial++, state);
    }

    /** Asserts what the HAL received since the last call. */
    private void assertSent(String... expected) {
        List<String> all = mHal.requests();
        // Comparing lists checks both order and count; a call with no arguments asserts that
        // nothing new was sent.
        assertEquals(Arrays.asList(expected), all.subList(mSeen, all.size()));
        // Later expectations continue from the recorded count, so one wrong serial does not shift
        // every check after it.
        mSeen = mSerial = all.size();
    }

    /** Starts with the radio on and reporting on, thresholds [20, 50]. */
    private ServiceController<DeviceStatisticsService> startReporting() throws Exception {
        ServiceController<DeviceStatisticsService> service = start(TelephonyManager.RADIO_POWER_ON);
        // No battery broadcast has arrived yet, so turning power info reporting on sends nothing,
        // and only the interactive state goes out.
        mHal.setPowerInfoReporting(true, 20, 50);
        mHal.setDeviceInfoReporting(true);
        // Lets any work posted by the two indications run before the check.
        shadowOf(getMainLooper()).idle();
        assertSent(interactive(DeviceState.INTERACTIVE));
        return service;
    }

    @Test
    public void announcesFeaturesOnceConnectedWithTheRadioOn() {
        start(TelephonyManager.RADIO_POWER_ON);
        // The first request is the features announcement with serial 0, and only features go out
        // before the HAL turns reporting on.
        assertEquals(DeviceInfoHal.features(0, true, true), mHal.requests().get(0));
        assertTrue(mHal.requests().stream().allMatch(r -> r.contains("features")));
    }

    @Test
    public void announcesFeaturesAtEachRadioPowerOnAndNothingWhileOff() {
        // With the radio off at start, not even features are announced.
        start(TelephonyManager.RADIO_POWER_OFF);
        assertSent();
        radio(TelephonyManager.RADIO_POWER_ON);
        assertSent(features());
        // Radio off, radio unavailable and a screen change send nothing; only the next power-on
        // announces features again.
        radio(TelephonyManager.RADIO_POWER_OFF);
        radio(TelephonyManager.RADIO_POWER_UNAVAILABLE);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertSent();
        radio(TelephonyManager.RADIO_POWER_ON);
        assertSent(features());
    }

    @Test
    public void powerInfoReportingSendsTheBucketOfTheLevel() throws Exception {
        start(TelephonyManager.RADIO_POWER_ON);
        // Before the HAL asks for power info, this battery report sends nothing, but the service
        // keeps it: turning reporting on sends level 20 at once.
        battery(20, BatteryManager.BATTERY_PLUGGED_AC);
        assertSent();
        mHal.setPowerInfoReporting(true, 20, 50);
        // With thresholds 20 and 50, level 20 falls in bucket 0 (up to 20), 21 in bucket 1 and 51
        // in bucket 2; charger 1 is the AC plug value.
        assertSent(powerInfo(20, 0, 1, CAPACITY, false));
        battery(21, BatteryManager.BATTERY_PLUGGED_AC);
        // Level 50 shares bucket 1 with 21 and nothing else changes, so it is not sent; 51 and 19
        // cross a threshold and are sent.
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        battery(51, BatteryManager.BATTERY_PLUGGED_AC);
        battery(19, BatteryManager.BATTERY_PLUGGED_AC);
        assertSent(powerInfo(21, 1, 1, CAPACITY, false), powerInfo(51, 2, 1, CAPACITY, false),
                powerInfo(19, 0, 1, CAPACITY, false));
        // New thresholds resend the last report at once: with the single threshold 10, level 19
        // lies above it and gets index 1.
        mHal.setPowerInfoReporting(true, 10);
        assertSent(powerInfo(19, 1, 1, CAPACITY, false));
    }

    @Test
    public void deviceInfoReportingSendsTheInteractiveState() throws Exception {
        start(TelephonyManager.RADIO_POWER_ON);
        mHal.setDeviceInfoReporting(true);
        // Enabling device info reporting sends the current interactive state each time, read here
        // from the PowerManager shadow with no screen broadcast, so the second enable sends
        // non-interactive.
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsInteractive(false);
        mHal.setDeviceInfoReporting(true);
        assertSent(interactive(DeviceState.INTERACTIVE), interactive(DeviceState.NON_INTERACTIVE));
    }

    @Test
    public void reportingOffStopsTheSends() throws Exception {
        startReporting();
        battery(30, BatteryManager.BATTERY_PLUGGED_USB);
        // 30 lies in bucket 1, and charger 2 is the USB plug value.
        assertSent(powerInfo(30, 1, 2, CAPACITY, false));
        mHal.setPowerInfoReporting(false);
        mHal.setDeviceInfoReporting(false);
        // With both kinds of reporting off, the battery, screen and power-save broadcasts below
        // send nothing.
        battery(60, BatteryManager.BATTERY_PLUGGED_AC);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        send(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertSent();
    }

    @Test
    public void batteryReportsAreSentOnTheFirstAndOnEachChange() throws Exception {
        startReporting();
        // 45 of 200 is 22%; 3000000 / 22 * 100 is the capacity.
        battery(45, 200, BatteryManager.BATTERY_PLUGGED_AC, 3000000);
        assertSent(powerInfo(22, 1, 1, 13636300, false));
        // An identical battery report sends nothing.
        battery(45, 200, BatteryManager.BATTERY_PLUGGED_AC, 3000000);
        // Level 30 is sent although it shares bucket 1 with 22, because the capacity moves from
        // 13636300 to 10000000; 40 on AC changes only the level inside the bucket and is dropped,
        // while the switch to wireless (charger 4) is sent.
        battery(30, BatteryManager.BATTERY_PLUGGED_AC);
        battery(40, BatteryManager.BATTERY_PLUGGED_AC);
        battery(40, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertSent(powerInfo(30, 1, 1, CAPACITY, false), powerInfo(40, 1, 4, CAPACITY, false));
    }

    @Test
    public void badBatteryReportsSendNothing() throws Exception {
        startReporting();
        // Scale 0, level -1, and 1 of 200 (under one percent) each send nothing.
        battery(50, 0, BatteryManager.BATTERY_PLUGGED_AC, 3000000);
        battery(-1, 100, BatteryManager.BATTERY_PLUGGED_AC, 3000000);
        battery(1, 200, BatteryManager.BATTERY_PLUGGED_AC, 3000000);
        assertSent();
    }

    @Test
    public void screenOffAndOnSendTheInteractiveState() throws Exception {
        startReporting();
        // The PowerManager shadow stays interactive here, so these two states come from the screen
        // broadcasts themselves.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertSent(interactive(DeviceState.NON_INTERACTIVE), interactive(DeviceState.INTERACTIVE));
    }

    @Test
    public void powerSaveChangesSendTheNewMode() throws Exception {
        startReporting();
        PowerManager powerManager = mApp.getSystemService(PowerManager.class);
        // Power save is read when the battery report is handled, so this first report already
        // carries true; 60 is above 50, hence bucket 2.
        shadowOf(powerManager).setIsPowerSaveMode(true);
        battery(60, BatteryManager.BATTERY_PLUGGED_AC);
        assertSent(powerInfo(60, 2, 1, CAPACITY, true));
        shadowOf(powerManager).setIsPowerSaveMode(false);
        // The power-save broadcast alone resends the last report with the new mode.
        send(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertSent(powerInfo(60, 2, 1, CAPACITY, false));
    }

    @Test
    public void reconnectsAfterTheHalDies() throws Exception {
        startReporting();
        // AidlDeviceInfoHal stays declared, so the client reconnects as soon as its death
        // recipient runs and announces features again with the next serial.
        mHal.die();
        shadowOf(getMainLooper()).idle();
        if (mAidl) {
            assertSent(features());
        } else {
            // HidlDeviceInfoHal has left the service manager, so a screen change while it is gone
            // sends nothing; registering it again brings two features announcements, as expected
            // below.
            send(new Intent(Intent.ACTION_SCREEN_OFF));
            assertSent();
            mHal.register();
            shadowOf(getMainLooper()).idle();
            assertSent(features(), features());
        }
        // die() cleared the HAL's callbacks, so this indication reaches the client only because
        // reconnecting passed them again.
        mHal.setDeviceInfoReporting(true);
        assertSent(interactive(DeviceState.INTERACTIVE));
        if (!mAidl) {
            // The radio goes off while the HAL is gone: once back, the HAL waits for the radio.
            mHal.die();
            radio(TelephonyManager.RADIO_POWER_OFF);
            mHal.register();
            assertSent();
            radio(TelephonyManager.RADIO_POWER_ON);
            assertSent(features());
        }
    }

    @Test
    public void stopSendsNothingMore() throws Exception {
        ServiceController<DeviceStatisticsService> service = startReporting();
        // Destroying the service unregisters its receivers; registeredActions leaves out the boot
        // receiver, so an empty list means all four runtime ones are gone.
        service.destroy();
        assertTrue(DeviceStatisticsServiceTest.registeredActions().isEmpty());
        // The log is cleared so that only output after destroy counts in the client-tag check
        // below.
        ShadowLog.clear();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        battery(60, BatteryManager.BATTERY_PLUGGED_AC);
        radio(TelephonyManager.RADIO_POWER_OFF);
        radio(TelephonyManager.RADIO_POWER_ON);
        assertSent();
        // The radio listener is gone too: nothing hears the radio any more.
        assertTrue(ShadowLog.getLogsForTag(mAidl ? "DeviceInfoAidlClient" : "DeviceInfoHidlClient")
                .isEmpty());
    }
}
