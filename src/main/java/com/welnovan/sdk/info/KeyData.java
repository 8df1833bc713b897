package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * contains information transmitted from a bluko
 */
public final class KeyData implements Parcelable {
    /** inidcates the secure "LinkedMode"/"SECURE" and the waiting for button-press "SECURE_PREPARED" */
    public static final String MODE_SECURE = "SECURE";
    /** indicates the SECURE_PREPARED AKA LinkedModePrepared before button is pushed  */
    public static final String MODE_SECURE_PREPARED = "SECURE_PREPARED";
    /** send by bluko during pairing mode - link can be resolved but  not callbacks happen for SECURE_PREPARED*/
    public static final String MODE_PAIRING = "PAIRING";
    /** indicates the secure beaconing mode. No active classic GATT connection. "beaconing" triggered by button press*/
    public static final String MODE_CONVENIENCE = "CONVENIENCE";
    /** used to represent a user key that is out of range or gone
     * not an actual/value received from Sblukii driver */
    public static final String MODE_OFF = "OFF";
    /**
     * whether the beacon believes that its time is ok
     */
    private boolean timeSync = false;
    /**
     * whether the user key is in secure mode
     * possible values : off/secure/securePrepared
     */
    private String mode = MODE_OFF;

    /** if a SECURE message was recieved, indicates if the button is currently pushed on the bluko or not */
    private boolean buttonPushed = false;

    /**
     * Starts as MODE_OFF with timeSync and buttonPushed false.
     */
    KeyData(){

    }

    /**
     * All fields are immutable or primitive, so this is a full copy.
     */
    KeyData(KeyData copySource){
        timeSync = copySource.isTimeSync();
        mode = copySource.getMode();
        buttonPushed = copySource.isButtonPushed();
    }

    /* *
     * {@see timeSync}
     * @return
     */
    public boolean isTimeSync() {
        return timeSync;
    }

    void setTimeSync(boolean timeSync) {
        this.timeSync = timeSync;
    }

    /**
     * {@see mode}
     * possible values : off/secure/securePrepared
     * @return
     */
    public String getMode() {
        return mode;
    }

    /**
     * Stores the string as given. It is not checked against the MODE_ constants.
     */
    void setMode(String keyModeStr) {
        this.mode = keyModeStr;
    }

    /**
     * {@see buttonPushed}
     * @return
     */
    public boolean isButtonPushed() {
        return buttonPushed;
    }

    void setButtonPushed(boolean buttonPushed) {
        this.buttonPushed = buttonPushed;
    }

    /*
     * *** PARCELABLE IMPLEMENTATION ***
     */

    protected KeyData(Parcel in) {
        // Each boolean is one byte, and any non-zero byte reads as true. Order must match
        // writeToParcel: timeSync, mode, buttonPushed.
        timeSync = in.readByte() != 0x00;
        mode = in.readString();
        buttonPushed = in.readByte() != 0x00;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 for true and 0 for false, matching the != 0x00 test when reading.
        dest.writeByte((byte) (timeSync ? 0x01 : 0x00));
        dest.writeString(mode);
        dest.writeByte((byte) (buttonPushed ? 0x01 : 0x00));
    }

    @Override
    public int describeContents() {
        return 0;
    }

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
}
