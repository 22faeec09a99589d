/*
 * A singleton HTTP client for a point-of-sale backend that runs blocking JSON requests on a
 * four-thread pool and posts each result or error back to the Android main thread through a
 * callback. Public request methods wrap requestBlocking in a lambda and hand it to execute.
 * execute captures the access token and user at call time, so each worker sends the token that was
 * current when the call was made, and it clears the session on a 401 for that same token.
 * persistSale records sales in a local ledger, with stricter checks when offline or in cached
 * mode, and syncBlocking later posts pending entries, up to ten per run. loadBootstrap syncs
 * first, then fetches access, profile, branches, catalogue and register state, saves them as a
 * cached catalogue, and falls back to that cache on network errors; syncLock serialises bootstrap
 * and sync.
 */
package com.midevex.pos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One shared instance holds the application context, the normalised base URL, the session store,
 * the worker pool and a main-thread handler; every network call goes through execute and
 * requestBlocking.
 */
public final class ApiClient {
    /**
     * Applied to every connection in requestBlocking; a read that exceeds 30 seconds raises
     * SocketTimeoutException, which becomes the "took too long" ApiException.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ApiClient instance;

    private final Context context;
    private final String baseUrl;
    private final Gson gson;
    private final SessionStore sessionStore;
    private final ExecutorService executor;
    private final Handler mainHandler;

    /**
     * Set by execute on the worker thread before the call runs and removed afterwards, so
     * requestBlocking sends the token captured when the call was queued, not one saved later;
     * where it is unset, requestBlocking reads the session's current token.
     */
    private final ThreadLocal<String> requestToken = new ThreadLocal<>();
    /**
     * Set at the start of syncBlocking and reset in its finally block; if it is already true,
     * syncBlocking returns a busy result without sending anything.
     */
    private final AtomicBoolean queueSync = new AtomicBoolean(false);
    private final Object syncLock = new Object();
    /**
     * True after loadBootstrap fell back to the saved catalogue and false after a full online
     * bootstrap; persistSale treats it like an explicit offline request. Volatile because worker
     * threads write it and other threads read it.
     */
    private volatile boolean cachedMode;

