// Stand-in for usb-serial-for-android's API (not served by the package registries), written from
// this app's callers (ScaleActivity, ScaleConnection) with only the members they use.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial channel of a driver. Parity values follow CDC line coding: 0 none, 1 odd, 2 even.
 */
public interface UsbSerialPort {
    int STOPBITS_1 = 1;
    int STOPBITS_2 = 2;

    UsbSerialDriver getDriver();

    int getPortNumber();

    /** Claims the port's interface on a connection from UsbManager.openDevice. */
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Returns the number of bytes read into dest, 0 when nothing arrived within timeoutMillis. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /** Releases the interface and closes the connection; a port that is not open is left alone. */
    void close() throws IOException;
}
