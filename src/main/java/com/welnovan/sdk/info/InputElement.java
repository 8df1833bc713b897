package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class containing the information directly obtained from an input source
 */
public final class InputElement implements Parcelable {
    /** String read form any input source: tag/hex-string for bluko/NFC or string from barcode scan */
    private String tagID;

    /** type of the input source where the tagID results from */
    private InputSourceType inputType;


    /**
     * @param tagID tag/hex/barcode string
     * @param inputType       sdk input type
     */
    public InputElement(String tagID, InputSourceType inputType) {
        // Neither argument is checked, so null is stored as given.
        this.tagID = tagID;
        this.inputType = inputType;
    }

    /**
     * Both fields are immutable (String and enum), so copying the references gives an independent
     * copy.
     */
    InputElement(InputElement copySource){
        tagID = copySource.getTagID();
        inputType = copySource.getInputType();
    }

    /**
     * {@see tagID}
     * @return
     */
    public String getTagID() {
        return tagID;
    }

    /**
     * {@see inputType}
     * @return
     */
    public InputSourceType getInputType() {
        return inputType;
    }


    /*
     * *** PARCELABLE IMPLEMENTATION ***
     */

    protected InputElement(Parcel in) {
        // Order must match writeToParcel: tagID, then inputType.
        tagID = in.readString();
        // The enum travels through writeValue/readValue, which also carries a null inputType.
        inputType = (InputSourceType) in.readValue(InputSourceType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tagID);
        dest.writeValue(inputType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InputElement> CREATOR = new Creator<InputElement>() {
        @Override
        public InputElement createFromParcel(Parcel in) {
            return new InputElement(in);
        }

        @Override
        public InputElement[] newArray(int size) {
            return new InputElement[size];
        }
    };
}
