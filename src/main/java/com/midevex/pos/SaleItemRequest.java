/*
 * Holds one line of a sale request for JSON serialization, with snake_case keys taken from the
 * SerializedName annotations. The constructor validates the product id and the quantity, then
 * stores every number as text. Quantity is formatted by Money.quantity using the unit of measure,
 * and the requested total and expected unit price go through Money.api. The tax rate becomes plain
 * decimal text. Optional values passed as null stay null, and Gson leaves such fields out by
 * default.
 */
package com.midevex.pos;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public final class SaleItemRequest {
    @SerializedName("product_id")
    private final String productId;

    private final String quantity;

    @SerializedName("requested_total")
    private final String requestedTotal;

    @SerializedName("expected_unit_price")
    private final String expectedUnitPrice;

    @SerializedName("expected_tax_rate")
    private final String expectedTaxRate;

    public SaleItemRequest(
        String productId,
        BigDecimal quantity,
        String unitOfMeasure,
        BigDecimal requestedTotal
    ) {
        // Short form that sends no expected unit price or tax rate.
        this(productId, quantity, unitOfMeasure, requestedTotal, null, null);
    }

    public SaleItemRequest(
        String productId,
        BigDecimal quantity,
        String unitOfMeasure,
        BigDecimal requestedTotal,
        BigDecimal expectedUnitPrice,
        BigDecimal expectedTaxRate
    ) {
        // Whitespace-only ids fail here just like null.
        if (productId == null || productId.trim().isEmpty()) {
            throw new IllegalArgumentException("Product id is required");
        }
        // compareTo ignores scale, so 0.000 is rejected just like 0.
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Quantity must be greater than zero");
        }
        this.productId = productId;
        this.quantity = Money.quantity(quantity, unitOfMeasure);
        this.requestedTotal = requestedTotal == null
            ? null
            : Money.api(requestedTotal);
        this.expectedUnitPrice = expectedUnitPrice == null
            ? null
            : Money.api(expectedUnitPrice);
        this.expectedTaxRate = expectedTaxRate == null
            ? null
            : expectedTaxRate.toPlainString();
    }

    public String getProductId() {
        return productId;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getRequestedTotal() {
        return requestedTotal;
    }
}
