/*
 * Carries the title and preview URL of one bundle output element and moves them between Android
 * components as a Parcelable. The package-private constructors and setters let only code in this
 * package fill or change it, while callers elsewhere can only read it.
 */
package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * InfoBundleOutputData-Class:
 *  - Holds information about possible output-elements of a bundle
 *
 * public methods:
 *                 getTitle/PreviewUrl (String)
 */
public final class InfoBundleOutputData implements Parcelable {

    // TITEL
    private String title;

    // PREVIEW IMAGE URL
    private String previewUrl;


    InfoBundleOutputData()
    {
        // no arguments constructor
    }

    /**
     * Copies both strings from obj through its getters; a null obj throws a NullPointerException.
     */
    InfoBundleOutputData(InfoBundleOutputData obj)
    {
        this.title = obj.getTitle();
        this.previewUrl = obj.getPreviewUrl();
    }


    /**
     * GETTER
     */
    public String getTitle() { return title; }
    public String getPreviewUrl() {
        return previewUrl;
    }


    /**
     * SETTER
     */
    void setTitle(String title) {
        this.title = title;
    }
    void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }


    /**
     * PARCELLABLE stuff
     */
    private InfoBundleOutputData(Parcel in) {
        // Reads title and then previewUrl, the order writeToParcel writes them; changing the order
        // on one side only would put each value into the other field.
        title = in.readString();
        previewUrl = in.readString();
    }

    public static final Parcelable.Creator<InfoBundleOutputData> CREATOR = new Parcelable.Creator<InfoBundleOutputData>() {
        @Override
        public InfoBundleOutputData createFromParcel(Parcel in) {
            return new InfoBundleOutputData(in);
        }

        @Override
        public InfoBundleOutputData[] newArray(int size) {
            return new InfoBundleOutputData[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero says the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(previewUrl);

    }
}
