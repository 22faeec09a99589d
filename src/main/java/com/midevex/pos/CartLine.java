/*
 * Represents one cart entry: a product with a positive quantity, or with a requested total that
 * fixes the price and from which a quantity was derived. Base, tax and total are computed on each
 * call from the product's sale price and tax rate, or are backed out of the requested total when
 * one is set.
 */
package com.midevex.pos;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class CartLine {
    private final Product product;
    private BigDecimal quantity;
    private BigDecimal requestedTotal;

    public CartLine(Product product, BigDecimal quantity) {
        if (product == null) {
            throw new IllegalArgumentException("Product is required");
        }
        this.product = product;
        setQuantity(quantity);
    }

    public static CartLine exactAmount(Product product, BigDecimal amount) {
        WeightedPricing.Calculation calculation = WeightedPricing.forRequestedAmount(product, amount);
        CartLine line = new CartLine(product, calculation.getQuantity());
        // Set after construction because the constructor's call to setQuantity clears
        // requestedTotal.
        line.requestedTotal = calculation.getRequestedTotal();
        return line;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getRequestedTotal() {
        return requestedTotal;
    }

    public boolean isExactAmount() {
        return requestedTotal != null && requestedTotal.compareTo(BigDecimal.ZERO) > 0;
    }

    public void setQuantity(BigDecimal value) {
        if (value == null || value.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Quantity must be greater than zero");
        }
        // Weighted items not sold in g keep three decimals and all others keep none; UNNECESSARY
        // throws ArithmeticException instead of rounding, so 1.2345 kg or 2.5 pieces is rejected.
        int scale = product.isWeighted() && !"g".equalsIgnoreCase(product.getUnit())
                ? 3 : 0;
        quantity = value.setScale(scale, RoundingMode.UNNECESSARY);
        // Any change of quantity ends exact-amount mode, and the line is priced normally again.
        requestedTotal = null;
    }

    public BigDecimal getBase() {
        return isExactAmount()
                ? WeightedPricing.exactBase(requestedTotal, product.getTaxRate())
                : Money.value(product.getSalePrice().multiply(quantity));
    }

    public BigDecimal getTax() {
        // In exact mode the tax is whatever remains after the base, so base plus tax equals the
        // requested total.
        return isExactAmount()
                ? Money.value(requestedTotal.subtract(getBase()))
                : Money.value(getBase()
                .multiply(product.getTaxRate())
                .divide(Money.HUNDRED));
    }

    public BigDecimal getTotal() {
        return Money.value(isExactAmount() ? requestedTotal : getBase().add(getTax()));
    }

    public BigDecimal getNominalTotal() {
        BigDecimal base = Money.value(product.getSalePrice().multiply(quantity));
        BigDecimal tax = Money.value(base.multiply(product.getTaxRate())
                .divide(Money.HUNDRED));
        return Money.value(base.add(tax));
    }

    public BigDecimal getExactAmountAdjustment() {
        // Gives how far the requested total falls below the normal price of this quantity, never
        // negative, and zero with scale 2 outside exact mode.
        return isExactAmount()
                ? Money.value(getNominalTotal().subtract(getTotal()).max(BigDecimal.ZERO))
                : BigDecimal.ZERO.setScale(2);
    }

    public SaleItemRequest toSaleItemRequest() {
        return new SaleItemRequest(
                product.getId(),
                quantity,
                product.getUnit(),
                requestedTotal,
                product.getSalePrice(),
                product.getTaxRate()
        );
    }
}
