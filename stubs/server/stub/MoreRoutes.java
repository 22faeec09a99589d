/*
 * Registers HTTP handlers on a Router that read the request's user, look up that user's business
 * in the Store, check a permission (or, for the photo, the owner role), validate the JSON body and
 * change the Store in memory, replying with JSON or an ApiError carrying an HTTP status. Some
 * handlers change state across areas. A purchase moves stock and posts to the supplier ledger. A
 * cash payment to a supplier adds to the branch's open register. Marking an online order ready
 * creates a sale and takes its items out of stock.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The workspace's More tab: suppliers and purchases, expenses, the cash register, the merchant
 * side of online orders, online-shop settings, FBR status and the shop front photo.
 */
final class MoreRoutes {
    private static final Set<String> PAYMENT_METHODS = Set.of("cash", "bank", "card");

    private MoreRoutes() { }

    static void register(Router r, Store s) {
        r.route("GET", "/business/suppliers", (req, m) -> {
            BusinessRoutes.require(req.user(), "purchases.view");
            JsonArray out = new JsonArray();
            for (Store.Supplier sup : s.business(req.user()).suppliers.values()) out.add(supplier(sup));
            return out;
        });
        r.route("POST", "/business/suppliers", (req, m) -> addSupplier(s, req));
        r.route("GET", "/business/suppliers/([^/]+)/ledger", (req, m) -> {
            BusinessRoutes.require(req.user(), "purchases.view");
            JsonArray out = new JsonArray();
            for (Store.LedgerEntry e : supplier(s.business(req.user()), m.group(1)).ledger) out.add(entry(e));
            return out;
        });
        r.route("POST", "/business/suppliers/([^/]+)/payments", (req, m) -> paySupplier(s, req, m.group(1)));
        r.route("GET", "/business/purchases", (req, m) -> {
            BusinessRoutes.require(req.user(), "purchases.view");
            Store.Business b = s.business(req.user());
            JsonArray out = new JsonArray();
            for (int i = b.purchases.size() - 1; i >= 0; i--) {
                if (Store.canUseBranch(req.user(), b.purchases.get(i).branchId)) out.add(purchase(b.purchases.get(i)));
            }
            return out;
        });
        r.route("POST", "/business/purchases", (req, m) -> addPurchase(s, req));
        r.route("GET", "/business/expense-categories", (req, m) -> {
            BusinessRoutes.requireAny(req.user(), "expenses.view", "expenses.manage");
            JsonArray out = new JsonArray();
            for (Store.Category c : s.business(req.user()).expenseCategories.values()) out.add(Json.of("id", c.id, "name", c.name));
            return out;
        });
        r.route("POST", "/business/expense-categories", (req, m) -> addExpenseCategory(s, req));
        r.route("GET", "/business/expenses", (req, m) -> {
            BusinessRoutes.require(req.user(), "expenses.view");
            Store.Business b = s.business(req.user());
            JsonArray out = new JsonArray();
            for (int i = b.expenses.size() - 1; i >= 0; i--) {
                if (Store.canUseBranch(req.user(), b.expenses.get(i).branchId)) out.add(expense(b.expenses.get(i)));
            }
            return out;
        });
        r.route("POST", "/business/expenses", (req, m) -> addExpense(s, req));
        r.route("POST", "/business/cash-register/open", (req, m) -> openRegister(s, req));
        r.route("POST", "/business/cash-register/([^/]+)/close", (req, m) -> closeRegister(s, req, m.group(1)));
        r.route("POST", "/business/online-orders/([^/]+)/(verify|reject|ready|notify|collect)", (req, m) -> orderAction(s, req, m.group(1), m.group(2)));
        r.route("GET", "/business/online-store", (req, m) -> {
            BusinessRoutes.require(req.user(), "settings.manage");
            return onlineStore(s.business(req.user()));
        });
        r.route("PUT", "/business/online-store", (req, m) -> saveOnlineStore(s, req));
        r.route("GET", "/business/fbr/overview", (req, m) -> fbr(s, req.user()));
        r.route("PUT", "/business/profile/photo", (req, m) -> savePhoto(s, req));
    }

    // ---- suppliers and purchases ---------------------------------------------------------------

    static JsonObject supplier(Store.Supplier sup) {
        return Json.of("id", sup.id, "name", sup.name, "phone", sup.phone, "address", sup.address,
                "balance", Json.money(sup.balance()));
    }

