/*
 * Finds the license key file, reads its first line and runs a fixed chain of checks on it. The
 * chain stops at the first failure and records the matching KEY_ERR code in keyErr. The order is:
 * locate the file, parse it with Key, checksum, host binding, expiry date, product id, then the
 * version built into the code. validate runs the chain and caches the outcome in keyIsValid, which
 * isValid reports later. getKey and getKeyString expose whatever was read, even when a later check
 * failed, and progress messages go through log and are printed by dumpLog.
 */
package syteto.keymanager.common;

import syteto.utils.LogVector;
import syteto.utils.ZoneTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TestKey extends LogVector {

    private static final String FILE_SEP = System.getProperty("file.separator");

    public static final String KEY_FILE = "prxsniff.key";

    public static final int KEY_ERR_NO_VALID_KEY = 0;
    public static final int KEY_ERR_FILE_NOT_FOUND = 1;
    public static final int KEY_ERR_INVALID_KEY_FILE = 2;
    public static final int KEY_ERR_INVALID_KEY_FORMAT = 3;
    public static final int KEY_ERR_INVALID_IP_OR_HOSTNAME = 4;
    public static final int KEY_ERR_DATE_EXPIRED = 5;
    public static final int KEY_ERR_INVALID_PRODUCT = 6;
    public static final int KEY_ERR_INVALID_PRODUCT_VERSION = 7;
    public static final int KEY_ERR_EVALUATION_PERIOD_EXCEEDED = 8;

    private String keyString = null;

    private Key key = null;

    /**
     * Set only by validate; main calls readKeyFromFile directly and leaves it false.
     */
    private boolean keyIsValid = false;
    /**
     * Holds the code of the last failing check; a successful run does not reset it.
     */
    private int keyErr = KEY_ERR_NO_VALID_KEY;

    private boolean readKeyFromFile(boolean quiet) {
        // read String representation
        log("search license key file \"" + KEY_FILE + "\" ...");
        // Search order is the user home, the working directory, the parent of java.home, then the
        // system class path; the first existing file wins.
        String keyPathName = System.getProperty("user.home") + FILE_SEP
                + KEY_FILE;
        log("try " + keyPathName + " ...");
        File keyFile = new File(keyPathName);
        if (!keyFile.exists()) {
            String keyPathName1 = System.getProperty("user.dir") + FILE_SEP
                    + KEY_FILE;
            log("try " + keyPathName1 + " ...");
            keyFile = new File(keyPathName1);
            if (!keyFile.exists()) {
                keyFile = null;
            }
            if (keyFile == null) { // try java.home
                String javaHome = System.getProperty("java.home");
                if (javaHome != null) {
                    // The parent of java.home is searched, not java.home itself; a root directory
                    // with no parent skips this step.
                    File javaHomeFile = (new File(javaHome)).getParentFile();
                    if (javaHomeFile != null) {
                        String keyPathName2 = javaHomeFile.getPath() + FILE_SEP
                                + KEY_FILE;
                        log("try " + keyPathName2 + " ...");
                        keyFile = new File(keyPathName2);
                        if (!keyFile.exists()) {
                            keyFile = null;
                        }
                    }
                }
            }
            if (keyFile == null) { // try classpath
                log("try top directories of CLASSPATH --> " + KEY_FILE + " ...");
                ClassLoader classLoader = ClassLoader.getSystemClassLoader();
                URL url = classLoader.getResource(KEY_FILE);
                if (url == null) {
                    log("... key file \"" + KEY_FILE + "\" not found");
                    keyErr = KEY_ERR_FILE_NOT_FOUND;
                    return false;
                }

                // The resource URL escapes spaces and similar characters, so it is decoded before
                // being used as a file path.
                String keyPathName3 = URLDecoder.decode(url.getFile());
                log("try CLASSPATH file " + keyPathName3 + " ...");
                keyFile = new File(keyPathName3);
                if (!keyFile.exists()) {
                    log("... key file \"" + KEY_FILE + "\" not found");
                    keyErr = KEY_ERR_FILE_NOT_FOUND;
                    return false;
                }
            }
        }

        if (keyFile == null) {
            log("... key file \"" + KEY_FILE + "\" not found");
            keyErr = KEY_ERR_FILE_NOT_FOUND;
            return false;
        }
        log("... key file \"" + KEY_FILE + "\" found");

        try {
            BufferedReader reader = new BufferedReader(new FileReader(keyFile));
            // Only the first line is the key. An empty file yields null here, which makes the Key
            // constructor throw, and that is reported as an invalid format.
            keyString = reader.readLine();
            reader.close();
        } catch (Exception e) {
            log("" + e);
            keyErr = KEY_ERR_INVALID_KEY_FILE;
            return false;
        }
        log("license key = " + keyString);

        // try to create key
        try {
            // Any exception from decoding or from a too-short byte array maps to an invalid key
            // format.
            key = new Key(keyString);
        } catch (Exception e) {
            log("invalid license key format");
            keyErr = KEY_ERR_INVALID_KEY_FORMAT;
            return false;
        }

        if (!key.isFormalValid()) {
            log("invalid license key");
            keyErr = KEY_ERR_INVALID_KEY_FORMAT;
            return false;
        }

        // check IP or host name
        if (key.isBoundToHost()) {
            log("key bound to ip-address or host. check now ...");
            try {
                // The key passes if it matches either the address text or the host name. A failed
                // local host lookup counts as a host mismatch.
                InetAddress localHost = InetAddress.getLocalHost();
                String hostIp = localHost.getHostAddress();
                String hostName = localHost.getHostName();

                boolean validForHostIp = key.matchToHost(hostIp);
                boolean validForHostName = key.matchToHost(hostName);

                if (!validForHostIp && !validForHostName) {
                    log("license key not valid for ip-address \"" + hostIp
                            + "\" or host \"" + hostName + "\"");
                    keyErr = KEY_ERR_INVALID_IP_OR_HOSTNAME;
                    return false;
                }
            } catch (Exception e) {
                log("" + e);
                keyErr = KEY_ERR_INVALID_IP_OR_HOSTNAME;
                return false;
            }
            log("... key for ip-address or host ok");
        }

        // check expiration date
        if (!key.neverExpires()) {
            log("check key expiration date ...");
            int expYear = key.getExpYear();
            int expMonth = key.getExpMonth();
            int expDay = key.getExpDay();

            Date currentDate = ZoneTime.currentDate();
            String timeZone = ZoneTime.getDefaultTimeZone();
            GregorianCalendar gregorianCalendar = ZoneTime
                    .getGregorianCalendar(currentDate, timeZone);
            int currentYear = gregorianCalendar.get(Calendar.YEAR);
            int currentMonth = gregorianCalendar.get(Calendar.MONTH);
            int currentDay = gregorianCalendar.get(Calendar.DAY_OF_MONTH);

            // Compares year, then month, then day, so the key stays valid through its expiry day.
            // The stored month meets the zero-based Calendar.MONTH: a key with year offset 5,
            // month 5 and day 10 still passes on 10 June 2008 and fails on 11 June.
            if (currentYear > expYear) {
                log("license key date expired");
                keyErr = KEY_ERR_DATE_EXPIRED;
                return false;
            }
            if (expYear == currentYear && currentMonth > expMonth) {
                log("license key date expired");
                keyErr = KEY_ERR_DATE_EXPIRED;
                return false;
            }
            if (expYear == currentYear && expMonth == currentMonth
                    && currentDay > expDay) {
                log("license key date expired");
                keyErr = KEY_ERR_DATE_EXPIRED;
                return false;
            }
            // Any clock reading before 2006 also counts as expired, whatever the key date.
            if (currentYear < 2006) {
                log("license key date expired");
                keyErr = KEY_ERR_DATE_EXPIRED;
                return false;
            }
            log("... ok, key not expired");
        }

        int productId = key.getProductId();
        // Only product 1 is accepted; any other high nibble in the flags byte fails.
        switch (productId) {
        case (Key.PRODUCT_PROXY_SNIFFER): {
            break;
        }
        default: {
            log("license key not valid for product \"proyx sniffer\"");
            keyErr = KEY_ERR_INVALID_PRODUCT;
            return false;
        }
        }

        // check key for version
        log("check key for proxy sniffer version V4.1-C ...");
        int keyMajorVersion;
        int keyMinorVersion;
        try {
            // Major and minor are the single digits on either side of the first dot in the
            // built-in version string. The dot is at index 2, so major is 4 and minor is 1.
            int dotPos = "V4.1-C".indexOf(".");
            keyMajorVersion = Integer.valueOf(""
                    + "V4.1-C".charAt(dotPos - 1)).intValue();
            keyMinorVersion = Integer.valueOf(""
                    + "V4.1-C".charAt(dotPos + 1)).intValue();
        } catch (Exception e) {
            log("" + e);
            keyErr = KEY_ERR_INVALID_KEY_FORMAT;
            return false;
        }
        // The key must allow at least this version. maxVersion 0x40 (major 4, minor 0) fails on
        // the minor check, while 0x41 or 0x50 pass.
        if (keyMajorVersion > key.getMaxMajorVersion()) {
            log("license key not valid for proxy sniffer version "
                    + keyMajorVersion + ".*");
            keyErr = KEY_ERR_INVALID_PRODUCT_VERSION;
            return false;
        } else if (keyMajorVersion == key.getMaxMajorVersion()
                && keyMinorVersion > key.getMaxMinorVersion()) {
            log("license key not valid for proxy sniffer version "
                    + keyMajorVersion + "." + keyMinorVersion);
            keyErr = KEY_ERR_INVALID_PRODUCT_VERSION;
            return false;
        }
        log("... key for proxy sniffer version ok");

        return true;
    }

    /**
     * Runs the full chain and caches the result. With exitOnError, an invalid key prints the log
     * and ends the JVM with status -1 instead of returning.
     */
    public boolean validate(boolean exitOnError, boolean quiet) {
        keyIsValid = readKeyFromFile(quiet);
        if (!keyIsValid && exitOnError) {
            dumpLog(System.out);
            System.exit(-1);
        }
        return keyIsValid;
    }

    public boolean isValid() {
        return keyIsValid;
    }

    public int getKeyErr() {
        return keyErr;
    }

    public Key getKey() {
        return key;
    }

    public String getKeyString() {
        return keyString;
    }

    public static void main(String[] args) {
        TestKey tk = new TestKey();
        // Runs the checks directly and prints the log and the result, without updating keyIsValid.
        boolean valid = tk.readKeyFromFile(true);
        tk.dumpLog(System.out);
        System.out.println("result = " + valid);
    }
}
