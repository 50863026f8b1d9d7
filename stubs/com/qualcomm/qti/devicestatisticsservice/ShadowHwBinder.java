/*
 * Stand-in for the HIDL service manager, which is native on a phone: HwBinder.getService finds
 * the services registered here, and the service manager tells who asked about a service when
 * it registers.
 */
package com.qualcomm.qti.devicestatisticsservice;

import android.hidl.base.V1_0.IBase;
import android.hidl.manager.V1_0.IServiceManager;
import android.hidl.manager.V1_0.IServiceNotification;
import android.os.HwBinder;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Keeps HIDL services in a static map keyed "iface/name" and hands out one shared service manager
 * that reports registrations to notification callbacks.
 */
@Implements(value = HwBinder.class, isInAndroidSdk = false)
public class ShadowHwBinder {
    private static final Map<String, IHwBinder> sServices = new HashMap<>();
    private static final List<Pair<String, IServiceNotification>> sNotifications =
            new ArrayList<>();
    private static ServiceManager sServiceManager;

    @Implementation
    protected static IHwBinder getService(String iface, String serviceName, boolean retry) {
        if (IServiceManager.kInterfaceName.equals(iface) && "default".equals(serviceName)) {
            if (sServiceManager == null) {
                sServiceManager = new ServiceManager();
            }
            return sServiceManager;
        }
        // The retry flag is ignored, and an unregistered service gives null here, where the
        // platform's getService throws NoSuchElementException.
        return sServices.get(iface + "/" + serviceName);
    }

    /** Registers a service and tells those who asked for notifications about it. */
    public static void registerService(String iface, String serviceName, IHwBinder service)
            throws RemoteException {
        String key = iface + "/" + serviceName;
        sServices.put(key, service);
        for (Pair<String, IServiceNotification> n : new ArrayList<>(sNotifications)) {
            if (n.first.equals(key)) {
                n.second.onRegistration(iface, serviceName, false);
            }
        }
    }

    public static void unregisterService(String iface, String serviceName) {
        sServices.remove(iface + "/" + serviceName);
    }

    @Resetter
    public static void reset() {
        sServices.clear();
        sNotifications.clear();
        sServiceManager = null;
    }

    static class ServiceManager extends IServiceManager.Stub {
        @Override
        public boolean registerForNotifications(String fqName, String name,
                IServiceNotification callback) throws RemoteException {
            String key = fqName + "/" + name;
            sNotifications.add(new Pair<>(key, callback));
            if (sServices.containsKey(key)) {
                callback.onRegistration(fqName, name, true);
            }
            return true;
        }

        @Override
        public IBase get(String fqName, String name) {
            // Always null, unlike the real service manager, which returns the registered service.
            return null;
        }

        @Override
        public boolean add(String name, IBase service) {
            return false;
        }

        @Override
        public byte getTransport(String fqName, String name) {
            return 0;
        }

        @Override
        public ArrayList<String> list() {
            return new ArrayList<>(sServices.keySet());
        }

        @Override
        public ArrayList<String> listByInterface(String fqName) {
            return new ArrayList<>();
        }

        @Override
        public ArrayList<IServiceManager.InstanceDebugInfo> debugDump() {
            return new ArrayList<>();
        }

        @Override
        public void registerPassthroughClient(String fqName, String name) {
        }
    }
}
