/*
 * Drives the plug-in end to end under Robolectric, playing both Unity and the device. startUnity
 * builds the activity that UnityPlayer.currentActivity points at and clears the recorded messages.
 * feedFix advances the main looper and pushes a GPS fix through the shadow LocationManager. run
 * chains a settings fetch, the settings dialog, a start, fixes, a stop and a signature lookup. The
 * other test classes reuse both helpers, which share static UnityPlayer state, so startUnity must
 * come first because feedFix reads currentActivity.
 */
package jp.welnovex.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import jp.welnovex.lib.locationmanager.LocationManagerWrapper;
import jp.welnovex.lib.package_signature_plugin.PackageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Unity's part and the device's, under Robolectric: `mvn -q test -Dtest=UnityHostExample`. What Unity
 * receives is printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/** Unity's activity, with the Play services app installed or not, as the first thing Unity does. */
	public static Activity startUnity(boolean playServicesInstalled) {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// messages is static and outlives each test, so clearing it here keeps message counts and
		// last-message checks limited to the current test.
		UnityPlayer.messages.clear();
		// The shadowed GoogleApiAvailability reports SUCCESS only when a package with this name is
		// found and SERVICE_MISSING otherwise, so this flag picks between the connected path and
		// the missing-services alert.
		if (playServicesInstalled) {
			PackageInfo playServices = new PackageInfo();
			playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
			shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(playServices);
		}
		return UnityPlayer.currentActivity;
	}

	/** A GPS fix 5 s after the last one, as the device's LocationManager gives it. */
	public static void feedFix(double latitude, double longitude, boolean mock) {
		// Moves the main looper's clock ahead 5 s and runs any work posted up to then, so each fix
		// carries a later elapsed-realtime stamp than the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The wall-clock time set here becomes the time field of the JSON sent to Unity.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		fix.setMock(mock);
		shadowOf(UnityPlayer.currentActivity.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Idling delivers the listener callback queued on the main looper, so the resulting
		// UnitySendMessage is recorded before feedFix returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() {
		Activity activity = startUnity(true);
		// With fine location granted up front, the start below registers updates instead of asking
		// for the permission.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Gives the package a signing certificate, so the signature lookup at the end has bytes to
		// hash.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[]{new Signature("example signing certificate".getBytes())};
		LocationManager locationManager = activity.getSystemService(LocationManager.class);
		// With GPS off, the settings check answers RESOLUTION_REQUIRED with a PendingIntent for
		// the location source settings screen, which the dialog call needs.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		LocationManagerWrapper.fetchLocationSettingsState();
		// The fetch completes only after the connection's onConnected runs on the main looper. The
		// dialog call does nothing without a completed fetch.
		shadowOf(Looper.getMainLooper()).idle();
		LocationManagerWrapper.showLocationSettingsDialog();
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		System.out.println("Started for result: " + shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent()
				+ " request code " + request.requestCode);

		// GPS goes back on before starting, since fixes are fed through the GPS provider.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationManagerWrapper.startLocationUpdates("5");
		feedFix(35.681236, 139.767125, false);
		feedFix(35.658581, 139.745433, true);
		LocationManagerWrapper.stopLocationUpdates();
		// This fix comes after the stop, so it produces no message.
		feedFix(35.710063, 139.8107, false);

		System.out.println("Package signature: " + PackageUtil.getPackageSignature(activity));
	}
}
