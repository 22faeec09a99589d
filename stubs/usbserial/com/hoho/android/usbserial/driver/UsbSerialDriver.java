// Stand-in for usb-serial-for-android's API (not served by the package registries), written from
// this app's callers (ScaleActivity, ScaleConnection) with only the members they use.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** One attached USB device that can carry serial data, with one port per usable interface. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
