package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * data for an iBeacon
 */
public final class ResolveData implements Parcelable {
    /**
     * more detailed information about the condition validation. Only state
     * {@link TRUE} allwos for action on client side
     */
    public enum ConditionState {
        /** the condition was evaluated to be true */
        TRUE,
        /** the condition was evaluated to be false */
        FALSE,
        /** There was no condition defined on backend side */
        CONDITION_NOT_AVAILABLE,
        /** cant be found in dataList */
        VALUE_NOT_AVAILABLE
    }

    /** output information: target resolve address (receiver's phone number) */
    private String notificationTo;
    /** output information: text for the resolve SMS */
    private String notificationText;
    /** output information: a title shown in a drop down menu */
    private String title;
    /** output infomation: the href to a resource anyting within the same language, according to the Perso-link definition */
    private String url;
    /** output information: an optional Url that points to an image/video/audio representation of the Url*/
    private String previewUrl;
    /** output information: contains the type of the content behind the Url (any, plaintext, video, audio, image) */
    private OutputType outputType;
    /** url for the conditional link evaluation */
    private String condition;
    /** output information: string containing an href  (according to the Perso-link definition)  */
    private String urlExtra;
    /** output information: plain text further information about the contents behind the urlExtra linkl */
    private String plainTextExtra;
    /** output information: rssi value of the iBeacon as well as powersettings to callculate distance*/
    private short rssi;
    /** output information: the language that the returned content should be in, as set for the users browser */
    private String language;
    /** current state of condition validation */
    private ConditionState conditionState = ConditionState.TRUE;
    /** output information: back-end label for displaying to the user. Set in the resolve link panel. e.g. 'Projektangebot 2336'**/
    private String name;
    /** to match whether the cacheelement is still valid (in case the link was modified or deleted on the backend side) */
    private long infoProviderId;
    /**
     * date of the client-time when this object has been resolved the first time
     * (should be set on client side)
     */
    private long resolveDate = System.currentTimeMillis();


    /**
     * resolveDate is already set to the creation time by its field initializer.
     */
    ResolveData(){

    }

    /**
     * Field-by-field copy. resolveDate is taken from the source, so the copy keeps the first
     * resolve time instead of its own creation time.
     */
    ResolveData(ResolveData copySource){
        notificationTo = copySource.getNotificationTo();
        notificationText = copySource.getNotificationText();
        title = copySource.getTitle();
        url = copySource.getUrl();
        previewUrl = copySource.getPreviewUrl();
        outputType = copySource.getOutputType();
        condition = copySource.getCondition();
        urlExtra = copySource.getUrlExtra();
        plainTextExtra = copySource.getPlainTextExtra();
        rssi = copySource.getRssi();
        language = copySource.getLanguage();
        name = copySource.getName();
        conditionState = copySource.getConditionState();
        infoProviderId = copySource.getInfoProviderId();
        resolveDate = copySource.getResolveDate();
    }


    /**
     * basic getter
     * @return {@link title}
     */
    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    /**
     *  {@link url}
     * @return {@link url}
     */
    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    /**
     * {@link previewUrl}
     * @return {@link previewUrl}
     */
    String getPreviewUrl() {
        return previewUrl;
    }

    void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    /**
     * {@see outputType}
     * @return
     */
    public OutputType getOutputType() {
        return outputType;
    }

    void setOutputType(OutputType outputType) {
        this.outputType = outputType;
    }

    /**
     * {@link language}
     * @return {@link language}
     */
    public String getLanguage() {
        return language;
    }

    void setLanguage(String language) {
        this.language = language;
    }

    /**
     *  {@see urlExtra}
     * @return
     */
    public String getUrlExtra() {
        return urlExtra;
    }

    void setUrlExtra(String urlExtra) {
        this.urlExtra = urlExtra;
    }

    /**
     *  {@see plainTextExtra}
     * @return
     */
    public String getPlainTextExtra() {
        return plainTextExtra;
    }

    void setPlainTextExtra(String plainTextExtra) {
        this.plainTextExtra = plainTextExtra;
    }