    private static Store.Supplier supplier(Store.Business b, String id) {
        Store.Supplier sup = b.suppliers.get(id);
        if (sup == null) throw new ApiError(404, "Supplier not found");
        return sup;
    }

    /** Supplier ledger: credit is what the shop came to owe, debit what it paid. */
    private static JsonObject entry(Store.LedgerEntry e) {
        return Json.of("id", e.id, "entry_type", e.type, "note", e.note, "debit", Json.money(e.debit),
                "credit", Json.money(e.credit), "balance_after", Json.money(e.balanceAfter),
                "reference", e.reference, "created_at", e.createdAt);
    }

    private static Object addSupplier(Store s, Router.Req req) {
        BusinessRoutes.require(req.user(), "purchases.manage");
        String name = Json.str(req.body, "name").trim();
        if (name.isEmpty()) throw new ApiError(400, "Enter the supplier's name");
        Store.Business b = s.business(req.user());
        for (Store.Supplier other : b.suppliers.values()) {
            if (other.name.equalsIgnoreCase(name)) throw new ApiError(409, "A supplier named " + other.name + " already exists");
        }
        Store.Supplier sup = new Store.Supplier();
        sup.id = Store.newId();
        sup.name = name;
        sup.phone = Json.str(req.body, "phone").trim();
        sup.address = Json.str(req.body, "address").trim();
        b.suppliers.put(sup.id, sup);
        return new Router.Reply(201, supplier(sup));
    }

    private static JsonObject purchase(Store.Purchase p) {
        JsonArray items = new JsonArray();
        for (Store.PurchaseLine l : p.lines) {
            items.add(Json.of("product_id", l.product.id, "product_name", l.product.name, "quantity", Json.qty(l.quantity, l.product.unit),
                    "unit", l.product.unit, "unit_cost", Json.money(l.unitCost), "line_total", Json.money(l.lineTotal)));
        }
        return Json.of("id", p.id, "purchase_number", p.number, "supplier_id", p.supplier.id, "supplier_name", p.supplier.name,
                "branch_id", p.branchId, "supplier_invoice_number", p.supplierInvoice, "total", Json.money(p.total),
                "paid_amount", Json.money(p.paid), "due_amount", Json.money(p.total.subtract(p.paid)),
                "items", items, "created_at", p.createdAt);
    }

    /** Adds stock with a movement per line; what is not paid now is owed to the supplier. */
    private static Object addPurchase(Store s, Router.Req req) {
        Store.User u = req.user();
        BusinessRoutes.require(u, "purchases.manage");
        Store.Business b = s.business(u);
        Store.Supplier sup = supplier(b, Json.str(req.body, "supplier_id").trim());
        Store.Branch branch = BusinessRoutes.usableBranch(b, u, Json.str(req.body, "branch_id"));
        JsonArray items = Json.arr(req.body, "items");
        if (items.isEmpty()) throw new ApiError(400, "Add at least one item to the purchase");
        Store.Purchase p = new Store.Purchase();
        p.total = BigDecimal.ZERO;
        for (JsonElement element : items) {
            JsonObject item = Json.obj(element, "Each item");
            Store.PurchaseLine line = new Store.PurchaseLine();
            line.product = b.products.get(Json.str(item, "product_id").trim());
            if (line.product == null) throw new ApiError(404, "Product " + Json.str(item, "product_id") + " not found");
            line.quantity = Json.needDec(item, "quantity");
            if (line.quantity.signum() <= 0) throw new ApiError(400, "Quantity of " + line.product.name + " must be greater than zero");
            int places = "g".equalsIgnoreCase(line.product.unit) || !line.product.isWeighted() ? 0 : 3;
            if (line.quantity.stripTrailingZeros().scale() > places) {
                throw new ApiError(400, places == 0 ? "Quantity of " + line.product.name + " must be a whole number of " + line.product.unit
                        : "Quantity of " + line.product.name + " can have at most 3 decimals");
            }
            line.unitCost = Json.needDec(item, "unit_cost");
            if (line.unitCost.signum() < 0) throw new ApiError(400, "Unit cost cannot be negative");
            line.lineTotal = Json.cents(line.unitCost.multiply(line.quantity));
            p.total = p.total.add(line.lineTotal);
            p.lines.add(line);
        }
        p.paid = Json.cents(Json.dec(req.body, "paid_amount", BigDecimal.ZERO));
        if (p.paid.signum() < 0) throw new ApiError(400, "The amount paid cannot be negative");
        if (p.paid.compareTo(p.total) > 0) {
            throw new ApiError(400, "The amount paid (Rs " + Json.money(p.paid) + ") is more than the purchase total (Rs " + Json.money(p.total) + ")");
        }
        p.id = Store.newId();
        p.number = String.format("PUR-%06d", ++b.purchaseSeq);
        p.supplier = sup;
        p.branchId = branch.id;
        p.supplierInvoice = Json.str(req.body, "supplier_invoice_number").trim();
        p.createdAt = Json.now();
        for (Store.PurchaseLine l : p.lines) l.product.move("purchase", l.quantity, branch.id, p.number, "Purchase " + p.number + " from " + sup.name);
        String invoice = p.supplierInvoice.isEmpty() ? "" : " (bill " + p.supplierInvoice + ")";
        sup.post("purchase", BigDecimal.ZERO, p.total, "Purchase " + p.number + invoice, p.number);
        if (p.paid.signum() > 0) sup.post("payment", p.paid, BigDecimal.ZERO, "Paid with purchase " + p.number, p.number);
        b.purchases.add(p);
        return new Router.Reply(201, purchase(p));
    }

