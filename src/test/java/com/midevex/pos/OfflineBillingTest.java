/*
 * Robolectric tests that drive the till through sign-in, product search, cart and checkout while
 * the server is switched between serving, refusing connections and answering 503, then check
 * offline sales, the saved-bill queue, its sync job and the alerts. openTill signs in and, for
 * offline runs, closes the server and refreshes so the till falls back to its saved catalogue.
 * sell builds on pick, and savedBills opens the queue screen from the till. The server mode is
 * shared by every step: a bill is saved only while it is down, and sync succeeds only after
 * outage("up"). serverBack restores that mode after each test.
 */
package com.midevex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Offline billing, saved bills and their sync, and online-order alerts, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBillingTest {
    /**
     * PHARMACY signs in to a shop whose checkout must refuse offline sales. TEA is spliced into
     * the stock regex, so it has to stay free of regex metacharacters.
     */
    private static final String PHARMACY = "cashier@mallroadpharmacy.example", TEA = "Black Tea 450g";

    @After
    public void serverBack() {
        // Tests end with the server down or answering 503, so this puts it back before the next
        // test signs in.
        outage("up");
    }

    @Test
    public void offlineTillTakesACashBillAndAnFbrShopRefuses() {
        Activity till = openTill(Ui.CASHIER, true);
        pick(till, "Cola 1.5L", 1);
        Ui.click(till, "View cart");
        Ui.click(till, "Checkout");
        assertTrue(Ui.texts(till).contains("Offline: cash only"));
        // Offline, the payment spinner offers exactly one method, matching the "cash only" notice.
        assertEquals(1, find(Ui.root(till), Spinner.class).getAdapter().getCount());
        Ui.click(till, "Complete sale");
        String shown = Ui.texts(till);
        assertTrue(shown.contains("Saved on this device\nPending sync · provisional receipt") && shown.contains("Cola 1.5L · 1 pcs = Rs 210.60"));

        // openTill brings the server up for sign-in and then takes it down again, so this second
        // till is offline too.
        Activity pharmacy = openTill(PHARMACY, true);
        pick(pharmacy, "Paracetamol 500mg (10)", 1);
        Ui.click(pharmacy, "View cart");
        Ui.click(pharmacy, "Checkout");
        assertTrue(Ui.texts(pharmacy).contains("FBR-enabled billing needs an online connection"));
        assertFalse(Ui.texts(pharmacy).contains("Complete sale"));
    }

    @Test
    public void savedBillSyncsOnceTheServerAnswersAndOpensItsReceipt() {
        Activity till = openTill(Ui.CASHIER, true);
        sell(till, "Cola 1.5L", 1);
        // The bill was saved while the server was down. It can sync only once the server serves
        // again.
        outage("up");
        Activity queue = savedBills(till);
        assertTrue(Ui.texts(queue).contains("1 pending · 0 need review") && Ui.texts(queue).contains("Pending sync"));
        Ui.click(queue, "Sync now");
        Ui.await(() -> Ui.texts(queue).contains("1 synced; 0 pending"));
        // Captures the six-digit invoice number printed above "Synced". The receipt dialog and the
        // share text must both repeat it.
        Matcher invoice = Pattern.compile("(INV-\\d{6})\nSynced").matcher(Ui.texts(queue));
        assertTrue(invoice.find());

        Ui.click(queue, "Open final digital receipt");
        Ui.await(() -> ShadowDialog.getLatestDialog() != null);
        View receipt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Host.texts(receipt).contains(invoice.group(1)));
        // The cast fails unless the receipt image is a BitmapDrawable, and the bitmap must
        // actually be set.
        assertNotNull(((BitmapDrawable) find(receipt, ImageView.class).getDrawable()).getBitmap());

        Ui.click(queue, "Share receipt summary");
        // Sharing starts a chooser, so the real share intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(queue).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Invoice: " + invoice.group(1) + "\nGreenz Mart"));
    }

    @Test
    public void syncJobSendsSavedBillsAndTheTillAnnouncesReconnection() {
        Activity till = openTill(Ui.CASHIER, true);
        // Granted before the job runs, so the job's notification is posted and the exact notices()
        // text can be asserted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Marking the network unvalidated makes the till see the device as offline, in addition to
        // the server being down.
        network(till, false);
        sell(till, "Cola 1.5L", 1);
        Ui.click(till, "New sale");
        Ui.await(() -> Ui.texts(till).contains("· 1 unsynced"));
        outage("up");
        // Saving a bill offline must have left the sync job scheduled under id 4301.
        assertNotNull(till.getSystemService(JobScheduler.class).getPendingJob(4301));
        OfflineSyncJob job = Robolectric.setupService(OfflineSyncJob.class);
        // Returning true means the job keeps working asynchronously. The test then waits for
        // jobFinished instead of assuming the work is done.
        assertTrue(job.onStartJob(null));
        ShadowJobService finished = Shadow.extract(job);
        Ui.await(finished::getIsJobFinished);
        assertFalse(finished.getIsRescheduleNeeded());
        assertEquals("Saved bills synced: 1 saved bill(s) confirmed by the server.\n", notices());

        // Validating the network fires the registered callbacks. The till then reports it is back
        // online, posts a notice and clears the unsynced count because the job already sent the
        // bill.
        network(till, true);
        Ui.await(() -> Ui.texts(till).contains("Online · up to date"));
        assertTrue(notices().contains("Back online: Checking live stock, online orders and saved bills…\n"));
        assertFalse(Ui.texts(till).contains("unsynced"));
    }

    @Test
    public void newOnlineOrdersRaiseTheSnackbarTitleAndNotification() {
        Activity till = openTill(PHARMACY, false);
        // Without POST_NOTIFICATIONS the alert job still finishes without asking for a retry, but
        // it posts nothing.
        assertTrue(runAlerts());
        assertEquals("", notices());

        MaterialToolbar toolbar = till.findViewById(R.id.toolbar);
        // The toolbar action asks for POST_NOTIFICATIONS, and Robolectric records that request for
        // the next assertions.
        toolbar.getMenu().performIdentifierAction(R.id.action_enable_notifications, 0);
        var asked = shadowOf(till).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // An app-level grant lets the second job run post its alert. The activity does not hear of
        // the grant until onRequestPermissionsResult is called below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(runAlerts());
        assertEquals("New online order: 1 order(s) waiting. Open Online Orders to verify payment and prepare pickup.\n", notices());

        // The banner and the counted menu title are awaited only after the activity receives the
        // grant result.
        till.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Ui.await(() -> Ui.texts(till).contains("1 online order(s) waiting for payment review"));
        assertEquals("Online orders (1)", String.valueOf(toolbar.getMenu().findItem(R.id.action_online_orders).getTitle()));
        Ui.click(till, "View");
        Ui.await(() -> Ui.texts(till).contains("ORD-000001\nSana Iqbal • 03214567890"));
    }

    @Test
    public void offlineLeaseHoldsEightHoursWithinTokenLifeAndClockSlack() {
        long now = System.currentTimeMillis(), minute = 60_000, hour = 60 * minute;
        // The first argument may be at most 8 hours old. It is accepted at exactly now − 8 h and
        // rejected 1 ms earlier, and 0 is rejected. The expiry must lie strictly after now, and a
        // first argument up to 5 minutes in the future is tolerated, but not 1 ms more.
        assertTrue(OfflineLease.valid(now - 8 * hour, now + hour, now));
        assertFalse(OfflineLease.valid(now - 8 * hour - 1, now + hour, now));
        assertFalse(OfflineLease.valid(0, now + hour, now));
        assertFalse(OfflineLease.valid(now - hour, now, now));
        assertTrue(OfflineLease.valid(now + 5 * minute, now + hour, now));
        assertFalse(OfflineLease.valid(now + 5 * minute + 1, now + hour, now));

        ApiClient api = ApiClient.getInstance(openTill(Ui.CASHIER, false));
        // The signed-in access token expires about 12 hours after now, allowing 5 minutes of
        // drift.
        assertTrue(Math.abs(OfflineStore.tokenExpiry(api.getSessionStore().getAccessToken()) - now - 12 * hour) < 5 * minute);
    }

    @Test
    public void unsyncedBillsReserveStockAndARefusedBillGoesToReviewUntilRetried() throws IOException {
        Activity till = openTill(Ui.CASHIER, true);
        ApiClient api = ApiClient.getInstance(till);
        int stock = stock(till, TEA);
        sell(till, TEA, 1);
        Ui.click(till, "New sale");
        // Unsynced bills reserve stock. With a shown stock of 10, the grid reads 9 after the first
        // saved bill.
        Ui.await(() -> stock(till, TEA) == stock - 1);
        // The second bill takes what is left (stock − 1), so the saved bills together reserve the
        // whole stock.
        sell(till, TEA, stock - 1);
        Cart more = new Cart();
        more.add(api.cachedCatalogue().getProducts().stream().filter(p -> p.getId().equals("prod-tea")).findFirst().get());
        // One more tea on top of a fully reserved stock must be refused locally before anything is
        // saved.
        Exception refused = assertThrows(IllegalStateException.class, () -> api.persistSale(SaleRequest.cash("branch-gulberg", null, more), "", true));
        assertEquals("Saved stock is insufficient. Refresh online before selling more.", refused.getMessage());

        outage("up");
        // The server stock drops by one. With a stock of 10 it has 9: the first bill (1) fits and
        // leaves 8, and the second, needing 9, is refused as "8.000 pcs left". The reason string
        // below encodes this.
        otherTillSellsOneTea();
        Activity queue = savedBills(till);
        Ui.click(queue, "Sync now");
        Ui.await(() -> Ui.texts(queue).contains("1 synced; 0 pending"));
        String reason = "Not enough stock for " + TEA + ": " + (stock - 2) + ".000 pcs left, the bill needs " + (stock - 1) + ".000 pcs";
        assertTrue(Ui.texts(queue).contains("0 pending · 1 need review") && Ui.texts(queue).contains("Needs review\n" + reason));
        // Retrying while the server is down puts the bill back to pending and clears its review
        // reason.
        outage("down");
        Ui.click(queue, "Retry unchanged bill");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.await(() -> Ui.texts(queue).contains("0 synced; 1 pending"));
        assertFalse(Ui.texts(queue).contains(reason));
        outage("up");
        Ui.click(queue, "Sync now");
        // Nothing changed on the server, so the retried bill is refused again with the same
        // reason.
        Ui.await(() -> Ui.texts(queue).contains("Needs review\n" + reason));

        OfflineLedger ledger = api.offlineStore().snapshot();
        OfflineLedger.Entry review = ledger.entries.get(1);
        // The bill under review still reserves its stock − 1 teas.
        assertEquals(0, ledger.reserved("prod-tea").compareTo(BigDecimal.valueOf(stock - 1)));
        // Marking the entry synced and then retrying it leaves it synced: retry does not pull a
        // synced entry back.
        ledger.synced(review.reference, null);
        ledger.retry(review.reference);
        assertEquals("synced", review.status);
    }

    @Test
    public void serverErrorKeepsBillsPendingAndRejectedSessionSignsOut() {
        Activity till = openTill(Ui.CASHIER, true);
        sell(till, "Cola 1.5L", 1);
        Ui.click(till, "New sale");
        // A 503 answer must leave the bill pending instead of sending it to review.
        outage("503");
        ((BottomNavigationView) till.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_more);
        tap(till, "Saved bills & sync");
        Activity queue = Ui.launch(shadowOf(till).getNextStartedActivity());
        Ui.click(queue, "Sync now");
        Ui.await(() -> Ui.texts(queue).contains("0 synced; 1 pending"));
        assertTrue(Ui.texts(queue).contains("Pending sync"));

        outage("up");
        ApiClient api = ApiClient.getInstance(till);
        OfflineStore store = api.offlineStore();
        String token = api.getSessionStore().getAccessToken();
        // Keeps the token's text up to its last dot and replaces what follows, so the app still
        // holds a token that the server rejects.
        till.getSharedPreferences("greenz_pos_native_session", 0).edit()
                .putString("access_token", token.substring(0, token.lastIndexOf('.') + 1) + "revoked").commit();
        Ui.click(queue, "Sync now");
        Ui.await(queue::isFinishing);
        // The rejected session closes the queue and opens the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(queue).getNextStartedActivity().getComponent().getClassName());
        assertFalse(api.getSessionStore().isLoggedIn());
        // Signing out keeps the unsent bill pending and drops the data cached under the old token.
        assertEquals("pending", store.snapshot().entries.get(0).status);
        assertNull(store.cached(token));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The stand-in closes its port ("down"), answers 503 ("503") or serves again ("up"). */
    private static void outage(String mode) {
        // The server object is reached only through this system property and reflection. Without
        // the property the call does nothing, and reflective failures are rethrown unchecked.
        Object server = System.getProperties().get("pos.server");
        try {
            if (server != null) server.getClass().getMethod("outage", String.class).invoke(server, mode);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs a cashier in; offline: then the server stops answering and a refresh falls back to the saved catalogue. */
    private static Activity openTill(String identity, boolean offline) {
        outage("up");
        Activity till = Ui.signIn(identity, Ui.CASHIER_PASSWORD);
        // Waits for a non-empty product grid and the "Online ·" status, so sign-in has loaded the
        // catalogue before any outage.
        Ui.await(() -> ((RecyclerView) till.findViewById(R.id.recycler_products)).getAdapter().getItemCount() > 0 && Ui.texts(till).contains("Online ·"));
        if (!offline) return till;
        outage("down");
        // A refresh attempted while the port is closed is what switches the till to its saved
        // data.
        till.findViewById(R.id.action_sync).performClick();
        Ui.await(() -> Ui.texts(till).contains("Offline · saved"));
        return till;
    }

    private static Activity savedBills(Activity till) {
        Ui.click(till, "Saved bills & sync");
        return Ui.launch(shadowOf(till).getNextStartedActivity());
    }

    /** Finds a product through the search box, taps its card and returns what the grid showed. */
    private static String pick(Activity till, String name, int times) {
        // Searches by the first four characters, so "Cola 1.5L" types "Cola". The grid text is
        // read before the taps, so times = 0 just reads it.
        Ui.type(till, R.id.edit_search, name.substring(0, 4));
        Ui.idle();
        String shown = Ui.texts(till);
        for (int i = 0; i < times; i++) tap(till, name);
        // Clears the search so later lookups see the whole grid.
        Ui.type(till, R.id.edit_search, "");
        Ui.idle();
        return shown;
    }

    private static void sell(Activity till, String name, int quantity) {
        pick(till, name, quantity);
        Ui.click(till, "View cart");
        Ui.click(till, "Checkout");
        Ui.click(till, "Complete sale");
        assertTrue(Ui.texts(till).contains("Pending sync · provisional receipt"));
        // Sales are saved only offline here, so each one must end on the provisional receipt.
        Ui.reloaded(till);
    }

    private static int stock(Activity till, String name) {
        // Matches the name, two more lines, then "Stock: n" on the product card. The name goes
        // into the pattern unescaped.
        Matcher shown = Pattern.compile(name + "\n.*\n.*\nStock: (\\d+)").matcher(pick(till, name, 0));
        assertTrue(shown.find());
        return Integer.parseInt(shown.group(1));
    }

    /** Clicks the nearest view around the text that handles clicks (a card, a tile). */
    private static void tap(Activity activity, String text) {
        View view = Ui.find(Ui.root(activity), text);
        assertNotNull("No \"" + text + "\" in:\n" + Ui.texts(activity), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        Ui.idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, in child order. A subtree that is not VISIBLE is skipped whole. The first
        // match wins, and null means none was found.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the MerchantAlerts job once; true when it finished without asking for a retry. */
    private static boolean runAlerts() {
        JobService job = Robolectric.setupService(MerchantAlerts.class);
        // The job's own result is not checked. Success is judged by jobFinished without a
        // reschedule request.
        job.onStartJob(null);
        ShadowJobService shadow = Shadow.extract(job);
        Ui.await(shadow::getIsJobFinished);
        return !shadow.getIsRescheduleNeeded();
    }

    /** The posted notifications as "title: text" lines. */
    private static String notices() {
        StringBuilder out = new StringBuilder();
        // Returns an empty string when nothing has been posted. Each notification adds one line.
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    /** The device's network becomes (un)validated and the registered callbacks hear of it. */
    private static void network(Activity activity, boolean validated) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        // Iterates over a copy so that callbacks registering or unregistering during the call do
        // not disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
        Ui.idle();
    }

    /** Another till of the shop, signed in as the owner, sells one tea. */
    private static void otherTillSellsOneTea() throws IOException {
        String base = System.getProperty("pos.api");
        // Signs in over plain HTTP as the owner and uses the returned access_token for the sale.
        String login = post(base + "auth/login", null, "{\"identity\":\"" + Ui.OWNER + "\",\"password\":\"" + Ui.OWNER_PASSWORD + "\"}");
        // A fresh random client_reference makes the server take this as a new sale.
        post(base + "business/sales", JsonParser.parseString(login).getAsJsonObject().get("access_token").getAsString(),
                "{\"branch_id\":\"branch-gulberg\",\"client_reference\":\"" + UUID.randomUUID() + "\",\"items\":[{\"product_id\":\"prod-tea\","
                        + "\"quantity\":\"1\"}],\"payments\":[{\"method\":\"cash\",\"amount\":\"1345.50\"}]}");
    }

    private static String post(String url, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // For an error status HttpURLConnection throws an IOException here instead of returning
        // the body.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
