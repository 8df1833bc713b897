/*
 * Holds the views of one list_item_update_devices row, looked up once when the row is created. The
 * fields are package-private so that Adapter can set text, visibility and tint on them directly
 * when binding.
 */
package com.welnovan.configurator.general.dataupdate;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.R;

public class ViewHolder extends RecyclerView.ViewHolder {
    View root;
    TextView title;
    TextView statusText;
    ImageView status;
    ProgressBar progressBar;

    ViewHolder(View view) {
        super(view);
        this.root = view;
        this.title = view.findViewById(R.id.title);
        this.statusText = view.findViewById(R.id.tvStatus);
        this.status = view.findViewById(R.id.ivStatus);
        this.progressBar = view.findViewById(R.id.progressBar);
    }
}
