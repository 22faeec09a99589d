/*
 * Reads live weight from a scale over USB OTG serial or a paired Bluetooth Classic device, shows
 * weight, rate and amount, and returns a confirmed weight to the caller. onCreate restores the
 * product, builds the screen and its settings, and schedules an auto-connect. loadDevices fills
 * the device spinner, and startRead opens a ScaleConnection whose readings feed LiveScaleState.
 * draw re-renders from that state every 250 ms while the activity is started. A generation counter
 * discards callbacks from stale connections, and the rateDirty and savingRate flags block reading
 * and confirming while a rate edit is open.
 */
package com.midevex.pos;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class ScaleActivity extends AppCompatActivity {
    /**
     * action is the package-scoped broadcast action for the USB permission request, and the
     * receiver below filters on it.
     */
    private Product product; private LiveScaleState live; private ApiClient api; private SharedPreferences prefs; private UsbManager usb; private String action;
    private TextView weightDisplay; private TextView rateDisplay; private TextView amountDisplay; private TextView targetDisplay; private TextView status; private Spinner transport, device, unit, baud, bits, stop, parity, stability; private MaterialButton read, use; private ScaleConnection connection;
    /**
     * usbPorts and paired line up index-for-index with the device spinner entries, so a spinner
     * position indexes straight into whichever list the transport uses. pendingUsb and
     * requestedUsb describe the single outstanding USB permission request.
     */
    private final List<UsbSerialPort> usbPorts = new ArrayList<>(); private final List<BluetoothDevice> paired = new ArrayList<>(); private boolean pendingUsb; private UsbDevice requestedUsb; private boolean registered;
    private MaterialButton rateButton; private ScaleRateModel rateModel; private AlertDialog rateDialog; private AlertDialog settingsDialog; private ScaleKeypadPanel keypad; private LinearLayout body; private boolean canEditRate;
    /**
     * rateDirty means the keypad holds an unsaved rate draft. replaceRate makes the next key start
     * a fresh draft instead of appending to it.
     */
    private boolean rateDirty; private boolean replaceRate = true; private String rateDraft = ""; private boolean savingRate;
    /**
     * generation is bumped by cancel and by startRead, and each connection callback compares it
     * with the token it captured.
     */
    private boolean active; private boolean busy; private int generation; private LinearLayout settings; private LinearLayout serialFields;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Redraws on a timer so a reading that stops arriving goes stale and is shown as a dash even
     * when no new frame comes in. It stops rescheduling itself once active is false.
     */
    private final Runnable freshness = new Runnable() { @Override public void run() {
        if (!active) return; draw(); handler.postDelayed(this, 250);
    }};
    /**
     * On a grant, the device list is rebuilt, which repeats the paired-device lookup that was cut
     * short to ask for permission.
     */
    private final ActivityResultLauncher<String> permission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
        if (ok) loadDevices(); else status.setText(tr("Bluetooth permission denied. USB/manual entry remain available.", "بلوٹوتھ کی اجازت نہیں ملی۔ یو ایس بی یا دستی وزن استعمال کریں۔"));
    });
    private final BroadcastReceiver receiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
        // Ignores other actions and any late result that arrives after cancel has cleared
        // pendingUsb.
        if (!action.equals(intent.getAction()) || !pendingUsb) return;
        UsbDevice result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class) : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Acts only on the device that was actually requested, matched by device id.
        if (result == null || requestedUsb == null || result.getDeviceId() != requestedUsb.getDeviceId()) return;
        pendingUsb = false;
        // Checks both the broadcast extra and UsbManager before reading, then retries startRead,
        // which now passes its permission check.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usb.hasPermission(result)) startRead();
        else status.setText(tr("USB permission denied. Try again or enter weight manually.", "یو ایس بی کی اجازت نہیں ملی۔ دوبارہ کوشش کریں یا وزن خود درج کریں۔"));
    }};

    private String tr(String en, String ur) { return NativeCustomerUi.tr(this, en, ur); }
    private TextView text(LinearLayout parent, String value, int sp) { return NativeCustomerUi.text(this, parent, value, sp); }
    /**
     * Adds a caption above a fixed 48 dp spinner, with the given values in order.
     */
    private Spinner choice(LinearLayout parent, String label, String... values) {
        text(parent, label, 14); Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        parent.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))); return spinner;
    }
    private int dp(int value) { return NativeCustomerUi.dp(this, value); }
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); api = ApiClient.getInstance(this); User user = api.getSessionStore().getUser();
        if (user == null || user.getBusinessId() == null) { finish(); return; }
        // On recreation the product comes from the saved bundle, otherwise from the intent. A
        // malformed product JSON or a non-numeric requested_amount throws and closes the screen.
        try { product = new Gson().fromJson(saved == null ? getIntent().getStringExtra("product_json") : saved.getString("product_json"), Product.class); BigDecimal requested = getIntent().hasExtra("requested_amount") ? new BigDecimal(getIntent().getStringExtra("requested_amount")) : null; live = new LiveScaleState(product, requested); } catch (RuntimeException e) { finish(); return; }
        rateModel = new ViewModelProvider(this).get(ScaleRateModel.class);
        // The ViewModel survives recreation. When it holds a freshly saved product with the same
        // id, that copy is newer than either JSON source and replaces it.
        if (rateModel.saved != null && rateModel.saved.getId().equals(product.getId())) { product = rateModel.saved; live.setProduct(product); }
        // Keeps a rate save that is still in flight locking the UI after rotation.
        savingRate = rateModel.busy;
        // Settings are kept per business and per user.
        prefs = getSharedPreferences("greenz_scale_" + user.getBusinessId() + "_" + user.getId(), MODE_PRIVATE);
        usb = (UsbManager) getSystemService(USB_SERVICE); action = getPackageName() + ".SCALE_USB_PERMISSION";
        // A saved draft is restored only when the model has no saved product, since a completed
        // save makes the old draft obsolete.
        if (saved != null && rateModel.saved == null) { rateDraft = saved.getString("rate_draft", ""); rateDirty = saved.getBoolean("rate_dirty"); replaceRate = saved.getBoolean("replace_rate", true); }
        LinearLayout root = NativeCustomerUi.column(this); NativeCustomerUi.insets(root); root.setBackgroundColor(0xfff7faf8); setContentView(root);
        LinearLayout header = new LinearLayout(this); header.setPadding(dp(10), 0, dp(6), 0); root.addView(header);
        TextView productHeader = text(header, product.getName(), 19); productHeader.setSingleLine(true); productHeader.setEllipsize(TextUtils.TruncateAt.END); productHeader.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); MaterialButton setup = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle); setup.setText("⚙"); setup.setMinWidth(0); setup.setMinimumWidth(0); setup.setPadding(0, 0, 0, 0); setup.setContentDescription(tr("Scale connection settings", "مشین کی کنکشن سیٹنگز")); header.addView(setup, new LinearLayout.LayoutParams(dp(48), dp(44))); setup.setOnClickListener(view -> showSettings());

        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        body = NativeCustomerUi.column(this); body.setPadding(dp(8), 0, dp(8), 0); scroll.addView(body);
        // Tapping the rate on the keypad arms replaceRate, so the next digit starts a new draft
        // instead of extending the displayed one.
        keypad = new ScaleKeypadPanel(this, product.getUnit(), this::rateKey, () -> { if (canEditRate && !savingRate) { replaceRate = true; status.setText(tr("Type rate on keypad (before tax), then save.", "کی پیڈ پر ٹیکس سے پہلے قیمت لکھیں، پھر محفوظ کریں۔")); } }); body.addView(keypad);
        weightDisplay = keypad.weight; rateDisplay = keypad.rate; amountDisplay = keypad.total; targetDisplay = text(body, "", 13); status = text(body, tr("Weight comes directly from the scale.", "وزن مشین سے خود آئے گا۔"), 13); status.setMaxLines(2);

        // The extra only triggers the check. Editing is enabled only when the access response
        // grants inventory.manage or the role is business_owner, and an error leaves editing off.
        if (getIntent().getBooleanExtra("can_edit_rate", false)) api.businessRequest("GET", "access", null, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement value) { if (isFinishing() || isDestroyed()) return; BusinessAccess access = new Gson().fromJson(value, BusinessAccess.class); canEditRate = access.can("inventory.manage") || "business_owner".equals(access.getRole()); keypad.editable(canEditRate && !savingRate); draw(); }
            @Override public void onError(ApiException e) { }
        });
        settings = NativeCustomerUi.column(this); settings.setPadding(dp(12), 0, dp(12), 0);
        text(settings, tr("USB OTG serial / paired Bluetooth Classic SPP; continuous ASCII kg/g. Tare on the machine. No automatic dispensing, tare or price commands are sent.", "یو ایس بی سیریل یا پیئر بلوٹوتھ کلاسک؛ مسلسل کلو/گرام ریڈنگ۔ برتن مشین پر صفر کریں۔ خودکار سامان، ٹیر یا قیمت کے کمانڈ نہیں بھیجے جاتے۔"), 13);
        // Selections are persisted as positions, so reordering these value lists would change the
        // meaning of saved settings.
        transport = choice(settings, tr("Connection", "کنکشن"), "USB OTG serial", "Bluetooth Classic SPP"); transport.setSelection(prefs.getInt("transport", 0)); device = choice(settings, tr("Device / port", "مشین / پورٹ"), tr("Reload devices", "مشینیں دوبارہ دیکھیں")); unit = choice(settings, tr("Unit if omitted by scale", "اگر مشین اکائی نہ بھیجے"), "kg", "g"); unit.setSelection(prefs.getInt("unit", 0)); stability = choice(settings, tr("Stable reading rule", "مستحکم وزن کا اصول"), tr("ST/S OR 3 equal frames", "ایس ٹی نشان یا تین برابر ریڈنگ"), tr("Require ST/S marker", "ایس ٹی نشان ضروری")); stability.setSelection(prefs.getInt("stability", 0));
        // Position 0 of each list is the default when nothing is saved, for example 9600 baud, 8
        // data bits, 1 stop bit and no parity.
        serialFields = NativeCustomerUi.column(this); settings.addView(serialFields); baud = choice(serialFields, "Baud rate", "9600", "1200", "2400", "4800", "19200", "38400", "57600", "115200"); baud.setSelection(prefs.getInt("baud", 0)); bits = choice(serialFields, "Data bits", "8", "7"); bits.setSelection(prefs.getInt("bits", 0)); stop = choice(serialFields, "Stop bits", "1", "2"); stop.setSelection(prefs.getInt("stop", 0)); parity = choice(serialFields, "Parity", "none", "odd", "even"); parity.setSelection(prefs.getInt("parity", 0));
        NativeCustomerUi.button(this, settings, tr("Reload connected / paired devices", "منسلک مشینیں دوبارہ دیکھیں"), this::loadDevices);

        // The left button does three jobs: Save rate while a draft exists, Stop while reading, and
        // Connect otherwise. rateButton is the same button.
        LinearLayout buttons = new LinearLayout(this); root.addView(buttons); read = NativeCustomerUi.button(this, buttons, tr("Connect scale", "مشین جوڑیں"), () -> { if (rateDirty) saveRate(); else if (busy) { cancel(); status.setText(tr("Stopped", "روک دیا گیا")); } else startRead(); }); rateButton = read; read.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // While a draft exists this button acts as Cancel and discards the draft, unless a save is
        // in flight. Otherwise it confirms the weight.
        use = NativeCustomerUi.button(this, buttons, tr(live.requestedAmount() == null ? "Use weight" : "Confirm target", live.requestedAmount() == null ? "وزن استعمال کریں" : "وزن کی تصدیق کریں"), () -> { if (rateDirty) { if (savingRate) return; rateDirty = false; replaceRate = true; rateDraft = ""; status.setText(tr("Saved rate restored.", "محفوظ قیمت بحال ہو گئی۔")); draw(); } else confirm(); }); use.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); use.setEnabled(false);
        TextView skip = text(body, tr("Back / manual entry", "واپس / دستی وزن"), 13); skip.setMinHeight(dp(48)); skip.setGravity(Gravity.CENTER); skip.setOnClickListener(view -> back());

        // Any change to connection parameters drops the current connection and reading.
        for (Spinner spinner : new Spinner[]{device, unit, stability, baud, bits, stop, parity}) spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { cancel(); } @Override public void onNothingSelected(AdapterView<?> parent) { } });
        // A Spinner also reports its initial selection after layout, so this listener also builds
        // the first device list.
        transport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { loadDevices(); } @Override public void onNothingSelected(AdapterView<?> parent) { } });
        // On Android 13+ the receiver is not exported, so it only receives the package-targeted
        // permission broadcast.
        IntentFilter filter = new IntentFilter(action); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED); else registerReceiver(receiver, filter); registered = true;
        // Back goes through back(), which refuses to leave while a rate save is running.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { back(); } });
        rateModel.changes.observe(this, ignored -> {
            // Mirrors the model's busy flag onto every control that can start a read or edit the
            // rate.
            savingRate = rateModel.busy; read.setEnabled(!savingRate); rateButton.setEnabled(!savingRate); keypad.editable(canEditRate && !savingRate);
            // While saving, the confirm dialog cannot be cancelled or dismissed by its buttons.
            if (rateDialog != null && rateDialog.isShowing()) { rateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!savingRate); rateDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!savingRate); rateDialog.setCancelable(!savingRate); }
            // A different product instance means a save finished. The read is stopped because the
            // amount depends on the rate, the draft is cleared, and the intent is updated so a
            // recreation from it sees the new price.
            if (rateModel.saved != null && rateModel.saved != product) { cancel(); product = rateModel.saved; live.setProduct(product); rateDirty = false; replaceRate = true; rateDraft = ""; getIntent().putExtra("product_json", new Gson().toJson(product)); if (rateDialog != null) rateDialog.dismiss(); status.setText(tr("Rate saved. Connect scale to continue.", "قیمت محفوظ ہو گئی۔ مشین جوڑ کر جاری رکھیں۔")); }
            if (!rateModel.error.isEmpty()) { status.setText(rateModel.error); if (rateDialog != null) rateDialog.dismiss(); }
            draw();
        });
        draw();
        // Delayed so the spinner's initial selection callback and device loading can run first.
        handler.postDelayed(this::connectSavedScale, 500);
    }

    private void label(TextView view, String value) {
        // Skips unchanged text so the 250 ms redraw does not keep relaying out views. Edit fields
        // shrink to 14 sp once the value exceeds 8 characters, for example "12345.678".
        if (!TextUtils.equals(view.getText(), value)) { view.setText(value); if (view instanceof TextInputEditText) view.setTextSize(value.length() > 8 ? 14 : 20); }
    }
    private void draw() {
        // Returns early if called before the views exist.
        if (live == null || weightDisplay == null) return; long now = SystemClock.elapsedRealtime(); boolean fresh = live.fresh(now); BigDecimal weight = live.quantity();
        label(weightDisplay, fresh && weight != null ? weight.toPlainString() : "—"); label(amountDisplay, fresh && live.liveAmount() != null ? Money.api(live.liveAmount()) : "—");
        label(rateDisplay, rateDirty ? (rateDraft.isEmpty() ? "—" : rateDraft) : Money.api(product.getGrossUnitPrice()));
        keypad.draft(rateDirty);
        // targetKg throws IllegalArgumentException when the rate cannot produce a target. In that
        // case the target line shows a prompt to fix the rate.
        try { BigDecimal target = live.targetKg(); targetDisplay.setVisibility(target == null ? View.GONE : View.VISIBLE); if (target != null) label(targetDisplay, tr("Target ", "مطلوبہ وزن ") + target.toPlainString() + " kg · " + tr("Exact bill ", "بل ") + "Rs " + Money.api(live.requestedAmount())); } catch (IllegalArgumentException e) { label(targetDisplay, tr("Set a positive item rate first.", "پہلے درست قیمت مقرر کریں۔")); }
        // Confirming needs a confirmable live reading, no save in flight and no open draft.
        boolean ready = false; try { ready = live.canConfirm(now) && !savingRate && !rateDirty; } catch (IllegalArgumentException e) { /* an invalid rate leaves the reading unconfirmable */ }
        if (use != null) { use.setEnabled(rateDirty ? !savingRate : ready); label(use, rateDirty ? tr("Cancel", "منسوخ") : tr(live.requestedAmount() == null ? "Use weight" : "Confirm target", live.requestedAmount() == null ? "وزن استعمال کریں" : "وزن کی تصدیق کریں")); }
        if (read != null) { read.setEnabled(!savingRate); label(read, rateDirty ? tr("Save rate", "قیمت محفوظ کریں") : (busy ? tr("Stop scale", "مشین روکیں") : tr("Connect scale", "مشین جوڑیں"))); }
        // The status text is only overwritten while reading, so permission and error messages stay
        // visible otherwise. It is green when ready and amber when not.
        if (busy) { String message = !fresh ? tr("Waiting for scale", "مشین کی ریڈنگ کا انتظار") : (ready ? tr("Stable · ready", "مستحکم — تیار") : tr("Moving / target not reached", "وزن بدل رہا ہے / مطلوبہ وزن پورا نہیں")); label(status, message); int ok = 0xff007f60, warn = 0xff9c6500, color = ready ? ok : warn; if (status.getCurrentTextColor() != color) status.setTextColor(color); }
    }

    /**
     * Bumping generation first makes late callbacks from the old connection no-ops. It also
     * forgets any pending USB permission request and clears the live reading.
     */
    private void cancel() { generation++; if (connection != null) { connection.cancel(); connection = null; } pendingUsb = false; requestedUsb = null; busy = false; if (live != null) live.clear(); if (use != null) use.setEnabled(false); if (read != null) read.setEnabled(!savingRate); draw(); }

    private void loadDevices() {
        // Reading is cancelled and both lists are cleared, so spinner positions never point into
        // stale entries.
        cancel(); usbPorts.clear(); paired.clear(); List<String> labels = new ArrayList<>(); boolean bluetooth = transport.getSelectedItemPosition() == 1; serialFields.setVisibility(bluetooth ? View.GONE : View.VISIBLE); try {
            if (bluetooth) {
                // On Android 12+ without BLUETOOTH_CONNECT this asks for permission and returns,
                // leaving the spinner unchanged until the grant callback reloads it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { permission.launch(Manifest.permission.BLUETOOTH_CONNECT); return; } BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE); BluetoothAdapter adapter = manager == null ? null : manager.getAdapter(); if (adapter != null && adapter.isEnabled()) for (BluetoothDevice item : adapter.getBondedDevices()) { paired.add(item); labels.add((item.getName() == null ? "Bluetooth" : item.getName()) + " · " + item.getAddress()); } else status.setText(tr("Enable Bluetooth and pair scale in Android settings.", "اینڈرائیڈ سیٹنگز میں بلوٹوتھ چلائیں اور مشین پیئر کریں۔"));
            } else if (usb != null) for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usb)) for (UsbSerialPort port : driver.getPorts()) { usbPorts.add(port); labels.add(driver.getDevice().getDeviceName() + " · " + driver.getClass().getSimpleName() + " #" + port.getPortNumber()); }
        } catch (SecurityException e) { status.setText(tr("Connection permission missing.", "کنکشن کی اجازت درکار ہے۔")); }
        // With no devices a placeholder entry is shown, and startRead rejects it because both
        // lists are empty.
        if (labels.isEmpty()) labels.add(tr("No compatible device found", "کوئی موزوں مشین نہیں ملی")); device.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // The saved device is matched by its full label text, including name and address or port,
        // and is reselected only on an exact match.
        String previous = prefs.getString(bluetooth ? "bt_device" : "usb_device", ""); for (int index = 0; index < labels.size(); index++) if (labels.get(index).equals(previous)) device.setSelection(index);
    }

    private void saveSettings() {
        // The device label is stored under the key for the current transport, so USB and Bluetooth
        // choices are remembered separately.
        prefs.edit().putInt("transport", transport.getSelectedItemPosition()).putInt("unit", unit.getSelectedItemPosition()).putInt("stability", stability.getSelectedItemPosition()).putInt("baud", baud.getSelectedItemPosition()).putInt("bits", bits.getSelectedItemPosition()).putInt("stop", stop.getSelectedItemPosition()).putInt("parity", parity.getSelectedItemPosition()).putString(transport.getSelectedItemPosition() == 1 ? "bt_device" : "usb_device", String.valueOf(device.getSelectedItem())).apply();
    }
    private void startRead() {
        // rateDirty is checked after cancel, so a tap with an open draft still stops any reading
        // but never starts one.
        if (busy || savingRate) return; cancel(); int selected = device.getSelectedItemPosition(); boolean bluetooth = transport.getSelectedItemPosition() == 1; if (rateDirty) return;
        // Rejects a missing selection or the placeholder entry by bounds-checking against the list
        // for the current transport.
        if (selected < 0 || (bluetooth ? selected >= paired.size() : selected >= usbPorts.size())) { status.setText(tr("No scale connected. Open ⚙ to select a device.", "مشین منسلک نہیں۔ مشین منتخب کرنے کے لیے ⚙ کھولیں۔")); return; }
        // Without USB permission this saves the request and asks the system. The broadcast
        // PendingIntent is mutable on Android 12+ so the system can add the device and grant
        // extras, and the receiver calls startRead again.
        saveSettings(); if (!bluetooth && !usb.hasPermission(usbPorts.get(selected).getDriver().getDevice())) { requestedUsb = usbPorts.get(selected).getDriver().getDevice(); pendingUsb = true; int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0); PendingIntent intent = PendingIntent.getBroadcast(this, 41, new Intent(action).setPackage(getPackageName()), flags); usb.requestPermission(requestedUsb, intent); return; }
        // The token captured here identifies this connection, and any later cancel or start makes
        // it stale.
        busy = true; read.setEnabled(true); final int token = ++generation; draw();
        // Stability position 1 means only a ST/S-marked frame counts as stable. The selected unit
        // is applied when the scale omits one.
        connection = new ScaleConnection(String.valueOf(unit.getSelectedItem()), stability.getSelectedItemPosition() == 1, new ScaleConnection.Callback() {
            @Override public void ready(ScaleProtocol.LiveReading reading, long at) { if (token == generation && !isFinishing() && !isDestroyed()) { live.accept(reading, at); draw(); } }
            // Any error ends the session through cancel, then appends the connection's message to
            // the status text.
            @Override public void error(String message) { if (token == generation && !isFinishing() && !isDestroyed()) { cancel(); status.setText(tr("Scale disconnected / unavailable. ", "مشین دستیاب نہیں / کنکشن ختم۔ ") + message); } }
        }); if (bluetooth) connection.bluetooth(paired.get(selected)); else connection.usb(usb, usbPorts.get(selected), Integer.parseInt(String.valueOf(baud.getSelectedItem())), Integer.parseInt(String.valueOf(bits.getSelectedItem())), stop.getSelectedItemPosition() == 0 ? UsbSerialPort.STOPBITS_1 : UsbSerialPort.STOPBITS_2, parity.getSelectedItemPosition());
    }
    private void rateKey(String key) {
        // The first key of a new draft stops any reading. With replaceRate set, the draft
        // restarts: draft "120" followed by key "5" gives "5".
        if (!canEditRate || savingRate) return; if (!rateDirty) cancel(); String next = replaceRate ? "" : rateDraft; replaceRate = false;
        if ("clear".equals(key)) next = ""; else if ("⌫".equals(key)) next = next.isEmpty() ? next : next.substring(0, next.length() - 1);
        else if (next.length() < 11 && !(".".equals(key) && next.contains("."))) next += key;
        rateDraft = next; rateDirty = true; status.setText(tr("Rate before tax · Save or Cancel", "ٹیکس سے پہلے قیمت · محفوظ یا منسوخ کریں")); draw();
    }
    private void saveRate() {
        // An empty or non-numeric draft makes BigDecimal throw, which is caught below and reported
        // with the same message.
        if (!canEditRate || savingRate || !rateDirty) return; try { BigDecimal amount = new BigDecimal(rateDraft);
            // Accepts positive amounts with at most 2 decimals up to 10,000,000. For example
            // "12.345" (scale 3) and "0" are both rejected.
            if (amount.signum() <= 0 || amount.scale() > 2 || amount.compareTo(new BigDecimal("10000000")) > 0) throw new IllegalArgumentException();
            rateDialog = new MaterialAlertDialogBuilder(this).setTitle(tr("Save item rate?", "قیمت محفوظ کریں؟")).setMessage("Rs " + Money.api(amount) + " / " + product.getUnit() + "\n" + tr("Before tax. Changes the saved price for future sales too. Old offline bills may need review.", "ٹیکس سے پہلے۔ آئندہ فروخت کی محفوظ قیمت بھی بدلے گی۔ پرانے آف لائن بل کا جائزہ درکار ہو سکتا ہے۔")).setNegativeButton(tr("Cancel", "منسوخ"), null).setPositiveButton(tr("Save", "محفوظ کریں"), null).create();
            // The positive button is rebound after show so tapping it starts the save without
            // closing the dialog. The model observer dismisses it on success or error.
            rateDialog.setOnShowListener(ignored -> rateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> rateModel.save(api, product.getId(), amount))); rateDialog.show();
        } catch (RuntimeException e) { status.setText(tr("Enter a positive rate with up to 2 decimals.", "مثبت قیمت دو اعشاری ہندسوں تک درج کریں۔")); }
    }

    /**
     * The settings view is reused across dialogs, so it is detached from its previous scroll
     * parent before being added to the new one. Done persists the selections.
     */
    private void showSettings() { if (savingRate || settingsDialog != null && settingsDialog.isShowing()) return; cancel(); if (settings.getParent() instanceof ViewGroup) ((ViewGroup) settings.getParent()).removeView(settings); ScrollView scroll = new ScrollView(this); scroll.addView(settings); settingsDialog = new MaterialAlertDialogBuilder(this).setTitle(tr("Scale settings", "مشین کی سیٹنگز")).setView(scroll).setPositiveButton(tr("Done", "مکمل"), (dialog, which) -> saveSettings()).create(); settingsDialog.show(); }
    private void connectSavedScale() {
        // Auto-connect runs only when the screen is visible and idle.
        if (!active || rateDirty || savingRate || busy || pendingUsb) return; boolean bluetooth = transport.getSelectedItemPosition() == 1; String saved = prefs.getString(bluetooth ? "bt_device" : "usb_device", "");
        // It connects only if the remembered device is still the selected spinner entry.
        if (saved.isEmpty() || !saved.equals(String.valueOf(device.getSelectedItem()))) return; int selected = device.getSelectedItemPosition();
        // For USB it requires permission already granted, so auto-connect never triggers a
        // permission prompt.
        if (bluetooth ? (selected < 0 || selected >= paired.size()) : (selected < 0 || selected >= usbPorts.size() || !usb.hasPermission(usbPorts.get(selected).getDriver().getDevice()))) return;
        startRead();
    }
    /**
     * Every result carries the current product, so the caller receives a newly saved rate even
     * when the user backs out.
     */
    private Intent resultIntent() { return new Intent().putExtra("product_json", new Gson().toJson(product)); }
    /**
     * The reading is rechecked at tap time because it may have gone stale since the last redraw.
     * target_confirmed tells the caller whether a requested amount was being matched.
     */
    private void confirm() { try { if (!live.canConfirm(SystemClock.elapsedRealtime()) || savingRate || rateDirty) { use.setEnabled(false); return; } Intent result = resultIntent().putExtra("weight_kg", live.kilograms().toPlainString()).putExtra("target_confirmed", live.requestedAmount() != null); setResult(RESULT_OK, result); finish(); } catch (IllegalArgumentException e) { use.setEnabled(false); } }
    private void back() { if (savingRate) { status.setText(tr("Wait for rate save to finish.", "قیمت محفوظ ہونے کا انتظار کریں۔")); return; } setResult(RESULT_CANCELED, resultIntent()); finish(); }
    /**
     * The current product, not the original intent JSON, is saved so a recreation keeps any saved
     * rate.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("product_json", new Gson().toJson(product)); state.putString("rate_draft", rateDraft); state.putBoolean("rate_dirty", rateDirty); state.putBoolean("replace_rate", replaceRate); super.onSaveInstanceState(state); }
    @Override protected void onStart() { super.onStart(); active = true; handler.post(freshness); }
    /**
     * Leaving the screen always drops the scale connection and stops the redraw loop.
     */
    @Override protected void onStop() { active = false; handler.removeCallbacks(freshness); cancel(); super.onStop(); }
    /**
     * Dismisses dialogs to avoid leaking windows and unregisters the receiver only if it was
     * registered.
     */
    @Override protected void onDestroy() { cancel(); if (rateDialog != null) rateDialog.dismiss(); if (settingsDialog != null) settingsDialog.dismiss(); if (registered) unregisterReceiver(receiver); super.onDestroy(); }
}
