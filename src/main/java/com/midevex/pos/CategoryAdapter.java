/*
 * Shows category chips with an extra leading All chip, tracks one selected category id and reports
 * clicks to a listener. Position 0 is All, with an empty id, and category i sits at position i +
 * 1; indexOf maps an id back to that position.
 */
package com.midevex.pos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

public final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.Holder> {
    public interface Listener {
        void onCategorySelected(String categoryId);
    }

    private final List<Category> categories = new ArrayList<>();
    private final Listener listener;
    /**
     * An empty id means All is selected, which is the starting state.
     */
    private String selectedId = "";

    public CategoryAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list but keeps selectedId, so if the selected category is absent from the new
     * list, no chip is checked.
     */
    public void submit(List<Category> next) {
        categories.clear();
        if (next != null) {
            categories.addAll(next);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        boolean all = position == 0;
        Category category = all ? null : categories.get(position - 1);
        String id = all ? "" : category.getId();
        holder.chip.setText(all
                ? holder.itemView.getContext().getString(R.string.all_categories)
                : category.getName());
        boolean checked = selectedId.equals(id);
        holder.chip.setChecked(checked);
        holder.chip.setOnClickListener(view -> {
            // Looks up the previous chip before changing the id, then redraws both that chip and
            // the clicked one so that only one shows as checked; -1 means the old category is no
            // longer listed.
            int previous = indexOf(selectedId);
            selectedId = id;
            if (previous >= 0) {
                notifyItemChanged(previous);
            }
            notifyItemChanged(holder.getBindingAdapterPosition());
            listener.onCategorySelected(selectedId);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size() + 1;
    }

    private int indexOf(String id) {
        // A null or empty id maps to the All chip at position 0.
        if (id == null || id.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId().equals(id)) {
                return i + 1;
            }
        }
        return -1;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final Chip chip;

        Holder(View view) {
            super(view);
            chip = view.findViewById(R.id.chip_category);
        }
    }
}
