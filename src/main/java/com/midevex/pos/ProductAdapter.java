/*
 * Shows products as cards in a RecyclerView, each with name, unit, tax-inclusive price, stock,
 * weighted badge and image. submit replaces the whole list, and binding disables and dims cards
 * whose tracked stock is zero or below. Taps on an available card or its add button are passed to
 * the listener.
 */
package com.midevex.pos;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public final class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> {
    /**
     * Receives the product tapped on an enabled card or add button.
     */
    public interface Listener {
        void onProductSelected(Product product);
    }

    private final Listener listener;
    private final List<Product> products = new ArrayList<>();

    public ProductAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the passed list do not
     * show; null clears it. The full refresh redraws every row.
     */
    public void submit(List<Product> next) {
        products.clear();
        if (next != null) {
            products.addAll(next);
        }
        notifyDataSetChanged();
    }

    @Override
    public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ProductHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductHolder holder, int position) {
        Product product = products.get(position);
        holder.name.setText(product.getName());
        holder.unit.setText(holder.itemView.getContext().getString(R.string.per_unit, product.getUnit()));
        holder.price.setText(holder.itemView.getContext().getString(
                R.string.rupees, Money.api(product.getGrossUnitPrice())));
        holder.stock.setText(holder.itemView.getContext().getString(
                R.string.stock_format, Money.quantity(product.getStockQuantity(), product.getUnit())));
        holder.weighted.setVisibility(product.isWeighted() ? View.VISIBLE : View.GONE);
        ImageLoader.load(holder.image, product.getImageUrl(), R.drawable.ic_product_placeholder);

        // Untracked products stay selectable at any stock; tracked ones are unavailable at zero or
        // below.
        boolean unavailable = product.isTrackStock() && product.getStockQuantity().signum() <= 0;
        holder.add.setEnabled(!unavailable);
        holder.card.setEnabled(!unavailable);
        // Unavailable cards are dimmed and their stock text turns red-toned instead of
        // green-toned.
        holder.card.setAlpha(unavailable ? 0.55f : 1f);
        holder.stock.setTextColor(unavailable ? Color.rgb(180, 35, 24) : Color.rgb(21, 91, 72));
        // Re-checks the availability captured at bind time; the handlers are rebuilt on every bind
        // because recycled holders show different products.
        View.OnClickListener click = view -> {
            if (!unavailable) listener.onProductSelected(product);
        };
        holder.card.setOnClickListener(click);
        holder.add.setOnClickListener(click);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Looks up the row's views once per inflated layout so each bind reuses them.
     */
    static final class ProductHolder extends RecyclerView.ViewHolder {
        final MaterialCardView card;
        final ImageView image;
        final ImageView weighted;
        final TextView name;
        final TextView unit;
        final TextView price;
        final TextView stock;
        final MaterialButton add;

        ProductHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card_product);
            image = view.findViewById(R.id.image_product);
            weighted = view.findViewById(R.id.image_weighted_badge);
            name = view.findViewById(R.id.text_product_name);
            unit = view.findViewById(R.id.text_product_unit);
            price = view.findViewById(R.id.text_product_price);
            stock = view.findViewById(R.id.text_product_stock_badge);
            add = view.findViewById(R.id.button_add_product);
        }
    }
}
