package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All server state, in memory, loaded from seed.json at start. Every answer is computed from
 * these objects. Callers hold the Store's monitor while they read or change it.
 */
final class Store {
    /** Permission keys, in the app's order (StaffPermissions.KEYS). */
    static final List<String> ALL_PERMISSIONS = List.of("dashboard.view", "pos.sell", "sales.view",
            "inventory.view", "inventory.manage", "purchases.view", "purchases.manage", "customers.view",
            "customers.manage", "expenses.view", "expenses.manage", "cash_register.manage", "reports.view",
            "settings.manage");
    /** The app's StaffPermissions.defaults("cashier"). */
    static final List<String> CASHIER_PERMISSIONS = List.of("dashboard.view", "pos.sell", "sales.view",
            "customers.view", "cash_register.manage");
    static final long TOKEN_SECONDS = 12 * 3600;
    static final long CODE_SECONDS = 10 * 60;

    static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, Business> businesses = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Challenge> challenges = new HashMap<>();
    /** Digital receipt token → receipt. */
    final Map<String, Receipt> receipts = new HashMap<>();
    /** Last mailed code per lower-cased email, for in-process tests. */
    final Map<String, String> mailedCodes = new HashMap<>();

    // ---- model -------------------------------------------------------------------------------

    static final class Business {
        String id, name, slug, template, subscriptionPlan, phone, email, address, province, ntn, shopPhoto;
        boolean fbrEnabled;
        BigDecimal defaultTaxRate;
        boolean pricesIncludeTax;
        int invoiceSeq, orderSeq;
        final Map<String, Branch> branches = new LinkedHashMap<>();
        final Map<String, Category> categories = new LinkedHashMap<>();
        final Map<String, Product> products = new LinkedHashMap<>();
        final Map<String, Customer> customers = new LinkedHashMap<>();
        final Map<String, Sale> sales = new LinkedHashMap<>();
        final Map<String, Sale> salesByReference = new HashMap<>();
        final Map<String, Register> registers = new LinkedHashMap<>();
        final Map<String, OnlineOrder> orders = new LinkedHashMap<>();

        Branch branch(String id) {
            Branch b = branches.get(id);
            if (b == null) throw new ApiError(404, "Branch not found");
            return b;
        }

        Register openRegister(String branchId) {
            for (Register r : registers.values()) if (r.branchId.equals(branchId) && r.isOpen()) return r;
            return null;
        }

        // More tab: suppliers and purchases, expenses, online-shop settings.
        final Map<String, Supplier> suppliers = new LinkedHashMap<>();
        final List<Purchase> purchases = new ArrayList<>();
        final Map<String, Category> expenseCategories = new LinkedHashMap<>();
        final List<Expense> expenses = new ArrayList<>();
        int purchaseSeq;
        boolean storeEnabled;
        String storeHeadline = "", storeDescription = "", merchantName = "", merchantAccount = "", paymentInstructions = "";
        int reservationMinutes = 30;

        /** Khata payments by their client_reference, so a retried payment is recorded once. */
        final Map<String, LedgerEntry> paymentsByReference = new HashMap<>();
    }

    static final class Branch {
        String id, name, address, phone;
        boolean active = true;
    }

    static final class User {
        String id, businessId, role, fullName, email, phone, password;
        boolean active = true;
        List<String> branchIds = new ArrayList<>();
        List<String> permissions = new ArrayList<>();

        boolean isStaff() {
            return businessId != null && !"customer".equals(role);
        }

        boolean can(String permission) {
            return "business_owner".equals(role) || permissions.contains(permission);
        }

        /** Customers: the ids of the shops whose updates this customer turned off. */
        final java.util.Set<String> shopUpdatesOff = new java.util.HashSet<>();

        /** Customers: the profile shops see (an empty profile name means the account's full name). */
        String profileName = "", photo = "", contactPhone = "", contactEmail = "";
        boolean promotionsAllowed;
    }

    static final class Category {
        String id, name;
    }

    static final class Product {
        String id, name, sku, barcode, categoryId, itemType, unit, hsCode, fbrUom, fbrSaleType;
        BigDecimal salePrice, costPrice, taxRate, stockQuantity, reorderLevel;
        boolean trackStock, active = true;
        JsonObject details = new JsonObject();
        final List<Movement> movements = new ArrayList<>();

        boolean isWeighted() {
            return "weighted".equalsIgnoreCase(itemType) && ("kg".equalsIgnoreCase(unit) || "g".equalsIgnoreCase(unit));
        }

