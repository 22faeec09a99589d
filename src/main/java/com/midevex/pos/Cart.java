/*
 * Holds the products being sold, one line per product id in the order each was first added, and
 * derives counts, money totals and sale request items from those lines. Every method synchronizes
 * on the cart, so a total is read over one consistent set of lines, while the CartLine objects do
 * the per-line quantity and price math.
 */
package com.midevex.pos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Cart {
    /**
     * Keyed by product id; LinkedHashMap keeps first-insertion order, and replacing an existing id
     * with put keeps its place.
     */
    private final Map<String, CartLine> lines = new LinkedHashMap<>();

    public synchronized void add(Product product) {
        if (product == null) {
            throw new IllegalArgumentException("Product is required");
        }
        CartLine line = lines.get(product.getId());
        if (line == null) {
            lines.put(product.getId(), new CartLine(product, BigDecimal.ONE));
            return;
        }
        // Scanning a weighted product again adds the step that WeightedPricing gives for it, and
        // other products add one; the first add starts at quantity 1 either way.
        BigDecimal increment = product.isWeighted()
                ? WeightedPricing.stepFor(product)
                : BigDecimal.ONE;
        line.setQuantity(line.getQuantity().add(increment));
    }

    public synchronized void put(Product product, BigDecimal quantity) {
        // Replaces any existing line for the product, which drops its old quantity and exact
        // amount.
        lines.put(product.getId(), new CartLine(product, quantity));
    }

    public synchronized void putExactAmount(Product product, BigDecimal requestedTotal) {
        lines.put(product.getId(), CartLine.exactAmount(product, requestedTotal));
    }

    public synchronized void updateQuantity(String productId, BigDecimal quantity) {
        CartLine line = lines.get(productId);
        if (line == null) {
            return;
        }
        // A null, zero or negative quantity removes the line, and an unknown id is ignored.
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0) {
            lines.remove(productId);
        } else {
            line.setQuantity(quantity);
        }
    }

    public synchronized void remove(String productId) {
        lines.remove(productId);
    }

    public synchronized void clear() {
        lines.clear();
    }

    public synchronized boolean isEmpty() {
        return lines.isEmpty();
    }

    public synchronized int getLineCount() {
        return lines.size();
    }

    public synchronized BigDecimal getItemCount() {
        BigDecimal result = BigDecimal.ZERO;
        // Sums raw quantities across units, so 2 pieces plus a 0.500 kg item gives 2.500.
        for (CartLine line : lines.values()) {
            result = result.add(line.getQuantity());
        }
        return result;
    }

    public synchronized List<CartLine> getLines() {
        // Returns a copy of the list, so later cart changes don't alter it, though the lines
        // inside are the same objects.
        return Collections.unmodifiableList(new ArrayList<>(lines.values()));
    }

    public synchronized BigDecimal getSubtotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (CartLine line : lines.values()) {
            result = result.add(line.getBase());
        }
        return Money.value(result);
    }

    public synchronized BigDecimal getTax() {
        BigDecimal result = BigDecimal.ZERO;
        for (CartLine line : lines.values()) {
            result = result.add(line.getTax());
        }
        return Money.value(result);
    }

    public synchronized BigDecimal getTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (CartLine line : lines.values()) {
            result = result.add(line.getTotal());
        }
        return Money.value(result);
    }

    public synchronized List<SaleItemRequest> toSaleItems() {
        List<SaleItemRequest> result = new ArrayList<>();
        for (CartLine line : lines.values()) {
            result.add(line.toSaleItemRequest());
        }
        return result;
    }
}
