/*
 * Screen listing this device's saved bills, newest first, with their sync state, and controls to
 * sync now, retry bills under review, share a text summary, or open the final digital receipt with
 * a QR code. draw rebuilds the whole list from a fresh store snapshot. The busy flag blocks both
 * redraws and a second sync while a sync request is running. The refresh runnable redraws every 15
 * seconds between onStart and onStop. A receipt token is requested from the API once per bill and
 * then cached in the store for later opens.
 */
package com.midevex.pos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OfflineQueueActivity extends AppCompatActivity {
    private ApiClient api;
    private OfflineStore store;
    private LinearLayout content;
    private TextView status;
    private ScrollView scroll;
    /**
     * busy is true while a sync request is running; active is true between onStart and onStop and
     * gates the periodic refresh.
     */
    private boolean busy, active;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 15 seconds while active, keeping the current scroll position on each
     * redraw.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            draw(true);
            handler.postDelayed(this, 15000L);
        }
    };
    /**
     * Passes both the English and the Urdu wording to NativeCustomerUi, which picks the text to
     * show.
     */
    private String tr(String en, String ur) {
        return NativeCustomerUi.tr(this, en, ur);
    }
    private void text(LinearLayout parent, String value, int sp) {
        NativeCustomerUi.text(this, parent, value, sp);
    }
    private void button(LinearLayout parent, String label, Runnable action) {
        NativeCustomerUi.button(this, parent, label, action);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        api = ApiClient.getInstance(this);
        User user = api.getSessionStore().getUser();
        // Without a signed-in user tied to a business, the screen closes before any UI is built.
        if (user == null || user.getBusinessId() == null) { finish(); return; }
        store = api.offlineStore();
        LinearLayout root = NativeCustomerUi.column(this);
        NativeCustomerUi.insets(root);
        root.setBackgroundColor(getColor(R.color.greenz_background));
        setContentView(root);
        MaterialToolbar bar = new MaterialToolbar(this);
        bar.setTitle(tr("Saved bills & sync", "محفوظ بل اور سنک"));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeCustomerUi.dp(this, 60)));
        bar.getMenu().add(tr("Back to shop", "دکان پر واپس")).setOnMenuItemClickListener(i -> { finish(); return true; });
        status = NativeCustomerUi.text(this, root, "", 14);
        // The polite live region makes screen readers announce status changes such as sync
        // results.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        scroll = new ScrollView(this);
        // A height of 0 with weight 1 makes the list fill the space left below the toolbar and
        // status line.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content = NativeCustomerUi.column(this);
        int pad = NativeCustomerUi.dp(this, 16);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        draw(false);
    }

    @Override protected void onStart() {
        super.onStart();
        active = true;
        // The first refresh waits 15 seconds because onCreate has already drawn the list.
        handler.postDelayed(refresh, 15000L);
    }

    @Override protected void onStop() {
        active = false;
        // Removing the callback stops redraws while the screen is not visible.
        handler.removeCallbacks(refresh);
        super.onStop();
    }

    private void draw(boolean keepScroll) {
        // Redraws are skipped while a sync is busy; the sync callbacks clear busy, and the success
        // callback then redraws.
        if (isDestroyed() || isFinishing() || busy) return;
        // The scroll offset is read before the views are cleared so a refresh can restore it.
        int y = scroll.getScrollY();
        content.removeAllViews();
        try {
            OfflineLedger ledger = store.snapshot();
            // Outstanding minus pending gives the bills under review; 5 outstanding with 3 pending
            // shows "3 pending · 2 need review".
            text(content, ledger.pending() + " " + tr("pending", "غیر سنک شدہ")
                + " · " + (ledger.outstanding() - ledger.pending()) + " " + tr("need review", "جائزہ درکار"), 22);
            text(content, tr("Pending bills are provisional, not server/FBR invoices. Do not uninstall or clear app storage before all collected bills sync. Saved stock cannot include other devices' offline sales.", "غیر سنک شدہ بل عارضی ہیں، سرور یا ایف بی آر کے بل نہیں۔ تمام بل سنک ہونے تک ایپ یا اس کا ڈیٹا حذف نہ کریں۔ محفوظ اسٹاک میں دوسرے ڈیوائسز کی آف لائن فروخت شامل نہیں۔"), 15);
            button(content, tr("Sync now", "اب سنک کریں"), this::sync);
            // Working on a copy means reversing it for newest-first display leaves the ledger's
            // order untouched.
            List<OfflineLedger.Entry> rows = new ArrayList<>(ledger.entries);
            Collections.reverse(rows);
            if (rows.isEmpty())
                text(content, tr("No saved bills on this account/device.", "اس اکاؤنٹ اور ڈیوائس پر کوئی محفوظ بل نہیں۔"), 17);
            for (OfflineLedger.Entry entry : rows) {
                LinearLayout card = NativeCustomerUi.card(this, content);
                // Unsynced bills show "LOCAL-" plus the last 8 characters of the reference; a
                // shorter reference is shown whole because of the Math.max floor.
                text(card, entry.sale == null
                    ? "LOCAL-" + entry.reference.substring(Math.max(0, entry.reference.length() - 8))
                    : entry.sale.getInvoiceNumber(), 21);
                text(card, "synced".equals(entry.status) ? tr("Synced", "سنک ہو گیا")
                    : "review".equals(entry.status) ? tr("Needs review", "جائزہ درکار")
                    : tr("Pending sync", "سنک باقی ہے"), 17);
                if (!entry.error.isEmpty()) text(card, entry.error, 15);
                text(card, entry.receipt, 15);
                button(card, tr("Share receipt summary", "رسید کا خلاصہ شیئر کریں"), () -> share(entry));
                // The final receipt is only offered once the server sale is known.
                if ("synced".equals(entry.status) && entry.sale != null)
                    button(card, tr("Open final digital receipt", "حتمی ڈیجیٹل رسید کھولیں"), () -> receipt(entry.reference));
                if ("review".equals(entry.status))
                    button(card, tr("Retry unchanged bill", "وہی بل دوبارہ بھیجیں"), () -> new MaterialAlertDialogBuilder(this)
                        .setMessage(tr("Resolve the server stock/price/access issue first. This retries the original bill; it does not change the amount collected or delete it.", "پہلے سرور کے اسٹاک، قیمت یا رسائی کا مسئلہ حل کریں۔ اسی اصل بل کی دوبارہ کوشش ہوگی، وصول شدہ رقم تبدیل یا حذف نہیں ہوگی۔"))
                        .setNegativeButton(tr("Cancel", "منسوخ"), null)
                        .setPositiveButton(tr("Retry", "دوبارہ کوشش"), (d, w) -> { store.retry(entry.reference); OfflineSyncJob.schedule(this); sync(); })
                        .show());
            }
            // Posting defers the scroll until the new views have been laid out; a fresh draw goes
            // to the top.
            scroll.post(() -> scroll.scrollTo(0, keepScroll ? y : 0));
        } catch (RuntimeException e) { status.setText(e.getMessage()); }
    }

    /**
     * The busy guard stops overlapping sync requests from repeated taps.
     */
    private void sync() {
        if (busy) return;
        busy = true;
        status.setText(tr("Syncing…", "سنک ہو رہا ہے…"));
        // A background sync job is scheduled alongside the foreground call.
        OfflineSyncJob.schedule(this);
        api.syncOfflineSales(new ApiCallback<ApiClient.SyncResult>() {
            @Override public void onSuccess(ApiClient.SyncResult value) {
                if (isDestroyed() || isFinishing()) return;
                busy = false;
                status.setText(value.synced + " " + tr("synced; ", "سنک ہوئے؛ ") + value.pending + " " + tr("pending", "باقی"));
                draw(true);
            }
            @Override public void onError(ApiException error) {
                if (isDestroyed() || isFinishing()) return;
                busy = false;
                status.setText(error.getMessage());
                // On 401 the app goes to login in a new, cleared task, so this screen cannot be
                // reached by going back.
                if (error.getStatusCode() == 401) {
                    startActivity(new Intent(OfflineQueueActivity.this, LoginActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }
            }
        });
    }

    /**
     * Bills with no server sale are labelled provisional; synced ones carry the server invoice
     * number.
     */
    private String summary(OfflineLedger.Entry entry) {
        return (entry.sale == null ? tr("PROVISIONAL · pending sync, not a server/FBR invoice", "عارضی، سنک باقی ہے، سرور یا ایف بی آر کا بل نہیں") : tr("Invoice: ", "بل: ") + entry.sale.getInvoiceNumber())
            + "\n" + entry.receipt;
    }
    private void share(OfflineLedger.Entry entry) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, summary(entry)), tr("Share receipt", "رسید شیئر کریں")));
    }
    private void receipt(String localReference) {
        // A fresh snapshot is read so that a token cached by an earlier open is seen.
        OfflineLedger.Entry entry = store.snapshot().find(localReference);
        if (entry == null || entry.sale == null) return;
        // A cached token reuses the existing receipt instead of asking the API to create another.
        if (!entry.receiptToken.isEmpty()) { showReceipt(entry); return; }
        status.setText(tr("Preparing final receipt…", "حتمی رسید بن رہی ہے…"));
        api.createDigitalReceipt(entry.sale.getId(), "", "share", new ApiCallback<DigitalReceiptResponse>() {
            @Override public void onSuccess(DigitalReceiptResponse value) {
                // The token is stored before the lifecycle check, so it stays cached even if the
                // screen has closed.
                store.receiptToken(localReference, value.getToken());
                if (isDestroyed() || isFinishing()) return;
                showReceipt(store.snapshot().find(localReference));
            }
            @Override public void onError(ApiException error) { if (!isDestroyed() && !isFinishing()) status.setText(error.getMessage()); }
        });
    }
    private void showReceipt(OfflineLedger.Entry entry) {
        // Trailing slashes are stripped so the receipt path joins the base with exactly one slash.
        String base = "https://pos.shop.example/api/".replaceAll("/+$", "");
        String url = base + "/public/receipts/" + entry.receiptToken + "/view";
        LinearLayout panel = NativeCustomerUi.column(this);
        text(panel, entry.sale.getInvoiceNumber(), 22);
        text(panel, url, 14);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        String claim = entry.sale.getCustomerClaimToken();
        // With a claim token, the QR points to the customer claim page on the base with "/api"
        // removed; without one, it points to the receipt view URL.
        String customer = claim.isEmpty() ? url
            : base.replaceAll("/api$", "") + "/customer?claim=" + claim;
        // QR height is 220 dp or a third of the screen height, whichever is smaller.
        int qrDp = Math.min(220,
            getResources().getConfiguration().screenHeightDp / 3);
        image.setImageBitmap(PosActivity.qrCode(customer, 540));
        panel.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeCustomerUi.dp(this, qrDp)));
        text(panel, claim.isEmpty()
            ? tr("Scan for digital receipt", "ڈیجیٹل رسید کے لیے اسکین کریں")
            : tr("Customer: scan to register/sign in and save this purchase", "گاہک رجسٹریشن یا لاگ اِن کر کے خریداری محفوظ کرنے کے لیے اسکین کریں"), 15);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.addView(panel);
        status.setText(tr("Final receipt ready", "حتمی رسید تیار ہے"));
        // Sharing from this dialog adds the receipt URL, and the claim link when one exists, to
        // the summary text.
        new MaterialAlertDialogBuilder(this).setView(scrollView)
            .setNegativeButton(tr("Close", "بند کریں"), null)
            .setPositiveButton(tr("Share final receipt", "حتمی رسید شیئر کریں"), (d, w) ->
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, summary(entry) + "\n" + url
                        + (claim.isEmpty() ? "" : "\nSave purchase: " + customer)),
                    tr("Share receipt", "رسید شیئر کریں")))).show();
    }
}
