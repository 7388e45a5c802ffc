package jp.welnovex.lib.locationmanager;

import android.location.Location;
import android.support.annotation.NonNull;

/**
 * A plain snapshot of a location fix for Gson. The field names become the JSON keys read on the
 * Unity side, so renaming any of them changes that contract.
 */
public class ResultLocationEntity {

	private double latitude;
	private double longitude;
	private double altitude;
	private float accuracy;
	private float speed;
	private float bearing;
	private long time;
	private boolean isMockLocation;

	public ResultLocationEntity(@NonNull Location location, boolean isMockLocation) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		accuracy = location.getAccuracy();
		speed = location.getSpeed();
		bearing = location.getBearing();
		time = location.getTime();
		this.isMockLocation = isMockLocation;
	}
}
