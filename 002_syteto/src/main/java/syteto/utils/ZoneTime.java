package syteto.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class contains useful methods to convert the GMT time into time of a selected time zone.
 * The timezone values are converted to an short ASCII value, thus managing the creation
 * of files by this timestamping - it is recommended to use the method dateToFileString()
 * without parameter, thus creating a date string without spaces and in the default TZ.
 */
public class ZoneTime {

	/**
	 * Used by every overload without a zone argument, and replaced via setDefaultTimeZone.
	 */
	private static String defaultTimeZone = "ECT"; 

	/**
	 * Private, so the class is used only through its static members.
	 */
	private ZoneTime() {
	}


	/**
	 * Indexed by Calendar.MONTH, which runs from 0 (January) to 11.
	 */
	public static final String[] MONTH_STRING = { "January", "February", "March", "April", "May", "June", "July",
											"August", "September", "October", "November", "December" };

	public static final String[] MONTH_SHORT_STRING = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
											"Aug", "Sep", "Oct", "Nov", "Dec" };

	public static final String[] MONTH_SHORT_STRING_UPPERCASE = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL",
											"AUG", "SEP", "OCT", "NOV", "DEC" };

	/**
	 * Each row is {display text, zone id}. Column 1 is searched by timeZoneToFullString. The ids
	 * are also passed to TimeZone.getTimeZone, which falls back to GMT for an id it does not know.
	 */
	public static final String[][] timeZoneArray = {
		{ "(GMT -11:00) Midway-Islands, Samoa",                  	"MIT"},
		{ "(GMT -10:00) Hawaii",                                 	"HST"},
		{ "(GMT -9:00)  Alaska",                                 	"AST"},
		{ "(GMT -8:00)  Pacific Time (US and Canada), Tijuana", 	"PST"},
		{ "(GMT -7:00)  Mountain Time (US and Canada)",         	"MST"},
		{ "(GMT -7:00)  Arizona",                               	"PNT"},
		{ "(GMT -6:00)  Central Time (US and Canada)",          	"CST"},
		{ "(GMT -5:00)  Eastern Time", 								"EST"}, // EST, EDT
		{ "(GMT -5:00)  Bogota, Lima, Quito, Indiana", 				"IET"},
		{ "(GMT -4:00)  Atlantic", 									"PRT"},
		{ "(GMT -3:30)  Newfoundland", 								"CNT"},
		{ "(GMT -3:00)  Brasil", 									"BET"},
		{ "(GMT -1:00)  Azores, Cape Verde Islands", 				"CAT"},
		{ "(GMT)        GMT, Casablanca, Monrovia",                 "GMT"},
		{ "(GMT)        Dublin, Edinburg, Lissabon, London",        "WET"},
		{ "(GMT +1:00)  Berlin, Bern, Paris, Madrid, Rom, Wien", 	"ECT"},
		{ "(GMT +2:00)  Athen, Istambul, Helsinki", 				"EET"},
		{ "(GMT +3:00)  Bagdad, Kuwait, Riad", 						"EAT"},
		{ "(GMT +3:30)  Teheran", 									"MET"},
		{ "(GMT +4:00)  Abu Dhabi, Tiflis", 						"NET"},
		{ "(GMT +5:00)  Islamabad, Karachi", 						"PLT"},
		{ "(GMT +5:30)  New-Dehlhi, Bombay, Calcutta", 				"IST"},
		{ "(GMT +6:00)  Dakka, Colombo", 							"BST"},
		{ "(GMT +7:00)  Bangkok, Hanoi, Jakarta", 					"VST"},
		{ "(GMT +8:00)  Peking, Hongkong", 							"CTT"},
		{ "(GMT +9:00)  Osaka, Sapporor, Tokio", 					"JST"},
		{ "(GMT +9:30)  Darwin", 									"ACT"},
		{ "(GMT +10:00) Canberra, Melbourne, Sydney", 				"AET"},
		{ "(GMT +11:00) Salomon-Islands", 							"SST"},
		{ "(GMT +12:00) Auckland, Wellington", 						"NST"}
	};

	/**
	 * Set the default timezone value to be used if nothing is defined
	 * @param defaultTimeZone the time zone identifyer described above
	 */
	public static synchronized void setDefaultTimeZone(String defaultTimeZone) {
		// Upper-cased so "ect" matches the ids above. A null argument throws NullPointerException.
		ZoneTime.defaultTimeZone = defaultTimeZone.toUpperCase();
	}

	/**
	 * Get the default timezone value used
	 * @return the timezone id string
	 */
	public static String getDefaultTimeZone() {
		return defaultTimeZone;
	}

	/**
	 * Get a timezone object for the id and deals with the "WET" timezone - it is mapped onto
	 * the ECT timezone with a raw offset of 0.
	 * @param tzId the tz-id.
	 * @return the TimeZone object for the id (or the ECT zone with offset 0 for "WET")
	 */
	public static TimeZone getTimeZone(String tzId) {
		// Case-sensitive match, so "wet" does not take this branch. Only the raw offset is set to
		// 0; the daylight-saving rules stay those of ECT.
		if(tzId.compareTo("WET") == 0) {
			TimeZone tz = TimeZone.getTimeZone("ECT");
			tz.setRawOffset(0);
			return tz;
		}
		if(tzId.compareTo("CAT") == 0) {
			return TimeZone.getTimeZone("Atlantic/Azores");
		}
		if(tzId.compareTo("MET") == 0) {
			return TimeZone.getTimeZone("Asia/Tehran");
		}
		return TimeZone.getTimeZone(tzId);
	}

	/**
	 * Get a full descriptive time zone identifyer as string
	 * @param id the zone identifyer in exactly 3 chars, e.g. "EST"
	 * @return the pretty string for the timezone
	 */
	public static String timeZoneToFullString(String id) {
		// Exact, case-sensitive lookup. An unknown id returns the marker text, so a returned value
		// is never null.
		for(int i = 0; i < timeZoneArray.length; i++) {
			if(id.compareTo(timeZoneArray[i][1]) == 0) {
				return timeZoneArray[i][0];
			}
		}
		return "*** --- invalid time zone \"" + id + "\" --- ***";
	}
	
	/**
	 * Get the current date (GMT compatible).
	 * @return current date
	 */
	public static Date currentDate() {
		// A Date holds an instant independent of any zone, so the GMT calendar does not change the
		// value: the result is the current time.
		return new GregorianCalendar(getTimeZone("GMT")).getTime();
	}

	/**
	 * Get a calender object for the required timezone.
	 * @param date fur calendar used to calculate the day/month/hour values
	 * @param tzId the time zone id to be used
	 * @return the calendar object
	 */
	public static GregorianCalendar getGregorianCalendar(Date date,String tzId) {
		// A null date or zone returns null, and the formatters below pass that null on.
		if(date == null || tzId == null) {
			return null;
		}
		GregorianCalendar gcal = new GregorianCalendar(getTimeZone(tzId));
		gcal.setTime(date);
		return gcal;
	}

	/**
	 * Pad a value in range 0..9 with a leading zero to two digits
	 * @param i the value
	 * @return the padded value
	 */
	private static String fillZeroXX(int i) {
		// 7 gives "07" and 23 gives "23". Negatives are not padded: -1 gives "-1".
		if(i >= 0 && i < 10) {
			return "0" + i;
		} else {
			return Integer.toString(i);
		}
	}

	/**
	 * Pad a value in range 0..99 with leading zeros to three digits
	 * @param i the value
	 * @return the padded value
	 */
	private static String fillZeroXXX(int i) {
		// 5 gives "005", 42 gives "042" and 234 stays "234".
		if(i >= 0 && i < 100) {
			if(i < 10) {
				return "00" + i;
			} else {
				return "0" + i;
			}
		} else {
			return Integer.toString(i);
		}
	}


	/**
	 * Pad a value with leading zeros to at least four characters
	 * @param i the value
	 * @return the padded value
	 */
	private static String fillZeroXXXX(int i) {
		// Pads to at least four characters: 999 gives "0999" and 12345 stays "12345".
		// Calendar.YEAR is positive in both eras, so the formatters pass no sign here.
		StringBuffer c = new StringBuffer(4);
		c.append(i);
		while(c.length() < 4) {
			c.insert(0,"0");
		}
		return c.toString();
	}


	/**
	 * Get date string for the current time in the default time zone with milliseconds.
	 * 
	 * @return dd MMM yyyy hh:mm:ss.nnn Format date
	 */
	public static String dateToShortString() {
		// This overload always includes milliseconds.
		return dateToShortString(defaultTimeZone, true);
	}

	/**
	 * Get date string for the current time in the default time zone.
	 * 
	 * @param useMillis if thousend milliseconds should be added to the timestamp (or not)
	 * @return dd MMM yyyy hh:mm:ss[.nnn] Format date
	 */
	public static String dateToShortString(boolean useMillis) {
		return dateToShortString(defaultTimeZone, useMillis);
	}

	/**
	 * Get date string for the current time in set time zone.
	 * @param tzId timezone of the client
	 * @param useMillis if thousend milliseconds should be added to the timestamp
	 * @return dd MMM yyyy hh:mm:ss[.nnn] in optional time zone
	 */
	public static String dateToShortString(String tzId, boolean useMillis) {
		return dateToShortString(currentDate(), tzId, useMillis);
	}
	/**
	 * Get date string for the given date in the default time zone.
	 * 
	 * @param d date used to convert to string
	 * @param useMillis if thousend milliseconds should be added to the timestamp
	 * @return dd MMM yyyy hh:mm:ss[.nnn] Format date
	 */
	public static String dateToShortString(Date d, boolean useMillis) {
		return dateToShortString(d,defaultTimeZone,useMillis);
	}

	/**
	 * Get date string in set time zone including the MMM string for
	 * the month and the seconds by default.
	 * @param d date to be converted using the given time zone
	 * @param tzId timezone of the client
	 * @param useMillis if thousend milliseconds should be added to the timestamp
	 * @return dd MMM yyyy hh:mm:ss[.nnn] in optional time zone
	 */
	public static String dateToShortString(Date d, String tzId, boolean useMillis) {
		return dateToShortString(d,tzId,true,useMillis);
	}

	/**
	 * Get date string in set time zone. The resulting string has the
	 * format
	 * 
	 * dd MMM yyyy hh:mm:ss.nnn
	 * 
	 * e.g. 22 May 1999 14:52:46.234
	 * 
	 * @param d date to be converted using the given time zone
	 * @param tzId timezone of the client
	 * @param useSeconds if the string should include the seconds or not
	 * @param useMillis if thousand milliseconds should be added to the timestamp
	 * @return dd MMM yyyy hh:mm:ss.nnn in time zone of client, or null if date or time zone is null
	 */
	public static String dateToShortString(Date d, String tzId, boolean useSeconds, boolean useMillis) {
		GregorianCalendar gcal = getGregorianCalendar(d,tzId);
		if(gcal == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(20);
		// For 22 May 1999 14:52:46.234 the full result is "22 May 1999 14:52:46.234". With seconds
		// off and milliseconds on it is "22 May 1999 14:52.234".
		buffer.append(fillZeroXX(gcal.get(Calendar.DAY_OF_MONTH)));
		buffer.append(" ");
		buffer.append(MONTH_SHORT_STRING[gcal.get(Calendar.MONTH)]);
		buffer.append(" ");
		buffer.append(fillZeroXXXX(gcal.get(Calendar.YEAR)));
		buffer.append(" ");
		// HOUR_OF_DAY is 0..23, so the output uses a 24-hour clock.
		buffer.append(fillZeroXX(gcal.get(Calendar.HOUR_OF_DAY)));
		buffer.append(":");
		buffer.append(fillZeroXX(gcal.get(Calendar.MINUTE)));
		if(useSeconds) {
			buffer.append(":");
			buffer.append(fillZeroXX(gcal.get(Calendar.SECOND)));
		}
		if(useMillis) {
			buffer.append(".");
			buffer.append(fillZeroXXX(gcal.get(Calendar.MILLISECOND)));
		}
		return buffer.toString();
	}


	/**
	 * Get date string for the current time in the default time zone including the MMM string for
	 * the month.
	 * @return ddMMMyy_hhmmss-nnn in default time zone
	 */
	public static String dateToFileString() {
		return dateToFileString(defaultTimeZone,true,true);
	}

	/**
	 * Get date string for the current time in the default time zone including the MMM string for
	 * the month.
	 * @param useSeconds if the seconds should be added to the timestamp
	 * @param useMillis if the milliseconds should be added to the timestamp
	 * @return ddMMMyy_hhmm[ss][-nnn] in default time zone
	 */
	public static String dateToFileString(boolean useSeconds,boolean useMillis) {
		return dateToFileString(defaultTimeZone,useSeconds,useMillis);
	}

	/**
	 * Get date string for the current time with time zone in the follwing format
	 * <p>
	 * ddMMMyy_hhmm[ss][-nnn]
	 * <p>
	 * e.g. 01Jun02_1512
	 * 
	 * @param tzId the TZ ID used to convert the current time to days and hours
	 * @param useSeconds if the seconds should be added to the timestamp
	 * @param useMillis if the milliseconds should be added to the timestamp
	 * @return ddMMMyy_hhmm[ss][-nnn] in optional time zone
	 */
	public static String dateToFileString(String tzId,boolean useSeconds,boolean useMillis) {
		return dateToFileString(currentDate(),tzId,useSeconds,useMillis);
	}

	/**
	 * Get date string in the default time zone in the follwing format
	 * 
	 * ddMMMyy_hhmm[ss][-nnn]
	 * 
	 * e.g. 01Jun02_1512-345
	 * 
	 * @param d date used to calculate day, month, and hours
	 * @param useSeconds if the seconds should be added to the timestamp
	 * @param useMillis if the milliseconds should be added to the timestamp
	 * @return ddMMMyy_hhmm[ss][-nnn] in default time zone
	 */
	public static String dateToFileString(Date d,boolean useSeconds,boolean useMillis) {
		return dateToFileString(d,defaultTimeZone,useSeconds,useMillis);
	}


	/**
	 * Get date string with time zone in the follwing format:
	 * <p>
	 * ddMMMyy_hhmm[ss][-nnn]
	 * <p>
	 * e.g. 01Jun02_1512-345
	 * 
	 * @param d date used to calculate day, month, and hours
	 * @param tzId the TZ ID used to convert the current time to days and hours
	 * @param useSeconds if the seconds should be added to the timestamp
	 * @param useMillis if the milliseconds should be added to the timestamp
	 * @return ddMMMyy_hhmm[ss][-nnn] in optional time zone, or null if date or time zone is null
	 */
	public static String dateToFileString(Date d,String tzId,boolean useSeconds,boolean useMillis) {
		GregorianCalendar gcal = getGregorianCalendar(d,tzId);
		if(gcal == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(20);
		// The result has no spaces or colons, so it can be used in file names. For example, 1 Jun
		// 2002 15:12:07.345 gives "01Jun02_151207-345".
		buffer.append(fillZeroXX(gcal.get(Calendar.DAY_OF_MONTH)));
		buffer.append(MONTH_SHORT_STRING[gcal.get(Calendar.MONTH)]);
		// The year is given relative to 2000: 2002 gives "02" and 2024 gives "24". 1999 gives
		// "-1", and 2100 or later gives three digits.
		buffer.append(fillZeroXX(gcal.get(Calendar.YEAR)-2000));
		buffer.append("_");
		buffer.append(fillZeroXX(gcal.get(Calendar.HOUR_OF_DAY)));
		buffer.append(fillZeroXX(gcal.get(Calendar.MINUTE)));
		if(useSeconds) {
			buffer.append(fillZeroXX(gcal.get(Calendar.SECOND)));
		}
		if(useMillis) {
			buffer.append("-");
			buffer.append(fillZeroXXX(gcal.get(Calendar.MILLISECOND)));
		}
		return buffer.toString();
	}

}
