/*
 * Gson-mapped receipt delivery result whose getters turn any missing field into an empty string;
 * JSON invoice_number maps to invoiceNumber, other keys match field names.
 */
package com.midevex.pos;

import com.google.gson.annotations.SerializedName;

public final class DigitalReceiptResponse {
    private String token, channel, destination;
    @SerializedName("invoice_number")
    private String invoiceNumber;

    public String getToken() { return token == null ? "" : token; }
    public String getInvoiceNumber() { return invoiceNumber == null ? "" : invoiceNumber; }
    public String getDestination() { return destination == null ? "" : destination; }
    public String getChannel() { return channel == null ? "" : channel; }
}
