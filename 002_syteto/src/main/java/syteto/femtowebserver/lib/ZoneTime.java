package syteto.femtowebserver.lib;

/**
 * The web server's own time zone, used for its log and its Date header fields.
 * Formatting is done by syteto.utils.ZoneTime with this zone id.
 */
public class ZoneTime {

	/**
	 * The zone starts as the one of syteto.utils.ZoneTime when the class is loaded.
	 */
	private static String defaultTimeZone = syteto.utils.ZoneTime.getDefaultTimeZone();

	private ZoneTime() {
	}

	/**
	 * Set the web server's time zone (an id of syteto.utils.ZoneTime.timeZoneArray, any case).
	 */
	public static synchronized void setDefaultTimeZone(String defaultTimeZone) {
		// The id is stored upper-case, so "utc" and "UTC" give the same id; a null argument throws
		// NullPointerException.
		ZoneTime.defaultTimeZone = defaultTimeZone.toUpperCase();
	}

	/**
	 * Get the web server's time zone id.
	 */
	public static String getDefaultTimeZone() {
		return (defaultTimeZone);
	}
}
