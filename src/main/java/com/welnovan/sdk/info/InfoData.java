/*
 * Holds one info record: an id, lists of matching welnovan and bundle ids, output elements keyed
 * by string, and signal, name, condition, provider, timestamp and cache details. Code in this
 * package fills it through the package-private setters. Other callers read it through the public
 * getters, which hand out the live lists and map rather than copies. Instances move between
 * Android components through writeToParcel and the Parcel constructor, which must agree field for
 * field, and the class is also marked Serializable.
 */
package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * InfoData-Class:
 *  - Holds information of the parsed JSON object of welnovan-infoCloud / public methods:
 *                 getId (String)
 *                 getWelnovanList (List<String>) -> List of matching blukIds
 *                 getBundleList (List<String>) -> List of matching bundleIds
 *                 getOutputDataList (Map<String, InfoOutputData>)
 *                 getRssi (short)
 *                 getName (String)
 *                 getTimeStamp (long)
 *                 isCached (boolean)
 */
public final class InfoData implements Parcelable, Serializable {

    // UNIQUE ID OF THIS INFO-OBJECT
    private String id;

    // WELNOVAN-LIST
    private List<String> welnovanList = new ArrayList<>();

    // BUNDLE-LIST
    private List<String> bundleList = new ArrayList<>();

    // OUTPUT ELEMENTS
    private Map<String, InfoOutputData> outputDataList =  new HashMap<>();

    /**
     * Milliseconds since the epoch; the no-argument constructor sets it to the creation time,
     * while the copy and Parcel constructors take it from their source.
     */
    private long timeStamp;
    private short rssi;
    private String condition;
    private String name;
    private long infoProviderId;
    private boolean cached;

    InfoData()
    {
        // Give time-parameter a value of now
        this.timeStamp = System.currentTimeMillis();

        // no arguments constructor
    }

    /**
     * Copies into new list and map containers, so adding to or removing from the copy leaves obj
     * unchanged, but the InfoOutputData values themselves are shared. A null list or map in obj,
     * which the setters allow, makes this throw a NullPointerException.
     */
    InfoData(InfoData obj)
    {
        this.id = obj.getId();
        this.welnovanList = new ArrayList<>(obj.getWelnovanList());
        this.bundleList = new ArrayList<>(obj.getBundleList());
        this.outputDataList = new HashMap<>(obj.getOutputDataList());
        this.rssi = obj.getRssi();
        this.condition = obj.getCondition();
        this.name = obj.getName();
        this.infoProviderId = obj.getInfoProviderId();
        this.timeStamp = obj.getTimeStamp();
        this.cached = obj.isCached();
    }


    /**
     * GETTER
     */
    public String getId() {
        return id;
    }
    /**
     * Returns the stored list itself, so changes by the caller show up in this object and in what
     * writeToParcel sends.
     */
    public List<String> getWelnovanList() {
        return welnovanList;
    }
    public List<String> getBundleList() {
        return bundleList;
    }
    public Map<String, InfoOutputData> getOutputDataList() {
        return outputDataList;
    }
    public short getRssi() { return rssi; }
    /**
     * This getter and getInfoProviderId are private, so in this file condition and infoProviderId
     * are read through them only by the copy constructor; writeToParcel uses the fields directly.
     */
    private String getCondition() {
        return condition;
    }
    public String getName() {
        return name;
    }
    private long getInfoProviderId() {
        return infoProviderId;
    }
    public long getTimeStamp() {
        return timeStamp;
    }
    public boolean isCached() {
        return cached;
    }

    /**
     * SETTER
     */
     void setId(String id) {
        this.id = id;
    }
    /**
     * Stores the given list reference without copying; a later change to it by the caller also
     * changes this object.
     */
    void setWelnovanList(List<String> welnovanList) {
        this.welnovanList = welnovanList;
    }
    void setBundleList(List<String> bundleList) {
        this.bundleList = bundleList;
    }
    void setOutputDataList(Map<String, InfoOutputData> outputDataList) {
        this.outputDataList = outputDataList;
    }
    void setRssi(short rssi) {
        this.rssi = rssi;
    }
    void setCondition(String condition){ this.condition = condition; }
    void setName(String name) {
        this.name = name;
    }
    void setInfoProviderId(long infoProviderId) {
        this.infoProviderId = infoProviderId;
    }
    void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
    void setCached(boolean cached) { this.cached = cached; }


    /**
     * PARCELLABLE stuff
     */
    protected InfoData(Parcel in) {
        // Reads must mirror writeToParcel exactly: id, welnovan list, bundle list, map size and
        // pairs, rssi, name, infoProviderId, condition, timeStamp, cached. Name comes before
        // condition here, unlike the field order.
        id = in.readString();
        // Fills the field lists, which the field initializers have already created before this
        // constructor body runs.
        in.readList(welnovanList, List.class.getClassLoader());
        in.readList(bundleList, List.class.getClassLoader());
        // Map entries arrive as a count followed by that many key and value pairs, matching the
        // loop in writeToParcel.
        int size = in.readInt();
        for(int i = 0; i < size; i++) {
            String key = in.readString();
            InfoOutputData value = (InfoOutputData) in.readValue(InfoOutputData.class.getClassLoader());
            outputDataList.put(key, value);
        }

        // rssi was written with writeValue as a boxed Short, so it is read back with readValue and
        // unboxed by the cast.
        rssi = (short) in.readValue(short.class.getClassLoader());
        name = in.readString();
        infoProviderId = in.readLong();
        condition = in.readString();
        timeStamp = in.readLong();
        // Any nonzero int means true, matching the 1 or 0 written for cached.
        cached = (in.readInt() != 0);
    }

    public static final Creator<InfoData> CREATOR = new Creator<InfoData>() {
        @Override
        public InfoData createFromParcel(Parcel in) {
            return new InfoData(in);
        }

        @Override
        public InfoData[] newArray(int size)
        {
            return new InfoData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeList(welnovanList);
        dest.writeList(bundleList);
        dest.writeInt(outputDataList.size());

        for(Map.Entry<String, InfoOutputData> entry : outputDataList.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeValue(entry.getValue());
        }

        dest.writeValue(rssi);
        dest.writeString(name);
        dest.writeLong(infoProviderId);
        dest.writeString(condition);
        dest.writeLong(timeStamp);
        dest.writeInt((cached ? 1 : 0));

    }
}
