/*
 * Keeps a HIDL connection to the vendor deviceinfo service and pushes device power and
 * interactive-state reports to it. The constructor only asks the HIDL service manager for
 * registration notifications. Each notification runs initDeviceInfo, which looks up the service,
 * installs the response and indication callbacks and links a death recipient, and then announces
 * the supported features. The HAL's indications turn power and interactive reporting on or off and
 * supply battery thresholds. Callers feed battery, power-save and interactive updates, which are
 * cached under mLock and sent only while the service is present, that report type is enabled and a
 * radio is on.
 */
package com.qualcomm.qti.devicestatisticsservice;

import android.content.Context;
import android.hidl.manager.V1_0.IServiceManager;
import android.hidl.manager.V1_0.IServiceNotification;
import android.os.Handler;
import android.os.IHwBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import vendor.qti.hardware.radio.internal.deviceinfo.DeviceState;
import vendor.qti.hardware.radio.internal.deviceinfo.V1_0.DevicePowerInfo;
import vendor.qti.hardware.radio.internal.deviceinfo.V1_0.IDeviceInfo;
import vendor.qti.hardware.radio.internal.deviceinfo.V1_0.IDeviceInfoIndication;
import vendor.qti.hardware.radio.internal.deviceinfo.V1_0.IDeviceInfoResponse;

public class DeviceInfoHidlClient {
    private static final String TAG = "DeviceInfoHidlClient";

    private static final boolean DBG = false;
    static final String DEVICE_INFO_SERVICE_NAME = "deviceinfo";
    static final String DEVICE_INFO_SERVICE_FQ_NAME =
        "vendor.qti.hardware.radio.internal.deviceinfo@1.0::IDeviceInfo";

    private static final int SLOT_ZERO = 0;
    private static final int UNKNOWN = -1;
    private static final int UNSUPPORTED = 0;
    private static final int SUPPORTED = 1;
    private static final int SUCCESS = 0;

    /**
     * Starts at UNKNOWN (-1), so the first serial handed out by getSerialNumber is 0.
     */
    private int mSerial = UNKNOWN;
    DeviceInfoDeathRecipient mDeathRecipient;
    private IDeviceInfo mDeviceInfo;
    private IDeviceInfoResponse mDeviceInfoResponse;
    private IDeviceInfoIndication mDeviceInfoIndication;
    /**
     * Both support flags stay UNKNOWN until the HAL sends an indication, so no power or
     * interactive report can be sent before then; only SUPPORTED passes the send checks.
     */
    private int mDeviceInfoSupported = UNKNOWN;
    private int mPowerInfoSupported = UNKNOWN;
    /**
     * Guards the HAL proxy and its callback objects; mLock separately guards radio, reporting and
     * battery state.
     */
    private Object mDeviceInfoHalLock = new Object();
    private boolean mIsRadioOn = false;
    private Object mLock = new Object();
    /**
     * Lets processBatteryInfo force a send even when nothing changed, until one
     * sendDevicePowerInfo call has reached the HAL without throwing.
     */
    private boolean mPowerInfoNeverSent = true;
    private TelephonyManager mTelephonyManager = null;
    /**
     * Ascending lower bounds of the battery-level bands, rebuilt from each HAL threshold array;
     * null until the first enabling indication.
     */
    private ArrayList<Integer> mThresholdList = null;
    private boolean mBatteryInfoValid = false;
    private boolean mPowerSaveMode = false;
    /**
     * UNKNOWN in any of these three fields makes isBatteryInfoValid false and blocks power
     * reports.
     */
    private int mBatteryCapacity = UNKNOWN;
    private int mChargingMode = UNKNOWN;
    private int mBatteryLevel = UNKNOWN;
    private int mBatteryLevelIndex = UNKNOWN;
    private Context mContext;
    private PowerManager mPowerManager;
    private RadioStateListener mRadioListener;

    private static final int EVENT_RADIO_OFF_OR_NOT_AVAILABLE = 1;
    private static final int EVENT_RADIO_AVAILABLE = 2;
    private static final int EVENT_RADIO_ON = 3;

    private final DeviceInfoServiceNotification mServiceNotification =
            new DeviceInfoServiceNotification();

