/*
 * Serializes plugin events to JSON with Gson and delivers them to the Unity GameObject named
 * LocationReceiver through UnitySendMessage, using one method name per event.
 */
package jp.welnovex.lib.locationmanager;

import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

class MessageSender {

	private static final String UNITY_RECEIVER_OBJECT_NAME = "LocationReceiver";

	static void sendOnLocationChange(@NonNull Location location) {
		// The mock flag is computed here, from the provider flag or the extras, and sent alongside
		// the fix.
		boolean isMockLocation = LocationChecker.isMockLocation(location);
		ResultLocationEntity resultLocation = new ResultLocationEntity(location, isMockLocation);
		Gson gson = new Gson();
		String json = gson.toJson(resultLocation);
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnLocationChanged", json);
	}

	static void sendOnLocationSettingsStateFetched(@NonNull LocationSettingsResult locationSettingsResult) {
		// Only the settings states are forwarded, not the status kept for the resolution dialog.
		LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
		ResultLocationSettingsStatesEntity statesEntity = new ResultLocationSettingsStatesEntity(states);
		Gson gson = new Gson();
		String json = gson.toJson(statesEntity);
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnLocationSettingsStateFetched", json);
	}

	static void sendOnLocationError() {
		// The error carries no payload, so an empty string is sent.
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnLocationError", "");
	}

}
