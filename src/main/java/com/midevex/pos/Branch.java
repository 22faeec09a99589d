package com.midevex.pos;

/**
 * Shop branch as listed by the server. Filled by Gson; the getters return "" for a missing field.
 */
public final class Branch {
    private String id;
    private String name;

    public String getId() {
        return id == null ? "" : id;
    }

    public String getName() {
        return name == null ? "" : name;
    }
}
