/*
 * Robolectric tests that drive the scale screen from the till with a shadow Bluetooth scale and a
 * USB serial scale built from two custom shadows. UsbLine hands queued frames to bulk IN reads of
 * the connection that last claimed an interface, and records line coding from control transfers.
 * UsbHost catches the app's permission request so answer() can reply as the system prompt would.
 * Each test signs in, then openScale opens an item's weighted panel and launches the scale screen.
 * The settings dialog is adjusted, frames are fed, and back() returns the result to the till. The
 * shadows' static fields outlive each test, so quietLine resets them first.
 */
package com.midevex.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Registers both shadows, so every UsbDeviceConnection and UsbManager the app gets in these tests
 * behaves as below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScaleTest.UsbLine.class, ScaleTest.UsbHost.class})
public class ScaleTest {
    /** The scale's USB line: frames it sends, line coding it got, unplugged or not. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLine extends ShadowUsbDeviceConnection {
        /**
         * Frames queued by the test. Whichever connection is current takes them, one frame per
         * read.
         */
        static final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        /**
         * Copy of the last control transfer with request 0x20, which the USB test compares byte
         * for byte.
         */
        static volatile byte[] coding;
        static volatile boolean unplugged;
        /**
         * The connection that last claimed an interface. When a newer one claims, reads on older
         * connections end with −1.
         */
        static volatile UsbLine current;
        private volatile boolean closed;

        @Implementation protected boolean claimInterface(UsbInterface intf, boolean force) {
            current = this;
            return super.claimInterface(intf, force);
        }

