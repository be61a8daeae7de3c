/*
 * Defines the unit systems a user can pick for display. Each constant holds its labels and flags
 * and overrides the conversions from the internal base units: meters for distance, meters per
 * second for speed, and a fuel volume in the system's own volume unit. Stored values go outward
 * through getSpeed, getMileage, displayFeetOrMetres and getMpg, and come back inward through
 * getMetersPerSecond and getMeters, which inverts getMileage. MPG(US) figures pass through
 * convertMpg. compareMpg uses the higherMpgBetter flag so rankings stay right in systems such as
 * L/100km, where a lower number is better.
 */
package com.ralveto.type;

/**
 * English, Metric, etc.
 */
public enum UnitSystem
{
	/**
	 * English and Imperial share the same speed and distance conversions and differ only in how
	 * fuel volume, economy and CO2 are computed.
	 */
	English("US - mile, gallon, MPG(US)", "mi", true, "gal", "MPG", 1, true, "mph")
	{
		@Override
		public int getSpeed(final float meterPerSecond)
		{
			// Rounds to whole units, e.g. 10 m/s * 2.2369363 = 22.37, returned as 22.
			return Math.round(meterPerSecond * MPS_TO_MPH);
		}

		@Override
		public float getMetersPerSecond(final float mph)
		{
			return mph * MPH_TO_MPS;
		}

		@Override
		public float getMpg(final int meters, final float gallons)
		{
			// Returns 0 instead of dividing by zero when no fuel was recorded.
			return gallons != 0 ? meters / gallons : 0;
		}

		@Override
		public float convertMpg(final float mpg)
		{
			return mpg;
		}

		@Override
		public float getMileage(final float meters)
		{
			return meters * 0.0006213712f;
		}

		@Override
		public float getCO2(final float gallons)
		{
			return gallons * 0.00892f;
		}
	},
	Imperial("Imperial - mile, litre, MPG(Impl.)", "mi", true, "lt", "MPG", 1, true, "mph")
	{
		@Override
		public int getSpeed(final float meterPerSecond)
		{
			return Math.round(meterPerSecond * MPS_TO_MPH);
		}

		@Override
		public float getMetersPerSecond(final float mph)
		{
			return mph * MPH_TO_MPS;
		}

		@Override
		public float getMpg(final int meters, final float liters)
		{
			return liters != 0 ? meters * 4.54609f / liters : 0;
		}

		@Override
		public float convertMpg(final float mpi)
		{
			// Scales an MPG(US) figure, e.g. 30 * 1.2009504 = 36.03.
			return mpi * 1.2009504f;
		}

		@Override
		public float getMileage(final float meters)
		{
			return meters * 0.0006213712f;
		}

		@Override
		public float getCO2(final float liters)
		{
			return liters * 0.00231f;
		}
	},
	Metric("Metric 1 - kilometre, litre, L/100km", "km", false, "lt", "L/100km", 2, false, "km/h")
	{
		@Override
		public int getSpeed(final float meterPerSecond)
		{
			// e.g. 10 m/s * 3.6 = 36, with no rounding needed.
			return Math.round(meterPerSecond * 3.6f);
		}

		@Override
		public float getMetersPerSecond(final float kph)
		{
			// Inverse of getSpeed before rounding, e.g. 36 / 3.6 = 10 m/s.
			return kph / 3.6f;
		}

		@Override
		public float getMpg(final int meters, final float liters)
		{
			// Fuel per distance, so the zero guard is on meters rather than on liters.
			return meters == 0 ? 0 : liters * 100 / meters;
		}

		/**
		 * MPG(US) to l/100km.
		 */
		@Override
		public float convertMpg(final float lph)
		{
			// Reciprocal conversion, e.g. 30 MPG(US) gives 235.21458 / 30 = 7.84; an input of 0
			// returns 0 rather than infinity.
			return lph != 0 ? 235.21458f / lph : 0;
		}

		@Override
		public float getMileage(final float meters)
		{
			return meters * 0.001f;
		}

		@Override
		public float getCO2(final float liters)
		{
			return liters * 0.00231f;
		}
	},
	Metric2("Metric 2 - kilometre, litre, KM/L", "km", false, "lt", "KM/L", 2, true, "km/h")
	{
		@Override
		public int getSpeed(final float meterPerSecond)
		{
			return Math.round(meterPerSecond * 3.6f);
		}

		@Override
		public float getMetersPerSecond(final float kph)
		{
			return kph / 3.6f;
		}

		@Override
		public float getMpg(final int meters, final float liters)
		{
			// Returns 0 when no distance was driven.
			return meters == 0 ? 0 : meters / liters;
		}

		/**
		 * MPG(US) to km/l.
		 */
		@Override
		public float convertMpg(final float lph)
		{
			// e.g. 30 MPG(US) * 0.42514372 = 12.75.
			return lph * 0.42514372f;
		}

		@Override
		public float getMileage(final float meters)
		{
			return meters * 0.001f;
		}

		@Override
		public float getCO2(final float liters)
		{
			return liters * 0.00231f;
		}
	},
	Metric3("Metric 3 - kilometer, gallon, KPG", "km", false, "gal", "KPG", 1, true, "km/h")
	{
		@Override
		public int getSpeed(final float meterPerSecond)
		{
			return Math.round(meterPerSecond * 3.6f);
		}

		@Override
		public float getMetersPerSecond(final float kph)
		{
			return kph / 3.6f;
		}

		@Override
		public float getMpg(final int meters, final float gallons)
		{
			return meters == 0 ? 0 : meters / gallons;
		}

		/**
		 * MPG(US) to kpg.
		 */
		@Override
		public float convertMpg(final float lph)
		{
			return lph * 1.60934f;
		}

		@Override
		public float getMileage(final float meters)
		{
			return meters * 0.001f;
		}

		@Override
		public float getCO2(final float gallons)
		{
			return gallons * 0.00892f;
		}
	},
	Metric4("Metric 4 - kilometre, litre, MPG(US)", "km", false, "lt", "MPG", 1, true, "km/h")
	{
		@Override
		public int getSpeed(final float meterPerSecond)
		{
			return Math.round(meterPerSecond * 3.6f);
		}

		@Override
		public float getMetersPerSecond(final float kph)
		{
			return kph / 3.6f;
		}

		@Override
		public float getMpg(final int meters, final float liters)
		{
			// Returns 0 when liters is 0.
			return liters != 0 ? meters * 2.3521507f / liters : 0;
		}

		@Override
		public float convertMpg(final float mpg)
		{
			return mpg;
		}

		@Override
		public float getMileage(final float meters)
		{
			return meters * 0.001f;
		}

		@Override
		public float getCO2(final float liters)
		{
			return liters * 0.00231f;
		}
	},;

