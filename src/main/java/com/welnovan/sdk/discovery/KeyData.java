/*
 * Holds a small key status: whether time sync is on, a mode string, and whether a button was
 * pressed. It can be copied and sent across Android processes through a Parcel. Only classes in
 * the same package can build or change it, using the constructors and setters. Everyone else sees
 * it read-only through the getters.
 */
package com.welnovan.sdk.discovery;

import android.os.Parcel;
import android.os.Parcelable;

public final class KeyData implements Parcelable {

    /**
     * The allowed values for mode. The field is a plain String, so setMode does not check that a
     * value is one of these.
     */
    public static final String MODE_OFF = "OFF";
    public static final String MODE_SECURE = "SECURE";
    public static final String MODE_SECURE_PREPARED = "SECURE_PREPARED";
    public static final String MODE_CONVENIENCE = "CONVENIENCE";
    public static final String MODE_PAIRING = "PAIRING";

    private boolean timeSync = false;
    /**
     * A new instance starts with time sync off, mode OFF and the button not pressed.
     */
    private String mode = MODE_OFF;
    private boolean buttonPushed = false;

    KeyData() {

    }

    /**
     * Copies the three values through the getters of the given instance, which must not be null.
     */
    KeyData(KeyData data) {
        timeSync = data.isTimeSync();
        mode = data.getMode();
        buttonPushed = data.isButtonPushed();
    }

    public boolean isTimeSync() {
        return timeSync;
    }

    void setTimeSync(boolean timeSync) {
        this.timeSync = timeSync;
    }

    public String getMode() {
        return mode;
    }

    void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isButtonPushed() {
        return buttonPushed;
    }

    void setButtonPushed(boolean buttonPushed) {
        this.buttonPushed = buttonPushed;
    }

    // Parcelable implementation

    public static final Creator<KeyData> CREATOR = new Creator<KeyData>() {
        @Override
        public KeyData createFromParcel(Parcel in) {
            return new KeyData(in);
        }

        @Override
        public KeyData[] newArray(int size) {
            return new KeyData[size];
        }
    };

    /**
     * Reads the fields in the same order that writeToParcel writes them: byte, string, byte. Any
     * change to one method must be made to the other, or the fields will be read misaligned.
     */
    protected KeyData(Parcel in) {
        timeSync = in.readByte() != 0;
        mode = in.readString();
        buttonPushed = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are stored as one byte each, 1 for true and 0 for false; the constructor treats
        // any nonzero byte as true.
        dest.writeByte((byte) (timeSync ? 1 : 0));
        dest.writeString(mode);
        dest.writeByte((byte) (buttonPushed ? 1 : 0));
    }
}
