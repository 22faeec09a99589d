package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Bills: creating (priced by the server), listing, reading and digital receipts. */
final class SalesRoutes {
    private static final Set<String> METHODS = Set.of("cash", "card", "bank", "credit");

    private SalesRoutes() { }

    static void register(Router r, Store s) {
        r.route("POST", "/business/sales", (req, m) -> create(s, req));
        r.route("GET", "/business/sales", (req, m) -> list(s, req.user()));
        r.route("GET", "/business/sales/([^/]+)", (req, m) -> {
            BusinessRoutes.require(req.user(), "sales.view");
            Store.Business b = s.business(req.user());
            return detail(b, find(b, req.user(), m.group(1)), false);
        });
        r.route("POST", "/business/sales/([^/]+)/digital-receipt", (req, m) -> digitalReceipt(s, req, m.group(1)));
    }

    static Store.Sale find(Store.Business b, Store.User u, String id) {
        Store.Sale sale = b.sales.get(id);
        if (sale == null || !Store.canUseBranch(u, sale.branchId)) throw new ApiError(404, "Bill not found");
        return sale;
    }

    /** Validated line, before anything is changed. */
    private record Priced(Store.Product product, Store.SaleLine line) { }

    private static Object create(Store s, Router.Req req) {
        Store.User u = req.user();
        BusinessRoutes.require(u, "pos.sell");
        Store.Business b = s.business(u);
        JsonObject body = req.body;

        String reference = Json.str(body, "client_reference").trim();
        if (reference.length() < 8 || reference.length() > 100) throw new ApiError(400, "client_reference must be 8 to 100 characters");
        Store.Sale earlier = b.salesByReference.get(reference);
        if (earlier != null) return detail(b, earlier, true);

        Store.Branch branch = BusinessRoutes.usableBranch(b, u, Json.str(body, "branch_id"));
        if (!branch.active) throw new ApiError(409, "Branch " + branch.name + " is archived. Bills cannot be made there");

        Store.Customer customer = null;
        String customerId = Json.str(body, "customer_id").trim();
        if (!customerId.isEmpty()) {
            customer = b.customers.get(customerId);
            if (customer == null) throw new ApiError(404, "Customer not found");
        }

        // Price every line from the server's own products.
        JsonArray items = Json.arr(body, "items");
        if (items.isEmpty()) throw new ApiError(400, "Add at least one item to the bill");
        List<Priced> lines = new ArrayList<>();
        Map<Store.Product, BigDecimal> needed = new LinkedHashMap<>();
        for (JsonElement element : items) {
            Priced priced = priceItem(b, Json.obj(element, "Each item"));
            lines.add(priced);
            needed.merge(priced.product, priced.line.quantity, BigDecimal::add);
        }
        for (Map.Entry<Store.Product, BigDecimal> e : needed.entrySet()) {
            Store.Product p = e.getKey();
            if (p.trackStock && e.getValue().compareTo(p.stockQuantity) > 0) {
                throw new ApiError(409, "Not enough stock for " + p.name + ": " + Json.qty(p.stockQuantity, p.unit) + " "
                        + p.unit + " left, the bill needs " + Json.qty(e.getValue(), p.unit) + " " + p.unit);
            }
        }
        BigDecimal subtotal = BigDecimal.ZERO, tax = BigDecimal.ZERO;
        for (Priced p : lines) {
            subtotal = subtotal.add(p.line.base);
            tax = tax.add(p.line.tax);
        }
        BigDecimal discount = Json.cents(Json.dec(body, "discount", BigDecimal.ZERO));
        if (discount.signum() < 0) throw new ApiError(400, "discount cannot be negative");
        if (discount.compareTo(subtotal.add(tax)) >= 0) throw new ApiError(400, "The discount must leave something to pay");
        BigDecimal total = Json.cents(subtotal.add(tax).subtract(discount));

        BigDecimal expectedTotal = Json.dec(body, "expected_total");
        if (expectedTotal != null && expectedTotal.compareTo(total) != 0) {
            throw new ApiError(409, "The bill total changed: this bill now comes to Rs " + Json.money(total)
                    + ", not Rs " + Json.money(expectedTotal) + ". Refresh the catalogue and bill again");
        }

        List<Store.Payment> payments = new ArrayList<>();
        BigDecimal paid = BigDecimal.ZERO, cash = BigDecimal.ZERO, credit = BigDecimal.ZERO;
        JsonArray paymentRows = Json.arr(body, "payments");
        if (paymentRows.isEmpty()) throw new ApiError(400, "Add a payment to the bill");
        for (JsonElement element : paymentRows) {
            JsonObject row = Json.obj(element, "Each payment");
            Store.Payment pay = new Store.Payment();
            pay.method = Json.str(row, "method").trim().toLowerCase();
            if (!METHODS.contains(pay.method)) throw new ApiError(400, "Payment method must be cash, card, bank or credit");
            pay.amount = Json.cents(Json.needDec(row, "amount"));
            if (pay.amount.signum() <= 0) throw new ApiError(400, "Payment amounts must be greater than zero");
            pay.reference = Json.str(row, "reference").trim();
            if (pay.reference.isEmpty()) pay.reference = null;
            if (pay.method.equals("credit") && customer == null) {
                throw new ApiError(400, "Khata (credit) needs a registered customer on the bill");
            }
            paid = paid.add(pay.amount);
            if (pay.method.equals("cash")) cash = cash.add(pay.amount);
            if (pay.method.equals("credit")) credit = credit.add(pay.amount);
            payments.add(pay);
        }
        if (paid.compareTo(total) != 0) {
            throw new ApiError(400, "Payments add up to Rs " + Json.money(paid) + " but the bill comes to Rs " + Json.money(total));
        }

        // Cash goes to the register the till expected. "none" means the till saw no open register
        // when it made the bill: the bill is accepted and its cash is counted in no register.
        String expectedRegister = Json.str(body, "expected_cash_register_id").trim();
        Store.Register open = b.openRegister(branch.id);
        Store.Register register;
        if (expectedRegister.isEmpty()) {
            register = open;
        } else if (expectedRegister.equals("none")) {
            register = null;
        } else if (open == null || !open.id.equals(expectedRegister)) {
            throw new ApiError(409, open == null
                    ? "The cash register this bill was made on is no longer open at " + branch.name + ". Review the bill"
                    : "The cash register changed at " + branch.name + " since this bill was made. Review the bill");
        } else {
            register = open;
        }

        // Everything checks out: record the sale.
        Store.Sale sale = new Store.Sale();
        sale.id = Store.newId();
        sale.branchId = branch.id;
        sale.invoiceNumber = String.format("INV-%06d", ++b.invoiceSeq);
        sale.customerId = customer == null ? null : customer.id;
        sale.customerName = customer == null ? "Walk-in customer" : customer.name;
        sale.clientReference = reference;
        sale.claimToken = Store.randomToken(24);
        sale.createdAt = Json.now();
        sale.registerId = register != null && cash.signum() > 0 ? register.id : null;
        sale.staffId = u.id;
        sale.staffName = u.fullName;
        sale.invoiceType = Json.str(body, "invoice_type").isBlank() ? "Sale Invoice" : Json.str(body, "invoice_type").trim();
        sale.scenarioId = Json.str(body, "scenario_id").isBlank() ? "SN001" : Json.str(body, "scenario_id").trim();
        sale.fbrStatus = b.fbrEnabled ? "pending" : "not_applicable";
        sale.offlineCreated = Json.bool(body, "offline_created", false);
        sale.subtotal = Json.cents(subtotal);
        sale.tax = Json.cents(tax);
        sale.discount = discount;
        sale.total = total;
        for (Priced p : lines) sale.lines.add(p.line);
        sale.payments.addAll(payments);
        for (Priced p : lines) {
            if (p.product.trackStock) p.product.move("sale", p.line.quantity.negate(), branch.id, sale.invoiceNumber, "Sale " + sale.invoiceNumber);
        }
        if (credit.signum() > 0) customer.post("sale", credit, BigDecimal.ZERO, "Khata sale " + sale.invoiceNumber, sale.id, sale.invoiceNumber);
        if (sale.registerId != null) register.cashIn = register.cashIn.add(cash);
        b.sales.put(sale.id, sale);
        b.salesByReference.put(reference, sale);
        return new Router.Reply(201, detail(b, sale, false));
    }

