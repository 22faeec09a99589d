package com.midevex.pos;

/**
 * Product category. Filled by Gson; the getters return "" for a missing field, and getId() is
 * matched against Product.getCategoryId().
 */
public final class Category {
    private String id;
    private String name;

    public String getId() {
        return id == null ? "" : id;
    }

    public String getName() {
        return name == null ? "" : name;
    }
}
