package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Shop-side reads: access, profile, branches, catalogue, register, customers, online orders. */
final class BusinessRoutes {
    private BusinessRoutes() { }

    static void register(Router r, Store s) {
        r.route("GET", "/business/access", (req, m) -> access(s, req.user()));
        r.route("GET", "/business/profile", (req, m) -> profile(s.business(req.user())));
        r.route("GET", "/business/branches", (req, m) -> branches(s, req));
        r.route("GET", "/business/categories", (req, m) -> {
            requireAny(req.user(), "inventory.view", "pos.sell");
            return categories(s.business(req.user()));
        });
        r.route("GET", "/business/products", (req, m) -> {
            require(req.user(), "inventory.view");
            JsonArray out = new JsonArray();
            for (Store.Product p : s.business(req.user()).products.values()) out.add(product(p, true));
            return out;
        });
        r.route("GET", "/business/pos/catalogue", (req, m) -> {
            require(req.user(), "pos.sell");
            Store.Business b = s.business(req.user());
            JsonArray products = new JsonArray();
            for (Store.Product p : b.products.values()) if (p.active) products.add(product(p, false));
            return Json.of("categories", categories(b), "products", products);
        });
        r.route("GET", "/business/cash-register/current", (req, m) -> currentRegister(s, req));
        r.route("GET", "/business/customers", (req, m) -> {
            require(req.user(), "customers.view");
            JsonArray out = new JsonArray();
            for (Store.Customer c : s.business(req.user()).customers.values()) out.add(customer(c));
            return out;
        });
        r.route("GET", "/business/online-orders", (req, m) -> onlineOrders(s, req.user()));
    }

    // ---- permission checks -------------------------------------------------------------------

    static void require(Store.User u, String permission) {
        if (!u.can(permission)) throw new ApiError(403, "You do not have permission to perform this action (" + permission + ")");
    }

    static void requireAny(Store.User u, String... permissions) {
        for (String p : permissions) if (u.can(p)) return;
        throw new ApiError(403, "You do not have permission to perform this action (" + String.join(" or ", permissions) + ")");
    }

    /** The branch, which must exist and be one this user works in. */
    static Store.Branch usableBranch(Store.Business b, Store.User u, String branchId) {
        if (branchId == null || branchId.isBlank()) throw new ApiError(400, "branch_id is required");
        Store.Branch branch = b.branch(branchId.trim());
        if (!Store.canUseBranch(u, branch.id)) throw new ApiError(403, "You are not assigned to branch " + branch.name);
        return branch;
    }

    // ---- handlers ----------------------------------------------------------------------------

    private static Object access(Store s, Store.User u) {
        Store.Business b = s.business(u);
        List<String> branchIds = new ArrayList<>();
        for (Store.Branch br : b.branches.values()) if (br.active && Store.canUseBranch(u, br.id)) branchIds.add(br.id);
        List<String> permissions = "business_owner".equals(u.role) ? Store.ALL_PERMISSIONS : u.permissions;
        return Json.of("role", u.role, "permissions", permissions, "branch_ids", branchIds);
    }

    static JsonObject profile(Store.Business b) {
        return Json.of("id", b.id, "name", b.name, "slug", b.slug, "template", b.template,
                "subscription_plan", b.subscriptionPlan, "fbr_enabled", b.fbrEnabled, "phone", b.phone,
                "email", b.email, "address", b.address, "province", b.province, "ntn", b.ntn,
                "shop_photo", b.shopPhoto,
                "tax_settings", Json.of("default_tax_rate", Json.rate(b.defaultTaxRate),
                        "prices_include_tax", b.pricesIncludeTax));
    }

    static JsonObject branch(Store.Branch br) {
        return Json.of("id", br.id, "name", br.name, "address", br.address, "phone", br.phone, "active", br.active);
    }

    private static Object branches(Store s, Router.Req req) {
        Store.User u = req.user();
        boolean archived = "true".equalsIgnoreCase(req.query("include_archived"));
        JsonArray out = new JsonArray();
        for (Store.Branch br : s.business(u).branches.values()) {
            if ((br.active || archived) && Store.canUseBranch(u, br.id)) out.add(branch(br));
        }
        return out;
    }

