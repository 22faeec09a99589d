/*
 * Builds the non-sale screens of the point-of-sale activity in code: one scrolling page placed
 * between the app bar and the bottom navigation, plus forms shown in the host's workflow panel.
 * select() switches between the billing views and this page and draws the stock, customers or More
 * screens, and the More menu's tiles open the remaining pages. Pages load through get(), which
 * drops any answer that arrives after a later select() or title() has bumped the shared generation
 * counter. Forms write through save(), which reloads host data and redraws the calling page on
 * success. Role permissions passed to setAccess() decide which tabs, tiles and buttons appear, and
 * one photo picker turns a chosen image into a scaled JPEG data URL for whichever form asked for
 * it.
 */
package com.midevex.pos;

import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

final class NativeWorkspace {
    /**
     * Provides resources, the workflow panel, the number pad and error display, and is the context
     * for the views built here.
     */
    private final PosActivity host;
    private final ApiClient api;
    /**
     * Registered once in the constructor, because activity result launchers must be registered
     * before the activity starts; the product form and the shop photo form both reuse it.
     */
    private final ActivityResultLauncher<String> photoPicker;
    /**
     * Receiver for the next picked image. It is set just before each launch and cleared after any
     * picked image, whether it decoded or not; a cancelled pick returns early and leaves it set
     * until the next launch replaces it.
     */
    private Consumer<String> photoReady;
    /**
     * Created once and kept in the activity's layout; it is shown or hidden by select() and never
     * rebuilt.
     */
    private final ScrollView page;
    /**
     * Single column inside page; title() empties it, so each screen starts from an empty column.
     */
    private final LinearLayout content;
    /**
     * Null until setAccess() runs; while it is null, can() denies every permission.
     */
    private BusinessAccess access;
    /**
     * Tab id last passed to select(); setAccess() uses it to detect that the shown tab has just
     * been hidden.
     */
    private int selectedPage = R.id.nav_sale;
    /**
     * Incremented by select() and title(). get() records the value when a request starts and
     * ignores the answer if the value has changed since, so a slow load cannot draw over a newer
     * screen.
     */
    private int generation;
    /**
     * Non-null only while refreshVisible() reloads the page, until its first get() takes it.
     */
    private Integer refreshScroll;
    /**
     * Title text of the page now in content, in the current language; refreshVisible() compares it
     * with the same tr() strings to decide which page to reload.
     */
    private String visiblePage = "";
    /**
     * Holder for the number pad inside the current form; form() resets it so the next numeric
     * field creates a new holder in the new panel.
     */
    private LinearLayout keypad;
    /**
     * Field that the number pad was last bound to.
     */
    private EditText activeNumber;
    /**
     * Tiles added to the More grid so far; tile() uses it to start new rows, and more() uses zero
     * to show the no-access message.
     */
    private int menuCount;
    /**
     * Row that receives the next tile until the row is full.
     */
    private LinearLayout menuRow;

