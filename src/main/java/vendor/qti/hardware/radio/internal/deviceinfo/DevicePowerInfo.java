package vendor.qti.hardware.radio.internal.deviceinfo;

/**
 * The power state that the client sends to the HAL.
 */
public class DevicePowerInfo {
    public byte batteryLevel = 0;
    public byte batteryLevelIndex = 0;
    public int chargingMode = 0;
    public int totalBatteryCapacity = 0;
    public boolean powerSaveMode = false;
}
