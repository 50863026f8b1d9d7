/*
 * Bit flags for charger kinds that combine with OR, where NONE means no bit is set.
 */
package vendor.qti.hardware.radio.internal.deviceinfo;

public @interface ChargerType {
    public static final int NONE = 0;
    public static final int AC = (int) (1L /* 1 << 0 */);
    public static final int USB = (int) (2L /* 1 << 1 */);
    public static final int WIRELESS = (int) (4L /* 1 << 2 */);
}