    private ApiClient(Context context) {
        // Keeps only the application context, so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        String configured = BuildConfig.API_BASE_URL.trim();
        // Strips every trailing slash so the leading slash that normalizePath adds gives exactly
        // one separator; a configured value ending in "api//" becomes "api".
        while (configured.endsWith("/")) {
            configured = configured.substring(0, configured.length() - 1);
        }
        this.baseUrl = configured;
        this.gson = new Gson();
        this.sessionStore = new SessionStore(context);
        // At most four requests run at once; further calls wait in the pool's queue.
        this.executor = Executors.newFixedThreadPool(4);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the first caller's context builds the instance; contexts passed later are ignored.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) instance = new ApiClient(context.getApplicationContext());
            }
        }
        return instance;
    }

    public SessionStore getSessionStore() { return sessionStore; }

    /**
     * Builds a new store on every call for whoever is signed in at that moment, so the ledger and
     * catalogue it reads follow the current session user.
     */
    OfflineStore offlineStore() {
        return new OfflineStore(context, sessionStore.getUser(), baseUrl);
    }

    boolean isCachedMode() { return cachedMode; }

    BootstrapData cachedCatalogue() {
        return offlineStore().cached(sessionStore.getAccessToken());
    }

    /**
     * True only when both users are present with equal ids and equal business ids; Objects.equals
     * lets two null business ids match. Callers use it to stop writing data once the signed-in
     * account has changed.
     */
    private boolean sameUser(User expected) {
        User current = sessionStore.getUser();
        return expected != null && current != null
                && expected.getId().equals(current.getId())
                && Objects.equals(expected.getBusinessId(), current.getBusinessId());
    }

    /**
     * Adds a sale to the offline ledger and schedules background sync, for online and offline
     * bills alike. A reference already in the ledger goes straight to store.add, skipping the
     * register lookup and every offline check below.
     */
    OfflineLedger.Entry persistSale(SaleRequest request, String receipt, boolean offline) {
        OfflineStore store = offlineStore();
        OfflineLedger ledger = store.snapshot();
        if (ledger.find(request.getClientReference()) != null) return store.add(request, receipt);
        BootstrapData cached = store.cached(sessionStore.getAccessToken());
        // The cached register counts only when a catalogue is saved, the sale's branch matches the
        // register's branch and a register id is present.
        boolean cachedRegister = cached != null && request.getBranchId().equals(cached.getCashRegisterBranchId()) && cached.getCashRegisterId() != null;
        SaleRequest identified = request;
        if (cachedRegister) {
            // Any cash payment attaches the cached register id; a sale with card and cash payments
            // gets it, while a card-only sale keeps the request unchanged.
            for (SalePaymentRequest payment : request.getPayments()) {
                if ("cash".equals(payment.getMethod())) {
                    identified = request.withRegister(cached.getCashRegisterId());
                    break;
                }
            }
        }

        // In cached or offline mode each check throws IllegalStateException rather than
        // ApiException, with a message meant for the user. The order decides which message appears
        // when several conditions fail.
        if (cachedMode || offline) {
            if (cached == null || !cached.getAccess().can("pos.sell")) {
                throw new IllegalStateException("Offline access expired. Connect and sign in again.");
            }
            if (!cachedRegister) {
                throw new IllegalStateException("Refresh this branch online with cash register access before offline billing.");
            }
            if (cached.getProfile().isFbrEnabled()) {
                throw new IllegalStateException("This FBR-enabled shop requires online billing.");
            }
            if (request.getCustomerId() != null) {
                throw new IllegalStateException("Customer/khata billing requires an online connection.");
            }
            // Every payment on an offline bill must be cash; one non-cash payment rejects the
            // whole sale.
            for (SalePaymentRequest payment : request.getPayments()) {
                if (!"cash".equals(payment.getMethod())) {
                    throw new IllegalStateException("New offline bills accept cash only.");
                }
            }
            // Each line must match a cached product by id; the scan keeps the last match if ids
            // repeat.
            for (SaleItemRequest item : request.getItems()) {
                Product product = null;
                for (Product candidate : cached.getProducts()) {
                    if (candidate.getId().equals(item.getProductId())) product = candidate;
                }
                // Stock is compared only for tracked products. Quantity 3 against stock 2.5 gives
                // compareTo 1 and throws, while quantity 2.5 against 2.5 gives 0 and passes.
                if (product == null || (product.isTrackStock()
                        && new BigDecimal(item.getQuantity()).compareTo(product.getStockQuantity()) > 0)) {
                    throw new IllegalStateException("Saved stock is insufficient. Refresh online before selling more.");
                }
            }
            // Runs after withRegister, so the offline copy keeps the attached register id.
            identified = identified.offlineCopy();
        }
        // The entry is saved before the sync job is scheduled, so the job finds it in the ledger
        // when it runs.
        OfflineLedger.Entry entry = store.add(identified, receipt);
        OfflineSyncJob.schedule(context);
        return entry;
    }

    /**
     * A missing user or business is reported as a 401 without using the pool. The store is built
     * from the user captured now, so the sync writes to that user's ledger.
     */
    void syncOfflineSales(ApiCallback<SyncResult> callback) {
        User user = sessionStore.getUser();
        if (user == null || user.getBusinessId() == null) {
            deliverError(callback, new ApiException(401, "Sign in to your shop to sync saved bills", ""));
            return;
        }
        OfflineStore store = new OfflineStore(context, user, baseUrl);
        execute(() -> syncBlocking(store, user), callback);
    }

    /**
     * Entries come from a snapshot taken at the start; non-pending entries are skipped and do not
     * count toward the limit of ten. With twelve pending sales, ten are posted and two remain
     * pending for the next run.
     */
    private SyncResult syncBlocking(OfflineStore store, User owner) throws ApiException {
        synchronized (syncLock) {
            SyncResult result = new SyncResult();
            if (!queueSync.compareAndSet(false, true)) { result.busy = true; result.pending = store.snapshot().pending(); return result; }
            try {
                int attempts = 0;
                for (OfflineLedger.Entry entry : store.snapshot().entries) {
                    if (!"pending".equals(entry.status)) continue;
                    // At most 10 pending sales are sent per run.
                    if (attempts >= 10) break;
                    attempts++;
                    // Checked before every POST, so a sign-out or account switch partway through
                    // stops the loop before another sale is sent under the new session.
                    if (!sameUser(owner)) { result.authRequired = true; break; }
                    try {
                        SaleResponse response = requestBlocking("POST", "/business/sales", entry.request, SaleResponse.class, true);
                        store.synced(entry.reference, response); result.synced++;
                    } catch (ApiException error) {
                        // The 401 is rethrown after setting the flag, so the caller receives the
                        // error rather than the partial result, and execute may then clear the
                        // session.
                        if (error.getStatusCode() == 401) { result.authRequired = true; throw error; }
                        // A 4xx other than 401 marks only that entry for review with the server's
                        // message and moves on. Any other status stops the run and leaves the
                        // remaining entries pending.
                        if (error.getStatusCode() >= 400 && error.getStatusCode() < 500) {
                            store.review(entry.reference, error.getMessage()); result.review++;
                        } else { result.offline = true; break; }
                    }
                }
                // Counts are recomputed from a fresh snapshot; review becomes outstanding minus
                // pending, replacing the loop's increments. For example, outstanding 5 with
                // pending 2 gives review 3.
                OfflineLedger after = store.snapshot();
                result.pending = after.pending();
                result.review = after.outstanding() - after.pending();
                return result;
            } finally { queueSync.set(false); }
        }
    }

    /**
     * The path is appended after "/business/" without escaping; the raw JsonElement is returned so
     * callers parse it themselves.
     */
    public void businessRequest(String method, String path, JsonObject body, ApiCallback<JsonElement> callback) {
        execute(() -> requestBlocking(method, "/business/" + path, body, JsonElement.class, true), callback);
    }

    public void customerRequest(String method, String path, JsonObject body, ApiCallback<JsonElement> callback) {
        execute(() -> requestBlocking(method, "/customer/" + path, body, JsonElement.class, true), callback);
    }

    public void authRequest(String path, JsonObject body, ApiCallback<JsonElement> callback) {
        execute(() -> requestBlocking("POST", "/auth/" + path, body, JsonElement.class, false), callback);
    }

    /**
     * GET requests to the public prefix go without a token, but any other method sends the bearer
     * token and fails with 401 before connecting if none is stored.
     */
    public void marketRequest(String method, String path, JsonObject body, ApiCallback<JsonElement> callback) {
        execute(
                () -> requestBlocking(method, "/public/" + path, body, JsonElement.class, !"GET".equalsIgnoreCase(method)),
                callback
        );
    }

    /**
     * The wrapping callback runs on the main thread and checks the response before anything is
     * saved; a missing user or empty token reports an error and leaves the session unchanged.
     */
    public void loginWithEmailCode(String challengeId, String code, ApiCallback<LoginResponse> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("challenge_id", challengeId);
        body.addProperty("code", code);
        execute(() -> requestBlocking("POST", "/auth/email-code/verify", body, LoginResponse.class, false),
                new ApiCallback<LoginResponse>() {
                    @Override public void onSuccess(LoginResponse response) {
                        if (response == null || response.getUser() == null || response.getAccessToken().isEmpty()) {
                            callback.onError(new ApiException(0, "Invalid sign-in response", ""));
                            return;
                        }
                        sessionStore.saveSession(response);
                        // Background sync is scheduled only for users attached to a business.
                        if (response.getUser().getBusinessId() != null) OfflineSyncJob.schedule(context);
                        callback.onSuccess(response);
                    }
                    @Override public void onError(ApiException error) { callback.onError(error); }
                });
    }

    /**
     * Name and phone are trimmed but the password is sent exactly as typed. The response is
     * accepted only when the returned user has the role "customer"; otherwise nothing is saved.
     */
    public void registerCustomer(
            String name,
            String phone,
            String password,
            ApiCallback<LoginResponse> callback
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name.trim());
        body.addProperty("phone", phone.trim());
        body.addProperty("password", password);
        execute(
                () -> requestBlocking("POST", "/customer/register", body, LoginResponse.class, false),
                new ApiCallback<LoginResponse>() {
                    @Override public void onSuccess(LoginResponse response) {
                        if (response == null || response.getUser() == null
                                || response.getAccessToken().isEmpty()
                                || !"customer".equals(response.getUser().getRole())) {
                            callback.onError(new ApiException(
                                    0,
                                    "Invalid customer registration response",
                                    ""
                            ));
                            return;
                        }
                        sessionStore.saveSession(response);
                        callback.onSuccess(response);
                    }
                    @Override public void onError(ApiException error) {
                        callback.onError(error);
                    }
                }
        );
    }

    /**
     * Clears only the session store; the offline ledger and cached catalogue are left as they are.
     */
    public void logout() {
        sessionStore.clear();
    }

    /**
     * Blank input is rejected on the calling thread before any request. A successful response
     * needs only a non-empty token, so the user check guards the sync scheduling.
     */
    public void login(String identity, String password, ApiCallback<LoginResponse> callback) {
        if (identity == null || identity.trim().isEmpty() || password == null || password.isEmpty()) {
            deliverError(callback, new ApiException(0, "Enter your email or phone and password", ""));
            return;
        }

        LoginBody body = new LoginBody(identity.trim(), password);
        execute(() -> requestBlocking("POST", "/auth/login", body, LoginResponse.class, false),
                new ApiCallback<LoginResponse>() {
                    @Override public void onSuccess(LoginResponse response) {
                        if (response == null || response.getAccessToken().isEmpty()) {
                            callback.onError(new ApiException(0, "The server returned an invalid login response", ""));
                            return;
                        }
                        sessionStore.saveSession(response);
                        if (response.getUser() != null && response.getUser().getBusinessId() != null) OfflineSyncJob.schedule(context);
                        callback.onSuccess(response);
                    }

                    @Override public void onError(ApiException error) {
                        callback.onError(error);
                    }
                });
    }

    /**
     * The whole task holds syncLock, so a syncOfflineSales started meanwhile waits until bootstrap
     * ends. Pending sales are posted before stock is fetched again, and the sync result itself is
     * discarded.
     */
    public void loadBootstrap(ApiCallback<BootstrapData> callback) {
        User user = sessionStore.getUser();
        if (user == null || user.getBusinessId() == null) {
            deliverError(callback, new ApiException(401, "Sign in to your shop", ""));
            return;
        }
        OfflineStore store = new OfflineStore(context, user, baseUrl);
        execute(() -> {
            synchronized (syncLock) {
            try {
                syncBlocking(store, user);
                BusinessAccess access = requestBlocking("GET", "/business/access", null, BusinessAccess.class, true);
                BusinessProfile profile = requestBlocking("GET", "/business/profile", null, BusinessProfile.class, true);
                List<Branch> branches = requestBlocking("GET", "/business/branches", null, BRANCH_LIST, true);
                List<Category> categories = Collections.emptyList();
                List<Product> products = Collections.emptyList();
                // Inventory viewers get the full category and product lists; sellers without that
                // permission get the smaller POS catalogue; with neither permission both lists
                // stay empty.
                if (access.can("inventory.view")) {
                    categories = requestBlocking("GET", "/business/categories", null, CATEGORY_LIST, true);
                    products = requestBlocking("GET", "/business/products", null, PRODUCT_LIST, true);
                } else if (access.can("pos.sell")) {
                    PosCatalogue catalogue = requestBlocking("GET", "/business/pos/catalogue", null, PosCatalogue.class, true);
                    categories = catalogue.categories;
                    products = catalogue.products;
                }
                if (branches == null) branches = Collections.emptyList();
                if (categories == null) categories = Collections.emptyList();
                if (products == null) products = Collections.emptyList();
                // Runs before the register lookup so getSelectedBranchId returns a branch from the
                // fetched list.
                selectValidBranch(branches);
                String activeBranch = null;
                String currentRegister = null;
                // The register lookup needs both permissions and at least one branch. A JSON null
                // body is stored as "none", otherwise as the register's id, so "none" can be told
                // apart from a lookup that never ran (null).
                if (access.can("pos.sell") && access.can("cash_register.manage") && !branches.isEmpty()) {
                    activeBranch = sessionStore.getSelectedBranchId();
                    JsonElement active = requestBlocking("GET",
                            "/business/cash-register/current?branch_id=" + activeBranch,
                            null, JsonElement.class, true);
                    currentRegister = active == null || active.isJsonNull() ? "none"
                            : active.getAsJsonObject().get("id").getAsString();
                }
                // Checked after all fetches so data loaded for one account is not saved under
                // another; the thrown 401 clears the session in execute only if the token is still
                // the one the call started with.
                if (!sameUser(user)) throw new ApiException(401, "Account changed. Sign in again.", "");
                BootstrapData fresh = new BootstrapData(access, profile, branches, categories, products)
                        .registerSnapshot(activeBranch, currentRegister);
                store.saveCatalogue(fresh);
                cachedMode = false;
                selectValidBranch(branches);
                // The caller receives what store.adjust returns for the fetched data, not the
                // fetched object itself.
                return store.adjust(fresh, false, System.currentTimeMillis());
            } catch (ApiException error) {
                // Only network errors for the same user fall back to the cache; HTTP errors such
                // as 403 are passed on even when a cache exists.
                if (error.isNetworkError() && sameUser(user)) {
                    BootstrapData cached = store.cached(sessionStore.getAccessToken());
                    if (cached != null) {
                        cachedMode = true;
                        selectValidBranch(cached.getBranches());
                        return cached;
                    }
                }
                throw error;
            }
        }
        }, callback);
    }

    public void getAccess(ApiCallback<BusinessAccess> callback) {
        execute(() -> requestBlocking("GET", "/business/access", null, BusinessAccess.class, true), callback);
    }

    public void getProfile(ApiCallback<BusinessProfile> callback) {
        execute(() -> requestBlocking("GET", "/business/profile", null, BusinessProfile.class, true), callback);
    }

    public void getBranches(ApiCallback<List<Branch>> callback) {
        execute(() -> requestBlocking("GET", "/business/branches", null, BRANCH_LIST, true), callback);
    }

    public void getCategories(ApiCallback<List<Category>> callback) {
        execute(() -> requestBlocking("GET", "/business/categories", null, CATEGORY_LIST, true), callback);
    }

    public void getProducts(ApiCallback<List<Product>> callback) {
        execute(() -> requestBlocking("GET", "/business/products", null, PRODUCT_LIST, true), callback);
    }

    /**
     * Posts the sale directly, without the ledger and without the offline checks in persistSale.
     */
    public void createSale(SaleRequest request, ApiCallback<SaleResponse> callback) {
        if (request == null) {
            deliverError(callback, new ApiException(0, "Sale details are required", ""));
            return;
        }
        execute(() -> requestBlocking("POST", "/business/sales", request, SaleResponse.class, true), callback);
    }

    /**
     * pathSegment trims the id and removes slashes, so " ab/c " is requested as "abc".
     */
    public void getSale(String saleId, ApiCallback<SaleReceipt> callback) {
        if (saleId == null || saleId.trim().isEmpty()) {
            deliverError(callback, new ApiException(0, "Sale id is required", ""));
            return;
        }
        execute(() -> requestBlocking(
                "GET",
                "/business/sales/" + pathSegment(saleId),
                null,
                SaleReceipt.class,
                true
        ), callback);
    }

    public void createDigitalReceipt(
            String saleId,
            String destination,
            String channel,
            ApiCallback<DigitalReceiptResponse> callback
    ) {
        if (saleId == null || saleId.trim().isEmpty()) {
            deliverError(callback, new ApiException(0, "Sale id is required", ""));
            return;
        }
        DigitalReceiptBody body = new DigitalReceiptBody(destination, channel);
        execute(() -> requestBlocking(
                "POST",
                "/business/sales/" + pathSegment(saleId) + "/digital-receipt",
                body,
                DigitalReceiptResponse.class,
                true
        ), callback);
    }

    /**
     * Keeps the current selection if it is in the list, otherwise picks the first branch, or null
     * for an empty list. A saved "b9" against branches b1 and b2 becomes b1.
     */
    private void selectValidBranch(List<Branch> branches) {
        String selected = sessionStore.getSelectedBranchId();
        for (Branch branch : branches) {
            if (branch.getId().equals(selected)) return;
        }
        sessionStore.setSelectedBranch(branches.isEmpty() ? null : branches.get(0));
    }

    /**
     * With no callback the call is not run at all. Token and user are captured on the calling
     * thread; results are posted to the main thread.
     */
    private <T> void execute(ApiCall<T> call, ApiCallback<T> callback) {
        if (callback == null) return;
        String tokenAtStart = sessionStore.getAccessToken();
        User userAtStart = sessionStore.getUser();
        executor.execute(() -> {
            requestToken.set(tokenAtStart);
            try {
                T result = call.run();
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (ApiException error) {
                // The session is cleared only if it still holds the token this call started with,
                // so a late 401 from an old session does not sign out a newer one. The catalogue
                // of a business user is invalidated first.
                if (error.getStatusCode() == 401 && tokenAtStart.equals(sessionStore.getAccessToken())) {
                    if (userAtStart != null && userAtStart.getBusinessId() != null) {
                        new OfflineStore(context, userAtStart, baseUrl).invalidateCatalogue();
                    }
                    sessionStore.clear();
                }
                deliverError(callback, error);
            } catch (Exception error) {
                deliverError(callback, networkException(error));
            } finally {
                // Removed so a pooled thread does not carry this token into the next task it runs.
                requestToken.remove();
            }
        });
    }

    /**
     * Opens one connection per call, sends optional JSON and returns the body parsed into the
     * given type. Non-2xx responses, empty bodies and unparsable JSON become ApiException, and I/O
     * failures are mapped to readable messages.
     */
    private <T> T requestBlocking(
            String method,
            String path,
            Object body,
            Type type,
            boolean authenticated
    ) throws ApiException {
        // An empty base URL fails with status 0 before any connection is made.
        if (baseUrl.isEmpty()) throw new ApiException(0, "API address is not configured", "");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl + normalizePath(path));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
            connection.setRequestProperty("X-Client", "Sample-POS-Native-Android");

            if (authenticated) {
                String token = requestToken.get() == null ? sessionStore.getAccessToken() : requestToken.get();
                if (token.trim().isEmpty()) throw new ApiException(401, "Please sign in again", "");
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            byte[] payload = null;
            if (body != null) {
                payload = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Uses the UTF-8 byte count rather than the string length, since "é" is one
                // character but two bytes.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }

            int statusCode = connection.getResponseCode();
            // Non-2xx bodies come from the error stream, which can be null; readBody turns that
            // into an empty string.
            InputStream stream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String responseText = readBody(stream);

            if (statusCode < 200 || statusCode >= 300) {
                throw new ApiException(statusCode, errorMessage(statusCode, responseText), responseText);
            }
            // Void and 204 return null before the empty-body check, so a 204 without content
            // counts as success.
            if (type == Void.class || statusCode == 204) return null;
            if (responseText.trim().isEmpty()) {
                throw new ApiException(statusCode, "The server returned an empty response", responseText);
            }
            try {
                return gson.fromJson(responseText, type);
            } catch (JsonSyntaxException error) {
                throw new ApiException(statusCode, "The server returned an unreadable response", responseText);
            }
        } catch (ApiException error) {
            throw error;
        } catch (SocketTimeoutException error) {
            throw new ApiException("The server took too long to respond", error);
        } catch (UnknownHostException error) {
            throw new ApiException("Cannot find the POS server. Check your internet connection", error);
        } catch (IOException error) {
            throw new ApiException("Cannot connect to the POS server", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Lines are joined with '\n' and the result trimmed, so line endings are normalised; JSON
     * content is not affected.
     */
    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line).append('\n');
        }
        return text.toString().trim();
    }

    /**
     * The server's "detail" is preferred, then a primitive "message". Non-JSON text makes the
     * parser throw and falls through to the status table: 503 gives the unavailable message, 422
     * gives "Request failed (422)".
     */
    private static String errorMessage(int statusCode, String responseText) {
        try {
            JsonElement parsed = JsonParser.parseString(responseText);
            if (parsed.isJsonObject()) {
                JsonObject object = parsed.getAsJsonObject();
                String detail = readableDetail(object.get("detail"));
                if (!detail.isEmpty()) return detail;
                JsonElement message = object.get("message");
                if (message != null && message.isJsonPrimitive()) return message.getAsString();
            }
        } catch (RuntimeException ignored) {
            // Fall through to a deterministic app-level message.
        }
        if (statusCode == 401) return "Your session has expired. Please sign in again";
        if (statusCode == 403) return "You do not have permission to perform this action";
        if (statusCode == 404) return "The requested item was not found";
        if (statusCode == 409) return "This action conflicts with current stock or account data";
        if (statusCode >= 500) return "The POS server is temporarily unavailable";
        return "Request failed (" + statusCode + ")";
    }

    /**
     * For an array only the first element counts: [{"msg":"Quantity must be positive"}] yields
     * that text, and ["Out of stock"] recurses to the string. Any other shape gives "", which
     * makes errorMessage try "message".
     */
    private static String readableDetail(JsonElement detail) {
        if (detail == null || detail.isJsonNull()) return "";
        if (detail.isJsonPrimitive()) return detail.getAsString();
        if (detail.isJsonArray()) {
            JsonArray array = detail.getAsJsonArray();
            if (array.size() == 0) return "";
            JsonElement first = array.get(0);
            if (first.isJsonObject()) {
                JsonElement message = first.getAsJsonObject().get("msg");
                if (message != null && message.isJsonPrimitive()) return message.getAsString();
            }
            return readableDetail(first);
        }
        if (detail.isJsonObject()) {
            JsonElement message = detail.getAsJsonObject().get("message");
            return message != null && message.isJsonPrimitive() ? message.getAsString() : "";
        }
        return "";
    }

    /**
     * A blank path yields "", so the request goes to the base URL itself; otherwise a missing
     * leading slash is added.
     */
    private static String normalizePath(String path) {
        if (path == null || path.trim().isEmpty()) return "";
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * Removing slashes stops an id from adding path levels; other characters are sent without
     * encoding.
     */
    private static String pathSegment(String value) {
        return value.trim().replace("/", "");
    }

    private static ApiException networkException(Exception error) {
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) message = "Unable to connect to the POS server";
        return new ApiException(message, error);
    }

    /**
     * On the main thread the callback runs at once, so validation errors raised from the UI arrive
     * synchronously; elsewhere they are posted to the main thread.
     */
    private <T> void deliverError(ApiCallback<T> callback, ApiException error) {
        if (callback == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) callback.onError(error);
        else mainHandler.post(() -> callback.onError(error));
    }

    /**
     * Like Callable but declares only ApiException; other exceptions from a call are caught in
     * execute.
     */
    private interface ApiCall<T> {
        T run() throws ApiException;
    }

    /**
     * Gson uses the field names as JSON keys, so renaming these fields changes the login request
     * body.
     */
    private static final class LoginBody {
        private final String identity;
        private final String password;

        private LoginBody(String identity, String password) {
            this.identity = identity;
            this.password = password;
        }
    }

    private static final class DigitalReceiptBody {
        private final String destination;
        private final String channel;

        private DigitalReceiptBody(String destination, String channel) {
            // A null destination becomes an empty string and a blank channel defaults to "share".
            this.destination = destination == null ? "" : destination.trim();
            this.channel = channel == null || channel.trim().isEmpty() ? "share" : channel.trim();
        }
    }

    /**
     * Filled by Gson, so either list is null when the server omits it; loadBootstrap replaces
     * nulls with empty lists.
     */
    private static final class PosCatalogue {
        List<Category> categories;
        List<Product> products;
    }

    /**
     * Returned by syncBlocking. busy means a sync flag was already set, authRequired means a user
     * change or 401, offline means a failure outside 4xx stopped the run; review and pending come
     * from the final snapshot.
     */
    static final class SyncResult {
        boolean busy, authRequired, offline;
        int synced, review, pending;
    }

    /**
     * TypeToken captures the generic list types Gson needs, since a class literal cannot carry
     * List<Branch>; each is built once when the class is loaded.
     */
    private static final Type BRANCH_LIST = new TypeToken<List<Branch>>() {}.getType();
    private static final Type CATEGORY_LIST = new TypeToken<List<Category>>() {}.getType();
    private static final Type PRODUCT_LIST = new TypeToken<List<Product>>() {}.getType();
}
