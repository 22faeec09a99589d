package stub;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * PATCH /business/products/{id}: changes the fields given (the scale screen sends only sale_price
 * as a number, the item form all editable fields as text) and answers the whole updated product.
 */
final class ProductPatchRoutes {
    private ProductPatchRoutes() { }

    static void register(Router r, Store s) {
        r.route("PATCH", "/business/products/([^/]+)", (req, m) -> patch(s, req, m.group(1)));
    }

    private static Object patch(Store s, Router.Req req, String id) {
        BusinessRoutes.require(req.user(), "inventory.manage");
        Store.Business b = s.business(req.user());
        Store.Product p = b.products.get(id);
        if (p == null) throw new ApiError(404, "Product not found");
        JsonObject body = req.body;
        // Everything is checked before anything changes.
        String name = body.has("name") ? Json.str(body, "name").trim() : p.name;
        if (name.isEmpty()) throw new ApiError(400, "name is required");
        BigDecimal sale = body.has("sale_price") ? Json.needDec(body, "sale_price") : p.salePrice;
        if (sale.signum() < 0 || sale.scale() > 2) throw new ApiError(400, "sale_price must be 0 or more with up to 2 decimals");
        BigDecimal cost = body.has("cost_price") ? Json.dec(body, "cost_price", BigDecimal.ZERO) : p.costPrice;
        BigDecimal tax = body.has("tax_rate") ? Json.dec(body, "tax_rate", BigDecimal.ZERO) : p.taxRate;
        BigDecimal reorder = body.has("reorder_level") ? Json.dec(body, "reorder_level", BigDecimal.ZERO) : p.reorderLevel;
        if (cost.signum() < 0 || tax.signum() < 0 || tax.compareTo(new BigDecimal("100")) > 0 || reorder.signum() < 0) {
            throw new ApiError(400, "cost_price, tax_rate (0-100) and reorder_level cannot be negative");
        }
        String category = body.has("category_id") ? Json.str(body, "category_id").trim() : p.categoryId;
        if (category != null && !category.isEmpty() && !b.categories.containsKey(category)) throw new ApiError(404, "Category not found");
        String type = body.has("item_type") ? Json.str(body, "item_type") : p.itemType;
        String unit = body.has("unit") ? Json.str(body, "unit") : p.unit;
        if (!"simple".equals(type) && !"weighted".equals(type)) throw new ApiError(400, "item_type must be simple or weighted");
        p.name = name;
        p.salePrice = Json.cents(sale);
        p.costPrice = Json.cents(cost);
        p.taxRate = tax;
        p.reorderLevel = reorder;
        p.categoryId = category == null || category.isEmpty() ? null : category;
        p.itemType = type;
        p.unit = unit.isBlank() ? "pcs" : unit;
        if (body.has("sku")) p.sku = Json.str(body, "sku").trim();
        if (body.has("barcode")) p.barcode = Json.str(body, "barcode").trim();
        if (body.has("details")) p.details = Json.obj(body.get("details"), "details").deepCopy();
        return BusinessRoutes.product(p, true);
    }
}
