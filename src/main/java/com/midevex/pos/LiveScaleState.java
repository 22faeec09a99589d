/*
 * Tracks the latest scale reading for one weighted product. accept stores each weight with its
 * arrival time; quantity, liveAmount and canConfirm derive the product-unit amount, the taxed
 * price and whether the reading may be used.
 */
package com.midevex.pos;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class LiveScaleState {
    private Product product;
    private final BigDecimal requestedAmount;
    private BigDecimal kilograms;
    private long receivedAt;
    private boolean stable;

    public LiveScaleState(Product product, BigDecimal requestedAmount) {
        // Only weighted kg or g products are accepted, since every later calculation assumes that
        // unit.
        if (product == null || !product.isWeighted()) throw new IllegalArgumentException("Weighted kg/g item required");
        this.product = product;
        this.requestedAmount = requestedAmount;
    }

    /**
     * The reading is cleared so a weight taken for the previous product cannot be confirmed for
     * this one.
     */
    public void setProduct(Product value) { product = value; clear(); }
    public Product product() { return product; }

    public void clear() {
        kilograms = null;
        stable = false;
        receivedAt = 0;
    }

    public void accept(ScaleProtocol.LiveReading reading, long now) {
        // Any call resets stability, even a null reading or one without weight, while the last
        // weight and its time stay.
        stable = false;
        if (reading == null) return;
        if (reading.kilograms != null) {
            kilograms = reading.kilograms;
            receivedAt = now;
            stable = reading.stable;
        }
    }

    public BigDecimal quantity() {
        if (kilograms == null) return null;
        // In grams, 0.2504 kg becomes 250.4 and rounds to 250. Kilograms keep three decimals.
        return ("g".equalsIgnoreCase(product.getUnit()) ? kilograms.movePointRight(3) : kilograms)
            .setScale("g".equalsIgnoreCase(product.getUnit()) ? 0 : 3, RoundingMode.HALF_UP);
    }

    public BigDecimal liveAmount() {
        BigDecimal quantity = quantity();
        if (quantity == null) return null;
        // Tax is a percentage of the rounded subtotal, and each step is rounded by Money.value.
        BigDecimal subtotal = Money.value(product.getSalePrice().multiply(quantity));
        BigDecimal tax = Money.value(subtotal.multiply(product.getTaxRate()).divide(Money.HUNDRED));
        return Money.value(subtotal.add(tax));
    }

    public BigDecimal targetKg() {
        if (requestedAmount == null) return null;
        BigDecimal quantity = WeightedPricing.forRequestedAmount(product, requestedAmount).getQuantity();
        return "g".equalsIgnoreCase(product.getUnit()) ? quantity.movePointLeft(3) : quantity;
    }

    /**
     * A reading is usable for 1500 ms; a now earlier than receivedAt counts as stale.
     */
    public boolean fresh(long now) { return kilograms != null && now >= receivedAt && now - receivedAt <= 1500; }

    public boolean canConfirm(long now) {
        // quantity() is not null here because fresh requires a stored weight.
        if (!fresh(now) || !stable || quantity().signum() <= 0) return false;
        BigDecimal target = targetKg();
        BigDecimal stockKg = "g".equalsIgnoreCase(product.getUnit()) ? quantity().movePointLeft(3) : quantity();
        // With a target, the raw weight must match it in ScaleProtocol terms and the rounded stock
        // quantity must equal it exactly.
        return target == null || (ScaleProtocol.matchesTarget(kilograms, target) && stockKg.compareTo(target) == 0);
    }

    public BigDecimal kilograms() { return kilograms; }
    public BigDecimal requestedAmount() { return requestedAmount; }
}
