package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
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

import java.util.ArrayList;
import java.util.List;

/** The till against the stand-in: catalogue, scanning, cart, weighed items, checkout, language, logout. */
@RunWith(RobolectricTestRunner.class)
public class TillTest {
    private static PosActivity till(String identity, String password) {
        PosActivity till = (PosActivity) Ui.signIn(identity, password);
        RecyclerView grid = till.findViewById(R.id.recycler_products);
        Ui.await(() -> grid.getAdapter().getItemCount() > 0);
        return till;
    }

    /** Lays the screen out tall enough for every product card to exist. */
    private static void layout(Activity activity) {
        View root = Ui.root(activity);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
    }

    private static List<String> grid(PosActivity till) {
        layout(till);
        RecyclerView grid = till.findViewById(R.id.recycler_products);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.text_product_name)).getText().toString());
        }
        return names;
    }

    /** Taps the Add button on a product's card. */
    private static void tap(PosActivity till, String product) {
        layout(till);
        View card = Ui.find(till.findViewById(R.id.recycler_products), product);
        while (card.getId() != R.id.card_product) card = (View) card.getParent();
        card.findViewById(R.id.button_add_product).performClick();
        Ui.idle();
    }

    private static void keys(PosActivity till, String keys) {
        for (char key : keys.toCharArray()) Ui.click(till, String.valueOf(key));
    }

    private static String panel(PosActivity till) {
        return Host.texts(till.workflowBody);
    }

    private static String dock(PosActivity till) {
        return ((TextView) till.findViewById(R.id.text_cart_items)).getText() + " / "
                + ((TextView) till.findViewById(R.id.text_cart_total)).getText();
    }

    /** Method 0 cash, 1 card, 2 bank, 3 khata; the customer spinner's row 0 is walk-in. */
    private static Spinner paymentSpinner(PosActivity till, int which) {
        return (Spinner) ((ViewGroup) ((ViewGroup) till.workflowBody.getChildAt(1)).getChildAt(0)).getChildAt(which);
    }

    private static void awaitReceipt(PosActivity till) {
        Ui.await(() -> Ui.find(till.workflowActions, "New sale") != null);
    }

    /** The stand-in's record of the newest bill, read with the app's own client. */
    private static JsonObject newestSale(PosActivity till) {
        ApiClient api = ApiClient.getInstance(till);
        String id = call(done -> api.businessRequest("GET", "sales", null, done)).getAsJsonArray()
                .get(0).getAsJsonObject().get("id").getAsString();
        return call(done -> api.businessRequest("GET", "sales/" + id, null, done)).getAsJsonObject();
    }

    private static JsonElement call(java.util.function.Consumer<ApiCallback<JsonElement>> request) {
        Object[] out = new Object[1];
        request.accept(new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement value) { out[0] = value; }
            @Override public void onError(ApiException error) { out[0] = error; }
        });
        Ui.await(() -> out[0] != null);
        if (out[0] instanceof ApiException) throw new AssertionError(((ApiException) out[0]).getMessage());
        return (JsonElement) out[0];
    }

    @Test
    public void theTillLoadsFiltersAndSwitchesBranch() {
        PosActivity till = till(Ui.OWNER, Ui.OWNER_PASSWORD);
        assertEquals("Greenz Mart", String.valueOf(((MaterialToolbar) till.findViewById(R.id.toolbar)).getTitle()));
        assertTrue(Ui.texts(till).contains("All\nRice & Staples\nFruit & Vegetables\nDrinks & Tea\nHousehold\n"));
        assertEquals(7, grid(till).size());
        Ui.click(till, "Household");
        assertEquals(List.of("Bath Soap 100g", "Shopping Bag"), grid(till));
        Ui.click(till, "All");
        Ui.type(till, R.id.edit_search, "TEA");
        assertEquals(List.of("Black Tea 450g"), grid(till));
        Ui.type(till, R.id.edit_search, "");
        assertEquals(7, grid(till).size());

        till.findViewById(R.id.toolbar).performClick();
        ListView branches = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(List.of("Gulberg", "DHA Phase 5"), List.of(branches.getItemAtPosition(0), branches.getItemAtPosition(1)));
        assertEquals(0, branches.getCheckedItemPosition());
        branches.performItemClick(null, 1, 1);
        Ui.await(() -> till.findViewById(R.id.progress_products).getVisibility() == View.GONE);
        assertEquals("branch-dha", ApiClient.getInstance(till).getSessionStore().getSelectedBranchId());
        till.findViewById(R.id.toolbar).performClick();
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void aScannedBarcodePutsItsProductInTheCart() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // A preview frame (640 x 480, the stand-in camera's size) showing the cola's EAN-13 code.
        BitMatrix bars = new EAN13Writer().encode("8961001001026", BarcodeFormat.EAN_13, 640, 480);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) frame[y * 640 + x] = (byte) (bars.get(x, y) ? 0 : 255);
        scanner.onPreviewFrame(frame, null);
        Ui.await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        PosActivity till = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        till.findViewById(R.id.button_scan).performClick();
        Intent scan = shadowOf(till).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(till).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Ui.idle();
        assertEquals("1 items / Rs 210.60", dock(till));
        assertEquals("", ((EditText) till.findViewById(R.id.edit_search)).getText().toString());
    }

    @Test
    public void theCartAddsRemovesClearsAndOutlivesTheScreen() {
        PosActivity first = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        tap(first, "Cola 1.5L");
        tap(first, "Cola 1.5L");
        tap(first, "Black Tea 450g");
        tap(first, "Shopping Bag");
        assertEquals("3 items / Rs 1776.70", dock(first));

        PosActivity till = (PosActivity) Ui.launch(new Intent(first, PosActivity.class));
        assertEquals("3 items / Rs 1776.70", dock(till));
        Ui.click(till, "View cart");
        assertTrue(panel(till).contains("Cola 1.5L\n2.000 pcs — Rs 421.20\n"));
        Ui.find(till.workflowBody, "Remove").performClick();
        Ui.idle();
        assertEquals("2 items / Rs 1355.50", dock(till));
        assertFalse(panel(till).contains("Cola"));
        Ui.click(till, "Clear cart");
        assertEquals("0 items / Rs 0.00", dock(till));
        assertFalse(till.isWorkflowOpen());
    }

    @Test
    public void aWeighedItemSellsByAmountAndByWeight() {
        PosActivity till = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        tap(till, "Almonds (loose)");
        EditText amount = (EditText) Ui.find(till.workflowBody, "Amount (Rs)");
        keys(till, "0");
        Ui.click(till, "Add item");
        assertEquals(till.getString(R.string.invalid_amount), String.valueOf(amount.getError()));
        keys(till, "⌫50");
        assertTrue(panel(till).contains("Rs 50.00 = 14 g"));
        Ui.click(till, "Add item");
        assertTrue(panel(till).contains("Almonds (loose)\n14 g • By amount — Rs 50.00\n"));

        tap(till, "Basmati Rice (loose)");
        Ui.click(till, "By weight");
        keys(till, "0.5");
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
        keys(till, "100");
        Ui.click(till, "Add item");
        Ui.click(till, "Checkout");
        assertTrue(panel(till).contains("Amount due: Rs 1656.10\nCash\n"));
        EditText received = (EditText) Ui.find(till.workflowBody, "Amount received");
        received.setText("1000");
        Ui.click(till, "Complete sale");
        assertEquals(till.getString(R.string.received_too_low), String.valueOf(received.getError()));
        received.setText("2000");
        assertTrue(panel(till).contains("Change due: Rs 343.90"));
        Ui.click(till, "Complete sale");
        awaitReceipt(till);
        JsonObject cash = newestSale(till);
        String invoice = cash.get("invoice_number").getAsString();
        assertTrue(panel(till).contains("Invoice " + invoice + "\nTotal: Rs 1656.10\n"));
        assertEquals("1656.10", cash.get("total").getAsString());
        ImageView qr = (ImageView) till.workflowBody.getChildAt(2);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        Ui.click(till, "Share receipt");
        Intent shared = shadowOf(till).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Invoice " + invoice + "\nTotal: Rs 1656.10\nhttps://"));
        Ui.click(till, "New sale");

        for (int method : new int[] {1, 3}) {
            tap(till, "Shopping Bag");
            Ui.click(till, "View cart");
            Ui.click(till, "Checkout");
            paymentSpinner(till, 0).setSelection(method);
            if (method == 3) {
                Ui.click(till, "Complete sale");
                assertEquals("Select a registered customer for khata",
                        String.valueOf(((EditText) Ui.find(till.workflowBody, "Amount received")).getError()));
                Ui.await(() -> paymentSpinner(till, 1).getCount() > 1);
                paymentSpinner(till, 1).setSelection(1);
                layout(till);
            }
            Ui.click(till, "Complete sale");
            awaitReceipt(till);
            JsonObject sale = newestSale(till);
            assertEquals(method == 1 ? "card" : "credit", sale.getAsJsonArray("payments").get(0).getAsJsonObject().get("method").getAsString());
            assertEquals(method == 1 ? "Walk-in customer" : "Ali Raza", sale.get("customer_name").getAsString());
            Ui.click(till, "New sale");
        }
    }

    @Test
    public void theLanguageSwitchesBetweenUrduAndEnglishAndLogoutEndsTheSession() {
        PosActivity till = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        MaterialToolbar bar = till.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_language, 0);
        assertEquals("ur", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // The system applies the app's language and starts the screen again.
        RuntimeEnvironment.setQualifiers("ur");
        PosActivity urdu = (PosActivity) Ui.launch(new Intent(till, PosActivity.class));
        assertEquals("\u067e\u06c1\u0644\u06cc \u0686\u06cc\u0632 \u0634\u0627\u0645\u0644 \u06a9\u0631\u06cc\u06ba",
                ((TextView) urdu.findViewById(R.id.button_empty_add_item)).getText().toString());
        bar = urdu.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_language, 0);
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());

        tap(urdu, "Cola 1.5L");
        bar.getMenu().performIdentifierAction(R.id.action_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(urdu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(urdu.isFinishing());
        SessionStore session = ApiClient.getInstance(urdu).getSessionStore();
        assertFalse(session.isLoggedIn());
        assertTrue(session.readDraft().isEmpty());
    }

    @Test
    public void aBillThatCouldNotBeSavedFreezesTheCartAndItsRetrySendsTheSameBill() {
        PosActivity till = till(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        tap(till, "Shopping Bag");
        Ui.click(till, "View cart");
        Ui.click(till, "Checkout");
        // The device's saved-bills store becomes unreadable, so the bill cannot be saved.
        User cashier = ApiClient.getInstance(till).getSessionStore().getUser();
        String ledger = OfflineStore.scope(BuildConfig.API_BASE_URL.replaceAll("/+$", ""),
                cashier.getBusinessId(), cashier.getId()) + ".ledger";
        SharedPreferences store = till.getSharedPreferences("greenz_pos_offline_v1", 0);
        String saved = store.getString(ledger, null);
        store.edit().putString(ledger, "{").commit();
        Ui.click(till, "Complete sale");
        assertTrue(Ui.texts(till).contains("Saved sales cannot be read."));
        SaleRequest pending = ApiClient.getInstance(till).getSessionStore().pendingSale();
        assertNotNull(pending);

        tap(till, "Cola 1.5L");
        assertTrue(Ui.texts(till).contains("Previous bill needs confirmation. Retry checkout before changing the cart."));
        Ui.click(till, "Clear cart");
        assertEquals("1 items / Rs 10.00", dock(till));

        store.edit().putString(ledger, saved).commit();
        Ui.click(till, "Checkout");
        Ui.click(till, "Complete sale");
        awaitReceipt(till);
        JsonObject sale = newestSale(till);
        assertEquals(pending.getClientReference(), sale.get("client_reference").getAsString());
        assertEquals("Shopping Bag", sale.getAsJsonArray("items").get(0).getAsJsonObject().get("product_name").getAsString());
        assertEquals(null, ApiClient.getInstance(till).getSessionStore().pendingSale());
    }
}