    static JsonArray categories(Store.Business b) {
        JsonArray out = new JsonArray();
        for (Store.Category c : b.categories.values()) out.add(Json.of("id", c.id, "name", c.name));
        return out;
    }

    /** A product as Product.java maps it; the till catalogue leaves out the cost price. */
    static JsonObject product(Store.Product p, boolean withCost) {
        boolean low = p.trackStock && p.stockQuantity.compareTo(p.reorderLevel) <= 0;
        return Json.of("id", p.id, "name", p.name, "sku", p.sku, "barcode", p.barcode, "category_id", p.categoryId,
                "item_type", p.itemType, "unit", p.unit, "sale_price", Json.money(p.salePrice),
                "cost_price", withCost ? Json.money(p.costPrice) : null, "tax_rate", Json.rate(p.taxRate),
                "stock_quantity", Json.qty(p.stockQuantity, p.unit), "reorder_level", Json.qty(p.reorderLevel, p.unit),
                "track_stock", p.trackStock, "active", p.active, "low_stock", low, "hs_code", p.hsCode,
                "fbr_uom", p.fbrUom, "fbr_sale_type", p.fbrSaleType, "details", p.details.deepCopy());
    }

    static JsonObject register(Store.Register reg) {
        return Json.of("id", reg.id, "branch_id", reg.branchId, "status", reg.isOpen() ? "open" : "closed",
                "opening_cash", Json.money(reg.openingCash), "cash_in", Json.money(reg.cashIn),
                "cash_out", Json.money(reg.cashOut), "expected_cash", Json.money(reg.expectedCash()),
                "counted_cash", reg.countedCash == null ? null : Json.money(reg.countedCash),
                "opened_by", reg.openedBy, "opened_at", reg.openedAt, "closed_at", reg.closedAt);
    }

    /** The branch's open register, or JSON null when none is open (never {}). */
    private static Object currentRegister(Store s, Router.Req req) {
        Store.User u = req.user();
        require(u, "cash_register.manage");
        Store.Business b = s.business(u);
        Store.Branch branch = usableBranch(b, u, req.query("branch_id"));
        Store.Register open = b.openRegister(branch.id);
        return open == null ? JsonNull.INSTANCE : register(open);
    }

    static JsonObject customer(Store.Customer c) {
        return Json.of("id", c.id, "name", c.name, "phone", c.phone, "address", c.address,
                "customer_code", c.code, "credit_limit", Json.money(c.creditLimit), "balance", Json.money(c.balance()));
    }

    static JsonObject order(Store.OnlineOrder o, Store.Business b) {
        JsonArray items = new JsonArray();
        for (Store.SaleLine l : o.items) {
            items.add(Json.of("product_id", l.productId, "product_name", l.productName,
                    "quantity", Json.qty(l.quantity, l.unit), "unit", l.unit, "unit_price", Json.money(l.unitPrice),
                    "tax_rate", Json.rate(l.taxRate), "tax", Json.money(l.tax), "line_total", Json.money(l.lineTotal)));
        }
        Store.Branch branch = b.branches.get(o.branchId);
        return Json.of("id", o.id, "order_number", o.orderNumber, "status", o.status, "branch_id", o.branchId,
                "branch_name", branch == null ? null : branch.name, "customer_name", o.customerName,
                "customer_phone", o.customerPhone, "customer_email", o.customerEmail, "items", items,
                "total", Json.money(o.total), "payment_reference", o.paymentReference,
                "payment_proof_data", o.paymentProofData, "created_at", o.createdAt);
    }

    /** Every staff role polls this; newest first, limited to the user's branches. */
    private static Object onlineOrders(Store s, Store.User u) {
        Store.Business b = s.business(u);
        List<Store.OnlineOrder> list = new ArrayList<>(b.orders.values());
        JsonArray out = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (Store.canUseBranch(u, list.get(i).branchId)) out.add(order(list.get(i), b));
        }
        return out;
    }
}
