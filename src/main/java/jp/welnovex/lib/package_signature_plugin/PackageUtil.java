/*
 * Computes the SHA-256 of the app's first signing certificate and returns it as lowercase hex, two
 * characters per byte.
 */
package jp.welnovex.lib.package_signature_plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageUtil {

	@Nullable
	public static String getPackageSignature(@NonNull Context context) {
		String signature = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			byte[] certificate = info.signatures[0].toByteArray();
			// Stays null when the package manager cannot find the app's own package.
			signature = produceSha256(certificate);
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return signature;
	}

	@NonNull
	public static String produceSha256(@NonNull byte[] source) {
		byte[] result;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
			md.reset();
			md.update(source);
			result = md.digest();
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is a required MessageDigest algorithm on Java platforms, so this case is
			// turned into an unchecked exception.
			throw new IllegalStateException(e);
		}
		return convertByte2HexString(result);
	}

	@NonNull
	public static String convertByte2HexString(@NonNull byte[] hash) {
		StringBuffer buf = new StringBuffer(hash.length * 2);
		for (int i = 0; i < hash.length; i++) {
			// Masking undoes sign extension: byte -1 becomes 255, giving "ff". Byte 10 is below 16
			// and gets a leading zero, giving "0a".
			int value = hash[i] & 0xff;
			if (value < 16) {
				buf.append("0");
			}
			buf.append(Integer.toHexString(value));
		}
		return buf.toString();
	}
}
