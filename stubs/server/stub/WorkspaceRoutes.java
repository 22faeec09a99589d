package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The workspace tabs: categories and items (with stock adjustments and their movements),
 * customers with their khata and payments, the day's collections, the dashboard and the
 * 30-day report. Days are Pakistan days (Asia/Karachi), as the app shows them.
 */
final class WorkspaceRoutes {
    private static final ZoneId KARACHI = ZoneId.of("Asia/Karachi");
    private static final Set<String> RECEIVED_METHODS = Set.of("cash", "bank", "card");

    private WorkspaceRoutes() { }

    static void register(Router r, Store s) {
        r.route("POST", "/business/categories", (req, m) -> createCategory(s, req));
        r.route("POST", "/business/products", (req, m) -> createProduct(s, req));
        r.route("POST", "/business/products/([^/]+)/adjust-stock", (req, m) -> adjustStock(s, req, m.group(1)));
        r.route("GET", "/business/products/([^/]+)/movements", (req, m) -> movements(s, req, m.group(1)));
        r.route("POST", "/business/customers", (req, m) -> saveCustomer(s, req, null));
        r.route("PATCH", "/business/customers/([^/]+)", (req, m) -> saveCustomer(s, req, m.group(1)));
        r.route("GET", "/business/customers/([^/]+)", (req, m) -> {
            BusinessRoutes.require(req.user(), "customers.view");
            Store.Customer c = customer(s.business(req.user()), m.group(1));
            JsonObject out = customerDetail(s.business(req.user()), c);
            out.add("customer_profile", CustomerRoutes.shopView(s, c));
            return out;
        });
        r.route("POST", "/business/customers/([^/]+)/payments", (req, m) -> receivePayment(s, req, m.group(1)));
        r.route("GET", "/business/customers/collections", (req, m) -> collections(s, req));
        r.route("GET", "/business/dashboard", (req, m) -> dashboard(s, req.user()));
        r.route("GET", "/business/reports/overview", (req, m) -> report(s, req.user()));
    }

    // ---- categories and items ----------------------------------------------------------------

    private static Object createCategory(Store s, Router.Req req) {
        BusinessRoutes.require(req.user(), "inventory.manage");
        Store.Business b = s.business(req.user());
        String name = Json.str(req.body, "name").trim();
        if (name.isEmpty()) throw new ApiError(400, "name is required");
        for (Store.Category c : b.categories.values()) {
            if (c.name.equalsIgnoreCase(name)) throw new ApiError(409, "A category named " + c.name + " already exists");
        }
        Store.Category c = new Store.Category();
        c.id = Store.newId();
        c.name = name;
        b.categories.put(c.id, c);
        return new Router.Reply(201, Json.of("id", c.id, "name", c.name));
    }

    static Store.Product product(Store.Business b, String id) {
        Store.Product p = b.products.get(id);
        if (p == null) throw new ApiError(404, "Item not found");
        return p;
    }

