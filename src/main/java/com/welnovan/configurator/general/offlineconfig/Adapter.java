/*
 * Backs a RecyclerView of configuration rows, each built from a WelnovanDataWrapper. A row shows
 * the ID, an optional last-seen time, an up-to-date cloud icon, the order code, the description,
 * and an icon plus background that reflect selection and sync state. setData replaces the rows and
 * reports each wrapper's current selection to the OnSelectListener. A tap flips the wrapper's
 * flag, redraws that row and reports the new state. Set the listener before calling setData, or
 * those first reports are not delivered.
 */
package com.welnovan.configurator.general.offlineconfig;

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
import com.welnovan.configurator.util.TimeUtil;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataSyncStatus;

import java.util.ArrayList;

public class Adapter extends RecyclerView.Adapter<ViewHolder> {
    private Context mContext;
    /**
     * The list itself is the adapter's own, but it holds the caller's wrapper objects, so flipping
     * isSelected here also changes the wrappers in the caller's lists.
     */
    private ArrayList<WelnovanDataWrapper> mDataSource;
    private OnSelectListener mOnSelectListener;

    /**
     * Applies to every row bound after it changes; showLastSeen(false) hides the time and its icon
     * for all rows.
     */
    private boolean mShowLastSeen = true;

    //********** Constructor  **********//

    Adapter(Context context) {
        mContext = context;
        mDataSource = new ArrayList<>();
    }

    //********** Initialization  **********//

    void setData(ArrayList<WelnovanDataWrapper> dataList) {
        mDataSource.clear();
        mDataSource.addAll(dataList);

        // Each wrapper's current flag goes out as onSelect or onDeselect, so a caller that sets
        // flags before passing the list has its selection bookkeeping updated here.
        for (WelnovanDataWrapper wrapper : mDataSource) {
            callListener(wrapper);
        }

        notifyDataSetChanged();
    }

    void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }

    void showLastSeen(boolean value) {
        mShowLastSeen = value;
    }

    //********** Interface  **********//

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_offline_configs, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WelnovanDataWrapper dataWrapper = mDataSource.get(position);
        WelnovanData dataItem = dataWrapper.data;

        holder.title.setText(dataItem.getId());

        // A lastSeen of 0 is treated as "no timestamp": the text and icon are both hidden even
        // when mShowLastSeen is true.
        if (!mShowLastSeen || dataWrapper.lastSeen == 0) {
            holder.lastSeen.setVisibility(View.GONE);
            holder.lastSeenIcon.setVisibility(View.GONE);
        } else {
            holder.lastSeen.setText(TimeUtil.getTimeString(mContext, dataWrapper.lastSeen));
            holder.lastSeen.setVisibility(View.VISIBLE);
            holder.lastSeenIcon.setVisibility(View.VISIBLE);
        }

        // Grey "done" cloud when the device copy is current, otherwise a yellow download cloud.
        if (dataItem.isDeviceUpToDate()) {
            holder.upToDateData.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.outline_cloud_done_24));
            ImageViewCompat.setImageTintList(holder.upToDateData, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.blki_night_grey)));
        } else {
            holder.upToDateData.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.outline_cloud_download_24));
            ImageViewCompat.setImageTintList(holder.upToDateData, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.blki_y400)));
        }

        // A null or empty order code hides the whole frame around it, not only the text.
        if (dataItem.getOrderCode() == null || dataItem.getOrderCode().isEmpty()) {
            holder.frameOrderCode.setVisibility(View.GONE);
        } else {
            holder.orderCode.setText(dataItem.getOrderCode());
            holder.frameOrderCode.setVisibility(View.VISIBLE);
        }

        if (dataItem.getDescription() == null || dataItem.getDescription().isEmpty()) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(dataItem.getDescription());
            holder.description.setVisibility(View.VISIBLE);
        }

        // Three cases are checked in order. Unselected and not in DATA state gives a blue cloud
        // circle on white. Unselected and in DATA state gives a grey offline pin on white.
        // Selected gives a cyan check on light grey, whatever the sync state.
        if (!dataWrapper.isSelected && !dataItem.getSyncState().equals(WelnovanDataSyncStatus.DATA)) {
            holder.offlineAvailable.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.outline_cloud_circle_24));
            ImageViewCompat.setImageTintList(holder.offlineAvailable, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.welnovan_blue)));
            holder.root.setBackgroundColor(mContext.getResources().getColor(R.color.blki_white));
        } else if (!dataWrapper.isSelected) {
            holder.offlineAvailable.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.outline_offline_pin_24));
            ImageViewCompat.setImageTintList(holder.offlineAvailable, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.blki_g400)));
            holder.root.setBackgroundColor(mContext.getResources().getColor(R.color.blki_white));
        } else {
            holder.offlineAvailable.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.baseline_check_24));
            ImageViewCompat.setImageTintList(holder.offlineAvailable, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.welnovan_cyan)));
            holder.root.setBackgroundColor(mContext.getResources().getColor(R.color.blki_light_grey));
        }

        // The flag is flipped before the listener is called, so the listener receives the new
        // value; notifyItemChanged rebinds only this row so its icon and background follow.
        holder.root.setOnClickListener(v -> {
            dataWrapper.isSelected = !dataWrapper.isSelected;
            notifyItemChanged(position);
            callListener(dataWrapper);
        });
    }

    @Override
    public int getItemCount() {
        return mDataSource.size();
    }

    /**
     * Does nothing until a listener has been set.
     */
    private void callListener(WelnovanDataWrapper wrapper) {
        if (mOnSelectListener != null) {
            if (wrapper.isSelected) {
                mOnSelectListener.onSelect(wrapper);
            } else {
                mOnSelectListener.onDeselect(wrapper);
            }
        }
    }
}
