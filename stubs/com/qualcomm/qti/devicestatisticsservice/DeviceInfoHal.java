/*
 * What the example and the tests ask of either stand-in of the radio HAL's deviceinfo service
 * (AidlDeviceInfoHal, HidlDeviceInfoHal): each request the client sent, in order, and the HAL's
 * own moves.
 */
package com.qualcomm.qti.devicestatisticsservice;

import android.os.RemoteException;

import java.util.List;

public interface DeviceInfoHal {
    /** Makes the service available, or available again after it died. */
    void register() throws RemoteException;

    /** The requests received, in order, e.g. "#1 interactive state=2". */
    List<String> requests();

    /** Turns power info reporting on, with the battery level thresholds, or off. */
    void setPowerInfoReporting(boolean reporting, int... thresholds) throws RemoteException;

    void setDeviceInfoReporting(boolean reporting) throws RemoteException;

    /** Forgets the callbacks and tells every linked death recipient. */
    void die();

    static String features(int serial, boolean powerInfo, boolean deviceInfo) {
        return "#" + serial + " features powerInfo=" + powerInfo + " deviceInfo=" + deviceInfo;
    }

    static String powerInfo(int serial, byte level, byte index, int charger, int capacity,
            boolean powerSave) {
        return "#" + serial + " powerInfo level=" + level + " index=" + index + " charger="
                + charger + " capacity=" + capacity + " powerSave=" + powerSave;
    }

    static String interactive(int serial, int state) {
        return "#" + serial + " interactive state=" + state;
    }
}
