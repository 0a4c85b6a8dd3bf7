package com.epson.enaclib;

/**
 * Receives each device that a probe finds.
 */
public interface ProbeListener {
    void onProbe(DeviceManager sender, Device device);
}