    /**
     * Construction does not contact the service; the connection is made later, inside the
     * registration callback.
     */
    public DeviceInfoHidlClient(Context context) {
        mContext = context;
        registerForDeviceInfoServiceNotification();
    }

    /**
     * Synchronized on the instance, so concurrent senders on different threads never get the same
     * serial.
     */
    private synchronized int getSerialNumber() {
        return ++mSerial;
    }

    /**
     * Called on lookup failure, on init exceptions and from the death recipient, possibly on a
     * binder thread; it stops radio callbacks and clears the HAL references, so later sends see a
     * null proxy and do nothing.
     */
    public void cleanUp() {
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mRadioListener, PhoneStateListener.LISTEN_NONE);
        }
        synchronized(mDeviceInfoHalLock) {
            if (mDeviceInfo != null) {
                // Exceptions from unlinkToDeath are swallowed so the references below are still
                // cleared.
                try {
                    mDeviceInfo.unlinkToDeath(mDeathRecipient);
                } catch (Exception ex) {
                }
                mDeviceInfo = null;
                mDeviceInfoResponse = null;
                mDeviceInfoIndication = null;
            }
        }
    }

    private void registerForDeviceInfoServiceNotification() {
        try {
            // The notification stays registered, so onRegistration runs again whenever the service
            // registers again, and the connection is rebuilt after a death.
            boolean ret = IServiceManager.getService()
                .registerForNotifications(
                DEVICE_INFO_SERVICE_FQ_NAME, DEVICE_INFO_SERVICE_NAME, mServiceNotification);
            if (!ret) {
                Log.e(TAG, "Failed to register for DeviceInfo service notification");
            }
        } catch (RemoteException ex) {
            Log.e(TAG, "Failed to register for DeviceInfo service notification."
                + "Exception " + ex);
        }
    }

    final class DeviceInfoServiceNotification extends IServiceNotification.Stub {
        @Override
        public void onRegistration(String fqName, String name, boolean preexisting) {
            Log.i(TAG, "Device Info service started "+fqName + " " + name
                    +" preexisting ="+preexisting);
            // initDeviceInfo must run first because sendFeaturesSupported reads mDeviceInfo and
            // sends nothing while it is null.
            initDeviceInfo();
            sendFeaturesSupported(true, true);
        }
    }

    final class DeviceInfoDeathRecipient implements IHwBinder.DeathRecipient {
        @Override
        public void serviceDied(long cookie) {
            Log.e(TAG, " IDeviceInfo Died");
            // Only drops state; reconnecting is left to the next registration notification.
            cleanUp();
        }
    }

    private class RadioStateListener extends PhoneStateListener {
        public RadioStateListener(Executor executor) {
            super(executor);
        }
        /**
         * Callback invoked when radio is powered on/off.
         */
        public void onRadioPowerStateChanged(int state) {
            // The radio power state itself is the message code, so the handler switches on
            // TelephonyManager power constants.
            Message msg = mRadioStateHdlr.obtainMessage(state);
            msg.sendToTarget();
        }
    }

    /**
     * Updates mIsRadioOn for the send checks; power off and unavailable both count as off.
     */
    private Handler mRadioStateHdlr = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(TAG, "mRadioStateHdlr handleMessage()" + msg.what);
            try {
                switch (msg.what) {
                    case TelephonyManager.RADIO_POWER_OFF:
                    case TelephonyManager.RADIO_POWER_UNAVAILABLE:
                        synchronized (mLock) {
                            mIsRadioOn = false;
                        }
                        break;
                    case TelephonyManager.RADIO_POWER_ON:
                        synchronized (mLock) {
                             mIsRadioOn = true;
                        }
                        // The features are announced again each time the radio comes on, because
                        // every send path requires isRadioOn and any announcement made while the
                        // radio was off was skipped.
                        sendFeaturesSupported(true, true);
                        break;
                    default:
                    break;
                }
            } catch(Exception e) {
                Log.e(TAG,"error occured when parsing radio state change");
                e.printStackTrace();
            }
        }
    };

    /**
     * Sets up radio tracking before the HAL lookup, so even a failed lookup leaves a listener that
     * cleanUp then removes.
     */
    private void initDeviceInfo() {
        try {
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mTelephonyManager = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Listener callbacks are posted to the main looper through HandlerExecutor.
            mRadioListener = new RadioStateListener(new HandlerExecutor(
                        new Handler(Looper.getMainLooper())));
            mTelephonyManager.listen(mRadioListener,
                PhoneStateListener.LISTEN_RADIO_POWER_STATE_CHANGED);
            // Seeds the radio state so sends can proceed before the first power-state callback
            // arrives.
            mIsRadioOn = mTelephonyManager.isAnyRadioPoweredOn();
            synchronized(mDeviceInfoHalLock) {
                mDeviceInfo = IDeviceInfo.getService(DEVICE_INFO_SERVICE_NAME);
                // Unregisters the radio listener before returning; a later registration callback
                // registers it again and retries the lookup.
                if (mDeviceInfo == null) {
                    Log.e(TAG,  "initDeviceInfo: mDeviceInfo is null");
                    cleanUp();
                    return;
                }
                mDeviceInfoResponse =  new DeviceInfoResponse();
                mDeviceInfoIndication = new DeviceInfoIndication();
                // Callbacks are installed before linkToDeath, and both happen under the HAL lock,
                // so getDeviceInfo never returns a proxy whose callbacks are not yet set.
                mDeviceInfo.setCallbacks(mDeviceInfoResponse, mDeviceInfoIndication);
                mDeathRecipient = new DeviceInfoDeathRecipient();
                mDeviceInfo.linkToDeath(mDeathRecipient, 0);
            }
        } catch (Exception ex) {
            Log.e(TAG, "initDeviceInfo: Exception: " + ex);
            ex.printStackTrace();
            cleanUp();
        }
    }

    /**
     * Sends with the caller's flags only when the proxy exists and a radio is on; exceptions are
     * logged and not rethrown.
     */
    public void sendFeaturesSupported(boolean devicePowerInfoSupport,
            boolean deviceInteractiveInfoSupport) {
        try {
            IDeviceInfo deviceInfo = getDeviceInfo();
            if (deviceInfo != null && isRadioOn()) {
                Log.i(TAG,"sendFeaturesSupported: power info support-" + devicePowerInfoSupport +
                       " interactive state support-" + deviceInteractiveInfoSupport);
                deviceInfo.sendFeaturesSupported(getSerialNumber(),
                        devicePowerInfoSupport, deviceInteractiveInfoSupport);
            }
        } catch (Exception ex) {
            Log.i(TAG,"sendFeaturesSupported - exception " + ex);
        }
    }

    /**
     * Prepends 0 and shifts each HAL threshold up by one. For example, thresholds [20, 50, 80]
     * become [0, 21, 51, 81], so levels 0–20, 21–50, 51–80 and 81+ fall into bands 0 to 3.
     */
    private void buildThresholdList(ArrayList<Integer> thresholdArray) {
        synchronized (mLock) {
            mThresholdList = new ArrayList<Integer>();
            mThresholdList.add(0);
            for (Integer threshold: thresholdArray) {
                mThresholdList.add(threshold + 1);
            }
        }
    }

    /**
     * Picks the last band whose lower bound is at most batteryLevel and stops at the first larger
     * bound, which relies on ascending thresholds. With [0, 21, 51, 81], level 50 gives index 1
     * and level 81 gives 3. A null list or level -1 gives -1. Returns true only when the stored
     * index changes.
     */
    private boolean maybeUpdateBatteryLevelIndex(int batteryLevel) {
        boolean batteryLevelIndexUpdated = false;
        int ret = UNKNOWN;
        synchronized (mLock) {
            int size = 0;
            if (mThresholdList != null) size = mThresholdList.size();
            for (int index = 0; index < size; index++) {
                if (mThresholdList.get(index) <= batteryLevel) {
                    ret = index;
                } else {
                    break;
                }
            }
            if (mBatteryLevelIndex != ret) {
                mBatteryLevelIndex = ret;
                batteryLevelIndexUpdated = true;
            }
        }
        return batteryLevelIndexUpdated;
    }

    /**
     * Requires the proxy, power reporting set to SUPPORTED, a radio that is on, and complete
     * battery data; otherwise the call does nothing.
     */
    private void sendDevicePowerInfo() {
        try {
            IDeviceInfo deviceInfo = getDeviceInfo();
            if (deviceInfo != null && getPowerInfoSupportStatus() == SUPPORTED && isRadioOn()
                    && isBatteryInfoValid()) {
                DevicePowerInfo devicePowerInfo = buildDevicePowerInfo();
                Log.i(TAG,"isPowerInfoNeverSent="+ isPowerInfoNeverSent() +
                    " batteryLevel=" + devicePowerInfo.batteryLevel +
                    " batteryLevelIndex=" + devicePowerInfo.batteryLevelIndex +
                    " chargingMode=" + devicePowerInfo.chargingMode +
                    " totalCapacity=" + devicePowerInfo.totalBatteryCapacity +
                    " powerSaveMode=" +devicePowerInfo.powerSaveMode);
                deviceInfo.sendDevicePowerInfo(getSerialNumber(), devicePowerInfo);
                // Reached only if the HAL call did not throw, so a failed first send keeps forcing
                // later sends.
                synchronized (mLock) {
                    mPowerInfoNeverSent = false;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG,"sendDevicePowerInfo - exception " + ex);
        }
    }
    private void sendDeviceInteractiveInfo(int deviceState) {
        try {
            IDeviceInfo deviceInfo = getDeviceInfo();
            if (deviceInfo != null && getDeviceInfoSupportStatus() == SUPPORTED &&
                    isRadioOn()) {
                Log.i(TAG, "deviceState=" + deviceState);
                deviceInfo.sendDeviceInteractiveInfo(getSerialNumber(), deviceState);
            }
        } catch (Exception ex) {
            Log.e(TAG,"sendDeviceInteractiveInfo - exception " + ex);
        }
    }

    /**
     * Returns a snapshot; cleanUp may clear the field after this returns, and any resulting
     * failure is absorbed by the senders' catch blocks.
     */
    private IDeviceInfo getDeviceInfo() {
        synchronized(mDeviceInfoHalLock) {
            return mDeviceInfo;
        }
    }

    private boolean isRadioOn() {
        boolean radioOn;
        synchronized (mLock) {
            radioOn = mIsRadioOn;
        }
        Log.d(TAG, "isRadioOn()=" + radioOn);
        return radioOn;
    }

    private int getDeviceInfoSupportStatus() {
        int deviceInfoSupported;
        synchronized (mLock) {
            deviceInfoSupported = mDeviceInfoSupported;
        }
        Log.d(TAG, "getDeviceInfoSupportStatus()=" + deviceInfoSupported);
        return deviceInfoSupported;
    }

    private int getPowerInfoSupportStatus() {
        synchronized(mLock) {
            return mPowerInfoSupported;
        }
    }

    private boolean isPowerInfoNeverSent() {
        synchronized (mLock) {
            return mPowerInfoNeverSent;
        }
    }

    /**
     * Power-save mode is not part of validity; it defaults to false.
     */
    private boolean isBatteryInfoValid() {
        boolean valid = false;
        synchronized(mLock) {
            if(mBatteryLevel != UNKNOWN && mChargingMode != UNKNOWN
                    && mBatteryCapacity != UNKNOWN) {
                valid = true;
            }
        }
        if (!valid) {
            Log.d(TAG, "isBatteryInfoValid()=" + valid);
        }
        return valid;
    }

    /**
     * Copies all fields under one lock so the report is consistent; the level and its index are
     * narrowed to byte, which keeps their low 8 bits.
     */
    private DevicePowerInfo buildDevicePowerInfo() {
        DevicePowerInfo powerInfo = new DevicePowerInfo();
        synchronized (mLock) {
            powerInfo.totalBatteryCapacity = mBatteryCapacity;
            powerInfo.powerSaveMode = mPowerSaveMode;
            powerInfo.chargingMode = mChargingMode;
            powerInfo.batteryLevel = (byte)mBatteryLevel;
            powerInfo.batteryLevelIndex = (byte) mBatteryLevelIndex;
        }
        return powerInfo;
    }

    class DeviceInfoIndication extends IDeviceInfoIndication.Stub {
        @Override
        public void onPowerInfoReportingChanged(boolean reportDevicePowerInfo,
                ArrayList<Integer> thresholdArray) {
            // A null array returns before the support status changes, so the previous status stays
            // in effect.
            if (thresholdArray == null) {
                Log.e(TAG,"ThresholdArray is null");
                return;
            }
            Log.i(TAG,"onPowerInfoReportingChanged - reporting enabled "+ reportDevicePowerInfo
                + " " + thresholdArray.toString());
            synchronized (mLock) {
                mPowerInfoSupported = reportDevicePowerInfo ? SUPPORTED : UNSUPPORTED;
            }
            // Disabling only changes the status; the old threshold list and band index are kept.
            if (!reportDevicePowerInfo) return;
            buildThresholdList(thresholdArray);
            // Recomputes the band for the new thresholds before sending, so the report carries an
            // index that matches them.
            maybeUpdateBatteryLevelIndex(mBatteryLevel);
            sendDevicePowerInfo();
        }

        @Override
        public void onDeviceInfoReportingChanged(boolean reportDeviceInteractiveInfo) {
            Log.i(TAG,"onDeviceInfoReportingChanged - reporting enabled " +
                reportDeviceInteractiveInfo);
            synchronized(mLock) {
                mDeviceInfoSupported = reportDeviceInteractiveInfo ? SUPPORTED : UNSUPPORTED;
            }
            if (!reportDeviceInteractiveInfo) return;
            // Sends the current screen state at once rather than waiting for the next change
            // reported through processDeviceInteractiveInfo.
            if (mPowerManager !=null) {
                boolean isInteractive = mPowerManager.isInteractive();
                // Device state reported to the HAL: 2 when interactive, 1 otherwise
                sendDeviceInteractiveInfo(
                        isInteractive ? DeviceState.INTERACTIVE : DeviceState.NON_INTERACTIVE);
            }
        }
    }

    /**
     * HAL acknowledgements are accepted and dropped; nothing here reads the serial or error code.
     */
    class DeviceInfoResponse extends IDeviceInfoResponse.Stub {
        @Override
        public void sendFeaturesSupportedResponse(int serial, int errorCode) {
        }
        @Override
        public void sendDevicePowerInfoResponse(int serial, int errorCode) {
        }
        @Override
        public void sendDeviceInteractiveInfoResponse(int serial, int errorCode) {
        }
    }

    public void processDeviceInteractiveInfo(int deviceState) {
        sendDeviceInteractiveInfo(deviceState);
    }

    /**
     * Charging mode or capacity changes always count as updates, but a level change counts only if
     * it moves the level to another band.
     */
    public void processBatteryInfo(int chargingMode, int batteryLevel, int batteryCapacity) {
        boolean infoUpdated = false;
        boolean batteryLevelChanged = false;
        // Power-save mode is read while battery data is still incomplete, which includes the first
        // call, so the first report has it. Later changes come through processPowerSaveMode.
        if (!isBatteryInfoValid()) {
            updatePowerSaveMode();
        }
        synchronized(mLock) {
            if (mChargingMode != chargingMode) {
                mChargingMode = chargingMode;
                infoUpdated = true;
            }
            if (mBatteryCapacity != batteryCapacity) {
                mBatteryCapacity = batteryCapacity;
                infoUpdated = true;
            }
            if (mBatteryLevel != batteryLevel) {
                mBatteryLevel = batteryLevel;
                batteryLevelChanged = true;
            }
        }
        // With bands [0, 21, 51, 81], a change from 60 to 70 stays in band 2, so it is stored but
        // does not trigger a send by itself.
        if (batteryLevelChanged && maybeUpdateBatteryLevelIndex(batteryLevel))
            infoUpdated = true;
        // Also sends while no report has yet reached the HAL, even if nothing changed.
        if (infoUpdated || isPowerInfoNeverSent()) {
            sendDevicePowerInfo();
        }
    }

    /**
     * Always attempts a send, even if the mode did not change.
     */
    public void processPowerSaveMode() {
        updatePowerSaveMode();
        sendDevicePowerInfo();
    }

    /**
     * Without a PowerManager, which is set in initDeviceInfo, the cached mode is left unchanged.
     */
    public void updatePowerSaveMode() {
        if (mPowerManager !=null) {
            mPowerSaveMode = mPowerManager.isPowerSaveMode();
        }
    }


    /**
     * Adapts a Handler to the Executor that PhoneStateListener takes; each runnable is posted to
     * that handler's looper.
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
}
