package com.epson.enaclib;

import com.epson.enaclib.filter.DeviceFilter;

import java.util.List;

/**
 * Finds devices.
 */
public interface DeviceManager {
    ResultCode initialize();

    void terminate();

    /** Starts a probe; each device found is reported to the listener on another thread. */
    ResultCode doProbe(ProbeListener listener, DeviceFilter deviceFilter);

    void stopProbe();

    /** The devices found by the current probe, or null before initialize. */
    List<Device> getCurrentDeviceList();
}
