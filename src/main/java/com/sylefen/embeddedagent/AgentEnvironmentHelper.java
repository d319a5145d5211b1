package com.sylefen.embeddedagent;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * What the agent reads of the device and the app.
 */
class AgentEnvironmentHelper {

	/**
	 * The package's versionName, or null.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * {latitude, longitude} of the newest last known location, or null when there is none or no
	 * permission.
	 */
	public static double[] getGPS(Context context) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location best = null;
			// Only enabled providers; a disabled provider's last fix is never considered.
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				// Newer by fix time; on a tie the earlier provider's location stays.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			return (best == null) ? null : new double[] { best.getLatitude(), best.getLongitude() };
		} catch (Exception e) {
			// A SecurityException from a missing location permission also ends here.
			return null;
		}
	}
}
