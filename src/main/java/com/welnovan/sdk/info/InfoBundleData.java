/*
 * Parcelable value object for one info bundle: its id, name, output data by key, contained
 * InfoData, provider id, protection and cache flags and a timestamp. Package-private setters fill
 * it and public getters expose it. The copy constructor builds a new map and list that hold the
 * same elements. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, so both must change together.
 */
package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InfoBundleData implements Parcelable{

	private String id;
	private Map<String, InfoBundleOutputData> outputDataList = new HashMap<>();
	private List<InfoData> infoDataList  = new ArrayList<>();
	private String name;
	private long infoProviderId;
	/**
	 * Defaults to construction time; the copy and Parcel constructors overwrite it with the source
	 * value.
	 */
	private long timeStamp = System.currentTimeMillis();
	private boolean itemsProtected;
	private boolean cached;


	InfoBundleData() {
	}

	/**
	 * Copies the map and list containers only; the InfoBundleOutputData and InfoData elements are
	 * shared with the source.
	 */
	InfoBundleData(InfoBundleData data) {
		this.id = data.getId();
		this.outputDataList = new HashMap<>(data.getOutputDataList());
		this.infoDataList =  new ArrayList<>(data.getInfoDataList());
		this.name = data.getName();
		this.infoProviderId = data.getInfoProviderId();
		this.itemsProtected = data.isItemsProtected();
		this.timeStamp = data.getTimeStamp();
		this.cached = data.isCached();
	}

	private InfoBundleData(Parcel in) {

		this.id = in.readString();

		// The entry count comes first, then each key with its value, matching the loop in
		// writeToParcel; HashMap order does not matter because each key travels with its value.
		for (int i=0, count = in.readInt(); i < count; i++) {
			String key = in.readString();
			InfoBundleOutputData data = (InfoBundleOutputData) in.readValue(InfoBundleOutputData.class.getClassLoader());
			this.outputDataList.put(key, data);
		}

		in.readList(this.infoDataList, InfoData.class.getClassLoader());

		this.name = in.readString();

		this.infoProviderId = in.readLong();
		// Booleans travel as an int, 1 or 0; any nonzero value reads back as true.
		this.itemsProtected = (in.readInt() != 0);
		this.timeStamp = in.readLong();
		this.cached = in.readInt() != 0;
	}


	public String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the live map, so changes made by callers alter this object.
	 */
	public Map<String, InfoBundleOutputData> getOutputDataList() {
		return outputDataList;
	}

	void setOutputDataList(Map<String, InfoBundleOutputData> outputDataList) {
		this.outputDataList = outputDataList;
	}

	public List<InfoData> getInfoDataList() {
		return infoDataList;
	}

	void setInfoDataList(List<InfoData> infoDataList) {
		this.infoDataList = infoDataList;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	private long getInfoProviderId() {
		return infoProviderId;
	}

	void setInfoProviderId(long infoProviderId) {
		this.infoProviderId = infoProviderId;
	}

	public boolean isItemsProtected() {
		return itemsProtected;
	}

	void setItemsProtected(boolean itemsProtected) {
		this.itemsProtected = itemsProtected;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public boolean isCached() {
		return cached;
	}

	void setCached(boolean cached) {
		this.cached = cached;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);

		dest.writeInt(outputDataList.size());

		for (Map.Entry<String, InfoBundleOutputData> entry : outputDataList.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeValue(entry.getValue());
		}

		dest.writeList(infoDataList);

		dest.writeString(name);

		dest.writeLong(infoProviderId);
		dest.writeInt(itemsProtected ? 1 : 0);
		dest.writeLong(timeStamp);
		dest.writeInt(cached ? 1 : 0);
	}

	public static final Creator<InfoBundleData> CREATOR = new Creator<InfoBundleData>() {
		public InfoBundleData createFromParcel(Parcel in) {
			return new InfoBundleData(in);
		}

		public InfoBundleData[] newArray(int size) {
			return new InfoBundleData[size];
		}
	};
}
