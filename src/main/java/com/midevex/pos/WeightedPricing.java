/*
 * Turns a requested money amount for a weighted product into a quantity by rounding up to whole
 * steps of 0.001 (or 1 for unit g). It then reports the exact pre-tax and tax split of the
 * requested amount, the nominal total for that quantity at the sale price, and any excess as an
 * adjustment. Each public entry checks that the product is weighted.
 */
package com.midevex.pos;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal calculator for weighted products. A requested amount selects
 * the next 0.001 kg or 1 g quantity increment.
 */
public final class WeightedPricing {
    private static final BigDecimal KG_STEP = new BigDecimal("0.001");
    private static final BigDecimal GRAM_STEP = BigDecimal.ONE;

    private WeightedPricing() { }

    public static BigDecimal stepFor(Product product) {
        validateWeightedProduct(product);
        // Unit "g" in any letter case gives steps of 1. Any other unit gives steps of 0.001.
        return "g".equalsIgnoreCase(product.getUnit()) ? GRAM_STEP : KG_STEP;
    }

    public static Calculation forRequestedAmount(Product product, BigDecimal requestedTotal) {
        validateWeightedProduct(product);
        if (requestedTotal == null || requestedTotal.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Requested amount must be greater than zero");
        }
        requestedTotal = Money.value(requestedTotal);
        BigDecimal grossUnitPrice = product.getGrossUnitPrice();
        if (grossUnitPrice.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Weighted product price must be greater than zero");
        }

        BigDecimal step = stepFor(product);
        // CEILING keeps the quantity from being worth less than requested. At a gross price of 250
        // per unit, one step of 0.001 costs 0.25. So 100 gives 400 steps (0.400), and 100.10 gives
        // 400.4, rounded up to 401 (0.401).
        BigDecimal steps = requestedTotal.divide(grossUnitPrice.multiply(step), 0, RoundingMode.CEILING);
        BigDecimal quantity = steps.multiply(step);
        int requiredScale = step.compareTo(BigDecimal.ONE) == 0 ? 0 : 3;
        // steps is a whole number times the step, so the scale always fits and UNNECESSARY never
        // has to round, e.g. 401 × 0.001 = 0.401.
        quantity = quantity.setScale(requiredScale, RoundingMode.UNNECESSARY);

        // The base and tax split the requested amount itself, not the price of the rounded-up
        // quantity.
        BigDecimal base = exactBase(requestedTotal, product.getTaxRate());
        BigDecimal tax = Money.value(requestedTotal.subtract(base));
        BigDecimal nominalBase = Money.value(product.getSalePrice().multiply(quantity));
        BigDecimal nominalTax = Money.value(nominalBase.multiply(product.getTaxRate()).divide(Money.HUNDRED));
        BigDecimal nominalTotal = Money.value(nominalBase.add(nominalTax));
        // The adjustment is never negative: a nominal 100.25 against a requested 100.10 gives
        // 0.15, and a nominal below the request gives zero.
        BigDecimal adjustment = Money.value(nominalTotal.subtract(requestedTotal).max(BigDecimal.ZERO));

        return new Calculation(quantity, requestedTotal, base, tax, nominalTotal, adjustment);
    }

    /** Calculates the pre-tax value contained in the final payment amount. */
    public static BigDecimal exactBase(BigDecimal requestedTotal, BigDecimal taxRate) {
        BigDecimal resolvedTaxRate = taxRate == null ? BigDecimal.ZERO : taxRate;
        // A null tax rate is treated as zero. The total is divided with 12 decimals of precision
        // before the final Money.value rounding.
        BigDecimal divisor = BigDecimal.ONE.add(resolvedTaxRate.divide(Money.HUNDRED));
        return Money.value(requestedTotal.divide(divisor, 12, RoundingMode.HALF_UP));
    }

    private static void validateWeightedProduct(Product product) {
        // Rejects a null product as well as one that is not weighted.
        if (product == null || !product.isWeighted()) {
            throw new IllegalArgumentException("Exact amount is available only for weighted kg/g products");
        }
    }

    /**
     * Immutable result built only by forRequestedAmount, since the constructor is private.
     */
    public static final class Calculation {
        private final BigDecimal quantity;
        private final BigDecimal requestedTotal;
        private final BigDecimal base;
        private final BigDecimal tax;
        private final BigDecimal nominalTotal;
        private final BigDecimal adjustment;

        private Calculation(BigDecimal quantity, BigDecimal requestedTotal, BigDecimal base,
                            BigDecimal tax, BigDecimal nominalTotal, BigDecimal adjustment) {
            this.quantity = quantity;
            this.requestedTotal = requestedTotal;
            this.base = base;
            this.tax = tax;
            this.nominalTotal = nominalTotal;
            this.adjustment = adjustment;
        }

        public BigDecimal getQuantity() { return quantity; }
        public BigDecimal getRequestedTotal() { return requestedTotal; }
        public BigDecimal getBase() { return base; }
        public BigDecimal getTax() { return tax; }
        public BigDecimal getNominalTotal() { return nominalTotal; }
        public BigDecimal getAdjustment() { return adjustment; }
    }
}
