/*
 * Copies the eight presence and usability flags out of LocationSettingsStates into plain fields
 * that Gson serializes for Unity.
 */
package jp.welnovex.lib.locationmanager;

import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationSettingsStates;

public class ResultLocationSettingsStatesEntity {

	/**
	 * Gson uses these field names as JSON keys, so renaming one changes what the Unity side must
	 * read.
	 */
	private boolean isLocationPresent;
	private boolean isLocationUsable;
	private boolean isNetworkLocationPresent;
	private boolean isNetworkLocationUsable;
	private boolean isGpsPresent;
	private boolean isGpsUsable;
	private boolean isBlePresent;
	private boolean isBleUsable;

	public ResultLocationSettingsStatesEntity(@NonNull LocationSettingsStates states) {
		isLocationPresent = states.isLocationPresent();
		isLocationUsable = states.isLocationUsable();
		isNetworkLocationPresent = states.isNetworkLocationPresent();
		isNetworkLocationUsable = states.isNetworkLocationUsable();
		isGpsPresent = states.isGpsPresent();
		isGpsUsable = states.isGpsUsable();
		isBlePresent = states.isBlePresent();
		isBleUsable = states.isBleUsable();
	}
}
