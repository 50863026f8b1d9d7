/*
 * Holds the same charger bit flags as longs, with helpers that render a value as text. toString
 * matches only one exact constant and otherwise prints hex, so a combination such as 3 gives
 * "0x3". dumpBitfield instead splits a value into its named bits.
 */
package vendor.qti.hardware.radio.internal.deviceinfo.V1_0;

import java.util.ArrayList;

public final class ChargerType {
    public static final long NONE = 0L /* 0 */;
    public static final long AC = 1L /* 1 << 0 */;
    public static final long USB = 2L /* 1 << 1 */;
    public static final long WIRELESS = 4L /* 1 << 2 */;

    public static final String toString(long o) {
        if (o == NONE) {
            return "NONE";
        }
        if (o == AC) {
            return "AC";
        }
        if (o == USB) {
            return "USB";
        }
        if (o == WIRELESS) {
            return "WIRELESS";
        }
        return "0x" + Long.toHexString(o);
    }

    /**
     * The output always starts with NONE, even when bits are set: 5 gives "NONE | AC | WIRELESS"
     * and 0 gives "NONE".
     */
    public static final String dumpBitfield(long o) {
        ArrayList<String> list = new ArrayList<String>();
        list.add("NONE");
        long flipped = 0;
        if ((o & AC) == AC) {
            list.add("AC");
            flipped |= AC;
        }
        if ((o & USB) == USB) {
            list.add("USB");
            flipped |= USB;
        }
        if ((o & WIRELESS) == WIRELESS) {
            list.add("WIRELESS");
            flipped |= WIRELESS;
        }
        // Bits outside AC, USB and WIRELESS are collected into one hex term, so 9 gives "NONE | AC
        // | 0x8".
        if (o != flipped) {
            list.add("0x" + Long.toHexString((o & (~flipped))));
        }
        return String.join(" | ", list);
    }
};
