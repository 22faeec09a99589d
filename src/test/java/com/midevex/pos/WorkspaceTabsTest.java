/*
 * Signs in to the till, drives its bottom-navigation tabs and CollectionsActivity by finding views
 * through their visible text, and checks what the server saves and sends back. Most steps build on
 * see, which waits for a text to appear, and tap, fill and next, which find a view near that text.
 * sell completes a whole checkout and returns the invoice number, and later screens check that
 * number. call sends setup data with the session that signIn opened, so a test must call it only
 * after signing in.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The Stock, Customers and More tabs and CollectionsActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTabsTest {
    /**
     * Each test gets its own instance and so its own tag, taken from the tail of nanoTime in base
     * 36; names such as "Spices " + tag differ from run to run, so old data on the same server
     * does not collide with them.
     */
    private final String tag = Long.toString(System.nanoTime(), 36).substring(5);

    @Test
    public void stockAndItems() {
        // The owner holds every right, so all the stock forms open.
        Activity till = signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        tab(till, R.id.nav_stock);
        see(till, "Cola 1.5L");
        search(till, "tea-blk");
        assertTrue(Ui.texts(till).contains("Black Tea 450g") && !Ui.texts(till).contains("Cola 1.5L"));
        tap(till, "New category");
        fill(till, "Name", "Spices " + tag);
        save(till, "Save");
        tap(till, "Add item");
        see(till, "Opening stock");
        tap(till, "Save item");
        // Saving with an empty name marks the field after the "Item name" label with "Required";
        // save is not awaited here because the panel stays open.
        assertEquals("Required", String.valueOf(((EditText) next(till, "Item name")).getError()));
        fill(till, "Item name", "Saffron " + tag);
        pick((Spinner) next(till, "Category"), "Spices " + tag);
        fill(till, "Sale price (Rs)", "250");
        fill(till, "Opening stock", "5");
        // The tap starts a picker for a result. The test takes that intent, serves an 80×20 PNG
        // under a content URI and returns the URI, so the form reads the bitmap through the
        // content resolver.
        tap(till, "Choose picture from phone");
        ShadowActivity.IntentForResult picker = shadowOf(till).getNextStartedActivityForResult();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/picked/1");
        shadowOf(till.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(till).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        save(till, "Save item");
        tap(till, "Saffron " + tag);
        tap(till, "Edit item");
        // Reopening the item must preselect the category chosen earlier, not the spinner's first
        // entry.
        assertEquals("Spices " + tag, ((Spinner) next(till, "Category")).getSelectedItem());
        fill(till, "Sale price (Rs)", "275");
        save(till, "Save item");
        see(till, "Rs 275.00 / pcs\nStock: 5.000");

        // An adjustment of 3 on the opening stock of 5 must give 5 + 3 = 8.
        tap(till, "Saffron " + tag);
        tap(till, "Stock adjustment");
        fill(till, "Quantity", "3");
        save(till, "Save adjustment");
        see(till, "Rs 275.00 / pcs\nStock: 8.000");
        tap(till, "Saffron " + tag);
        tap(till, "Stock history");
        // Each history line pairs the quantity moved with the stock after it: the opening stock
        // reads 5.000 → 5.000 and the later +3 reads 3.000 → 8.000.
        see(till, "adjustment  3.000 → 8.000");
        assertTrue(Ui.texts(till).contains("adjustment  5.000 → 5.000"));

        tab(till, R.id.nav_sale);
        // The till grid must show the new price and the adjusted stock on the product's card.
        View card = product(till, "Saffron " + tag, "Saffron " + tag + "\nper pcs\nRs 275.00\nStock: 8.000");
        Bitmap shown = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.image_product)).getDrawable()).getBitmap();
        // The picked 80×20 bitmap gives width = 4 × height, and a square placeholder would give
        // width = height.
        assertEquals(4 * shown.getHeight(), shown.getWidth()); // the picked 80×20 photo, not the square placeholder
    }

    @Test
    public void customersAndKhata() {
        Activity till = signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        tab(till, R.id.nav_customers);
        tap(till, "Add customer");
        fill(till, "Name", "Khan Store " + tag);
        // A random number keeps each run's customer phone distinct.
        String phone = phone();
        fill(till, "Mobile / WhatsApp", phone);
        save(till, "Save customer");
        tap(till, "Khan Store " + tag);
        tap(till, "Edit customer");
        fill(till, "Name", "Khan Traders " + tag);
        save(till, "Save customer");

        // Sells one bag on khata. The assertions below take it as Rs 10.00, so it becomes the
        // customer's whole debit.
        String invoice = sell(till, "Shopping Bag", "Khan Traders " + tag);
        tab(till, R.id.nav_customers);
        tap(till, "Khan Traders " + tag);
        see(till, "Ledger");
        assertTrue(Ui.texts(till).contains("Outstanding: Rs 10.00"));
        assertTrue(Ui.texts(till).contains("Khata sale " + invoice + "\nDebit Rs 10.00 | Credit Rs 0.00 | Balance Rs 10.00"));
        tap(till, "Receive payment");
        // A payment of 4 against a balance of 10 must leave 10 − 4 = 6 outstanding.
        fill(till, "Amount (Rs)", "4");
        save(till, "Save payment");
        see(till, phone + "\nOutstanding: Rs 6.00");
    }

    @Test
    public void todaysCollectionsFromCustomersAndOverview() {
        Activity till = signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        tab(till, R.id.nav_customers);
        tap(till, "Today's collections");
        // The tap only queues an intent, so the test starts CollectionsActivity from it.
        Activity sheet = Ui.launch(started(CollectionsActivity.class.getName()));
        see(sheet, "Updated · Pakistan time");
        // Totals carry over from earlier tests on the same server, so only the change from this
        // baseline is checked.
        BigDecimal before = amount(sheet, "Khata recovered");
        // Sets up data through the API: a sale split into 6 on credit and 4 by card, then a bank
        // payment of 5 toward the khata.
        String id = call("POST", "customers", "{'name':'Bibi " + tag + "','phone':'" + phone() + "'}").get("id").getAsString();
        String invoice = call("POST", "sales", "{'branch_id':'branch-gulberg','customer_id':'" + id + "','client_reference':'"
                + UUID.randomUUID() + "','items':[{'product_id':'prod-bag','quantity':'1'}],"
                + "'payments':[{'method':'credit','amount':'6'},{'method':'card','amount':'4'}]}").get("invoice_number").getAsString();
        call("POST", "customers/" + id + "/payments", "{'amount':'5','method':'bank','branch_id':'branch-gulberg','client_reference':'" + UUID.randomUUID() + "'}");

        tap(sheet, "Refresh");
        see(sheet, "Updated · Pakistan time");
        // Only the bank payment of 5 counts as khata recovered; the credit part of the sale is not
        // a collection.
        assertEquals(before.add(new BigDecimal("5")), amount(sheet, "Khata recovered"));
        assertTrue(Ui.texts(sheet).contains("Bibi " + tag + "\nRs 5\nKhata recovery · bank\n"));
        List<Spinner> filters = spinners(Ui.root(sheet));
        // The filters are read by their order in the layout. The first one must finish loading its
        // options before a pick, or the pick's assertion fails.
        Ui.await(() -> filters.get(0).getCount() == 3);
        // Filtering by card hides the bank recovery.
        pick(filters.get(1), "Card");
        see(sheet, "Updated · Pakistan time");
        assertFalse(Ui.texts(sheet).contains("Bibi " + tag));
        // The card part of the sale shows under Sales, together with its invoice.
        tap(sheet, "Sales");
        see(sheet, "Updated · Pakistan time");
        assertTrue(Ui.texts(sheet).contains("Bibi " + tag + "\nRs 4\nSale payment · card\n") && Ui.texts(sheet).contains(invoice));
        // The sale was made at another branch, so choosing this branch hides it.
        pick(filters.get(0), "DHA Phase 5");
        see(sheet, "Updated · Pakistan time");
        assertFalse(Ui.texts(sheet).contains("Bibi " + tag));
        // The date button shows today's date in the Asia/Karachi zone, so the test computes that
        // date to find the button.
        tap(sheet, java.time.LocalDate.now(java.time.ZoneId.of("Asia/Karachi")).toString());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 0 is January.
        dialog.updateDate(2020, 0, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        see(sheet, "Updated · Pakistan time");
        assertTrue(Ui.texts(sheet).contains("2020-01-15") && Ui.texts(sheet).contains("No payments match this date and filter."));

        // The same sheet must also open from the Overview screen under More.
        tab(till, R.id.nav_more);
        tap(till, "Overview");
        tap(till, "Today's collections");
        started(CollectionsActivity.class.getName());
    }

    @Test
    public void billsAndReceipts() {
        Activity till = signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        String invoice = sell(till, "Shopping Bag", null);
        tab(till, R.id.nav_more);
        tap(till, "Sales & receipts");
        // Searching by the digits alone (the invoice without its "INV-" prefix) must still find
        // the bill.
        search(till, invoice.substring(4));
        // Splitting on "INV-" gives one piece more than the number of times the prefix occurs, so
        // a single match gives a length of 2.
        assertEquals(1, Ui.texts(till).split("INV-").length - 1);
        tap(till, invoice);
        see(till, "Shopping Bag × 1.000 — Rs 10.00");
        assertTrue(Ui.texts(till).contains("Total: Rs 10.00"));
        tap(till, "Share receipt");
        // Sharing starts a chooser; the receipt text is in the intent it wraps.
        String shared = ((Intent) started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the invoice, the total and a public receipt link whose token has at
        // least 16 word or dash characters.
        assertTrue(shared, shared.matches(invoice + "\nRs 10.00\nhttps://\\S+/api/public/receipts/[\\w-]{16,}/view"));
    }

    @Test
    public void overviewAndReportsCountTheSalesMade() {
        Activity till = signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        // A price of 9000 with a tax rate of 0 makes the sale add exactly 9000.00 to the day's
        // sales.
        call("POST", "products", "{'name':'Gold Leaf " + tag + "','sku':'GL-" + tag + "','sale_price':'9000','tax_rate':'0','stock_quantity':'3'}");
        tab(till, R.id.nav_more);
        tap(till, "Overview");
        // Baselines are taken first because earlier tests' sales also fall on today.
        BigDecimal sales = amount(till, "sales today"), bills = amount(till, "bills today");
        sell(till, "Gold Leaf " + tag, null);
        tab(till, R.id.nav_more);
        tap(till, "Overview");
        see(till, "sales today");
        assertEquals(sales.add(new BigDecimal("9000.00")), amount(till, "sales today"));
        // One sale must add exactly one bill.
        assertEquals(bills.add(BigDecimal.ONE), amount(till, "bills today"));
        tab(till, R.id.nav_more);
        tap(till, "Reports & profit");
        see(till, "Gold Leaf " + tag + "\nRevenue: Rs 9000.00");
        assertTrue(Ui.texts(till).contains("gross profit"));
    }

    @Test
    public void customersAreOnlyManagedWithTheRightAndTheOwnerPassesEveryCheck() throws Exception {
        Activity till = signIn(Ui.CASHIER, Ui.CASHIER_PASSWORD);
        BottomNavigationView nav = till.findViewById(R.id.bottom_navigation);
        tab(till, R.id.nav_customers);
        tap(till, "Ali Raza");
        see(till, "Ledger");
        // A cashier may open the ledger but must see none of the buttons that change customers.
        for (String hidden : new String[] {"Add customer", "Edit customer", "Receive payment"}) assertTrue(hidden, Ui.find(Ui.root(till), hidden) == null);

        // Reads the till's private workspace by reflection so new access rules can be pushed
        // without another sign-in.
        java.lang.reflect.Field field = PosActivity.class.getDeclaredField("workspace");
        field.setAccessible(true);
        NativeWorkspace workspace = (NativeWorkspace) field.get(till);
        // A manager with no permissions loses both the sale and customers tabs.
        workspace.setAccess(new Gson().fromJson("{'role':'manager','permissions':[]}", BusinessAccess.class));
        Ui.idle();
        assertFalse(nav.getMenu().findItem(R.id.nav_sale).isVisible() || nav.getMenu().findItem(R.id.nav_customers).isVisible());
        // With its tab hidden, the selection must move to More.
        assertEquals(R.id.nav_more, nav.getSelectedItemId());
        see(till, "No access assigned. Ask the shop owner for access.");
        // The owner role passes every check even with an empty permission list, so every tab and
        // tile comes back.
        workspace.setAccess(new Gson().fromJson("{'role':'business_owner','permissions':[]}", BusinessAccess.class));
        tab(till, R.id.nav_more);
        for (int item : new int[] {R.id.nav_sale, R.id.nav_stock, R.id.nav_customers}) assertTrue(nav.getMenu().findItem(item).isVisible());
        for (String tile : new String[] {"Reports & profit", "Purchases", "Branches & staff", "FBR status"}) see(till, tile);
    }

    @Test
    public void aReplyForAPageLeftBehindIsDropped() throws Exception {
        Activity till = signIn(Ui.OWNER, Ui.OWNER_PASSWORD);
        BottomNavigationView nav = till.findViewById(R.id.bottom_navigation);
        // Both selections happen before the looper runs, so the stock request is still pending
        // when its page is left.
        nav.setSelectedItemId(R.id.nav_stock); // the items are asked for, then the page is left before they come
        nav.setSelectedItemId(R.id.nav_customers);
        see(till, "Sana Bakery");
        // The sleep gives the late stock reply time to arrive, and idle runs what it posted; its
        // items must not be drawn over the customers page.
        Thread.sleep(500);
        Ui.idle();
        assertFalse(Ui.texts(till).contains("Black Tea 450g"));
    }

    // ---- driving the screens -------------------------------------------------------------------

    /** Signs in and waits for the till's first load, as a person would. */
    private static Activity signIn(String identity, String password) {
        Activity till = Ui.signIn(identity, password);
        // Waiting for this status makes sure the first load has finished before any tab is driven.
        see(till, "Online · up to date");
        return till;
    }

    /** Taps a form's save button; the panel closes once the server has agreed. */
    private static void save(Activity till, String label) {
        tap(till, label);
        // If the server rejects the form, the panel stays open and await fails after its 30 s
        // limit.
        Ui.await(() -> !((PosActivity) till).isWorkflowOpen());
    }

    /** The next activity started with this action or class, passing over others (permission prompts). */
    private static Intent started(String actionOrClass) {
        Intent[] next = new Intent[1];
        // Each getNextStartedActivity call removes one intent, so unmatched intents, such as
        // permission prompts, are discarded until one matches by action or class name.
        Ui.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && (actionOrClass.equals(next[0].getAction())
                || next[0].getComponent() != null && actionOrClass.equals(next[0].getComponent().getClassName())));
        return next[0];
    }

    private static void tab(Activity till, int id) {
        ((BottomNavigationView) till.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        Ui.idle();
    }

    private static void see(Activity activity, String text) {
        try {
            // Rethrows with every text on screen so a failure shows what was there instead.
            Ui.await(() -> Ui.texts(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" never showed in:\n" + Ui.texts(activity));
        }
    }

    /** Clicks the nearest clickable view around the text, as a finger would. */
    private static void tap(Activity activity, String text) {
        see(activity, text);
        View view = Ui.find(Ui.root(activity), text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        Ui.idle();
    }

    /** The view after a label in its form or card. */
    private static View next(Activity activity, String label) {
        see(activity, label);
        View view = Ui.find(Ui.root(activity), label);
        ViewGroup parent = (ViewGroup) view.getParent();
        // The label must not be its parent's last child, or there is no next view to return.
        return parent.getChildAt(parent.indexOfChild(view) + 1);
    }

    private static void fill(Activity activity, String label, String value) {
        ((EditText) next(activity, label)).setText(value);
    }

    private static void pick(Spinner spinner, String option) {
        // Options are compared with equals against String values, and the last match is selected;
        // if there is none, the assertion below fails.
        for (int i = 0; i < spinner.getCount(); i++) if (option.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        assertEquals(option, spinner.getSelectedItem());
        Ui.idle();
    }

    private static void search(Activity activity, String query) {
        // Ui.find matches hints as well as text, so the empty search box is found by its hint.
        see(activity, "Search name / phone / code");
        ((EditText) Ui.find(Ui.root(activity), "Search name / phone / code")).setText(query);
        Ui.idle();
    }

    private static BigDecimal amount(Activity activity, String caption) {
        // Strips the currency prefix and thousands commas, so "Rs 1,234.50" becomes 1234.50; a
        // plain count such as bills today parses as it is.
        return new BigDecimal(((TextView) next(activity, caption)).getText().toString().replace("Rs ", "").replace(",", ""));
    }

    private static List<Spinner> spinners(View view) {
        List<Spinner> out = new ArrayList<>();
        if (view instanceof Spinner) out.add((Spinner) view);
        // Children are searched depth first, so the list follows layout order and index 0 is the
        // first spinner on screen.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.addAll(spinners(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static String phone() {
        // Pads the random part to 7 digits, so 42 gives 03450000042.
        return String.format("0345%07d", (long) (Math.random() * 10_000_000));
    }

    /** The till grid's card for a product, found with the till's search once it shows the texts. */
    private static View product(Activity till, String name, String shows) {
        ((PosActivity) till).loadData();
        ((EditText) till.findViewById(R.id.edit_search)).setText(name);
        RecyclerView grid = till.findViewById(R.id.recycler_products);
        // The catalogue is reloaded first so new products appear; the wait lasts until the search
        // leaves exactly one card whose text starts with the expected lines.
        Ui.await(() -> grid.getChildCount() == 1 && Host.texts(grid).startsWith(shows));
        return grid.getChildAt(0);
    }

    /** Sells one at the till, on khata to the customer or for cash; returns the invoice number. */
    private static String sell(Activity till, String name, String khataCustomer) {
        tab(till, R.id.nav_sale);
        // Passing the name with a newline as the expected start means only a card whose first line
        // is exactly this name matches.
        product(till, name, name + "\n").findViewById(R.id.button_add_product).performClick();
        till.findViewById(R.id.button_view_cart).performClick();
        tap(till, "Checkout");
        // In the checkout form the first spinner is the payment method and the second is the
        // customer.
        List<Spinner> choices = spinners(((PosActivity) till).workflowBody);
        if (khataCustomer != null) {
            // The customer list loads in the background, so the wait lasts until it holds more
            // than one entry before picking.
            Ui.await(() -> choices.get(1).getCount() > 1);
            pick(choices.get(0), "Khata / credit");
            pick(choices.get(1), khataCustomer);
        }
        tap(till, "Complete sale");
        see(till, "Sale complete");
        // Waits out the reload after the sale, or the next tab tap would be drawn over and lost.
        Ui.reloaded(till);
        // Pulls the invoice number out of the screen text; if there is no match, the whole text is
        // returned.
        return Ui.texts(till).replaceAll("(?s).*Invoice (INV-\\d+).*", "$1");
    }

    /** Sets up data through the app's ApiClient with the signed-in session. */
    private static JsonObject call(String method, String path, String body) {
        Object[] reply = new Object[1];
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).businessRequest(method, path,
                JsonParser.parseString(body).getAsJsonObject(), new ApiCallback<>() {
                    @Override public void onSuccess(JsonElement value) { reply[0] = value; }
                    // Errors are stored as AssertionError so the test thread throws them instead
                    // of the callback.
                    @Override public void onError(ApiException e) { reply[0] = new AssertionError(e.getMessage()); }
                });
        // await runs the main looper, which delivers the callback.
        Ui.await(() -> reply[0] != null);
        if (reply[0] instanceof AssertionError) throw (AssertionError) reply[0];
        return ((JsonElement) reply[0]).getAsJsonObject();
    }
}