    /**
     * A new item: its opening stock is its first movement, and it tracks stock unless told not to.
     * "No category" arrives as a missing category_id. (Changes go to ProductPatchRoutes.)
     */
    private static Object createProduct(Store s, Router.Req req) {
        BusinessRoutes.require(req.user(), "inventory.manage");
        Store.Business b = s.business(req.user());
        JsonObject body = req.body;
        Store.Product p = new Store.Product();
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ApiError(400, "name is required");
        String sku = Json.str(body, "sku").trim();
        if (sku.isEmpty()) throw new ApiError(400, "sku is required");
        String barcode = Json.str(body, "barcode").trim();
        for (Store.Product other : b.products.values()) {
            if (other.sku.equalsIgnoreCase(sku)) throw new ApiError(409, "SKU " + sku + " is already used by " + other.name);
            if (!barcode.isEmpty() && barcode.equals(other.barcode)) throw new ApiError(409, "Barcode " + barcode + " is already used by " + other.name);
        }
        BigDecimal price = Json.needDec(body, "sale_price");
        BigDecimal cost = Json.dec(body, "cost_price", BigDecimal.ZERO);
        BigDecimal tax = Json.dec(body, "tax_rate", b.defaultTaxRate);
        BigDecimal reorder = Json.dec(body, "reorder_level", BigDecimal.ZERO);
        if (price.signum() < 0 || cost.signum() < 0 || reorder.signum() < 0) throw new ApiError(400, "Prices and the low stock level cannot be negative");
        if (tax.signum() < 0 || tax.compareTo(new BigDecimal("100")) > 0) throw new ApiError(400, "tax_rate must be between 0 and 100");
        String itemType = body.has("item_type") ? Json.str(body, "item_type").trim().toLowerCase() : "simple";
        String unit = body.has("unit") ? Json.str(body, "unit").trim().toLowerCase() : "pcs";
        if (!itemType.equals("simple") && !itemType.equals("weighted")) throw new ApiError(400, "item_type must be simple or weighted");
        if (!Set.of("pcs", "kg", "g").contains(unit)) throw new ApiError(400, "unit must be pcs, kg or g");
        if (itemType.equals("weighted") == unit.equals("pcs")) throw new ApiError(400, "Items sold by weight use kg or g; pieces are sold by pcs");
        String categoryId = Json.str(body, "category_id").trim();
        if (categoryId.isEmpty()) categoryId = null;
        else if (!b.categories.containsKey(categoryId)) throw new ApiError(404, "Category not found");
        BigDecimal opening = Json.dec(body, "stock_quantity", BigDecimal.ZERO);
        if (opening.signum() < 0) throw new ApiError(400, "Opening stock cannot be negative");
        checkQuantity(opening, unit, name);

        p.name = name;
        p.sku = sku;
        p.barcode = barcode;
        p.salePrice = Json.cents(price);
        p.costPrice = Json.cents(cost);
        p.taxRate = tax;
        p.reorderLevel = reorder;
        p.itemType = itemType;
        p.unit = unit;
        p.categoryId = categoryId;
        if (body.has("details")) p.details = Json.obj(body.get("details"), "details").deepCopy();
        p.active = Json.bool(body, "active", true);
        p.id = Store.newId();
        p.hsCode = "";
        p.fbrUom = "";
        p.fbrSaleType = "";
        p.trackStock = Json.bool(body, "track_stock", true);
        p.stockQuantity = BigDecimal.ZERO;
        if (opening.signum() != 0) p.move("adjustment", opening, null, null, "Opening stock");
        b.products.put(p.id, p);
        return new Router.Reply(201, BusinessRoutes.product(p, true));
    }

    /** Whole numbers for pcs and g, at most 3 decimals for kg. */
    private static void checkQuantity(BigDecimal quantity, String unit, String name) {
        int places = "kg".equalsIgnoreCase(unit) ? 3 : 0;
        if (quantity.stripTrailingZeros().scale() > places) {
            throw new ApiError(400, places == 0 ? "Quantity of " + name + " must be a whole number of " + unit
                    : "Quantity of " + name + " can have at most 3 decimals");
        }
    }

    private static Object adjustStock(Store s, Router.Req req, String id) {
        Store.User u = req.user();
        BusinessRoutes.require(u, "inventory.manage");
        Store.Business b = s.business(u);
        Store.Product p = product(b, id);
        BigDecimal delta = Json.needDec(req.body, "quantity_delta");
        if (delta.signum() == 0) throw new ApiError(400, "quantity_delta cannot be zero");
        checkQuantity(delta, p.unit, p.name);
        String reason = Json.str(req.body, "reason").trim();
        if (reason.isEmpty()) throw new ApiError(400, "reason is required");
        String branchId = Json.str(req.body, "branch_id").trim();
        Store.Branch branch = branchId.isEmpty() ? null : BusinessRoutes.usableBranch(b, u, branchId);
        if (!p.trackStock) throw new ApiError(409, p.name + " does not track stock");
        if (p.stockQuantity.add(delta).signum() < 0) {
            throw new ApiError(409, "Only " + Json.qty(p.stockQuantity, p.unit) + " " + p.unit + " of " + p.name
                    + " in stock, so " + Json.qty(delta.negate(), p.unit) + " cannot be taken off");
        }
        p.move("adjustment", delta, branch == null ? null : branch.id, null, reason);
        return BusinessRoutes.product(p, true);
    }

