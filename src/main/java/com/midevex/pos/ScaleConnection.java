/*
 * Opens a Bluetooth RFCOMM or USB serial link to a scale on a worker thread, feeds the bytes it
 * reads to a LiveStream parser, and posts each reading to the Callback on the main thread. A
 * 12-second timer on the main Handler fails the connection unless readings that carry a weight
 * keep restarting it. The done flag is shared by all threads: fail and cancel set it, while the
 * read loops and the posted callbacks check it. close then releases whichever socket, port or USB
 * connection was stored. done is never reset, so one instance serves a single connection attempt.
 */
package com.midevex.pos;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads scale bytes off the UI thread and posts decoded readings and errors to the main thread,
 * where the timeout lifecycle also runs.
 */
final class ScaleConnection {
    interface Callback {
        void ready(ScaleProtocol.LiveReading reading, long receivedAtElapsedMillis);
        void error(String message);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Once true, the read loops stop and any callbacks still queued do nothing.
     */
    private final AtomicBoolean done = new AtomicBoolean();
    private final Runnable timeout = () -> fail("No valid scale data for 12 seconds. Check connection and continuous ASCII output.");
    private final ScaleProtocol.LiveStream parser;
    private final Callback callback;
    /**
     * These are volatile because the reader thread writes them while cancel may close them from
     * another thread.
     */
    private volatile BluetoothSocket socket;
    private volatile UsbDeviceConnection usb;
    private volatile UsbSerialPort port;

    ScaleConnection(String unit, boolean requireProtocolStability, Callback callback) {
        this.callback = callback; parser = new ScaleProtocol.LiveStream(unit, requireProtocolStability);
    }

    private void begin(Runnable work) {
        // The timer starts before the worker thread, so a device that never connects still ends in
        // an error.
        main.postDelayed(timeout, 12_000);
        new Thread(() -> {
            // Any unexpected exception becomes a generic failure. fail does nothing if the
            // connection is already done, and the finally block always releases the handles.
            try { work.run(); }
            catch (Exception e) { fail("Cannot read scale. Check pairing/cable and serial settings."); }
            finally { close(); }
        }, "greenz-scale-read").start();
    }

    void bluetooth(BluetoothDevice device) {
        begin(() -> {
            try {
                // The well-known Serial Port Profile UUID.
                BluetoothSocket opened = device.createRfcommSocketToServiceRecord(
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                // The socket is stored before the blocking connect, so cancel can close it and
                // interrupt the connect.
                socket = opened;
                // done is checked again after each blocking step, because cancel or the timeout
                // may have fired while it waited.
                if (done.get()) return;
                opened.connect();
                if (done.get()) return;
                InputStream input = opened.getInputStream();
                byte[] buffer = new byte[256];
                while (!done.get()) {
                    int count = input.read(buffer);
                    // A negative count means end of stream, meaning the scale closed the link.
                    if (count < 0) { fail("Scale disconnected before a stable weight arrived."); return; }
                    accept(buffer, count);
                }
            } catch (IOException e) {
                fail("Bluetooth connection failed. Pair a Classic SPP scale in Android settings first.");
            }
        });
    }

    void usb(UsbManager manager, UsbSerialPort target, int baud, int data, int stop, int parity) {
        begin(() -> {
            try {
                UsbDeviceConnection opened = manager.openDevice(target.getDriver().getDevice());
                // The connection is stored before the null check; a null result fails straight
                // away.
                usb = opened;
                if (opened == null) { fail("USB permission denied or device disconnected."); return; }
                if (done.get()) return;
                // The port is stored before open, so close covers a port that opened only partly.
                port = target;
                target.open(opened);
                if (done.get()) return;
                target.setParameters(baud, data, stop, parity);
                byte[] buffer = new byte[256];
                while (!done.get()) {
                    // The 500 ms read timeout lets the loop check done again; a count of zero
                    // (nothing arrived) is skipped.
                    int count = target.read(buffer, 500);
                    if (count > 0) accept(buffer, count);
                }
            } catch (IOException e) {
                fail("USB scale disconnected or serial settings are unsupported.");
            }
        });
    }

    private void accept(byte[] bytes, int count) {
        ScaleProtocol.LiveReading reading = parser.feed(bytes, count);
        // null means no complete frame yet. The timestamp is taken on the reader thread, before
        // the post adds its delay.
        if (reading == null || done.get()) return;
        long receivedAt = SystemClock.elapsedRealtime();
        main.post(() -> {
            // cancel or fail may have run between the post and this callback.
            if (done.get()) return;
            // Only readings that carry a weight restart the 12-second timer, so empty or
            // unreadable frames cannot keep a silent scale alive.
            if (reading.kilograms != null) {
                main.removeCallbacks(timeout);
                main.postDelayed(timeout, 12_000);
            }
            callback.ready(reading, receivedAt);
        });
    }

    private void release() {
        // On the main thread the handles are closed on a new thread; on a worker thread close runs
        // directly.
        if (Looper.myLooper() == Looper.getMainLooper()) new Thread(this::close, "greenz-scale-close").start();
        else close();
    }

    private void fail(String message) {
        // compareAndSet lets only the first failure cancel the timer and report, so later errors
        // from the same connection are dropped.
        if (done.compareAndSet(false, true)) {
            main.removeCallbacks(timeout);
            release();
            main.post(() -> callback.error(message));
        }
    }

    /**
     * Stops the connection without reporting an error to the callback.
     */
    void cancel() {
        done.set(true);
        main.removeCallbacks(timeout);
        release();
    }

    private void close() {
        // Each handle is closed on its own, ignoring its IOException, so one failure does not stop
        // the others from being closed; close may run more than once.
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        try { if (port != null) port.close(); } catch (IOException ignored) {}
        if (usb != null) usb.close();
    }
}