    /** Checks one requested line against the product as it is now and prices it. */
    private static Priced priceItem(Store.Business b, JsonObject item) {
        String productId = Json.str(item, "product_id").trim();
        Store.Product p = b.products.get(productId);
        if (p == null) throw new ApiError(404, "Product " + productId + " not found");
        if (!p.active) throw new ApiError(409, p.name + " is no longer for sale");

        BigDecimal quantity = Json.needDec(item, "quantity");
        if (quantity.signum() <= 0) throw new ApiError(400, "Quantity of " + p.name + " must be greater than zero");
        int places = p.isWeighted() && !"g".equalsIgnoreCase(p.unit) ? 3 : 0;
        if (quantity.stripTrailingZeros().scale() > places) {
            throw new ApiError(400, places == 0 ? "Quantity of " + p.name + " must be a whole number of " + p.unit
                    : "Quantity of " + p.name + " can have at most 3 decimals");
        }

        BigDecimal expectedPrice = Json.dec(item, "expected_unit_price");
        if (expectedPrice != null && expectedPrice.compareTo(p.salePrice) != 0) {
            throw new ApiError(409, "The price of " + p.name + " changed from Rs " + Json.money(expectedPrice)
                    + " to Rs " + Json.money(p.salePrice) + ". Refresh the catalogue and bill again");
        }
        BigDecimal expectedRate = Json.dec(item, "expected_tax_rate");
        if (expectedRate != null && expectedRate.compareTo(p.taxRate) != 0) {
            throw new ApiError(409, "The tax rate of " + p.name + " changed from " + expectedRate.stripTrailingZeros().toPlainString()
                    + "% to " + p.taxRate.stripTrailingZeros().toPlainString() + "%. Refresh the catalogue and bill again");
        }

        Store.SaleLine line = Store.SaleLine.of(p, quantity);
        BigDecimal requested = Json.dec(item, "requested_total");
        if (requested != null && requested.signum() > 0) {
            // Exact-amount line (WeightedPricing): billed at the requested total; the base is the
            // pre-tax part of it and the tax the remainder.
            if (!p.isWeighted()) throw new ApiError(400, "An exact amount can only be billed for items sold by kg or g (" + p.name + ")");
            requested = Json.cents(requested);
            BigDecimal step = "g".equalsIgnoreCase(p.unit) ? BigDecimal.ONE : new BigDecimal("0.001");
            BigDecimal gross = p.salePrice.multiply(BigDecimal.ONE.add(p.taxRate.divide(new BigDecimal("100"))));
            if (gross.signum() <= 0) throw new ApiError(409, p.name + " has no price, so it cannot be sold by amount");
            BigDecimal steps = requested.divide(gross.multiply(step), 0, RoundingMode.CEILING);
            if (steps.multiply(step).compareTo(quantity) != 0) {
                throw new ApiError(400, "Quantity " + Json.qty(quantity, p.unit) + " " + p.unit + " does not match Rs "
                        + Json.money(requested) + " of " + p.name + " (" + Json.qty(steps.multiply(step), p.unit) + " " + p.unit + ")");
            }
            BigDecimal divisor = BigDecimal.ONE.add(p.taxRate.divide(new BigDecimal("100")));
            line.requestedTotal = requested;
            line.base = Json.cents(requested.divide(divisor, 12, RoundingMode.HALF_UP));
            line.tax = requested.subtract(line.base);
            line.lineTotal = requested;
            line.adjustment = line.nominalTotal.subtract(requested).max(BigDecimal.ZERO);
        }
        return new Priced(p, line);
    }

