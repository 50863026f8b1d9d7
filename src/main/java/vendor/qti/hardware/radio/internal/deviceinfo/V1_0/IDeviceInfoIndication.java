/*
 * HIDL 1.0 form of the reporting callbacks: thresholds arrive as an ArrayList of boxed Integers,
 * and Stub adds no binder plumbing.
 */
package vendor.qti.hardware.radio.internal.deviceinfo.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

/**
 * The HAL's indications: what it wants the client to report.
 */
public interface IDeviceInfoIndication {
    void onPowerInfoReportingChanged(boolean reportDevicePowerInfo,
            ArrayList<Integer> thresholdArray) throws RemoteException;

    void onDeviceInfoReportingChanged(boolean reportDeviceInteractiveInfo) throws RemoteException;

    public static abstract class Stub implements IDeviceInfoIndication {
    }
}