    /**
     *  {@see rssi}
     * @return
     */
    public short getRssi() {
        return rssi;
    }

    void setRssi(short rssi) {
        this.rssi = rssi;
    }


    /**
     *  {@see conditionState}
     * @return
     */
    public ConditionState getConditionState() {
        return conditionState;
    }

    /**
     * Must not be null when the object is parcelled, because writeToParcel calls toString on it.
     */
    void setConditionState(ConditionState conditionState) {
        this.conditionState = conditionState;
    }

    /**
     *  {@see notificationTo}
     * @return
     */
    String getNotificationTo() {
        return notificationTo;
    }

    void setNotificationTo(String notificationTo) {
        this.notificationTo = notificationTo;
    }

    /**
     *  {@see notificationText}
     * @return
     */
    String getNotificationText() {
        return notificationText;
    }

    void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    /**
     *  {@see condition}
     * @return
     */
    String getCondition() {
        return condition;
    }

    void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * {@link name}
     * @return {@link name}
     */
    public String getName() {
        return name;
    }

    public void setName(String name) { this.name = name; }

    /**
     * to match whether the cacheelement is still valid (in case the link was modified or deleted on the backend side)
     * @return the infoProviderID that (presumably) came from backend side
     */
    long getInfoProviderId() { return infoProviderId; }

    void setInfoProviderId(long infoProviderId) { this.infoProviderId = infoProviderId; }

    /**
     * client time when this object was resolved
     * @return (resolveDate)
     */
    long getResolveDate() {
        return resolveDate;
    }

    /**
     * Overrides the creation time set by the field initializer.
     */
    void setResolveDate(long resolveDate) {
        this.resolveDate = resolveDate;
    }


    /*
     * *** PARCELABLE IMPLEMENTATION ***
     */

    protected ResolveData(Parcel in) {
        // Fields are read in writeToParcel's order, which differs from declaration order. Any
        // change to one side must be made on the other.
        title = in.readString();
        url = in.readString();
        previewUrl = in.readString();
        outputType = (OutputType) in.readValue(OutputType.class.getClassLoader());
        language = in.readString();
        urlExtra = in.readString();
        plainTextExtra = in.readString();
        // rssi is written boxed through writeValue, so it comes back as a non-null Short.
        rssi = (Short) in.readValue(short.class.getClassLoader());
        notificationTo = in.readString();
        notificationText = in.readString();
        name = in.readString();
        // writeLong/readLong carry the full 64 bits. If the value was never set, 0 is read back.
        infoProviderId = in.readLong();
        condition = in.readString();
        // Stored by enum name. valueOf throws IllegalArgumentException for a name no constant
        // matches, so renaming a constant breaks reading data written under the old name.
        conditionState = ConditionState.valueOf(in.readString());
        // resolveDate comes back from the parcel, replacing the creation time the field
        // initializer set.
        resolveDate = in.readLong();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: title, url, previewUrl, outputType, language, urlExtra, plainTextExtra,
        // rssi, notificationTo, notificationText, name, infoProviderId, condition, conditionState,
        // resolveDate.
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(previewUrl);
        // outputType goes through writeValue, which also carries null. The strings use
        // writeString, which allows null too.
        dest.writeValue(outputType);
        dest.writeString(language);
        dest.writeString(urlExtra);
        dest.writeString(plainTextExtra);
        dest.writeValue(rssi);
        dest.writeString(notificationTo);
        dest.writeString(notificationText);
        dest.writeString(name);
        dest.writeLong(infoProviderId);
        dest.writeString(condition);
        // toString of an enum without an override gives its name, which valueOf reads back.
        dest.writeString(conditionState.toString());
        dest.writeLong(resolveDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResolveData> CREATOR = new Creator<ResolveData>() {
        @Override
        public ResolveData createFromParcel(Parcel in) {
            return new ResolveData(in);
        }

        @Override
        public ResolveData[] newArray(int size) {
            return new ResolveData[size];
        }
    };
}
