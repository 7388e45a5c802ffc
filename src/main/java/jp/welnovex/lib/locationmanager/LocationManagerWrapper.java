/*
 * Exposes static entry points that let Unity start and stop fused location updates and check and
 * resolve the device's location settings, all acting on one eagerly built singleton. Start parses
 * the interval and sends an error message when mock locations are allowed. Otherwise it requests
 * the fine-location permission where needed and connects the Google API client; onConnected then
 * registers this object as listener, and each fix is forwarded through MessageSender. Settings
 * results arrive in onResult and are kept so the resolution dialog can be shown later. The client
 * is null when Google Play services is unavailable, and the entry points then skip it.
 */
package jp.welnovex.lib.locationmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.unity3d.player.UnityPlayer;

public class LocationManagerWrapper implements
		LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<LocationSettingsResult> {

	/**
	 * Built when the class is first used, so UnityPlayer.currentActivity must already be set: the
	 * constructor reads its application context and may show a dialog on it.
	 */
	private static LocationManagerWrapper instance = new LocationManagerWrapper();
	private static final Uri GOOGLE_PLAY_SERVICES_MARKET_URI = Uri.parse("market://details?id=com.google.android.gms&hl=ja");
	private static final int LOCATION_SETTINGS_DIALOG_NUMBER = 100;
	/**
	 * Lets updates arrive as often as once a second even when the requested interval is longer;
	 * for example, start with "10" asks for 10000 ms.
	 */
	private static final long FAST_INTERVAL_MILLISECONDS = 1000;
	private static final int REQUEST_PERMISSION_CODE = 10;
	@Nullable
	private GoogleApiClient googleApiClient;
	/**
	 * Built once in the constructor while intervalMilliseconds is still 0, so later start calls
	 * don't change the request used for settings checks.
	 */
	private LocationSettingsRequest locationSettingsRequest;
	/**
	 * Null until the first fetchLocationSettingsState result arrives, and
	 * showLocationSettingsDialog needs it.
	 */
	private LocationSettingsResult latestLocationSettingsResult;
	private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
	private long intervalMilliseconds = 0;

	@NonNull
	private static LocationManagerWrapper getInstance() {
		return instance;
	}

	private void initGooglePlayService() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int availability = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());

		// Without Play services the client stays null, and a dialog offers the store page or
		// finishing the activity.
		if (availability != ConnectionResult.SUCCESS) {
			showGooglePlayServicesSettingsAlert();
		} else {
			googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
					.addConnectionCallbacks(this)
					.addApi(LocationServices.API)
					.build();
		}
	}

	private void initLocationSettingsRequest() {
		locationSettingsRequest = new LocationSettingsRequest.Builder()
				.addLocationRequest(getLocationRequest())
				.setNeedBle(false)
				.setAlwaysShow(true)
				.build();
	}

	private LocationManagerWrapper() {
		initGooglePlayService();
		initLocationSettingsRequest();
	}

	public static void startLocationUpdates(@NonNull String intervalSecondsString) {

		try {
			// The string is parsed as a long in seconds and stored as the millisecond interval.
			// If parsing fails, it returns without notifying Unity and the previous interval is
			// kept.
			getInstance().intervalMilliseconds = Long.parseLong(intervalSecondsString) * 1000;
		} catch (NumberFormatException e) {
			Log.w("plugin", "number format exception : " + e);
			return;
		}

		// Checked before the permission, so when the mock setting is on nothing connects and Unity
		// gets OnLocationError.
		if (LocationChecker.isAllowMockLocation(getApplicationContext())) {
			MessageSender.sendOnLocationError();
		} else if (LocationChecker.isMoreThanVersionM()) {
			getInstance().checkPermission();
		} else {
			// Below Android 6.0 the permission is granted at install time, so the client connects
			// directly.
			if (getInstance().googleApiClient != null) {
				getInstance().googleApiClient.connect();
			}
		}
	}

	/**
	 * A later start connects again, and onConnected registers for updates anew.
	 */
	public static void stopLocationUpdates() {
		if (getInstance().googleApiClient != null) {
			getInstance().googleApiClient.disconnect();
		}
	}

	public static void fetchLocationSettingsState() {
		if(getInstance().googleApiClient == null) {
			return;
		}
		// Asynchronous: the result comes back to onResult, which stores it and sends it to Unity.
		LocationServices.SettingsApi
				.checkLocationSettings(getInstance().googleApiClient, getInstance().locationSettingsRequest)
				.setResultCallback(getInstance());
	}

	public static void showLocationSettingsDialog() {
		if (getInstance().latestLocationSettingsResult == null) {
			return;
		}
		try {
			// Uses the status from the last fetch; request code 100 identifies the result
			// delivered to the activity's onActivityResult.
			getInstance().latestLocationSettingsResult.getStatus().startResolutionForResult(getActivity(), LOCATION_SETTINGS_DIALOG_NUMBER);
		} catch (IntentSender.SendIntentException e) {
			Log.w("plugin", "show dialog error : " + e);
		}
	}

	private void checkPermission() {
		if(googleApiClient == null) {
			return;
		}

		// With the permission the client connects. Without it the system prompt is shown, and
		// nothing connects in this call.
		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			googleApiClient.connect();
		} else {
			requestLocationPermission();
		}
	}

	/**
	 * Asked on every start without the permission, the first ask included. The client stays
	 * disconnected until start is called again after a grant.
	 */
	private void requestLocationPermission() {
		ActivityCompat.requestPermissions(
				getActivity(),
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				REQUEST_PERMISSION_CODE
		);
	}

	@NonNull
	private static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	@NonNull
	private static Context getApplicationContext() {
		return UnityPlayer.currentActivity.getApplicationContext();
	}

	@NonNull
	private LocationRequest getLocationRequest() {
		// Reads intervalMilliseconds at call time, so onConnected uses the interval from the
		// latest start.
		return LocationRequest.create()
				.setInterval(intervalMilliseconds)
				.setFastestInterval(FAST_INTERVAL_MILLISECONDS)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		try {
			// Fixes are delivered to onLocationChanged on the main thread. A SecurityException,
			// thrown without location permission, is only logged.
			fusedLocationProviderApi.requestLocationUpdates(
					googleApiClient,
					getLocationRequest(),
					this,
					Looper.getMainLooper()
			);
		} catch (SecurityException e) {
			Log.w("plugin", "fused location provider api connection failed");
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}

	@Override
	public void onLocationChanged(@Nullable Location location) {
		// Null fixes are dropped, and each other fix goes to Unity with its mock flag.
		if (location != null) {
			MessageSender.sendOnLocationChange(location);
		}
	}

	@Override
	public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
		latestLocationSettingsResult = locationSettingsResult;
		MessageSender.sendOnLocationSettingsStateFetched(locationSettingsResult);
	}

	private void showGooglePlayServicesSettingsAlert() {
		AlertDialog alert = new AlertDialog.Builder(getActivity())
				.setMessage("GooglePlay開発者サービスのバージョンが古いか、インストールされていないため、位置情報機能が利用できません")
				.setPositiveButton("ストアを開く", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						transitionGooglePlayServicePage();
					}
				})
				.setNegativeButton("アプリを終了する", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				})
				.create();
		// Outside touches don't dismiss the dialog, so the user must pick a button or press back.
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	private void transitionGooglePlayServicePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, GOOGLE_PLAY_SERVICES_MARKET_URI);
		getActivity().startActivity(intent);
	}
}