    /** Newest first. */
    private static Object movements(Store s, Router.Req req, String id) {
        BusinessRoutes.require(req.user(), "inventory.view");
        Store.Business b = s.business(req.user());
        Store.Product p = product(b, id);
        JsonArray out = new JsonArray();
        for (int i = p.movements.size() - 1; i >= 0; i--) {
            Store.Movement mv = p.movements.get(i);
            Store.Branch branch = mv.branchId == null ? null : b.branches.get(mv.branchId);
            out.add(Json.of("id", mv.id, "movement_type", mv.type, "quantity_delta", Json.qty(mv.delta, p.unit),
                    "balance_after", Json.qty(mv.balanceAfter, p.unit), "branch_id", mv.branchId,
                    "branch_name", branch == null ? null : branch.name, "reference", mv.reference, "note", mv.note,
                    "created_at", mv.createdAt));
        }
        return out;
    }

    // ---- customers and khata -----------------------------------------------------------------

    static Store.Customer customer(Store.Business b, String id) {
        Store.Customer c = b.customers.get(id);
        if (c == null) throw new ApiError(404, "Customer not found");
        return c;
    }

    private static Object saveCustomer(Store s, Router.Req req, String id) {
        BusinessRoutes.require(req.user(), "customers.manage");
        Store.Business b = s.business(req.user());
        boolean create = id == null;
        Store.Customer c = create ? new Store.Customer() : customer(b, id);
        String name = create || req.body.has("name") ? Json.str(req.body, "name").trim() : c.name;
        String phone = create || req.body.has("phone") ? Json.str(req.body, "phone").trim() : c.phone;
        if (name.isEmpty()) throw new ApiError(400, "name is required");
        if (Store.phoneKey(phone).length() < 7) throw new ApiError(400, "Enter the customer's mobile number");
        for (Store.Customer other : b.customers.values()) {
            if (other != c && Store.phoneKey(other.phone).equals(Store.phoneKey(phone))) {
                throw new ApiError(409, "Customer " + other.name + " already has the number " + other.phone);
            }
        }
        BigDecimal limit = Json.dec(req.body, "credit_limit", create ? BigDecimal.ZERO : c.creditLimit);
        if (limit.signum() < 0) throw new ApiError(400, "credit_limit cannot be negative");
        c.name = name;
        c.phone = phone;
        if (create || req.body.has("address")) c.address = Json.str(req.body, "address").trim();
        c.creditLimit = Json.cents(limit);
        if (!create) return customerDetail(b, c);
        c.id = Store.newId();
        int n = b.customers.size() + 1;
        while (codeTaken(b, String.format("C-%04d", n))) n++;
        c.code = String.format("C-%04d", n);
        b.customers.put(c.id, c);
        return new Router.Reply(201, customerDetail(b, c));
    }

    private static boolean codeTaken(Store.Business b, String code) {
        for (Store.Customer c : b.customers.values()) if (code.equals(c.code)) return true;
        return false;
    }

    /** The customer with the khata ledger, oldest entry first. */
    private static JsonObject customerDetail(Store.Business b, Store.Customer c) {
        JsonObject out = BusinessRoutes.customer(c);
        JsonArray ledger = new JsonArray();
        for (Store.LedgerEntry e : c.ledger) ledger.add(entry(b, e));
        out.add("ledger", ledger);
        return out;
    }

