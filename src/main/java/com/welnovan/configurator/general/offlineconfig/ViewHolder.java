/*
 * Holds the views of one configuration row, looked up once when the holder is created, so binding
 * a row needs no further findViewById calls. Its fields are package-private, so the list adapter
 * in this package can fill them.
 */
package com.welnovan.configurator.general.offlineconfig;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.R;

public class ViewHolder extends RecyclerView.ViewHolder {
    View root;
    TextView title, lastSeen, orderCode, description;
    ImageView upToDateData, offlineAvailable, lastSeenIcon;
    FrameLayout frameOrderCode;

    ViewHolder(View v) {
        super(v);

        root = v;
        title = v.findViewById(R.id.title);
        lastSeen = v.findViewById(R.id.tvLastSeen);
        upToDateData = v.findViewById(R.id.ivUpToDate);
        offlineAvailable = v.findViewById(R.id.ivOfflineAvailable);
        orderCode = v.findViewById(R.id.tvOrderCode);
        frameOrderCode = v.findViewById(R.id.frameOrderCode);
        description = v.findViewById(R.id.tvDescription);
        lastSeenIcon = v.findViewById(R.id.ivRadarSeen);
    }
}
