package com.midevex.pos;

/** Closed payment vocabulary; unknown values cannot be introduced at runtime. */
public enum PaymentMethod {
    CASH("cash"),
    CARD("card"),
    BANK("bank"),
    CREDIT("credit");

    /**
     * The lowercase string sent to the API, kept apart from constant names.
     */
    private final String apiValue;

    PaymentMethod(String apiValue) {
        this.apiValue = apiValue;
    }

    public String apiValue() {
        return apiValue;
    }
}