    /** The bill as both NativeWorkspace and SaleReceipt/SaleResponse read it. */
    static JsonObject detail(Store.Business b, Store.Sale sale, boolean duplicate) {
        Store.Branch branch = b.branches.get(sale.branchId);
        Store.Customer customer = sale.customerId == null ? null : b.customers.get(sale.customerId);
        JsonArray items = new JsonArray();
        for (Store.SaleLine l : sale.lines) {
            items.add(Json.of("product_id", l.productId, "product_name", l.productName,
                    "quantity", Json.qty(l.quantity, l.unit), "unit", l.unit, "item_type", l.itemType,
                    "unit_price", Json.money(l.unitPrice), "tax_rate", Json.rate(l.taxRate), "tax", Json.money(l.tax),
                    "line_total", Json.money(l.lineTotal), "nominal_total", Json.money(l.nominalTotal),
                    "exact_amount_adjustment", Json.money(l.adjustment),
                    "requested_total", l.requestedTotal == null ? null : Json.money(l.requestedTotal)));
        }
        JsonArray payments = new JsonArray();
        for (Store.Payment p : sale.payments) {
            payments.add(Json.of("method", p.method, "amount", Json.money(p.amount), "reference", p.reference));
        }
        return Json.of("id", sale.id, "invoice_number", sale.invoiceNumber, "created_at", sale.createdAt,
                "branch_id", sale.branchId, "customer_id", sale.customerId, "customer_name", sale.customerName,
                "subtotal", Json.money(sale.subtotal), "tax", Json.money(sale.tax),
                "discount", Json.money(sale.discount), "total", Json.money(sale.total),
                "fbr_status", sale.fbrStatus, "customer_claim_token", sale.claimToken,
                "client_reference", sale.clientReference, "offline_created", sale.offlineCreated,
                "cash_register_id", sale.registerId, "invoice_type", sale.invoiceType, "scenario_id", sale.scenarioId,
                "staff_id", sale.staffId, "staff_name", sale.staffName, "duplicate", duplicate,
                "business", Json.of("name", b.name, "phone", b.phone, "email", b.email, "address", b.address, "ntn", b.ntn),
                "branch", branch == null ? null : BusinessRoutes.branch(branch),
                "customer", customer == null ? null : Json.of("id", customer.id, "name", customer.name,
                        "phone", customer.phone, "address", customer.address, "customer_code", customer.code),
                "items", items, "payments", payments);
    }

