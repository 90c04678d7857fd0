/*
 * Binds a list of SettingInfo rows to a RecyclerView, showing each title and value in the two text
 * views of list_item. Clicks and long clicks on a row go to that row's own listeners. Those
 * listeners receive the value TextView rather than the whole row, so a handler can read and
 * rewrite the shown value in place.
 */
package com.lansarix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansarix.R;
import com.lansarix.config.SettingInfo;

import java.util.List;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<SettingInfo> content = null;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView valueText;

        public ViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.item_text);
            valueText = view.findViewById(R.id.item_text2);
        }
    }

    public MyAdapter(List<SettingInfo> settingData) {
        this.content = settingData;
    }

    /**
     * Swaps the list without notifying the RecyclerView, so the visible rows change only after a
     * notify call or a rebind.
     */
    public void setContent(List<SettingInfo> content) {
        this.content = content;
    }

    @Override
    public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The listeners below capture this item and holder, so a later click acts on the row bound
        // at this moment.
        final SettingInfo settingInfo = content.get(position);
        holder.titleText.setText(settingInfo.getTitle());
        holder.valueText.setText(settingInfo.getValue());
        // The click listener is replaced on every bind, so a recycled view never keeps an old
        // row's handler. A row with no click listener ignores taps.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingInfo.getOnItemClickListener() != null)
                    settingInfo.getOnItemClickListener().onClick(holder.valueText);
            }
        });

        // Returning true consumes the press, so a long click does not also fire the click. A row
        // without one drops the listener a recycled view may still hold.
        if (settingInfo.getOnItemLongClickListener() != null)
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    settingInfo.getOnItemLongClickListener().onLongClick(holder.valueText);
                    return true;
                }
            });
        else
            holder.itemView.setOnLongClickListener(null);
    }

    @Override
    public int getItemCount() {
        return content == null ? 0 : content.size();
    }
}