        /** Changes stock and records the movement. */
        Movement move(String type, BigDecimal delta, String branchId, String reference, String note) {
            stockQuantity = stockQuantity.add(delta);
            Movement m = new Movement();
            m.id = newId();
            m.type = type;
            m.delta = delta;
            m.balanceAfter = stockQuantity;
            m.branchId = branchId;
            m.reference = reference;
            m.note = note;
            m.createdAt = Json.now();
            movements.add(m);
            return m;
        }
    }

    static final class Movement {
        String id, type, branchId, reference, note, createdAt;
        BigDecimal delta, balanceAfter;
    }

    static final class Customer {
        String id, name, phone, address, code;
        BigDecimal creditLimit = BigDecimal.ZERO;
        final List<LedgerEntry> ledger = new ArrayList<>();

        BigDecimal balance() {
            return ledger.isEmpty() ? Json.cents(BigDecimal.ZERO) : ledger.get(ledger.size() - 1).balanceAfter;
        }

        /** Debit raises what the customer owes, credit lowers it. */
        LedgerEntry post(String type, BigDecimal debit, BigDecimal credit, String note, String saleId, String reference) {
            LedgerEntry e = new LedgerEntry();
            e.id = newId();
            e.type = type;
            e.debit = Json.cents(debit);
            e.credit = Json.cents(credit);
            e.balanceAfter = Json.cents(balance().add(e.debit).subtract(e.credit));
            e.note = note;
            e.saleId = saleId;
            e.reference = reference;
            e.createdAt = Json.now();
            ledger.add(e);
            return e;
        }
    }

    static final class LedgerEntry {
        String id, type, note, saleId, reference, createdAt;
        BigDecimal debit, credit, balanceAfter;
        /** For payments received: how, where, by whom, and the customer it was for. */
        String method, branchId, staffName, clientReference, customerId;
    }

    static final class Register {
        String id, branchId, openedBy, openedAt, closedAt;
        BigDecimal openingCash = BigDecimal.ZERO, cashIn = BigDecimal.ZERO, cashOut = BigDecimal.ZERO, countedCash;

        boolean isOpen() {
            return closedAt == null;
        }

        BigDecimal expectedCash() {
            return openingCash.add(cashIn).subtract(cashOut);
        }
    }

    static final class Sale {
        String id, branchId, invoiceNumber, customerId, customerName, clientReference, claimToken, createdAt,
                registerId, staffId, staffName, invoiceType, scenarioId, fbrStatus;
        boolean offlineCreated;
        BigDecimal subtotal, tax, discount, total;
        final List<SaleLine> lines = new ArrayList<>();
        final List<Payment> payments = new ArrayList<>();
        /** The customer account that saved this bill with its claim token, once. */
        String claimedBy;
    }

    static final class SaleLine {
        String productId, productName, unit, itemType;
        BigDecimal quantity, unitPrice, taxRate, base, tax, lineTotal, nominalTotal, adjustment, requestedTotal;

        /** The product at its current price and tax, rounded as ShoppingMath.line does. */
        static SaleLine of(Product p, BigDecimal quantity) {
            SaleLine line = new SaleLine();
            line.productId = p.id;
            line.productName = p.name;
            line.unit = p.unit;
            line.itemType = p.itemType;
            line.quantity = quantity;
            line.unitPrice = p.salePrice;
            line.taxRate = p.taxRate;
            BigDecimal[] priced = priceLine(p.salePrice, quantity, p.taxRate);
            line.base = priced[0];
            line.tax = priced[1];
            line.lineTotal = priced[2];
            line.nominalTotal = priced[2];
            line.adjustment = Json.cents(BigDecimal.ZERO);
            return line;
        }
    }

    static final class Payment {
        String method, reference;
        BigDecimal amount;
    }

    static final class OnlineOrder {
        String id, orderNumber, branchId, status, customerName, customerPhone, customerEmail, paymentReference,
                paymentProofData, createdAt;
        BigDecimal total;
        final List<SaleLine> items = new ArrayList<>();
        /** Set when the order is marked ready (its bill) and rejected. */
        String saleId, invoiceNumber, pickupCode, rejectionReason;
    }

    static final class Session {
        String userId;
        long exp;
    }

    static final class Challenge {
        String id, userId, email, code, purpose;
        long expiresAt;
    }

    static final class Receipt {
        String token, businessId, saleId, channel, destination, createdAt;
    }

    // ---- helpers -----------------------------------------------------------------------------

    static String newId() {
        return UUID.randomUUID().toString();
    }