    NativeWorkspace(PosActivity host, ApiClient api) {
        this.host = host;
        this.api = api;
        // The result arrives on the main thread after the system picker closes, carrying the
        // content URI of the chosen file.
        photoPicker = host.registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    // A null uri means the user backed out of the picker without choosing.
                    if (uri == null || photoReady == null) return;
                    // A stream can be read only once, so one stream is used just to measure the
                    // image and the other to decode it.
                    try (var in = host.getContentResolver().openInputStream(uri);
                         var bounds = host.getContentResolver().openInputStream(uri)) {
                        var options = new android.graphics.BitmapFactory.Options();
                        // Decode a reduced image first to limit memory use on large photos: the
                        // largest power-of-two step that keeps the long side at 768 or more.
                        options.inJustDecodeBounds = true;
                        android.graphics.BitmapFactory.decodeStream(bounds, null, options);
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 1;
                        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 768) options.inSampleSize *= 2;
                        var decoded = android.graphics.BitmapFactory.decodeStream(in, null, options);
                        // decodeStream returns null for data it cannot read; throwing sends that
                        // case to the same toast as I/O failures.
                        if (decoded == null) throw new IllegalArgumentException();
                        // The ratio is capped at 1, so images are only shrunk: the 1000×750 decode
                        // becomes 768×576, while a 500×400 image keeps its size.
                        float ratio = Math.min(1f, 768f / Math.max(decoded.getWidth(), decoded.getHeight()));
                        var scaled = android.graphics.Bitmap.createScaledBitmap(decoded,
                                Math.max(1, Math.round(decoded.getWidth() * ratio)),
                                Math.max(1, Math.round(decoded.getHeight() * ratio)), true);
                        var bytes = new java.io.ByteArrayOutputStream();
                        // Quality 75 JPEG keeps the Base64 payload small enough to send inside a
                        // JSON body.
                        scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 75, bytes);
                        // The data: prefix gives the string the same form that productForm()
                        // recognises with startsWith("data:") and that orderDetail() decodes after
                        // the first comma.
                        photoReady.accept("data:image/jpeg;base64," + android.util.Base64.encodeToString(
                                bytes.toByteArray(), android.util.Base64.NO_WRAP));
                    } catch (Exception error) {
                        // Any failure in opening, decoding or encoding ends here, and the form
                        // keeps its earlier picture.
                        Toast.makeText(host, tr("Cannot read this image", "تصویر نہیں کھل رہی"), Toast.LENGTH_LONG).show();
                    } finally { photoReady = null; }
                });
        page = new ScrollView(host);
        page.setBackgroundColor(Color.rgb(243, 248, 246));
        content = column();
        content.setPadding(dp(16), dp(8), dp(16), dp(16));
        page.addView(content);
        // The page is attached to the same ConstraintLayout that holds the app bar, so the app
        // bar's parent must be that type or the cast fails.
        var root = (ConstraintLayout) host.findViewById(R.id.app_bar).getParent();
        // A generated id is set before adding, since ConstraintLayout resolves constraints through
        // view ids.
        page.setId(View.generateViewId());
        // Width and height 0 mean match constraints, so the page fills exactly the space between
        // the app bar and the bottom navigation.
        var params = new ConstraintLayout.LayoutParams(0, 0);
        params.topToBottom = R.id.app_bar;
        params.bottomToTop = R.id.bottom_navigation;
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        root.addView(page, params);
        // Hidden at start; select() shows it when a tab other than sale is chosen.
        page.setVisibility(View.GONE);
    }

    /**
     * Stores the role permissions and shows only the tabs the role may use; the More tab is never
     * hidden here.
     */
    void setAccess(BusinessAccess value) {
        access = value;
        var navigation = (BottomNavigationView) host.findViewById(R.id.bottom_navigation);
        navigation.getMenu().findItem(R.id.nav_sale).setVisible(can("pos.sell"));
        navigation.getMenu().findItem(R.id.nav_stock).setVisible(can("inventory.view"));
        navigation.getMenu().findItem(R.id.nav_customers).setVisible(can("customers.view"));
        var selected = navigation.getMenu().findItem(selectedPage);
        // If the tab on screen has just been hidden, the navigation and the page move to More so
        // the user is not left on a screen they cannot use.
        if (selected != null && !selected.isVisible()) {
            navigation.setSelectedItemId(R.id.nav_more);
            select(R.id.nav_more);
        }
    }

    private boolean can(String permission) {
        // The business_owner role passes every check whatever its listed permissions; a null
        // access denies all.
        return access != null && (access.can(permission) || "business_owner".equals(access.getRole()));
    }

    /**
     * Shows either the billing views or the workspace page for a tab id and draws the page for the
     * stock, customers and More tabs.
     */
    void select(int tab) {
        selectedPage = tab;
        // Bumping the generation discards loads still pending from the previous tab.
        generation++;
        var billing = tab == R.id.nav_sale;
        var billingBody = host.findViewById(R.id.landscape_body);
        // Some layouts wrap the billing views in one landscape body; others keep the content and
        // cart dock apart, so both must be hidden or shown.
        if (billingBody == null) {
            // Without the landscape body, the cart dock is toggled separately.
            billingBody = host.findViewById(R.id.layout_pos_content);
            host.findViewById(R.id.card_cart_dock).setVisibility(billing ? View.VISIBLE : View.GONE);
        }
        billingBody.setVisibility(billing ? View.VISIBLE : View.GONE);
        page.setVisibility(billing ? View.GONE : View.VISIBLE);
        // The sale tab draws nothing here because its views already exist in the activity layout.
        if (tab == R.id.nav_stock) stock();
        else if (tab == R.id.nav_customers) customers();
        else if (tab == R.id.nav_more) more();
        // The entry animation runs on whichever of the two views has just become visible.
        NativeMotion.enter(billing ? billingBody : page);
    }

    /**
     * Opens the online orders page only for a role that can sell or manage settings; other roles
     * get no response.
     */
    void openOnlineOrders() {
        if (!can("pos.sell") && !can("settings.manage")) return;
        ((BottomNavigationView) host.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_more);
        // orders() runs after the navigation change, so its title and list replace what the page
        // showed.
        orders();
    }

    /**
     * Converts density-independent pixels to pixels, rounded: at density 2.625, dp(16) gives 42.
     */
    private int dp(int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        var layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size) {
        var view = new TextView(host);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(16, 45, 38));
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    private String tr(String english, String urdu) {
        // Returns the second string when the first configured locale's language code is "ur",
        // otherwise the first.
        return host.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ur") ? urdu : english;
    }

    /**
     * Missing keys and JSON nulls both give "", so callers can concatenate results without null
     * checks.
     */
    private String str(JsonObject object, String name) {
        var value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Returns a new empty object for anything that is not an object, so later reads just give
     * empty strings.
     */
    private JsonObject obj(JsonElement value) {
        return value == null || !value.isJsonObject() ? new JsonObject() : value.getAsJsonObject();
    }

    /**
     * Returns a new empty array for anything that is not an array, so loops over a missing list
     * run zero times.
     */
    private JsonArray arr(JsonElement value) {
        return value == null || !value.isJsonArray() ? new JsonArray() : value.getAsJsonArray();
    }

    /**
     * Arguments alternate key and value: body("name", "Tea") gives {"name":"Tea"}. An odd count
     * makes the last key read past the end and throw ArrayIndexOutOfBoundsException.
     */
    private JsonObject body(String... pairs) {
        var object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) object.addProperty(pairs[i], pairs[i + 1]);
        return object;
    }

    /**
     * The field text is used as sent, without formatting; a missing field prints just "Rs ".
     */
    private String rupees(JsonObject object, String field) {
        return "Rs " + str(object, field);
    }

    /**
     * Adds a full-width 50 dp button to the given parent, which can be the page or the workflow
     * panel body.
     */
    private MaterialButton button(LinearLayout parent, String label, Runnable action) {
        var button = new MaterialButton(host);
        button.setAllCaps(false);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        return button;
    }

    /**
     * Starts a new page: the generation bump drops loads started for the previous page, and the
     * scroll returns to the top before new rows arrive.
     */
    private void title(String value) {
        generation++;
        visiblePage = value;
        content.removeAllViews();
        content.addView(text(value, 24));
        page.scrollTo(0, 0);
    }

    /** Reload server-backed workspaces without interrupting data entry. */
    void refreshVisible() {
        // Skips the reload while a workflow panel is open or the page is hidden, so a form or the
        // billing screen is never redrawn underneath the user.
        if (page.getVisibility() != View.VISIBLE || host.isWorkflowOpen()) return;
        // Only direct children of content are checked; the search box added by searchList() is
        // one, so a typed query or a focused search box blocks the reload.
        for (int index = 0; index < content.getChildCount(); index++) {
            var child = content.getChildAt(index);
            if (child instanceof EditText field
                    && (!field.getText().toString().isEmpty() || child.hasFocus())) return;
        }
        // Remembers the current offset for the first get() the page starts, because title()
        // scrolls to the top.
        refreshScroll = page.getScrollY();
        // Pages whose titles are not listed, such as the More menu and purchase history, are not
        // reloaded.
        if (visiblePage.equals(tr("Stock & items", "اسٹاک اور اشیاء"))) stock();
        else if (visiblePage.equals(tr("Customers & khata", "گاہک اور کھاتہ"))) customers();
        else if (visiblePage.equals(tr("Bills & receipts", "بل اور رسیدیں"))) sales();
        else if (visiblePage.equals(tr("Shop overview", "دکان کا جائزہ"))) overview(false);
        else if (visiblePage.equals(tr("Reports • last 30 days", "رپورٹس • گزشتہ ۳۰ دن"))) overview(true);
        else if (visiblePage.equals(tr("Online orders", "آن لائن آرڈر"))) orders();
        else if (visiblePage.equals(tr("Expenses", "اخراجات"))) expenses();
        else if (visiblePage.equals(tr("Cash register", "کیش رجسٹر"))) register();
        else if (visiblePage.equals(tr("Suppliers & purchases", "سپلائر اور خریداری"))) suppliers();
        else if (visiblePage.equals(tr("FBR status", "ایف بی آر اسٹیٹس"))) fbr();
        // The page's first request took the offset; a page that started none keeps none for later.
        refreshScroll = null;
    }

    /**
     * Unlike can(), a refusal also adds a notice to the page, so the caller can simply return.
     */
    private boolean allowed(String permission) {
        if (can(permission)) return true;
        content.addView(text(tr("Your role cannot access this module.", "آپ کو اس حصے کی اجازت نہیں ہے۔"), 16));
        return false;
    }

    /**
     * Adds a white rounded card to content and returns its inner column. An empty secondary text
     * adds no second line, and a null open leaves the card not clickable.
     */
    private LinearLayout card(String primary, String secondary, Runnable open) {
        var card = new MaterialCardView(host);
        card.setRadius(dp(14));
        card.setCardBackgroundColor(Color.WHITE);
        var inner = column();
        inner.setPadding(dp(14), dp(8), dp(14), dp(8));
        inner.addView(text(primary, 18));
        if (!secondary.isEmpty()) inner.addView(text(secondary, 14));
        card.addView(inner);
        var params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(6));
        content.addView(card, params);
        if (open != null) {
            card.setClickable(true);
            card.setOnClickListener(v -> open.run());
        }
        return inner;
    }

    /**
     * Issues a GET through the business API and passes the answer to ready only if this screen is
     * still current.
     */
    private void get(String path, Consumer<JsonElement> ready) {
        // The token and the scroll offset are captured when the request starts, not when it
        // answers.
        final int token = generation;
        final Integer scroll = refreshScroll;
        // Clearing at once hands the offset to this request only; later requests from the same
        // page start without it.
        refreshScroll = null;
        api.businessRequest("GET", path, null, new ApiCallback<>() {
            @Override public void onSuccess(JsonElement data) {
                // Answers are dropped once the activity is finishing or once select() or title()
                // has run since the request started.
                if (host.isFinishing() || token != generation) return;
                ready.accept(data);
                // Only the first request that refreshVisible() starts restores the remembered
                // offset. The scroll is posted so it runs after the new rows are laid out;
                // scrolling at once would be clamped to the still-short content.
                if (scroll != null) page.post(() -> page.scrollTo(0, scroll));
            }
            @Override public void onError(ApiException error) {
                // Errors of a superseded request are dropped too, so a stale failure is not shown
                // over a newer page.
                if (token == generation) host.showApiError(error);
            }
        });
    }

    /**
     * Sends a write request and, on success, closes the panel, reloads the host's data and runs
     * changed, which callers use to redraw their page.
     */
    private void save(String method, String path, JsonObject request, MaterialButton confirm, Runnable changed) {
        // The button stays disabled until the request answers, so repeated taps cannot send the
        // same request twice while it is pending; either answer enables it again.
        confirm.setEnabled(false);
        api.businessRequest(method, path, request, new ApiCallback<>() {
            @Override public void onSuccess(JsonElement data) {
                confirm.setEnabled(true);
                host.closeWorkflowPanel();
                host.loadData();
                changed.run();
                // Some endpoints report an email send result in email_status; when present it is
                // shown as a long toast.
                if (data != null && data.isJsonObject() && data.getAsJsonObject().has("email_status")) {
                    Toast.makeText(host, str(data.getAsJsonObject(), "email_status"), Toast.LENGTH_LONG).show();
                }
            }
            @Override public void onError(ApiException error) { confirm.setEnabled(true); host.showApiError(error); }
        });
    }

    /**
     * Opens a new workflow panel with the given title and forgets the previous panel's number pad
     * and bound field.
     */
    private void form(String title) {
        host.openWorkflowPanel(title);
        keypad = null;
        activeNumber = null;
    }

    /**
     * Adds a label and a single-line input to the workflow panel and returns the input. Decimal
     * fields are prepared for the host's in-panel number pad instead.
     */
    private EditText field(String label, String value, boolean decimal) {
        host.workflowBody.addView(text(label, 14));
        var input = new EditText(host);
        input.setSingleLine(true);
        input.setText(value);
        input.setTextSize(17);
        host.workflowBody.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        if (decimal) {
            // Numeric fields open the in-panel number pad.
            host.prepareEmbeddedNumberInput(input);
            input.setTextSize(19);
            input.setOnClickListener(v -> showKeypad(input));
            input.setOnFocusChangeListener((view, focused) -> { if (focused) showKeypad(input); });
        }
        return input;
    }

    /**
     * The pad holder is appended to the panel body on the first use in a form; later calls replace
     * its pad with one bound to the tapped field.
     */
    private void showKeypad(EditText input) {
        activeNumber = input;
        if (keypad == null) {
            keypad = column();
            host.workflowBody.addView(keypad);
        }
        keypad.removeAllViews();
        keypad.addView(host.numberPad(activeNumber));
    }

    /**
     * Values are trimmed, so input made only of spaces counts as empty.
     */
    private String value(EditText input) { return input.getText().toString().trim(); }

    /**
     * Checks fields in argument order and stops at the first empty one, so only that field shows
     * the error and the rest are left unmarked.
     */
    private boolean required(EditText... fields) {
        for (var field : fields) {
            if (value(field).isEmpty()) {
                field.setError(tr("Required", "ضروری"));
                return false;
            }
        }
        return true;
    }

    /**
     * The spinner's positions follow the order of options; callers use getSelectedItemPosition()
     * to index arrays built in the same order.
     */
    private Spinner choices(String label, String... options) {
        host.workflowBody.addView(text(label, 14));
        var spinner = new Spinner(host);
        spinner.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_spinner_dropdown_item, options));
        host.workflowBody.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        return spinner;
    }

    /**
     * The new button is passed to action so save() can disable it while the request runs.
     */
    private MaterialButton submit(String label, Consumer<MaterialButton> action) {
        var confirm = host.panelButton(label, true, null);
        confirm.setOnClickListener(v -> action.accept(confirm));
        return confirm;
    }

    /**
     * Adds a secondary panel button that closes the panel without saving.
     */
    private void cancel() {
        host.panelButton(tr("Cancel", "منسوخ"), false, v -> host.closeWorkflowPanel());
    }

    /**
     * Adds a search box and a result column to content and redraws the matches on every text
     * change.
     */
    private void searchList(JsonArray source, Consumer<JsonObject> renderer) {
        var search = new EditText(host);
        search.setHint(tr("Search name / phone / code", "نام، فون یا کوڈ تلاش کریں"));
        search.setSingleLine(true);
        content.addView(search);
        var list = column();
        content.addView(list);
        // The filter runs on each keystroke and rebuilds the whole result list from source.
        Runnable filter = () -> {
            list.removeAllViews();
            var query = value(search).toLowerCase(java.util.Locale.ROOT);
            for (var item : source) {
                var object = obj(item);
                // The query is matched against the whole JSON text of each record, so keys, ids
                // and values all match: a query "tea" finds a record whose name or any other field
                // contains "tea".
                if (!object.toString().toLowerCase(java.util.Locale.ROOT).contains(query)) continue;
                // renderer builds its card into content; the views it adds after this index are
                // moved into the result list, so renderers like card() need no list parameter.
                int before = content.getChildCount();
                renderer.accept(object);
                while (content.getChildCount() > before) {
                    var child = content.getChildAt(before);
                    content.removeView(child);
                    list.addView(child);
                }
            }
            // An empty source or a query that matches nothing leaves one notice in the list.
            if (list.getChildCount() == 0) list.addView(text(tr("No records found", "کوئی ریکارڈ نہیں ملا"), 16));
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { filter.run(); }
            public void afterTextChanged(Editable s) {}
        });
        // The first run fills the list before the user types anything.
        filter.run();
    }

    /**
     * Stock page: the title is drawn first so the permission notice or offline notice appears
     * under it.
     */
    private void stock() {
        title(tr("Stock & items", "اسٹاک اور اشیاء"));
        if (!allowed("inventory.view")) return;
        // Offline, items come from the saved catalogue as plain text rows, without buttons, search
        // or detail views.
        if (host.isOffline()) {
            content.addView(text(tr("Saved stock · read only. Pending bills are deducted locally; other devices may have newer stock.", "محفوظ اسٹاک، صرف دیکھنے کے لیے۔ غیر سنک شدہ بل مقامی اسٹاک سے منہا ہیں؛ دوسرے ڈیوائسز کا اسٹاک مختلف ہو سکتا ہے۔"), 16));
            var cached = api.cachedCatalogue();
            // With no saved catalogue there is nothing to show until the device connects.
            if (cached == null) {
                content.addView(text(tr("Connect to refresh saved stock", "محفوظ اسٹاک تازہ کرنے کے لیے کنکشن کریں"), 17));
                return;
            }
            for (var product : cached.getProducts()) {
                content.addView(text(product.getName() + "\nRs " + Money.api(product.getSalePrice()) + " · " + product.getStockQuantity() + " " + product.getUnit(), 18));
            }
            return;
        }
        // Add and category buttons appear above the search box and only for roles that manage
        // inventory.
        if (can("inventory.manage")) {
            button(content, tr("Add item", "نئی چیز شامل کریں"), () -> productForm(null));
            button(content, tr("New category", "نئی کیٹیگری"), this::categoryForm);
        }
        get("products", data -> searchList(arr(data), product -> card(
                str(product, "name"), str(product, "sku") + "  •  " + rupees(product, "sale_price") + " / " + str(product, "unit") + "\n" + tr("Stock: ", "اسٹاک: ") + str(product, "stock_quantity"),
                () -> itemDetails(product))));
    }

    /**
     * The form has one required field; on success the stock page is redrawn.
     */
    private void categoryForm() {
        form(tr("New category", "نئی کیٹیگری"));
        var name = field(tr("Name", "نام"), "", false);
        cancel();
        submit(tr("Save", "محفوظ"), button -> { if (required(name)) save("POST", "categories", body("name", value(name)), button, this::stock); });
    }

    /**
     * Categories are loaded before the form opens, so the spinner can list them; if the user
     * changes page first, the generation check means no form opens.
     */
    private void productForm(JsonObject existing) {
        get("categories", categoryData -> {
            var categories = arr(categoryData);
            form(existing == null ? tr("Add item", "نئی چیز") : tr("Edit item", "چیز تبدیل کریں"));
            // A new item reads from an empty object, so every field starts as "" unless a default
            // is given.
            var p = existing == null ? new JsonObject() : existing;
            var name = field(tr("Item name", "چیز کا نام"), str(p, "name"), false);
            // New items get a suggested SKU of "ITEM-" followed by the first eight characters of a
            // random UUID; edits keep the stored SKU.
            var sku = field("SKU", existing == null ? "ITEM-" + java.util.UUID.randomUUID().toString().substring(0, 8) : str(p, "sku"), false);
            var barcode = field(tr("Barcode (optional)", "بارکوڈ (اختیاری)"), str(p, "barcode"), false);
            // Position 0 is "No category", so spinner position i + 1 maps to categories[i].
            var categoryNames = new String[categories.size() + 1];
            categoryNames[0] = tr("No category", "بغیر کیٹیگری");
            for (int i = 0; i < categories.size(); i++) categoryNames[i + 1] = str(obj(categories.get(i)), "name");
            var category = choices(tr("Category", "کیٹیگری"), categoryNames);
            // Preselects the product's category: with categories [A, B] and a category_id equal to
            // B's id, the selection becomes 2.
            for (int i = 0; i < categories.size(); i++) if (str(obj(categories.get(i)), "id").equals(str(p, "category_id"))) category.setSelection(i + 1);
            var type = choices(tr("Sell by", "فروخت کی اکائی"),
                    tr("Piece / pack", "عدد یا پیک"), tr("Weight (kg)", "وزن (کلو)"));
            // The spinner shows weight only for item_type "weighted"; any other type shows piece.
            type.setSelection("weighted".equals(str(p, "item_type")) ? 1 : 0);
            var price = field(tr("Sale price (Rs)", "فروخت قیمت"), str(p, "sale_price"), true);
            var cost = field(tr("Cost (Rs)", "لاگت"), existing == null ? "0" : str(p, "cost_price"), true);
            var tax = field(tr("Tax %", "ٹیکس فیصد"), existing == null ? "0" : str(p, "tax_rate"), true);
            var reorder = field(tr("Low stock warning at", "کم اسٹاک کی حد"), existing == null ? "5" : str(p, "reorder_level"), true);
            // Opening stock is asked only when creating; existing items change stock through the
            // adjustment form.
            EditText opening = existing == null ? field(tr("Opening stock", "ابتدائی اسٹاک"), "0", true) : null;

            // A deep copy is edited so that adding image_url does not change the product object
            // held by the list card.
            var details = p.has("details") ? obj(p.get("details")).deepCopy() : new JsonObject();
            // The picture is read from image_url, or from image when image_url is empty.
            String originalImage = str(details, str(details, "image_url").isEmpty() ? "image" : "image_url");
            // A one-element array lets the picker callback replace the chosen picture from inside
            // a lambda.
            var selectedImage = new String[]{originalImage};
            var image = field(tr("Product picture URL (optional)", "تصویر کا لنک (اختیاری)"), originalImage, false);
            // A data URL from an earlier upload is kept as the selection but not shown in the URL
            // field.
            if (selectedImage[0].startsWith("data:")) image.setText("");
            var preview = new ImageView(host);
            preview.setAdjustViewBounds(true);
            host.workflowBody.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(110)));
            ImageLoader.load(preview, selectedImage[0], R.drawable.ic_inventory);
            button(host.workflowBody, tr("Choose picture from phone", "فون سے تصویر منتخب کریں"), () -> {
                // The picker result replaces the selection, clears any typed URL and refreshes the
                // preview.
                photoReady = dataUrl -> { selectedImage[0] = dataUrl; image.setText(""); ImageLoader.load(preview, dataUrl, R.drawable.ic_inventory); };
                photoPicker.launch("image/*");
            });
            cancel();
            submit(tr("Save item", "محفوظ کریں"), button -> {
                // Barcode, category, picture and opening stock may be left empty; the other fields
                // are required.
                if (!required(name, sku, price, cost, tax, reorder)) return;
                var request = body("name", value(name), "sku", value(sku), "barcode", value(barcode),
                        "sale_price", value(price), "cost_price", value(cost), "tax_rate", value(tax), "reorder_level", value(reorder));
                int index = category.getSelectedItemPosition();
                // Position 0 sends an explicit JSON null, so an edit can remove an existing
                // category.
                if (index > 0) request.addProperty("category_id", str(obj(categories.get(index - 1)), "id"));
                else request.add("category_id", JsonNull.INSTANCE);
                boolean weighted = type.getSelectedItemPosition() == 1;
                // Do not silently change how an existing product is stocked/sold.
                request.addProperty("item_type", existing != null && weighted == "weighted".equals(str(p, "item_type"))
                        ? str(p, "item_type") : weighted ? "weighted" : "simple");
                request.addProperty("unit", existing != null && weighted == "weighted".equals(str(p, "item_type")) ? str(p, "unit")
                        : weighted ? "kg" : "pcs");
                if (opening != null) request.addProperty("stock_quantity", value(opening));
                // A typed URL wins over a picked photo; with the field empty, the picked data URL
                // or the original picture is sent.
                details.addProperty("image_url", value(image).isEmpty() ? selectedImage[0] : value(image));
                request.add("details", details);
                // A new item is created with POST to products, an edit patched at products/{id};
                // either way the stock page is redrawn on success.
                save(existing == null ? "POST" : "PATCH", "products" + (existing == null ? "" : "/" + str(p, "id")), request, button, this::stock);
            });
        });
    }

    /**
     * Shows an item's stock in a workflow panel; edit, adjustment and customer update actions need
     * inventory.manage, while the history button is shown to all.
     */
    private void itemDetails(JsonObject product) {
        form(str(product, "name"));
        host.workflowBody.addView(text(tr("Current stock: ", "موجودہ اسٹاک: ") + str(product, "stock_quantity") + " " + str(product, "unit"), 20));
        // The product id goes to ShopUpdatesActivity as the extra "product_id".
        if (can("inventory.manage")) button(host.workflowBody, tr("Tell customers (preview first)", "گاہکوں کو بتائیں (پہلے پیش منظر)"),
                () -> host.startActivity(new android.content.Intent(host, ShopUpdatesActivity.class)
                        .putExtra("product_id", str(product, "id"))));
        if (can("inventory.manage")) button(host.workflowBody, tr("Edit item", "چیز تبدیل کریں"), () -> productForm(product));
        if (can("inventory.manage")) button(host.workflowBody, tr("Stock adjustment", "اسٹاک درست کریں"), () -> {
            form(tr("Stock adjustment", "اسٹاک درست کریں"));
            var direction = choices(tr("Action", "عمل"), tr("Add stock", "اسٹاک بڑھائیں"), tr("Reduce stock", "اسٹاک کم کریں"));
            var quantity = field(tr("Quantity", "مقدار"), "", true);
            var reason = field(tr("Reason", "وجہ"), "Stock count correction", false);
            cancel();
            submit(tr("Save adjustment", "محفوظ"), button -> {
                if (!required(quantity, reason)) return;
                // Reduce stock prefixes a minus sign: Reduce with quantity 3 sends "-3", Add with
                // 3 sends "3".
                String delta = (direction.getSelectedItemPosition() == 1 ? "-" : "") + value(quantity);
                save("POST", "products/" + str(product, "id") + "/adjust-stock",
                        body("quantity_delta", delta, "reason", value(reason), "branch_id", host.currentBranchId()), button, this::stock);
            });
        });
        // History is fetched when tapped and replaces the detail panel with a new panel listing
        // each movement with its balance afterwards.
        button(host.workflowBody, tr("Stock history", "اسٹاک ہسٹری"), () -> get("products/" + str(product, "id") + "/movements", data -> {
            form(tr("Stock history", "اسٹاک ہسٹری"));
            for (var row : arr(data)) { var entry = obj(row); host.workflowBody.addView(text(str(entry, "movement_type") + "  " + str(entry, "quantity_delta") + " → " + str(entry, "balance_after") + "\n" + str(entry, "created_at"), 15)); }
        }));
    }

    /**
     * Customers page: the collections button is shown to every role that may view customers, the
     * add button only to managers.
     */
    private void customers() {
        title(tr("Customers & khata", "گاہک اور کھاتہ"));
        if (!allowed("customers.view")) return;
        button(content, tr("Today's collections", "آج کی وصولیاں"), () -> host.startActivity(new android.content.Intent(host, CollectionsActivity.class)));
        if (can("customers.manage")) button(content, tr("Add customer", "نیا گاہک"), () -> customerForm(null));
        get("customers", data -> searchList(arr(data), customer -> card(str(customer, "name"), str(customer, "phone") + "\n" + tr("Outstanding: ", "بقایا: ") + rupees(customer, "balance"), () -> customerDetails(customer))));
    }

    /**
     * One form serves create and edit: a null existing posts a new customer, otherwise the
     * customer is patched by id.
     */
    private void customerForm(JsonObject existing) {
        form(tr("Customer details", "گاہک کی تفصیل"));
        var p = existing == null ? new JsonObject() : existing;
        var name = field(tr("Name", "نام"), str(p, "name"), false);
        var phone = field(tr("Mobile / WhatsApp", "موبائل / واٹس ایپ"), str(p, "phone"), false);
        var address = field(tr("Address", "پتہ"), str(p, "address"), false);
        var limit = field(tr("Credit limit (Rs)", "ادھار کی حد"), existing == null ? "0" : str(p, "credit_limit"), true);
        cancel();
        submit(tr("Save customer", "محفوظ"), button -> {
            if (!required(name, phone, limit)) return;
            // Credit limit defaults to "0" for new customers and is required, like name and phone.
            save(existing == null ? "POST" : "PATCH", "customers" + (existing == null ? "" : "/" + str(existing, "id")),
                    body("name", value(name), "phone", value(phone), "address", value(address), "credit_limit", value(limit)), button, this::customers);
        });
    }

    /**
     * The list summary carries only an id; the full record with ledger and profile is fetched
     * before the panel opens.
     */
    private void customerDetails(JsonObject summary) {
        get("customers/" + str(summary, "id"), data -> {
            var customer = obj(data);
            form(str(customer, "name"));
            host.workflowBody.addView(text(str(customer, "phone") + "\n" + tr("Outstanding: ", "بقایا: ") + rupees(customer, "balance"), 20));
            // The profile section appears only when customer_profile is present and not null; its
            // details are shown only when promotions_allowed is true.
            if (customer.has("customer_profile") && !customer.get("customer_profile").isJsonNull()) {
                var profile = customer.getAsJsonObject("customer_profile");
                boolean allowed = profile.get("promotions_allowed").getAsBoolean();
                host.workflowBody.addView(text(allowed ? tr("Promotional contact allowed", "تشہیری رابطے کی اجازت ہے")
                        : tr("Promotions: not opted in", "تشہیری رابطے کی اجازت نہیں"), allowed ? 18 : 14));
                if (allowed) {
                    host.workflowBody.addView(text(str(profile, "profile_name"), 17));
                    if (!str(profile, "photo").isEmpty()) try {
                        String photo = str(profile, "photo");
                        // The photo is a data URL: the text after the first comma is decoded, and
                        // with no comma indexOf gives -1, so the whole string is decoded. Invalid
                        // Base64 throws IllegalArgumentException, which skips the image.
                        byte[] bytes = android.util.Base64.decode(photo.substring(photo.indexOf(',') + 1), android.util.Base64.DEFAULT);
                        var image = new ImageView(host);
                        image.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        image.setContentDescription(tr("Customer profile photo", "گاہک کی تصویر"));
                        host.workflowBody.addView(image, new LinearLayout.LayoutParams(120, 120));
                    } catch (IllegalArgumentException ignored) { }
                    // Call and email buttons appear only for non-empty contact values.
                    if (!str(profile, "contact_phone").isEmpty()) button(host.workflowBody, tr("Call · ", "کال · ") + str(profile, "contact_phone"), () -> contact("tel", str(profile, "contact_phone")));
                    if (!str(profile, "contact_email").isEmpty()) button(host.workflowBody, tr("Email · ", "ای میل · ") + str(profile, "contact_email"), () -> contact("mailto", str(profile, "contact_email")));
                }
            }
            if (can("customers.manage")) button(host.workflowBody, tr("Edit customer", "تفصیل تبدیل کریں"), () -> customerForm(customer));
            // Payments go to customers/{id}/payments and redraw the customers page when saved.
            if (can("customers.manage")) button(host.workflowBody, tr("Receive payment", "رقم وصول کریں"), () -> paymentForm("customers/" + str(summary, "id") + "/payments", false, this::customers));
            host.workflowBody.addView(text(tr("Ledger", "کھاتہ"), 19));
            // Each ledger row shows date, note, debit, credit and the balance after that entry.
            for (var row : arr(customer.get("ledger"))) { var entry = obj(row); host.workflowBody.addView(text(str(entry, "created_at") + "\n" + str(entry, "note") + "\nDebit " + rupees(entry, "debit") + " | Credit " + rupees(entry, "credit") + " | Balance " + rupees(entry, "balance_after"), 14)); }
        });
    }

    /**
     * mailto values open a send-to intent and other schemes a dial intent; Uri.fromParts encodes
     * the value, so symbols in a phone number or address are kept.
     */
    private void contact(String scheme, String value) {
        try {
            host.startActivity(new android.content.Intent("mailto".equals(scheme)
                    ? android.content.Intent.ACTION_SENDTO : android.content.Intent.ACTION_DIAL,
                    android.net.Uri.fromParts(scheme, value, null)));
        } catch (ActivityNotFoundException error) {
            // A device with no app for the intent gets a short toast instead of a crash.
            Toast.makeText(host, tr("No app available for this contact method", "اس رابطے کے لیے ایپ موجود نہیں"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by customer and supplier payments; supplier selects the supplier request shape.
     */
    private void paymentForm(String path, boolean supplier, Runnable changed) {
        form(tr("Record payment", "رقم درج کریں"));
        // The reference is made once when the form opens, so resubmitting after an error sends the
        // same client_reference.
        final String clientReference = java.util.UUID.randomUUID().toString();
        var amount = field(tr("Amount (Rs)", "رقم"), "", true);
        var reference = field(tr("Reference / note", "حوالہ"), "", false);
        var method = choices(tr("Method", "طریقہ"), "Cash", "Bank", "Card");
        cancel();
        submit(tr("Save payment", "محفوظ"), button -> {
            if (!required(amount)) return;
            // Suppliers expect the key payment_method, customers method; spinner positions 0 to 2
            // map to "cash", "bank" and "card".
            var request = body("amount", value(amount), supplier ? "payment_method" : "method",
                    new String[]{"cash", "bank", "card"}[method.getSelectedItemPosition()], "reference", value(reference), "branch_id", host.currentBranchId());
            // Only customer payments carry the client reference.
            if (!supplier) request.addProperty("client_reference", clientReference);
            save("POST", path, request, button, changed);
        });
    }

    /**
     * Builds the More menu as a grid of tiles; each tile checks its permission, so a role sees
     * only what it can open.
     */
    private void more() {
        title(tr("Your workspace", "آپ کی دکان"));
        content.addView(text(tr("Everything you need, one tap away", "دکان کے تمام کام، ایک جگہ"), 14));
        // Resetting the counters starts the grid with a new first row.
        menuCount = 0; menuRow = null;
        tile("pos.sell", tr("Online orders", "آن لائن آرڈرز"), tr("Review payments · pack orders", "ادائیگی دیکھیں اور آرڈر پیک کریں"), R.drawable.ic_customer_shop, this::orders);
        tile("sales.view", tr("Sales & receipts", "فروخت اور رسیدیں"), tr("Bills · returns · digital receipts", "بل، واپسی اور ڈیجیٹل رسیدیں"), R.drawable.ic_receipt_outline, this::sales);
        tile("dashboard.view", tr("Overview", "جائزہ"), tr("Your shop at a glance", "دکان کی مکمل صورت حال"), R.drawable.ic_history_chart, () -> overview(false));
        tile("reports.view", tr("Reports & profit", "رپورٹس اور منافع"), tr("Sales and business performance", "فروخت اور کاروباری کارکردگی"), R.drawable.ic_history_chart, () -> overview(true));
        tile("purchases.view", tr("Purchases", "خریداری"), tr("Suppliers and incoming stock", "سپلائر اور آنے والا اسٹاک"), R.drawable.ic_inventory, this::suppliers);
        tile("expenses.view", tr("Expenses", "اخراجات"), tr("Keep track of shop costs", "دکان کے اخراجات کا حساب"), R.drawable.ic_receipt_outline, this::expenses);
        tile("cash_register.manage", tr("Cash register", "کیش رجسٹر"), tr("Open and close your shift", "شفٹ شروع اور ختم کریں"), R.drawable.ic_sale, this::register);
        tile("inventory.manage", tr("Shop updates", "دکان کی اپ ڈیٹس"), tr("Tell customers about new arrivals", "نئی آمد کی خبر گاہکوں کو دیں"), R.drawable.ic_updates,
                () -> host.startActivity(new android.content.Intent(host, ShopUpdatesActivity.class)));
        // The saved bills tile also appears for roles that cannot sell when this device still
        // holds unsent offline bills, so they can be synced.
        if (can("pos.sell") || api.offlineStore().snapshot().outstanding() > 0) {
            tile(null, tr("Saved bills & sync", "محفوظ بل اور سنک"), tr("Offline bills waiting to upload", "اپ لوڈ کے منتظر آف لائن بل"), R.drawable.ic_sync,
                    () -> host.startActivity(new android.content.Intent(host, OfflineQueueActivity.class)));
        }
        // Staff management and online shop settings are shown only to the business_owner role,
        // with no permission key.
        if (access != null && "business_owner".equals(access.getRole())) {
            tile(null, tr("Branches & staff", "برانچز اور عملہ"), tr("People and shop locations", "عملہ اور دکان کی برانچز"), R.drawable.ic_customers, () -> host.startActivity(new android.content.Intent(host, NativeManagementActivity.class)));
            tile(null, tr("Online shop", "آن لائن دکان"), tr("Catalogue and payment details", "کیٹلاگ اور ادائیگی کی تفصیل"), R.drawable.ic_shop_front, this::storeSettings);
        }
        tile("settings.manage", tr("FBR status", "ایف بی آر اسٹیٹس"), tr("Tax integration status", "ٹیکس انٹیگریشن کی صورت حال"), R.drawable.ic_check_circle, this::fbr);
        // A zero count means every tile was refused, so the page explains why it is empty.
        if (menuCount == 0) content.addView(text(tr("No access assigned. Ask the shop owner for access.", "رسائی کے لیے دکان کے مالک سے رابطہ کریں۔"), 16));
    }

    /**
     * Adds one tile to the grid unless its permission is refused; a null permission means the
     * caller has already decided.
     */
    private void tile(String permission, String label, String detail, int icon, Runnable action) {
        if (permission != null && !can(permission)) return;
        // Screens at least 600 dp wide get three columns, others two; a new row starts when the
        // count is a multiple of that.
        int columns = host.getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2;
        // Example with two columns and five tiles: rows start at counts 0, 2 and 4, giving rows of
        // 2, 2 and 1, and the last tile fills half its row because the row's weight sum stays 2.
        if (menuCount % columns == 0) {
            menuRow = new LinearLayout(host);
            menuRow.setOrientation(LinearLayout.HORIZONTAL);
            menuRow.setWeightSum(columns);
            content.addView(menuRow);
        }
        menuCount++;

        var card = new MaterialCardView(host);
        card.setRadius(dp(20));
        card.setCardElevation(0);
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(host.getColor(R.color.greenz_outline));
        card.setCardBackgroundColor(Color.WHITE);
        // Screens under 400 dp tall get 128 dp tiles, others 152 dp.
        int cardHeight = host.getResources().getConfiguration().screenHeightDp < 400 ? 128 : 152;
        var params = new LinearLayout.LayoutParams(0, dp(cardHeight), 1f);
        params.setMargins(dp(4), dp(6), dp(4), dp(6));
        menuRow.addView(card, params);

        var inner = column();
        inner.setPadding(dp(16), dp(14), dp(12), dp(10));
        card.addView(inner);
        var iconView = new ImageView(host);
        iconView.setImageResource(icon);
        iconView.setColorFilter(host.getColor(R.color.greenz_primary));
        inner.addView(iconView, new LinearLayout.LayoutParams(dp(28), dp(28)));

        var title = text(label, 16);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        inner.addView(title);
        var subtitle = text(detail, 12);
        subtitle.setTextColor(host.getColor(R.color.greenz_text_secondary));
        subtitle.setMaxLines(2);
        inner.addView(subtitle);

        card.setClickable(true);
        card.setFocusable(true);
        card.setContentDescription(label + ". " + detail);
        card.setOnClickListener(view -> action.run());
        // The theme's selectableItemBackground is resolved and set as foreground, so taps show the
        // standard ripple over the card.
        TypedValue ripple = new TypedValue();
        host.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        card.setForeground(AppCompatResources.getDrawable(host, ripple.resourceId));
    }

    /**
     * Shows the current shop photo; only the business_owner role also gets buttons to change,
     * remove and save it.
     */
    void editShopPhoto(String currentPhoto) {
        form(tr("Shop front photo", "دکان کی تصویر"));
        var preview = new ImageView(host);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        host.workflowBody.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));
        ImageLoader.load(preview, currentPhoto, R.drawable.ic_shop_front);
        host.workflowBody.addView(text(tr("Use a clear picture of your shop front. Tap your header picture to change it anytime.",
                "دکان کے سامنے کی صاف تصویر لگائیں۔ اسے بدلنے کے لیے ہیڈر کی تصویر پر ٹیپ کریں۔"), 16));
        // Other roles see only the preview and the hint text, with no cancel or save button.
        if (access == null || !"business_owner".equals(access.getRole())) return;
        // A one-element array lets the picker and remove callbacks replace the pending photo.
        var selected = new String[]{currentPhoto};
        button(host.workflowBody, tr("Choose from gallery", "گیلری سے تصویر منتخب کریں"), () -> {
            photoReady = image -> { selected[0] = image; ImageLoader.load(preview, image, R.drawable.ic_shop_front); };
            photoPicker.launch("image/*");
        });
        button(host.workflowBody, tr("Remove photo", "تصویر ہٹائیں"), () -> {
            // Removal sends an empty photo_data on save, and the preview falls back to the default
            // shop icon.
            selected[0] = "";
            preview.setImageResource(R.drawable.ic_shop_front);
        });
        cancel();
        // The photo is sent with PUT; saving redraws no page, but save() still closes the panel
        // and reloads host data.
        submit(tr("Save photo", "تصویر محفوظ کریں"), button -> save("PUT", "profile/photo",
                body("photo_data", selected[0]), button, () -> {}));
    }

    /**
     * Overview uses the dashboard endpoint and reports the reports/overview endpoint; both show
     * the collections button to roles that may view customers.
     */
    private void overview(boolean reports) {
        title(reports ? tr("Reports • last 30 days", "رپورٹس • گزشتہ ۳۰ دن") : tr("Shop overview", "دکان کا جائزہ"));
        if (can("customers.view")) button(content, tr("Today's collections", "آج کی وصولیاں"), () -> host.startActivity(new android.content.Intent(host, CollectionsActivity.class)));
        get(reports ? "reports/overview" : "dashboard", data -> {
            // Reports nest their figures under summary, while the dashboard returns them at the
            // top level.
            var root = obj(data); var summary = reports ? obj(root.get("summary")) : root;
            // Each primitive field becomes a card with underscores turned into spaces: total_sales
            // shows as "total sales"; nested objects and arrays are skipped.
            for (var entry : summary.entrySet()) if (entry.getValue().isJsonPrimitive()) card(entry.getKey().replace('_', ' '), entry.getValue().getAsString(), null);
            if (reports) for (var row : arr(root.get("top_products"))) { var item = obj(row); card(str(item, "name"), tr("Revenue: ", "فروخت: ") + rupees(item, "revenue"), null); }
        });
    }

    /**
     * Sales page: each bill card opens its detail by id.
     */
    private void sales() {
        title(tr("Bills & receipts", "بل اور رسیدیں"));
        get("sales", data -> searchList(arr(data), sale -> card(str(sale, "invoice_number"), str(sale, "created_at") + "\n" + str(sale, "customer_name") + " • " + rupees(sale, "total"), () -> saleDetail(str(sale, "id")))));
    }

    /**
     * Fetches one sale and shows its lines and total in a workflow panel with a share button.
     */
    private void saleDetail(String id) {
        get("sales/" + id, data -> {
            var sale = obj(data); form(str(sale, "invoice_number"));
            host.workflowBody.addView(text(str(sale, "customer_name") + "\n" + str(sale, "created_at"), 15));
            for (var row : arr(sale.get("items"))) { var line = obj(row); host.workflowBody.addView(text(str(line, "product_name") + " × " + str(line, "quantity") + " — " + rupees(line, "line_total"), 17)); }
            host.workflowBody.addView(text(tr("Total: ", "کل: ") + rupees(sale, "total"), 22));
            // Each tap asks the server for a digital receipt for this sale with an empty second
            // argument and the "share" channel.
            host.panelButton(tr("Share receipt", "رسید بھیجیں"), true, view -> api.createDigitalReceipt(id, "", "share", new ApiCallback<>() {
                @Override public void onSuccess(DigitalReceiptResponse receipt) {
                    var intent = new android.content.Intent(android.content.Intent.ACTION_SEND); intent.setType("text/plain");
                    // The shared text holds the invoice number, total and a public view link built
                    // from the returned receipt token.
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, str(sale, "invoice_number") + "\n" + rupees(sale, "total") + "\nhttps://pos.retail.example/api/public/receipts/" + receipt.getToken() + "/view");
                    host.startActivity(android.content.Intent.createChooser(intent, tr("Share receipt", "رسید بھیجیں")));
                }
                @Override public void onError(ApiException error) { host.showApiError(error); }
            }));
        });
    }

    /**
     * Suppliers page: add and receive buttons need purchases.manage, while history and the
     * supplier list are shown to everyone who opens it.
     */
    private void suppliers() {
        title(tr("Suppliers & purchases", "سپلائر اور خریداری"));
        if (can("purchases.manage")) {
            button(content, tr("Add supplier", "نیا سپلائر"), this::supplierForm);
            button(content, tr("Receive purchase / stock", "خریداری اور اسٹاک وصول کریں"), this::purchaseForm);
        }
        // Purchase history replaces the page through title(), which also drops any supplier load
        // still pending; refreshVisible() does not reload this page.
        button(content, tr("Purchase history", "خریداری ہسٹری"), () -> { title(tr("Purchase history", "خریداری ہسٹری"));
            get("purchases", data -> { for (var row : arr(data)) { var purchase = obj(row); card(str(purchase, "purchase_number"), str(purchase, "supplier_name") + "\n" + rupees(purchase, "total") + " • " + str(purchase, "created_at"), null); } }); });
        get("suppliers", data -> searchList(arr(data), supplier -> card(str(supplier, "name"), str(supplier, "phone") + "\n" + tr("Balance: ", "بقایا: ") + rupees(supplier, "balance"), () -> {
            get("suppliers/" + str(supplier, "id") + "/ledger", ledgerData -> {
                // The ledger is fetched before the panel opens and lists each entry as note, debit
                // / credit and date.
                form(str(supplier, "name"));
                for (var row : arr(ledgerData)) { var entry = obj(row); host.workflowBody.addView(text(str(entry, "note") + " | " + str(entry, "debit") + " / " + str(entry, "credit") + " | " + str(entry, "created_at"), 15)); }
                if (can("purchases.manage")) button(host.workflowBody, tr("Pay supplier", "سپلائر کو ادائیگی"), () -> paymentForm("suppliers/" + str(supplier, "id") + "/payments", true, this::suppliers));
            }); })));
    }

    /**
     * Only the name is required; phone and address may be sent empty.
     */
    private void supplierForm() {
        form(tr("New supplier", "نیا سپلائر"));
        var name = field(tr("Name", "نام"), "", false); var phone = field(tr("Phone", "فون"), "", false); var address = field(tr("Address", "پتہ"), "", false);
        cancel(); submit(tr("Save", "محفوظ"), button -> { if (!required(name)) return; save("POST", "suppliers", body("name", value(name), "phone", value(phone), "address", value(address)), button, this::suppliers); });
    }

    /**
     * Suppliers are fetched first and products only after they arrive; both loads must still be
     * current for the form to open.
     */
    private void purchaseForm() {
        get("suppliers", supplierData -> get("products", productData -> {
            var suppliers = arr(supplierData); var products = arr(productData);
            // With no supplier or no item the spinners would be empty, so a toast explains the
            // cause and no form opens.
            if (suppliers.size() == 0 || products.size() == 0) { Toast.makeText(host, tr("Add a supplier and item first", "پہلے سپلائر اور چیز شامل کریں"), Toast.LENGTH_LONG).show(); return; }
            form(tr("Receive purchase", "خریداری وصول کریں"));
            var supplier = choices(tr("Supplier", "سپلائر"), names(suppliers));
            var product = choices(tr("Item", "چیز"), names(products));
            var quantity = field(tr("Quantity", "مقدار"), "1", true);
            var cost = field(tr("Unit cost (Rs)", "فی اکائی لاگت"), "", true);
            var paid = field(tr("Amount paid (Rs)", "ادا شدہ رقم"), "0", true);
            var invoice = field(tr("Supplier invoice", "سپلائر بل"), "", false);
            cancel();
            submit(tr("Receive stock", "اسٹاک وصول کریں"), button -> {
                if (!required(quantity, cost, paid)) return;
                // Spinners have no placeholder entry, so positions index the supplier and product
                // arrays directly.
                var request = body("supplier_id", str(obj(suppliers.get(supplier.getSelectedItemPosition())), "id"), "branch_id", host.currentBranchId(), "paid_amount", value(paid), "supplier_invoice_number", value(invoice));
                // One purchase records a single item line.
                var items = new JsonArray(); items.add(body("product_id", str(obj(products.get(product.getSelectedItemPosition())), "id"), "quantity", value(quantity), "unit_cost", value(cost))); request.add("items", items);
                save("POST", "purchases", request, button, this::suppliers);
            });
        }));
    }

    /**
     * Builds names in array order, matching the indexes that choices() spinners return.
     */
    private String[] names(JsonArray array) { var names = new String[array.size()]; for (int i = 0; i < names.length; i++) names[i] = str(obj(array.get(i)), "name"); return names; }

    /**
     * Expenses page: the record button loads categories first, and the list of expenses loads
     * below it.
     */
    private void expenses() {
        title(tr("Expenses", "اخراجات"));
        if (can("expenses.manage")) button(content, tr("Record expense", "خرچہ درج کریں"), () -> get("expense-categories", data -> {
            var categories = arr(data); form(tr("Record expense", "خرچہ درج کریں"));
            // With no categories, the panel only offers to create one, prefilled with "General",
            // and has no cancel button.
            if (categories.size() == 0) {
                var name = field(tr("First expense category", "خرچ کی کیٹیگری"), "General", false);
                submit(tr("Create category", "کیٹیگری بنائیں"), button -> { if (required(name)) save("POST", "expense-categories", body("name", value(name)), button, this::expenses); });
                return;
            }
            var category = choices(tr("Category", "کیٹیگری"), names(categories));
            var amount = field(tr("Amount (Rs)", "رقم"), "", true); var payee = field(tr("Paid to", "وصول کنندہ"), "", false); var note = field(tr("Note", "تفصیل"), "", false);
            // Only amount is required; category comes from the spinner position in the category
            // array.
            cancel(); submit(tr("Save expense", "خرچہ محفوظ کریں"), button -> { if (required(amount)) save("POST", "expenses", body("branch_id", host.currentBranchId(), "category_id", str(obj(categories.get(category.getSelectedItemPosition())), "id"), "amount", value(amount), "payee", value(payee), "note", value(note)), button, this::expenses); });
        }));
        get("expenses", data -> { for (var row : arr(data)) { var expense = obj(row); card(str(expense, "category_name"), rupees(expense, "amount") + " • " + str(expense, "payee") + "\n" + str(expense, "note") + "\n" + str(expense, "expense_date"), null); } });
    }

    /**
     * Cash register page for the current branch.
     */
    private void register() {
        title(tr("Cash register", "کیش رجسٹر"));
        // While offline bills wait on this device, opening or closing a register is blocked and
        // only the sync screen is offered.
        if (api.offlineStore().snapshot().outstanding() > 0) {
            content.addView(text(tr(
                    "Sync or resolve collected bills before opening/closing a register on this device.",
                    "اس ڈیوائس پر کیش رجسٹر کھولنے یا بند کرنے سے پہلے وصول شدہ بل سنک یا حل کریں۔"), 17));
            button(content, tr("Saved bills & sync", "محفوظ بل اور سنک"),
                    () -> host.startActivity(new android.content.Intent(host, OfflineQueueActivity.class)));
            return;
        }
        get("cash-register/current?branch_id=" + host.currentBranchId(), data -> {
            var status = obj(data);
            // An empty object, including the empty object obj() makes from a null or non-object
            // answer, means no register is open, so only the open button is shown.
            if (status.size() == 0) {
                button(content, tr("Open register", "کیش رجسٹر کھولیں"), () -> { form(tr("Opening cash", "ابتدائی کیش")); var cash = field(tr("Cash (Rs)", "رقم"), "0", true); cancel(); submit(tr("Open register", "کھولیں"), button -> { if (required(cash)) save("POST", "cash-register/open", body("branch_id", host.currentBranchId(), "opening_cash", value(cash)), button, this::register); }); });
                return;
            }
            // Shows the four cash figures of the open register as cards.
            for (var key : new String[]{"opening_cash", "expected_cash", "cash_in", "cash_out"}) card(key.replace('_', ' '), rupees(status, key), null);
            // Closing posts the counted cash to the register found by its id, then redraws this
            // page.
            button(content, tr("Close register", "کیش رجسٹر بند کریں"), () -> { form(tr("Count closing cash", "اختتامی کیش گنیں")); var count = field(tr("Counted cash (Rs)", "گنا ہوا کیش"), "", true); cancel(); submit(tr("Confirm close", "بند کریں"), button -> { if (required(count)) save("POST", "cash-register/" + str(status, "id") + "/close", body("counted_cash", value(count)), button, this::register); }); });
        });
    }

    /**
     * Online orders page: each order card opens its detail panel with the order object from the
     * list.
     */
    private void orders() {
        title(tr("Online orders", "آن لائن آرڈر"));
        get("online-orders", data -> {
            var orders = arr(data);
            // An empty list shows a notice instead of cards.
            if (orders.size() == 0) content.addView(text(tr("No online orders yet", "ابھی آن لائن آرڈر نہیں ہیں"), 18));
            for (var row : orders) {
                var order = obj(row);
                card(str(order, "order_number"),
                        str(order, "customer_name") + " • " + str(order, "customer_phone") + "\n" + str(order, "status") + " • " + rupees(order, "total"),
                        () -> orderDetail(order));
            }
        });
    }

    /**
     * Loads the current shop settings before the form opens, so fields start with stored values.
     */
    private void storeSettings() {
        get("online-store", data -> {
            var store = obj(data);
            form(tr("Online shop settings", "آن لائن دکان کی سیٹنگ"));
            var active = new android.widget.CheckBox(host);
            active.setText(tr("Show my shop online", "دکان آن لائن دکھائیں"));
            // The enabled flag is read as text, so only a stored true checks the box.
            active.setChecked("true".equals(str(store, "enabled")));
            host.workflowBody.addView(active);
            var headline = field(tr("Headline", "سرخی"), str(store, "headline"), false);
            var description = field(tr("Description", "تفصیل"), str(store, "description"), false);
            var merchant = field(tr("Merchant account name", "مرچنٹ اکاؤنٹ کا نام"), str(store, "merchant_name"), false);
            var account = field(tr("Merchant account / mobile", "مرچنٹ اکاؤنٹ یا موبائل"), str(store, "merchant_account"), false);
            var instructions = field(tr("Payment instructions", "ادائیگی کی ہدایات"), str(store, "payment_instructions"), false);
            host.workflowBody.addView(text(tr("Customers pay directly to this merchant account. Verify payment before confirming orders.", "گاہک براہ راست اس مرچنٹ اکاؤنٹ میں ادائیگی کریں گے۔ آرڈر کی تصدیق سے پہلے رقم چیک کریں۔"), 15));
            cancel();
            submit(tr("Save shop settings", "محفوظ کریں"), button -> {
                if (!required(headline)) return;
                // Merchant name and account are required only when the shop is shown online.
                if (active.isChecked() && !required(merchant, account)) return;
                var request = body("headline", value(headline), "description", value(description),
                        "merchant_name", value(merchant), "merchant_account", value(account),
                        "payment_instructions", value(instructions));
                request.addProperty("enabled", active.isChecked());
                // The reservation time is always sent as 30.
                request.addProperty("reservation_minutes", 30);
                // Saving returns to the More menu.
                save("PUT", "online-store", request, button, this::more);
            });
        });
    }

    /**
     * Shows an order's details, items and payment image, then the actions allowed for its status;
     * other statuses get no action buttons.
     */
    private void orderDetail(JsonObject order) {
        form(str(order, "order_number"));
        host.workflowBody.addView(text(str(order, "customer_name") + "\n" + str(order, "customer_phone") + "\n"
                + str(order, "status") + "\n" + rupees(order, "total") + "\n"
                + tr("Payment reference: ", "ادائیگی حوالہ: ") + str(order, "payment_reference"), 17));
        for (var row : arr(order.get("items"))) {
            var line = obj(row);
            host.workflowBody.addView(text(str(line, "product_name") + " × " + str(line, "quantity"), 16));
        }
        // Only data URLs of images are decoded; anything else shows no proof.
        String proof = str(order, "payment_proof_data");
        // The text after the first comma is decoded; a RuntimeException while decoding or adding
        // the image shows a notice instead.
        if (proof.startsWith("data:image/")) try {
            var bytes = android.util.Base64.decode(proof.substring(proof.indexOf(',') + 1), android.util.Base64.DEFAULT);
            var image = new ImageView(host);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            host.workflowBody.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200)));
        } catch (RuntimeException ignored) { host.workflowBody.addView(text(tr("Payment image unavailable", "ادائیگی کی تصویر دستیاب نہیں"), 14)); }

        // The order's action endpoints share this base path.
        String path = "online-orders/" + str(order, "id");
        String status = str(order, "status");
        // A submitted payment can be verified or rejected; rejection opens a new panel that
        // requires a reason.
        if ("payment_submitted".equals(status)) {
            host.workflowBody.addView(text(tr("Verify the merchant account payment before confirming.", "تصدیق سے پہلے مرچنٹ اکاؤنٹ میں رقم چیک کریں۔"), 16));
            submit(tr("Verify payment", "ادائیگی تصدیق کریں"), b -> save("POST", path + "/verify", new JsonObject(), b, this::orders));
            button(host.workflowBody, tr("Reject payment", "ادائیگی مسترد کریں"), () -> {
                form(tr("Reject payment", "ادائیگی مسترد کریں"));
                var reason = field(tr("Reason", "وجہ"), "", false);
                cancel();
                submit(tr("Reject", "مسترد"), b -> {
                    if (!required(reason)) return;
                    save("POST", path + "/reject", body("reason", value(reason)), b, this::orders);
                });
            });
        } else if ("confirmed".equals(status)) {
            // A confirmed order is marked ready once packed; the email result comes back through
            // save()'s email_status toast.
            submit(tr("Packed — send bill & notify customer", "پیک ہو گیا — بل اور اطلاع بھیجیں"), b -> save("POST", path + "/ready", new JsonObject(), b, this::orders));
        } else if ("ready".equals(status)) {
            // A ready order can resend its bill email and show the result as a toast, without
            // closing the panel.
            button(host.workflowBody, tr("Retry bill email", "بل کی ای میل دوبارہ بھیجیں"), () -> api.businessRequest("POST", path + "/notify",
                    new JsonObject(), new ApiCallback<>() {
                        public void onError(ApiException e) { host.showApiError(e); }
                        public void onSuccess(JsonElement d) { Toast.makeText(host, str(d.getAsJsonObject(), "email_status"), Toast.LENGTH_LONG).show(); }
                    }));
            // Completing collection requires the pickup code the customer gives.
            var pickup = field(tr("Customer pickup code", "گاہک کا وصولی کوڈ"), "", false);
            submit(tr("Complete collection", "وصولی مکمل"), b -> {
                if (!required(pickup)) return;
                save("POST", path + "/collect", body("pickup_code", value(pickup)), b, this::orders);
            });
        }
    }

    /**
     * Fbr status page: a taxpayer card, then one card per readiness issue and one per submission.
     */
    private void fbr() {
        title(tr("FBR status", "ایف بی آر اسٹیٹس"));
        get("fbr/overview", data -> {
            // Missing sections become empty objects, so the cards show empty values instead of
            // failing.
            var root = obj(data); var settings = obj(root.get("settings")); var readiness = obj(root.get("readiness"));
            card(tr("Taxpayer profile", "ٹیکس پروفائل"), "NTN: " + str(settings, "ntn") + "\n" + str(settings, "province") + "\n" + str(settings, "address") + "\n" + tr("Enabled: ", "فعال: ") + str(settings, "enabled"), null);
            // Each issue is read as a string and becomes its own action card.
            for (var problem : arr(readiness.get("issues"))) card(tr("Action required", "ضروری کام"), problem.getAsString(), null);
            // Each submission card shows its status, fiscal invoice number and any error text.
            for (var row : arr(root.get("submissions"))) { var item = obj(row); card(str(item, "invoice_number"), str(item, "status") + "\n" + str(item, "fiscal_invoice_number") + "\n" + str(item, "error"), null); }
        });
    }
}
