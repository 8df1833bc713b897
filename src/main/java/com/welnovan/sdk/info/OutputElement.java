package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * object containing all information that is required to successfully perform
 * the action that was previously defined for a WelnovanKey
 */
public final class OutputElement implements Parcelable, Comparable<OutputElement> {
    /**
     * indicates whether there is resolve data for the key or only secure mode
     * (key/backend) information.
     */
    public enum ResolveState {
        /** there is no resolve data for this object */
        UNRESOLVED,
        /** there is resolve data for this object */
        RESOLVED,
        /**
         * there is resolve data for this object, but it was loaded from cache

         */
        CACHED,
        /**
         * no in cache or request->error
         */
        NODATA
    }

    /** {@see ResolveState} */
    private ResolveState resolveState = ResolveState.UNRESOLVED;

    /** contains result form a link resolve */
    private ResolveData resolveData;

    /** contains discovery data like RSSI*/
    private DiscoveryData discoveryData;

    /** contains information about the input that triggered this output element */
    private InputElement inputElement;


    private String id;
    /**
     * basic constructor
     */
    OutputElement() {
    }

    /**
     * Nested objects are copied through their own copy constructors, so changing the copy's nested
     * data leaves the source untouched. Null parts stay null. resolveState is an enum and is
     * shared.
     */
    OutputElement(OutputElement copySource) {
        id = copySource.getId();
        resolveState = copySource.getResolveState();
        if( copySource.getResolveData() != null) {
            resolveData = new ResolveData(copySource.getResolveData());
        }
        if( copySource.getDiscoveryData() != null) {
            discoveryData  = new DiscoveryData(copySource.getDiscoveryData());
        }
        if( copySource.getInputElement() != null) {
            inputElement  = new InputElement(copySource.getInputElement());
        }
    }

    /**
     * basic getter
     * @return id of the key this outputelement is created for
     */
    public String getId() {
        return id;
    }
    void setId(String id) {
        this.id = id;
    }

    /**
     * basic getter
     * @return @see resolveState
     */
    public ResolveState getResolveState() {
        return resolveState;
    }

    void setResolveState(ResolveState resolveState) {
        this.resolveState = resolveState;
    }

    /**
     * basic getter
     * @return {@see resolveData}
     */
    public ResolveData getResolveData() {
        return resolveData;
    }

    void setResolveData(ResolveData resolveData) {
        this.resolveData = resolveData;
    }

    /**
     * basic getter
     * @return {@see discoveryData}
     */
    public DiscoveryData getDiscoveryData() {
        return discoveryData;
    }

    void setDiscoveryData(DiscoveryData discoveryData) {
        this.discoveryData = discoveryData;
    }

    /* *
     * {@see inputElement}
     * @return
     */
    public InputElement getInputElement() {
        return inputElement;
    }

    void setInputElement(InputElement inputElement) {
        this.inputElement = inputElement;
    }

    /**
     * orders elements by descending rssi
     */
    @Override
    public int compareTo(OutputElement o) {
        // Negating Short.compare sorts by descending rssi. For rssi -50 vs -70, compare gives 1,
        // times -1 is -1, so the -50 element sorts first.
        int ret = 0;
        // Returns 0, treating the two as equal, when either element has no discovery data or o is
        // null.
        if (discoveryData != null && o != null && o.getDiscoveryData() != null) {
            ret = Short.compare(getDiscoveryData().getRssi(), o.getDiscoveryData().getRssi()) * -1;
        }
        return ret;
    }


    // ************ PARCELABLE IMPLEMENTATION *******************************
    protected OutputElement(Parcel in) {
        // Order must match writeToParcel: id, resolveState, resolveData, discoveryData,
        // inputElement.
        id = in.readString();
        resolveState = (ResolveState) in.readValue(ResolveState.class.getClassLoader());
        // writeValue records each nested object's type and handles null, so readValue restores the
        // object, or null, with the given class loader.
        resolveData = (ResolveData) in.readValue(ResolveData.class.getClassLoader());
        discoveryData = (DiscoveryData) in.readValue(DiscoveryData.class.getClassLoader());
        inputElement = (InputElement) in.readValue(InputElement.class.getClassLoader());
    }




    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeValue(resolveState);
        dest.writeValue(resolveData);
        dest.writeValue(discoveryData);
        dest.writeValue(inputElement);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OutputElement> CREATOR = new Creator<OutputElement>() {
        @Override
        public OutputElement createFromParcel(Parcel in) {
            return new OutputElement(in);
        }

        @Override
        public OutputElement[] newArray(int size) {
            return new OutputElement[size];
        }
    };
}
