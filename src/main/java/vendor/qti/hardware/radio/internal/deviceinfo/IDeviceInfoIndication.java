/*
 * Declares the calls by which the deviceinfo HAL turns the client's power info and
 * interactive-state reporting on or off. Stub attaches itself under DESCRIPTOR in its constructor
 * and is its own binder, so a lookup in the same process gets the implementing object.
 */
package vendor.qti.hardware.radio.internal.deviceinfo;

/**
 * The HAL's indications: what it wants the client to report.
 */
public interface IDeviceInfoIndication extends android.os.IInterface {
    public static final java.lang.String DESCRIPTOR =
            "vendor.qti.hardware.radio.internal.deviceinfo.IDeviceInfoIndication";

    /**
     * In the tests, thresholds 20 and 50 give level 20 index 0, 21 index 1 and 51 index 2.
     */
    public void onPowerInfoReportingChanged(boolean reporting, int[] thresholds)
            throws android.os.RemoteException;

    public void onDeviceInfoReportingChanged(boolean reporting)
            throws android.os.RemoteException;

    public int getInterfaceVersion() throws android.os.RemoteException;

    public java.lang.String getInterfaceHash() throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements IDeviceInfoIndication {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