    /** Newest first; staff see their branches' bills. */
    private static Object list(Store s, Store.User u) {
        BusinessRoutes.require(u, "sales.view");
        Store.Business b = s.business(u);
        List<Store.Sale> all = new ArrayList<>(b.sales.values());
        JsonArray out = new JsonArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            Store.Sale sale = all.get(i);
            if (!Store.canUseBranch(u, sale.branchId)) continue;
            Store.Branch branch = b.branches.get(sale.branchId);
            out.add(Json.of("id", sale.id, "invoice_number", sale.invoiceNumber, "created_at", sale.createdAt,
                    "customer_name", sale.customerName, "total", Json.money(sale.total), "branch_id", sale.branchId,
                    "branch_name", branch == null ? null : branch.name));
        }
        return out;
    }

    private static Object digitalReceipt(Store s, Router.Req req, String saleId) {
        Store.User u = req.user();
        BusinessRoutes.requireAny(u, "pos.sell", "sales.view");
        Store.Business b = s.business(u);
        Store.Sale sale = find(b, u, saleId);
        Store.Receipt receipt = new Store.Receipt();
        receipt.token = Store.randomToken(24);
        receipt.businessId = b.id;
        receipt.saleId = sale.id;
        receipt.channel = Json.str(req.body, "channel").isBlank() ? "share" : Json.str(req.body, "channel").trim();
        receipt.destination = Json.str(req.body, "destination").trim();
        receipt.createdAt = Json.now();
        s.receipts.put(receipt.token, receipt);
        return new Router.Reply(201, Json.of("token", receipt.token, "invoice_number", sale.invoiceNumber,
                "destination", receipt.destination, "channel", receipt.channel, "sale_id", sale.id,
                "created_at", receipt.createdAt));
    }
}
