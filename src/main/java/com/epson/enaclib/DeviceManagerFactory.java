/*
 * Static factory: each call returns a new NetworkDeviceManager, and the private constructor blocks
 * instances.
 */
package com.epson.enaclib;

/**
 * Creates device managers.
 */
public final class DeviceManagerFactory {
    private DeviceManagerFactory() {
    }

    public static DeviceManager createNetworkDeviceManager() {
        return new NetworkDeviceManager();
    }
}
