package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The customer's own side: bills and khata with each shop, saving a receipt with its claim token,
 * the profile shops see, and the shop updates inbox. A customer's bills are the shop sales whose
 * shop customer has the account's phone number, the bills they saved with a claim token, and the
 * bills of their online orders.
 */
final class CustomerRoutes {
    static final ZoneId PAKISTAN = ZoneId.of("Asia/Karachi");
    private static final String TOKEN = "[A-Za-z0-9_-]{16,256}";
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final int UPDATES_PAGE = 25;

    private CustomerRoutes() { }

    static void register(Router r, Store s) {
        r.route("GET", "/customer/dashboard", (req, m) -> dashboard(s, req.user()));
        r.route("GET", "/customer/invoices", (req, m) -> history(s, req));
        r.route("GET", "/customer/invoices/([^/]+)", (req, m) -> invoice(s, req.user(), m.group(1)));
        r.route("GET", "/customer/accounts/([^/]+)/ledger", (req, m) -> ledger(s, req.user(), m.group(1)));
        r.route("POST", "/customer/claim", (req, m) -> claim(s, req));
        r.route("GET", "/customer/profile", (req, m) -> profile(req.user()));
        r.route("PUT", "/customer/profile", (req, m) -> saveProfile(req));
        r.route("GET", "/customer/shop-updates", (req, m) -> inbox(s, req));
        r.route("GET", "/customer/shop-updates/preferences", (req, m) -> preferences(s, req.user()));
        r.route("PUT", "/customer/shop-updates/preferences/([^/]+)", (req, m) -> setPreference(s, req, m.group(1)));
        r.route("GET", "/customer/shop-updates/([^/]+)", (req, m) -> update(s, req.user(), m.group(1)));
        r.route("POST", "/customer/shop-updates/([^/]+)/read", (req, m) -> {
            find(s, req.user(), m.group(1)).read.put(req.user().id, true);
            return Json.of("id", m.group(1), "read", true);
        });
        MarketRoutes.register(r, s);
    }

    // ---- who is whose ------------------------------------------------------------------------

    /** A shop customer is this account when it has the account's phone number. */
    static boolean linked(Store.User u, Store.Customer c) {
        String key = Store.phoneKey(u.phone);
        return !key.isEmpty() && key.equals(Store.phoneKey(c.phone));
    }

    static List<Store.Customer> linkedCustomers(Store.Business b, Store.User u) {
        List<Store.Customer> out = new ArrayList<>();
        for (Store.Customer c : b.customers.values()) if (linked(u, c)) out.add(c);
        return out;
    }

    /** Online orders are the customer's when they carry the account's phone number. */
    static boolean ordered(Store.User u, Store.OnlineOrder o) {
        String key = Store.phoneKey(u.phone);
        return !key.isEmpty() && key.equals(Store.phoneKey(o.customerPhone));
    }

    static boolean isBill(Store.Business b, Store.User u, Store.Sale sale) {
        if (u.id.equals(sale.claimedBy)) return true;
        Store.Customer c = sale.customerId == null ? null : b.customers.get(sale.customerId);
        if (c != null && linked(u, c)) return true;
        for (Store.OnlineOrder o : b.orders.values()) if (sale.id.equals(o.saleId) && ordered(u, o)) return true;
        return false;
    }

    record Bill(Store.Business business, Store.Sale sale) { }

    /** The customer's bills in every shop, newest first. */
    static List<Bill> bills(Store s, Store.User u) {
        List<Bill> out = new ArrayList<>();
        for (Store.Business b : s.businesses.values()) {
            for (Store.Sale sale : b.sales.values()) if (isBill(b, u, sale)) out.add(new Bill(b, sale));
        }
        Collections.reverse(out);
        out.sort(Comparator.comparing((Bill bill) -> bill.sale.createdAt).reversed());
        return out;
    }

    private static BigDecimal balance(List<Store.Customer> customers) {
        BigDecimal due = BigDecimal.ZERO;
        for (Store.Customer c : customers) due = due.add(c.balance());
        return due;
    }

    /** The month of a timestamp in Pakistan time. */
    static YearMonth pakistanMonth(String createdAt) {
        return YearMonth.from(Instant.parse(createdAt).atZone(PAKISTAN));
    }

    // ---- bills and khata ---------------------------------------------------------------------

    private static JsonObject row(Bill bill) {
        return Json.of("id", bill.sale.id, "business_id", bill.business.id, "business_name", bill.business.name,
                "invoice_number", bill.sale.invoiceNumber, "date", bill.sale.createdAt, "total", Json.money(bill.sale.total));
    }

