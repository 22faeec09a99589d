/*
 * Runs the point-of-sale screen. It loads a bootstrap snapshot of products, categories, branches
 * and access rights, filters the product grid, and walks a sale from product pick through cart,
 * payment and receipt inside one reusable overlay panel. Every step calls openWorkflowPanel, which
 * empties the panel body and action row, so each show method rebuilds its whole view and adds
 * buttons through panelButton in left-to-right order. The cart comes from a ViewModel and is
 * written as a draft on every dock update, while a pending sale in the session store freezes cart
 * edits until checkout is retried. While the screen is in the foreground a main-thread handler
 * repeats a bootstrap refresh and an online-order poll every 15 seconds, and a scale screen
 * returns weighed readings through a launcher whose state survives recreation.
 */
package com.midevex.pos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as the product grid's listener; the fields below hold the bootstrap snapshot, the overlay
 * panel views, and the in-flight scale and polling state that the methods share.
 */
public final class PosActivity extends AppCompatActivity implements ProductAdapter.Listener {
    private ApiClient api;
    /**
     * Full, unfiltered product list from the last bootstrap; filterProducts derives the grid from
     * it, and the scale result replaces entries in it by id.
     */
    private final List<Product> allProducts = new ArrayList<>();
    /**
     * Empty string means all categories; any other value must equal a product's category id for
     * the product to stay in the grid.
     */
    private String selectedCategory = "";
    /**
     * Empty until a bootstrap succeeds or a branch is picked; showPayment refuses to open while it
     * is still empty.
     */
    private String branchId = "";
    /**
     * Null means walk-in customer; reset each time the payment panel opens and set from the
     * customer spinner.
     */
    private String selectedCustomerId;
    private String businessName = "";
    /**
     * Base64 image text, possibly with a prefix ending in a comma; empty means the default
     * storefront icon is shown.
     */
    private String shopPhoto = "";
    private List<Branch> branches = new ArrayList<>();
    private Cart cart;
    private ProductAdapter productAdapter;
    private CategoryAdapter categoryAdapter;
    private MaterialToolbar toolbar;
    private RecyclerView products;
    private TextInputEditText search;
    private CircularProgressIndicator loading;
    private View empty;
    private TextView cartItems;
    private TextView cartTotal;
    /**
     * Scale round-trip state: set just before ScaleActivity launches, read when its result
     * returns, and written to the saved-instance bundle so a recreated activity can still finish
     * the weighed sale.
     */
    private boolean scaleByAmount;
    private String scaleInput = "";
    private Product scaleProduct;
    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * activity result API requires; the callback merges the scale outcome back into a reopened
     * weighed-sale panel.
     */
    private final ActivityResultLauncher<Intent> scaleReader = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // scaleProduct is restored in onCreate when the activity was recreated while the
                // scale screen was open; when it is null there is no weighed sale to resume, so
                // the result is dropped.
                Product product = scaleProduct;
                if (product == null) return;
                // The scale screen may return an updated copy of the product, for example after a
                // rate edit; the copy is adopted only when its id matches, and unparsable JSON
                // leaves the original in place.
                if (result.getData() != null && result.getData().hasExtra("product_json")) {
                    try {
                        Product fresh = new Gson().fromJson(
                                result.getData().getStringExtra("product_json"), Product.class);
                        if (fresh != null && product.getId().equals(fresh.getId())) product = fresh;
                    } catch (RuntimeException ignored) {}
                }
                // Starts from the text typed before launching, so a cancelled or failed reading
                // reopens the panel with the same entry.
                String inputValue = scaleInput;
                boolean readingWasExactTarget = false;
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    try {
                        BigDecimal weightKg = new BigDecimal(
                                result.getData().getStringExtra("weight_kg"));
                        // Zero, negative, missing or malformed weights are ignored; a missing
                        // extra makes the BigDecimal constructor throw, and the catch below
                        // swallows it so the typed input is kept.
                        if (weightKg.signum() > 0) {
                            // In weight mode the reading becomes the input: 0.25 kg on a product
                            // sold in g becomes "250", otherwise it stays "0.25". In amount mode
                            // the typed rupee amount is kept and only the target_confirmed flag is
                            // taken.
                            if (!scaleByAmount) {
                                BigDecimal value = "g".equalsIgnoreCase(product.getUnit())
                                        ? weightKg.movePointRight(3) : weightKg;
                                inputValue = value.toPlainString();
                            } else {
                                readingWasExactTarget =
                                        result.getData().getBooleanExtra("target_confirmed", false);
                            }
                        }
                    } catch (RuntimeException ignored) {}
                }
                // Swaps the refreshed product into the cached list so the grid and later
                // selections use its current rate.
                for (int i = 0; i < allProducts.size(); i++) {
                    if (allProducts.get(i).getId().equals(product.getId())) allProducts.set(i, product);
                }
                // scaleProduct is cleared before the panel reopens so onSaveInstanceState stops
                // saving a finished round trip.
                filterProducts(); scaleProduct = null;
                showWeightedSale(product, scaleByAmount, inputValue, readingWasExactTarget);
            });
    /**
     * Keeps only one bootstrap request in flight; calls made meanwhile are dropped, not queued.
     */
    private boolean bootstrapLoading;
    /**
     * Set from the bootstrap result and forced on by load errors and by network errors while
     * loading customers; it limits payment to cash and sends completed sales to the saved-bill
     * view.
     */
    private boolean offlineMode;
    private boolean fbrEnabled;
    /**
     * Null until the first successful bootstrap; order polling, order intents and the starter
     * button all wait for it.
     */
    private BusinessAccess businessAccess;
    private NativeWorkspace workspace;
    /**
     * Left package-visible, unlike the other panel views; openWorkflowPanel and closeWorkflowPanel
     * empty both each time the panel is reused.
     */
    LinearLayout workflowBody, workflowActions;
    private LinearLayout workflowPanel;
    private TextView workflowTitle;
    private FrameLayout workflowOverlay;
    /**
     * Bound to the main looper, so the periodic refresh touches views on the UI thread.
     */
    private final Handler syncHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * Order ids returned by the previous poll; each successful poll replaces the set with the ids
     * it read, so IncomingOrderState always compares against the last reply.
     */
    private final Set<String> observedOrderIds = new HashSet<>();
    /**
     * checkingOrders blocks overlapping order polls; foreground is true between onStart and onStop
     * and gates both polling and the periodic refresh.
     */
    private boolean checkingOrders, foreground;
    private ConnectionWatch connectionWatch;
    /**
     * A granted notification permission triggers an immediate poll; a denial does nothing further.
     */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> { if (granted) pollOnlineOrders(); });
    /**
     * A scanned code is placed in the search box, which filters the grid through the text watcher.
     * If a product's barcode matches exactly, ignoring case, it is selected as if tapped and the
     * search is cleared; with no match the filtered grid stays visible.
     */
    private final ActivityResultLauncher<Intent> scanner = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                String barcode = result.getData().getStringExtra("barcode");
                if (barcode == null || barcode.isEmpty()) return;
                search.setText(barcode);
                for (Product product : allProducts) {
                    if (barcode.equalsIgnoreCase(product.getBarcode())) {
                        onProductSelected(product);
                        search.setText("");
                        break;
                    }
                }
            });

    /**
     * Self-rescheduling refresh: each run posts itself again 15 seconds later, and the
     * removeCallbacks in onStop is what ends the cycle.
     */
    private final Runnable refreshFromServer = new Runnable() {
        @Override public void run() {
            // A run already queued when the screen went to the background ends here without
            // rescheduling, as does one for a screen that stopped at login or a storage error
            // before building its views.
            if (!foreground || workspace == null) return;
            // The bootstrap reload is skipped while a panel is open so a half-built sale step is
            // not disturbed, but order polling still happens.
            if (!isWorkflowOpen()) loadData(true);
            pollOnlineOrders();
            syncHandler.postDelayed(this, 15_000);
        }
    };

    /**
     * Fetches the business's online orders, updates the toolbar item with the waiting count and
     * offers a snackbar for new ones. It returns early until the toolbar and access rights exist,
     * while another poll is running, or when the screen is in the background.
     */
    private void pollOnlineOrders() {
        if (api == null || toolbar == null || businessAccess == null || checkingOrders || !foreground) return;
        // The user is captured before the request so a reply that arrives after a logout or
        // account switch can be recognised and dropped.
        User observedUser = api.getSessionStore().getUser();
        if (observedUser == null || observedUser.getBusinessId() == null) return;
        checkingOrders = true;
        api.businessRequest("GET", "online-orders", null, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement value) {
                // Cleared first so every exit path below, including the early returns, lets the
                // next poll run.
                checkingOrders = false;
                if (isDestroyed() || !foreground || !value.isJsonArray()) return;
                User currentUser = api.getSessionStore().getUser();
                if (currentUser == null || !currentUser.getId().equals(observedUser.getId()))
                    return;
                // Compares this reply with the ids of the previous poll; the remembered set is
                // then replaced with the returned ids so the next poll compares against this one.
                IncomingOrderState state = IncomingOrderState.read(
                        value.getAsJsonArray(), observedOrderIds);
                observedOrderIds.clear(); observedOrderIds.addAll(state.ids);
                // The waiting count drives the menu title: 3 gives "Online orders (3)", and 0
                // restores the plain title.
                int waiting = MerchantAlerts.inspect(PosActivity.this,
                        value.getAsJsonArray(), observedUser);
                MenuItem item = toolbar.getMenu().findItem(R.id.action_online_orders);
                if (item != null) item.setTitle(waiting > 0
                        ? "Online orders (" + waiting + ")" : "Online orders");
                if (state.fresh > 0) {
                    Snackbar.make(findViewById(R.id.bottom_navigation), state.fresh +
                                    " online order(s) waiting for payment review",
                                    Snackbar.LENGTH_LONG)
                            .setAction("View", v -> {
                                // Goes through handleOrderIntent with the observed account id, so
                                // the same account check and open-panel confirmation apply as for
                                // an incoming intent.
                                handleOrderIntent(new Intent()
                                        .putExtra("open_online_orders", true)
                                        .putExtra("account_id", observedUser.getId()));
                            }).show();
                }
            }
            @Override public void onError(ApiException error) { checkingOrders = false; }
        });
    }

    /**
     * Creates the alert channels, then asks for the notification permission on API 33 and above
     * when it is missing; otherwise it polls at once. After the prompt, polling follows only if
     * the permission was granted.
     */
    private void enableOrderNotifications() {
        MerchantAlerts.channels(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && !MerchantAlerts.permitted(this))
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        else pollOnlineOrders();
    }

    /**
     * Opens online orders for an intent carrying open_online_orders, only when it belongs to the
     * signed-in account. Until the workspace and access rights exist it returns before touching
     * the extra, so the call after the first bootstrap can still act on it; once checked, the
     * extra is removed so later calls with the same intent do not reopen the list.
     */
    private void handleOrderIntent(Intent intent) {
        if (workspace == null || businessAccess == null
                || !intent.getBooleanExtra("open_online_orders", false)) return;
        intent.removeExtra("open_online_orders");
        User current = api.getSessionStore().getUser();
        if (current == null || !current.getId().equals(intent.getStringExtra("account_id"))) return;
        // An open panel may hold an unfinished sale step, so the cashier confirms before it is
        // closed; the cart itself is kept outside the panel.
        if (isWorkflowOpen()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Online orders")
                    .setMessage("Open incoming orders? Your selling cart will stay saved.")
                    .setNegativeButton("Keep editing", null)
                    .setPositiveButton("Open orders", (dialog, which) -> {
                        closeWorkflowPanel(); workspace.openOnlineOrders();
                    }).show();
        } else workspace.openOnlineOrders();
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes this the intent getIntent returns, which the bootstrap success path
        // checks again.
        super.onNewIntent(intent); setIntent(intent); handleOrderIntent(intent);
    }

    @Override protected void onStart() {
        // foreground is set before polling because pollOnlineOrders refuses to run otherwise.
        super.onStart(); foreground = true; if (connectionWatch != null) connectionWatch.start();
        MerchantAlerts.schedule(this);
        // Removing any queued refresh before posting keeps exactly one pending refresh on the
        // handler.
        pollOnlineOrders(); syncHandler.removeCallbacks(refreshFromServer);
        syncHandler.postDelayed(refreshFromServer, 15_000);
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloads quietly on every return to the screen, for example after the saved-bills screen,
        // unless a panel is open; workspace is null when onCreate returned early for login or a
        // storage error.
        if (workspace != null && !isWorkflowOpen()) loadData(true);
    }

    @Override protected void onStop() {
        // Cleared before super.onStop so a queued refresh or a late poll reply sees the screen as
        // backgrounded.
        foreground = false; syncHandler.removeCallbacks(refreshFromServer);
        if (connectionWatch != null) connectionWatch.stop(); super.onStop();
    }

    /**
     * The overlay counts as open only while visible; closeWorkflowPanel hides it with GONE.
     */
    boolean isWorkflowOpen() {
        return workflowOverlay != null && workflowOverlay.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scale state is restored first because the scale launcher's result can be delivered to
        // this recreated instance, and its callback reads these fields.
        if (savedInstanceState != null) {
            try {
                scaleProduct = new Gson().fromJson(
                        savedInstanceState.getString("scale_product"), Product.class);
            } catch (RuntimeException ignored) {}
            scaleInput = savedInstanceState.getString("scale_input", "");
            scaleByAmount = savedInstanceState.getBoolean("scale_amount");
        }
        // The cart comes from the ViewModel, so it outlives configuration changes; it is built
        // from the session store.
        api = ApiClient.getInstance(this);
        cart = new ViewModelProvider(this).get(PosViewModel.class)
                .getCart(api.getSessionStore());
        // Without a session the activity hands over to login and stops before inflating any
        // layout, leaving views and workspace null.
        if (!api.getSessionStore().isLoggedIn()) { openLogin(); return; }
        try {
            // Recovers an interrupted checkout: a sale left pending in the session store is queued
            // in the offline store with a recovery note naming its client reference.
            OfflineStore store = api.offlineStore();
            SaleRequest recovered = api.getSessionStore().pendingSale();
            if (recovered != null)
                store.add(recovered, "Recovered unconfirmed bill\nReference: " +
                        recovered.getClientReference());
            // If a sale was recovered, or the current sale reference is already in the ledger, the
            // checkout is finished and the cart emptied so the same items are not billed a second
            // time.
            if (recovered != null || store.snapshot()
                    .find(api.getSessionStore().saleReference()) != null) {
                api.getSessionStore().finishCheckout(); cart.clear();
            }
            // Any still-pending offline bills schedule a background sync.
            if (store.snapshot().pending() > 0) OfflineSyncJob.schedule(this);
        } catch (RuntimeException problem) {
            // A failure while reading or writing offline storage blocks the screen; closing the
            // dialog finishes the activity.
            new MaterialAlertDialogBuilder(this).setMessage(problem.getMessage())
                    .setPositiveButton(R.string.close, (d, w) -> finish()).show();
            return;
        }
        setContentView(R.layout.activity_main);
        bindViews();
        // Built after setContentView because the overlay is added on top of the inflated layout.
        buildWorkflowPanel();
        toolbar.setLogo(null);
        toolbar.setSubtitle(null);
        toolbar.setTitleTextAppearance(this, R.style.TextAppearance_GreenzPOS_Toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_shop_front);
        toolbar.setNavigationContentDescription("Shop front photo");
        // Created before configureActions because the navigation, toolbar and menu listeners call
        // into it.
        workspace = new NativeWorkspace(this, api);
        toolbar.setNavigationOnClickListener(v -> workspace.editShopPhoto(shopPhoto));
        configureLists();
        configureActions();
        // Runs when connectivity returns: announces it, schedules offline sync, polls orders and
        // refreshes unless a panel is open. onStart and onStop start and stop the watch.
        connectionWatch = new ConnectionWatch(this, () -> {
            Snackbar.make(findViewById(R.id.bottom_navigation),
                    "Back online — checking saved bills and live stock", Snackbar.LENGTH_LONG).show();
            MerchantAlerts.reconnected(this, api.getSessionStore().getUser());
            OfflineSyncJob.schedule(this);
            pollOnlineOrders();
            if (!isWorkflowOpen()) loadData(true);
        });
        MerchantAlerts.channels(this);
        // On API 33 and above the permission prompt is offered once automatically; the flag is
        // saved before asking, so a denial is not re-prompted on later launches and the menu
        // action remains the way to ask again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && !getPreferences(MODE_PRIVATE).getBoolean("notification_permission_asked", false)) {
            getPreferences(MODE_PRIVATE).edit()
                    .putBoolean("notification_permission_asked", true).apply();
            enableOrderNotifications();
        }
        // Usually has no effect here because businessAccess is still null; the bootstrap success
        // path repeats the call.
        handleOrderIntent(getIntent());
        updateCartDock();
        // The first load is a foreground one, so the spinner shows and errors open a dialog.
        loadData();
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        products = findViewById(R.id.recycler_products);
        search = findViewById(R.id.edit_search);
        loading = findViewById(R.id.progress_products);
        empty = findViewById(R.id.layout_empty_products);
        cartItems = findViewById(R.id.text_cart_items);
        cartTotal = findViewById(R.id.text_cart_total);
    }

    /**
     * Builds the single overlay that every sale step reuses: a dimmed full-screen layer holding a
     * card with a title row, a scrolling body and a bottom action row. In landscape the card is
     * 430 dp wide at the end edge; in portrait it fills the width from the bottom with a 60 dp top
     * margin.
     */
    private void buildWorkflowPanel() {
        workflowOverlay = new FrameLayout(this);
        // Clickable so taps on the dim layer do not fall through to the product grid below.
        workflowOverlay.setVisibility(View.GONE); workflowOverlay.setClickable(true);
        workflowOverlay.setBackgroundColor(Color.argb(55, 0, 30, 24));
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(Color.WHITE); card.setRadius(dp(22));
        card.setCardElevation(dp(12));
        workflowPanel = new LinearLayout(this);
        workflowPanel.setOrientation(LinearLayout.VERTICAL);
        workflowPanel.setPadding(dp(20), dp(16), dp(20), dp(14));
        card.addView(workflowPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        workflowTitle = text("", 21, true); header.addView(workflowTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton close = new ImageButton(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setContentDescription(getString(R.string.close));
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setPadding(dp(12), dp(12), dp(12), dp(12));
        close.setOnClickListener(v -> closeWorkflowPanel());
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        workflowPanel.addView(header);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        workflowBody = new LinearLayout(this); workflowBody.setOrientation(LinearLayout.VERTICAL);
        workflowBody.setPadding(0, dp(8), 0, dp(8));
        scroll.addView(workflowBody, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll body take all space left between the header
        // and the action row.
        workflowPanel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        workflowActions = new LinearLayout(this); workflowActions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        workflowActions.setOrientation(LinearLayout.HORIZONTAL);
        workflowPanel.addView(workflowActions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        FrameLayout.LayoutParams panelLayout = new FrameLayout.LayoutParams(
                landscape ? dp(430) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        panelLayout.gravity = landscape ? Gravity.END : Gravity.BOTTOM;
        panelLayout.setMargins(dp(10), dp(10), dp(10), dp(10));
        if (!landscape) panelLayout.topMargin = dp(60);
        workflowOverlay.addView(card, panelLayout);
        // Tapping the dim area closes the panel; the card's empty click listener consumes taps
        // inside it so they never reach the overlay.
        workflowOverlay.setOnClickListener(v -> closeWorkflowPanel());
        card.setOnClickListener(v -> {});
        addContentView(workflowOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Back closes an open panel; otherwise the callback steps aside for one re-dispatch so the
        // default back handling runs, and is enabled again for the next panel.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (workflowOverlay.getVisibility() == View.VISIBLE) closeWorkflowPanel();
                else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    /**
     * Every panel starts with an empty body and action row, scrolled to the top; callers then add
     * body views and buttons.
     */
    void openWorkflowPanel(String title) {
        workflowTitle.setText(title); workflowBody.removeAllViews(); workflowActions.removeAllViews();
        ((ScrollView) workflowBody.getParent()).scrollTo(0, 0);
        workflowOverlay.setVisibility(View.VISIBLE);
        NativeMotion.enter(workflowBody);
    }

    /**
     * Views are removed as well as hidden, so the next open starts clean and no listeners of a
     * closed step remain attached.
     */
    void closeWorkflowPanel() {
        workflowOverlay.setVisibility(View.GONE);
        workflowBody.removeAllViews(); workflowActions.removeAllViews();
    }

    /**
     * Adds a button to the action row and returns it; with zero width and weight 1 the buttons
     * split the row equally in the order added, which showPayment relies on to find its last
     * button.
     */
    MaterialButton panelButton(String label, boolean primary, View.OnClickListener listener) {
        // Primary buttons use the app's filled button style attribute
        MaterialButton button = new MaterialButton(this, null, primary
                ? 2130903857
                : com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(label); button.setAllCaps(false); button.setTextSize(14);
        button.setMinWidth(0); button.setPadding(dp(8), 0, dp(8), 0);
        button.setInsetTop(dp(2)); button.setInsetBottom(dp(2));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                0, dp(50), 1); parameters.setMarginStart(dp(6));
        workflowActions.addView(button, parameters); return button;
    }

    /**
     * The on-screen number pad replaces the soft keyboard: the keyboard is suppressed on focus and
     * hidden if it shows anyway, while the numeric decimal input type still applies to hardware
     * keys.
     */
    void prepareEmbeddedNumberInput(EditText input) {
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setShowSoftInputOnFocus(false); input.setTextSize(24);
        input.setSelectAllOnFocus(false);
        input.setOnFocusChangeListener((view, focused) -> {
            if (focused) ((android.view.inputmethod.InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
        });
    }

    /**
     * Builds a four-row keypad that edits target's text directly. Backspace drops the last
     * character, a second decimal point is ignored, and the cursor moves to the end after each
     * key. Example: "12." plus "." stays "12.", then "5" gives "12.5", then backspace gives "12.".
     */
    View numberPad(EditText target) {
        LinearLayout pad = new LinearLayout(this);
        pad.setOrientation(LinearLayout.VERTICAL);
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"},
                {".", "0", "⌫"}};
        for (String[] row : rows) {
            LinearLayout keys = new LinearLayout(this); keys.setOrientation(LinearLayout.HORIZONTAL);
            for (String key : row) {
                MaterialButton button = new MaterialButton(this, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
                button.setText(key); button.setTextSize(17); button.setMinWidth(0);
                button.setInsetTop(0); button.setInsetBottom(0);
                button.setOnClickListener(v -> {
                    String value = target.getText() == null ? "" : target.getText().toString();
                    if ("⌫".equals(key)) {
                        if (!value.isEmpty()) target.setText(
                                value.substring(0, value.length() - 1));
                    } else if (!(".".equals(key) && value.contains("."))) {
                        target.setText(value + key);
                    }
                    target.setSelection(target.length());
                });
                LinearLayout.LayoutParams parameters =
                        new LinearLayout.LayoutParams(0, dp(40), 1);
                parameters.setMargins(dp(3), dp(3), dp(3), dp(3));
                keys.addView(button, parameters);
            }
            pad.addView(keys, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        }
        return pad;
    }

    /**
     * Two fixed grid columns; a category tap stores its id and refilters the grid.
     */
    private void configureLists() {
        productAdapter = new ProductAdapter(this);
        int columns = 2;
        products.setLayoutManager(new GridLayoutManager(this, columns));
        products.setAdapter(productAdapter);
        RecyclerView categoriesList = findViewById(R.id.recycler_categories);
        categoryAdapter = new CategoryAdapter(categoryId -> {
            selectedCategory = categoryId; filterProducts();
        });
        categoriesList.setAdapter(categoryAdapter);
    }

    /**
     * Adds a starter button to the empty-state layout that switches to the stock tab, found later
     * by id in filterProducts, then wires cart, scan, search, toolbar menu and bottom navigation.
     */
    private void configureActions() {
        MaterialButton addItem = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        addItem.setId(R.id.button_empty_add_item);
        addItem.setText(NativeCustomerUi.tr(this, "Add your first item", "پہلی چیز شامل کریں"));
        addItem.setAllCaps(false);
        ((LinearLayout) empty).addView(addItem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        addItem.setOnClickListener(v -> ((BottomNavigationView) findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.nav_stock));
        findViewById(R.id.button_view_cart).setOnClickListener(v -> showCart());
        findViewById(R.id.card_cart_dock).setOnClickListener(v -> showCart());
        findViewById(R.id.button_scan).setOnClickListener(v ->
                scanner.launch(new Intent(this, ScanActivity.class)));
        search.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) { filterProducts(); }
        });
        // Tapping the toolbar opens the branch picker, which does nothing with fewer than two
        // branches.
        toolbar.setOnClickListener(v -> chooseBranch());
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_sync) { loadData(); return true; }
            if (item.getItemId() == R.id.action_language) { toggleLanguage(); return true; }
            if (item.getItemId() == R.id.action_online_orders) {
                workspace.openOnlineOrders(); return true;
            }
            if (item.getItemId() == R.id.action_enable_notifications) {
                enableOrderNotifications(); return true;
            }
            if (item.getItemId() == R.id.action_logout) { confirmLogout(); return true; }
            return false;
        });
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        navigation.setItemPaddingTop(dp(6)); navigation.setItemPaddingBottom(dp(8));
        // Selected before the listener is attached, so this initial selection does not reach the
        // workspace.
        navigation.setSelectedItemId(R.id.nav_sale);
        // Every tab switch first closes any open panel, then hands the tab id to the workspace.
        navigation.setOnItemSelectedListener(item -> {
            closeWorkflowPanel();
            workspace.select(item.getItemId()); return true;
        });
    }

    /**
     * Foreground load: shows the spinner and reports any error in a dialog.
     */
    void loadData() { loadData(false); }

    /**
     * Fetches bootstrap data and applies it to the screen. A background call leaves the spinner
     * and empty view alone and, on a non-unauthorised error, only shows a retrying status; a
     * foreground call shows progress and sends every error to showApiError.
     */
    private void loadData(boolean background) {
        // Also refuses while the activity is finishing, so late timers or callbacks do not start
        // requests for a closing screen.
        if (bootstrapLoading || isFinishing() || isDestroyed()) return;
        bootstrapLoading = true;
        if (!background) {
            loading.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            findViewById(R.id.text_sync_status).setVisibility(View.INVISIBLE);
        }
        api.loadBootstrap(new ApiCallback<BootstrapData>() {
            @Override public void onSuccess(BootstrapData data) {
                // Cleared before the lifecycle check so a later load is possible even when this
                // reply is discarded.
                bootstrapLoading = false;
                if (isFinishing() || isDestroyed()) return;
                loading.setVisibility(View.GONE);
                offlineMode = data.isOffline();
                fbrEnabled = data.getProfile() != null && data.getProfile().isFbrEnabled();
                // Status example: offline data with 2 unsynced bills shows "Offline · saved <short
                // time> · 2 unsynced"; online data shows the sync_status string with the same
                // unsynced suffix.
                int outstanding = api.offlineStore().snapshot().outstanding();
                String status = data.isOffline()
                        ? "Offline · saved " + DateFormat.getTimeInstance(DateFormat.SHORT)
                        .format(new Date(data.getCachedAt())) : getString(R.string.sync_status);
                if (outstanding > 0) status += " · " + outstanding + " unsynced";
                ((TextView) findViewById(R.id.text_sync_status)).setText(status);
                findViewById(R.id.text_sync_status).setVisibility(View.VISIBLE);
                branches = new ArrayList<>(data.getBranches());
                businessName = data.getProfile() == null ? "" : data.getProfile().getName();
                shopPhoto = data.getProfile() != null ? data.getProfile().getShopPhoto() : "";
                updateShopAvatar();
                businessAccess = data.getAccess();
                // Access rights arrive here, so an order intent deferred in onCreate is acted on
                // now.
                workspace.setAccess(businessAccess); handleOrderIntent(getIntent());
                // The branch is read back from the session store, so a choice made in chooseBranch
                // persists across reloads.
                branchId = api.getSessionStore().getSelectedBranchId();
                String branchName = api.getSessionStore().getSelectedBranchName();
                showBranchInToolbar(branchName);
                categoryAdapter.submit(data.getCategories());
                // The cached list is replaced wholesale and the grid rebuilt with the current
                // category and search.
                allProducts.clear(); allProducts.addAll(data.getProducts()); filterProducts();
                // Only background refreshes ask the workspace to refresh its visible tab, and not
                // while a panel is open.
                if (background && !isWorkflowOpen()) workspace.refreshVisible();
            }

            @Override public void onError(ApiException problem) {
                bootstrapLoading = false;
                if (isFinishing() || isDestroyed()) return;
                // Any load failure switches to offline mode, limiting the next payment to cash.
                loading.setVisibility(View.GONE); offlineMode = true;
                // Background failures stay quiet unless unauthorised; unauthorised errors and all
                // foreground failures go to showApiError.
                if (background && !problem.isUnauthorized()) {
                    TextView status = findViewById(R.id.text_sync_status);
                    status.setVisibility(View.VISIBLE); status.setText("Offline · retrying");
                }
                else showApiError(problem);
            }
        });
    }

    /**
     * Rebuilds the grid from allProducts: a product stays if it is in the selected category, or
     * none is selected, and the trimmed lower-case query is empty or found in its name, SKU or
     * barcode. Example: the query " Milk" keeps a product named "Fresh milk".
     */
    private void filterProducts() {
        String query = search == null || search.getText() == null ? ""
                : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Product> filtered = new ArrayList<>();
        for (Product product : allProducts) {
            if (!selectedCategory.isEmpty() && !selectedCategory.equals(product.getCategoryId()))
                continue;
            if (!query.isEmpty()
                    && !product.getName().toLowerCase(Locale.ROOT).contains(query)
                    && !product.getSku().toLowerCase(Locale.ROOT).contains(query)
                    && !product.getBarcode().toLowerCase(Locale.ROOT).contains(query)) continue;
            filtered.add(product);
        }
        productAdapter.submit(filtered);
        // The starter button appears only when the business has no products at all, not merely no
        // matches, and the user may manage inventory or is the business owner.
        View starterButton = findViewById(R.id.button_empty_add_item);
        if (starterButton != null) {
            starterButton.setVisibility(allProducts.isEmpty() && businessAccess != null
                    && (businessAccess.can("inventory.manage")
                    || "business_owner".equals(businessAccess.getRole())) ? View.VISIBLE : View.GONE);
        }
        // The empty state follows the filtered list, so a search with no matches also shows it.
        empty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * While an unconfirmed previous bill is pending, the cart is frozen: the tap is refused and
     * the cart is shown so checkout can be retried. Weighted products open the weighing panel;
     * others go straight to cart.add with a confirmation snackbar.
     */
    @Override public void onProductSelected(Product product) {
        if (api.getSessionStore().pendingSale() != null) {
            Snackbar.make(products,
                    "Previous bill needs confirmation. Retry checkout before changing the cart.",
                    Snackbar.LENGTH_LONG).show();
            showCart(); return;
        }
        if (product.isWeighted()) showWeightedSale(product);
        else { cart.add(product); updateCartDock(); Snackbar.make(products,
                product.getName() + " " + getString(R.string.added_to_cart), Snackbar.LENGTH_SHORT).show(); }
    }

    /**
     * A fresh weighed sale starts in amount mode with empty input and no confirmed target.
     */
    private void showWeightedSale(Product product) {
        showWeightedSale(product, true, "", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (scaleProduct != null) {
            out.putString("scale_product", new Gson().toJson(scaleProduct));
            out.putString("scale_input", scaleInput); out.putBoolean("scale_amount", scaleByAmount);
        }
    }

    /**
     * Builds the weighed-item panel with two modes: selling by rupee amount, where WeightedPricing
     * derives the quantity, or by weight entered in the product's unit. defaultAmountMode and
     * initialInput restore the state returned from the scale, and confirmedTarget shows a note
     * that the exact requested amount was kept.
     */
    private void showWeightedSale(
            Product product, boolean defaultAmountMode, String initialInput, boolean confirmedTarget) {
        openWorkflowPanel(product.getName());
        LinearLayout container = workflowBody;
        TextView rate = text(getString(R.string.rupees, Money.api(product.getGrossUnitPrice()))
                + " / " + product.getUnit(), 16, true); container.addView(rate);
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout body = new LinearLayout(this);
        // Landscape puts the inputs and the keypad side by side; portrait stacks them.
        body.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        if (landscape) left.setPadding(0, 0, dp(10), 0);
        RadioGroup modeChoice = new RadioGroup(this); modeChoice.setOrientation(LinearLayout.HORIZONTAL);
        // Ids 1 and 2 are what the mode listener below tests, 1 meaning amount mode.
        RadioButton amountMode = radio(getString(R.string.sell_by_amount), 1);
        RadioButton weightMode = radio(getString(R.string.sell_by_weight), 2);
        modeChoice.addView(amountMode); modeChoice.addView(weightMode);
        amountMode.setChecked(defaultAmountMode); weightMode.setChecked(!defaultAmountMode);
        left.addView(modeChoice, matchWrap(0, 10));
        EditText amount = new EditText(this); prepareEmbeddedNumberInput(amount);
        amount.setHint(R.string.amount_rs);
        left.addView(amount, matchWrap(0, 8));
        TextView calculation = text("", 14, false); left.addView(calculation, matchWrap(0, 8));
        TextView completedReadingMessage = text(confirmedTarget
                ? NativeCustomerUi.tr(this,
                        "Scale target confirmed. Exact requested bill retained.",
                        "مشین پر مطلوبہ وزن تصدیق ہو گیا۔ بل کی وہی رقم برقرار ہے۔")
                : "", 14, false);
        left.addView(completedReadingMessage, matchWrap(0, 4));
        Button readScale = new Button(this); readScale.setAllCaps(false);
        readScale.setText(NativeCustomerUi.tr(this, "Read scale / connection settings",
                "مشین سے وزن پڑھیں / کنکشن سیٹنگز"));
        left.addView(readScale, matchWrap(0, 4));
        // Before launching the scale, amount mode needs a positive amount that WeightedPricing
        // accepts; a rejected amount clears scaleProduct again so no stale round trip is saved.
        // The product, mode and typed text are stored for scaleReader, and rate editing is allowed
        // for inventory managers and the business owner.
        readScale.setOnClickListener(v -> {
            BigDecimal initialTarget = decimal(amount);
            if (amountMode.isChecked() && initialTarget.signum() <= 0) {
                amount.setError(getString(R.string.invalid_amount)); return;
            }
            scaleProduct = product; scaleByAmount = amountMode.isChecked();
            scaleInput = amount.getText().toString();
            Intent intent = new Intent(this, ScaleActivity.class)
                    .putExtra("product_json", new Gson().toJson(product))
                    .putExtra("can_edit_rate", businessAccess != null && (
                            businessAccess.can("inventory.manage")
                                    || "business_owner".equals(businessAccess.getRole())));
            if (scaleByAmount) {
                try {
                    WeightedPricing.forRequestedAmount(product, initialTarget);
                    intent.putExtra("requested_amount", initialTarget.toPlainString());
                } catch (IllegalArgumentException invalid) {
                    scaleProduct = null;
                    amount.setError(getString(R.string.invalid_amount));
                    return;
                }
            }
            scaleReader.launch(intent);
        });
        LinearLayout presets = new LinearLayout(this); presets.setOrientation(LinearLayout.HORIZONTAL);
        // Preset rupee amounts only fill the field; they are hidden in landscape and in weight
        // mode.
        int[] amounts = {100, 200, 500, 1000};
        for (int value : amounts) {
            Button button = new Button(this); button.setAllCaps(false);
            button.setText("Rs " + value);
            button.setOnClickListener(v -> amount.setText(String.valueOf(value)));
            presets.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        left.addView(presets, matchWrap(0, 8)); if (landscape) presets.setVisibility(View.GONE);
        if (landscape) {
            body.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            body.addView(numberPad(amount), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            container.addView(body, matchWrap(0, 8));
        } else {
            body.addView(left, matchWrap(0, 0)); body.addView(numberPad(amount), matchWrap(0, 0));
            container.addView(body, matchWrap(0, 8));
        }
        // Live preview recomputed on every edit. Amount mode shows the requested total and derived
        // quantity; weight mode multiplies the unit rate by the entry, so 0.5 at a rate of 240
        // gives 120 before Money formatting. Any pricing error blanks the preview and leaves the
        // error to the add button.
        Runnable preview = () -> {
            try {
                BigDecimal value = decimal(amount);
                if (value.signum() <= 0) { calculation.setText(""); return; }
                if (amountMode.isChecked()) {
                    WeightedPricing.Calculation r = WeightedPricing.forRequestedAmount(product, value);
                    calculation.setText(getString(R.string.weighted_preview,
                            Money.api(r.getRequestedTotal()),
                            Money.quantity(r.getQuantity(), product.getUnit()), product.getUnit()));
                } else {
                    BigDecimal total = Money.value(product.getGrossUnitPrice().multiply(value));
                    calculation.setText(getString(R.string.rupees, Money.api(total)));
                }
            } catch (RuntimeException ignored) { calculation.setText(""); }
        };
        amount.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                // Editing the input removes the scale confirmation note, because the entry no
                // longer matches the confirmed target.
                completedReadingMessage.setText("");
                preview.run();
            }
        });
        // Switching mode clears the input, since a number typed as rupees would be wrong as a
        // weight.
        String weightHint = NativeCustomerUi.tr(this, "Weight (", "وزن (") + product.getUnit() + ")";
        modeChoice.setOnCheckedChangeListener((group, checkedId) -> {
            amount.setHint(checkedId == 1 ? getString(R.string.amount_rs) : weightHint);
            presets.setVisibility(checkedId == 1 && !landscape ? View.VISIBLE : View.GONE);
            amount.setText("");
        });
        amount.setHint(defaultAmountMode ? getString(R.string.amount_rs) : weightHint);
        presets.setVisibility(defaultAmountMode && !landscape ? View.VISIBLE : View.GONE);
        // Setting the restored input fires the watcher, which runs the preview and clears the
        // confirmation note; that is why the note is set again on the next line.
        amount.setText(initialInput);
        if (confirmedTarget) completedReadingMessage.setText(NativeCustomerUi.tr(this,
                "Scale target confirmed. Exact requested bill retained.", "مشین پر مطلوبہ وزن تصدیق ہو گیا۔ بل کی وہی رقم برقرار ہے۔"));
        panelButton(getString(R.string.cancel), false, v -> closeWorkflowPanel());
        // Amount mode stores the exact rupee amount through putExactAmount. Weight mode rounds
        // half-up to whole units for g and to three decimals otherwise: 1.23456 kg becomes 1.235,
        // 12.5 g becomes 13, and 0.0004 kg rounds to zero and is rejected. Any failure marks the
        // input with the error for the current mode.
        panelButton(getString(R.string.add_item), true, v -> {
            try {
                BigDecimal value = decimal(amount);
                if (value.signum() <= 0) throw new IllegalArgumentException();
                if (amountMode.isChecked()) cart.putExactAmount(product, value);
                else {
                    int scale = "g".equalsIgnoreCase(product.getUnit()) ? 0 : 3;
                    BigDecimal quantity = value.setScale(scale, RoundingMode.HALF_UP);
                    if (quantity.signum() <= 0) throw new IllegalArgumentException();
                    cart.put(product, quantity);
                }
                // A successful add goes straight to the cart, which replaces this panel.
                updateCartDock(); showCart();
            } catch (RuntimeException problem) {
                amount.setError(getString(amountMode.isChecked() ? R.string.invalid_amount
                        : R.string.invalid_weight));
            }
        });
    }

    /**
     * Refuses with a snackbar when the cart is empty; otherwise lists each line, the total, and
     * clear and checkout actions. Clearing is ignored while a pending sale exists, keeping the
     * cart matched to the bill awaiting retry.
     */
    private void showCart() {
        if (cart.isEmpty()) { Snackbar.make(products, R.string.cart_empty, Snackbar.LENGTH_SHORT).show(); return; }
        openWorkflowPanel(getString(R.string.cart_title));
        LinearLayout container = workflowBody;
        for (CartLine line : cart.getLines()) container.addView(cartLineView(line));
        TextView total = text(getString(R.string.total) + ": " + getString(R.string.rupees,
                Money.api(cart.getTotal())), 19, true);
        total.setGravity(Gravity.END); container.addView(total, matchWrap(0, 14));
        panelButton(getString(R.string.clear_cart), false, v -> {
            if (api.getSessionStore().pendingSale() != null) return;
            cart.clear(); updateCartDock(); closeWorkflowPanel();
        });
        panelButton(getString(R.string.checkout), true, v -> showPayment());
    }

    /**
     * One row per line: name, quantity in the product's unit, a sell-by-amount tag for
     * exact-amount lines, and the line total. Remove is ignored while a pending sale exists;
     * otherwise the cart panel is rebuilt, or closed when the last line goes.
     */
    private View cartLineView(CartLine line) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(8), 0, dp(8));
        LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        left.addView(text(line.getProduct().getName(), 15, true));
        String quantity = Money.quantity(line.getQuantity(), line.getProduct().getUnit())
                + " " + line.getProduct().getUnit();
        if (line.isExactAmount()) quantity += " • " + getString(R.string.sell_by_amount);
        left.addView(text(quantity + " — " + getString(R.string.rupees, Money.api(line.getTotal())), 13, false));
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        MaterialButton remove = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        remove.setText(R.string.remove); remove.setTextSize(11);
        remove.setOnClickListener(v -> {
            if (api.getSessionStore().pendingSale() != null) return;
            cart.remove(line.getProduct().getId()); updateCartDock(); if (cart.isEmpty()) closeWorkflowPanel(); else showCart();
        });
        row.addView(remove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        return row;
    }

    /**
     * Guards first: a business with fbrEnabled cannot bill while offline, and a branch must be
     * chosen. Offline mode offers only cash and says the bill is provisional; online it offers
     * cash, card, bank transfer and "Khata / credit", and loads registered customers when access
     * allows.
     */
    private void showPayment() {
        if (offlineMode && fbrEnabled) {
            Snackbar.make(products, "FBR-enabled billing needs an online connection",
                    Snackbar.LENGTH_LONG).show(); return;
        }
        if (branchId.isEmpty()) { Snackbar.make(products, R.string.choose_branch, Snackbar.LENGTH_LONG).show(); return; }
        openWorkflowPanel(getString(R.string.payment_title));
        // Reset each time so a customer picked for an earlier bill is not carried over.
        selectedCustomerId = null;
        LinearLayout container = workflowBody;
        TextView due = text(getString(R.string.amount_due) + ": " + getString(R.string.rupees,
                Money.api(cart.getTotal())), 20, true); container.addView(due);
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout body = new LinearLayout(this); body.setOrientation(landscape
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        if (landscape) left.setPadding(0, 0, dp(10), 0);
        Spinner methods = new Spinner(this);
        String[] labels = offlineMode ? new String[]{getString(R.string.cash)}
                : new String[]{getString(R.string.cash), getString(R.string.card),
                getString(R.string.bank_transfer), "Khata / credit"};
        methods.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        left.addView(methods, matchWrap(0, 12));
        Spinner customers = new Spinner(this);
        customers.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Walk-in customer"}));
        left.addView(customers, matchWrap(0, 8));
        EditText received;
        if (offlineMode) container.addView(text("Offline: cash only. This is a provisional bill until server sync.", 14, false));
        // Customers load asynchronously; until they arrive only the walk-in entry exists, so a
        // khata payment cannot be completed yet.
        if (!offlineMode && businessAccess != null && businessAccess.can("customers.view"))
            api.businessRequest("GET", "customers", null, new ApiCallback<JsonElement>() {
                @Override public void onSuccess(JsonElement value) {
                    JsonArray customerRows = value.getAsJsonArray();
                    // Row 0 is the walk-in entry, so spinner position p maps to customerRows[p -
                    // 1]; for example, position 2 selects the second customer returned.
                    String[] names = new String[customerRows.size() + 1]; names[0] = "Walk-in customer";
                    for (int i = 0; i < customerRows.size(); i++)
                        names[i + 1] = customerRows.get(i).getAsJsonObject().get("name").getAsString();
                    customers.setAdapter(new ArrayAdapter<>(PosActivity.this,
                            android.R.layout.simple_spinner_dropdown_item, names));
                    customers.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                        @Override public void onItemSelected(android.widget.AdapterView<?> p, View v,
                                int pos, long id) { selectedCustomerId = pos == 0 ? null
                                : customerRows.get(pos - 1).getAsJsonObject().get("id").getAsString(); }
                        @Override public void onNothingSelected(android.widget.AdapterView<?> p) {
                            selectedCustomerId = null; }
                    });
                }
                @Override public void onError(ApiException problem) {
                    // A network error during this load switches the open panel to offline
                    // cash-only; other errors go to the error dialog.
                    if (problem.isNetworkError()) {
                        offlineMode = true;
                        methods.setAdapter(new ArrayAdapter<>(PosActivity.this,
                                android.R.layout.simple_spinner_dropdown_item,
                                new String[]{getString(R.string.cash)}));
                        selectedCustomerId = null;
                    } else showApiError(problem);
                }
            });
        received = new EditText(this); prepareEmbeddedNumberInput(received);
        // Prefilled with the total, so exact cash needs no typing and the change starts at zero.
        received.setHint(R.string.amount_received); received.setText(Money.api(cart.getTotal()));
        left.addView(received, matchWrap(0, 8));
        TextView change = text(getString(R.string.change_due) + ": Rs 0.00", 14, false);
        left.addView(change); received.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                // Change never goes negative: 500 received against a total of 437.50 gives 62.50,
                // while 400 received gives zero.
                BigDecimal difference = decimal(received).subtract(cart.getTotal()).max(BigDecimal.ZERO);
                change.setText(getString(R.string.change_due) + ": " + getString(R.string.rupees, Money.api(difference))); }
        });
        if (landscape) { body.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            body.addView(numberPad(received), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            container.addView(body, matchWrap(4, 8)); }
        else { body.addView(left, matchWrap(0, 0)); body.addView(numberPad(received), matchWrap(0, 0));
            container.addView(body, matchWrap(4, 8)); }
        panelButton(getString(R.string.cancel), false, v -> showCart());
        panelButton(getString(R.string.complete_sale), true, v -> {
            // Validation by spinner position: position 3 is khata and needs a registered customer;
            // position 0 is cash and needs at least the total received. The other methods skip the
            // amount check.
            if (methods.getSelectedItemPosition() == 3 && selectedCustomerId == null) {
                received.setError("Select a registered customer for khata");
                return;
            }
            if (methods.getSelectedItemPosition() == 0
                    && decimal(received).compareTo(cart.getTotal()) < 0) {
                received.setError(getString(R.string.received_too_low));
                return;
            }
            // Positions map to payment methods in the same order as the labels built above;
            // offline only position 0 exists, so the method is always cash there.
            PaymentMethod method = methods.getSelectedItemPosition() == 1 ? PaymentMethod.CARD
                    : methods.getSelectedItemPosition() == 2 ? PaymentMethod.BANK
                    : methods.getSelectedItemPosition() == 3 ? PaymentMethod.CREDIT
                    : PaymentMethod.CASH;
            // The complete button was added after cancel, so it is the action row's last child;
            // disabling it stops a double submission, and completeSale re-enables it on failure.
            View completeActionView = workflowActions.getChildAt(workflowActions.getChildCount() - 1);
            completeActionView.setEnabled(false);
            completeSale(method, (MaterialButton) completeActionView);
        });
    }

    /**
     * Persists the sale, clears the cart, then shows either a saved-bill panel or the confirmed
     * receipt. A pending sale from an interrupted attempt is reused instead of the current cart,
     * so a retry sends the same request and client reference. Offline sales stop at the saved
     * bill; online ones trigger a sync and, if the ledger entry then carries a server sale,
     * request a shareable digital receipt.
     */
    private void completeSale(PaymentMethod method, MaterialButton actionView) {
        SaleRequest request;
        try {
            // Built from the cart first even when a recovered sale is reused, so a cart that
            // cannot form a request is reported before anything is stored.
            SaleRequest fresh = SaleRequest.paid(branchId, selectedCustomerId, cart, method, BigDecimal.ZERO, null);
            SaleRequest recovered = api.getSessionStore().pendingSale();
            // A new request takes branch, customer, items and payments from the fresh one and uses
            // the session's saleReference as its client reference.
            request = recovered != null ? recovered : new SaleRequest(
                    fresh.getBranchId(), fresh.getCustomerId(), fresh.getItems(), fresh.getPayments(),
                    BigDecimal.ZERO, "Sale Invoice", "SN001",
                    api.getSessionStore().saleReference());
        } catch (RuntimeException problem) {
            actionView.setEnabled(true);
            Snackbar.make(products, problem.getMessage(), Snackbar.LENGTH_LONG).show();
            return;
        }
        OfflineStore store = api.offlineStore();
        String reference = request.getClientReference();
        // Plain-text receipt stored with the sale: business, branch, current date and time, one
        // line per item, then subtotal, tax, total, payment method and reference.
        StringBuilder receipt = new StringBuilder(businessName).append('\n')
                .append(api.getSessionStore().getSelectedBranchName()).append('\n')
                .append(DateFormat.getDateTimeInstance().format(new Date())).append('\n');
        for (CartLine line : cart.getLines()) receipt.append(line.getProduct().getName()).append(" · ").append(line.getQuantity()).append(' ').append(line.getProduct().getUnit()).append(" = Rs ").append(Money.api(line.getTotal())).append('\n');
        receipt.append("Subtotal: Rs ").append(Money.api(cart.getSubtotal())).append("\nTax: Rs ").append(Money.api(cart.getTax())).append("\nTotal: Rs ").append(Money.api(cart.getTotal())).append("\nPayment: ").append(method.apiValue()).append("\nReference: ").append(reference);
        try {
            // The checkout is finished and the cart cleared only after the sale is persisted; if
            // persisting throws, the cart stays and the button is enabled for another try.
            api.getSessionStore().setPendingSale(request);
            api.persistSale(request, receipt.toString(), offlineMode);
            api.getSessionStore().finishCheckout();
            cart.clear(); updateCartDock();
        }
        catch (RuntimeException problem) {
            actionView.setEnabled(true);
            Snackbar.make(products, problem.getMessage(), Snackbar.LENGTH_LONG).show(); return;
        }
        // Offline sales never wait for a server reply; the panel shows the ledger entry just
        // written.
        if (offlineMode) {
            showSavedBill(store.snapshot().find(reference)); loadData(true); return;
        }
        api.syncOfflineSales(new ApiCallback<ApiClient.SyncResult>() {
            @Override public void onSuccess(ApiClient.SyncResult result) {
                if (isFinishing() || isDestroyed()) return;
                // The ledger entry read after sync decides the view: without a server sale the
                // bill is shown as saved and pending.
                OfflineLedger.Entry entry = store.snapshot().find(reference);
                if (entry == null || entry.sale == null) showSavedBill(entry);
                else api.createDigitalReceipt(entry.sale.getId(), "", "share",
                        new ApiCallback<DigitalReceiptResponse>() {
                    @Override public void onSuccess(DigitalReceiptResponse receipt) {
                        // The receipt token is stored on the ledger entry; a failed receipt
                        // request still shows the invoice, only without a QR code.
                        store.receiptToken(reference, receipt.getToken());
                        if (!isDestroyed() && !isFinishing()) showReceipt(entry.sale, receipt.getToken());
                    }
                    @Override public void onError(ApiException problem) {
                        if (!isDestroyed() && !isFinishing()) showReceipt(entry.sale, "");
                    }
                }); loadData(true);
            }
            @Override public void onError(ApiException problem) {
                if (isFinishing() || isDestroyed()) return;
                // A 401 status logs out through showApiError; any other sync failure keeps the
                // bill as a saved entry on the device.
                if (problem.getStatusCode() == 401) showApiError(problem);
                else showSavedBill(store.snapshot().find(reference));
            }
        });
    }

    /**
     * Explains a device-only bill: no entry points the cashier to saved bills, a review status
     * shows the stored error, and anything else is labelled a provisional pending receipt; the
     * stored receipt text follows whenever there is an entry.
     */
    private void showSavedBill(OfflineLedger.Entry entry) {
        openWorkflowPanel("Saved on this device");
        workflowBody.addView(text(entry == null ? "Open Saved bills & sync to review this payment."
                : "review".equals(entry.status) ? "Needs review: " + entry.error
                : "Pending sync · provisional receipt, not a confirmed invoice/FBR receipt", 17, true));
        if (entry != null) workflowBody.addView(text(entry.receipt, 16, false));
        panelButton("Saved bills & sync", false, v -> {
            closeWorkflowPanel(); startActivity(new Intent(this, OfflineQueueActivity.class));
        });
        panelButton(getString(R.string.new_sale), true, v -> closeWorkflowPanel());
    }

    /**
     * Shows the invoice number and total; with a token it adds a QR code of the public receipt
     * address and a share button, and with an empty token only the new-sale action.
     */
    private void showReceipt(SaleResponse sale, String token) {
        openWorkflowPanel(getString(R.string.sale_complete));
        LinearLayout container = workflowBody;
        TextView complete = text(getString(R.string.invoice_number, sale.getInvoiceNumber()), 17, true);
        complete.setGravity(Gravity.CENTER); container.addView(complete);
        TextView total = text(getString(R.string.total) + ": " + getString(R.string.rupees, Money.api(sale.getTotal())), 22, true);
        total.setGravity(Gravity.CENTER); container.addView(total, matchWrap(0, 8));
        String receiptUrl = token.isEmpty() ? "" : publicReceiptUrl(token);
        if (!receiptUrl.isEmpty()) {
            // The QR bitmap is 540 pixels square and is scaled into a full-width box 230 dp tall,
            // or 120 dp in landscape.
            ImageView code = new ImageView(this); code.setImageBitmap(qrCode(receiptUrl, 540));
            code.setContentDescription(getString(R.string.digital_receipt));
            container.addView(code, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 120 : 230)));
            TextView hint = text(getString(R.string.receipt_qr_hint), 13, false);
            hint.setGravity(Gravity.CENTER); container.addView(hint);
        }
        if (!receiptUrl.isEmpty()) panelButton(getString(R.string.share_receipt), false,
                v -> shareReceipt(sale, receiptUrl));
        panelButton(getString(R.string.new_sale), true, v -> closeWorkflowPanel());
    }

    /**
     * Shares the invoice number, total and receipt address as plain text through the system
     * chooser.
     */
    private void shareReceipt(SaleResponse sale, String url) {
        String message = getString(R.string.invoice_number, sale.getInvoiceNumber()) + "\n"
                + getString(R.string.total) + ": " + getString(R.string.rupees, Money.api(sale.getTotal()))
                + "\n" + url;
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(share, getString(R.string.share_receipt)));
    }

    /**
     * Appends public/receipts/, the token and /view to the fixed base, keeping a single slash
     * between base and path.
     */
    private String publicReceiptUrl(String token) {
        String base = "https://receipts.example/api/";
        if (!base.endsWith("/")) base += "/";
        return base + "public/receipts/" + token + "/view";
    }

    /**
     * Renders content as a size by size QR bitmap, one array entry per pixel at index y * size +
     * x, black for set cells; 540 gives 291,600 entries. Any encoding failure returns null, which
     * the image view shows as no image.
     */
    static Bitmap qrCode(String content, int size) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++)
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            // RGB_565 is enough because the image holds only black and white with no transparency.
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Writes the cart draft to the session store on every change, then refreshes the dock's line
     * count and total.
     */
    private void updateCartDock() {
        api.getSessionStore().saveDraft(cart);
        cartItems.setText(getString(R.string.cart_items_format, cart.getLineCount()));
        cartTotal.setText(getString(R.string.cart_total_format, Money.api(cart.getTotal())));
    }

    /**
     * Does nothing with fewer than two branches. The current branch is preselected; picking one
     * stores it in the session store, updates the title and reloads in the foreground.
     */
    private void chooseBranch() {
        if (branches.size() < 2) return;
        String[] options = new String[branches.size()]; int selected = 0;
        for (int i = 0; i < branches.size(); i++) { options[i] = branches.get(i).getName(); if (branches.get(i).getId().equals(branchId)) selected = i; }
        new MaterialAlertDialogBuilder(this).setTitle(R.string.choose_branch).setSingleChoiceItems(options, selected, (dialog, which) -> {
            Branch branch = branches.get(which); api.getSessionStore().setSelectedBranch(branch); branchId = branch.getId();
            showBranchInToolbar(branch.getName()); loadData(); dialog.dismiss();
        }).show();
    }

    private void toggleLanguage() {
        // Toggles between Urdu and English: any tag list starting with "ur", such as "ur-PK",
        // switches to "en", and anything else, including no override, switches to "ur".
        String current = AppCompatDelegate.getApplicationLocales().toLanguageTags();
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(current.startsWith("ur") ? "en" : "ur"));
    }

    /**
     * The title shows the business name, or the app title when the name is blank, and the subtitle
     * is always cleared.
     */
    private void showBranchInToolbar(String branch) {
        String visibleBusiness = businessName == null || businessName.trim().isEmpty()
                ? getString(R.string.pos_title) : businessName.trim();
        toolbar.setTitle(visibleBusiness); toolbar.setSubtitle(null);
    }

    /**
     * Warns how many bills are still unsynced before logout; confirming clears the cart, logs out
     * and returns to login.
     */
    private void confirmLogout() {
        int pending = api.offlineStore().snapshot().outstanding();
        new MaterialAlertDialogBuilder(this).setTitle(R.string.logout).setMessage(getString(R.string.logout_confirmation)
                + (pending > 0 ? "\n" + pending + " unsynced bills stay on this device for this account. Do not uninstall or clear storage." : ""))
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.logout, (d, w) -> {
                    cart.clear(); api.logout(); openLogin(); }).show();
    }

    /**
     * A 401 status ends the session and returns to login; any other error offers a foreground
     * retry through loadData.
     */
    void showApiError(ApiException problem) {
        if (problem.getStatusCode() == 401) { api.logout(); openLogin(); return; }
        new MaterialAlertDialogBuilder(this).setTitle(R.string.something_went_wrong)
                .setMessage(problem.getMessage()).setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.try_again, (d, w) -> loadData()).show();
    }

    /**
     * Clearing the task leaves login as the only screen, so back cannot return to this one.
     */
    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK)); finish();
    }

    String currentBranchId() { return branchId; }
    boolean isOffline() { return offlineMode; }

    /**
     * Turns the shop photo text into a 36 dp circular toolbar icon. Everything up to the first
     * comma is dropped, so a data-URI prefix is ignored, and text without a comma is decoded
     * whole. Any decode failure falls back to the storefront icon.
     */
    private void updateShopAvatar() {
        if (shopPhoto.isEmpty()) { toolbar.setNavigationIcon(R.drawable.ic_shop_front); return; }
        try {
            byte[] bytes = Base64.decode(shopPhoto.substring(shopPhoto.indexOf(',') + 1), Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            bounds.inSampleSize = 1;
            // Doubles the sample size until both sides fit within 256 pixels: a 1000 × 800 image
            // tries 1, 2, then stops at 4, decoding about 250 × 200.
            while (bounds.outWidth / bounds.inSampleSize > 256
                    || bounds.outHeight / bounds.inSampleSize > 256) bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false;
            Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (source == null) throw new IllegalArgumentException();
            int size = dp(36);
            Bitmap circular = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(circular);
            android.graphics.Paint paint = new android.graphics.Paint(
                    android.graphics.Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            // Centre-crop: the larger of the two scale factors fills the circle. At 72 px, a 250 ×
            // 200 source scales by 0.36 to 90 × 72 and shifts left by 9 px.
            float scale = Math.max(size / (float) source.getWidth(), size / (float) source.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((size - source.getWidth() * scale) / 2f,
                    (size - source.getHeight() * scale) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            toolbar.setNavigationIcon(new android.graphics.drawable.BitmapDrawable(
                    getResources(), circular));
        } catch (RuntimeException ignored) {
            toolbar.setNavigationIcon(R.drawable.ic_shop_front);
        }
    }

    /**
     * Returns to the sale tab with the panel closed and reloads in the foreground.
     */
    void resumeSelling() {
        closeWorkflowPanel();
        ((BottomNavigationView) findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_sale);
        loadData();
    }

    private LinearLayout verticalContainer(int horizontalPadding) {
        LinearLayout container = new LinearLayout(this); container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(horizontalPadding), dp(8), dp(horizontalPadding), dp(8)); return container;
    }
    /**
     * Creates panel text in one dark green colour at the given sp size, optionally bold.
     */
    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(Color.rgb(16, 45, 38)); if (bold) view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        return view;
    }
    /**
     * The fixed id is what the RadioGroup reports to its listener; 48 dp keeps the touch target
     * usable.
     */
    private RadioButton radio(String label, int id) { RadioButton button = new RadioButton(this); button.setText(label); button.setId(id); button.setMinHeight(dp(48)); return button; }
    private LinearLayout.LayoutParams matchWrap(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top); params.bottomMargin = dp(bottom); return params;
    }
    /**
     * Rounds to the nearest pixel: 22 dp at density 2.625 is 57.75, giving 58.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Blank or unparsable text reads as zero, so callers reject both through a signum check;
     * "1,000" with a comma also becomes zero.
     */
    private BigDecimal decimal(EditText input) { try { String value = input.getText() == null ? "" : input.getText().toString().trim(); return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value); } catch (NumberFormatException problem) { return BigDecimal.ZERO; } }
    /**
     * Lets watchers override only afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