    /** A cash payment made while the branch's register is open is cash out of that register. */
    private static Object paySupplier(Store s, Router.Req req, String id) {
        Store.User u = req.user();
        BusinessRoutes.require(u, "purchases.manage");
        Store.Business b = s.business(u);
        Store.Supplier sup = supplier(b, id);
        BigDecimal amount = Json.cents(Json.needDec(req.body, "amount"));
        if (amount.signum() <= 0) throw new ApiError(400, "The amount must be greater than zero");
        String method = Json.str(req.body, "payment_method").trim().toLowerCase(Locale.ROOT);
        if (!PAYMENT_METHODS.contains(method)) throw new ApiError(400, "payment_method must be cash, bank or card");
        Store.Branch branch = BusinessRoutes.usableBranch(b, u, Json.str(req.body, "branch_id"));
        String reference = Json.str(req.body, "reference").trim();
        Store.LedgerEntry e = sup.post("payment", amount, BigDecimal.ZERO,
                "Payment (" + method + ")" + (reference.isEmpty() ? "" : " " + reference), reference.isEmpty() ? null : reference);
        Store.Register open = b.openRegister(branch.id);
        if (open != null && method.equals("cash")) open.cashOut = open.cashOut.add(amount);
        JsonObject out = entry(e);
        out.addProperty("balance", Json.money(sup.balance()));
        return new Router.Reply(201, out);
    }

    // ---- expenses ------------------------------------------------------------------------------

    private static Object addExpenseCategory(Store s, Router.Req req) {
        BusinessRoutes.require(req.user(), "expenses.manage");
        String name = Json.str(req.body, "name").trim();
        if (name.isEmpty()) throw new ApiError(400, "Enter a name for the category");
        Store.Business b = s.business(req.user());
        for (Store.Category c : b.expenseCategories.values()) {
            if (c.name.equalsIgnoreCase(name)) throw new ApiError(409, "The category " + c.name + " already exists");
        }
        Store.Category c = new Store.Category();
        c.id = Store.newId();
        c.name = name;
        b.expenseCategories.put(c.id, c);
        return new Router.Reply(201, Json.of("id", c.id, "name", c.name));
    }

    private static JsonObject expense(Store.Expense e) {
        return Json.of("id", e.id, "branch_id", e.branchId, "category_id", e.category.id, "category_name", e.category.name,
                "amount", Json.money(e.amount), "payee", e.payee, "note", e.note, "expense_date", e.date,
                "created_by", e.createdBy, "created_at", e.createdAt);
    }

    private static Object addExpense(Store s, Router.Req req) {
        Store.User u = req.user();
        BusinessRoutes.require(u, "expenses.manage");
        Store.Business b = s.business(u);
        Store.Expense e = new Store.Expense();
        e.branchId = BusinessRoutes.usableBranch(b, u, Json.str(req.body, "branch_id")).id;
        e.category = b.expenseCategories.get(Json.str(req.body, "category_id").trim());
        if (e.category == null) throw new ApiError(404, "Expense category not found");
        e.amount = Json.cents(Json.needDec(req.body, "amount"));
        if (e.amount.signum() <= 0) throw new ApiError(400, "The amount must be greater than zero");
        e.id = Store.newId();
        e.payee = Json.str(req.body, "payee").trim();
        e.note = Json.str(req.body, "note").trim();
        e.date = LocalDate.now(CustomerRoutes.PAKISTAN).toString();
        e.createdBy = u.fullName;
        e.createdAt = Json.now();
        b.expenses.add(e);
        return new Router.Reply(201, expense(e));
    }

