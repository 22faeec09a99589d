// Stand-in for usb-serial-for-android's API (not served by the package registries), written from
// this app's callers (ScaleActivity, ScaleConnection) with only the members they use.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds attached devices that BulkSerialDriver can read. */
public final class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    private UsbSerialProber() {}

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** Every attached device with at least one interface that has a bulk IN endpoint. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            BulkSerialDriver driver = new BulkSerialDriver(device);
            if (!driver.getPorts().isEmpty()) drivers.add(driver);
        }
        return drivers;
    }
}
