/*
 * Drives the More tab's workflows end to end through PosActivity with Robolectric: purchases and
 * supplier payments, expenses, the cash register, online orders, shop settings, FBR status, the
 * shop photo and the register block from unsynced bills. Each test first calls signIn, which
 * stores the activity in till, and every helper reads till, so none may run before it. Helpers
 * find views by visible text: more and tap reach pages, field and choose fill the open panel's
 * inputs, and press or save click its buttons. save fails on any error dialog, so steps that
 * expect an error use press instead.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import android.os.Looper;
import java.time.Duration;
import java.math.BigDecimal;
import java.util.UUID;

/** The More tab's jobs, run through PosActivity and NativeWorkspace against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    /**
     * The signed-in till, replaced on each signIn, including the second sign-in as cashier in the
     * photo test.
     */
    private PosActivity till;

    @Test
    public void purchaseFromANewSupplierAddsStockAndIsPaidOff() {
        signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        BigDecimal before = stock("prod-tea");
        // The random suffix keeps the name unique, so tapping it and matching its balance cannot
        // hit a supplier left by an earlier run.
        String supplier = "Supplier " + UUID.randomUUID().toString().substring(0, 6);
        more("Purchases");
        tap("Add supplier");
        field("Name").setText(supplier);
        save("Save", supplier);
        tap("Receive purchase / stock");
        Ui.await(till::isWorkflowOpen);
        choose("Supplier", supplier);
        choose("Item", "Black Tea 450g");
        field("Quantity").setText("3");
        field("Unit cost (Rs)").setText("900");
        field("Amount paid (Rs)").setText("1000");
        // 3 units at Rs 900 cost 2700; with 1000 paid the balance is 2700 - 1000 = 1700.
        save("Receive stock", "Balance: Rs 1700.00");
        // A refresh already running when the purchase was saved refuses the save's own; the till's
        // 15-second refresh then brings the new stock, as on a device.
        Ui.await(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); return stock("prod-tea").compareTo(before.add(new BigDecimal(3))) == 0; });
        Ui.reloaded(till);
        tap(supplier);
        // The supplier's page lists the 2700.00 purchase and the 1000.00 paid as separate rows.
        Ui.await(() -> texts().contains("| 0.00 / 2700.00 |"));
        assertTrue(texts().contains("| 1000.00 / 0.00 |"));
        tap("Pay supplier");
        // Paying the remaining 1700 brings the balance to 0.00.
        field("Amount (Rs)").setText("1700");
        save("Save payment", supplier);
        assertTrue(texts(), texts().contains(supplier + "\n\nBalance: Rs 0.00"));
    }

    @Test
    public void expenseIsRecordedUnderANewCategory() {
        signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        String payee = "Cleaner " + UUID.randomUUID().toString().substring(0, 6);
        more("Expenses");
        tap("Record expense");
        Ui.await(till::isWorkflowOpen);
        // The panel offers a first-category field here; field fails if it is absent, and creating
        // the category returns to the page so Record expense is tapped again.
        field("First expense category").setText("Shop upkeep");
        save("Create category", "Record expense");
        tap("Record expense");
        Ui.await(till::isWorkflowOpen);
        choose("Category", "Shop upkeep");
        field("Amount (Rs)").setText("350");
        field("Paid to").setText(payee);
        save("Save expense", payee);
        assertTrue(texts().contains("Shop upkeep\nRs 350.00 • " + payee));
    }

    @Test
    public void registerCountsTheCashSaleAndCloses() {
        signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        more("Cash register");
        Ui.await(() -> texts().contains("Open register") || texts().contains("Close register"));
        // A register left open is closed with a count of 0, so the test always starts from a
        // closed register.
        if (texts().contains("Close register")) closeRegister("0");
        tap("Open register");
        field("Cash (Rs)").setText("500");
        save("Open register", "Close register");
        // Waits for the product list's progress view to hide before selling.
        Ui.await(() -> till.findViewById(R.id.progress_products).getVisibility() == View.GONE);
        sellForCash("Cola 1.5L", 1);
        more("Cash register");
        // Expected cash is opening plus cash in minus cash out: 500.00 + 210.60 - 0.00 = 710.60,
        // the 210.60 being the one cash sale.
        Ui.await(() -> texts().contains("expected cash\nRs 710.60"));
        assertTrue(texts().contains("opening cash\nRs 500.00\nexpected cash\nRs 710.60\ncash in\nRs 210.60\ncash out\nRs 0.00"));
        // Counting exactly the expected cash closes the register, and save waits for Open register
        // to show again.
        closeRegister("710.60");
    }

    @Test
    public void onlineOrderIsVerifiedReadiedEmailedAndCollectedWithThePickupCode() {
        signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        more("Online orders");
        tap("ORD-000001");
        // Verifying moves ORD-000001 to confirmed; packing then moves it to ready and emails the
        // bill.
        save("Verify payment", "confirmed • Rs");
        tap("ORD-000001");
        save("Packed — send bill & notify customer", "ready • Rs");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Bill INV-\\d+ emailed to ali.raza@mail.example"));
        // The pickup code mailed to that address is needed later to complete the collection.
        String code = Host.mailedCode("ali.raza@mail.example");
        tap("ORD-000001");
        // The count is taken first because the retry toast may repeat the earlier text; only a
        // higher count shows a new toast arrived.
        int toasts = ShadowToast.shownToastCount();
        tap("Retry bill email");
        Ui.await(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" emailed to ali.raza@mail.example"));
        // Appending a digit makes a wrong code; press is used instead of save because save fails
        // on the error dialog this must show.
        field("Customer pickup code").setText(code + "9");
        press("Complete collection");
        Ui.await(() -> dialog() != null);
        assertTrue(dialog().contains("The pickup code is not correct"));
        // Dismissing makes dialog() return null, which the following save asserts.
        ShadowDialog.getLatestDialog().dismiss();
        field("Customer pickup code").setText(code);
        save("Complete collection", "collected • Rs");
    }

    @Test
    public void onlineShopSettingsLoadAndSaveAndNeedTheMerchantAccountWhenShown() {
        signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        more("Online shop");
        Ui.await(till::isWorkflowOpen);
        CheckBox shown = (CheckBox) Ui.find(till.workflowBody, "Show my shop online");
        // Showing the shop online makes the merchant account name required, so saving with it
        // empty must mark the field Required.
        shown.setChecked(true);
        field("Merchant account name").setText("");
        press("Save shop settings");
        assertEquals("Required", String.valueOf(field("Merchant account name").getError()));
        // A random headline proves the reload shows this save's value rather than one from an
        // earlier run.
        String headline = "Open till late " + UUID.randomUUID().toString().substring(0, 4);
        field("Merchant account name").setText("Greenz Mart");
        field("Headline").setText(headline);
        save("Save shop settings", "Your workspace");
        // Reopening the tile reloads the settings, which must echo the saved headline, merchant
        // name and checkbox.
        tap("Online shop");
        Ui.await(till::isWorkflowOpen);
        assertEquals(headline, field("Headline").getText().toString());
        assertEquals("Greenz Mart", field("Merchant account name").getText().toString());
        assertTrue(((CheckBox) Ui.find(till.workflowBody, "Show my shop online")).isChecked());
    }

    @Test
    public void fbrStatusShowsTheTaxpayerProfileWhatIsMissingAndTheShopsSubmissions() {
        // Signs in to a different shop, whose FBR profile and missing HS code the assertions below
        // expect.
        signIn("owner@noorbakers.example", "owner-pass-2026");
        // Because (?s) lets the greedy .* span lines, the group is the first non-space token after
        // the last "Invoice " in the panel text; with no match replaceAll returns the whole text.
        String invoice = sellForCash("Naan Khatai 250g", 1).replaceAll("(?s).*Invoice (\\S+).*", "$1");
        more("FBR status");
        Ui.await(() -> texts().contains(invoice));
        assertTrue(texts(), texts().contains("NTN: 7301552-4\nIslamabad Capital Territory\n7 Jinnah Avenue, Blue Area, Islamabad\nEnabled: true"));
        assertTrue(texts().contains("Action required\nCream Roll needs an HS code\n"));
        // The new sale's invoice must be listed as pending.
        assertTrue(texts().contains(invoice + "\npending"));
    }

    @Test
    public void ownerSetsAndRemovesTheShopPhotoAndACashierOnlySeesIt() {
        signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        MaterialToolbar toolbar = till.findViewById(R.id.toolbar);
        avatar();
        tap("Choose from gallery");
        // The bitmap is encoded as PNG and registered at a content URI, so reading that URI yields
        // a real image.
        Bitmap photo = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff2e7d32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(till.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // The gallery request must be ACTION_GET_CONTENT; its result then hands back the
        // registered URI as the picked image.
        Intent gallery = shadowOf(till).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(till).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        press("Save photo");
        // The photo counts as saved once the panel closes and the toolbar's navigation icon is no
        // longer ic_shop_front; after removal the wait is for that drawable to return.
        Ui.await(() -> !till.isWorkflowOpen() && shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId() != R.drawable.ic_shop_front);
        avatar();
        tap("Remove photo");
        press("Save photo");
        Ui.await(() -> !till.isWorkflowOpen() && shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId() == R.drawable.ic_shop_front);

        // Signing in as cashier replaces till; the cashier gets the photo panel's hint but neither
        // the gallery option nor Save photo.
        signIn(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        avatar();
        assertTrue(texts().contains("Use a clear picture of your shop front."));
        assertNull(Ui.find(Ui.root(till), "Choose from gallery"));
        assertNull(Ui.find(till.workflowActions, "Save photo"));
    }

    @Test
    public void orderActionsFollowItsStatusAndARejectionNeedsAReason() {
        signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        more("Online orders");
        tap("ORD-000002");
        // An order awaiting verification offers Verify payment and no collection step.
        assertNotNull(Ui.find(till.workflowActions, "Verify payment"));
        assertNull(Ui.find(till.workflowBody, "Complete collection"));
        tap("Reject payment");
        // An empty reason only marks Reason Required; a filled reason saves the order as rejected.
        press("Reject");
        assertEquals("Required", String.valueOf(field("Reason").getError()));
        field("Reason").setText("No payment reached the account");
        save("Reject", "rejected • Rs");
        tap("ORD-000002");
        // A rejected order offers no actions at all.
        assertEquals(0, till.workflowActions.getChildCount());
        assertNull(Ui.find(till.workflowBody, "Reject payment"));
    }

    @Test
    public void unsyncedBillsBlockTheRegisterAndPointToSavedBills() {
        signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        // Adding one more unit than the cached stock makes the sale need review and stay on this
        // device as an unsynced bill.
        String shown = sellForCash("Bath Soap 100g", stock("prod-soap").intValue() + 1);
        assertTrue(shown, shown.contains("Needs review: Not enough stock for Bath Soap 100g"));
        more("Cash register");
        tap("Saved bills & sync");
        // While that bill is unsynced the register page hides Open register, and Saved bills &
        // sync starts OfflineQueueActivity.
        assertTrue(texts().contains("Sync or resolve collected bills before opening/closing a register on this device."));
        assertNull(Ui.find(Ui.root(till), "Open register"));
        assertEquals(OfflineQueueActivity.class.getName(), shadowOf(till).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the shop photo in the toolbar. */
    private void avatar() {
        // Clicks every ImageButton child of the toolbar described as Shop front photo, then waits
        // for the panel to open.
        ViewGroup toolbar = till.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton b && "Shop front photo".contentEquals(b.getContentDescription())) b.performClick();
        }
        Ui.await(till::isWorkflowOpen);
    }

    /**
     * Closes the open register with the counted cash and waits until Open register shows again.
     */
    private void closeRegister(String counted) {
        tap("Close register");
        field("Counted cash (Rs)").setText(counted);
        save("Confirm close", "Open register");
    }

    /** Sells units of the item at the till for cash; returns what the panel then shows. */
    private String sellForCash(String item, int units) {
        ((BottomNavigationView) till.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_sale);
        // Creates and binds a holder for every adapter position directly, so items never laid out
        // on screen can still be clicked; each card showing the item gets units clicks on its add
        // button.
        RecyclerView grid = till.findViewById(R.id.recycler_products);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder card = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(card, i);
            if (Ui.find(card.itemView, item) != null) for (int n = 0; n < units; n++) card.itemView.findViewById(R.id.button_add_product).performClick();
        }
        till.findViewById(R.id.button_view_cart).performClick();
        press("Checkout");
        press("Complete sale");
        // Either a completed sale or one saved on this device ends the sale; the text is captured
        // before New sale resets the panel.
        Ui.await(() -> texts().contains("Sale complete") || texts().contains("Saved on this device"));
        Ui.reloaded(till);
        String shown = texts();
        press("New sale");
        return shown;
    }

    private void signIn(String identity, String password) {
        till = (PosActivity) Ui.signIn(identity, password);
        // Waits for the catalogue to fill the product list, which sellForCash and stock depend on.
        RecyclerView products = till.findViewById(R.id.recycler_products);
        Ui.await(() -> products.getAdapter() != null && products.getAdapter().getItemCount() > 0);
    }

    private String texts() {
        return Ui.texts(till);
    }

    /** Opens the More tab and one of its tiles. */
    private void more(String tile) {
        ((BottomNavigationView) till.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_more);
        tap(tile);
    }

    /** Waits for the text, then clicks the view around it that takes clicks (cards and tiles do, their texts don't). */
    private void tap(String text) {
        // A one-element array lets the lambda store the found view, since captured locals must be
        // effectively final; the view is then replaced by its nearest clickable ancestor.
        View[] view = new View[1];
        Ui.await(() -> (view[0] = Ui.find(Ui.root(till), text)) != null);
        while (!view[0].isClickable()) view[0] = (View) view[0].getParent();
        view[0].performClick();
        Ui.idle();
    }

    /** The input under this label in the open panel. */
    private EditText field(String label) {
        // Each label is followed directly by its input, so the loop stops one short of the end and
        // casts the next child; a missing label fails listing the panel's texts.
        LinearLayout body = till.workflowBody;
        for (int i = 0; i < body.getChildCount() - 1; i++) {
            if (body.getChildAt(i) instanceof TextView t && label.contentEquals(t.getText())) return (EditText) body.getChildAt(i + 1);
        }
        throw new AssertionError("No field " + label + " in:\n" + Host.texts(body));
    }

    /**
     * Like field, but the next child is a Spinner matched with equals, so its items must be those
     * strings; with duplicates the last match is selected, and a missing option fails the
     * assertEquals.
     */
    private void choose(String label, String option) {
        LinearLayout body = till.workflowBody;
        for (int i = 0; i < body.getChildCount() - 1; i++) {
            if (body.getChildAt(i) instanceof TextView t && label.contentEquals(t.getText())) {
                Spinner spinner = (Spinner) body.getChildAt(i + 1);
                for (int j = 0; j < spinner.getCount(); j++) if (option.equals(spinner.getItemAtPosition(j))) spinner.setSelection(j);
                assertEquals(option, spinner.getSelectedItem());
                return;
            }
        }
        throw new AssertionError("No choice " + label);
    }

    /** Presses a panel button. */
    private void press(String label) {
        // Searches only the panel's action bar and fails listing its texts when the button is
        // absent.
        View button = Ui.find(till.workflowActions, label);
        assertNotNull("No button " + label + " in:\n" + Host.texts(till.workflowActions), button);
        button.performClick();
        Ui.idle();
    }

    /** Presses the panel's save button, waits for the panel to close and the page to show the text. */
    private void save(String label, String shows) {
        // Waits for the panel to close or a dialog to appear, then fails if a dialog shows, so an
        // error dialog ends the test instead of waiting for the text.
        press(label);
        Ui.await(() -> !till.isWorkflowOpen() || dialog() != null);
        assertNull(dialog());
        Ui.await(() -> texts().contains(shows));
    }

    /**
     * Returns the latest dialog's texts while it is showing, otherwise null, so a dismissed dialog
     * counts as none.
     */
    private String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : Host.texts(d.getWindow().getDecorView());
    }

    /**
     * Reads stock from ApiClient's cached catalogue, so it changes only after the till refreshes;
     * an unknown id fails with that id.
     */
    private BigDecimal stock(String productId) {
        for (Product p : ApiClient.getInstance(till).cachedCatalogue().getProducts()) if (p.getId().equals(productId)) return p.getStockQuantity();
        throw new AssertionError(productId);
    }
}