    // ---- cash register -------------------------------------------------------------------------

    private static Object openRegister(Store s, Router.Req req) {
        Store.User u = req.user();
        BusinessRoutes.require(u, "cash_register.manage");
        Store.Business b = s.business(u);
        Store.Branch branch = BusinessRoutes.usableBranch(b, u, Json.str(req.body, "branch_id"));
        if (b.openRegister(branch.id) != null) throw new ApiError(409, "A cash register is already open at " + branch.name);
        BigDecimal opening = Json.cents(Json.needDec(req.body, "opening_cash"));
        if (opening.signum() < 0) throw new ApiError(400, "Opening cash cannot be negative");
        Store.Register reg = new Store.Register();
        reg.id = Store.newId();
        reg.branchId = branch.id;
        reg.openedBy = u.fullName;
        reg.openedAt = Json.now();
        reg.openingCash = opening;
        b.registers.put(reg.id, reg);
        return new Router.Reply(201, BusinessRoutes.register(reg));
    }

    private static Object closeRegister(Store s, Router.Req req, String id) {
        Store.User u = req.user();
        BusinessRoutes.require(u, "cash_register.manage");
        Store.Business b = s.business(u);
        Store.Register reg = b.registers.get(id);
        if (reg == null || !Store.canUseBranch(u, reg.branchId)) throw new ApiError(404, "Cash register not found");
        if (!reg.isOpen()) throw new ApiError(409, "This cash register was already closed at " + reg.closedAt);
        BigDecimal counted = Json.cents(Json.needDec(req.body, "counted_cash"));
        if (counted.signum() < 0) throw new ApiError(400, "Counted cash cannot be negative");
        reg.countedCash = counted;
        reg.closedAt = Json.now();
        JsonObject out = BusinessRoutes.register(reg);
        out.addProperty("difference", Json.money(counted.subtract(reg.expectedCash())));
        return out;
    }

    // ---- online orders -------------------------------------------------------------------------

    /** payment_submitted → confirmed (verify) or rejected; confirmed → ready (bill + pickup code); ready → collected. */
    private static Object orderAction(Store s, Router.Req req, String id, String action) {
        Store.User u = req.user();
        BusinessRoutes.requireAny(u, "pos.sell", "settings.manage");
        Store.Business b = s.business(u);
        Store.OnlineOrder o = b.orders.get(id);
        if (o == null || !Store.canUseBranch(u, o.branchId)) throw new ApiError(404, "Order not found");
        String needed = switch (action) {
            case "verify", "reject" -> "payment_submitted";
            case "ready" -> "confirmed";
            default -> "ready";
        };
        if (!needed.equals(o.status)) {
            throw new ApiError(409, "Order " + o.orderNumber + " is " + o.status.replace('_', ' ') + ", so it cannot be " + switch (action) {
                case "verify" -> "verified";
                case "reject" -> "rejected";
                case "ready" -> "marked ready";
                case "notify" -> "emailed";
                default -> "collected";
            });
        }
        JsonObject out;
        switch (action) {
            case "verify" -> o.status = "confirmed";
            case "reject" -> {
                String reason = Json.str(req.body, "reason").trim();
                if (reason.isEmpty()) throw new ApiError(400, "Give the reason for rejecting the payment");
                o.rejectionReason = reason;
                o.status = "rejected";
            }
            case "ready" -> {
                Store.Sale sale = bill(b, u, o);
                o.saleId = sale.id;
                o.invoiceNumber = sale.invoiceNumber;
                o.pickupCode = String.format("%06d", Store.RANDOM.nextInt(1_000_000));
                o.status = "ready";
                out = BusinessRoutes.order(o, b);
                out.addProperty("invoice_number", sale.invoiceNumber);
                out.addProperty("email_status", mail(s, o));
                return out;
            }
            case "notify" -> {
                return Json.of("email_status", mail(s, o));
            }
            default -> {
                if (!o.pickupCode.equals(Json.str(req.body, "pickup_code").trim())) {
                    throw new ApiError(400, "The pickup code is not correct. Ask the customer for the code in their bill email");
                }
                o.status = "collected";
            }
        }
        out = BusinessRoutes.order(o, b);
        if (o.invoiceNumber != null) out.addProperty("invoice_number", o.invoiceNumber);
        return out;
    }

