/*
 * Customer home screen: it checks for a logged-in customer session, builds its views in code, and
 * shows one route at a time (dashboard, invoice, ledger, history or claim) inside a scroll area,
 * while the market panel shares the same frame for the other bottom tabs. load picks an endpoint
 * from route, itemId, month, historyOffset and historyShop, fetches JSON through the API client
 * and passes it to a renderer; navigate changes the route and then calls load. The generation
 * counter and the busy and claiming flags make sure only the newest response is drawn, and they
 * block loads while a receipt claim is being posted. A 15-second handler loop refreshes the screen
 * between onStart and onStop.
 */
package com.midevex.pos;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class CustomerActivity extends AppCompatActivity {
    private ApiClient api;
    private LinearLayout content;
    private ScrollView scroll;
    private TextView status;
    private CustomerMarketPanel marketPanel;
    private BottomNavigationView navigation;
    /**
     * Set only while onCreate restores the saved tab, so the tab listener accepts that selection
     * without opening or reloading anything.
     */
    private boolean restoringTab;
    /**
     * active is true between onStart and onStop and gates the refresh loop; busy makes load return
     * early while a request is in flight; claiming is true while the claim POST is pending and
     * blocks loads, navigation, tab switches and month changes.
     */
    private boolean active, busy, claiming;
    // Incremented per request so stale responses can be ignored.
    private int generation;
    /**
     * Receipt input field, non-null only while the claim form is on screen; navigate and a full
     * re-render set it back to null.
     */
    private TextInputEditText claim;
    /**
     * Keeps the typed or scanned receipt code across re-renders and activity recreation, so the
     * claim form can refill its field.
     */
    private String claimDraft = "";
    /**
     * route chooses both the endpoint and the renderer. month is kept as yyyy-MM in US locale so
     * changeMonth can read the year and month from fixed character positions.
     */
    private String route = "dashboard", itemId = "", month = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
    /**
     * Paging offset for history, moved in steps of 50 to match the limit=50 in the request.
     */
    private int historyOffset;
    private String historyShop = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 15 seconds while active. It refreshes the market panel if that is
     * showing; otherwise it does a preserving load only when no claim is pending and the receipt
     * field is neither focused nor holding text.
     */
    private final Runnable refresh = new Runnable() { public void run() {
        if (!active) return;
        if (marketPanel != null && marketPanel.visible()) marketPanel.refresh();
        else if (!claiming && (claim == null || (!claim.hasFocus() && value(claim).isEmpty()))) load(true);
        ShopUpdateAlerts.refresh(CustomerActivity.this);
        handler.postDelayed(this, 15000);
    } };

    /**
     * The scan result is parsed as a receipt token; an empty token means the code was not a
     * receipt QR. A valid token goes into claimDraft as well as the field, so it survives even if
     * the form is not currently shown.
     */
    private final ActivityResultLauncher<Intent> scanner = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
        if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
        String token = ReceiptClaim.parse(r.getData().getStringExtra("barcode"));
        if (token.isEmpty()) {
            message(tr("Scan a Nova receipt registration QR, not an item barcode.", "نووا رسید کا رجسٹریشن QR اسکین کریں، چیز کا بارکوڈ نہیں۔"));
            return;
        }
        claimDraft = token;
        if (claim != null) claim.setText(token);
        message(tr("Receipt ready. Tap Save receipt to link it.", "رسید تیار ہے۔ اسے جوڑنے کے لیے رسید محفوظ کریں دبائیں۔"));
    });

    private String tr(String en, String ur) { return NativeCustomerUi.tr(this, en, ur); }
    /**
     * Missing keys and JSON nulls both become an empty string, so the renderers can show absent
     * fields without null checks.
     */
    private String s(JsonObject o, String key) { JsonElement e = o.get(key); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
    private JsonArray array(JsonObject o, String key) { JsonElement e = o.get(key); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }
    /**
     * Empty or non-numeric values become zero, so a missing "tax" key is shown as Rs 0.00 instead
     * of throwing.
     */
    private BigDecimal amount(JsonObject o, String key) { try { return new BigDecimal(s(o, key)); } catch (NumberFormatException e) { return BigDecimal.ZERO; } }
    /**
     * Always shows exactly two decimals, so 12.5 is shown as "Rs 12.50".
     */
    private String money(BigDecimal value) { NumberFormat f = NumberFormat.getNumberInstance(new Locale("en", "PK")); f.setMinimumFractionDigits(2); f.setMaximumFractionDigits(2); return "Rs " + f.format(value); }
    private String money(JsonObject o, String key) { return money(amount(o, key)); }
    private String value(TextInputEditText input) { return input.getText() == null ? "" : input.getText().toString().trim(); }
    private void message(String text) { status.setText(text); }
    private TextView text(LinearLayout parent, String value, int size) { return NativeCustomerUi.text(this, parent, value, size); }
    private LinearLayout card() { return NativeCustomerUi.card(this, content); }
    private void button(LinearLayout parent, String label, Runnable action) { NativeCustomerUi.button(this, parent, label, action); }

    /**
     * If the user is not logged in or is not a customer, the method returns before any view is
     * built, which leaves content null; onStart checks for that before loading.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = ApiClient.getInstance(this);
        User user = api.getSessionStore().getUser();
        if (!api.getSessionStore().isLoggedIn() || user == null || !"customer".equals(user.getRole())) {
            openLogin();
            return;
        }
        // Saved state takes priority over the launch intent, so a recreated screen keeps its own
        // route and does not jump back to an invoice_id extra.
        if (saved != null) {
            route = saved.getString("route", route); itemId = saved.getString("itemId", ""); claimDraft = saved.getString("claim", ""); month = saved.getString("month", month); historyOffset = saved.getInt("offset", 0); historyShop = saved.getString("historyShop", "");
        } else if (getIntent().hasExtra("invoice_id")) {
            route = "invoice"; itemId = getIntent().getStringExtra("invoice_id");
        }

        LinearLayout root = NativeCustomerUi.column(this); root.setBackgroundColor(getColor(R.color.greenz_background));
        NativeCustomerUi.insets(root); setContentView(root);
        MaterialToolbar toolbar = new MaterialToolbar(this); toolbar.setTitle(tr("Nova Customer", "نووا کسٹمر"));
        toolbar.setTitleTextColor(Color.rgb(24, 49, 59));
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.getMenu().add(tr("Refresh", "تازہ کریں")).setOnMenuItemClickListener(item -> { load(false); return true; });
        toolbar.getMenu().add(tr("My profile", "میرا پروفائل")).setOnMenuItemClickListener(item -> { startActivity(new Intent(this, CustomerProfileActivity.class)); return true; });
        toolbar.getMenu().add(tr("Shop updates", "دکان کی اپ ڈیٹس")).setOnMenuItemClickListener(item -> { startActivity(new Intent(this, ShopUpdatesActivity.class)); return true; });
        ShopUpdateAlerts.schedule(this);
        // Switches the app locale to whichever of ur or en is not the current first locale.
        toolbar.getMenu().add(tr("Urdu / English", "اردو / English")).setOnMenuItemClickListener(item -> { String current = getResources().getConfiguration().getLocales().get(0).getLanguage(); AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("ur".equals(current) ? "en" : "ur")); return true; });
        toolbar.getMenu().add(tr("Sign out", "سائن آؤٹ")).setOnMenuItemClickListener(item -> { new MaterialAlertDialogBuilder(this).setMessage(tr("Sign out of your customer account?", "اپنے اکاؤنٹ سے سائن آؤٹ کریں؟")).setNegativeButton(tr("Cancel", "منسوخ"), null).setPositiveButton(tr("Sign out", "سائن آؤٹ"), (d, w) -> { api.logout(); openLogin(); }).show(); return true; });
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeCustomerUi.dp(this, 60)));
        status = NativeCustomerUi.text(this, root, "", 12); status.setTextColor(Color.rgb(105, 124, 135));
        status.setPadding(NativeCustomerUi.dp(this, 20), 0, NativeCustomerUi.dp(this, 20), 0); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The scroll view and the market panel are stacked in this frame; openMarket hides the
        // scroll view and the status line so only the panel is visible.
        FrameLayout workspace = new FrameLayout(this);
        root.addView(workspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        scroll = new ScrollView(this); scroll.setFillViewport(true);
        workspace.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content = NativeCustomerUi.column(this); int pad = NativeCustomerUi.dp(this, 16); content.setPadding(pad, pad, pad, pad); scroll.addView(content);
        marketPanel = new CustomerMarketPanel(this, workspace);
        navigation = new BottomNavigationView(this); navigation.setBackgroundColor(Color.WHITE);
        navigation.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        // Item ids 101 to 104 are what the selection listener, onSaveInstanceState and
        // showAccountHome use to tell the tabs apart; 102 is the account home tab.
        navigation.getMenu().add(0, 101, 0, tr("Market", "مارکیٹ")).setIcon(R.drawable.ic_customer_shop);
        navigation.getMenu().add(0, 102, 1, tr("My khata", "میرا کھاتہ")).setIcon(R.drawable.ic_history_chart);
        navigation.getMenu().add(0, 103, 2, tr("Orders", "آرڈرز")).setIcon(R.drawable.ic_receipt_outline);
        navigation.getMenu().add(0, 104, 3, tr("Alerts", "اطلاعات")).setIcon(R.drawable.ic_updates);
        // Selected before the listener is attached, so this initial selection does not trigger
        // navigation.
        navigation.setSelectedItemId(102);
        // Returning false refuses the tab change while the market panel is busy or a claim is
        // pending. Tab 102 shows the account views and goes to the dashboard; 103 opens orders,
        // 104 opens notifications, and any other tab opens shops.
        navigation.setOnItemSelectedListener(item -> {
            if (restoringTab) return true;
            if (marketPanel.busy() || claiming) return false;
            if (item.getItemId() == 102) {
                marketPanel.hide(); scroll.setVisibility(android.view.View.VISIBLE); status.setVisibility(android.view.View.VISIBLE); NativeMotion.enter(scroll); navigate("dashboard", "");
            } else openMarket(item.getItemId() == 103 ? "orders" : item.getItemId() == 104 ? "notifications" : "shops"); return true;
        });
        root.addView(navigation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeCustomerUi.dp(this, 72)));
        // Back closes the market panel first, then sends any non-dashboard route back to the
        // dashboard, and finishes the activity only from the dashboard.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() {
            if (marketPanel.visible()) marketPanel.back(); else if (!"dashboard".equals(route)) navigate("dashboard", ""); else finish();
        } });
        // onStart runs right after this and calls load(true), but busy is still set from this
        // call, so that second load returns without sending a request.
        load(false);
        // The listener ignores this programmatic selection because restoringTab is set; the saved
        // market route is then opened directly.
        if (saved != null && saved.getInt("customerTab", 102) != 102) { int tab = saved.getInt("customerTab", 102); String marketRoute = saved.getString("marketRoute", "shops"); restoringTab = true; navigation.setSelectedItemId(tab); restoringTab = false; openMarket(marketRoute); }
    }

    /**
     * content is null when onCreate redirected to login, so no load happens in that case.
     */
    @Override protected void onStart() { super.onStart(); active = true; if (content != null) load(true); ShopUpdateAlerts.refresh(this); handler.postDelayed(refresh, 15000); }
    @Override protected void onStop() { active = false; handler.removeCallbacks(refresh); if (marketPanel != null) marketPanel.stop(); super.onStop(); }
    private void openLogin() { startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK)); finish(); }
    /**
     * Does nothing while a claim is pending. It saves any typed code, bumps generation and clears
     * busy, so a response still in flight is discarded and the new load is not blocked.
     */
    private void navigate(String next, String id) { if (claiming) return; if (claim != null) claimDraft = value(claim); route = next; itemId = id; claim = null; busy = false; ++generation; load(false); }

    /**
     * "dashboard" and "claim" both fetch the dashboard endpoint. For example, history with offset
     * 50 and shop "s1" requests invoices?month=<month>&offset=50&limit=50&business_id=s1, with the
     * shop id URI-encoded.
     */
    private void load(boolean preserve) {
        if (busy || claiming || isFinishing() || isDestroyed()) return;
        // The scroll position is taken before the request so that a preserving refresh can return
        // the user to the same place.
        busy = true; final int ticket = ++generation; final int y = scroll.getScrollY();
        String endpoint = "dashboard";
        if ("invoice".equals(route)) endpoint = "invoices/" + itemId;
        else if ("ledger".equals(route)) endpoint = "accounts/" + itemId + "/ledger";
        else if ("history".equals(route)) endpoint = "invoices?month=" + month + "&offset=" + historyOffset + "&limit=50" + (historyShop.isEmpty() ? "" : "&business_id=" + Uri.encode(historyShop));
        if (!preserve) message(tr("Loading…", "لوڈ ہو رہا ہے…"));
        api.customerRequest("GET", endpoint, null, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement result) {
                // A ticket that no longer matches generation belongs to a superseded request, and
                // its result is dropped.
                if (isDestroyed() || isFinishing() || ticket != generation) return;
                // A background refresh must not wipe a receipt code the user is typing.
                busy = false; if (preserve && claim != null && (claim.hasFocus() || !value(claim).isEmpty())) return; if (claim != null) claimDraft = value(claim); claim = null; content.removeAllViews();
                JsonObject data = result.getAsJsonObject();
                // The claim route uses none of the fetched data; it only draws a back button and
                // the receipt form.
                if ("invoice".equals(route)) invoice(data); else if ("ledger".equals(route)) ledger(data); else if ("history".equals(route)) history(data); else if ("claim".equals(route)) { back(); receiptLink(); } else dashboard(data);
                message(tr("Updated ", "تازہ ہوا ") + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
                // Posted so the scroll runs after the new views have been laid out; a preserving
                // refresh goes back to the saved offset, and anything else scrolls to the top.
                scroll.post(() -> scroll.scrollTo(0, preserve ? y : 0));
            }
            @Override public void onError(ApiException error) {
                if (isDestroyed() || isFinishing() || ticket != generation) return;
                // A 401 ends the session and goes to login instead of showing an error.
                busy = false; if (error.getStatusCode() == 401) { api.logout(); openLogin(); return; }
                // Retry is added only when nothing is displayed, so a failed background refresh
                // leaves the existing content in place.
                message(error.getMessage()); if (content.getChildCount() == 0) button(content, tr("Retry", "دوبارہ کوشش کریں"), () -> load(false));
            }
        });
    }

    /**
     * Callbacks that the CustomerVisuals screens use to navigate. The general history entry clears
     * the shop filter, and both history entries reset paging to the first page.
     */
    private CustomerVisuals.Actions visualActions() {
        return new CustomerVisuals.Actions() {
            @Override public void invoice(String id) { navigate("invoice", id); }
            @Override public void ledger(String id) { navigate("ledger", id); }
            @Override public void history() { historyShop = ""; historyOffset = 0; navigate("history", ""); }
            @Override public void shopHistory(String shop) { historyShop = shop; historyOffset = 0; navigate("history", ""); }
            @Override public void claim() { navigate("claim", ""); }
            @Override public void updates() { startActivity(new Intent(CustomerActivity.this, ShopUpdatesActivity.class)); }
            @Override public void home() { navigate("dashboard", ""); }
            @Override public void profile() { startActivity(new Intent(CustomerActivity.this, CustomerProfileActivity.class)); }
            @Override public void month(int direction) { changeMonth(direction); }
            // Moves 50 rows per step and never goes below zero, so page(-1) at offset 0 stays at
            // 0.
            @Override public void page(int direction) { historyOffset = Math.max(0, historyOffset + direction * 50); navigate("history", ""); }
        };
    }

    private void dashboard(JsonObject data) {
        User user = api.getSessionStore().getUser();
        new CustomerVisuals(this, content, visualActions())
                .dashboard(data, user == null ? "" : user.getFullName());
    }

    private void openMarket(String route) { scroll.setVisibility(android.view.View.GONE); status.setVisibility(android.view.View.GONE); marketPanel.open(route); }

    /**
     * Selecting tab 102 goes through the tab listener, which also refuses the change while the
     * market panel is busy or a claim is pending.
     */
    void showAccountHome() { if (marketPanel != null) marketPanel.hide(); scroll.setVisibility(android.view.View.VISIBLE); status.setVisibility(android.view.View.VISIBLE); navigation.setSelectedItemId(102); }
    /**
     * navigate bumps generation, so any dashboard load started by the tab selection is discarded
     * and only the invoice is drawn.
     */
    void showAccountInvoice(String id) { showAccountHome(); navigate("invoice", id); }

    /**
     * The receipt code is saved from the live field when the form is showing, and from claimDraft
     * otherwise, so a partly typed code survives recreation.
     */
    @Override protected void onSaveInstanceState(Bundle out) { if (navigation != null) out.putInt("customerTab", navigation.getSelectedItemId()); if (marketPanel != null) out.putString("marketRoute", marketPanel.route()); out.putString("historyShop", historyShop); out.putString("route", route); out.putString("itemId", itemId); out.putString("claim", claim == null ? claimDraft : value(claim)); out.putString("month", month); out.putInt("offset", historyOffset); super.onSaveInstanceState(out); }

    /**
     * Adds an equal-width button (weight 1, zero width) 54dp tall to a horizontal row.
     */
    private void nativeTab(LinearLayout parent, String label, Runnable action) {
        MaterialButton button = new MaterialButton(this); button.setText(label);
        button.setTextSize(12); button.setAllCaps(false);
        parent.addView(button, new LinearLayout.LayoutParams(0, NativeCustomerUi.dp(this, 54), 1));
        button.setOnClickListener(view -> action.run());
    }

    /**
     * Rebuilds the claim form and refills it from claimDraft; scanning fills the field, and Save
     * hands the field to claimReceipt.
     */
    private void receiptLink() {
        LinearLayout c = card();
        NativeCustomerUi.section(this, c, tr("Save a receipt", "رسید محفوظ کریں"), tr("Scan your receipt QR or paste its secure code.", "رسید کا QR اسکین کریں یا محفوظ کوڈ لکھیں۔"));
        claim = NativeCustomerUi.input(this, c, tr("Receipt code or link", "رسید کا کوڈ یا لنک"), android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        claim.setText(claimDraft);
        button(c, tr("Scan receipt QR", "رسید کا QR اسکین کریں"), () -> scanner.launch(new Intent(this, ScanActivity.class)));
        NativeCustomerUi.secondary(this, c, tr("Save receipt", "رسید محفوظ کریں"), this::claimReceipt);
    }

    private void back() { button(content, tr("Back to my purchases", "میری خریداری پر واپس"), () -> navigate("dashboard", "")); }
    /**
     * Draws the header, item rows, totals and payments, and builds a plain-text summary from the
     * same values at the same time for the share button.
     */
    private void invoice(JsonObject data) {
        back();
        LinearLayout head = card(); text(head, s(data, "business_name"), 24); text(head, s(data, "business_address"), 15); text(head, s(data, "business_phone"), 15); text(head, s(data, "invoice_number"), 22);
        text(head, CustomerDates.display(s(data, "date")), 14);
        StringBuilder share = new StringBuilder(s(data, "business_name")).append('\n').append(s(data, "invoice_number")).append('\n').append(CustomerDates.display(s(data, "date"))).append('\n');
        // For example, quantity 2, unit_price 10 and line_total 20 give "2 × Rs 10.00 = Rs 20.00",
        // which is shown on screen and added to the summary.
        for (JsonElement e : array(data, "items")) { JsonObject i = e.getAsJsonObject(); LinearLayout row = card(); text(row, s(i, "name"), 20); String detail = s(i, "quantity") + " × " + money(i, "unit_price") + " = " + money(i, "line_total"); text(row, detail, 17); share.append(s(i, "name")).append("\n").append(detail).append('\n'); }
        LinearLayout totals = card(); text(totals, tr("Subtotal: ", "ذیلی کل: ") + money(data, "subtotal"), 17); text(totals, tr("Tax: ", "ٹیکس: ") + money(data, "tax"), 17); text(totals, tr("Discount: ", "رعایت: ") + money(data, "discount"), 17); text(totals, tr("Total: ", "کل: ") + money(data, "total"), 24);
        for (JsonElement e : array(data, "payments")) { JsonObject p = e.getAsJsonObject(); text(totals, s(p, "method") + ": " + money(p, "amount"), 16); }
        share.append(tr("Total: ", "کل: ")).append(money(data, "total"));
        button(content, tr("Share receipt summary", "رسید کا خلاصہ شیئر کریں"), () -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share.toString()), tr("Share receipt", "رسید شیئر کریں"))));
    }

    /**
     * The outstanding balance comes from the server for the whole account, while the list holds
     * only the returned recent entries.
     */
    private void ledger(JsonObject data) {
        back(); LinearLayout head = card(); text(head, s(data, "business_name"), 24); text(head, s(data, "customer_code"), 16); text(head, tr("Outstanding balance: ", "بقایا رقم: ") + money(data, "balance"), 22);
        text(content, tr("Recent entries (up to 250). Balance covers the complete account.", "حالیہ اندراجات (زیادہ سے زیادہ 250)۔ بقایا پورے کھاتے کا ہے۔"), 14);
        JsonArray entries = array(data, "entries");
        if (entries.size() == 0) text(content, tr("No khata entries yet.", "ابھی کھاتے کا کوئی اندراج نہیں۔"), 16);
        for (JsonElement e : entries) { JsonObject row = e.getAsJsonObject(); LinearLayout c = card(); text(c, s(row, "entry_type") + " · " + CustomerDates.display(s(row, "date")), 17); text(c, s(row, "note"), 15); text(c, tr("Debit: ", "ادھار: ") + money(row, "debit") + " · " + tr("Payment: ", "ادائیگی: ") + money(row, "credit"), 17); text(c, tr("Balance after entry: ", "اندراج کے بعد بقایا: ") + money(row, "balance_after"), 17); }
    }

    private void changeMonth(int delta) {
        if (claiming) return;
        // Year and month are read from the yyyy-MM string and the day is set to 1, so the month
        // arithmetic cannot overflow on long months; month 12 plus 1 rolls over to month 01 of the
        // next year.
        Calendar c = Calendar.getInstance(); c.set(Integer.parseInt(month.substring(0, 4)), Integer.parseInt(month.substring(5, 7)) - 1, 1); c.add(Calendar.MONTH, delta);
        // Changing the month resets paging, because an offset from the old month does not apply to
        // the new one.
        month = new SimpleDateFormat("yyyy-MM", Locale.US).format(c.getTime()); historyOffset = 0; navigate("history", "");
    }

    /**
     * The heading is shown only when a shop filter is active; month and offset are passed on so
     * the visuals can show the current page.
     */
    private void history(JsonObject data) {
        if (!historyShop.isEmpty()) text(content, tr("Purchases from selected shop", "منتخب دکان سے خریداری"), 18);
        new CustomerVisuals(this, content, visualActions()).history(data, month, historyOffset);
    }

    /**
     * An input that does not parse to a token shows an error on the field and sends nothing.
     */
    private void claimReceipt() {
        if (claiming || claim == null) return;
        String token = ReceiptClaim.parse(value(claim));
        if (token.isEmpty()) { claim.setError(tr("Enter a valid Nova receipt code or registration link", "درست نووا رسید کا کوڈ یا رجسٹریشن لنک لکھیں")); return; }
        // Setting claiming, bumping generation and clearing busy drops any load in flight; the
        // field is disabled so the token cannot change while the POST runs.
        claiming = true; ++generation; busy = false; claim.setEnabled(false); message(tr("Saving receipt…", "رسید محفوظ ہو رہی ہے…"));
        JsonObject body = new JsonObject(); body.addProperty("token", token);
        api.customerRequest("POST", "claim", body, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement result) {
                if (isDestroyed() || isFinishing()) return;
                // Clears the draft and the field so the reload below redraws an empty form, since
                // route is still "claim".
                claiming = false; claimDraft = ""; claim.setText(""); claim.setEnabled(true); claim.clearFocus();
                Toast.makeText(CustomerActivity.this, tr("Receipt saved: ", "رسید محفوظ ہو گئی: ") + s(result.getAsJsonObject(), "invoice_number"), Toast.LENGTH_LONG).show(); load(false);
            }
            @Override public void onError(ApiException error) {
                if (isDestroyed() || isFinishing()) return;
                // The field is re-enabled so the user can correct the code and try again; the
                // error text goes to the status line.
                claiming = false; if (claim != null) claim.setEnabled(true);
                if (error.getStatusCode() == 401) { api.logout(); openLogin(); return; }
                message(error.getMessage());
            }
        });
    }
}