    /** A URL-safe random token (letters, digits, - and _). */
    static String randomToken(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    /** Phone numbers compare by digits; +92 3xx… and 03xx… are the same number. */
    static String phoneKey(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (digits.startsWith("92") && digits.length() == 12) digits = "0" + digits.substring(2);
        return digits;
    }

    /** ShoppingMath.line: round price × quantity to cents, then add tax on that, rounded to cents. */
    static BigDecimal[] priceLine(BigDecimal unitPrice, BigDecimal quantity, BigDecimal taxRate) {
        BigDecimal base = unitPrice.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
        BigDecimal tax = base.multiply(taxRate).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
        return new BigDecimal[]{base, tax, base.add(tax)};
    }

    Business business(User user) {
        Business b = businesses.get(user.businessId);
        if (b == null) throw new ApiError(403, "This account has no shop");
        return b;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User userByPhone(String phone) {
        String key = phoneKey(phone);
        if (key.isEmpty()) return null;
        for (User u : users.values()) if (u.phone != null && phoneKey(u.phone).equals(key)) return u;
        return null;
    }

    /** Owners use every branch; staff the branches they are assigned to. */
    static boolean canUseBranch(User user, String branchId) {
        return "business_owner".equals(user.role) || user.branchIds.contains(branchId);
    }

    /** Issues a JWT-shaped token (header.payload.random-signature) with exp in seconds. */
    String issueToken(User user) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject header = Json.of("alg", "HS256", "typ", "JWT");
        JsonObject payload = Json.of("sub", user.id, "role", user.role, "business_id", user.businessId,
                "iat", now, "exp", now + TOKEN_SECONDS);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Unlike a real HS256 JSON Web Token, whose third segment is an HMAC-SHA256 of the first
        // two segments under a secret key, this token ends in 32 random bytes. Any client that
        // checks the signature with a key will reject it. Decoding the payload without checking
        // still yields sub, role, business_id and exp. The server accepts the token only by
        // finding it in the sessions map and comparing that entry's exp.
        String token = b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + "." + randomToken(32);
        Session s = new Session();
        s.userId = user.id;
        s.exp = now + TOKEN_SECONDS;
        sessions.put(token, s);
        return token;
    }

    /** The user a bearer token belongs to, or null when it is unknown, expired or the user is disabled. */
    User userForToken(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null) return null;
        if (s.exp <= System.currentTimeMillis() / 1000) {
            sessions.remove(token);
            return null;
        }
        User u = users.get(s.userId);
        return u == null || !u.active ? null : u;
    }

    // ---- seed --------------------------------------------------------------------------------