    /** The order's bill as a sale paid to the merchant account; takes the items out of stock. */
    private static Store.Sale bill(Store.Business b, Store.User u, Store.OnlineOrder o) {
        for (Store.SaleLine l : o.items) {
            Store.Product p = b.products.get(l.productId);
            if (p == null) throw new ApiError(409, l.productName + " is no longer in the catalogue");
            if (p.trackStock && l.quantity.compareTo(p.stockQuantity) > 0) {
                throw new ApiError(409, "Not enough stock for " + p.name + ": " + Json.qty(p.stockQuantity, p.unit) + " " + p.unit
                        + " left, the order needs " + Json.qty(l.quantity, p.unit) + " " + p.unit);
            }
        }
        Store.Sale sale = new Store.Sale();
        sale.id = Store.newId();
        sale.branchId = o.branchId;
        sale.invoiceNumber = String.format("INV-%06d", ++b.invoiceSeq);
        for (Store.Customer c : b.customers.values()) {
            if (!Store.phoneKey(o.customerPhone).isEmpty() && Store.phoneKey(c.phone).equals(Store.phoneKey(o.customerPhone))) sale.customerId = c.id;
        }
        sale.customerName = o.customerName;
        sale.clientReference = "online-order-" + o.id;
        sale.claimToken = Store.randomToken(24);
        sale.createdAt = Json.now();
        sale.staffId = u.id;
        sale.staffName = u.fullName;
        sale.invoiceType = "Sale Invoice";
        sale.scenarioId = "SN001";
        sale.fbrStatus = b.fbrEnabled ? "pending" : "not_applicable";
        sale.subtotal = BigDecimal.ZERO;
        sale.tax = BigDecimal.ZERO;
        sale.discount = Json.cents(BigDecimal.ZERO);
        for (Store.SaleLine l : o.items) {
            Store.SaleLine line = new Store.SaleLine();
            line.productId = l.productId;
            line.productName = l.productName;
            line.unit = l.unit;
            line.itemType = l.itemType;
            line.quantity = l.quantity;
            line.unitPrice = l.unitPrice;
            line.taxRate = l.taxRate;
            line.base = l.base;
            line.tax = l.tax;
            line.lineTotal = l.lineTotal;
            line.nominalTotal = l.lineTotal;
            line.adjustment = Json.cents(BigDecimal.ZERO);
            sale.lines.add(line);
            sale.subtotal = sale.subtotal.add(l.base);
            sale.tax = sale.tax.add(l.tax);
        }
        sale.total = Json.cents(o.total);
        Store.Payment pay = new Store.Payment();
        pay.method = "bank";
        pay.amount = sale.total;
        pay.reference = o.paymentReference.isEmpty() ? null : o.paymentReference;
        sale.payments.add(pay);
        for (Store.SaleLine l : sale.lines) {
            Store.Product p = b.products.get(l.productId);
            if (p.trackStock) p.move("sale", l.quantity.negate(), o.branchId, sale.invoiceNumber, "Online order " + o.orderNumber);
        }
        b.sales.put(sale.id, sale);
        b.salesByReference.put(sale.clientReference, sale);
        return sale;
    }

    /** Stands in for the bill email: writes it to the log and keeps the pickup code as the mailed code. */
    private static String mail(Store s, Store.OnlineOrder o) {
        String email = o.customerEmail == null ? "" : o.customerEmail.trim();
        if (email.isEmpty()) return "This order has no email address. The customer sees the bill and pickup code in the app";
        System.out.println("[mail] bill " + o.invoiceNumber + " for order " + o.orderNumber + " with pickup code "
                + o.pickupCode + " to " + email);
        s.mailedCodes.put(email.toLowerCase(Locale.ROOT), o.pickupCode);
        return "Bill " + o.invoiceNumber + " emailed to " + email;
    }

    // ---- online shop, FBR, shop photo ----------------------------------------------------------

    static JsonObject onlineStore(Store.Business b) {
        return Json.of("enabled", b.storeEnabled, "slug", b.slug, "headline", b.storeHeadline, "description", b.storeDescription,
                "merchant_name", b.merchantName, "merchant_account", b.merchantAccount,
                "payment_instructions", b.paymentInstructions, "reservation_minutes", b.reservationMinutes);
    }

