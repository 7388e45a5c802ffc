/*
 * Checks PackageUtil: getPackageSignature returns the lowercase hex SHA-256 digest of the signing
 * certificate set on the package, and convertByte2HexString writes exactly two hex digits per
 * byte.
 */
package jp.welnovex.lib.package_signature_plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilTest {

	@Test
	public void signatureIsTheSha256HexOfTheSigningCertificate() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Any bytes serve, because the expected value is computed from them rather than written
		// out.
		byte[] certificate = {0x30, (byte) 0x82, 0x01, 0x0a, (byte) 0xff};
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[]{new Signature(certificate)};
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate)),
				PackageUtil.getPackageSignature(app));
	}

	@Test
	public void hexKeepsLeadingZerosAndUnsignedBytes() {
		// 0 gives "00" and 0x0a gives "0a", so leading zeros stay. The signed values -1 and -128
		// give "ff" and "80", not negative numbers, for "000aff80" in all.
		assertEquals("000aff80", PackageUtil.convertByte2HexString(new byte[]{0, 0x0a, (byte) 0xff, (byte) 0x80}));
	}
}
