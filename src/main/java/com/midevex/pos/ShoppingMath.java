/*
 * Parses typed quantities and prices a cart line. The pre-tax amount is rounded half-up to two
 * decimals first, and tax is computed on that rounded amount.
 */
package com.midevex.pos;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class ShoppingMath {
    static BigDecimal quantity(String value) {
        BigDecimal entered = new BigDecimal(value.trim());
        // "1.2500" strips to scale 2 and passes, "0.0005" has scale 4 and is rejected, and zero
        // passes.
        if (entered.signum() < 0 || entered.stripTrailingZeros().scale() > 3) {
            throw new IllegalArgumentException("Use a positive quantity with up to 3 decimals");
        }
        return entered;
    }

    static BigDecimal line(BigDecimal unitPrice, BigDecimal quantity, BigDecimal taxRate) {
        BigDecimal beforeTax = unitPrice.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
        BigDecimal tax = beforeTax.multiply(taxRate).divide(Money.HUNDRED, 2, RoundingMode.HALF_UP);
        // With price 2.50, quantity 1.255 and zero tax, 3.1375 rounds to 3.14, which is the line
        // total.
        return beforeTax.add(tax);
    }
}