    private static Object saveOnlineStore(Store s, Router.Req req) {
        BusinessRoutes.require(req.user(), "settings.manage");
        Store.Business b = s.business(req.user());
        boolean enabled = Json.bool(req.body, "enabled", false);
        String headline = Json.str(req.body, "headline").trim();
        String merchant = Json.str(req.body, "merchant_name").trim();
        String account = Json.str(req.body, "merchant_account").trim();
        if (headline.isEmpty()) throw new ApiError(400, "Enter a headline for the online shop");
        if (enabled && (merchant.isEmpty() || account.isEmpty())) {
            throw new ApiError(400, "Enter the merchant account name and number before showing the shop online");
        }
        BigDecimal minutes = Json.dec(req.body, "reservation_minutes", new BigDecimal(b.reservationMinutes));
        if (minutes.stripTrailingZeros().scale() > 0 || minutes.intValue() < 5 || minutes.intValue() > 1440) {
            throw new ApiError(400, "reservation_minutes must be a whole number from 5 to 1440");
        }
        b.storeEnabled = enabled;
        b.storeHeadline = headline;
        b.storeDescription = Json.str(req.body, "description").trim();
        b.merchantName = merchant;
        b.merchantAccount = account;
        b.paymentInstructions = Json.str(req.body, "payment_instructions").trim();
        b.reservationMinutes = minutes.intValue();
        return onlineStore(b);
    }

    /** Tax settings, what FBR reporting still needs, and the bills made while FBR reporting is on. */
    private static Object fbr(Store s, Store.User u) {
        BusinessRoutes.require(u, "settings.manage");
        Store.Business b = s.business(u);
        List<String> issues = new ArrayList<>();
        if (!b.fbrEnabled) issues.add("FBR reporting is not enabled for this shop");
        if (b.ntn == null || b.ntn.isBlank()) issues.add("Add the shop's NTN");
        if (b.province == null || b.province.isBlank()) issues.add("Add the shop's province");
        if (b.address == null || b.address.isBlank()) issues.add("Add the shop's address");
        for (Store.Product p : b.products.values()) {
            List<String> missing = new ArrayList<>();
            if (p.hsCode == null || p.hsCode.isBlank()) missing.add("an HS code");
            if (p.fbrUom == null || p.fbrUom.isBlank()) missing.add("an FBR unit of measure");
            if (p.active && !missing.isEmpty()) issues.add(p.name + " needs " + String.join(" and ", missing));
        }
        JsonArray submissions = new JsonArray();
        List<Store.Sale> sales = new ArrayList<>(b.sales.values());
        for (int i = sales.size() - 1; i >= 0; i--) {
            Store.Sale sale = sales.get(i);
            if ("not_applicable".equals(sale.fbrStatus) || !Store.canUseBranch(u, sale.branchId)) continue;
            submissions.add(Json.of("sale_id", sale.id, "invoice_number", sale.invoiceNumber, "status", sale.fbrStatus,
                    "fiscal_invoice_number", "", "error", "", "total", Json.money(sale.total), "created_at", sale.createdAt));
        }
        return Json.of("settings", Json.of("ntn", b.ntn, "province", b.province, "address", b.address, "enabled", b.fbrEnabled,
                        "default_tax_rate", Json.rate(b.defaultTaxRate), "prices_include_tax", b.pricesIncludeTax),
                "readiness", Json.of("ready", issues.isEmpty(), "issues", issues), "submissions", submissions);
    }

    /** Owner only; "" removes the photo. */
    private static Object savePhoto(Store s, Router.Req req) {
        Store.User u = req.user();
        if (!"business_owner".equals(u.role)) throw new ApiError(403, "Only the shop owner can change the shop photo");
        Store.Business b = s.business(u);
        String photo = Json.str(req.body, "photo_data").trim();
        if (!photo.isEmpty()) {
            int comma = photo.indexOf(',');
            if (!photo.startsWith("data:image/") || comma < 0 || !photo.substring(0, comma).endsWith(";base64")) {
                throw new ApiError(400, "photo_data must be a data:image/...;base64 picture");
            }
            if (photo.length() > 3_000_000) throw new ApiError(413, "The photo is too large");
            try {
                Base64.getDecoder().decode(photo.substring(comma + 1));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "photo_data is not valid base64");
            }
        }
        b.shopPhoto = photo;
        return BusinessRoutes.profile(b);
    }
}
