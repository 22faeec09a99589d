package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The market: shops with their online store enabled, their catalogue with the stock still
 * available, pickup orders placed by customers (waiting for the shop's payment review), and the
 * customer's own orders and shopping notifications as the shop moves them along.
 */
final class MarketRoutes {
    /** Orders that hold their stock until the shop bills them (ready) or turns them down. */
    private static final Set<String> HOLDING = Set.of("payment_submitted", "confirmed");
    private static final int PROOF_BYTES = 3_000_000;

    private MarketRoutes() { }

    static void register(Router r, Store s) {
        r.route("GET", "/public/shops", (req, m) -> shops(s));
        r.route("GET", "/public/shops/([^/]+)", (req, m) -> catalogue(s, shop(s, m.group(1))));
        r.route("POST", "/public/shops/([^/]+)/orders", (req, m) -> order(s, req, shop(s, m.group(1))));
        r.route("GET", "/customer/online-orders", (req, m) -> orders(s, req.user()));
        r.route("GET", "/customer/shopping-notifications", (req, m) -> notifications(s, req.user()));
    }

    private static Store.Business shop(Store s, String slug) {
        for (Store.Business b : s.businesses.values()) if (b.storeEnabled && b.slug.equals(slug)) return b;
        throw new ApiError(404, "This shop is not online");
    }

    /** Where online orders are picked up: the shop's first active branch. */
    private static Store.Branch pickupBranch(Store.Business b) {
        for (Store.Branch br : b.branches.values()) if (br.active) return br;
        throw new ApiError(409, b.name + " has no open branch for pickup");
    }

    private static Object shops(Store s) {
        JsonArray out = new JsonArray();
        for (Store.Business b : s.businesses.values()) {
            if (!b.storeEnabled) continue;
            out.add(Json.of("name", b.name, "slug", b.slug, "address", b.address,
                    "description", b.storeHeadline.isEmpty() ? b.storeDescription : b.storeHeadline));
        }
        return out;
    }

    /** Stock less what open orders hold, for tracked products. */
    static BigDecimal available(Store.Business b, Store.Product p) {
        BigDecimal held = BigDecimal.ZERO;
        for (Store.OnlineOrder o : b.orders.values()) {
            if (o.saleId != null || !HOLDING.contains(o.status)) continue;
            for (Store.SaleLine l : o.items) if (l.productId.equals(p.id)) held = held.add(l.quantity);
        }
        return p.stockQuantity.subtract(held).max(BigDecimal.ZERO);
    }

    private static Object catalogue(Store s, Store.Business b) {
        Store.Branch branch = pickupBranch(b);
        JsonArray products = new JsonArray();
        for (Store.Product p : b.products.values()) {
            if (!p.active) continue;
            products.add(Json.of("id", p.id, "name", p.name, "category_id", p.categoryId, "item_type", p.itemType,
                    "unit", p.unit, "sale_price", Json.money(p.salePrice), "tax_rate", Json.rate(p.taxRate),
                    "track_stock", p.trackStock, "available_stock", p.trackStock ? Json.qty(available(b, p), p.unit) : null,
                    "details", Json.of("image_url", Json.str(p.details, "image_url"))));
        }
        return Json.of("business", Json.of("name", b.name, "slug", b.slug, "address", b.address, "phone", b.phone),
                "store", Json.of("headline", b.storeHeadline, "description", b.storeDescription,
                        "merchant_name", b.merchantName, "merchant_account", b.merchantAccount,
                        "payment_instructions", b.paymentInstructions),
                "branch", BusinessRoutes.branch(branch), "categories", BusinessRoutes.categories(b), "products", products);
    }

    private static String required(JsonObject body, String key, int min, int max, String error) {
        String v = Json.str(body, key).trim();
        if (v.length() < min || v.length() > max) throw new ApiError(400, error);
        return v;
    }

    /** A pickup order for the shop to review: priced from its own products as ShoppingMath.line does. */
    private static Object order(Store s, Router.Req req, Store.Business b) {
        Store.User u = req.user();
        if (!"customer".equals(u.role)) throw new ApiError(403, "Sign in with a customer account to order");
        JsonObject body = req.body;
        Store.Branch branch = b.branches.get(Json.str(body, "branch_id").trim());
        if (branch == null || !branch.active) throw new ApiError(400, "Choose a pickup branch of " + b.name);
        String name = required(body, "customer_name", 2, 160, "Enter your name");
        String phone = required(body, "customer_phone", 7, 32, "Enter a valid mobile number");
        if (Store.phoneKey(phone).length() < 7) throw new ApiError(400, "Enter a valid mobile number");
        String email = Json.str(body, "customer_email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Enter a valid email for your bill");
        String reference = required(body, "payment_reference", 2, 100,
                "Enter the payment's transaction reference (2 to 100 characters)");
        String proof = Json.str(body, "payment_proof_data").trim();
        try {
            if (!proof.startsWith("data:image/") || proof.indexOf(',') < 0) throw new IllegalArgumentException();
            if (Base64.getDecoder().decode(proof.substring(proof.indexOf(',') + 1)).length > PROOF_BYTES) {
                throw new ApiError(400, "The payment image must be under 3 MB");
            }
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "Attach the payment receipt image");
        }

        JsonArray items = Json.arr(body, "items");
        if (items.isEmpty()) throw new ApiError(400, "Add at least one item to your basket");
        List<Store.SaleLine> lines = new ArrayList<>();
        Map<Store.Product, BigDecimal> needed = new LinkedHashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonElement element : items) {
            JsonObject item = Json.obj(element, "Each item");
            Store.Product p = b.products.get(Json.str(item, "product_id").trim());
            if (p == null || !p.active) throw new ApiError(404, "An item in your basket is no longer sold by " + b.name);
            BigDecimal quantity = Json.needDec(item, "quantity");
            int places = p.isWeighted() && !"g".equalsIgnoreCase(p.unit) ? 3 : 0;
            if (quantity.signum() <= 0 || quantity.stripTrailingZeros().scale() > places) {
                throw new ApiError(400, places == 0 ? "Order a whole number of " + p.unit + " of " + p.name
                        : "Order " + p.name + " in up to 3 decimals of " + p.unit);
            }
            Store.SaleLine line = Store.SaleLine.of(p, quantity);
            lines.add(line);
            needed.merge(p, quantity, BigDecimal::add);
            total = total.add(line.lineTotal);
        }
        for (Map.Entry<Store.Product, BigDecimal> e : needed.entrySet()) {
            Store.Product p = e.getKey();
            BigDecimal left = available(b, p);
            if (p.trackStock && e.getValue().compareTo(left) > 0) {
                throw new ApiError(409, "Only " + Json.qty(left, p.unit) + " " + p.unit + " of " + p.name + " is available");
            }
        }
        BigDecimal expected = Json.dec(body, "expected_total");
        if (expected != null && expected.compareTo(total) != 0) {
            throw new ApiError(409, "Your basket now comes to Rs " + Json.money(total) + ", not Rs " + Json.money(expected)
                    + ". Open the shop again to see today's prices");
        }

        Store.OnlineOrder o = new Store.OnlineOrder();
        o.id = Store.newId();
        o.orderNumber = String.format("ORD-%06d", ++b.orderSeq);
        o.branchId = branch.id;
        o.status = "payment_submitted";
        o.customerName = name;
        o.customerPhone = phone;
        o.customerEmail = email;
        o.paymentReference = reference;
        o.paymentProofData = proof;
        o.createdAt = Json.now();
        o.total = Json.cents(total);
        o.items.addAll(lines);
        b.orders.put(o.id, o);
        return new Router.Reply(201, customerOrder(b, o));
    }

    private static JsonObject customerOrder(Store.Business b, Store.OnlineOrder o) {
        JsonArray items = new JsonArray();
        for (Store.SaleLine l : o.items) {
            items.add(Json.of("product_name", l.productName, "quantity", Json.qty(l.quantity, l.unit), "unit", l.unit,
                    "line_total", Json.money(l.lineTotal)));
        }
        Store.Branch branch = b.branches.get(o.branchId);
        return Json.of("id", o.id, "business_id", b.id, "business_name", b.name, "order_number", o.orderNumber,
                "status", o.status, "branch_name", branch == null ? null : branch.name, "total", Json.money(o.total),
                "items", items, "payment_reference", o.paymentReference, "created_at", o.createdAt,
                "pickup_code", "ready".equals(o.status) ? o.pickupCode : null, "sale_id", o.saleId,
                "invoice_number", o.invoiceNumber, "rejection_reason", o.rejectionReason);
    }

    private record Placed(Store.Business business, Store.OnlineOrder order) { }

    /** The account's orders in every shop, newest first. */
    private static List<Placed> placed(Store s, Store.User u) {
        List<Placed> out = new ArrayList<>();
        for (Store.Business b : s.businesses.values()) {
            for (Store.OnlineOrder o : b.orders.values()) if (CustomerRoutes.ordered(u, o)) out.add(new Placed(b, o));
        }
        out.sort((x, y) -> y.order.createdAt.compareTo(x.order.createdAt));
        return out;
    }

    private static Object orders(Store s, Store.User u) {
        JsonArray out = new JsonArray();
        for (Placed p : placed(s, u)) out.add(customerOrder(p.business, p.order));
        return out;
    }

    /** One notice per order, saying where it stands now. */
    private static Object notifications(Store s, Store.User u) {
        JsonArray items = new JsonArray();
        for (Placed p : placed(s, u)) {
            Store.OnlineOrder o = p.order;
            String shop = p.business.name, number = o.orderNumber, title, message;
            switch (o.status) {
                case "payment_submitted" -> {
                    title = "Order " + number + " sent to " + shop;
                    message = shop + " is checking your payment " + o.paymentReference + ".";
                }
                case "confirmed" -> {
                    title = "Payment verified for " + number;
                    message = shop + " is preparing your order.";
                }
                case "ready" -> {
                    title = "Order " + number + " is ready for pickup";
                    message = "Show pickup code " + o.pickupCode + " at " + shop + ". Your bill is " + o.invoiceNumber + ".";
                }
                case "collected" -> {
                    title = "Order " + number + " collected";
                    message = "Thank you for shopping at " + shop + ".";
                }
                case "rejected" -> {
                    title = "Order " + number + " was not accepted";
                    message = o.rejectionReason == null || o.rejectionReason.isEmpty() ? shop + " could not accept this order."
                            : shop + ": " + o.rejectionReason;
                }
                default -> {
                    title = "Order " + number;
                    message = o.status.replace('_', ' ');
                }
            }
            items.add(Json.of("order_id", o.id, "title", title, "message", message, "sale_id", o.saleId,
                    "created_at", o.createdAt));
        }
        return Json.of("items", items);
    }
}
