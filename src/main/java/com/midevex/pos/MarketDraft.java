/*
 * Keeps a storefront's route, search, cart, catalogue and order lists in a ViewModel, so they
 * survive Activity recreation; screens change the fields directly and then call changed so
 * observers redraw.
 */
package com.midevex.pos;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/** Holds storefront state across Activity recreation. */
public final class MarketDraft extends ViewModel {
    final MutableLiveData<Integer> revision = new MutableLiveData<>(0);
    final LinkedHashMap<String, BigDecimal> cart = new LinkedHashMap<>();
    String route = "shops", slug = "", query = "", category = "", notice = "", email = "", reference = "", proof = "";
    JsonObject catalogue;
    JsonArray shops = new JsonArray(), orders = new JsonArray(), notices = new JsonArray();
    boolean busy; int generation;
    /**
     * setValue must run on the main thread; a null revision restarts the count at 1.
     */
    void changed(){revision.setValue(revision.getValue()==null?1:revision.getValue()+1);}
}
