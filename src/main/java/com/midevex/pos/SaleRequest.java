/*
 * Builds the JSON body for a POS sale. The constructor checks that there is a branch, at least one
 * item and at least one payment. It trims the optional text fields, filling in defaults where they
 * are blank, and sets expected_total to the sum of the payment amounts. The cash and paid
 * factories turn a Cart into a single payment. withRegister and offlineCopy rebuild the request
 * through that same constructor, so every check runs again; they then carry over offline_created
 * and set expected_cash_register_id, which are the only fields that can change after construction.
 */
package com.midevex.pos;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** JSON request for a POS sale. Money fields are API-formatted strings. */
public final class SaleRequest {
    @SerializedName("branch_id") private final String branchId;
    @SerializedName("customer_id") private final String customerId;
    private final List<SaleItemRequest> items;
    private final List<SalePaymentRequest> payments;
    private final String discount;
    @SerializedName("invoice_type") private final String invoiceType;
    @SerializedName("scenario_id") private final String scenarioId;
    @SerializedName("client_reference") private final String clientReference;
    /**
     * Not final: only the copy methods set this, after the constructor has run.
     */
    @SerializedName("offline_created") private boolean offlineCreated;
    @SerializedName("expected_cash_register_id") private String expectedCashRegisterId;

    /** Copy marked as created offline; it keeps the same client reference. */
    SaleRequest offlineCopy() {
        // Keeps the current expected register, so the only change from the source is the offline
        // flag.
        SaleRequest copy = withRegister(expectedCashRegisterId);
        copy.offlineCreated = true;
        return copy;
    }

    /** Returns a copy that expects the given cash register. */
    SaleRequest withRegister(String registerId) {
        // The stored reference is already trimmed and 8 to 100 characters long, so
        // normalizeClientReference returns it unchanged and the copy keeps the same reference.
        SaleRequest copy = new SaleRequest(branchId, customerId, items, payments, new BigDecimal(discount),
                invoiceType, scenarioId, clientReference);
        copy.offlineCreated = offlineCreated;
        copy.expectedCashRegisterId = registerId;
        return copy;
    }

    public SaleRequest(String branchId, String customerId, List<SaleItemRequest> items,
                       List<SalePaymentRequest> payments, BigDecimal discount, String invoiceType,
                       String scenarioId, String clientReference) {
        // The checks run in this order, so a blank branch is reported before an empty cart or a
        // missing payment.
        if (branchId == null || branchId.trim().isEmpty()) throw new IllegalArgumentException("Branch is required");
        if (items == null || items.isEmpty()) throw new IllegalArgumentException("Cart is empty");
        if (payments == null || payments.isEmpty()) throw new IllegalArgumentException("Payment is required");
        this.branchId = branchId.trim();
        // A blank customer is stored as null rather than as an empty string.
        this.customerId = customerId == null || customerId.trim().isEmpty() ? null : customerId.trim();
        // Both lists are copied, so changes the caller makes to its own lists later do not reach
        // this request.
        this.items = new ArrayList<>(items);
        this.payments = new ArrayList<>(payments);
        this.discount = Money.api(discount);
        this.invoiceType = invoiceType == null || invoiceType.trim().isEmpty()
                ? "Sale Invoice" : invoiceType.trim();
        this.scenarioId = scenarioId == null || scenarioId.trim().isEmpty()
                ? "SN001" : scenarioId.trim();
        this.clientReference = normalizeClientReference(clientReference);
        // The total is rebuilt from each payment's string amount. For example, payments of 150.00
        // and 50.50 add up to 200.50 before Money.api formats the result; the discount is not part
        // of this sum.
        BigDecimal paymentTotal = BigDecimal.ZERO;
        for (SalePaymentRequest payment : payments) paymentTotal = paymentTotal.add(new BigDecimal(payment.getAmount()));
        this.expectedTotal = Money.api(paymentTotal);
    }

    /**
     * Declared below the constructor but assigned inside it, which Java permits for a final field.
     */
    @SerializedName("expected_total") private final String expectedTotal;

    /**
     * One CASH tender for the whole cart total, with zero discount and a generated client
     * reference.
     */
    public static SaleRequest cash(String branchId, String customerId, Cart cart) {
        if (cart == null || cart.isEmpty()) throw new IllegalArgumentException("Cart is empty");
        BigDecimal total = cart.getTotal();
        List<SalePaymentRequest> payments = Collections.singletonList(
                new SalePaymentRequest(PaymentMethod.CASH, total, null));
        return new SaleRequest(branchId, customerId, cart.toSaleItems(), payments,
                BigDecimal.ZERO, "Sale Invoice", "SN001", null);
    }

    /** Single-tender request. The discount must leave a positive amount to pay. */
    public static SaleRequest paid(String branchId, String customerId, Cart cart, PaymentMethod method,
                                   BigDecimal discount, String reference) {
        if (cart == null || cart.isEmpty()) throw new IllegalArgumentException("Cart is empty");
        BigDecimal normalizedDiscount = Money.value(discount);
        // For example, a cart total of 500 with a discount of 120 gives a payment of 380. A
        // discount of 500 or more leaves 0 or less and is rejected below.
        BigDecimal amount = Money.value(cart.getTotal().subtract(normalizedDiscount));
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Discount exceeds sale total");
        }
        List<SalePaymentRequest> payments = Collections.singletonList(
                new SalePaymentRequest(method, amount, reference));
        return new SaleRequest(branchId, customerId, cart.toSaleItems(), payments, normalizedDiscount,
                "Sale Invoice", "SN001", null);
    }

    /**
     * A null, blank or short value (under 8 characters after trimming) is replaced by "android-"
     * followed by a random UUID, 44 characters in all. A 150-character value is cut to its first
     * 100.
     */
    private static String normalizeClientReference(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.length() < 8) normalized = "android-" + UUID.randomUUID();
        return normalized.length() > 100 ? normalized.substring(0, 100) : normalized;
    }

    public String getBranchId() { return branchId; }
    public String getCustomerId() { return customerId; }
    /**
     * Read-only views over the internal copies.
     */
    public List<SaleItemRequest> getItems() { return Collections.unmodifiableList(items); }
    public List<SalePaymentRequest> getPayments() { return Collections.unmodifiableList(payments); }
    public String getDiscount() { return discount; }
    public String getInvoiceType() { return invoiceType; }
    public String getScenarioId() { return scenarioId; }
    public String getClientReference() { return clientReference; }
}
