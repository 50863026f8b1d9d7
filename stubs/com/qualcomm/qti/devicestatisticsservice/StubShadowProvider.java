/*
 * Resets the static state of the stand-in shadows after each test, as the provider that
 * Robolectric's annotation processor (not served here) would generate for them does. The shadows
 * themselves are listed in robolectric.properties.
 */
package com.qualcomm.qti.devicestatisticsservice;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StubShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowRadioTelephonyManager.reset();
        ShadowHwBinder.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return List.of();
    }
}
