/*
 * Stand-in for the radio (telephony), which Robolectric does not have: the radio HAL's version
 * and the radio power state, both set by the caller, and the radio power listener.
 */
package com.qualcomm.qti.devicestatisticsservice;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(value = TelephonyManager.class, isInAndroidSdk = false)
public class ShadowRadioTelephonyManager extends ShadowTelephonyManager {
    private static final Set<ShadowRadioTelephonyManager> sListening = new LinkedHashSet<>();
    private static Pair<Integer, Integer> sRadioHalVersion = new Pair<>(-1, -1);
    private static int sRadioPowerState = TelephonyManager.RADIO_POWER_UNAVAILABLE;

    public static void setRadioHalVersion(int major, int minor) {
        sRadioHalVersion = new Pair<>(major, minor);
    }

    /** Sets the radio power state and tells every registered radio power listener. */
    public static void setRadioPowerState(int state) {
        sRadioPowerState = state;
        for (ShadowRadioTelephonyManager manager : sListening) {
            for (PhoneStateListener listener : manager.getListenersForFlags(
                    PhoneStateListener.LISTEN_RADIO_POWER_STATE_CHANGED)) {
                listener.onRadioPowerStateChanged(state);
            }
        }
    }

    @Implementation
    protected Pair<Integer, Integer> getRadioHalVersion() {
        return sRadioHalVersion;
    }

    @Implementation
    protected boolean isAnyRadioPoweredOn() {
        return sRadioPowerState == TelephonyManager.RADIO_POWER_ON;
    }

    /** Like the platform, a new radio power listener hears the current state at once. */
    @Implementation
    @Override
    protected void listen(PhoneStateListener listener, int events) {
        super.listen(listener, events);
        sListening.add(this);
        if ((events & PhoneStateListener.LISTEN_RADIO_POWER_STATE_CHANGED) != 0) {
            listener.onRadioPowerStateChanged(sRadioPowerState);
        }
    }

    @Resetter
    public static void reset() {
        ShadowTelephonyManager.reset();
        sListening.clear();
        sRadioHalVersion = new Pair<>(-1, -1);
        sRadioPowerState = TelephonyManager.RADIO_POWER_UNAVAILABLE;
    }
}
