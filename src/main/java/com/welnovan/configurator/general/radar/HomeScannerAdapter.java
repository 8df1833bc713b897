/*
 * Shows the beacons from MainReceiver's scan list as rows of a RecyclerView, each with title,
 * description, signal, battery, type, advertising badges and sync markers. The constructor
 * resolves colors, icons and signal thresholds from resources once. Each bind goes through
 * ViewHolder.setItem, which works out one nearbyRegion flag and passes it, with the item's
 * discovery data, to a chain of private setters that each style one widget, dark when nearby and
 * light grey otherwise. Cloud and firmware markers are looked up by item id in the SDK's config
 * data. updateItems must be called to pick up a new scan list, and tapping a row opens the detail
 * fragment for that beacon.
 */
package com.welnovan.configurator.general.radar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.util.BeaconValidator;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.common.CommonState;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataSyncStatus;
import com.welnovan.sdk.config.FirmwareVersionStatus;
import com.welnovan.sdk.discovery.DiscoveryData;
import com.welnovan.sdk.discovery.SecureBeaconState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeScannerAdapter extends RecyclerView.Adapter<HomeScannerAdapter.ViewHolder> {

    /**
     * Used for resources and also cast to MainActivity in the row click handler, so clicks only
     * work when the adapter is built with a MainActivity context.
     */
    private Context mContext;
    /**
     * Rows come from whatever list MainReceiver returned at construction or at the last
     * updateItems call. getItemCount and onBindViewHolder both read this field.
     */
    private List<InfoScannerItem> mValues;

    /**
     * Colors are resolved once here so binding a row only reads ints instead of querying resources
     * again.
     */
    private int colBlkiWhite, colBlkiBlue, colBlkiCyan, colBlkiG400, colBlkiY400,
            colBlkiBluishGrey, colBlkiDarkGrey, colBlkiNightGrey, colBlkiLightGrey;

    /**
     * Icons cached for every row. The setters that tint them hand each ImageView a fresh copy
     * built from the constant state, so the cached instance is never the one placed in a view.
     */
    private Drawable icSignalStrength0, icSignalStrength1, icSignalStrength2,
            icSignalStrength3, icSignalStrength4, icSignalStrength0Locked,
            icSignalStrength1Locked,icSignalStrength2Locked, icSignalStrength3Locked,
            icSignalStrength4Locked, icCloudDone, icCloudDownload,
            icCloudUpload, icProgressUpload, icProgressCheck;

    /**
     * Lower bounds for the signal tiers, checked from the strongest tier down in getRssiIcon. A
     * reading must be strictly above a bound to reach that tier.
     */
    private int bleState4RssiMin, bleState3RssiMin, bleState2RssiMin, bleState1RssiMin;

    public HomeScannerAdapter(Context context) {
        mContext = context;
        mValues = MainReceiver.getInfoScannerItemList();

        // Assign colors
        colBlkiWhite = mContext.getResources().getColor(R.color.blki_white);
        colBlkiBlue = mContext.getResources().getColor(R.color.welnovan_blue);
        colBlkiCyan = mContext.getResources().getColor(R.color.welnovan_cyan);
        colBlkiG400 = mContext.getResources().getColor(R.color.blki_g400);
        colBlkiY400 = mContext.getResources().getColor(R.color.blki_y400);
        colBlkiBluishGrey = mContext.getResources().getColor(R.color.blki_bluish_grey);
        colBlkiDarkGrey = mContext.getResources().getColor(R.color.blki_dark_grey);
        colBlkiNightGrey = mContext.getResources().getColor(R.color.blki_night_grey);
        colBlkiLightGrey = mContext.getResources().getColor(R.color.blki_light_grey);

        // Assign drawables
        icSignalStrength0 = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_outline_black_24dp);
        icSignalStrength0Locked = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_lock_outline_black_24dp);
        icSignalStrength1 = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_1_black_24dp);
        icSignalStrength1Locked = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_1_lock_black_24dp);
        icSignalStrength2 = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_2_black_24dp);
        icSignalStrength2Locked = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_2_lock_black_24dp);
        icSignalStrength3 = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_3_black_24dp);
        icSignalStrength3Locked = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_3_lock_black_24dp);
        icSignalStrength4 = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_4_black_24dp);
        icSignalStrength4Locked = mContext.getResources().getDrawable(R.drawable.ic_wifi_strength_4_lock_black_24dp);

        // Context.getDrawable only exists from API 21, so older devices load the same resources
        // through Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icCloudDone = mContext.getDrawable(R.drawable.outline_cloud_done_24);
            icCloudDownload = mContext.getDrawable(R.drawable.outline_cloud_download_24);
            icCloudUpload = mContext.getDrawable(R.drawable.outline_cloud_upload_24);
            icProgressUpload = mContext.getDrawable(R.drawable.baseline_progress_upload_24);
            icProgressCheck = mContext.getDrawable(R.drawable.baseline_progress_check_24);
        } else {
            icCloudDone = mContext.getResources().getDrawable(R.drawable.outline_cloud_done_24);
            icCloudDownload = mContext.getResources().getDrawable(R.drawable.outline_cloud_download_24);
            icCloudUpload = mContext.getResources().getDrawable(R.drawable.outline_cloud_upload_24);
            icProgressUpload = mContext.getResources().getDrawable(R.drawable.baseline_progress_upload_24);
            icProgressCheck = mContext.getResources().getDrawable(R.drawable.baseline_progress_check_24);
        }

        // Thresholds come from integer resources, so the tier boundaries can be changed without
        // touching this class.
        bleState4RssiMin = mContext.getResources().getInteger(R.integer.default_blestate4_rssi_min);
        bleState3RssiMin = mContext.getResources().getInteger(R.integer.default_blestate3_rssi_min);
        bleState2RssiMin = mContext.getResources().getInteger(R.integer.default_blestate2_rssi_min);
        bleState1RssiMin = mContext.getResources().getInteger(R.integer.default_blestate1_rssi_min);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row's layout params are taken from it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_radar, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Every widget is restyled on each bind, so a recycled holder never shows values from the
        // item it held before.
        holder.setItem(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Re-reads the list from MainReceiver and redraws every row. There is no per-item diff, so any
     * change in the scan results costs a full rebind.
     */
    public void updateItems() {
        mValues = MainReceiver.getInfoScannerItemList();
        notifyDataSetChanged();
    }

    /**
     * Empties the list the adapter holds right now and redraws with zero rows. Nothing is shown
     * again until updateItems fetches a list.
     */
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * A reading of 0 means no signal and gets the empty icon at once. Otherwise the tiers are
     * tried from strongest to weakest. With thresholds of, say, -60, -70, -80 and -90, an rssi of
     * -75 fails the first two tests and passes > -80, giving the two-bar icon. A reading of
     * exactly -80 drops to one bar, and -95 falls through to the empty icon. The flag only chooses
     * the padlock variant of the same tier.
     */
    private Drawable getRssiIcon(short rssi, boolean nearbyRegion) {
        if (rssi == 0) {
            return nearbyRegion ? icSignalStrength0Locked : icSignalStrength0;
        } else if (rssi > bleState4RssiMin) {
            return nearbyRegion ? icSignalStrength4Locked : icSignalStrength4;
        } else if (rssi > bleState3RssiMin) {
            return nearbyRegion ? icSignalStrength3Locked : icSignalStrength3;
        } else if (rssi > bleState2RssiMin) {
            return nearbyRegion ? icSignalStrength2Locked : icSignalStrength2;
        } else if (rssi > bleState1RssiMin) {
            return nearbyRegion ? icSignalStrength1Locked : icSignalStrength1;
        }

        return nearbyRegion ? icSignalStrength0Locked : icSignalStrength0;
    }

    private String getProductVersion(DiscoveryData discoveryData) {
        if (discoveryData == null) {
            return null;
        }

        String productVersion = discoveryData.getProduct();

        return productVersion != null && !productVersion.isEmpty() ? productVersion : null;
    }

    /**
     * Nearby rows get the darker title color, and rows out of region are greyed.
     */
    private void setTitle(boolean nearbyRegion, TextView tvTitle, String title) {
        tvTitle.setText(title);
        tvTitle.setTextColor(nearbyRegion ? colBlkiNightGrey : colBlkiLightGrey);
    }

    /**
     * Null or empty text sets GONE rather than INVISIBLE, so the row collapses instead of leaving
     * a blank line.
     */
    private void setDescription(boolean nearbyRegion, TextView tvDescription, String description) {
        if (description == null || description.isEmpty()) {
            tvDescription.setVisibility(View.GONE);
        } else {
            tvDescription.setText(description);
            tvDescription.setTextColor(nearbyRegion ? colBlkiBluishGrey : colBlkiLightGrey);
            tvDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each badge is looked up by its string key and is shown only when its kind of advertisement
     * is in the discovery data. A missing map entry is skipped. Background and text color are
     * applied even when the badge is hidden, so it is styled correctly once a later bind shows it.
     */
    private void setAdvertisings(boolean nearbyRegion, Map<String, TextView> advMap, DiscoveryData discoveryData) {
        if (discoveryData == null) {
            return;
        }

        // iBeacon counts as present as soon as its data object is non-null.
        TextView tvAdvIBeacon = advMap.get("advIBeacon");

        if (tvAdvIBeacon != null) {
            if (discoveryData.getiBeaconData() != null) {
                tvAdvIBeacon.setVisibility(View.VISIBLE);
            } else {
                tvAdvIBeacon.setVisibility(View.GONE);
            }

            tvAdvIBeacon.setBackgroundResource(nearbyRegion ? R.drawable.shape_badge_b200 : R.drawable.shape_badge_light_grey);
            tvAdvIBeacon.setTextColor(nearbyRegion ? colBlkiBlue : colBlkiWhite);
        }

        TextView tvAdvAcceleration = advMap.get("advAcceleration");

        if (tvAdvAcceleration != null) {
            // Acceleration and magnetism each need both the sensor object and their own reading to
            // be non-null.
            if (discoveryData.getBeaconSensorData() != null && discoveryData.getBeaconSensorData().getAcceleration() != null) {
                tvAdvAcceleration.setVisibility(View.VISIBLE);
            } else {
                tvAdvAcceleration.setVisibility(View.GONE);
            }

            tvAdvAcceleration.setBackgroundResource(nearbyRegion ? R.drawable.shape_badge_b200 : R.drawable.shape_badge_light_grey);
            tvAdvAcceleration.setTextColor(nearbyRegion ? colBlkiBlue : colBlkiWhite);
        }

        TextView tvAdvMagnetism = advMap.get("advMagnetism");

        if (tvAdvMagnetism != null) {
            if (discoveryData.getBeaconSensorData() != null && discoveryData.getBeaconSensorData().getMagnetism() != null) {
                tvAdvMagnetism.setVisibility(View.VISIBLE);
            } else {
                tvAdvMagnetism.setVisibility(View.GONE);
            }

            tvAdvMagnetism.setBackgroundResource(nearbyRegion ? R.drawable.shape_badge_b200 : R.drawable.shape_badge_light_grey);
            tvAdvMagnetism.setTextColor(nearbyRegion ? colBlkiBlue : colBlkiWhite);
        }

        TextView tvAdvEnvironment = advMap.get("advEnvironment");

        // The environment badge appears if any one of the four readings differs from its sentinel.
        // Float.MIN_VALUE and Integer.MIN_VALUE stand for a value that was not reported. Only the
        // sentinels are compared, never a real range.
        if (tvAdvEnvironment != null) {
            if (discoveryData.getBeaconSensorData() != null &&
                    (discoveryData.getBeaconSensorData().getAirPressure() != Float.MIN_VALUE ||
                            discoveryData.getBeaconSensorData().getHumidity() != Integer.MIN_VALUE ||
                            discoveryData.getBeaconSensorData().getLight() != Integer.MIN_VALUE ||
                            discoveryData.getBeaconSensorData().getTemperature() != Float.MIN_VALUE)) {
                tvAdvEnvironment.setVisibility(View.VISIBLE);
            } else {
                tvAdvEnvironment.setVisibility(View.GONE);
            }

            tvAdvEnvironment.setBackgroundResource(nearbyRegion ? R.drawable.shape_badge_b200 : R.drawable.shape_badge_light_grey);
            tvAdvEnvironment.setTextColor(nearbyRegion ? colBlkiBlue : colBlkiWhite);
        }

        TextView tvAdvEddystoneUid = advMap.get("advEddystoneUid");

        if (tvAdvEddystoneUid != null) {
            // UID needs either a namespace or an instance; one of the two is enough.
            if (discoveryData.getEddystoneData() != null &&
                    (discoveryData.getEddystoneData().getUidNamespace() != null || discoveryData.getEddystoneData().getUidInstance() != null)) {
                tvAdvEddystoneUid.setVisibility(View.VISIBLE);
            } else {
                tvAdvEddystoneUid.setVisibility(View.GONE);
            }

            tvAdvEddystoneUid.setBackgroundResource(nearbyRegion ? R.drawable.shape_badge_b200 : R.drawable.shape_badge_light_grey);
            tvAdvEddystoneUid.setTextColor(nearbyRegion ? colBlkiBlue : colBlkiWhite);
        }

        TextView tvAdvEddystoneTlm = advMap.get("advEddystoneTlm");

        if (tvAdvEddystoneTlm != null) {
            // For TLM, active time and packet count treat 0 as absent, while battery and
            // temperature use the MIN_VALUE sentinels. Any single field that is set shows the
            // badge.
            if (discoveryData.getEddystoneData() != null &&
                    (discoveryData.getEddystoneData().getActiveTime() != 0 ||
                            discoveryData.getEddystoneData().getBattery() != Integer.MIN_VALUE ||
                            discoveryData.getEddystoneData().getPackets() != 0 ||
                            discoveryData.getEddystoneData().getTemperature() != Float.MIN_VALUE)) {
                tvAdvEddystoneTlm.setVisibility(View.VISIBLE);
            } else {
                tvAdvEddystoneTlm.setVisibility(View.GONE);
            }

            tvAdvEddystoneTlm.setBackgroundResource(nearbyRegion ? R.drawable.shape_badge_b200 : R.drawable.shape_badge_light_grey);
            tvAdvEddystoneTlm.setTextColor(nearbyRegion ? colBlkiBlue : colBlkiWhite);
        }

        TextView tvAdvEddystoneUrl = advMap.get("advEddystoneUrl");

        if (tvAdvEddystoneUrl != null) {
            // The URL badge depends only on a non-null URL.
            if (discoveryData.getEddystoneData() != null && discoveryData.getEddystoneData().getUrl() != null) {
                tvAdvEddystoneUrl.setVisibility(View.VISIBLE);
            } else {
                tvAdvEddystoneUrl.setVisibility(View.GONE);
            }

            tvAdvEddystoneUrl.setBackgroundResource(nearbyRegion ? R.drawable.shape_badge_b200 : R.drawable.shape_badge_light_grey);
            tvAdvEddystoneUrl.setTextColor(nearbyRegion ? colBlkiBlue : colBlkiWhite);
        }
    }

    /**
     * The icon is chosen by device type, and any type not listed falls to the undefined icon. A
     * fresh drawable is loaded on each bind before the tint is applied.
     */
    private void setTypeIcon(boolean nearbyRegion, ImageView ivTypeIcon, DiscoveryData discoveryData) {
        switch (discoveryData.getType()) {
            case SMART_BEACON:
                ivTypeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_icon_type_smart_beacon));
                break;
            case SENSOR_BEACON:
                ivTypeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_icon_type_sensor_beacon));
                break;
            case SMART_KEY:
                ivTypeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_icon_type_smart_key));
                break;
            default:
                ivTypeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_icon_type_undefined));
        }

        ivTypeIcon.setColorFilter(nearbyRegion ? colBlkiNightGrey : colBlkiLightGrey);
    }

    /**
     * The displayed reading is forced to 0 once the item has missed the region
     * OUTOFREGION_TOLERANCE times or more, or when there is no discovery data. For example, with a
     * tolerance of 3, a count of 2 still shows the live rssi but a count of 3 shows the
     * out-of-reach text.
     */
    private void setRssi(boolean nearbyRegion, ImageView ivRssiStrength, TextView tvRssi, DiscoveryData discoveryData, int outOfRegionCount) {
        short rssiValueToUse = 0;

        if (outOfRegionCount < MainReceiver.OUTOFREGION_TOLERANCE && discoveryData != null) {
            rssiValueToUse = discoveryData.getRssi();
        }

        String rssiDisplayValue = rssiValueToUse == 0 ? mContext.getString(R.string.list_item_rssi_out_of_reach) : rssiValueToUse + "";

        tvRssi.setText(rssiDisplayValue);
        tvRssi.setTextColor(nearbyRegion ? colBlkiNightGrey : colBlkiLightGrey);

        // The padlock variant follows the beacon's secure state, meaning any state other than OFF.
        // It does not follow nearbyRegion, which only controls the tint.
        boolean nearbyRegionForRssi = discoveryData != null && !discoveryData.getSecureBeaconState().equals(SecureBeaconState.OFF);

        // The cached icon is copied and mutated before use so the filter set on the next line
        // lands on this row's copy.
        ivRssiStrength.setImageDrawable(getRssiIcon(rssiValueToUse, nearbyRegionForRssi).getConstantState().newDrawable().mutate());
        ivRssiStrength.setColorFilter(nearbyRegion ? colBlkiNightGrey : colBlkiLightGrey);
    }

    /**
     * Integer.MIN_VALUE marks an unknown battery level. It yields null text and an INVISIBLE icon,
     * which keeps the icon's space so the row layout does not shift.
     */
    private void setBattery(boolean nearbyRegion, TextView tvBattery, ImageView ivBatteryIcon, DiscoveryData discoveryData) {
        if (discoveryData == null) {
            return;
        }

        int battery = discoveryData.getBattery();
        String displayValue = battery == Integer.MIN_VALUE ? null : battery + "%";

        tvBattery.setText(displayValue);
        tvBattery.setTextColor(nearbyRegion ? colBlkiNightGrey : colBlkiLightGrey);

        ivBatteryIcon.setVisibility(displayValue == null ? View.INVISIBLE : View.VISIBLE);
        ivBatteryIcon.setColorFilter(nearbyRegion ? colBlkiNightGrey : colBlkiLightGrey);
    }

    /**
     * The marker is hidden for an invalid id, for an id with no config data, or when the sync
     * state is NONE. Otherwise the icon is chosen in priority order: missing cloud data shows
     * upload, else an up-to-date device shows done, else download. Upload and download are yellow
     * and done is blue, and every color is replaced by light grey out of region.
     */
    private void setCloudState(boolean nearbyRegion, ImageView ivCloudState, String beaconId) {
        if (BeaconValidator.isValidId(beaconId)) {
            WelnovanData welnovanData = WelnovanController.getInstance().getConfigDataManager().getWelnovanData(beaconId);

            if (welnovanData == null || welnovanData.getSyncState().equals(WelnovanDataSyncStatus.NONE)) {
                ivCloudState.setVisibility(View.GONE);
                return;
            }

            boolean cloudDataMissing = welnovanData.isCloudDataMissing();
            boolean deviceUpToDate = welnovanData.isDeviceUpToDate();

            Drawable cloudIcon = cloudDataMissing ? icCloudUpload : deviceUpToDate ? icCloudDone : icCloudDownload;
            int colorToUse = cloudDataMissing || !deviceUpToDate ? colBlkiY400 : colBlkiBlue;
            colorToUse = nearbyRegion ? colorToUse : colBlkiLightGrey;

            ivCloudState.setImageDrawable(cloudIcon.getConstantState().newDrawable().mutate());
            ivCloudState.setColorFilter(colorToUse);
            ivCloudState.setVisibility(View.VISIBLE);
        } else {
            ivCloudState.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same id and sync checks as the cloud marker. UPDATE_AVAILABLE picks the upload icon
     * in cyan, and every other status shows the check icon in blue. UNKNOWN still sets the icon
     * but leaves it INVISIBLE, keeping its slot in the row.
     */
    private void setFirmwareState(boolean nearbyRegion, ImageView ivFirmwareState, String beaconId) {
        if (BeaconValidator.isValidId(beaconId)) {
            WelnovanData welnovanData = WelnovanController.getInstance().getConfigDataManager().getWelnovanData(beaconId);

            if (welnovanData == null || welnovanData.getSyncState().equals(WelnovanDataSyncStatus.NONE)) {
                ivFirmwareState.setVisibility(View.GONE);
                return;
            }

            FirmwareVersionStatus firmwareVersionStatus = welnovanData.getFirmwareVersionStatus();
            int colorToUse = firmwareVersionStatus == FirmwareVersionStatus.UPDATE_AVAILABLE ? colBlkiCyan : colBlkiBlue;
            colorToUse = nearbyRegion ? colorToUse : colBlkiLightGrey;

            ivFirmwareState.setImageDrawable(
                    (firmwareVersionStatus == FirmwareVersionStatus.UPDATE_AVAILABLE
                            ? icProgressUpload
                            : icProgressCheck).getConstantState().newDrawable().mutate()
            );
            ivFirmwareState.setColorFilter(colorToUse);

            if (firmwareVersionStatus == FirmwareVersionStatus.UNKNOWN) {
                ivFirmwareState.setVisibility(View.INVISIBLE);
            } else {
                ivFirmwareState.setVisibility(View.VISIBLE);
            }
        } else {
            ivFirmwareState.setVisibility(View.GONE);
        }
    }

    /**
     * The label is shown only for CommonState.ON; every other state, including null, hides it.
     * Text color and drawable tint are set only when visible. Out of region, both the text and the
     * tint turn white.
     */
    private void setEnergySaveState(boolean nearbyRegion, TextView tvEnergySaveState, DiscoveryData discoveryData) {
        boolean visible = CommonState.ON.equals(discoveryData.getEnergySaveState());
        int visibility = visible ? View.VISIBLE : View.GONE;

        tvEnergySaveState.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            tvEnergySaveState.setTextColor(nearbyRegion ? colBlkiNightGrey : colBlkiWhite);
            TextViewCompat.setCompoundDrawableTintList(
                    tvEnergySaveState,
                    ColorStateList.valueOf(nearbyRegion ? colBlkiG400 : colBlkiWhite)
            );
        }
    }

    /**
     * Caches the row's views once per inflation. The keys in mAdvertisings must match the strings
     * setAdvertisings looks up; a key that differs yields a null entry, which is skipped, so that
     * badge never updates.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final Map<String, TextView> mAdvertisings = new HashMap<>();

        InfoScannerItem mItem;

        final TextView mTitle, mDescription, mRssi, mBattery, mEnergySaveState;
        final ImageView mTypeIcon, mRssiIcon, mBatteryIcon, mCloudStateIcon, mFirmwareStateIcon;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mTitle = view.findViewById(R.id.tvTitle);
            mDescription = view.findViewById(R.id.tvDescription);
            mRssi = view.findViewById(R.id.tvRssi);
            mBattery = view.findViewById(R.id.tvBattery);
            mEnergySaveState = view.findViewById(R.id.tvEnergySaveStatus);

            mTypeIcon = view.findViewById(R.id.ivType);
            mRssiIcon = view.findViewById(R.id.ivRssiStrength);
            mBatteryIcon = view.findViewById(R.id.ivBattery);
            mCloudStateIcon = view.findViewById(R.id.ivCloudState);
            mFirmwareStateIcon = view.findViewById(R.id.ivFirmwareStatus);

            mAdvertisings.put("advIBeacon", view.findViewById(R.id.advIBeacon));
            mAdvertisings.put("advEddystoneUid", view.findViewById(R.id.advEddystoneUid));
            mAdvertisings.put("advEddystoneTlm", view.findViewById(R.id.advEddystoneTlm));
            mAdvertisings.put("advEddystoneUrl", view.findViewById(R.id.advEddystoneUrl));
            mAdvertisings.put("advAcceleration", view.findViewById(R.id.advAcceleration));
            mAdvertisings.put("advEnvironment", view.findViewById(R.id.advEnvironment));
            mAdvertisings.put("advMagnetism", view.findViewById(R.id.advMagnetism));
        }

        /**
         * Out-of-region styling is chosen when the item is not filtered or its live rssi is 0.
         * Every setter then runs in full, so all widgets are overwritten on each bind.
         */
        public void setItem(InfoScannerItem item) {
            this.mItem = item;

            DiscoveryData discoveryData = mItem.getDiscoveryData();
            boolean nearbyRegion = mItem.isFiltered() && discoveryData.getRssi() != 0;

            setTitle(nearbyRegion, mTitle, mItem.getId());
            setDescription(nearbyRegion, mDescription, mItem.getDescription());
            setBattery(nearbyRegion, mBattery, mBatteryIcon, discoveryData);
            setTypeIcon(nearbyRegion, mTypeIcon, discoveryData);
            setRssi(nearbyRegion, mRssiIcon, mRssi, discoveryData, mItem.getOutOfRegionCount());
            setAdvertisings(nearbyRegion, mAdvertisings, discoveryData);
            setCloudState(nearbyRegion, mCloudStateIcon, mItem.getId());
            setFirmwareState(nearbyRegion, mFirmwareStateIcon, mItem.getId());
            setEnergySaveState(nearbyRegion, mEnergySaveState, discoveryData);

            // Rows out of region are disabled. A disabled View does not deliver clicks, so only
            // nearby rows open the detail screen.
            mView.setEnabled(nearbyRegion);
            // The listener reads mItem when the tap happens, not when the listener is set, so a
            // recycled holder always acts on the item it currently shows. The beacon's MAC address
            // is stored as the active item before the fragment is swapped in.
            mView.setOnClickListener(view -> {
                MainReceiver.setActiveInfoScannerItem(mItem.getDiscoveryData().getMacAddress());
                ((MainActivity) mContext).setFragment(ShowItemFragment.newInstance());
            });
        }
    }
}
