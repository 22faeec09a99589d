/*
 * Holds a sale result that Gson fills in, with the snake_case keys mapped by @SerializedName;
 * every getter turns a missing value into an empty string or BigDecimal.ZERO, so callers never get
 * null.
 */
package com.midevex.pos;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public final class SaleResponse {
    private String id;
    @SerializedName("invoice_number") private String invoiceNumber;
    private BigDecimal subtotal;
    private BigDecimal tax;
    private BigDecimal discount;
    private BigDecimal total;
    @SerializedName("fbr_status") private String fbrStatus;
    @SerializedName("customer_claim_token") private String customerClaimToken;
    @SerializedName("created_at") private String createdAt;
    /**
     * A primitive field has no null state, so a missing key reads as false.
     */
    private boolean duplicate;

    public String getId() { return id == null ? "" : id; }
    public String getInvoiceNumber() { return invoiceNumber == null ? "" : invoiceNumber; }
    /**
     * The money getters return zero when a field is absent, so arithmetic on a partial response
     * does not hit a null.
     */
    public BigDecimal getSubtotal() { return subtotal == null ? BigDecimal.ZERO : subtotal; }
    public BigDecimal getTax() { return tax == null ? BigDecimal.ZERO : tax; }
    public BigDecimal getDiscount() { return discount == null ? BigDecimal.ZERO : discount; }
    public BigDecimal getTotal() { return total == null ? BigDecimal.ZERO : total; }
    public String getFbrStatus() { return fbrStatus == null ? "" : fbrStatus; }
    public String getCustomerClaimToken() { return customerClaimToken == null ? "" : customerClaimToken; }
    public String getCreatedAt() { return createdAt == null ? "" : createdAt; }
    public boolean isDuplicate() { return duplicate; }
}
