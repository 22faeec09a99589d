package com.midevex.pos;

import java.math.BigDecimal;

/**
 * One payment line of a sale. The method is sent as its API value and the amount as 2-decimal
 * text; a null reference is left out of the JSON.
 */
public final class SalePaymentRequest {
    private final String method;
    private final String amount;
    private final String reference;

    public SalePaymentRequest(PaymentMethod method, BigDecimal amount, String reference) {
        this.method = method.apiValue();
        // Rounded half-up to two places, e.g. 99.995 becomes "100.00".
        this.amount = Money.api(amount);
        this.reference = reference;
    }

    public String getMethod() {
        return method;
    }

    public String getAmount() {
        return amount;
    }
}
