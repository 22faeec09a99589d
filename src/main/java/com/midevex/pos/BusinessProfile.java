/*
 * Holds the business profile as read by Gson, with snake_case JSON keys mapped onto fields; every
 * getter except getId and isFbrEnabled returns an empty string instead of null.
 */
package com.midevex.pos;

import com.google.gson.annotations.SerializedName;

public final class BusinessProfile {
    private String id;
    private String name;
    private String template;

    @SerializedName("subscription_plan")
    private String subscriptionPlan;

    /**
     * This is a primitive field, so it reads false when the key is absent from the JSON.
     */
    @SerializedName("fbr_enabled")
    private boolean fbrEnabled;
    private String phone;
    private String email;
    private String address;
    private String province;
    private String ntn;

    @SerializedName("shop_photo")
    private String shopPhoto;

    /**
     * Unlike the other getters, this one can return null, so callers must check it before using it
     * as a key.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getTemplate() {
        return template == null ? "" : template;
    }

    public String getSubscriptionPlan() {
        return subscriptionPlan == null ? "" : subscriptionPlan;
    }

    public boolean isFbrEnabled() {
        return fbrEnabled;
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

    public String getProvince() {
        return province == null ? "" : province;
    }

    public String getNtn() {
        return ntn == null ? "" : ntn;
    }

    public String getShopPhoto() {
        return shopPhoto == null ? "" : shopPhoto;
    }
}