    private static Object dashboard(Store s, Store.User u) {
        List<Bill> bills = bills(s, u);
        JsonArray accounts = new JsonArray();
        for (Store.Business b : s.businesses.values()) {
            List<Store.Customer> mine = linkedCustomers(b, u);
            BigDecimal purchases = BigDecimal.ZERO;
            boolean bought = false;
            for (Bill bill : bills) {
                if (bill.business != b) continue;
                purchases = purchases.add(bill.sale.total);
                bought = true;
            }
            if (!bought && mine.isEmpty()) continue;
            accounts.add(Json.of("business_id", b.id, "business_name", b.name, "total_purchases", Json.money(purchases),
                    "outstanding_balance", Json.money(balance(mine))));
        }
        JsonArray recent = new JsonArray();
        for (int i = 0; i < Math.min(10, bills.size()); i++) recent.add(row(bills.get(i)));
        return Json.of("profile", Json.of("full_name", u.fullName, "photo", u.photo), "accounts", accounts,
                "recent_invoices", recent);
    }

    private static int number(Router.Req req, String key, int fallback, int min, int max) {
        String text = req.query(key);
        if (text.isEmpty()) return fallback;
        try {
            int v = Integer.parseInt(text);
            if (v < min || v > max) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException e) {
            throw new ApiError(400, key + " must be a whole number from " + min + " to " + max);
        }
    }

