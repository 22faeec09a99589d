package com.midevex.pos;

import androidx.lifecycle.ViewModel;

/** Keeps the persisted cart cached in memory. */
public final class PosViewModel extends ViewModel {
    private Cart cart;

    public Cart getCart(SessionStore sessionStore) {
        // The draft is read only once per ViewModel. Later calls return the same in-memory cart.
        if (cart == null) {
            cart = sessionStore.readDraft();
        }
        return cart;
    }
}
