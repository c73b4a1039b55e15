/*
 * Shows a list of platforms, each with its icon, a name and an action button, and sends a press of
 * the button to a listener as a bind or an unbind request. Each row reads its icon resource,
 * account name and bound flag from the item's Info tag. The list is kept as passed rather than
 * copied, so after changing it the caller must notify the adapter.
 */
package com.netease.mpay.oversea.ui.list;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.ui.PlatformItem;

import java.util.List;

/** The rows of a bind list: icon, platform or account name, and the bind or unbind action. */
public class PlatformAdapter extends RecyclerView.Adapter<PlatformAdapter.Row> {
    public interface OnItemActionListener {
        void onBind(PlatformItem<PlatformItem.Info> item);

        void onUnbind(PlatformItem<PlatformItem.Info> item);
    }

    static class Row extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView action;

        /**
         * The inflated layout must hold views with these three ids; a missing one leaves the field
         * null, and binding then fails.
         */
        Row(View view) {
            super(view);
            icon = view.findViewById(R.id.netease_mpay_oversea__platform_icon);
            name = view.findViewById(R.id.netease_mpay_oversea__platform_name);
            action = view.findViewById(R.id.netease_mpay_oversea__platform_action);
        }
    }

    private final Activity activity;
    private final int layout;
    private final List<PlatformItem<PlatformItem.Info>> items;
    private final OnItemActionListener listener;

    public PlatformAdapter(Activity activity, int layout, List<PlatformItem<PlatformItem.Info>> items, OnItemActionListener listener) {
        this.activity = activity;
        this.layout = layout;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent for its layout params but without attaching, as RecyclerView
        // attaches the row itself.
        return new Row(LayoutInflater.from(activity).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        PlatformItem<PlatformItem.Info> item = items.get(position);
        row.icon.setImageResource(item.tag.icon);
        // With no account name the row shows the platform id instead, e.g. an unbound row with an
        // empty account shows its type's id.
        row.name.setText(TextUtils.isEmpty(item.tag.account) ? item.type.getId() : item.tag.account);
        row.itemView.setContentDescription(item.type.getId());
        // The click listener is replaced on each bind, so a recycled row always acts on the item
        // bound last; the item's bound flag picks onUnbind for a bound platform and onBind
        // otherwise.
        row.action.setOnClickListener(v -> {
            if (item.tag.bound) {
                listener.onUnbind(item);
            } else {
                listener.onBind(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
