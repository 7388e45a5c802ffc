/*
 * Tests how LocationManagerWrapper turns calls from Unity into location requests and
 * LocationReceiver messages, read back from the UnityPlayer log. Each test starts from
 * startUnity(true), so Play services counts as installed and the log is empty. Work posted to the
 * main looper runs only when a test idles it, so each check on requests or messages follows an
 * idle or a feedFix.
 */
package jp.welnovex.lib.locationmanager;

import static jp.welnovex.lib.UnityHostExample.feedFix;
import static jp.welnovex.lib.UnityHostExample.startUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerWrapperTest {

	private Activity activity;
	/**
	 * getLocationRequests on this shadow lists what was registered per provider, which is how
	 * tests see the interval and whether a start went through.
	 */
	private ShadowLocationManager locationManager;

	@Before
	public void setUp() {
		activity = startUnity(true);
		locationManager = shadowOf(activity.getSystemService(LocationManager.class));
	}

	private void grantPermission() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Splits the newest message into at most three parts, so spaces inside the JSON stay in the
	 * payload. It checks the receiver and method, then parses the rest, and throws if nothing was
	 * recorded.
	 */
	private JsonObject lastMessage(String method) {
		String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1).split(" ", 3);
		assertEquals("LocationReceiver " + method, last[0] + " " + last[1]);
		return JsonParser.parseString(last[2]).getAsJsonObject();
	}

	@Test
	public void startDeliversEachFixAtTheIntervalInSeconds() {
		grantPermission();
		LocationManagerWrapper.startLocationUpdates("5");
		feedFix(35.5, 139.25, false);
		// The interval string is taken as seconds: "5" gives 5 × 1000 = 5000 ms on the GPS
		// request.
		assertEquals(5000, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		JsonObject fix = lastMessage("OnLocationChanged");
		assertEquals(35.5, fix.get("latitude").getAsDouble(), 0);
		assertEquals(139.25, fix.get("longitude").getAsDouble(), 0);
		// The keys match, in order, the fields of ResultLocationEntity, which is the contract
		// Unity reads.
		assertEquals(List.of("latitude", "longitude", "altitude", "accuracy", "speed", "bearing", "time", "isMockLocation"),
				List.copyOf(fix.keySet()));
		assertEquals(false, fix.get("isMockLocation").getAsBoolean());

		// Same position with the mock flag set; only isMockLocation changes in the message.
		feedFix(35.5, 139.25, true);
		assertTrue(lastMessage("OnLocationChanged").get("isMockLocation").getAsBoolean());
	}

	@Test
	public void fixWithMockLocationExtraIsMock() {
		// No setMock here: a "mockLocation" boolean extra alone is enough for LocationChecker to
		// call the fix mock.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		Bundle extras = new Bundle();
		extras.putBoolean("mockLocation", true);
		fix.setExtras(extras);
		assertTrue(LocationChecker.isMockLocation(fix));
	}

	@Test
	public void stopEndsTheFixes() {
		grantPermission();
		LocationManagerWrapper.startLocationUpdates("5");
		feedFix(35.5, 139.25, false);
		LocationManagerWrapper.stopLocationUpdates();
		feedFix(36.5, 140.25, false);
		// Only the fix before the stop is recorded.
		assertEquals(1, UnityPlayer.messages.size());
	}

	@Test
	public void intervalThatIsNotANumberChangesNothing() {
		grantPermission();
		// A non-numeric interval is expected to register nothing and send no message, not even an
		// error.
		LocationManagerWrapper.startLocationUpdates("five");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void withoutPermissionItIsRequestedOnTheFirstAsk() {
		// With no rationale to show, the permission request goes out at once with request code 10.
		// No updates are registered while the permission is still missing.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
		LocationManagerWrapper.startLocationUpdates("5");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(10, request.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void belowMTheMockLocationSettingGivesAnErrorElseItConnects() {
		// Forces API 22, below M, so the secure ALLOW_MOCK_LOCATION setting is consulted. With it
		// at "1", Unity gets OnLocationError with an empty payload and no request is made.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		LocationManagerWrapper.startLocationUpdates("5");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("LocationReceiver OnLocationError "), UnityPlayer.messages);
		assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		// With the setting back at "0", the same start connects and registers exactly one GPS
		// request.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
		LocationManagerWrapper.startLocationUpdates("5");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void settingsStateIsFetchedAndItsDialogShownOnlyAfterAFetch() {
		// Before any fetch there is no status to resolve, so no intent sender is started.
		LocationManagerWrapper.showLocationSettingsDialog();
		assertNull(shadowOf(activity).getLastIntentSenderRequest());

		// GPS off and network on: the JSON shows only isGpsUsable false among the location fields.
		// The BLE fields are false because the package manager here does not report the Bluetooth
		// LE feature.
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		LocationManagerWrapper.fetchLocationSettingsState();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("{\"isLocationPresent\":true,\"isLocationUsable\":true,\"isNetworkLocationPresent\":true,"
						+ "\"isNetworkLocationUsable\":true,\"isGpsPresent\":true,\"isGpsUsable\":false,\"isBlePresent\":false,\"isBleUsable\":false}",
				lastMessage("OnLocationSettingsStateFetched").toString());

		// The fetched status carries the settings-screen PendingIntent, which is started for
		// result with request code 100.
		LocationManagerWrapper.showLocationSettingsDialog();
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(100, request.requestCode);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent().getAction());
	}
}
