/*
 * Checks the path when Play services is not installed: startUnity(false) leaves its package
 * absent, so availability reports SERVICE_MISSING, and a settings fetch shows an alert instead of
 * connecting. The alert cannot be closed by touching outside it. Its positive button starts a
 * store view for the services package, and its negative button finishes Unity's activity.
 */
package jp.welnovex.lib.locationmanager;

import static jp.welnovex.lib.UnityHostExample.startUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesMissingTest {

	@Test
	public void alertOpensTheStoreOrQuitsTheApp() {
		Activity activity = startUnity(false);
		LocationManagerWrapper.fetchLocationSettingsState();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertFalse(shadowOf(alert).isCancelableOnTouchOutside());

		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs anything the click handler posted, so the started intent can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.google.android.gms&hl=ja", store.getDataString());

		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
