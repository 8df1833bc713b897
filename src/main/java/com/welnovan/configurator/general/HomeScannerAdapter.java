/*
 * Shows the scanner item list held by MainReceiver as RecyclerView rows, each with a signal
 * strength icon and text, an identifier with optional description, a type summary built from the
 * item's discovery data, and a cloud status icon. The constructor reads colors, drawables and RSSI
 * thresholds from resources once, so binding a row does no resource lookups. onBindViewHolder
 * passes each item to ViewHolder.setItem, which uses the private helpers to build texts and choose
 * images. The list is read at construction and again in updateItems, which also redraws every row.
 * Tapping a filtered row that has discovery data marks it active in MainReceiver and opens a
 * ShowItemFragment in MainActivity.
 */
package com.welnovan.configurator.general;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.info.DiscoveryData;

import java.util.List;

public class HomeScannerAdapter
        extends RecyclerView.Adapter<HomeScannerAdapter.ViewHolder> {
    private static final Logger logger = new Logger(HomeScannerAdapter.class);

    private Context mContext;
    /**
     * Indexed by adapter position in onBindViewHolder and sized by getItemCount; replaced only by
     * the constructor and updateItems.
     */
    private List<InfoScannerItem> mValues;
    private WelnovanCloud mWelnovanCloud;

    private View inflatedView;

    // Colors
    private int colorWelnovanBlue, colorWelnovanYellow, colorWelnovanBlack, colorWelnovanLightGrey;
    /**
     * Format string that setItem fills with the numeric rssi through String.format.
     */
    private String rssiPrefix;

    // Images
    private Drawable imgWifiStrength;
    private Drawable imgWifiStrengthLock;
    private Drawable imgWifiStrength1;
    private Drawable imgWifiStrength1Lock;
    private Drawable imgWifiStrength2;
    private Drawable imgWifiStrength2Lock;
    private Drawable imgWifiStrength3;
    private Drawable imgWifiStrength3Lock;
    private Drawable imgWifiStrength4;
    private Drawable imgWifiStrength4Lock;
    private Drawable imgCloudDone;
    private Drawable imgCloudDownload;
    private Drawable imgCloudUpload;

    // Min rssi
    private int bleState1RssiMin, bleState2RssiMin, bleState3RssiMin, bleState4RssiMin;

    public HomeScannerAdapter(Context context) {
        mContext = context;
        mValues = MainReceiver.getInfoScannerItemList();
        mWelnovanCloud = MainReceiver.getWelnovanCloud();

        colorWelnovanBlue = mContext.getResources().getColor(R.color.welnovan_blue);
        colorWelnovanYellow = mContext.getResources().getColor(R.color.welnovan_yellow);
        colorWelnovanBlack = mContext.getResources().getColor(R.color.welnovan_black);
        colorWelnovanLightGrey = mContext.getResources().getColor(R.color.welnovan_lightgrey);

        rssiPrefix = mContext.getString(R.string.radar_prefix_rssi);

        imgWifiStrength = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_outline_grey600_24dp);
        imgWifiStrengthLock = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_lock_outline_grey600_24dp);
        imgWifiStrength1 = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_1_black_24dp);
        imgWifiStrength1Lock = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_1_lock_black_24dp);
        imgWifiStrength2 = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_2_black_24dp);
        imgWifiStrength2Lock = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_2_lock_black_24dp);
        imgWifiStrength3 = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_3_black_24dp);
        imgWifiStrength3Lock = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_3_lock_black_24dp);
        imgWifiStrength4 = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_4_black_24dp);
        imgWifiStrength4Lock = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_4_lock_black_24dp);
        imgCloudDone = mContext.getResources().getDrawable(R.drawable.ic_cloud_done_white_18dp);
        imgCloudDownload = mContext.getResources().getDrawable(R.drawable.ic_cloud_download_white_18dp);
        imgCloudUpload = mContext.getResources().getDrawable(R.drawable.ic_cloud_upload_white_18dp);

        // getRssiImage tests these with a strict greater-than in the order 4, 3, 2, 1, so state 4
        // is expected to hold the highest minimum.
        bleState4RssiMin = mContext.getResources().getInteger(R.integer.default_blestate4_rssi_min);
        bleState3RssiMin = mContext.getResources().getInteger(R.integer.default_blestate3_rssi_min);
        bleState2RssiMin = mContext.getResources().getInteger(R.integer.default_blestate2_rssi_min);
        bleState1RssiMin = mContext.getResources().getInteger(R.integer.default_blestate1_rssi_min);
    }

    @Override
    public HomeScannerAdapter.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself; the
        // parent is passed only so the layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_home_scanner_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HomeScannerAdapter.ViewHolder holder, int position) {
        holder.setItem(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Re-reads the list from MainReceiver and redraws all rows, since no finer change notification
     * is sent.
     */
    public void updateItems() {
        mValues = MainReceiver.getInfoScannerItemList();
        notifyDataSetChanged();
    }

    /**
     * Puts the id on the first line and, when a description exists, adds it on a second line in
     * parentheses; for id "AA:BB" and description "Door" the result is "AA:BB\n(Door)". A null
     * description yields just the id, while an empty one still yields "()".
     */
    private String getName(InfoScannerItem item) {
        final String mac = item.getId();
        final String name = item.getDescription();

        return (null != name) ? mac + "\n(" + name + ")" : mac;
    }

    /**
     * A zero rssi means no reading (setItem uses 0 for out of region or missing data) and gets the
     * empty outline icon. Otherwise the first threshold the value exceeds picks the bars: with
     * minimums of -60, -70, -80 and -90, an rssi of -75 fails 4 and 3 but exceeds -80, giving
     * strength 2. Values at or below the state 1 minimum also get the outline icon, and secure
     * beacons get the lock variant in every case.
     */
    private Drawable getRssiImage(short rssi, boolean isSecureBeacon) {
        if (0 == rssi)
            return (isSecureBeacon) ? imgWifiStrengthLock : imgWifiStrength;
        else if (rssi > bleState4RssiMin)
            return (isSecureBeacon) ? imgWifiStrength4Lock : imgWifiStrength4;
        else if (rssi > bleState3RssiMin)
            return (isSecureBeacon) ? imgWifiStrength3Lock : imgWifiStrength3;
        else if (rssi > bleState2RssiMin)
            return (isSecureBeacon) ? imgWifiStrength2Lock : imgWifiStrength2;
        else if (rssi > bleState1RssiMin)
            return (isSecureBeacon) ? imgWifiStrength1Lock : imgWifiStrength1;
        else
            return (isSecureBeacon) ? imgWifiStrengthLock : imgWifiStrength;
    }

    /**
     * The leading space lets the product follow the type label directly; a null or empty product
     * adds nothing.
     */
    private String getProductVersion(DiscoveryData data) {
        String product = data.getProduct();
        return (null != product && !product.isEmpty()) ? " " + product : "";
    }

    /**
     * Integer.MIN_VALUE marks a missing battery level, which adds nothing; a level of 80 adds ";
     * Battery: 80%".
     */
    private String getBattery(DiscoveryData data) {
        int battery = data.getBattery();
        return (Integer.MIN_VALUE != battery) ? "; Battery: " + battery + "%" : "";
    }

    /**
     * A null data object means the device is not in reach. data.getType() must not be null, since
     * a switch on a null String throws NullPointerException, and a type other than the five listed
     * yields an empty string.
     */
    private String getTypeText(DiscoveryData data) {
        if (null == data)
            return mContext.getString(R.string.radar_type_outofreach);

        switch (data.getType()) {
            case "NOBLUKII":
                return mContext.getString(R.string.radar_type_noblukii)
                        + getBeaconDataText(data);
            case "KEY":
                return mContext.getString(R.string.radar_type_key)
                        + getProductVersion(data)
                        + getBattery(data);
            case "SENSOR":
                return mContext.getString(R.string.radar_type_sensor)
                        + getProductVersion(data)
                        + getBattery(data);
            // The same BEACON_SMART type gets a secure or a smart label depending on
            // isSecureBeacon.
            case "BEACON_SMART":
                return ((data.isSecureBeacon()) ?
                        mContext.getString(R.string.radar_type_beacon_secure) :
                        mContext.getString(R.string.radar_type_beacon_smart))
                        + getProductVersion(data)
                        + getBattery(data)
                        + getBeaconDataText(data);
            case "BEACON_SENSOR":
                return mContext.getString(R.string.radar_type_beacon_sensor)
                        + getProductVersion(data)
                        + getBattery(data)
                        + getBeaconDataText(data);
        }

        return "";
    }

    /**
     * Always starts with a newline so beacon details sit on their own line, even when nothing
     * follows it. Each present part adds an entry ending in "; "; an iBeacon with Eddystone data
     * that has only a URL gives "\niBeacon; Eddystone URL; ". TLM is listed when the Eddystone
     * battery is not Integer.MIN_VALUE.
     */
    private String getBeaconDataText(DiscoveryData data) {
        String appendText = "\n";

        if (null != data.getBeaconSensorData())
            appendText += mContext.getString(R.string.radar_type_beacon_sensors) + "; ";

        if (null != data.getiBeaconData())
            appendText += "iBeacon; ";

        if (null != data.getEddystoneData()) {
            appendText += "Eddystone";
            if (null != data.getEddystoneData().getUrl())
                appendText += " URL";
            if (null != data.getEddystoneData().getUidNamespace())
                appendText += " UID";
            if (Integer.MIN_VALUE != data.getEddystoneData().getBattery())
                appendText += " TLM";
            appendText += "; ";
        }

        return appendText;
    }

    /**
     * Inner, not static, so binding can use the adapter's cached colors, drawables, thresholds and
     * helper methods.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mRssiImage;
        final ImageView mRemoteDataImage;
        final TextView mRssiTextView;
        final TextView mNameView;
        final TextView mTypeView;
        /**
         * Reassigned on every bind; the click listener reads it at click time, so a recycled row
         * acts on the item it currently shows.
         */
        InfoScannerItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mRssiImage = mView.findViewById(R.id.scanner_item_rssi_image);
            mRemoteDataImage = mView.findViewById(R.id.remote_data_image);
            mRssiTextView = mView.findViewById(R.id.scanner_item_rssi_text);
            mNameView = mView.findViewById(R.id.scanner_item_name);
            mTypeView = mView.findViewById(R.id.scanner_item_type);
        }

        public void setItem(InfoScannerItem item) {
            mItem = item;
            DiscoveryData data = mItem.getDiscoveryData();
            boolean isFilter = mItem.isFiltered();

            // show cloud data
            if (Util.isValidBeaconId(mItem.getId()) && mWelnovanCloud.hasWelnovan(mItem.getId())) {
                mRemoteDataImage.setVisibility(View.VISIBLE);

                // Missing config selects the yellow upload icon; config present and up to date
                // selects the blue done icon; config present but outdated selects the yellow
                // download icon.
                boolean missingConfig = !mWelnovanCloud.hasConfigData(mItem.getId());
                boolean isUpToDate = mWelnovanCloud.isWelnovanUpToDate(mItem.getId());

                Drawable cloudImg = (missingConfig) ? imgCloudUpload :
                        (isUpToDate) ? imgCloudDone : imgCloudDownload;

                int cloudColor = (!missingConfig && isUpToDate) ? colorWelnovanBlue : colorWelnovanYellow;

                // newDrawable().mutate() gives the row its own drawable instance instead of the
                // cached one shared by every row.
                mRemoteDataImage.setImageDrawable(cloudImg.getConstantState().newDrawable().mutate());
                mRemoteDataImage.setColorFilter(cloudColor);
            } else {
                mRemoteDataImage.setVisibility(View.GONE);
            }

            // show rssi
            short rssi = ((3 > mItem.getOutOfRegionCount()) && null != data) ?
                    data.getRssi() : 0;
            // rssi above is forced to 0 once the out-of-region count reaches 3 or when there is no
            // data, so a count of 2 still shows the last reading while a count of 3 shows out of
            // reach.
            mRssiImage.setImageDrawable(getRssiImage(rssi,
                    (null != data) ? data.isSecureBeacon() : false));
            mRssiTextView.setText((0 == rssi) ?
                    mContext.getString(R.string.radar_filter_out_of_reach) :
                    String.format(rssiPrefix, rssi));

            // show name & type
            mNameView.setText(getName(mItem));
            // A null data object makes getTypeText return the out-of-reach text.
            mTypeView.setText(getTypeText(data));

            // set colors
            logger.debug("SET ITEM: " + mItem.getMac()
                    + " isFiltered: " + isFilter);

            // Filtered items are drawn dark and others light grey; the same flag decides whether a
            // click does anything.
            int color = isFilter ? colorWelnovanBlack : colorWelnovanLightGrey;
            mNameView.setTextColor(color);
            mTypeView.setTextColor(color);
            mRssiTextView.setTextColor(color);

            // set on click listener
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only filtered items with discovery data open details; the cast below needs
                    // the adapter's context to be a MainActivity.
                    if (mItem.isFiltered() && null != mItem.getDiscoveryData()) {
                        // The active item is identified by the MAC address from its discovery
                        // data, not by the item id.
                        MainReceiver.setActiveInfoScannerItem(mItem.getDiscoveryData().getMacAddress());

                        MainActivity activity = (MainActivity) mContext;
                        ShowItemFragment fragment = new ShowItemFragment();

                        // The fragment is shown only when initialize reports success; otherwise
                        // the click has no visible effect.
                        if (fragment.initialize()) {
                            activity.setFragment(fragment);
                        }
                    }
                }
            });
        }
    }
}
