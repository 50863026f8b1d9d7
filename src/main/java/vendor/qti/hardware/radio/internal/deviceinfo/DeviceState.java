/*
 * Interactivity states the service reports to the device-info HAL when the screen turns on or off.
 */
package vendor.qti.hardware.radio.internal.deviceinfo;

public @interface DeviceState {
    public static final int INVALID = 0;
    public static final int NON_INTERACTIVE = 1;
    public static final int INTERACTIVE = 2;
}