    static Store fromSeed() {
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not found next to StandInServer.class");
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Store store = new Store();
            store.load(seed);
            return store;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void load(JsonObject seed) {
        for (JsonElement e : Json.arr(seed, "businesses")) loadBusiness(e.getAsJsonObject());
        for (JsonElement e : Json.arr(seed, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = Json.str(o, "id");
            u.businessId = o.has("business_id") ? Json.str(o, "business_id") : null;
            u.role = Json.str(o, "role");
            u.fullName = Json.str(o, "full_name");
            u.email = Json.str(o, "email");
            u.phone = Json.str(o, "phone");
            u.password = Json.str(o, "password");
            u.active = Json.bool(o, "active", true);
            for (JsonElement b : Json.arr(o, "branch_ids")) u.branchIds.add(b.getAsString());
            if (o.has("permissions")) {
                for (JsonElement p : Json.arr(o, "permissions")) u.permissions.add(p.getAsString());
            } else if ("manager".equals(u.role)) {
                u.permissions.addAll(ALL_PERMISSIONS);
            } else if ("cashier".equals(u.role)) {
                u.permissions.addAll(CASHIER_PERMISSIONS);
            } else if ("business_owner".equals(u.role)) {
                u.permissions.addAll(ALL_PERMISSIONS);
            }
            users.put(u.id, u);
        }
        loadShopUpdates(seed);
    }

    private void loadBusiness(JsonObject o) {
        Business b = new Business();
        b.id = Json.str(o, "id");
        b.name = Json.str(o, "name");
        b.slug = Json.str(o, "slug");
        b.template = Json.str(o, "template");
        b.subscriptionPlan = Json.str(o, "subscription_plan");
        b.phone = Json.str(o, "phone");
        b.email = Json.str(o, "email");
        b.address = Json.str(o, "address");
        b.province = Json.str(o, "province");
        b.ntn = Json.str(o, "ntn");
        b.shopPhoto = Json.str(o, "shop_photo");
        b.fbrEnabled = Json.bool(o, "fbr_enabled", false);
        JsonObject tax = Json.obj(o.get("tax_settings"), "tax_settings");
        b.defaultTaxRate = Json.dec(tax, "default_tax_rate", BigDecimal.ZERO);
        b.pricesIncludeTax = Json.bool(tax, "prices_include_tax", false);
        for (JsonElement e : Json.arr(o, "branches")) {
            JsonObject r = e.getAsJsonObject();
            Branch br = new Branch();
            br.id = Json.str(r, "id");
            br.name = Json.str(r, "name");
            br.address = Json.str(r, "address");
            br.phone = Json.str(r, "phone");
            br.active = Json.bool(r, "active", true);
            b.branches.put(br.id, br);
        }
        for (JsonElement e : Json.arr(o, "categories")) {
            Category c = new Category();
            c.id = Json.str(e.getAsJsonObject(), "id");
            c.name = Json.str(e.getAsJsonObject(), "name");
            b.categories.put(c.id, c);
        }
        for (JsonElement e : Json.arr(o, "products")) {
            JsonObject r = e.getAsJsonObject();
            Product p = new Product();
            p.id = Json.str(r, "id");
            p.name = Json.str(r, "name");
            p.sku = Json.str(r, "sku");
            p.barcode = Json.str(r, "barcode");
            p.categoryId = r.has("category_id") ? Json.str(r, "category_id") : null;
            p.itemType = r.has("item_type") ? Json.str(r, "item_type") : "simple";
            p.unit = r.has("unit") ? Json.str(r, "unit") : "pcs";
            p.salePrice = Json.cents(Json.needDec(r, "sale_price"));
            p.costPrice = Json.cents(Json.dec(r, "cost_price", BigDecimal.ZERO));
            p.taxRate = Json.dec(r, "tax_rate", b.defaultTaxRate);
            p.reorderLevel = Json.dec(r, "reorder_level", BigDecimal.ZERO);
            p.trackStock = Json.bool(r, "track_stock", false);
            p.active = Json.bool(r, "active", true);
            p.hsCode = Json.str(r, "hs_code");
            p.fbrUom = Json.str(r, "fbr_uom");
            p.fbrSaleType = Json.str(r, "fbr_sale_type");
            if (r.has("details")) p.details = Json.obj(r.get("details"), "details").deepCopy();
            p.stockQuantity = BigDecimal.ZERO;
            BigDecimal opening = Json.dec(r, "stock_quantity", BigDecimal.ZERO);
            if (opening.signum() != 0) p.move("adjustment", opening, null, null, "Opening stock");
            b.products.put(p.id, p);
        }
        for (JsonElement e : Json.arr(o, "customers")) {
            JsonObject r = e.getAsJsonObject();
            Customer c = new Customer();
            c.id = Json.str(r, "id");
            c.name = Json.str(r, "name");
            c.phone = Json.str(r, "phone");
            c.address = Json.str(r, "address");
            c.code = Json.str(r, "customer_code");
            c.creditLimit = Json.dec(r, "credit_limit", BigDecimal.ZERO);
            BigDecimal opening = Json.dec(r, "opening_balance", BigDecimal.ZERO);
            if (opening.signum() != 0) c.post("opening", opening, BigDecimal.ZERO, "Opening balance", null, null);
            b.customers.put(c.id, c);
        }
        for (JsonElement e : Json.arr(o, "online_orders")) {
            JsonObject r = e.getAsJsonObject();
            OnlineOrder order = new OnlineOrder();
            order.id = Json.str(r, "id");
            order.orderNumber = String.format("ORD-%06d", ++b.orderSeq);
            order.branchId = Json.str(r, "branch_id");
            order.status = Json.str(r, "status");
            order.customerName = Json.str(r, "customer_name");
            order.customerPhone = Json.str(r, "customer_phone");
            order.customerEmail = Json.str(r, "customer_email");
            order.paymentReference = Json.str(r, "payment_reference");
            order.paymentProofData = Json.str(r, "payment_proof_data");
            order.createdAt = r.has("created_at") ? Json.str(r, "created_at") : Json.now();
            order.total = BigDecimal.ZERO;
            for (JsonElement i : Json.arr(r, "items")) {
                JsonObject item = i.getAsJsonObject();
                Product p = b.products.get(Json.str(item, "product_id"));
                if (p == null) throw new IllegalStateException("seed order names unknown product " + item);
                SaleLine line = new SaleLine();
                line.productId = p.id;
                line.productName = p.name;
                line.unit = p.unit;
                line.itemType = p.itemType;
                line.quantity = Json.needDec(item, "quantity");
                line.unitPrice = p.salePrice;
                line.taxRate = p.taxRate;
                BigDecimal[] priced = priceLine(p.salePrice, line.quantity, p.taxRate);
                line.base = priced[0];
                line.tax = priced[1];
                line.lineTotal = priced[2];
                order.items.add(line);
                order.total = order.total.add(line.lineTotal);
            }
            b.orders.put(order.id, order);
        }
        loadOnlineStore(b, Json.obj(o.get("online_store"), "online_store"));
        businesses.put(b.id, b);
    }

    // ---- shop updates ------------------------------------------------------------------------

    /** Updates shops sent to their customers, oldest first; the customer inbox reads them. */
    final List<ShopUpdate> shopUpdates = new ArrayList<>();

    static final class ShopUpdate {
        String id, businessId, title, message, clientReference, createdAt;
        /** Sorted product ids and the items as sent: product_id, image_url, name, price, unit, tax_rate. */
        final List<String> productIds = new ArrayList<>();
        final JsonArray items = new JsonArray();
        /** Recipient (customer user id) → read. */
        final Map<String, Boolean> read = new LinkedHashMap<>();
    }

    /** The customer accounts of this shop: customer users whose phone is one of its customers'. */
    List<User> shopCustomerUsers(Business b) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) {
            if (!"customer".equals(u.role)) continue;
            for (Customer c : b.customers.values()) {
                if (!phoneKey(c.phone).isEmpty() && phoneKey(c.phone).equals(phoneKey(u.phone))) {
                    out.add(u);
                    break;
                }
            }
        }
        return out;
    }

