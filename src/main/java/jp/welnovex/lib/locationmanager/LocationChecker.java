/*
 * Detects mock locations for the plugin. One check reads the device's mock-location developer
 * setting, and the other inspects a single fix through its provider flag and its extras.
 */
package jp.welnovex.lib.locationmanager;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;

class LocationChecker {

	/**
	 * Always false on Android 6.0 (API 23) and later. Below that, it is true unless the setting
	 * reads "0".
	 */
	static boolean isAllowMockLocation(@NonNull Context context) {
		return !isMoreThanVersionM()
				&& !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).contentEquals("0");
	}

	static boolean isMoreThanVersionM() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	static boolean isMockLocation(@NonNull Location location) {
		boolean isMockLocationInExtras = false;
		Bundle extras = location.getExtras();
		if (extras != null) {
			isMockLocationInExtras = extras.getBoolean("mockLocation", false);
		}
		return location.isFromMockProvider() || isMockLocationInExtras;
	}
}
