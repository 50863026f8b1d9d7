/*
 * Checks ChargerType's two formatters: toString names only exact single constants and prints other
 * values in hex, while dumpBitfield names each known bit, lists NONE even when bits are set, and
 * prints the leftover bits as one hex value.
 */
package com.qualcomm.qti.devicestatisticsservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import vendor.qti.hardware.radio.internal.deviceinfo.V1_0.ChargerType;

public class ChargerTypeTest {
    @Test
    public void toStringNamesSingleValuesOnly() {
        assertEquals("NONE", ChargerType.toString(ChargerType.NONE));
        assertEquals("AC", ChargerType.toString(ChargerType.AC));
        assertEquals("USB", ChargerType.toString(ChargerType.USB));
        assertEquals("WIRELESS", ChargerType.toString(ChargerType.WIRELESS));
        assertEquals("0x3", ChargerType.toString(3));
    }

    @Test
    public void dumpBitfieldListsEachBitAndTheUnknownRest() {
        assertEquals("NONE", ChargerType.dumpBitfield(0));
        assertEquals("NONE | AC | USB | WIRELESS", ChargerType.dumpBitfield(7));
        // 0x19 is 0x1 plus 0x18; only 0x1 has a name, so the other two bits come out together as
        // 0x18.
        assertEquals("NONE | AC | 0x18", ChargerType.dumpBitfield(0x19));
    }
}
