/*
 * Bridges Android system state (radio power, screen interactivity, battery and power-save
 * readings) to a vendor radio device-info service over a binder AIDL interface. The constructor
 * looks up the service, links a death recipient and registers response and indication callback
 * objects; on service death the recipient tears this down and runs the same setup again. Service
 * indications turn power and interactive reporting on or off and supply battery thresholds, which
 * become a lookup list for a battery level index. Callers report changes through the public
 * process methods, and a send goes out only while the service handle exists, the feature is
 * enabled and a radio is on. Shared state is guarded by mLock, and each outgoing request takes a
 * new serial.
 */
package com.qualcomm.qti.devicestatisticsservice;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import vendor.qti.hardware.radio.internal.deviceinfo.DevicePowerInfo;
import vendor.qti.hardware.radio.internal.deviceinfo.DeviceState;
import vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfo;
import vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfoIndication;
import vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfoResponse;

public class DeviceInfoAidlClient {

    private static final String TAG = "DeviceInfoAidlClient";
    private static final boolean DBG = false;
    /**
     * Name passed to ServiceManager.waitForDeclaredService when initDeviceInfo looks up the
     * service.
     */
    static final String DEVICE_INFO_SERVICE_NAME =
            "vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfo/deviceinfo";
    private IDeviceInfo mDeviceInfo;
    private Context mContext;
    private IBinder mBinder;
    DeviceInfoDeathRecipient mDeathRecipient;
    private IDeviceInfoResponse mDeviceInfoResponseAidl;
    private IDeviceInfoIndication mDeviceInfoIndicationAidl;
    /**
     * UNKNOWN also marks battery fields that have not been reported yet; isBatteryInfoValid treats
     * any of them still at UNKNOWN as invalid.
     */
    private static final int UNSUPPORTED = 0;
    private static final int SUPPORTED = 1;
    private static final int UNKNOWN = -1;
    private static final int SUCCESS = 0;
    /**
     * Starts at -1 so the first getSerialNumber call returns 0.
     */
    private int mSerial = UNKNOWN;
    /**
     * Stays UNKNOWN until the service sends an indication; the send methods require SUPPORTED, so
     * nothing is sent for a feature before then.
     */
    private int mDeviceInfoSupported = UNKNOWN;
    private int mPowerInfoSupported = UNKNOWN;
    private boolean mIsRadioOn = false;
    /* Used to query the interactive state and the power save mode. */
    private PowerManager mPowerManager;

    /* To indicate whether Power info is triggered the first time or it was triggered before.
     * In case it was not triggered before, it needs to be updated irrespective of
     * the BatteryLevelIndex or state of other the other fields.
     */
    private boolean mPowerInfoNeverSent = true;

    private boolean mBatteryInfoValid = false;

    /**
     * Guards setting up and dropping the callback objects in initDeviceInfo and cleanUp.
     */
    private Object mDeviceInfoLock = new Object();
    /**
     * Guards the radio flag, support states, threshold list and battery fields, which the
     * main-looper handler, binder callback threads and callers all read and write.
     */
    private Object mLock = new Object();

    private TelephonyManager mTelephonyManager = null;
    private static final int SLOT_ZERO = 0;
    /**
     * Null until the first enabling power-reporting indication; maybeUpdateBatteryLevelIndex
     * treats null as an empty list, which yields index -1.
     */
    private ArrayList<Integer> mThresholdList = null;
    private static final int EVENT_RADIO_OFF_OR_NOT_AVAILABLE = 1;
    private static final int EVENT_RADIO_AVAILABLE = 2;
    private static final int EVENT_RADIO_ON = 3;
    private RadioStateListener mRadioListener;

    private boolean mPowerSaveMode = false;
    private int mBatteryCapacity = UNKNOWN;
    private int mChargingMode = UNKNOWN;
    private int mBatteryLevel = UNKNOWN;
    private int mBatteryLevelIndex = UNKNOWN;

