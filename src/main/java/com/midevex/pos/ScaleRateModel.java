/*
 * Sends a PATCH that sets a product's sale_price and exposes the outcome as the plain fields busy,
 * saved and error. Observers reread those fields whenever the changes counter moves. A call made
 * while one is in flight returns at once. The counter advances once when the request starts and
 * once when it succeeds or fails, and success also invalidates the offline catalogue.
 */
package com.midevex.pos;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * Saves a new sale price for a product, one request at a time, and reports
 * progress through the {@code changes} revision counter.
 */
public final class ScaleRateModel extends ViewModel {
    public final MutableLiveData<Integer> changes = new MutableLiveData<>(0);
    public boolean busy;
    public Product saved;
    public String error = "";
    private int revision;

    public void save(ApiClient api, String productId, BigDecimal rate) {
        if (busy) return;
        busy = true;
        error = "";
        changes.setValue(++revision);
        final OfflineStore cache = api.offlineStore();
        JsonObject body = new JsonObject();
        body.addProperty("sale_price", rate);
        api.businessRequest("PATCH", "products/" + productId, body, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement data) {
                saved = new Gson().fromJson(data, Product.class);
                // A failure to invalidate the cache is swallowed, so a saved price still clears
                // busy and notifies observers.
                try { cache.invalidateCatalogue(); } catch (RuntimeException ignored) { }
                busy = false; changes.setValue(++revision);
            }

            @Override public void onError(ApiException failure) {
                busy = false; error = failure.getMessage(); changes.setValue(++revision);
            }
        });
    }
}
