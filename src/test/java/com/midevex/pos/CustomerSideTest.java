/*
 * Drives each job of the customer side. It signs in through ApiClient, lets the owner ring up
 * bills through the offline queue and sync, and then checks the customer's screens, dialogs,
 * toasts and notifications. reply turns an ApiClient callback into a blocking call used by login,
 * sell and call. seek, tap, inCard, menu and tab find views by predicate, content description,
 * enclosing card, toolbar item title or bottom tab title. One test feeds ScanActivity a synthetic
 * NV21 frame built from the app's own receipt QR. Others check registration, history paging,
 * market checkout, orders, alerts, shop updates, the profile and switching languages.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Each job of the customer's side from sign-in against the stand-in, with what the shop did. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSideTest {
    /**
     * Matches the parameters of ApiClient's request methods, so call accepts them as method
     * references such as api()::marketRequest.
     */
    interface Request { void send(String method, String path, JsonObject body, ApiCallback<JsonElement> callback); }

    static ApiClient api() { return ApiClient.getInstance(RuntimeEnvironment.getApplication()); }

    /** Waits for the app's ApiClient to answer; an error fails the test. */
    @SuppressWarnings("unchecked")
    static <T> T reply(Consumer<ApiCallback<T>> call) {
        // out holds the value, or "" when the success value is null so that the wait still ends,
        // or an AssertionError for an error.
        Object[] out = {null};
        call.accept(new ApiCallback<T>() {
            @Override public void onSuccess(T value) { out[0] = value == null ? "" : value; }
            @Override public void onError(ApiException error) { out[0] = new AssertionError(error.getMessage()); }
        });
        Ui.await(() -> out[0] != null);
        // Rethrown on the test thread, so an API error fails the test instead of being lost in the
        // callback.
        if (out[0] instanceof AssertionError) throw (AssertionError) out[0];
        return (T) out[0];
    }

    static JsonElement call(Request request, String method, String path, JsonObject body) {
        return reply((ApiCallback<JsonElement> cb) -> request.send(method, path, body, cb));
    }

    /**
     * Host.reset runs before each sign-in, so the session starts from the reset state.
     */
    static void login(String identity, String password) {
        Host.serve();
        Host.reset();
        reply((ApiCallback<LoginResponse> cb) -> api().login(identity, password, cb));
    }

    /** The owner bills Shopping Bags at Rs 10 as the till does (saved, then synced). */
    static List<SaleResponse> sell(String customerId, PaymentMethod method, int bills, int bags) {
        login(Ui.OWNER, Ui.OWNER_PASSWORD);
        List<String> references = new ArrayList<>();
        BigDecimal count = BigDecimal.valueOf(bags);
        for (int i = 0; i < bills; i++) {
            references.add(api().persistSale(new SaleRequest("branch-gulberg", customerId, List.of(new SaleItemRequest("prod-bag", count, "pcs", null)),
                    List.of(new SalePaymentRequest(method, count.multiply(BigDecimal.TEN), null)), BigDecimal.ZERO, null, null, null), "", false).reference);
        }
        // The empty body is intended: sync is called again until no sale is pending.
        while (reply((ApiCallback<ApiClient.SyncResult> cb) -> api().syncOfflineSales(cb)).pending > 0) { }
        List<SaleResponse> sales = new ArrayList<>();
        for (String reference : references) sales.add(api().offlineStore().snapshot().find(reference).sale);
        return sales;
    }

    /**
     * Returns the whole screen text, so callers can assert on more than the text they waited for.
     */
    static String until(Activity activity, String text) {
        Ui.await(() -> Ui.texts(activity).contains(text));
        return Ui.texts(activity);
    }

    static Activity home() {
        Activity home = Ui.signIn(Ui.CUSTOMER, Ui.CUSTOMER_PASSWORD);
        until(home, "Updated ");
        return home;
    }

    /**
     * A depth-first search that tests the view before its children. It returns the first match,
     * which can be the root, and null when nothing matches.
     */
    static View seek(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = seek(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Only shown views count, so a hidden view with the same description cannot be clicked. A
     * missing match throws a NullPointerException.
     */
    static void tap(Activity activity, String description) {
        seek(Ui.root(activity), v -> v.isShown() && description.equals(String.valueOf(v.getContentDescription()))).performClick();
        Ui.idle();
    }

    /** Clicks the button in the card showing the text. */
    static void inCard(View root, String text, String button) {
        // Climbs from the text until its parent contains the button, so the click lands in the
        // nearest enclosing card that has that button.
        View view = Ui.find(root, text);
        while (Ui.find((View) view.getParent(), button) == null) view = (View) view.getParent();
        Ui.find((View) view.getParent(), button).performClick();
        Ui.idle();
    }

    /**
     * Uses the first MaterialToolbar found and invokes every item with that title, as if the user
     * had selected it.
     */
    static void menu(Activity activity, String title) {
        Menu menu = ((MaterialToolbar) seek(Ui.root(activity), MaterialToolbar.class::isInstance)).getMenu();
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) ((MenuItemImpl) menu.getItem(i)).invoke();
        Ui.idle();
    }

    /**
     * Selects each bottom item whose title matches, using its item id.
     */
    static void tab(Activity activity, String title) {
        BottomNavigationView tabs = (BottomNavigationView) seek(Ui.root(activity), BottomNavigationView.class::isInstance);
        for (int i = 0; i < tabs.getMenu().size(); i++) if (title.contentEquals(tabs.getMenu().getItem(i).getTitle())) tabs.setSelectedItemId(tabs.getMenu().getItem(i).getItemId());
        Ui.idle();
    }

    static void fill(Activity activity, String hint, String text) {
        ((EditText) Ui.find(Ui.root(activity), hint)).setText(text);
    }

    /**
     * Waits until the latest dialog is showing, then returns its decor view so callers can search
     * inside it.
     */
    static View dialog() {
        Ui.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void confirm() {
        dialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    /** Answers the activity's image picker with a picture, as the gallery would. */
    static void pickImage(Activity activity) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://gallery/" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picture));
        Ui.idle();
    }

    @Test
    public void aNewCustomerSeesTheShopsKhataBillAndStatement() {
        // One credit bill of three bags is rung up for the customer record that the new
        // registration below should be linked to.
        SaleResponse bill = sell("cust-sana", PaymentMethod.CREDIT, 1, 3).get(0);
        api().logout();
        Activity register = Robolectric.buildActivity(CustomerRegisterActivity.class).setup().get();
        fill(register, "Full name", "Sana Bakery");
        fill(register, "Mobile number", "+92 321 9876543");
        fill(register, "Password (at least 8 characters)", "sana-pass-2026");
        fill(register, "Confirm password", "sana-pass-2026");
        Ui.click(register, "Create customer account");
        Intent[] next = {null};
        Ui.await(() -> (next[0] = shadowOf(register).getNextStartedActivity()) != null);
        Activity home = Ui.launch(next[0]);
        assertTrue(until(home, bill.getInvoiceNumber()).contains("Greenz Mart\nPurchases Rs 30\n›\nOutstanding khata\nRs 1,530\n"));
        tap(home, "Greenz Mart, Rs 30, View receipt");
        // The quantity shows three decimals: 3.000 × 10.00 = 30.00.
        assertTrue(until(home, "Total: Rs 30.00").contains("Shopping Bag\n3.000 × Rs 10.00 = Rs 30.00\n"));
        Ui.click(home, "Back to my purchases");
        until(home, "My shops");
        tap(home, "Greenz Mart, View statement");
        assertTrue(until(home, "Outstanding balance: Rs 1,530.00").contains("Khata sale " + bill.getInvoiceNumber()));
    }

    @Test
    public void historyPagesComparesMonthsAndShowsOneShop() {
        // 51 one-bag bills make sure history has more than one page of 50.
        sell("cust-ali", PaymentMethod.CASH, 51, 1);
        Activity home = home();
        Ui.click(home, "See all");
        // The current month in Asia/Karachi time; another zone could give a different month near a
        // month boundary.
        YearMonth month = YearMonth.now(ZoneId.of("Asia/Karachi"));
        String history = until(home, "Updated ");
        // Reads N from the "N receipts" line of the history text.
        int count = Integer.parseInt(history.replaceAll("(?s).*\n(\\d+) receipts\n.*", "$1"));
        assertTrue(history.contains(label(month)) && count > 50);
        Ui.click(home, "Next");
        // The second page lists count − 50 rows, counted by their "   ›" markers. For example, 53
        // receipts leave 3 rows.
        assertEquals(count - 50, until(home, "Updated ").split("   ›").length - 1);
        Ui.click(home, "Back");
        until(home, "My shops");
        Ui.click(home, "View this shop’s purchases");
        assertTrue(until(home, "Purchases from selected shop").contains("\n" + count + " receipts\n"));
        Ui.click(home, "›");
        String next = until(home, label(month.plusMonths(1)));
        // The next month has no receipts, so spending against the current month is −100.0%.
        assertTrue(next, next.contains("\n0 receipts\n") && next.contains("-100.0%\nLess spending than last month"));
    }

    static String label(YearMonth month) {
        return month.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + " " + month.getYear();
    }

    @Test
    public void aReceiptIsSavedByItsCodeOrByScanningTheAppsOwnQr() {
        // Two walk-in cash bills with no customer. The first is claimed by scanning its receipt QR
        // and the second by typing its claim token.
        SaleResponse scanned = sell(null, PaymentMethod.CASH, 1, 2).get(0);
        Activity queue = Robolectric.buildActivity(OfflineQueueActivity.class).setup().get();
        Ui.click(queue, "Open final digital receipt");
        // Takes the QR from the final receipt dialog as the BitmapDrawable of an ImageView.
        ImageView qr = (ImageView) seek(dialog(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable);
        SaleResponse typed = sell(null, PaymentMethod.CASH, 1, 1).get(0);

        Activity home = home();
        tap(home, "Save receipt");
        until(home, "Scan receipt QR");
        Ui.click(home, "Scan receipt QR");
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        // With the camera permission granted, ScanActivity does not launch a permission request in
        // onCreate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        // The frame goes straight to onPreviewFrame with no camera object. Decoding runs on the
        // scanner's own thread and finishes the activity through runOnUiThread, hence the wait on
        // isFinishing.
        scanner.onPreviewFrame(frame(((BitmapDrawable) qr.getDrawable()).getBitmap()), null);
        Ui.await(scanner::isFinishing);
        // Hands the scanner's result code and intent to the home screen, as if the scan activity
        // had returned.
        shadowOf(home).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        save(home, "Receipt saved: " + scanned.getInvoiceNumber());
        fill(home, "Receipt code or link", typed.getCustomerClaimToken());
        save(home, "Receipt saved: " + typed.getInvoiceNumber());
        fill(home, "Receipt code or link", "not a code");
        Ui.click(home, "Save receipt");
        // Text that is neither a code nor an accepted link is refused on the form.
        assertTrue(Ui.texts(home).contains("! Enter a valid Nova receipt code or registration link"));
        Ui.click(home, "Back to my purchases");
        assertTrue(until(home, typed.getInvoiceNumber()).contains(scanned.getInvoiceNumber()));
    }

    /**
     * Waits for the toast with the invoice number, then for the list to reload.
     */
    static void save(Activity home, String toast) {
        Ui.click(home, "Save receipt");
        Ui.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        until(home, "Updated ");
    }

    /** The 640×480 preview frame (NV21) in which the back camera sees the picture. */
    static byte[] frame(Bitmap picture) {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        int size = picture.getWidth();
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int px = (x - 80) * size / 480;
                frame[y * 640 + x] = (byte) (px >= 0 && px < size && (picture.getPixel(px, y * size / 480) & 0xff) < 128 ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void theMarketBasketGoesThroughCheckoutToOrders() {
        Activity home = home();
        tab(home, "Market");
        until(home, "🏪 Greenz Mart");
        inCard(Ui.root(home), "🏪 Greenz Mart", "Explore shop");
        until(home, "Almonds (loose)");
        // Each product is added through its card's Add button, with the quantity typed into the
        // dialog's field.
        for (String[] line : new String[][] {{"Cola 1.5L", "2"}, {"Almonds (loose)", "333"}}) {
            inCard(Ui.root(home), line[0], "Add");
            ((EditText) seek(dialog(), EditText.class::isInstance)).setText(line[1]);
            confirm();
        }
        // 2 × 180.00 + 17% = 421.20; 333 g × 3.20 = 1065.60 + 17% (181.152) = 1246.75
        assertTrue(Ui.texts(home).contains("Your basket • 2 • Rs 1667.95"));
        Ui.click(home, "Review basket & pay shop");
        assertTrue(until(home, "Self pickup checkout").contains("Rs 1667.95\nGreenz Mart\n03005550101\n"));
        fill(home, "Email for your bill", "ali.raza@mail.example");
        fill(home, "Transaction reference", "T");
        Ui.click(home, "Submit order for shop verification");
        // A one-character reference is refused before the order is sent.
        assertTrue(Ui.texts(home).contains("! Enter transaction reference"));
        fill(home, "Transaction reference", "TXN-55001234");
        Ui.click(home, "Choose payment receipt");
        pickImage(home);
        Ui.click(home, "Submit order for shop verification");
        // Cola shows as 2.000 and almonds as 333, each in the form the order list uses.
        String orders = until(home, "Cola 1.5L × 2.000\nAlmonds (loose) × 333\n");
        for (String shown : new String[] {"\npayment submitted\n", "\nRs 1667.95\n", "\nCola 1.5L × 2.000\n"}) assertTrue(orders, orders.contains(shown));
    }

    @Test
    public void ordersAndAlertsFollowTheShopAndViewBillOpensTheInvoice() {
        login(Ui.CUSTOMER, Ui.CUSTOMER_PASSWORD);
        // The customer places an order through the market API, with a data-URI payment proof and
        // one tea item.
        JsonObject order = call(api()::marketRequest, "POST", "shops/greenz-mart/orders", JsonParser.parseString("{branch_id: 'branch-gulberg',"
                + "customer_name: 'Ali Raza', customer_phone: '03001234567', customer_email: 'ali.raza@mail.example', payment_reference: 'TXN-7001',"
                + "payment_proof_data: 'data:image/png;base64,iVBORw0KGgo=', items: [{product_id: 'prod-tea', quantity: '1'}]}").getAsJsonObject()).getAsJsonObject();
        String number = order.get("order_number").getAsString();
        login(Ui.OWNER, Ui.OWNER_PASSWORD);
        // The owner verifies the order and then marks it ready, in that order.
        for (String step : new String[] {"/verify", "/ready"}) call(api()::businessRequest, "POST", "online-orders/" + order.get("id").getAsString() + step, new JsonObject());
        Activity home = home();
        tab(home, "Alerts");
        assertTrue(until(home, "Order " + number + " is ready for pickup").contains("Show pickup code "));
        tab(home, "Orders");
        // The total is 1 × 1,150.00 plus 17% = 1,345.50, and the pickup code must be six digits.
        assertTrue(until(home, "Pickup code: ").matches("(?s).*" + number + "\nready\nRs 1345.50\nBlack Tea 450g × 1.000\nPickup code: \\d{6}\n.*"));
        inCard(Ui.root(home), number, "View bill");
        assertTrue(until(home, "Total: Rs 1,345.50").contains("Black Tea 450g\n1.000 × Rs 1,150.00 = Rs 1,345.50"));
    }

    @Test
    public void shopUpdatesPageOpenMarkReadKeepPreferencesAndAlertThePhone() {
        Activity home = home();
        menu(home, "Shop updates");
        Activity updates = Ui.launch(shadowOf(home).getNextStartedActivity());
        String inbox = until(updates, "More updates");
        // Reads the unread count from the inbox header.
        int unread = Integer.parseInt(inbox.replaceAll("(?s).*\n(\\d+) unread updates.*", "$1"));
        // The first page holds 25 updates, and "More updates" leads to the next one.
        assertEquals(25, inbox.split("Explore collection →").length - 1);
        Ui.click(updates, "More updates");
        until(updates, "Previous");
        inCard(Ui.root(updates), "● NEW ARRIVAL", "Explore collection →");
        assertTrue(Host.texts(dialog()).contains("Prices as sent on "));
        // Opening the update marks it read on the server; the wait polls until the unread-only
        // list is one shorter.
        Ui.await(() -> call(api()::customerRequest, "GET", "shop-updates?unread_only=true", null).getAsJsonObject().getAsJsonArray("items").size() == unread - 1);
        confirm();
        until(updates, "\n" + (unread - 1) + " unread updates");

        Ui.click(updates, "Manage subscriptions & alerts");
        View preferences = dialog(), shop = Ui.find(preferences, "Greenz Mart");
        // Clicking the shop switches it off and then on again. After each click the test waits
        // until the control is enabled once more, then checks that the server holds the same
        // state.
        for (boolean on : new boolean[] {false, true}) {
            shop.performClick();
            Ui.await(shop::isEnabled);
            assertEquals(on, call(api()::customerRequest, "GET", "shop-updates/preferences", null).getAsJsonArray().get(0).getAsJsonObject().get("enabled").getAsBoolean());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Ui.find(preferences, "Enable phone alerts").performClick();
        NotificationManager notices = updates.getSystemService(NotificationManager.class);
        Ui.await(() -> shadowOf(notices).getAllNotifications().size() == 1);
        Notification alert = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Greenz Mart", alert.extras.getString(Notification.EXTRA_TITLE));
        // The alert names one update and counts the rest after the one already read. For example,
        // 10 unread, one read, leaves "+8 updates".
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" (+" + (unread - 2) + " updates)"));
    }

    @Test
    public void theProfileSavesAndTheShopSeesItOnThatCustomer() {
        Activity home = home();
        menu(home, "My profile");
        Activity profile = Ui.launch(shadowOf(home).getNextStartedActivity());
        until(profile, "Save profile");
        fill(profile, "Profile name", "Ali Raza (Model Town)");
        fill(profile, "Contact email", "ali.work@mail.example");
        Ui.click(profile, "Shops may send me offers and promotions");
        Ui.click(profile, "Choose photo");
        pickImage(profile);
        Ui.click(profile, "Save profile");
        until(profile, "Profile saved");
        login(Ui.OWNER, Ui.OWNER_PASSWORD);
        JsonObject seen = call(api()::businessRequest, "GET", "customers/cust-ali", null).getAsJsonObject().getAsJsonObject("customer_profile");
        assertEquals("Ali Raza (Model Town) ali.work@mail.example true", seen.get("profile_name").getAsString() + " "
                + seen.get("contact_email").getAsString() + " " + seen.get("promotions_allowed").getAsBoolean());
        // The picked image is a PNG, but the shop sees it as a JPEG data URI.
        assertTrue(seen.get("photo").getAsString().startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void switchesBetweenUrduAndEnglishAndSignsOut() {
        Ui.signIn(Ui.CUSTOMER, Ui.CUSTOMER_PASSWORD);
        ActivityController<CustomerActivity> screen = Robolectric.buildActivity(CustomerActivity.class).setup();
        // Each menu title is in the language currently shown, and the check text is the app title
        // in the other language.
        for (String[] step : new String[][] {{"Urdu / English", "نووا کسٹمر\n"}, {"اردو / English", "Nova Customer\n"}}) {
            menu(screen.get(), step[0]);
            // Android applies the language the app chose and recreates the screen.
            RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags());
            screen.recreate();
            until(screen.get(), step[1]);
        }
        // Signing out asks for confirmation, then starts LoginActivity and clears the session.
        menu(screen.get(), "Sign out");
        confirm();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(api().getSessionStore().isLoggedIn());
    }
}
