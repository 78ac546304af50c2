package com.obsatia.racery;

// One-state Kalman filter on latitude and longitude: the variance (metres squared)
// grows with the time since the last fix and Q (metres per second)
public class KalmanLatLong {

	private float Q_metres_per_second;
	private long TimeStamp_milliseconds;
	private double lat;
	private double lng;
	private float variance = -1; // negative until the first fix

	public int consecutiveRejectCount = 0;

	public KalmanLatLong(float Q_metres_per_second) {
		this.Q_metres_per_second = Q_metres_per_second;
	}

	public double get_lat() {
		return lat;
	}

	public double get_lng() {
		return lng;
	}

	public void Process(double lat_measurement, double lng_measurement, float accuracy, long TimeStamp_milliseconds, float Q_metres_per_second) {

		this.Q_metres_per_second = Q_metres_per_second;
		float measurementVariance = Math.max(accuracy, 1) * Math.max(accuracy, 1);

		if (variance < 0) {

			// the first fix is taken as it is
			this.TimeStamp_milliseconds = TimeStamp_milliseconds;
			lat = lat_measurement;
			lng = lng_measurement;
			variance = measurementVariance;
			return;

		}

		long timeInc_milliseconds = TimeStamp_milliseconds - this.TimeStamp_milliseconds;
		if (timeInc_milliseconds > 0) {
			// the position grows less certain as time goes by
			variance += timeInc_milliseconds * this.Q_metres_per_second * this.Q_metres_per_second / 1000;
			this.TimeStamp_milliseconds = TimeStamp_milliseconds;
		}

		// move towards the fix by the Kalman gain
		float K = variance / (variance + measurementVariance);
		lat += K * (lat_measurement - lat);
		lng += K * (lng_measurement - lng);
		variance = (1 - K) * variance;

	}

}