    /** Seed "shop_updates": earlier updates with their recipients, each item as its product was then. */
    private void loadShopUpdates(JsonObject seed) {
        for (JsonElement e : Json.arr(seed, "shop_updates")) {
            JsonObject o = e.getAsJsonObject();
            ShopUpdate u = new ShopUpdate();
            u.id = Json.str(o, "id");
            u.businessId = Json.str(o, "business_id");
            u.title = Json.str(o, "title");
            u.message = Json.str(o, "message");
            u.createdAt = Json.str(o, "created_at");
            Business b = businesses.get(u.businessId);
            for (JsonElement id : Json.arr(o, "product_ids")) {
                Product p = b.products.get(id.getAsString());
                u.productIds.add(p.id);
                u.items.add(Json.of("product_id", p.id, "image_url", Json.str(p.details, "image_url"), "name", p.name,
                        "price", Json.money(p.salePrice), "unit", p.unit, "tax_rate", Json.rate(p.taxRate)));
            }
            for (JsonElement r : Json.arr(o, "recipients")) u.read.put(r.getAsString(), false);
            shopUpdates.add(u);
        }
    }

    // ---- More tab ----------------------------------------------------------------------------

    private static void loadOnlineStore(Business b, JsonObject o) {
        b.storeEnabled = Json.bool(o, "enabled", false);
        b.storeHeadline = Json.str(o, "headline");
        b.storeDescription = Json.str(o, "description");
        b.merchantName = Json.str(o, "merchant_name");
        b.merchantAccount = Json.str(o, "merchant_account");
        b.paymentInstructions = Json.str(o, "payment_instructions");
    }

    /** What the shop owes a supplier: purchases are credits, payments debits. */
    static final class Supplier {
        String id, name, phone, address;
        final List<LedgerEntry> ledger = new ArrayList<>();

        BigDecimal balance() {
            return ledger.isEmpty() ? Json.cents(BigDecimal.ZERO) : ledger.get(ledger.size() - 1).balanceAfter;
        }

        LedgerEntry post(String type, BigDecimal debit, BigDecimal credit, String note, String reference) {
            LedgerEntry e = new LedgerEntry();
            e.id = newId();
            e.type = type;
            e.debit = Json.cents(debit);
            e.credit = Json.cents(credit);
            e.balanceAfter = Json.cents(balance().add(e.credit).subtract(e.debit));
            e.note = note;
            e.reference = reference;
            e.createdAt = Json.now();
            ledger.add(e);
            return e;
        }
    }

    static final class Purchase {
        String id, number, branchId, supplierInvoice, createdAt;
        Supplier supplier;
        BigDecimal total, paid;
        final List<PurchaseLine> lines = new ArrayList<>();
    }

    static final class PurchaseLine {
        Product product;
        BigDecimal quantity, unitCost, lineTotal;
    }

    static final class Expense {
        String id, branchId, payee, note, date, createdBy, createdAt;
        Category category;
        BigDecimal amount;
    }
}
