/*
 * Parcelable holder for one beacon's sensor readings: air pressure, light, humidity, temperature,
 * acceleration and magnetism axes, and a trigger state. Values are set only from within the
 * package. An instance can be deep-copied, and it is written to and read from a Parcel in one
 * fixed field order.
 */
package com.welnovan.sdk.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnovan.sdk.common.CommonState;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class BeaconSensorData implements Parcelable {
    // default values are kept until the data is defined
    private float airPressure = Float.MIN_VALUE;
    // Integer.MIN_VALUE is the unset marker for the int readings, so a reading counts as defined
    // once it differs from that exact value.
    private int light = Integer.MIN_VALUE;
    private int humidity = Integer.MIN_VALUE;
    // Float.MIN_VALUE is the smallest positive float, about 1.4E-45, not a negative number. A
    // float reading is unset only while it equals that constant exactly.
    private float temperature = Float.MIN_VALUE;
    // Null until set. The copy constructor and the Parcel code both keep null as null.
    private AxisData acceleration;
    private AxisData magnetism;
    private CommonState triggerSwitched = CommonState.UNDEFINED;

    BeaconSensorData() {
    }

    // Copies the axis objects through their own copy constructor, so the two instances do not
    // share AxisData. The trigger state enum constant is shared.
    BeaconSensorData(BeaconSensorData sensorData) {
        airPressure = sensorData.getAirPressure();
        light = sensorData.getLight();
        humidity = sensorData.getHumidity();
        temperature = sensorData.getTemperature();
        if (sensorData.getAcceleration() != null)
            acceleration = new AxisData(sensorData.getAcceleration());
        if (sensorData.getMagnetism() != null)
            magnetism = new AxisData(sensorData.getMagnetism());
        triggerSwitched = sensorData.getTriggerSwitched();
    }

    // Must read fields in exactly the order and types that writeToParcel writes them: float, int,
    // int, float, two values, string. A mismatch shifts every later field.
    protected BeaconSensorData(Parcel in) {
        airPressure = in.readFloat();
        light = in.readInt();
        humidity = in.readInt();
        temperature = in.readFloat();
        acceleration = (AxisData) in.readValue(AxisData.class.getClassLoader());
        magnetism = (AxisData) in.readValue(AxisData.class.getClassLoader());
        // valueOf expects a constant name and throws IllegalArgumentException for any other
        // string. writeToParcel writes the constant's toString.
        triggerSwitched = CommonState.valueOf(in.readString());
    }

    // Required by Parcelable: Android finds this static field by name to rebuild instances from a
    // Parcel.
    public static final Creator<BeaconSensorData> CREATOR = new Creator<BeaconSensorData>() {
        @Override
        public BeaconSensorData createFromParcel(Parcel in) {
            return new BeaconSensorData(in);
        }

        @Override
        public BeaconSensorData[] newArray(int size) {
            return new BeaconSensorData[size];
        }
    };

    public float getAirPressure() {
        return airPressure;
    }

    void setAirPressure(float airPressure) {
        this.airPressure = airPressure;
    }

    public int getLight() {
        return light;
    }

    void setLight(int light) {
        this.light = light;
    }

    public int getHumidity() {
        return humidity;
    }

    void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public float getTemperature() {
        return temperature;
    }

    void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public AxisData getAcceleration() {
        return acceleration;
    }

    void setAcceleration(AxisData acceleration) {
        this.acceleration = acceleration;
    }

    public AxisData getMagnetism() {
        return magnetism;
    }

    void setMagnetism(AxisData magnetism) {
        this.magnetism = magnetism;
    }

    public CommonState getTriggerSwitched() {
        return triggerSwitched;
    }

    void setTriggerSwitched(CommonState triggerSwitched) {
        this.triggerSwitched = triggerSwitched;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(airPressure);
        dest.writeInt(light);
        dest.writeInt(humidity);
        dest.writeFloat(temperature);
        dest.writeValue(acceleration);
        dest.writeValue(magnetism);
        dest.writeString(triggerSwitched.toString());
    }
}
