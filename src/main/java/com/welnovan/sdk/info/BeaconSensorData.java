package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

// Live information from beacon of its current state of sensors.
public final class BeaconSensorData implements Parcelable
{
	/**
	 * Until a setter runs, each field keeps its sentinel default. Float.MIN_VALUE is the smallest
	 * positive float, not a negative number, so compare against the constant itself.
	 */
	private float airPressure = Float.MIN_VALUE;			// In hPa
	private int light = Integer.MIN_VALUE;					// In lux
	private int humidity = Integer.MIN_VALUE;				// In %
	private float temperature = Float.MIN_VALUE;			// In °c

	private AxisData acceleration;							// In m/s2
	private AxisData magnetism;								// In mT

	// Package-private to prevent direct creation outside the SDK.
	BeaconSensorData()
	{
        super();
	}

    // Create new object from existing one (clone)
    BeaconSensorData(BeaconSensorData src)
    {
        super();

        // Copies field by field through the setters.
        this.setAirPressure(src.getAirPressure());
        this.setLight(src.getLight());
        this.setHumidity(src.getHumidity());
        this.setTemperature(src.getTemperature());

        // Each AxisData is rebuilt through its own constructor, so the copy does not hold the
        // source's instance. A null axis stays null.
        if (src.getAcceleration() != null) {
            this.setAcceleration(new AxisData(src.getAcceleration()));
        }
        if (src.getMagnetism() != null) {
            this.setMagnetism(new AxisData(src.getMagnetism()));
        }
    }

    protected BeaconSensorData(Parcel in)
	{
		// The read order must match writeToParcel exactly. Reordering either side shifts every
		// later field.
		airPressure = in.readFloat();
		light = in.readInt();
		humidity = in.readInt();
		temperature = in.readFloat();
		// writeValue also accepts null, so an absent axis comes back as null here.
		acceleration = (AxisData) in.readValue(AxisData.class.getClassLoader());
		magnetism = (AxisData) in.readValue(AxisData.class.getClassLoader());
	}

	public static final Creator<BeaconSensorData> CREATOR = new Creator<BeaconSensorData>()
	{
		@Override
		public BeaconSensorData createFromParcel(Parcel in)
		{
			return new BeaconSensorData(in);
		}

		@Override
		public BeaconSensorData[] newArray(int size)
		{
			return new BeaconSensorData[size];
		}
	};

	// The pressure in hPa (hectopascal).
	public float getAirPressure()
	{
		return airPressure;
	}
	void setAirPressure(float airPressure)
	{
		this.airPressure = airPressure;
	}

	// The illumination in lux.
	public int getLight()
	{
		return light;
	}
	void setLight(int light)
	{
		this.light = light;
	}

	//The relative humidity in percent.
	public int getHumidity()
	{
		return humidity;
	}
	void setHumidity(int humidity)
	{
		this.humidity = humidity;
	}

	//The temperature in °c (degree centigrade).
	public float getTemperature()
	{
		return temperature;
	}
	void setTemperature(float temperature)
	{
		this.temperature = temperature;
	}

	//The axial accelerations in m/s2.
	public AxisData getAcceleration()
	{
		return acceleration;
	}
	void setAcceleration(AxisData acceleration)
	{
		this.acceleration = acceleration;
	}

	//The axial magnetism in mT.
	public AxisData getMagnetism()
	{
		return magnetism;
	}
	void setMagnetism(AxisData magnetism)
	{
		this.magnetism = magnetism;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Keep this order in step with the Parcel constructor.
		dest.writeFloat(airPressure);
		dest.writeInt(light);
		dest.writeInt(humidity);
		dest.writeFloat(temperature);
		dest.writeValue(acceleration);
		dest.writeValue(magnetism);
	}


}
