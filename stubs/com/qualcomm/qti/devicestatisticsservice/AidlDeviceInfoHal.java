/*
 * Stand-in for the radio HAL's AIDL deviceinfo service: declared with Robolectric's
 * ShadowServiceManager, it keeps what the client sends and answers each request with its serial.
 */
package com.qualcomm.qti.devicestatisticsservice;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

import vendor.qti.hardware.radio.internal.deviceinfo.DevicePowerInfo;
import vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfo;
import vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfoIndication;
import vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfoResponse;

public class AidlDeviceInfoHal extends IDeviceInfo.Stub implements DeviceInfoHal {
    private static final String NAME = DeviceInfoAidlClient.DEVICE_INFO_SERVICE_NAME;
    private final List<String> mRequests = new ArrayList<>();
    private IDeviceInfoResponse mResponse;
    private IDeviceInfoIndication mIndication;

    @Override
    public void register() {
        ShadowServiceManager.addBinderService(NAME, IDeviceInfo.class, this);
        ShadowServiceManager.setServiceDeclaredOrNot(NAME, true);
    }

    @Override
    public List<String> requests() {
        return mRequests;
    }

    @Override
    public void setCallbacks(IDeviceInfoResponse response, IDeviceInfoIndication indication) {
        mResponse = response;
        mIndication = indication;
    }

    @Override
    public void sendFeaturesSupported(int serial, boolean powerInfo, boolean deviceInfo)
            throws RemoteException {
        mRequests.add(DeviceInfoHal.features(serial, powerInfo, deviceInfo));
        mResponse.sendFeaturesSupportedResponse(serial, 0);
    }

    @Override
    public void sendDevicePowerInfo(int serial, DevicePowerInfo info) throws RemoteException {
        mRequests.add(DeviceInfoHal.powerInfo(serial, info.batteryLevel, info.batteryLevelIndex,
                info.chargingMode, info.totalBatteryCapacity, info.powerSaveMode));
        mResponse.sendDevicePowerInfoResponse(serial, 0);
    }

    @Override
    public void sendDeviceInteractiveInfo(int serial, int deviceState) throws RemoteException {
        mRequests.add(DeviceInfoHal.interactive(serial, deviceState));
        mResponse.sendDeviceInteractiveInfoResponse(serial, 0);
    }

    @Override
    public void setPowerInfoReporting(boolean reporting, int... thresholds)
            throws RemoteException {
        mIndication.onPowerInfoReportingChanged(reporting, thresholds);
    }

    @Override
    public void setDeviceInfoReporting(boolean reporting) throws RemoteException {
        mIndication.onDeviceInfoReportingChanged(reporting);
    }

    /** The service stays declared, so it is back as soon as it is asked for again. */
    @Override
    public void die() {
        mResponse = null;
        mIndication = null;
        // binderDied is called here on the caller's thread while the binder stays registered,
        // whereas on the platform the system calls it when the process holding the service dies.
        IBinder binder = ServiceManager.getService(NAME);
        for (IBinder.DeathRecipient recipient :
                ((ShadowBinder) Shadow.extract(binder)).getDeathRecipients()) {
            recipient.binderDied();
        }
    }
}
