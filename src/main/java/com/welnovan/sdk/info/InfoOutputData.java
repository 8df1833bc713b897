/*
 * Describes one output element: a title, a link URL with its output type, a preview image URL and
 * two extras, one a URL and one plain text. Code in this package sets the fields and other callers
 * read them. writeToParcel and the Parcel constructor move all six fields in one fixed order.
 */
package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * InfoOutputData-Class:
 *  - Holds information about possible output-elements of JSON package
 *
 * public methods:
 *                 getTitle/Url/PreviewUrl (String)
 *                 getOutputType (enum OutputType)
 */
public final class InfoOutputData implements Parcelable, Serializable {

    // TITEL
    private String title;

    // URL-LINK
    private String url;

    // PREVIEW IMAGE URL
    private String previewUrl;

    // URL-TYPE
    private OutputType outputType;

    // URL EXTRA
    private String urlExtra;

    // PLAIN TEXT EXTRA
    private String plainTextExtra;

    InfoOutputData()
    {
        // no arguments constructor
    }

    /**
     * Copies the six field references from obj, so both objects share the same OutputType value; a
     * null obj throws a NullPointerException.
     */
    InfoOutputData(InfoOutputData obj)
    {
        this.title = obj.getTitle();
        this.url = obj.getUrl();
        this.previewUrl = obj.getPreviewUrl();
        this.outputType = obj.getOutputType();
        this.urlExtra = obj.getUrlExtra();
        this.plainTextExtra = obj.getPlainTextExtra();
    }


    /**
     * GETTER
     */
    public String getTitle() { return title; }
    public String getUrl() {
        return url;
    }
    public String getPreviewUrl() {
        return previewUrl;
    }
    public OutputType getOutputType() {
        return outputType;
    }
    public String getUrlExtra() {
        return urlExtra;
    }
    public String getPlainTextExtra() {
        return plainTextExtra;
    }


    /**
     * SETTER
     */
    void setTitle(String title) {
        this.title = title;
    }
    void setUrl(String url) {
        this.url = url;
    }
    void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
    void setOutputType(OutputType outputType) {
        this.outputType = outputType;
    }
    void setUrlExtra(String urlExtra) {
        this.urlExtra = urlExtra;
    }
    void setPlainTextExtra(String plainTextExtra) {
        this.plainTextExtra = plainTextExtra;
    }

    /**
     * PARCELLABLE stuff
     */
    protected InfoOutputData(Parcel in) {
        title = in.readString();
        url = in.readString();
        previewUrl = in.readString();
        // outputType goes through writeValue and readValue, so its class must be one
        // Parcel.writeValue supports; the cast throws ClassCastException if the parcel holds
        // another type at this position.
        outputType = (OutputType) in.readValue(OutputType.class.getClassLoader());
        urlExtra = in.readString();
        plainTextExtra = in.readString();
    }

    /**
     * Used by Android, and by readValue in InfoData, to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<InfoOutputData> CREATOR = new Parcelable.Creator<InfoOutputData>() {
        @Override
        public InfoOutputData createFromParcel(Parcel in) {
            return new InfoOutputData(in);
        }

        @Override
        public InfoOutputData[] newArray(int size) {
            return new InfoOutputData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(previewUrl);
        // Must stay fourth, between previewUrl and urlExtra, to line up with the Parcel
        // constructor.
        out.writeValue(outputType);
        out.writeString(urlExtra);
        out.writeString(plainTextExtra);

    }
}