    private static JsonObject entry(Store.Business b, Store.LedgerEntry e) {
        Store.Branch branch = e.branchId == null ? null : b.branches.get(e.branchId);
        return Json.of("id", e.id, "entry_type", e.type, "created_at", e.createdAt, "note", e.note,
                "debit", Json.money(e.debit), "credit", Json.money(e.credit), "balance_after", Json.money(e.balanceAfter),
                "sale_id", e.saleId, "reference", e.reference, "method", e.method, "branch_id", e.branchId,
                "branch_name", branch == null ? null : branch.name);
    }

    /** Khata recovery: lowers the balance; the same client_reference records it only once. */
    private static Object receivePayment(Store s, Router.Req req, String id) {
        Store.User u = req.user();
        BusinessRoutes.require(u, "customers.manage");
        Store.Business b = s.business(u);
        Store.Customer c = customer(b, id);
        String clientReference = Json.str(req.body, "client_reference").trim();
        if (clientReference.length() < 8 || clientReference.length() > 100) throw new ApiError(400, "client_reference must be 8 to 100 characters");
        Store.LedgerEntry earlier = b.paymentsByReference.get(clientReference);
        if (earlier != null) {
            if (!c.id.equals(earlier.customerId)) throw new ApiError(409, "This payment reference was already used for another customer");
            JsonObject out = customerDetail(b, c);
            out.add("payment", entry(b, earlier));
            out.addProperty("duplicate", true);
            return out;
        }
        BigDecimal amount = Json.cents(Json.needDec(req.body, "amount"));
        if (amount.signum() <= 0) throw new ApiError(400, "The amount must be greater than zero");
        if (amount.compareTo(c.balance()) > 0) {
            throw new ApiError(409, c.name + " owes Rs " + Json.money(c.balance()) + ", less than Rs " + Json.money(amount));
        }
        String method = Json.str(req.body, "method").trim().toLowerCase();
        if (!RECEIVED_METHODS.contains(method)) throw new ApiError(400, "method must be cash, bank or card");
        String branchId = Json.str(req.body, "branch_id").trim();
        Store.Branch branch = branchId.isEmpty() ? null : BusinessRoutes.usableBranch(b, u, branchId);
        String reference = Json.str(req.body, "reference").trim();
        Store.LedgerEntry e = c.post("payment", BigDecimal.ZERO, amount, "Khata payment received",
                null, reference.isEmpty() ? null : reference);
        e.method = method;
        e.branchId = branch == null ? null : branch.id;
        e.staffName = u.fullName;
        e.clientReference = clientReference;
        e.customerId = c.id;
        b.paymentsByReference.put(clientReference, e);
        JsonObject out = customerDetail(b, c);
        out.add("payment", entry(b, e));
        out.addProperty("duplicate", false);
        return new Router.Reply(201, out);
    }

    // ---- collections -------------------------------------------------------------------------

    private record Received(String source, String method, BigDecimal amount, String customerName, String createdAt,
                            String staffName, String branchId, String invoiceNumber, String reference, String note) { }

    static LocalDate day(String createdAt) {
        return Instant.parse(createdAt).atZone(KARACHI).toLocalDate();
    }

    private static Object collections(Store s, Router.Req req) {
        Store.User u = req.user();
        BusinessRoutes.require(u, "customers.view");
        Store.Business b = s.business(u);
        LocalDate day;
        try {
            day = req.query("day").isEmpty() ? LocalDate.now(KARACHI) : LocalDate.parse(req.query("day"));
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "day must be a date like 2026-03-14");
        }
        String kind = req.query("kind").isEmpty() ? "all" : req.query("kind");
        if (!Set.of("khata", "sale", "all").contains(kind)) throw new ApiError(400, "kind must be khata, sale or all");
        String method = req.query("method").isEmpty() ? "all" : req.query("method");
        if (!Set.of("all", "cash", "bank", "card", "unknown").contains(method)) throw new ApiError(400, "method must be all, cash, bank, card or unknown");
        int offset = whole(req.query("offset"), 0, "offset");
        int limit = whole(req.query("limit"), 50, "limit");
        if (limit < 1 || limit > 200) throw new ApiError(400, "limit must be 1 to 200");
        String branchId = req.query("branch_id");
        if (!branchId.isEmpty()) branchId = BusinessRoutes.usableBranch(b, u, branchId).id;

