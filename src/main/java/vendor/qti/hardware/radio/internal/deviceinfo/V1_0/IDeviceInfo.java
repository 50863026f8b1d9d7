package vendor.qti.hardware.radio.internal.deviceinfo.V1_0;

import android.os.HwBinder;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.RemoteException;

/**
 * The radio HAL's deviceinfo service, version 1.0. The service and its clients run in one
 * process, so getService hands out the service's own object and no HwParcel is written.
 */
public interface IDeviceInfo extends IHwInterface {
    public static final String kInterfaceName =
            "vendor.qti.hardware.radio.internal.deviceinfo@1.0::IDeviceInfo";

    /**
     * Returns the service registered under serviceName, or null.
     */
    public static IDeviceInfo getService(String serviceName) throws RemoteException {
        IHwBinder binder = HwBinder.getService(kInterfaceName, serviceName);
        if (binder == null) {
            return null;
        }
        IHwInterface iface = binder.queryLocalInterface(kInterfaceName);
        if (iface instanceof IDeviceInfo) {
            return (IDeviceInfo) iface;
        }
        return null;
    }

    void setCallbacks(IDeviceInfoResponse deviceInfoResponse,
            IDeviceInfoIndication deviceInfoIndication) throws RemoteException;

    void sendFeaturesSupported(int serial, boolean devicePowerInfoSupport,
            boolean deviceInteractiveInfoSupport) throws RemoteException;

    void sendDevicePowerInfo(int serial, DevicePowerInfo devicePowerInfo) throws RemoteException;

    void sendDeviceInteractiveInfo(int serial, int deviceState) throws RemoteException;

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) throws RemoteException;
}
