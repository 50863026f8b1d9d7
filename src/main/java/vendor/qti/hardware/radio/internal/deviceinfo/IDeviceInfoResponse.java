/*
 * Declares how the HAL acknowledges each of the client's three requests, giving back the request's
 * serial with an error code. Stub attaches itself under DESCRIPTOR in its constructor and returns
 * itself from asBinder.
 */
package vendor.qti.hardware.radio.internal.deviceinfo;

/**
 * The HAL's answers to the client's requests, each with the request's serial.
 */
public interface IDeviceInfoResponse extends android.os.IInterface {
    public static final java.lang.String DESCRIPTOR =
            "vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfoResponse";

    /**
     * Both HAL classes in the test tree answer every request with error 0, echoing the serial they
     * received.
     */
    public void sendFeaturesSupportedResponse(int serial, int error)
            throws android.os.RemoteException;

    public void sendDevicePowerInfoResponse(int serial, int error)
            throws android.os.RemoteException;

    public void sendDeviceInteractiveInfoResponse(int serial, int error)
            throws android.os.RemoteException;

    public int getInterfaceVersion() throws android.os.RemoteException;

    public java.lang.String getInterfaceHash() throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements IDeviceInfoResponse {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
