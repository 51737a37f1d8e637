package syteto.proxysniffer;

import syteto.utils.ZoneTime;

import java.util.Vector;

/**
 * The log of the proxy and its agents on System.out, with time stamps of the default time zone.
 * It writes through the code of the web server's log, but not to its log stream.
 */
public class Stdout extends syteto.femtowebserver.lib.Stdout {

	/**
	 * Only static methods; no instances.
	 */
	private Stdout() {
	}

	public static void log(String line) {
		// Time stamps use ZoneTime's default time zone at the moment of each call.
		print(System.out, ZoneTime.getDefaultTimeZone(), line);
	}

	public static void log(Vector lines) {
		print(System.out, ZoneTime.getDefaultTimeZone(), lines);
	}

	public static void log(Exception e) {
		print(System.out, ZoneTime.getDefaultTimeZone(), e);
	}
}
