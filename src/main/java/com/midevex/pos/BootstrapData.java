/*
 * Bundles the business access, profile, branches, categories and products loaded at start-up, plus
 * mutable flags for whether they came from an offline cache, when they were cached and which
 * branch and register they belong to. The lists are fixed at construction, while the flags are set
 * afterwards through the package-private chained setters.
 */
package com.midevex.pos;

import java.util.Collections;
import java.util.List;

public final class BootstrapData {
    private final BusinessAccess access;
    private final BusinessProfile profile;
    private final List<Branch> branches;
    private final List<Category> categories;
    private final List<Product> products;

    private boolean offline;
    private long cachedAt;
    private String cashRegisterBranchId;
    private String cashRegisterId;

    public BootstrapData(
            BusinessAccess access,
            BusinessProfile profile,
            List<Branch> branches,
            List<Category> categories,
            List<Product> products
    ) {
        this.access = access;
        this.profile = profile;
        // Null lists become empty ones; other lists are wrapped read-only, and changes made
        // through the caller's own list still show through the wrapper.
        this.branches = branches == null ? Collections.emptyList() : Collections.unmodifiableList(branches);
        this.categories = categories == null ? Collections.emptyList() : Collections.unmodifiableList(categories);
        this.products = products == null ? Collections.emptyList() : Collections.unmodifiableList(products);
    }

    public BusinessAccess getAccess() {
        return access;
    }

    public BusinessProfile getProfile() {
        return profile;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<Product> getProducts() {
        return products;
    }

    public boolean isOffline() {
        return offline;
    }

    public long getCachedAt() {
        return cachedAt;
    }

    /**
     * Returns this so that a caller can chain it, as in data.state(true,
     * time).registerSnapshot(branch, register).
     */
    BootstrapData state(boolean offline, long cachedAt) {
        this.offline = offline;
        this.cachedAt = cachedAt;
        return this;
    }

    BootstrapData registerSnapshot(String branchId, String registerId) {
        this.cashRegisterBranchId = branchId;
        this.cashRegisterId = registerId;
        return this;
    }

    String getCashRegisterBranchId() {
        return cashRegisterBranchId;
    }

    String getCashRegisterId() {
        return cashRegisterId;
    }
}