    /** One Pakistan calendar month of bills, paged, with the comparison to the whole month before. */
    private static Object history(Store s, Router.Req req) {
        Store.User u = req.user();
        YearMonth month;
        try {
            if (!req.query("month").matches("\\d{4}-\\d{2}")) throw new DateTimeParseException("", "", 0);
            month = YearMonth.parse(req.query("month"));
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "month must be a month such as 2026-12");
        }
        int offset = number(req, "offset", 0, 0, Integer.MAX_VALUE);
        int limit = number(req, "limit", 50, 1, 100);
        String shop = req.query("business_id");
        if (!shop.isEmpty() && !s.businesses.containsKey(shop)) throw new ApiError(404, "Shop not found");
        List<Bill> inMonth = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO, previous = BigDecimal.ZERO;
        for (Bill bill : bills(s, u)) {
            if (!shop.isEmpty() && !bill.business.id.equals(shop)) continue;
            YearMonth at = pakistanMonth(bill.sale.createdAt);
            if (at.equals(month)) {
                inMonth.add(bill);
                total = total.add(bill.sale.total);
            } else if (at.equals(month.minusMonths(1))) {
                previous = previous.add(bill.sale.total);
            }
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(inMonth.size(), offset + limit); i++) page.add(row(inMonth.get(i)));
        BigDecimal difference = total.subtract(previous);
        JsonObject comparison = Json.of("previous_month", month.minusMonths(1).toString(),
                "previous_total", Json.money(previous), "difference", Json.money(difference),
                "average_receipt", Json.money(inMonth.isEmpty() ? BigDecimal.ZERO
                        : total.divide(BigDecimal.valueOf(inMonth.size()), 2, RoundingMode.HALF_UP)),
                "percentage_change", previous.signum() == 0 ? null
                        : difference.multiply(BigDecimal.valueOf(100)).divide(previous, 1, RoundingMode.HALF_UP),
                "in_progress", month.equals(YearMonth.now(PAKISTAN)));
        return Json.of("month", month.toString(), "business_id", shop.isEmpty() ? null : shop,
                "total_purchases", Json.money(total), "count", inMonth.size(), "comparison", comparison,
                "invoices", page, "has_more", offset + limit < inMonth.size());
    }

    private static Object invoice(Store s, Store.User u, String id) {
        for (Store.Business b : s.businesses.values()) {
            Store.Sale sale = b.sales.get(id);
            if (sale == null || !isBill(b, u, sale)) continue;
            Store.Branch branch = b.branches.get(sale.branchId);
            JsonArray items = new JsonArray();
            for (Store.SaleLine l : sale.lines) {
                items.add(Json.of("name", l.productName, "quantity", Json.qty(l.quantity, l.unit), "unit", l.unit,
                        "unit_price", Json.money(l.unitPrice), "tax", Json.money(l.tax), "line_total", Json.money(l.lineTotal)));
            }
            JsonArray payments = new JsonArray();
            for (Store.Payment p : sale.payments) payments.add(Json.of("method", p.method, "amount", Json.money(p.amount)));
            return Json.of("id", sale.id, "business_id", b.id, "business_name", b.name,
                    "business_address", branch == null || branch.address.isEmpty() ? b.address : branch.address,
                    "business_phone", branch == null || branch.phone.isEmpty() ? b.phone : branch.phone,
                    "invoice_number", sale.invoiceNumber, "date", sale.createdAt, "items", items,
                    "subtotal", Json.money(sale.subtotal), "tax", Json.money(sale.tax),
                    "discount", Json.money(sale.discount), "total", Json.money(sale.total), "payments", payments);
        }
        throw new ApiError(404, "Bill not found");
    }

    /** The khata statement with one shop: newest entries first, at most 250; the balance covers all. */
    private static Object ledger(Store s, Store.User u, String businessId) {
        Store.Business b = s.businesses.get(businessId);
        if (b == null) throw new ApiError(404, "Shop not found");
        List<Store.Customer> mine = linkedCustomers(b, u);
        boolean bought = false;
        for (Store.Sale sale : b.sales.values()) bought |= isBill(b, u, sale);
        if (mine.isEmpty() && !bought) throw new ApiError(404, "You have no account with " + b.name);
        List<Store.LedgerEntry> all = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        for (Store.Customer c : mine) {
            all.addAll(c.ledger);
            if (c.code != null && !c.code.isEmpty()) codes.add(c.code);
        }
        Collections.reverse(all);
        all.sort(Comparator.comparing((Store.LedgerEntry e) -> e.createdAt).reversed());
        JsonArray entries = new JsonArray();
        for (Store.LedgerEntry e : all.subList(0, Math.min(250, all.size()))) {
            entries.add(Json.of("id", e.id, "entry_type", e.type, "date", e.createdAt, "note", e.note,
                    "debit", Json.money(e.debit), "credit", Json.money(e.credit), "balance_after", Json.money(e.balanceAfter)));
        }
        return Json.of("business_id", b.id, "business_name", b.name, "customer_code", String.join(", ", codes),
                "balance", Json.money(balance(mine)), "entries", entries);
    }

    /** Links a bill to this account with the claim token its receipt QR carries; each bill once. */
    private static Object claim(Store s, Router.Req req) {
        Store.User u = req.user();
        String token = Json.str(req.body, "token").trim();
        if (!token.matches(TOKEN)) throw new ApiError(400, "Enter a valid receipt code");
        for (Store.Business b : s.businesses.values()) {
            for (Store.Sale sale : b.sales.values()) {
                if (!token.equals(sale.claimToken)) continue;
                if (u.id.equals(sale.claimedBy)) throw new ApiError(409, "This receipt is already saved to your account");
                if (sale.claimedBy != null) throw new ApiError(409, "This receipt was already saved by another account");
                Store.Customer c = sale.customerId == null ? null : b.customers.get(sale.customerId);
                if (c != null && !linked(u, c)) throw new ApiError(409, "This bill is on another customer's account");
                sale.claimedBy = u.id;
                return Json.of("sale_id", sale.id, "invoice_number", sale.invoiceNumber, "business_id", b.id,
                        "business_name", b.name);
            }
        }
        throw new ApiError(404, "No receipt matches this code");
    }

    // ---- profile -----------------------------------------------------------------------------

    private static JsonObject profile(Store.User u) {
        return Json.of("id", u.id, "full_name", u.fullName, "phone", u.phone, "email", u.email,
                "profile_name", u.profileName, "photo", u.photo, "contact_phone", u.contactPhone,
                "contact_email", u.contactEmail, "promotions_allowed", u.promotionsAllowed);
    }

    private static Object saveProfile(Router.Req req) {
        Store.User u = req.user();
        JsonObject body = req.body;
        String name = body.has("profile_name") ? Json.str(body, "profile_name").trim() : u.profileName;
        String phone = body.has("contact_phone") ? Json.str(body, "contact_phone").trim() : u.contactPhone;
        String email = body.has("contact_email") ? Json.str(body, "contact_email").trim() : u.contactEmail;
        String photo = body.has("photo") ? Json.str(body, "photo").trim() : u.photo;
        if (!name.isEmpty() && (name.length() < 2 || name.length() > 160)) throw new ApiError(400, "Use a profile name of 2 to 160 characters");
        if (!phone.isEmpty() && (Store.phoneKey(phone).length() < 7 || Store.phoneKey(phone).length() > 15)) {
            throw new ApiError(400, "Enter a valid contact phone");
        }
        if (!email.isEmpty() && !email.matches(EMAIL)) throw new ApiError(400, "Enter a valid contact email");
        if (!photo.isEmpty() && !photo.equals(u.photo)) {
            try {
                if (!photo.startsWith("data:image/") || photo.indexOf(',') < 0) throw new IllegalArgumentException();
                Base64.getDecoder().decode(photo.substring(photo.indexOf(',') + 1));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "The photo must be an image");
            }
        }
        u.profileName = name;
        u.contactPhone = phone;
        u.contactEmail = email;
        u.photo = photo;
        u.promotionsAllowed = Json.bool(body, "promotions_allowed", u.promotionsAllowed);
        return profile(u);
    }

    /**
     * What a shop sees as customer_profile on one of its customers: the profile of the customer
     * account with that phone number, or null when no account has it.
     */
    static JsonObject shopView(Store s, Store.Customer c) {
        for (Store.User u : s.users.values()) {
            if (!"customer".equals(u.role) || !linked(u, c)) continue;
            return Json.of("profile_name", u.profileName.isEmpty() ? u.fullName : u.profileName, "photo", u.photo,
                    "contact_phone", u.contactPhone, "contact_email", u.contactEmail,
                    "promotions_allowed", u.promotionsAllowed);
        }
        return null;
    }

    // ---- shop updates inbox ------------------------------------------------------------------

    private static Store.ShopUpdate find(Store s, Store.User u, String id) {
        for (Store.ShopUpdate up : s.shopUpdates) if (up.id.equals(id) && up.read.containsKey(u.id)) return up;
        throw new ApiError(404, "Update not found");
    }

    private static String shopName(Store s, String businessId) {
        Store.Business b = s.businesses.get(businessId);
        return b == null ? "" : b.name;
    }

    private static JsonObject updateRow(Store s, Store.User u, Store.ShopUpdate up) {
        return Json.of("id", up.id, "business_id", up.businessId, "business_name", shopName(s, up.businessId),
                "title", up.title, "message", up.message, "created_at", up.createdAt, "read", up.read.get(u.id));
    }

    /** Newest first, 25 a page from offset; or with unread_only=true every unread update. */
    private static Object inbox(Store s, Router.Req req) {
        Store.User u = req.user();
        boolean unreadOnly = "true".equalsIgnoreCase(req.query("unread_only"));
        int offset = number(req, "offset", 0, 0, Integer.MAX_VALUE);
        List<Store.ShopUpdate> mine = new ArrayList<>();
        int unread = 0;
        for (int i = s.shopUpdates.size() - 1; i >= 0; i--) {
            Store.ShopUpdate up = s.shopUpdates.get(i);
            Boolean read = up.read.get(u.id);
            if (read == null) continue;
            if (!read) unread++;
            if (!unreadOnly || !read) mine.add(up);
        }
        int from = unreadOnly ? 0 : Math.min(offset, mine.size());
        int to = unreadOnly ? mine.size() : Math.min(mine.size(), offset + UPDATES_PAGE);
        JsonArray items = new JsonArray();
        for (Store.ShopUpdate up : mine.subList(from, to)) items.add(updateRow(s, u, up));
        return Json.of("unread_count", unread, "items", items, "has_more", to < mine.size());
    }

    private static Object update(Store s, Store.User u, String id) {
        Store.ShopUpdate up = find(s, u, id);
        JsonObject out = updateRow(s, u, up);
        out.add("items", up.items.deepCopy());
        out.addProperty("note", "Prices as sent on " + up.createdAt.substring(0, 10) + ". Ask the shop for today's price.");
        Store.Business b = s.businesses.get(up.businessId);
        if (b != null && b.storeEnabled) out.addProperty("shop_path", "/shops/" + b.slug);
        return out;
    }

    /** The customer's shops (by phone or bills) and whether each may send them updates. */
    private static Object preferences(Store s, Store.User u) {
        JsonArray out = new JsonArray();
        List<Bill> bills = bills(s, u);
        for (Store.Business b : s.businesses.values()) {
            boolean mine = !linkedCustomers(b, u).isEmpty();
            for (Bill bill : bills) mine |= bill.business == b;
            if (mine) out.add(Json.of("business_id", b.id, "business_name", b.name, "enabled", !u.shopUpdatesOff.contains(b.id)));
        }
        return out;
    }

    private static Object setPreference(Store s, Router.Req req, String businessId) {
        Store.User u = req.user();
        Store.Business b = s.businesses.get(businessId);
        if (b == null) throw new ApiError(404, "Shop not found");
        if (!req.body.has("enabled")) throw new ApiError(400, "enabled is required");
        boolean enabled = Json.bool(req.body, "enabled", true);
        if (enabled) u.shopUpdatesOff.remove(b.id); else u.shopUpdatesOff.add(b.id);
        return Json.of("business_id", b.id, "business_name", b.name, "enabled", enabled);
    }
}