        // Everything received that day that this user may see, before the method and kind filters.
        List<Received> all = new ArrayList<>();
        BigDecimal creditSales = BigDecimal.ZERO;
        for (Store.Sale sale : b.sales.values()) {
            if (!visible(u, sale.branchId, branchId) || !day(sale.createdAt).equals(day)) continue;
            for (Store.Payment p : sale.payments) {
                if (p.method.equals("credit")) creditSales = creditSales.add(p.amount);
                else all.add(new Received("sale", p.method, p.amount, sale.customerName, sale.createdAt, sale.staffName,
                        sale.branchId, sale.invoiceNumber, p.reference, null));
            }
        }
        for (Store.Customer c : b.customers.values()) {
            for (Store.LedgerEntry e : c.ledger) {
                if (!"payment".equals(e.type) || !visible(u, e.branchId, branchId) || !day(e.createdAt).equals(day)) continue;
                all.add(new Received("khata", e.method == null ? "unknown" : e.method, e.credit, c.name, e.createdAt,
                        e.staffName, e.branchId, null, e.reference, e.note));
            }
        }
        all.sort(Comparator.comparing(Received::createdAt).reversed());

        BigDecimal khata = BigDecimal.ZERO, sales = BigDecimal.ZERO, filtered = BigDecimal.ZERO;
        List<Received> listed = new ArrayList<>();
        for (Received r : all) {
            if (!method.equals("all") && !method.equals(r.method)) continue;
            if (r.source.equals("khata")) khata = khata.add(r.amount);
            else sales = sales.add(r.amount);
            if (kind.equals("all") || kind.equals(r.source)) {
                listed.add(r);
                filtered = filtered.add(r.amount);
            }
        }
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(listed.size(), offset + limit); i++) {
            Received r = listed.get(i);
            Store.Branch branch = r.branchId == null ? null : b.branches.get(r.branchId);
            items.add(Json.of("source", r.source, "method", r.method, "amount", Json.money(r.amount),
                    "customer_name", r.customerName, "created_at", r.createdAt, "staff_name", r.staffName,
                    "branch_id", r.branchId, "branch_name", branch == null ? null : branch.name,
                    "invoice_number", r.invoiceNumber, "reference", r.reference, "note", r.note));
        }
        JsonObject summary = Json.of("khata_recovery", Json.money(khata), "sale_receipts", Json.money(sales),
                "total_received", Json.money(khata.add(sales)), "credit_sales", Json.money(creditSales));
        return Json.of("day", day.toString(), "kind", kind, "method", method, "summary", summary,
                "count", listed.size(), "filtered_total", Json.money(filtered), "offset", offset, "limit", limit,
                "items", items, "has_more", offset + limit < listed.size());
    }

    /** Staff see their branches; the owner also sees records with no branch. A chosen branch narrows it. */
    private static boolean visible(Store.User u, String recordBranch, String chosenBranch) {
        if (!chosenBranch.isEmpty()) return chosenBranch.equals(recordBranch);
        return recordBranch == null ? "business_owner".equals(u.role) : Store.canUseBranch(u, recordBranch);
    }

    private static int whole(String text, int fallback, String name) {
        if (text.isEmpty()) return fallback;
        try {
            int v = Integer.parseInt(text);
            if (v < 0) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " must be a whole number");
        }
    }

    // ---- dashboard and report ----------------------------------------------------------------

    /** The bills this user may see, made on or after the given Pakistan day. */
    private static List<Store.Sale> salesSince(Store.Business b, Store.User u, LocalDate first) {
        List<Store.Sale> out = new ArrayList<>();
        for (Store.Sale sale : b.sales.values()) {
            if (Store.canUseBranch(u, sale.branchId) && !day(sale.createdAt).isBefore(first)) out.add(sale);
        }
        return out;
    }

    private static BigDecimal credit(Store.Sale sale) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Store.Payment p : sale.payments) if (p.method.equals("credit")) sum = sum.add(p.amount);
        return sum;
    }

    private static BigDecimal average(BigDecimal total, int count) {
        return count == 0 ? BigDecimal.ZERO : total.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
    }

    /** Today's sales, khata and stock at a glance; every field a card. */
    private static Object dashboard(Store s, Store.User u) {
        BusinessRoutes.require(u, "dashboard.view");
        Store.Business b = s.business(u);
        List<Store.Sale> today = salesSince(b, u, LocalDate.now(KARACHI));
        BigDecimal total = BigDecimal.ZERO, credit = BigDecimal.ZERO;
        for (Store.Sale sale : today) {
            total = total.add(sale.total);
            credit = credit.add(credit(sale));
        }
        BigDecimal outstanding = BigDecimal.ZERO;
        for (Store.Customer c : b.customers.values()) outstanding = outstanding.add(c.balance());
        int low = 0;
        for (Store.Product p : b.products.values()) {
            if (p.active && p.trackStock && p.stockQuantity.compareTo(p.reorderLevel) <= 0) low++;
        }
        return Json.of("sales_today", Json.money(total), "bills_today", today.size(),
                "average_bill_today", Json.money(average(total, today.size())), "khata_sales_today", Json.money(credit),
                "khata_outstanding", Json.money(outstanding), "low_stock_items", low);
    }

    /** The last 30 Pakistan days: totals, profit at today's cost prices, and the 10 best-selling items. */
    private static Object report(Store s, Store.User u) {
        BusinessRoutes.require(u, "reports.view");
        Store.Business b = s.business(u);
        List<Store.Sale> sales = salesSince(b, u, LocalDate.now(KARACHI).minusDays(29));
        BigDecimal subtotal = BigDecimal.ZERO, tax = BigDecimal.ZERO, discount = BigDecimal.ZERO, total = BigDecimal.ZERO,
                cost = BigDecimal.ZERO, credit = BigDecimal.ZERO;
        Map<String, BigDecimal> revenue = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (Store.Sale sale : sales) {
            subtotal = subtotal.add(sale.subtotal);
            tax = tax.add(sale.tax);
            discount = discount.add(sale.discount);
            total = total.add(sale.total);
            credit = credit.add(credit(sale));
            for (Store.SaleLine line : sale.lines) {
                Store.Product p = b.products.get(line.productId);
                if (p != null) cost = cost.add(p.costPrice.multiply(line.quantity));
                revenue.merge(line.productId, line.base, BigDecimal::add);
                names.put(line.productId, line.productName);
            }
        }
        cost = Json.cents(cost);
        JsonObject summary = Json.of("sales", Json.money(total), "bills", sales.size(),
                "average_bill", Json.money(average(total, sales.size())), "net_sales", Json.money(subtotal.subtract(discount)),
                "tax", Json.money(tax), "discount", Json.money(discount), "cost_of_goods", Json.money(cost),
                "gross_profit", Json.money(subtotal.subtract(discount).subtract(cost)), "credit_sales", Json.money(credit));
        List<Map.Entry<String, BigDecimal>> ranked = new ArrayList<>(revenue.entrySet());
        ranked.sort(Map.Entry.<String, BigDecimal>comparingByValue().reversed());
        JsonArray top = new JsonArray();
        for (Map.Entry<String, BigDecimal> e : ranked.subList(0, Math.min(10, ranked.size()))) {
            top.add(Json.of("product_id", e.getKey(), "name", names.get(e.getKey()), "revenue", Json.money(e.getValue())));
        }
        return Json.of("from", LocalDate.now(KARACHI).minusDays(29).toString(), "to", LocalDate.now(KARACHI).toString(),
                "summary", summary, "top_products", top);
    }
}