    /**
     * Receives the radio power state that RadioStateListener posts as msg.what. On power-on it
     * announces both features to the service, because sendFeaturesSupported drops the call while
     * the radio is off.
     */
    private Handler mRadioStateHdlr = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(TAG, "mRadioStateHdlr handleMessage()" + msg.what);
            try {
                /* msg.what carries the radio power state. */
                switch (msg.what) {
                    case TelephonyManager.RADIO_POWER_ON:
                        synchronized (mLock) {
                            mIsRadioOn = true;
                        }
                        sendFeaturesSupported(true, true);
                        break;
                    case TelephonyManager.RADIO_POWER_OFF:
                    case TelephonyManager.RADIO_POWER_UNAVAILABLE:
                        synchronized (mLock) {
                            mIsRadioOn = false;
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "error occured when parsing radio state change");
                e.printStackTrace();
            }
        }
    };

    /**
     * The constructor can block, because initDeviceInfo waits for the declared service to become
     * available.
     */
    public DeviceInfoAidlClient(Context context) {
        mContext = context;
        mDeathRecipient = new DeviceInfoDeathRecipient();
        initDeviceInfo();
    }

    /**
     * Synchronized so concurrent senders never share a serial.
     */
    private synchronized int getSerialNumber() {
        return ++mSerial;
    }

    /* Function for unregistering listeners that were registered during initalization of the
     * service.
     */
    public void cleanUp() {
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mRadioListener, PhoneStateListener.LISTEN_NONE);
        }
        synchronized (mDeviceInfoLock) {
            if (mDeviceInfo != null) {
                try {
                    mBinder.unlinkToDeath(mDeathRecipient, 0);
                } catch (Exception ex) {
                    // Exception is not expected here
                }
                // With mDeviceInfo null, every send method skips until initDeviceInfo succeeds
                // again.
                mDeviceInfo = null;
                mDeviceInfoResponseAidl = null;
                mDeviceInfoIndicationAidl = null;
            }
        }
    }

    /**
     * The radio listener is registered and the radio flag seeded before the blocking service
     * lookup. If the lookup or asInterface fails, mDeviceInfo stays null and all sends are
     * skipped.
     */
    private void initDeviceInfo() {
        /* Get powerManager service handle. */
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        /* Register for Radio On state callback. */
        mRadioListener = new RadioStateListener(new HandlerExecutor(new Handler(Looper.getMainLooper())));
        mTelephonyManager.listen(mRadioListener, PhoneStateListener.
                LISTEN_RADIO_POWER_STATE_CHANGED);

        mIsRadioOn = mTelephonyManager.isAnyRadioPoweredOn();
        mBinder = Binder.allowBlocking(
                    ServiceManager.waitForDeclaredService(DEVICE_INFO_SERVICE_NAME));
        if (mBinder == null) {
            //failed to get the service
            Log.e(TAG, "initDeviceInfo failed");
            return;
        }

        mDeviceInfo = IDeviceInfo.Stub.asInterface(mBinder);
        if (mDeviceInfo == null) {
            Log.e(TAG, "Get binder for DeviceInfo StableAIDL failed");
            return;
        }
        Log.d(TAG, "Get binder for DeviceInfo StableAIDL is successful");

        try {
            // Linking lets DeviceInfoDeathRecipient rebuild the connection when the service
            // process dies.
            mBinder.linkToDeath(mDeathRecipient, 0);
        } catch (RemoteException re) {
            //Exception not expected here
        }

        synchronized (mDeviceInfoLock) {

            mDeviceInfoResponseAidl = new DeviceInfoResponseAidl();
            mDeviceInfoIndicationAidl = new DeviceInfoIndicationAidl();

            try {
                // The indication object set here is what flips the support flags; until it fires,
                // every feature send is gated off.
                mDeviceInfo.setCallbacks(mDeviceInfoResponseAidl, mDeviceInfoIndicationAidl);
            } catch (RemoteException ex) {
                Log.e(TAG, "Failed to call setCallbacks stable AIDL API" + ex);
            }
        }
    }

   //Binder interface for Responses and Indications.
    class DeviceInfoResponseAidl extends IDeviceInfoResponse.Stub {

        @Override
        public final int getInterfaceVersion() {
            return 1;
        }

        @Override
        public java.lang.String getInterfaceHash() {
            return "1fac51799a2a2f120084fdde71b7c116cc3ff729";
        }
        /**
         * The response handlers are empty, so error codes returned for each request are ignored.
         */
        @Override
        public void sendFeaturesSupportedResponse(int serial, int error) {
        }

        @Override
        public void sendDevicePowerInfoResponse(int serial, int error){
        }

        @Override
        public void sendDeviceInteractiveInfoResponse(int serial, int error){
        }
    }

    /**
     * Handles service indications. Enabling a feature immediately pushes the current state for it,
     * so the service doesn't wait for the next local change.
     */
    class DeviceInfoIndicationAidl extends IDeviceInfoIndication.Stub {
        @Override
        public final int getInterfaceVersion() {
            return 1;
        }
        @Override
        public java.lang.String getInterfaceHash() {
            return "1fac51799a2a2f120084fdde71b7c116cc3ff729";
        }

        @Override
        public void onPowerInfoReportingChanged(boolean reporting,
            int [] thresholdArray) {
            // Returning here leaves the previous power support state untouched.
            if (thresholdArray == null) {
                Log.e(TAG, "ThresholdArray is null");
                return;
            }

            /* Convert the array of int to arrayList of Integer. */
            ArrayList<Integer> tArray = new ArrayList<Integer>(thresholdArray.length);
            for (int i = 0; i < thresholdArray.length; i++) {
                tArray.add(thresholdArray[i]);
            }

            Log.i(TAG, "onPowerInfoReportingChanged - reporting enabled " + reporting + " "
                    + tArray.toString());
            synchronized (mLock) {
                mPowerInfoSupported = reporting ? SUPPORTED : UNSUPPORTED;
            }
            // When reporting is disabled, the threshold list and battery level index keep their
            // old values.
            if (reporting == false) {
                return;
            }
            /* Increment the elements of the array by 1 and add element e = 0. */
            buildThresholdList(tArray);
            /* At this point, we got the threshold list. So, we need to update the batteryLevelIndex.
             */
            maybeUpdateBatteryLevelIndex(mBatteryLevel);
            // May still send nothing if battery data has not been fully reported or the radio is
            // off; processBatteryInfo sends later because mPowerInfoNeverSent is still true.
            sendDevicePowerInfo();
        }

        @Override
        public void onDeviceInfoReportingChanged(boolean reporting) {
            Log.i(TAG, "onDeviceInfoReportingChanged - reporting enabled " + reporting);
            synchronized (mLock) {
                mDeviceInfoSupported = reporting ? SUPPORTED : UNSUPPORTED;
            }
            if (reporting == false) {
                return;
            }
            // The current interactive state is read now, since the next screen change may be far
            // off.
            if (mPowerManager != null) {
                boolean isInteractive = mPowerManager.isInteractive();
                sendDeviceInteractiveInfo(
                        isInteractive ? DeviceState.INTERACTIVE : DeviceState.NON_INTERACTIVE);
            }
       }
    }

    /**
     * Runs PhoneStateListener callbacks by posting them to the handler it wraps, here one on the
     * main looper.
     */
    private class HandlerExecutor implements Executor {
       private final Handler mHandler;

       public HandlerExecutor(Handler handler) {
           mHandler = handler;
       }

       public void execute(Runnable runCmd) {
           mHandler.post(runCmd);
       }
    }

    private class RadioStateListener extends PhoneStateListener {
        public RadioStateListener(Executor executor) {
            super(executor);
        }
        public void onRadioPowerStateChanged(int state) {
            // The radio state becomes msg.what, which mRadioStateHdlr switches on.
            Message msg = mRadioStateHdlr.obtainMessage(state);
            msg.sendToTarget();
        }
    }

    /**
     * Dropped silently when the radio is off; the handler calls this again on radio power-on.
     */
    public void sendFeaturesSupported(boolean isPowerInfoSupported, boolean isDeviceInfoSupported) {
        try {
            if ((mDeviceInfo != null) && (isRadioOn())) {
                Log.i(TAG, "sendFeaturesSupported: power info support-" + isPowerInfoSupported +
                        " interactive state support-" + isDeviceInfoSupported);
                mDeviceInfo.sendFeaturesSupported(getSerialNumber(), isPowerInfoSupported,
                        isDeviceInfoSupported);
            }
        } catch (Exception ex) {
            Log.i(TAG, "sendFeaturesSupported - exception " + ex);
        }
    }

    /**
     * Builds the threshold list from the given thresholds: a leading 0 followed by
     * each threshold incremented by 1.
     */
    private void buildThresholdList(ArrayList<Integer> thresholdArray) {
        synchronized (mLock) {
            mThresholdList = new ArrayList<Integer>();
            mThresholdList.add(0);
            for (Integer i : thresholdArray) {
                mThresholdList.add(i + 1);
            }
        }
    }

    /**
     * The input parameter is the battery level you want to use to lookup the index.
     * @return whether the index changed.
     */
    private boolean maybeUpdateBatteryLevelIndex(int current) {
        // Returns the last position whose entry is not above current, scanning from the start and
        // stopping at the first larger entry. With [0, 21, 51]: current 60 gives 2, current 35
        // gives 1, and current -1 (UNKNOWN) gives -1 because 0 is already larger.
        int currentIndex = -1;
        boolean indexChanged = false;

        synchronized (mLock) {
            int count = (mThresholdList == null) ? 0 : mThresholdList.size();
            for (int i = 0; i < count; i++) {
                if (mThresholdList.get(i) > current) break;
                currentIndex = i;
            }
            if (mBatteryLevelIndex != currentIndex) {
                mBatteryLevelIndex = currentIndex;
                indexChanged = true;
            }
        }
        return indexChanged;
    }

    /**
     * All four gates must pass. mPowerInfoNeverSent is cleared only after the binder call returns,
     * so a failed call leaves the next processBatteryInfo forcing another send.
     */
    private void sendDevicePowerInfo() {
        try {
            if ((mDeviceInfo != null) && (getPowerInfoSupportStatus() == SUPPORTED) &&
                    (isRadioOn()) && (isBatteryInfoValid())) {

                DevicePowerInfo devicePowerInfo = buildDevicePowerInfo();
                Log.i(TAG, "isPowerInfoNeverSent=" + isPowerInfoNeverSent() +
                        " batteryLevel=" + devicePowerInfo.batteryLevel + " batteryLevelIndex="
                        + devicePowerInfo.batteryLevelIndex + " chargingMode="
                        + devicePowerInfo.chargingMode + " totalCapacity="
                        + devicePowerInfo.totalBatteryCapacity + " powerSaveMode="
                        + devicePowerInfo.powerSaveMode);
                mDeviceInfo.sendDevicePowerInfo(getSerialNumber(), devicePowerInfo);
                /* Power info has now been sent at least once. */
                synchronized (mLock) {
                    mPowerInfoNeverSent = false;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "sendDevicePowerInfo - exception " + ex);
        }
    }

    public void processDeviceInteractiveInfo(int state) {
        sendDeviceInteractiveInfo(state);
    }

    /**
     * A change in charging mode or capacity always triggers a send. A level change sends only when
     * it moves into another threshold bucket: with [0, 21, 51], 30→40 stays at index 1 and sends
     * nothing, while 40→55 moves to index 2 and sends. Power-save mode is refreshed while battery
     * data is still incomplete, so the first full report carries a current value.
     */
    public void processBatteryInfo(int chargingMode, int batteryLevel, int totalCapacity) {
        boolean sendInfo = false;
        boolean checkThresholdRequired = false;

        if (!isBatteryInfoValid()) {
            updatePowerSaveMode();
        }
        synchronized (mLock) {
            if (mChargingMode != chargingMode) {
                mChargingMode = chargingMode;
                sendInfo = true;
            }
            if (mBatteryCapacity != totalCapacity) {
                mBatteryCapacity = totalCapacity;
                sendInfo = true;
            }
            if (mBatteryLevel != batteryLevel) {
                mBatteryLevel = batteryLevel;
                checkThresholdRequired = true;
            }
        }
        // Short-circuit: the index is recomputed only when the level actually changed.
        sendInfo |= checkThresholdRequired && maybeUpdateBatteryLevelIndex(batteryLevel);
        if (sendInfo || isPowerInfoNeverSent()) sendDevicePowerInfo();
    }

    private void sendDeviceInteractiveInfo(int state) {
        try {
            if ((mDeviceInfo != null) && (getDeviceInfoSupportStatus() == SUPPORTED) &&
                    (isRadioOn())) {
                Log.i(TAG, "deviceState=" + state);
                mDeviceInfo.sendDeviceInteractiveInfo(getSerialNumber(), state);
            }
        } catch (Exception ex) {
            Log.e(TAG, "sendDeviceInteractiveInfo - exception " + ex);
        }
    }

    /**
     * Sends even if the mode did not change, subject to the gates in sendDevicePowerInfo.
     */
    public void processPowerSaveMode() {
        updatePowerSaveMode();
        sendDevicePowerInfo();
    }

    private boolean isRadioOn() {
        boolean isRadioOn = false;
        synchronized (mLock) {
            isRadioOn = mIsRadioOn;
        }
        Log.d(TAG, "isRadioOn()=" + isRadioOn);
        return isRadioOn;
    }

    private int getDeviceInfoSupportStatus() {
        int isSupported = UNSUPPORTED;
        synchronized (mLock) {
            isSupported = mDeviceInfoSupported;
        }
        Log.d(TAG, "getDeviceInfoSupportStatus()=" + isSupported);
        return isSupported;
    }

    private int getPowerInfoSupportStatus() {
        synchronized (mLock) {
            return mPowerInfoSupported;
        }
    }

    private boolean isPowerInfoNeverSent() {
        synchronized (mLock) {
            return mPowerInfoNeverSent;
        }
    }

    /**
     * Stays false until processBatteryInfo has supplied all three battery fields.
     */
    private boolean isBatteryInfoValid() {
        boolean isValid = true;
        synchronized (mLock) {
            if (mBatteryLevel == UNKNOWN || mChargingMode == UNKNOWN ||
                    mBatteryCapacity == UNKNOWN) {
                isValid = false;
            }
        }
        if (!isValid) {
            Log.d(TAG, "isBatteryInfoValid()=" + isValid);
        }
        return isValid;
    }

    /* Function to check the powersave mode and updating it to mPowerSaveMode variable. */
    public void updatePowerSaveMode() {
        if (mPowerManager != null) {
            mPowerSaveMode = mPowerManager.isPowerSaveMode();
        }
    }

    private DevicePowerInfo buildDevicePowerInfo() {
        DevicePowerInfo devicePowerInfo = new DevicePowerInfo();
        synchronized (mLock) {
            devicePowerInfo.totalBatteryCapacity = mBatteryCapacity;
            devicePowerInfo.powerSaveMode = mPowerSaveMode;
            devicePowerInfo.chargingMode = mChargingMode;
            // Level and index are cast to byte to fill the parcelable fields; an UNKNOWN index
            // stays -1.
            devicePowerInfo.batteryLevel = (byte)mBatteryLevel;
            devicePowerInfo.batteryLevelIndex = (byte)mBatteryLevelIndex;
        }
        return devicePowerInfo;
    }

    /**
     * After teardown, initDeviceInfo waits for the service to return and registers new callbacks.
     * The support flags and serial counter keep their values until new indications arrive.
     */
    final class DeviceInfoDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            Log.e(TAG, " IDeviceInfo Died");
            cleanUp();
            initDeviceInfo();
        }
    }
}
