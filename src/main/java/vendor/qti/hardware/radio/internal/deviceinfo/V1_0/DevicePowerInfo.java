package vendor.qti.hardware.radio.internal.deviceinfo.V1_0;

/**
 * The power state that the client sends to the HAL.
 */
public final class DevicePowerInfo {
    public byte batteryLevel = 0;
    public byte batteryLevelIndex = 0;
    public int chargingMode = 0;
    public int totalBatteryCapacity = 0;
    public boolean powerSaveMode = false;
}
