/*
 * Shows a list of devices being updated, one row per DeviceUpdateData, each with the device id, a
 * status indicator and a status text. setData replaces the whole list and redraws every row.
 * onBindViewHolder maps each DeviceUpdateStatus to either a tinted spinner or a tinted icon
 * through setStatus, then sets the text from a string resource id.
 */
package com.welnovan.configurator.general.dataupdate;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.R;

import java.util.ArrayList;
import java.util.List;

public class Adapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Owned by the adapter: setData copies the entries into this list, so later changes to the
     * caller's list are not shown until setData is called again.
     */
    private List<DeviceUpdateData> dataSource;
    private Context mContext;

    Adapter(Context context) {
        this.dataSource = new ArrayList<>();
        this.mContext = context;
    }

    void setData(List<DeviceUpdateData> newData) {
        this.dataSource.clear();
        this.dataSource.addAll(newData);
        // Redraws every row, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_update_devices, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceUpdateData data = this.dataSource.get(position);

        holder.title.setText(data.id);

        // WAITING and RUNNING show a spinner. RUNNING passes color 0 and so gets the default cyan
        // tint. The three final states show an icon instead.
        switch (data.status) {
            case WAITING:
                setStatus(holder, true, 0, R.color.blki_bluish_grey);
                break;
            case RUNNING:
                setStatus(holder, true, 0, 0);
                break;
            case SUCCESS:
                setStatus(holder, false, R.drawable.outline_check_circle_24, R.color.blki_g400);
                break;
            case WARNING:
                setStatus(holder, false, R.drawable.outline_error_24, R.color.blki_night_grey);
                break;
            case ERROR:
                setStatus(holder, false, R.drawable.outline_highlight_off_24, R.color.blki_y400);
                break;
        }

        // 0 means no string resource, so the text is cleared.
        if (data.statusText != 0)
            holder.statusText.setText(data.statusText);
        else
            holder.statusText.setText("");


    }

    @Override
    public int getItemCount() {
        return this.dataSource.size();
    }

    /**
     * With progress true, the spinner is shown and the icon hidden, and a statusColor of 0 falls
     * back to welnovan_cyan, so RUNNING (true, 0, 0) gives a cyan spinner. With progress false,
     * the icon is shown only when both the icon and the color are nonzero. INVISIBLE rather than
     * GONE keeps the row layout from shifting between states.
     */
    private void setStatus(ViewHolder holder, boolean progress, int statusIcon, int statusColor) {
        if (progress) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.status.setVisibility(View.INVISIBLE);
            if (statusColor != 0) {
                holder.progressBar.setIndeterminateTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(mContext, statusColor)));
            } else {
                holder.progressBar.setIndeterminateTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(mContext, R.color.welnovan_cyan)));
            }
        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
            if ((statusIcon == 0) || (statusColor == 0)) {
                holder.status.setVisibility(View.INVISIBLE);
            } else {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageDrawable(ContextCompat.getDrawable(mContext, statusIcon));
                ImageViewCompat.setImageTintList(holder.status, ColorStateList.valueOf(
                        ContextCompat.getColor(mContext, statusColor)));
            }
        }
    }
}
