package playservices;

import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zaag;
import com.google.android.gms.internal.location.zzbk;
import com.google.android.gms.internal.location.zzq;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play services app on the device, which is not available here: Robolectric
 * shadows (listed in robolectric.properties) over the real client library, answering where the client
 * would ask that app. Every answer comes from the device's state: its installed packages and Android's
 * own LocationManager.
 */
public class PlayServicesShadows {

	private static LocationManager locationManager() {
		return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
	}

	/** Play services is available when its package is installed on the device. */
	@Implements(GoogleApiAvailability.class)
	public static class ShadowGoogleApiAvailability {

		@Implementation
		protected int isGooglePlayServicesAvailable(Context context) {
			try {
				context.getPackageManager().getPackageInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0);
				return ConnectionResult.SUCCESS;
			} catch (PackageManager.NameNotFoundException e) {
				return ConnectionResult.SERVICE_MISSING;
			}
		}
	}

	/** Builds a {@link Connection} to the device's Play services app with the callbacks given. */
	@Implements(GoogleApiClient.Builder.class)
	public static class ShadowBuilder {

		@RealObject
		private GoogleApiClient.Builder builder;
		private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

		@Implementation
		protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
			callbacks.add(callback);
			return builder;
		}

		@Implementation
		protected GoogleApiClient build() {
			return new Connection(callbacks);
		}
	}

	/** Connects on the main looper; disconnecting ends the location updates requested through it. */
	static class Connection extends zaag {

		private final List<GoogleApiClient.ConnectionCallbacks> callbacks;
		private final List<android.location.LocationListener> listeners = new ArrayList<>();

		Connection(List<GoogleApiClient.ConnectionCallbacks> callbacks) {
			super("not available from the Play services stand-in");
			this.callbacks = callbacks;
		}

		@Override
		public void connect() {
			new Handler(Looper.getMainLooper()).post(() -> {
				for (GoogleApiClient.ConnectionCallbacks callback : callbacks) {
					callback.onConnected(null);
				}
			});
		}

		@Override
		public void disconnect() {
			for (android.location.LocationListener listener : listeners) {
				locationManager().removeUpdates(listener);
			}
			listeners.clear();
		}
	}

	/** Fused location: GPS fixes from the LocationManager at the request's interval. */
	@Implements(zzq.class)
	public static class ShadowFusedLocationApi {

		@Implementation
		protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
			android.location.LocationListener forward = listener::onLocationChanged;
			locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, forward, looper);
			((Connection) client).listeners.add(forward);
			return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
		}
	}

	/** Location settings: the device's providers; GPS off needs the location settings screen. */
	@Implements(zzbk.class)
	public static class ShadowSettingsApi {

		@Implementation
		protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
			Context context = RuntimeEnvironment.getApplication();
			LocationManager manager = locationManager();
			List<String> providers = manager.getAllProviders();
			boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean blePresent = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			LocationSettingsStates states = new LocationSettingsStates(
					gps,
					manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
					blePresent && context.getSystemService(BluetoothManager.class).getAdapter().isEnabled(),
					providers.contains(LocationManager.GPS_PROVIDER),
					providers.contains(LocationManager.NETWORK_PROVIDER),
					blePresent);
			Status status = gps ? Status.RESULT_SUCCESS : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "GPS is off",
					PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE));
			return PendingResults.immediatePendingResult(new LocationSettingsResult(status, states));
		}
	}
}
