/*
 * Stand-in for the radio HAL's HIDL deviceinfo service (1.0): registered as "deviceinfo" with
 * ShadowHwBinder, it keeps what the client sends and answers each request with its serial.
 */
package com.qualcomm.qti.devicestatisticsservice;

import android.os.HwBinder;
import android.os.HwParcel;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vendor.qti.hardware.radio.internal.deviceinfo.V1_0.DevicePowerInfo;
import vendor.qti.hardware.radio.internal.deviceinfo.V1_0.IDeviceInfo;
import vendor.qti.hardware.radio.internal.deviceinfo.V1_0.IDeviceInfoIndication;
import vendor.qti.hardware.radio.internal.deviceinfo.V1_0.IDeviceInfoResponse;

public class HidlDeviceInfoHal extends HwBinder implements IDeviceInfo, DeviceInfoHal {
    private static final String NAME = DeviceInfoHidlClient.DEVICE_INFO_SERVICE_NAME;
    private final List<String> mRequests = new ArrayList<>();
    private final Map<IHwBinder.DeathRecipient, Long> mDeathRecipients = new LinkedHashMap<>();
    private IDeviceInfoResponse mResponse;
    private IDeviceInfoIndication mIndication;

    @Override
    public void register() throws RemoteException {
        ShadowHwBinder.registerService(kInterfaceName, NAME, this);
    }

    @Override
    public List<String> requests() {
        return mRequests;
    }

    @Override
    public IHwBinder asBinder() {
        return this;
    }

    @Override
    public IHwInterface queryLocalInterface(String descriptor) {
        return kInterfaceName.equals(descriptor) ? this : null;
    }

    @Override
    public void onTransact(int code, HwParcel request, HwParcel reply, int flags) {
    }

    @Override
    public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        // Only records the recipient and returns true; die() later calls serviceDied with each
        // stored cookie, where on the platform the HIDL framework does that when the service
        // process ends.
        mDeathRecipients.put(recipient, cookie);
        return true;
    }

    @Override
    public boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) {
        return mDeathRecipients.remove(recipient) != null;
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
        ArrayList<Integer> list = new ArrayList<>();
        for (int threshold : thresholds) {
            list.add(threshold);
        }
        mIndication.onPowerInfoReportingChanged(reporting, list);
    }

    @Override
    public void setDeviceInfoReporting(boolean reporting) throws RemoteException {
        mIndication.onDeviceInfoReportingChanged(reporting);
    }

    /** The service leaves the service manager until register() brings it back. */
    @Override
    public void die() {
        ShadowHwBinder.unregisterService(kInterfaceName, NAME);
        mResponse = null;
        mIndication = null;
        Map<IHwBinder.DeathRecipient, Long> recipients = new LinkedHashMap<>(mDeathRecipients);
        mDeathRecipients.clear();
        recipients.forEach((recipient, cookie) -> recipient.serviceDied(cookie));
    }
}
