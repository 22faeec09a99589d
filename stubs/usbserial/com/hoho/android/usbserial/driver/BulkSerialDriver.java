// Stand-in for usb-serial-for-android's API (not served by the package registries), written from
// this app's callers (ScaleActivity, ScaleConnection). This one driver serves every device the
// prober finds.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a USB device as a serial line through the Android USB host API: each interface with a
 * bulk IN endpoint is one port, and line settings are sent as a CDC-ACM SET_LINE_CODING request.
 */
public final class BulkSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    BulkSerialDriver(UsbDevice device) {
        this.device = device;
        // CDC-ACM takes line coding on its communication interface; other devices get it on the
        // data interface itself.
        int control = -1;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (control < 0 && device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = device.getInterface(i).getId();
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    ports.add(new Port(ports.size(), usbInterface, endpoint, control < 0 ? usbInterface.getId() : control));
                    break;
                }
            }
        }
    }

    @Override public UsbDevice getDevice() {
        return device;
    }

    @Override public List<UsbSerialPort> getPorts() {
        return Collections.unmodifiableList(ports);
    }

    private final class Port implements UsbSerialPort {
        private final int number;
        private final UsbInterface usbInterface;
        private final UsbEndpoint input;
        private final int controlIndex;
        private UsbDeviceConnection connection;

        Port(int number, UsbInterface usbInterface, UsbEndpoint input, int controlIndex) {
            this.number = number; this.usbInterface = usbInterface; this.input = input; this.controlIndex = controlIndex;
        }

        @Override public UsbSerialDriver getDriver() { return BulkSerialDriver.this; }

        @Override public int getPortNumber() { return number; }

        @Override public void open(UsbDeviceConnection connection) throws IOException {
            if (!connection.claimInterface(usbInterface, true)) throw new IOException("Cannot claim USB interface " + usbInterface.getId());
            this.connection = connection;
        }

        /** A device that rejects the request keeps its own settings; the failure is ignored. */
        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (connection == null) throw new IOException("Port is not open");
            // Line coding: baud rate as 32-bit little endian, stop bits (0 = 1, 2 = 2), parity,
            // data bits.
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_2 ? 2 : 0), (byte) parity, (byte) dataBits};
            connection.controlTransfer(0x21, 0x20, 0, controlIndex, coding, coding.length, 1000);
        }

        @Override public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) throw new IOException("Port is not open");
            long started = SystemClock.uptimeMillis();
            int count = connection.bulkTransfer(input, dest, dest.length, timeoutMillis);
            if (count >= 0) return count;
            // bulkTransfer gives -1 both on timeout and on failure. A failure well before the
            // timeout means the device is gone.
            if (SystemClock.uptimeMillis() - started < timeoutMillis / 2) throw new IOException("USB read failed");
            return 0;
        }

        @Override public void close() throws IOException {
            UsbDeviceConnection open = connection;
            connection = null;
            if (open == null) return;
            open.releaseInterface(usbInterface);
            open.close();
        }
    }
}