	public static final float MPH_TO_MPS = 0.44704f;
	public static final float MPS_TO_MPH = 2.2369363f;// meter per second to mile per hour

	private final String displayName;
	private final String length;
	private final boolean useFoot;
	private final String mpg;
	private final int mpgPrecision;
	private final boolean higherMpgBetter;
	private final String speed;
	private final String volume;

	/**
	 * Parameter order differs from field order: volume comes right after useFoot, so each
	 * constant's fourth argument is the volume label and its eighth is the speed label.
	 */
	private UnitSystem(final String displayName, final String length, final boolean useFoot, //
			final String volume, final String mpg, final int mpgPrecision, final boolean higherMpgBetter, final String speed)
	{
		this.displayName = displayName;
		this.length = length;
		this.useFoot = useFoot;
		this.volume = volume;
		this.mpg = mpg;
		this.mpgPrecision = mpgPrecision;
		this.higherMpgBetter = higherMpgBetter;
		this.speed = speed;
	}

	/** Speed is m/s */
	public abstract int getSpeed(float meterPerSecond);

	public String getDisplayName()
	{
		return this.displayName;
	}

	public String getLength()
	{
		return this.length;
	}

	public int getMeters(final float mileage)
	{
		// Divides by the display units in one meter, e.g. Metric gives getMileage(1) = 0.001, so 5
		// km becomes 5 / 0.001 = 5000 meters.
		return Math.round(mileage / getMileage(1));
	}

	/** Converts meters to mileage portion. */
	public abstract float getMileage(float meters);

	/** Volume unit of this system, gallons or liters. */
	public String getVolume()
	{
		return this.volume;
	}

	public String getMpg()
	{
		return this.mpg;
	}

	public int getMpgPrecision()
	{
		return this.mpgPrecision;
	}

	public boolean isHigherMpgBetter()
	{
		return this.higherMpgBetter;
	}

	public String getSpeed()
	{
		return this.speed;
	}

	public boolean isUseFoot()
	{
		return this.useFoot;
	}

	public String feetOrMetres()
	{
		return this.useFoot ? "ft" : "m";
	}

	/**
	 * 1 meter=3.28084feet
	 */
	public int displayFeetOrMetres(final float metres)
	{
		// With useFoot, 100 m * 3.28084 = 328.08 is shown as 328; otherwise the metres are only
		// rounded.
		return Math.round(this.useFoot ? metres * 3.28084f : metres);
	}

	public abstract float getMpg(int meters, float volume);

	/** Converts MPG(US) to default MPG units. */
	public abstract float convertMpg(float mpg);

	/**
	 * Compares two MPG values, taking into account whether a higher number is better.
	 * 
	 * @param mpg1
	 * @param mpg2
	 * @return 0 if the values differ by less than 1, +1 if mpg1 is better, -1 if mpg2 is better
	 */
	public int compareMpg(final float mpg1, final float mpg2)
	{
		// Differences under one unit count as equal, so 24.6 and 25.3 compare as 0.
		if (Math.abs(mpg1 - mpg2) < 1)
			return 0;

		// In a lower-is-better system the sign flips: for Metric, 7 vs 9 L/100km has mpg1 > mpg2
		// false, so -sign = +1 and 7 ranks better.
		final int sign = this.higherMpgBetter ? 1 : -1;
		return mpg1 > mpg2 ? sign : -sign;
	}

	/** Converts a fuel volume to CO2 tons. */
	public abstract float getCO2(float gallons);

	/**
	 * @param mph
	 *          speed in mph or km/h
	 * @return m/s.
	 */
	public abstract float getMetersPerSecond(float mph);

	public float convertMpg(final Number mpg)
	{
		// A null value gives 0 rather than throwing; otherwise it dispatches to the constant's
		// float overload.
		return mpg == null ? 0 : convertMpg(mpg.floatValue());
	}
}
