/*
 * Exercises the cashier till against the backend reached through ApiClient. It covers catalogue
 * filters, branch switching, barcode scanning, the cart, weighed items, checkout, receipts,
 * language, logout, bills whose local save failed, and the server's own billing checks. The
 * helpers lay the product grid out on a very tall screen so every card exists as a child view.
 * They read the bottom dock and the workflow panel as text, and call the API synchronously by
 * waiting on a callback. Prices in the assertions include tax; for example, the cola at Rs 180.00
 * with 17% tax is Rs 210.60.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The till against the stand-in: catalogue, scanning, cart, weighed items, checkout, language, logout. */
@RunWith(RobolectricTestRunner.class)
public class TillTest {
    /**
     * Signs in and waits until the product grid has items, so callers can tap cards at once.
     */
    private static PosActivity till(String identity, String password) {
        PosActivity till = (PosActivity) Ui.signIn(identity, password);
        RecyclerView grid = till.findViewById(R.id.recycler_products);
        Ui.await(() -> grid.getAdapter().getItemCount() > 0);
        return till;
    }

    /** The product cards' names, laid out on a screen tall enough for all of them. */
    private static List<String> grid(PosActivity till) {
        View root = Ui.root(till);
        // RecyclerView only creates views for positions that fit on screen. A fixed 1080 by 6000
        // pixel layout makes room for every card, so the child loop below sees them all.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
        RecyclerView grid = till.findViewById(R.id.recycler_products);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.text_product_name)).getText().toString());
        }
        return names;
    }

    /** Taps Add on a product's card. */
    private static void tap(PosActivity till, String product) {
        // A layout pass runs first so the card exists. Then the walk goes up from its name to
        // card_product and presses that card's own Add button.
        grid(till);
        View card = Ui.find(till.findViewById(R.id.recycler_products), product);
        while (card.getId() != R.id.card_product) card = (View) card.getParent();
        card.findViewById(R.id.button_add_product).performClick();
        Ui.idle();
    }

    private static void keys(PosActivity till, String keys) {
        // Each character is clicked as a keypad button labelled with that character, so "0.5"
        // presses 0, the dot and 5.
        for (char key : keys.toCharArray()) Ui.click(till, String.valueOf(key));
    }

    private static String panel(PosActivity till) {
        return Host.texts(till.workflowBody);
    }

    /**
     * Reads as "count / total", for example "3 items / Rs 1776.70".
     */
    private static String dock(PosActivity till) {
        return ((TextView) till.findViewById(R.id.text_cart_items)).getText() + " / "
                + ((TextView) till.findViewById(R.id.text_cart_total)).getText();
    }

    /** The payment panel's spinners: 0 the method (cash, card, bank, khata), 1 the customer. */
    private static Spinner spinner(PosActivity till, int which) {
        // The path depends on the payment panel's layout: its second child, that child's first
        // child, then the spinner at index which. Moving a view in that panel breaks this lookup.
        return (Spinner) ((ViewGroup) ((ViewGroup) till.workflowBody.getChildAt(1)).getChildAt(0)).getChildAt(which);
    }

    private static String error(PosActivity till, String field) {
        // String.valueOf turns a field with no error into the text "null".
        return String.valueOf(((EditText) Ui.find(till.workflowBody, field)).getError());
    }

    private static JsonObject first(JsonObject json, String array) {
        return json.getAsJsonArray(array).get(0).getAsJsonObject();
    }

    /** The offline store's key for the signed-in user's saved bills. */
    private static String ledger(SessionStore session) {
        // Trailing slashes are stripped from the base URL, so a URL ending in "/" and the same URL
        // without it give one key. The key is scoped to the user's business id and user id.
        return OfflineStore.scope(BuildConfig.API_BASE_URL.replaceAll("/+$", ""),
                session.getUser().getBusinessId(), session.getUser().getId()) + ".ledger";
    }

    /** Completes the sale and returns the stand-in's record of it. */
    private static JsonObject complete(PosActivity till) {
        // After New sale appears, the sales list is fetched. Its first entry is taken as the sale
        // just made, and that sale's full record is fetched by id.
        Ui.click(till, "Complete sale");
        Ui.await(() -> Ui.find(till.workflowActions, "New sale") != null);
        ApiClient api = ApiClient.getInstance(till);
        JsonElement sales = (JsonElement) send(api, "GET", "sales", null);
        return ((JsonElement) send(api, "GET", "sales/" + sales.getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString(), null)).getAsJsonObject();
    }

    /** A /business/ request through the app's client: the JSON answer, or the ApiException. */
    private static Object send(ApiClient api, String method, String path, Object body) {
        // A one-element array holds the result because the anonymous callback cannot assign a
        // local. Either the JSON value or the ApiException is stored, and the wait ends when
        // either arrives. A body, when given, is converted to a JSON object with Gson.
        Object[] out = new Object[1];
        api.businessRequest(method, path, body == null ? null : new Gson().toJsonTree(body).getAsJsonObject(),
                new ApiCallback<JsonElement>() {
                    @Override public void onSuccess(JsonElement value) { out[0] = value; }
                    @Override public void onError(ApiException error) { out[0] = error; }
                });
        Ui.await(() -> out[0] != null);
        return out[0];
    }

    private static Product product(ApiClient api, String id) {
        for (JsonElement row : ((JsonElement) send(api, "GET", "products", null)).getAsJsonArray()) {
            // Fails with the id as the message when the product list has no such row.
            if (row.getAsJsonObject().get("id").getAsString().equals(id)) return new Gson().fromJson(row, Product.class);
        }
        throw new AssertionError(id);
    }

    private static void refused(ApiClient api, String branch, Product item, String quantity, PaymentMethod method,
                                int status, String message) {
        Cart cart = new Cart();
        cart.put(item, new BigDecimal(quantity));
        // The cast to ApiException fails the test if the server accepts the sale. Only the status
        // and the start of the message are compared.
        ApiException error = (ApiException) send(api, "POST", "sales", SaleRequest.paid(branch, null, cart, method, BigDecimal.ZERO, null));
        assertEquals(status, error.getStatusCode());
        assertTrue(error.getMessage(), error.getMessage().startsWith(message));
    }

    @Test
    public void theTillLoadsFiltersAndSwitchesBranch() {
        PosActivity till = till(Ui.OWNER, Ui.OWNER_PASSWORD);
        assertEquals("Greenz Mart", String.valueOf(((MaterialToolbar) till.findViewById(R.id.toolbar)).getTitle()));
        // The category chips appear in this order, with All first.
        assertTrue(Ui.texts(till).contains("All\nRice & Staples\nFruit & Vegetables\nDrinks & Tea\nHousehold\n"));
        List<String> all = grid(till);
        assertTrue(all.containsAll(List.of("Basmati Rice (loose)", "Almonds (loose)", "Tomatoes", "Cola 1.5L", "Bath Soap 100g")));
        Ui.click(till, "Household");
        assertTrue(grid(till).containsAll(List.of("Bath Soap 100g", "Shopping Bag")) && !grid(till).contains("Cola 1.5L"));
        Ui.click(till, "All");
        assertEquals(all, grid(till));
        // Upper-case "TEA" matches only "Black Tea 450g", so the search ignores case.
        Ui.type(till, R.id.edit_search, "TEA");
        assertEquals(List.of("Black Tea 450g"), grid(till));

        till.findViewById(R.id.toolbar).performClick();
        ListView branches = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(List.of("Gulberg", "DHA Phase 5"), List.of(branches.getItemAtPosition(0), branches.getItemAtPosition(1)));
        // Position 1 is "DHA Phase 5"; the wait covers the product reload before the selected
        // branch id is checked.
        branches.performItemClick(null, 1, 1);
        Ui.await(() -> till.findViewById(R.id.progress_products).getVisibility() == View.GONE);
        assertEquals("branch-dha", ApiClient.getInstance(till).getSessionStore().getSelectedBranchId());
    }

    @Test
    public void aScannedBarcodePutsItsProductInTheCart() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // A preview frame of the shadow camera's size (640 x 480) showing the cola's EAN-13 code.
        BitMatrix bars = new EAN13Writer().encode("8961001001026", BarcodeFormat.EAN_13, 640, 480);
        // The buffer is a 4:2:0 YUV frame: 640 × 480 luma bytes followed by half as many chroma
        // bytes, which stay zero. Only the luma plane is filled, pixel i taking column i % 640 and
        // row i / 640, with black for a bar and white otherwise.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) frame[i] = (byte) (bars.get(i % 640, i / 640) ? 0 : 255);
        scanner.onPreviewFrame(frame, null);
        Ui.await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        PosActivity till = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        till.findViewById(R.id.button_scan).performClick();
        Intent scan = shadowOf(till).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's own result intent is handed back to the till as the answer to its scan
        // request.
        shadowOf(till).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Ui.idle();
        // One cola at Rs 210.60 ends up in the cart.
        assertEquals("1 items / Rs 210.60", dock(till));
    }

    @Test
    public void theCartAddsRemovesClearsAndOutlivesTheScreen() {
        PosActivity first = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        for (String item : new String[] {"Cola 1.5L", "Cola 1.5L", "Black Tea 450g", "Shopping Bag"}) tap(first, item);
        // Two colas (2 × 210.60 = 421.20), the tea (1345.50) and the bag (10.00) come to 1776.70
        // over 3 lines.
        assertEquals("3 items / Rs 1776.70", dock(first));

        // A new PosActivity must show the same dock, so the cart is kept beyond the first screen.
        PosActivity till = (PosActivity) Ui.launch(new Intent(first, PosActivity.class));
        assertEquals("3 items / Rs 1776.70", dock(till));
        Ui.click(till, "View cart");
        assertTrue(panel(till).startsWith("Cola 1.5L\n2.000 pcs — Rs 421.20\n"));
        Ui.click(till, "Remove");
        // The Remove clicked is the cola line's: 1776.70 − 421.20 = 1355.50.
        assertEquals("2 items / Rs 1355.50", dock(till));
        assertFalse(panel(till).contains("Cola"));
        Ui.click(till, "Clear cart");
        assertEquals("0 items / Rs 0.00", dock(till));
        // Clearing the cart also closes the workflow panel.
        assertFalse(till.isWorkflowOpen());
        // Back with no panel open goes on to Android; a panel opened after that still closes on back.
        Ui.await(() -> grid(till).contains("Cola 1.5L"));
        till.getOnBackPressedDispatcher().onBackPressed();
        tap(till, "Cola 1.5L");
        Ui.click(till, "View cart");
        till.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(till.isWorkflowOpen());
    }

    @Test
    public void aWeighedItemSellsByAmountAndByWeight() {
        PosActivity till = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        tap(till, "Almonds (loose)");
        // An amount of 0 is refused with invalid_amount on the Amount (Rs) field.
        keys(till, "0");
        Ui.click(till, "Add item");
        assertEquals(till.getString(R.string.invalid_amount), error(till, "Amount (Rs)"));
        Ui.click(till, "By weight");
        assertTrue(panel(till).contains("[Weight (g)]"));
        Ui.click(till, "By amount");
        keys(till, "50");
        // In By amount mode, the typed rupees are converted to grams and shown before adding.
        assertTrue(panel(till).contains("Rs 50.00 = 14 g"));
        Ui.click(till, "Add item");
        assertTrue(panel(till).contains("Almonds (loose)\n14 g • By amount — Rs 50.00\n"));

        tap(till, "Basmati Rice (loose)");
        Ui.click(till, "By weight");
        keys(till, "0.5");
        // Half a kilo of rice costs Rs 190.00, so the dock totals 50.00 + 190.00 = 240.00 over two
        // lines.
        assertTrue(panel(till).contains("Rs 190.00"));
        Ui.click(till, "Add item");
        assertTrue(panel(till).contains("Basmati Rice (loose)\n0.500 kg — Rs 190.00\n"));
        assertEquals("2 items / Rs 240.00", dock(till));
    }

    @Test
    public void checkoutTakesCashCardAndKhataAndSharesTheReceipt() {
        PosActivity till = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        tap(till, "Cola 1.5L");
        tap(till, "Black Tea 450g");
        tap(till, "Tomatoes");
        // The tomatoes are added by amount, for Rs 100.
        keys(till, "100");
        Ui.click(till, "Add item");
        Ui.click(till, "Checkout");
        EditText received = (EditText) Ui.find(till.workflowBody, "Amount received");
        received.setText("1000");
        Ui.click(till, "Complete sale");
        // Rs 1000 is below the Rs 1656.10 due, so the sale is refused on that field.
        assertEquals(till.getString(R.string.received_too_low), error(till, "Amount received"));
        received.setText("2000");
        assertTrue(panel(till).startsWith("Amount due: Rs 1656.10\n"));
        // The amount due is 210.60 + 1345.50 + 100.00 = 1656.10, and the change is 2000 − 1656.10
        // = 343.90.
        assertTrue(panel(till).contains("\nChange due: Rs 343.90\n"));
        JsonObject cash = complete(till);
        String invoice = "Invoice " + cash.get("invoice_number").getAsString() + "\nTotal: Rs 1656.10\n";
        assertEquals("1656.10", cash.get("total").getAsString());
        assertTrue(panel(till).startsWith(invoice));
        // The receipt panel's third child must hold a bitmap image.
        assertTrue(((ImageView) till.workflowBody.getChildAt(2)).getDrawable() instanceof BitmapDrawable);
        Ui.click(till, "Share receipt");
        // Sharing starts a chooser; the intent that is actually shared sits in its EXTRA_INTENT.
        // Its text is the invoice lines followed by a link.
        Intent shared = shadowOf(till).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(invoice + "https://"));

        // Spinner positions 1 and 3 are card and khata; the server records khata as "credit".
        for (int method : new int[] {1, 3}) {
            Ui.click(till, "New sale");
            tap(till, "Shopping Bag");
            Ui.click(till, "View cart");
            Ui.click(till, "Checkout");
            spinner(till, 0).setSelection(method);
            if (method == 3) {
                Ui.click(till, "Complete sale");
                // Khata without a chosen customer is refused, with the message shown on the Amount
                // received field.
                assertEquals("Select a registered customer for khata", error(till, "Amount received"));
                // Position 0 is the walk-in entry, so the wait lasts until registered customers
                // have loaded.
                Ui.await(() -> spinner(till, 1).getCount() > 1);
                spinner(till, 1).setSelection(1);
                grid(till); // a layout pass delivers the spinner's selection
            }
            JsonObject sale = complete(till);
            assertEquals(method == 1 ? "card" : "credit", first(sale, "payments").get("method").getAsString());
            assertEquals(method == 1 ? "Walk-in customer" : "Ali Raza", sale.get("customer_name").getAsString());
        }
    }

    @Test
    public void theLanguageSwitchesBetweenUrduAndEnglishAndLogoutEndsTheSession() {
        PosActivity till = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        MaterialToolbar bar = till.findViewById(R.id.toolbar);
        List<String> languages = new ArrayList<>();
        // The language action is used twice, and each time the chosen locale and the checkout
        // label in that locale are recorded. Because both pairs must appear, the test passes
        // whichever language comes first.
        for (int i = 0; i < 2; i++) {
            bar.getMenu().performIdentifierAction(R.id.action_language, 0);
            // The till's own resources, read in the language it chose.
            Configuration chosen = new Configuration();
            chosen.setLocale(AppCompatDelegate.getApplicationLocales().get(0));
            languages.add(AppCompatDelegate.getApplicationLocales().toLanguageTags() + " " + till.createConfigurationContext(chosen).getString(R.string.checkout));
        }
        assertTrue(languages.containsAll(List.of("ur چیک آؤٹ", "en Checkout")));

        // A cart line is added first so the check below shows that logout also empties the saved
        // draft.
        tap(till, "Cola 1.5L");
        bar.getMenu().performIdentifierAction(R.id.action_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(till).getNextStartedActivity().getComponent().getClassName());
        SessionStore session = ApiClient.getInstance(till).getSessionStore();
        assertFalse(session.isLoggedIn());
        assertTrue(session.readDraft().isEmpty());
    }

    @Test
    public void aBillThatCouldNotBeSavedFreezesTheCartAndItsRetrySendsTheSameBill() {
        PosActivity till = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        SessionStore session = ApiClient.getInstance(till).getSessionStore();
        tap(till, "Shopping Bag");
        Ui.click(till, "View cart");
        Ui.click(till, "Checkout");
        // The saved-bills store turns unreadable, so the bill cannot be saved.
        String ledger = ledger(session);
        SharedPreferences store = till.getSharedPreferences("greenz_pos_offline_v1", 0);
        String saved = store.getString(ledger, null);
        // Writing "{" makes the stored ledger unparseable JSON. The old value is kept so it can be
        // restored.
        store.edit().putString(ledger, "{").commit();
        Ui.click(till, "Complete sale");
        assertTrue(Ui.texts(till).contains("Saved sales cannot be read."));
        // The unsaved bill stays pending with its client reference, which the retry must reuse.
        String reference = session.pendingSale().getClientReference();

        tap(till, "Cola 1.5L");
        // While that bill is pending the cart is frozen. Tapping cola is refused, and Clear cart
        // leaves the bag in place at Rs 10.00.
        assertTrue(Ui.texts(till).contains("Previous bill needs confirmation."));
        Ui.click(till, "Clear cart");
        assertEquals("1 items / Rs 10.00", dock(till));

        // Restoring the ledger lets the same pending bill go through. A null saved value writes
        // null, which SharedPreferences treats as removing the key.
        store.edit().putString(ledger, saved).commit();
        Ui.click(till, "Checkout");
        JsonObject sale = complete(till);
        assertEquals(reference, sale.get("client_reference").getAsString());
        assertEquals("Shopping Bag", first(sale, "items").get("product_name").getAsString());
        // A successful send clears the pending bill.
        assertNull(session.pendingSale());
    }

    @Test
    public void aTillThatCannotReadItsSavedBillsStopsAtTheErrorAndLoadsNothing() {
        // Signing in first creates the session and the ledger key. The key is then corrupted
        // before a new till starts.
        SessionStore session = ApiClient.getInstance(till(Ui.CASHIER, Ui.CASHIER_PASSWORD)).getSessionStore();
        String ledger = ledger(session);
        RuntimeEnvironment.getApplication().getSharedPreferences("greenz_pos_offline_v1", 0).edit().putString(ledger, "{").commit();
        PosActivity stopped = Robolectric.buildActivity(PosActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The 15-second refresh comes due while the error is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Ui.reloaded(stopped);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(stopped.isFinishing());
    }

    @Test
    public void theStandInBillsAsTheCartPricesAndRefusesWhatItCannotBill() {
        ApiClient api = ApiClient.getInstance(till(Ui.OWNER, Ui.OWNER_PASSWORD));
        Product almonds = product(api, "prod-almonds");
        Cart cart = new Cart();
        cart.put(almonds, new BigDecimal("7"));
        // The rice line is sold for exactly Rs 100. Its line total must be 100.00, with the cart's
        // rounding adjustment echoed back.
        cart.putExactAmount(product(api, "prod-basmati"), new BigDecimal("100"));
        cart.add(product(api, "prod-cola"));
        SaleRequest bill = SaleRequest.paid("branch-gulberg", null, cart, PaymentMethod.CARD, BigDecimal.ZERO, null);
        JsonObject sale = ((JsonElement) send(api, "POST", "sales", bill)).getAsJsonObject();
        // The server's total must equal the cart's own total, formatted by Money.api.
        assertEquals(Money.api(cart.getTotal()), sale.get("total").getAsString());
        JsonObject exact = sale.getAsJsonArray("items").get(1).getAsJsonObject();
        assertEquals("100.00", exact.get("line_total").getAsString());
        assertEquals(Money.api(cart.getLines().get(1).getExactAmountAdjustment()), exact.get("exact_amount_adjustment").getAsString());
        // Posting the identical request again returns the first sale, marked duplicate. Stock
        // falls by 7 once, not twice.
        JsonObject again = ((JsonElement) send(api, "POST", "sales", bill)).getAsJsonObject();
        assertEquals(sale.get("invoice_number"), again.get("invoice_number"));
        assertTrue(again.get("duplicate").getAsBoolean());
        assertEquals(almonds.getStockQuantity().subtract(new BigDecimal(7)), product(api, "prod-almonds").getStockQuantity());

        // A cola with a price and tax that differ from the catalogue is refused with 409. The same
        // object is reused with an unknown branch, which the server rejects with 404.
        Product stale = new Gson().fromJson("{\"id\":\"prod-cola\",\"sale_price\":\"1.23\",\"tax_rate\":\"17\"}", Product.class);
        refused(api, "branch-gulberg", stale, "1", PaymentMethod.CASH, 409, "The price of Cola 1.5L changed");
        refused(api, "branch-gulberg", product(api, "prod-soap"), "1000", PaymentMethod.CASH, 409, "Not enough stock for Bath Soap 100g");
        refused(api, "branch-gulberg", product(api, "prod-bag"), "1", PaymentMethod.CREDIT, 400, "Khata (credit) needs a registered customer");
        refused(api, "branch-nowhere", stale, "1", PaymentMethod.CASH, 404, "Branch not found");
        // The stored access token is replaced with one the server rejects. A 401 answer must also
        // end the local session.
        RuntimeEnvironment.getApplication().getSharedPreferences("greenz_pos_native_session", 0).edit()
                .putString("access_token", "eyJhbGciOiJIUzI1NiJ9.eyJleHAiOjF9.unknown").commit();
        assertEquals(401, ((ApiException) send(api, "GET", "access", null)).getStatusCode());
        assertFalse(api.getSessionStore().isLoggedIn());
    }
}
