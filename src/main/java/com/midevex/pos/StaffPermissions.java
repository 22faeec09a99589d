/*
 * Lists the permission keys staff can be granted, with display labels in the parallel arrays EN
 * and UR, and gives each role its default grant. Index i in all three arrays refers to the same
 * permission.
 */
package com.midevex.pos;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

final class StaffPermissions {
    /**
     * All three arrays hold 14 entries. Adding, removing or reordering a key requires the same
     * change at the same index in EN and UR.
     */
    static final String[] KEYS = {"dashboard.view", "pos.sell", "sales.view", "inventory.view", "inventory.manage", "purchases.view", "purchases.manage", "customers.view", "customers.manage", "expenses.view", "expenses.manage", "cash_register.manage", "reports.view", "settings.manage"};
    static final String[] EN = {"Dashboard", "Create sales", "View invoices", "View inventory", "Manage inventory", "View purchases", "Manage purchases", "View customers", "Manage customers", "View expenses", "Manage expenses", "Manage cash register", "View reports", "Device & FBR settings"};
    static final String[] UR = {"\u0688\u06cc\u0634 \u0628\u0648\u0631\u0688",
            "\u0641\u0631\u0648\u062e\u062a \u06a9\u0631\u06cc\u06ba",
            "\u0628\u0644 \u062f\u06cc\u06a9\u06be\u06cc\u06ba",
            "\u0627\u0633\u0679\u0627\u06a9 \u062f\u06cc\u06a9\u06be\u06cc\u06ba",
            "\u0627\u0633\u0679\u0627\u06a9 \u06a9\u0627 \u0627\u0646\u062a\u0638\u0627\u0645",
            "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u062f\u06cc\u06a9\u06be\u06cc\u06ba",
            "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u06a9\u0627 \u0627\u0646\u062a\u0638\u0627\u0645",
            "\u06af\u0627\u06c1\u06a9 \u062f\u06cc\u06a9\u06be\u06cc\u06ba",
            "\u06af\u0627\u06c1\u06a9\u0648\u06ba \u06a9\u0627 \u0627\u0646\u062a\u0638\u0627\u0645",
            "\u0627\u062e\u0631\u0627\u062c\u0627\u062a \u062f\u06cc\u06a9\u06be\u06cc\u06ba",
            "\u0627\u062e\u0631\u0627\u062c\u0627\u062a \u06a9\u0627 \u0627\u0646\u062a\u0638\u0627\u0645",
            "\u06a9\u06cc\u0634 \u0631\u062c\u0633\u0679\u0631 \u06a9\u0627 \u0627\u0646\u062a\u0638\u0627\u0645",
            "\u0631\u067e\u0648\u0631\u0679\u0633 \u062f\u06cc\u06a9\u06be\u06cc\u06ba",
            "\u0688\u06cc\u0648\u0627\u0626\u0633 \u0627\u0648\u0631 \u0627\u06cc\u0641 \u0628\u06cc \u0622\u0631 \u0633\u06cc\u0679\u0646\u06af\u0632"};

    /**
     * manager gets every key in KEYS order. cashier gets five keys: dashboard, selling, viewing
     * sales, viewing customers and the cash register. Any other role, including null, gets an
     * empty set. Each call returns a fresh mutable set.
     */
    static Set<String> defaults(String role) {
        if (!"cashier".equals(role) && !"manager".equals(role)) return new LinkedHashSet<>();
        return new LinkedHashSet<>(Arrays.asList("manager".equals(role) ? KEYS : new String[]{"dashboard.view", "pos.sell", "sales.view", "customers.view", "cash_register.manage"}));
    }
}