        @Implementation protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Every control transfer reports its full length as done. Only request 0x20 is
            // recorded.
            if (request == 0x20) coding = Arrays.copyOf(buffer, length);
            return length;
        }

        /** IN waits for the next frame; fails once closed or unplugged. */
        @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // OUT transfers report every byte as written.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) return length;
            try {
                while (!closed && !unplugged && current == this) {
                    // Polls in 20 ms steps so a close, an unplug or a newer connection ends the
                    // read promptly.
                    byte[] next = sent.poll(20, TimeUnit.MILLISECONDS);
                    if (next == null) continue;
                    System.arraycopy(next, 0, buffer, 0, next.length);
                    return next.length;
                }
            } catch (InterruptedException ignored) { }
            return -1;
        }

        @Implementation protected void close() {
            closed = true;
        }
    }

    /** The system's USB permission prompt: the test answers the app's request. */
    @Implements(UsbManager.class)
    public static class UsbHost extends ShadowUsbManager {
        static volatile PendingIntent asked;

        /**
         * No prompt is shown. The intent is kept so answer() can reply with a grant or a denial.
         */
        @Implementation protected void requestPermission(UsbDevice device, PendingIntent intent) {
            asked = intent;
        }
    }

    @Before
    public void quietLine() {
        // Static state survives between tests, so leftover frames, coding or an unplug flag would
        // leak into the next test.
        UsbLine.sent.clear();
        UsbLine.coding = null;
        UsbLine.unplugged = false;
        UsbLine.current = null;
        UsbHost.asked = null;
    }

    @Test
    public void weighByWeightOverBluetooth() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(scale).setName("SPP Scale");
        shadowOf(adapter).setBondedDevices(Set.of(scale));

        Activity till = Ui.signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        Activity screen = openScale(till, "Almonds (loose)", null);
        View settings = settings(screen);
        choose(settings, "Connection", 1);
        tap(settings, "Done");
        Ui.click(screen, "Connect scale");
        BluetoothSocket socket = scale.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Frames written to the socket's input feeder reach the screen's reader.
        shadowOf(socket).getInputStreamFeeder().write(frame("ST,GS,+00.250kg"));
        Ui.await(() -> Ui.texts(screen).contains("Stable · ready"));
        // 0.250 kg shows as 250 g. At 3.20 per gram plus 17% tax the rate is 3.744, shown as 3.74,
        // and 250 × 3.744 = 936.00.
        shows(screen, "250\n3.74\n936.00\n");
        Ui.click(screen, "Use weight");
        back(till, screen);
        Ui.click(till, "Add item");
        shows(till, "250 g — Rs 936.00");
    }

    @Test
    public void weighForAnAmountOverUsbSerialAndCheckOut() throws Exception {
        UsbDevice device = plugScale();
        Activity till = Ui.signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        Activity screen = openScale(till, "Basmati Rice (loose)", "Rs 500");
        // 500 / 380 = 1.31578…, rounded up to the next gram step, gives 1.316 kg. That weight
        // costs 500.08, yet the bill stays at exactly 500.00.
        shows(screen, "Target 1.316 kg · Exact bill Rs 500.00");
        View settings = settings(screen);
        choose(settings, "Baud rate", 4);
        choose(settings, "Data bits", 1);
        choose(settings, "Stop bits", 1);
        choose(settings, "Parity", 2);
        tap(settings, "Done");
        Ui.click(screen, "Connect scale");
        answer(device, true);
        // An unstable frame below the target must keep "Confirm target" disabled.
        UsbLine.sent.add(frame("US,GS,+01.290kg"));
        Ui.await(() -> Ui.texts(screen).contains("Moving / target not reached"));
        assertFalse(Ui.find(Ui.root(screen), "Confirm target").isEnabled());
        // 19200 baud (little endian), 2 stop bits, even parity, 7 data bits
        assertArrayEquals(new byte[] {0, 75, 0, 0, 2, 2, 7}, UsbLine.coding);
        UsbLine.sent.add(frame("ST,GS,+01.316kg"));
        Ui.await(() -> Ui.texts(screen).contains("Stable · ready"));
        Ui.click(screen, "Confirm target");
        back(till, screen);
        // The confirmed target keeps the requested amount, so the sale total is 500.00 and not the
        // 500.08 the weight costs.
        shows(till, "Scale target confirmed. Exact requested bill retained.");
        Ui.click(till, "Add item");
        shows(till, "1.316 kg • By amount — Rs 500.00");
        Ui.click(till, "Checkout");
        Ui.click(till, "Complete sale");
        Ui.await(() -> Ui.texts(till).contains("Sale complete"));
        shows(till, "Total: Rs 500.00");
    }

    @Test
    public void aManagerEditsTheRateWithTheKeypadAndACashierCannot() {
        Activity till = Ui.signIn(Ui.MANAGER, Ui.MANAGER_PASSWORD);
        Activity screen = openScale(till, "Gur (loose)", null);
        // For a manager the rate keypad becomes enabled once the screen has loaded.
        Ui.await(() -> Ui.find(Ui.root(screen), "7").isEnabled());
        for (String key : "255.123".split("")) Ui.click(screen, key);
        Ui.click(screen, "Save rate");
        // Three decimals are refused, and backspace trims the entry to 255.12.
        shows(screen, "Enter a positive rate with up to 2 decimals.");
        Ui.click(screen, "⌫");
        Ui.click(screen, "Save rate");
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Host.texts(confirm).startsWith("Save item rate?\nRs 255.12 / kg\n"));
        tap(confirm, "Save");
        Ui.await(() -> Ui.texts(screen).contains("Rate saved. Connect scale to continue."));
        Ui.click(screen, "Back / manual entry");
        back(till, screen);
        // The saved rate must show on the till's product grid.
        assertNotNull(Ui.find(till.findViewById(R.id.recycler_products), "Rs 255.12"));

        Activity cashierTill = Ui.signIn(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        Activity fixed = openScale(cashierTill, "Gur (loose)", null);
        // A cashier's keypad is disabled, and a tap on it leaves the rate at 255.12.
        assertFalse(Ui.find(Ui.root(fixed), "7").isEnabled());
        Ui.click(fixed, "7");
        shows(fixed, "255.12\n");
    }

    @Test
    public void deniedSilentAndUnpluggedScalesShowTheirMessageAndTheScreenReadsAgain() throws Exception {
        // Threads that exist before the test, so reader threads started by this test can be told
        // apart.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        UsbDevice device = plugScale();
        Activity till = Ui.signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        Activity screen = openScale(till, "Tomatoes", null);
        tap(settings(screen), "Done");
        Ui.click(screen, "Connect scale");
        answer(device, false);
        shows(screen, "USB permission denied. Try again or enter weight manually.");
        Ui.click(screen, "Connect scale");
        answer(device, true);
        shows(screen, "Waiting for scale");
        // Twelve seconds without a valid frame makes the screen report the scale as gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        shows(screen, "Scale disconnected / unavailable. No valid scale data for 12 seconds.");
        // The next connect waits until the failed reader thread has ended, so that it cannot close
        // the new line.
        Ui.await(() -> previousReadEnded(earlier));
        Ui.click(screen, "Connect scale");
        // An unplugged line makes the pending bulk read return −1.
        UsbLine.unplugged = true;
        Ui.await(() -> Ui.texts(screen).contains("Scale disconnected / unavailable. USB scale disconnected"));
        UsbLine.unplugged = false;
        Ui.await(() -> previousReadEnded(earlier));
        Ui.click(screen, "Connect scale");
        UsbLine.sent.add(frame("ST,GS,+00.750kg"));
        // 0.750 kg at 160.00 per kg comes to 120.00.
        Ui.await(() -> Ui.texts(screen).contains("0.750\n160.00\n120.00\nStable · ready"));
    }

    /**
     * The failed read's thread has closed the shared port; a tap in the microseconds before that
     * would have its new line closed by it.
     */
    private static boolean previousReadEnded(Set<Thread> earlier) {
        // Matches reader threads by their name prefix, counting only those started after the
        // snapshot.
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("greenz-scale-") && !earlier.contains(t));
    }

    private static byte[] frame(String text) {
        return (text + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static void shows(Activity activity, String text) {
        assertTrue(Ui.texts(activity), Ui.texts(activity).contains(text));
    }

    /** A USB serial scale on the OTG port (one CDC data interface, bulk in and out), not yet permitted. */
    private static UsbDevice plugScale() {
        // The USB_DIR_IN bit in endpoint address 0x81 makes it the bulk IN endpoint that UsbLine
        // feeds, and 0x02 is bulk OUT.
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, "Scale", "USB scale",
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() { @Override public String getSerial(String p) { return "1"; } });
        // Added without permission, so connecting must go through the prompt that UsbHost catches.
        shadowOf(usb()).addOrUpdateUsbDevice(device, false);
        return device;
    }

    private static UsbManager usb() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The user answers the system's USB permission prompt. */
    private static void answer(UsbDevice device, boolean granted) throws Exception {
        // The app must have asked first. asked is cleared afterwards, so each later answer needs a
        // new request.
        assertNotNull("no USB permission request", UsbHost.asked);
        if (granted) usb().grantPermission(device);
        // Replies with the device and grant extras, as the system's permission broadcast carries
        // them.
        UsbHost.asked.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        UsbHost.asked = null;
        Ui.idle();
    }

    /** Opens an item's weighted panel on the till (for an amount when a preset is given) and its scale screen. */
    private static Activity openScale(Activity till, String item, String preset) {
        RecyclerView products = till.findViewById(R.id.recycler_products);
        // Searching before the catalogue has loaded would find nothing.
        Ui.await(() -> products.getAdapter() != null && products.getAdapter().getItemCount() > 0);
        ((EditText) Ui.find(Ui.root(till), "Search name, SKU or barcode")).setText(item);
        Ui.idle();
        View name = Ui.find(products, item);
        assertNotNull(Ui.texts(till), name);
        while (!name.hasOnClickListeners()) name = (View) name.getParent();
        name.performClick();
        Ui.idle();
        // A preset label such as "Rs 500" weighs for that amount. Otherwise the panel weighs by
        // weight.
        Ui.click(till, preset == null ? "By weight" : preset);
        Ui.click(till, "Read scale / connection settings");
        return Ui.launch(shadowOf(till).getNextStartedActivity());
    }

    /** Hands the finished scale screen's result back to the till, as Android does. */
    private static void back(Activity till, Activity screen) {
        assertTrue(screen.isFinishing());
        // The result is delivered against the intent the till started for a result, so the till's
        // result handling runs as it would on a device.
        shadowOf(till).receiveResult(shadowOf(till).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Ui.idle();
    }

    private static View settings(Activity screen) {
        // The gear opens the settings dialog, whose decor view the callers search.
        Ui.click(screen, "⚙");
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    // Unlike the till's own tap helper, this clicks the found view itself without climbing to a
    // parent.
    private static void tap(View root, String text) {
        View view = Ui.find(root, text);
        assertNotNull("No \"" + text + "\" in:\n" + Host.texts(root), view);
        view.performClick();
        Ui.idle();
    }

    /** Picks an option of the settings' spinner under the label, as a tap on it would. */
    private static void choose(View settings, String label, int position) {
        // Expects the spinner to be the label's next sibling. setSelection changes it without a
        // real tap.
        View text = Ui.find(settings, label);
        ViewGroup parent = (ViewGroup) text.getParent();
        ((Spinner) parent.getChildAt(parent.indexOfChild(text) + 1)).setSelection(position);
        Ui.idle();
    }
}
