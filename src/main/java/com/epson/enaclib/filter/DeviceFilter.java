package com.epson.enaclib.filter;

import com.epson.enaclib.Device;

/**
 * Chooses the devices that a probe reports.
 */
public interface DeviceFilter {
    boolean accept(Device device);
}
