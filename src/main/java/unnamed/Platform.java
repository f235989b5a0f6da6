/*
 * Device checks computed once, when the class loads, from the running SDK level. They are static
 * fields that are not final, so code can reassign them.
 */
package unnamed;

import android.os.Build;

/**
 * Facts about the device that the screens adapt to.
 */
public class Platform {
	public static int sdkVersion = Build.VERSION.SDK_INT;

	// Flash modes came with Android 2.0 (SDK 5)
	public static boolean noFlash = sdkVersion < Build.VERSION_CODES.ECLAIR;

	// The cloud apps (Evernote, Box) need Android 2.1 (SDK 7)
	public static boolean cloudAppsSupported = sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1;

	// Before Android 1.5 (SDK 3) no system camera takes an output file
	public static boolean customCameraOnly = sdkVersion < Build.VERSION_CODES.CUPCAKE;
}
