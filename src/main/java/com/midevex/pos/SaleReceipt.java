/*
 * Maps a completed sale's JSON, as Gson reads it, onto nested business, branch, customer, item and
 * payment records. Getters for strings, amounts and lists replace missing fields with defaults, so
 * display code can use them without null checks. The defaults are an empty string, zero, or an
 * empty list, with a few named fallbacks. Only the business, branch and customer getters can
 * return null.
 */
package com.midevex.pos;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

public final class SaleReceipt {
    /**
     * There are no setters; Gson fills these fields by reflection, using the SerializedName keys
     * where they are given.
     */
    private String id;

    @SerializedName("invoice_number")
    private String invoiceNumber;

    @SerializedName("customer_name")
    private String customerName;

    private BigDecimal subtotal;
    private BigDecimal tax;
    private BigDecimal discount;
    private BigDecimal total;

    @SerializedName("fbr_status")
    private String fbrStatus;

    @SerializedName("created_at")
    private String createdAt;

    private Business business;
    private Branch branch;
    private Customer customer;
    private List<Item> items;
    private List<Payment> payments;

    public String getId() {
        return id == null ? "" : id;
    }

    public String getInvoiceNumber() {
        return invoiceNumber == null ? "" : invoiceNumber;
    }

    public String getCustomerName() {
        // A missing name falls back to a walk-in label, unlike the other strings, which fall back
        // to empty.
        return customerName == null ? "Walk-in customer" : customerName;
    }

    public BigDecimal getSubtotal() {
        // Absent amounts read as zero, so totals can be added up without null checks.
        return subtotal == null ? BigDecimal.ZERO : subtotal;
    }

    public BigDecimal getTax() {
        return tax == null ? BigDecimal.ZERO : tax;
    }

    public BigDecimal getDiscount() {
        return discount == null ? BigDecimal.ZERO : discount;
    }

    public BigDecimal getTotal() {
        return total == null ? BigDecimal.ZERO : total;
    }

    public String getFbrStatus() {
        return fbrStatus == null ? "" : fbrStatus;
    }

    public String getCreatedAt() {
        return createdAt == null ? "" : createdAt;
    }

    /**
     * Returns null when the response has no business object; callers must check before using it,
     * and the same holds for branch and customer.
     */
    public Business getBusiness() {
        return business;
    }

    public Branch getBranch() {
        return branch;
    }

    public Customer getCustomer() {
        return customer;
    }

    public List<Item> getItems() {
        // Wraps the parsed list in a read-only view, so callers cannot add or remove lines; the
        // empty fallback cannot be changed either.
        return items == null ? Collections.<Item>emptyList() : Collections.unmodifiableList(items);
    }

    public List<Payment> getPayments() {
        return payments == null
            ? Collections.<Payment>emptyList()
            : Collections.unmodifiableList(payments);
    }

    /**
     * Seller details for the receipt header; each getter returns an empty string when its field is
     * absent.
     */
    public static final class Business {
        private String name;
        private String phone;
        private String email;
        private String address;
        private String ntn;

        public String getName() {
            return name == null ? "" : name;
        }

        public String getPhone() {
            return phone == null ? "" : phone;
        }

        public String getEmail() {
            return email == null ? "" : email;
        }

        public String getAddress() {
            return address == null ? "" : address;
        }

        public String getNtn() {
            return ntn == null ? "" : ntn;
        }
    }

    /**
     * Linked customer record; each getter returns an empty string when its field is missing.
     */
    public static final class Customer {
        private String id;
        private String name;
        private String phone;
        private String address;

        @SerializedName("customer_code")
        private String customerCode;

        public String getId() {
            return id == null ? "" : id;
        }

        public String getName() {
            return name == null ? "" : name;
        }

        public String getPhone() {
            return phone == null ? "" : phone;
        }

        public String getAddress() {
            return address == null ? "" : address;
        }

        public String getCustomerCode() {
            return customerCode == null ? "" : customerCode;
        }
    }

    /**
     * One sold line as the server priced it, with per-line tax, the charged total, and any
     * exact-amount adjustment.
     */
    public static final class Item {
        @SerializedName("product_id")
        private String productId;

        @SerializedName("product_name")
        private String productName;

        private BigDecimal quantity;

        @SerializedName("unit_price")
        private BigDecimal unitPrice;

        private String unit;

        @SerializedName("item_type")
        private String itemType;

        private BigDecimal tax;

        @SerializedName("line_total")
        private BigDecimal lineTotal;

        @SerializedName("nominal_total")
        private BigDecimal nominalTotal;

        @SerializedName("exact_amount_adjustment")
        private BigDecimal exactAmountAdjustment;

        public String getProductId() {
            return productId == null ? "" : productId;
        }

        public String getProductName() {
            return productName == null ? "" : productName;
        }

        public BigDecimal getQuantity() {
            return quantity == null ? BigDecimal.ZERO : quantity;
        }

        public BigDecimal getUnitPrice() {
            return unitPrice == null ? BigDecimal.ZERO : unitPrice;
        }

        public String getUnit() {
            // A line with no unit is treated as counted in pcs.
            return unit == null ? "pcs" : unit;
        }

        public String getItemType() {
            // A line with no type reads as simple.
            return itemType == null ? "simple" : itemType;
        }

        public BigDecimal getTax() {
            return tax == null ? BigDecimal.ZERO : tax;
        }

        public BigDecimal getLineTotal() {
            return lineTotal == null ? BigDecimal.ZERO : lineTotal;
        }

        public BigDecimal getNominalTotal() {
            // With no nominal total, the line total is returned instead, so the two agree: a line
            // total of 250 and no nominal total gives 250 from both getters.
            return nominalTotal == null ? getLineTotal() : nominalTotal;
        }

        public BigDecimal getExactAmountAdjustment() {
            // A missing adjustment reads as zero, meaning the charged total was not adjusted.
            return exactAmountAdjustment == null
                ? BigDecimal.ZERO
                : exactAmountAdjustment;
        }
    }

    /**
     * One tender applied to the sale; the method and reference read as empty and the amount as
     * zero when missing.
     */
    public static final class Payment {
        private String method;
        private BigDecimal amount;
        private String reference;

        public String getMethod() {
            return method == null ? "" : method;
        }

        public BigDecimal getAmount() {
            return amount == null ? BigDecimal.ZERO : amount;
        }

        public String getReference() {
            return reference == null ? "" : reference;
        }
    }
}
