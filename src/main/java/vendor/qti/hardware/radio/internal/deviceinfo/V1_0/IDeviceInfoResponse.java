package vendor.qti.hardware.radio.internal.deviceinfo.V1_0;

import android.os.RemoteException;

/**
 * The HAL's answers to the client's requests, each with the request's serial.
 */
public interface IDeviceInfoResponse {
    void sendFeaturesSupportedResponse(int serial, int errorCode) throws RemoteException;

    void sendDevicePowerInfoResponse(int serial, int errorCode) throws RemoteException;

    void sendDeviceInteractiveInfoResponse(int serial, int errorCode) throws RemoteException;

    public static abstract class Stub implements IDeviceInfoResponse {
    }
}
