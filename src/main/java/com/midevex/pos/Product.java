/*
 * Holds one product as received from the backend, with Gson mapping snake_case JSON keys onto its
 * fields. Getters replace missing values with neutral defaults (empty text, zero amounts, "simple"
 * type, "pcs" unit), so callers never see nulls, and derived values such as tax-inclusive price,
 * weighted status and image address are built from those getters. withStock yields an adjusted
 * copy for offline stock calculations.
 */
package com.midevex.pos;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

/** Backend-owned product snapshot. */
public final class Product {
    private String id;
    private String name;
    private String sku;
    private String barcode;
    @SerializedName("category_id")
    private String categoryId;
    @SerializedName("item_type")
    private String itemType;
    private String unit;
    @SerializedName("sale_price")
    private BigDecimal salePrice;
    @SerializedName("cost_price")
    private BigDecimal costPrice;
    @SerializedName("tax_rate")
    private BigDecimal taxRate;
    @SerializedName("stock_quantity")
    private BigDecimal stockQuantity;
    @SerializedName("reorder_level")
    private BigDecimal reorderLevel;
    @SerializedName("track_stock")
    private boolean trackStock;
    private boolean active;
    @SerializedName("low_stock")
    private boolean lowStock;
    @SerializedName("hs_code")
    private String hsCode;
    @SerializedName("fbr_uom")
    private String fbrUom;
    @SerializedName("fbr_sale_type")
    private String fbrSaleType;
    /**
     * Free-form extra attributes; only the image keys are read here.
     */
    private Map<String, Object> details;

    public String getId() {
        return id == null ? "" : id;
    }

    /**
     * Copies through a JSON round trip so the original snapshot stays unchanged, then clamps stock
     * at zero and recomputes the low-stock flag: stock 3 with 5 sold gives 0, and with reorder
     * level 2 the copy is flagged low. An untracked product is never flagged.
     */
    Product withStock(BigDecimal stock) {
        Product copy = new Gson().fromJson(new Gson().toJson(this), Product.class);
        copy.stockQuantity = stock.max(BigDecimal.ZERO);
        copy.lowStock = copy.trackStock && copy.stockQuantity.compareTo(copy.getReorderLevel()) <= 0;
        return copy;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getSku() {
        return sku == null ? "" : sku;
    }

    public String getBarcode() {
        return barcode == null ? "" : barcode;
    }

    public String getCategoryId() {
        return categoryId == null ? "" : categoryId;
    }

    public String getItemType() {
        return itemType == null ? "simple" : itemType;
    }

    /**
     * A blank or whitespace-only unit also falls back to "pcs".
     */
    public String getUnit() { return unit == null || unit.trim().isEmpty() ? "pcs" : unit; }

    public BigDecimal getSalePrice() { return salePrice == null ? BigDecimal.ZERO : salePrice; }

    public BigDecimal getCostPrice() {
        return costPrice == null ? BigDecimal.ZERO : costPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate == null ? BigDecimal.ZERO : taxRate;
    }

    public BigDecimal getStockQuantity() {
        return stockQuantity == null ? BigDecimal.ZERO : stockQuantity;
    }

    public BigDecimal getReorderLevel() {
        return reorderLevel == null ? BigDecimal.ZERO : reorderLevel;
    }

    public boolean isTrackStock() {
        return trackStock;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLowStock() {
        return lowStock;
    }

    public String getHsCode() { return hsCode == null ? "" : hsCode; }
    public String getFbrUom() { return fbrUom == null ? "" : fbrUom; }
    public String getFbrSaleType() { return fbrSaleType == null ? "" : fbrSaleType; }

    public Map<String, Object> getDetails() {
        // An unmodifiable view keeps callers from altering the stored map.
        return details == null ? Collections.emptyMap() : Collections.unmodifiableMap(details);
    }

    /** Weighted items sold by kg or g. */
    public boolean isWeighted() {
        // Needs both the "weighted" type and a kg or g unit, compared case-insensitively; since
        // the unit default is "pcs", a product without a unit is never weighted.
        return "weighted".equalsIgnoreCase(getItemType())
                && ("kg".equalsIgnoreCase(getUnit()) || "g".equalsIgnoreCase(getUnit()));
    }

    /** Sale price including tax. */
    public BigDecimal getGrossUnitPrice() {
        // Multiplies the sale price by one plus the tax rate divided by Money.HUNDRED; a missing
        // price or rate counts as zero.
        return getSalePrice().multiply(BigDecimal.ONE
                .add(getTaxRate().divide(Money.HUNDRED)));
    }

    public String getImageUrl() {
        Object value = getDetails().get("image_url");
        // Prefers "image_url" and falls back to "image"; non-string values are converted with
        // String.valueOf.
        if (value == null) value = getDetails().get("image");
        return value == null ? "" : String.valueOf(value);
    }

    @Override
    public String toString() {
        // The name is the text shown wherever a product is rendered as a string.
        return getName();
    }
}
