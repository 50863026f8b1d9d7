package vendor.qti.hardware.radio.internal.deviceinfo;

/**
 * The radio HAL's deviceinfo service. The service and its clients run in one process, so the
 * Stub hands out itself and no Parcel is written.
 */
public interface IDeviceInfo extends android.os.IInterface {
    public static final java.lang.String DESCRIPTOR =
            "vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfo";

    public void setCallbacks(IDeviceInfoResponse deviceInfoResponse,
            IDeviceInfoIndication deviceInfoIndication) throws android.os.RemoteException;

    public void sendFeaturesSupported(int serial, boolean isPowerInfoSupported,
            boolean isDeviceInfoSupported) throws android.os.RemoteException;

    public void sendDevicePowerInfo(int serial, DevicePowerInfo devicePowerInfo)
            throws android.os.RemoteException;

    public void sendDeviceInteractiveInfo(int serial, @DeviceState int deviceState)
            throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements IDeviceInfo {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the IDeviceInfo that the binder holds, or null.
         */
        public static IDeviceInfo asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDeviceInfo) {
                return (IDeviceInfo) iin;
            }
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
