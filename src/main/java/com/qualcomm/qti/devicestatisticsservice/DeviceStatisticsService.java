/*
 * Forwards screen on/off, battery and power-save events to a device info client that talks to the
 * telephony HAL over either AIDL or HIDL. onStartCommand picks the backend, creates exactly one
 * client, and registers a single receiver for four broadcast actions. The receiver checks that
 * client and passes each event on as state or battery figures. mIsAidlAvailable is the shared
 * switch: set at start, read on every broadcast, and reset in onDestroy, which also releases
 * whichever client exists.
 */
package com.qualcomm.qti.devicestatisticsservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import vendor.qti.hardware.radio.internal.deviceinfo.DeviceState;

/**
 * Service that allows the use of device info service from the telephony hal via either
 * AIDL or HIDL.
 */

public class DeviceStatisticsService extends Service {

    private final static String TAG = "DeviceStatisticsService";
    /**
     * Holds 200, from makeRadioVersion(2, 0); any radio HAL version at or above this is eligible
     * for AIDL.
     */
    private static final int RADIO_HAL_VERSION_2_0 = makeRadioVersion(2, 0);
    /**
     * Decides which client field the receiver uses, so it must be set before the receiver is
     * registered.
     */
    private boolean mIsAidlAvailable = false;

    private DeviceInfoAidlClient mDeviceInfoAidlClient;

    private DeviceInfoHidlClient mDeviceInfoHidlClient;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped with an error log until the client matching the chosen
            // backend exists, since the dispatch below dereferences it without further checks.
            if (mIsAidlAvailable) {
                if (mDeviceInfoAidlClient == null) {
                    Log.e(TAG, "DeviceInfoAidlClient not initialized, bail out");
                    return;
                }
            } else {
                if (mDeviceInfoHidlClient == null) {
                    Log.e(TAG, "DeviceInfoHidlClient not initialized, bail out");
                    return;
                }
            }
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                Log.d(TAG, "Send device is not interactive");
                if (mIsAidlAvailable) {
                    mDeviceInfoAidlClient.processDeviceInteractiveInfo(
                            DeviceState.NON_INTERACTIVE);
                } else {
                    mDeviceInfoHidlClient.processDeviceInteractiveInfo(
                            DeviceState.NON_INTERACTIVE);
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.d(TAG, "Send device is interactive");
                if (mIsAidlAvailable) {
                    mDeviceInfoAidlClient.processDeviceInteractiveInfo(DeviceState.INTERACTIVE);
                } else {
                    mDeviceInfoHidlClient.processDeviceInteractiveInfo(
                            DeviceState.INTERACTIVE);
                }
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing level defaults to 0, which the checks below reject; a missing scale
                // defaults to 100, so the level is read as a percentage.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int batteryLevel;
                int totalBatteryCapacity;

                // A zero scale would divide by zero below, so a non-positive scale or a negative
                // level stops here.
                if (scale <= 0 || level < 0) {
                    Log.e(TAG, "Invalid battery info scale = " + scale + " level = " + level);
                    return;
                }
                // The raw level is converted to a percentage and truncated, e.g. level 45 with
                // scale 50 gives 90, and level 1 with scale 200 gives 0.
                batteryLevel = (int) ((level * 100.0F) / scale);
                // A zero percentage would divide by zero in the capacity estimate, so both an
                // empty battery and a reading below 1% are skipped.
                if (batteryLevel == 0) {
                    Log.e(TAG, "Invalid battery level, bail out");
                    return;
                }

                BatteryManager batteryManager =
                        (BatteryManager) context.getSystemService(BATTERY_SERVICE);
                long remBatteryCapacity = batteryManager.getLongProperty(
                        BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                // Estimates full capacity from the charge counter, using integer division before
                // scaling, e.g. 3600000 / 90 = 40000, times 100 gives 4000000.
                totalBatteryCapacity = (int)((remBatteryCapacity / batteryLevel) * 100.0F);
                // A -1 is passed on when the plugged extra is absent.
                int chargerType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                Log.v(TAG, "chargerType=" + chargerType
                      + " batteryLevel=" + batteryLevel
                      + " totalBatteryCapacity=" + totalBatteryCapacity);
                if (mIsAidlAvailable) {
                    mDeviceInfoAidlClient.processBatteryInfo(chargerType,
                            batteryLevel, totalBatteryCapacity);
                } else {
                    mDeviceInfoHidlClient.processBatteryInfo(chargerType,
                            batteryLevel, totalBatteryCapacity);
                }

            } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                Log.d(TAG, "power save mode received");
                if (mIsAidlAvailable) {
                    mDeviceInfoAidlClient.processPowerSaveMode();
                } else {
                    mDeviceInfoHidlClient.processPowerSaveMode();
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started");
        // Returns START_NOT_STICKY so the system does not restart a service that has nothing to
        // report on a device without a radio.
        if (radioNotSupported()) {
            Log.i(TAG, "Target does not support RIL, bail out");
            return START_NOT_STICKY;
        }

        // AIDL needs both a radio HAL version of at least 2.0 and a declared AIDL service;
        // otherwise the HIDL client is used.
        if (isAidlAvailable()) {
            mIsAidlAvailable = true;
            mDeviceInfoAidlClient = new DeviceInfoAidlClient(this);
        } else {
            mDeviceInfoHidlClient = new DeviceInfoHidlClient(this);
        }
        // A single receiver instance is registered once per action, so onReceive tells the events
        // apart by the intent action.
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mBroadcastReceiver,
                new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        return START_STICKY;
    }

    private boolean radioNotSupported() {
        // check system property ro.radio.noril
        return SystemProperties.getBoolean("ro.radio.noril", false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        Log.d(TAG, "onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterReceiver(mBroadcastReceiver);
        if (mDeviceInfoAidlClient != null) {
            mDeviceInfoAidlClient.cleanUp();
            mDeviceInfoAidlClient = null;
        }
        if (mDeviceInfoHidlClient != null) {
            mDeviceInfoHidlClient.cleanUp();
            mDeviceInfoHidlClient = null;
        }
        // Cleared so that no backend choice survives the destroyed instance.
        mIsAidlAvailable = false;
        super.onDestroy();
    }

    private boolean isAidlAvailable() {
        if (isRadioHalVersionMatched()) {
            try {
                // Asks the service manager whether the AIDL instance is declared; a
                // SecurityException is treated as unavailable, which makes the caller fall back to
                // HIDL.
                return ServiceManager.isDeclared(
                        "vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfo/deviceinfo");
            } catch (SecurityException e) {
                Log.e(TAG, "Security exception while call into AIDL: " + e);
                return false;
            }
        }
        return false;
    }

    boolean isRadioHalVersionMatched() {
        TelephonyManager telephonyManager = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        Pair<Integer, Integer> verPair = telephonyManager.getRadioHalVersion();
        Log.d(TAG, "isRadioHalVersionMatched: getRadioHalVersion= " + verPair);
        // Packs major and minor into one comparable number, e.g. 1.6 becomes 106, which is below
        // 200, so the method returns false.
        int radioHalVersion = makeRadioVersion(verPair.first, verPair.second);
        if (radioHalVersion >= RADIO_HAL_VERSION_2_0) {
            Log.d(TAG, "isRadioHalVersionMatched() Start AIDL service...");
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when either component is negative, which always falls below the 2.0 threshold;
     * otherwise computes first * 100 + second, e.g. (2, 1) gives 201.
     */
    private static final int makeRadioVersion(int first, int second) {
        if (first < 0 || second < 0) {
            return 0;
        }
        return first * 100 + second;
    }
}
