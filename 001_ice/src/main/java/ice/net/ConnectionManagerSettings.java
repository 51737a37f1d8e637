/*
 * Holds the six connection settings a ConnectionManager copies when it is constructed. Each
 * instance starts from process-wide defaults read from ice.net.* system properties through Defs,
 * falling back to 4 connections, 15 for the persistent timeout, 4096 for the read buffer, 0 for
 * soTimeout and true for both flags. Static setDefault* methods validate with ConnectionManager's
 * checks and write those properties, so they affect instances that initialize or reset afterwards.
 * The package-private lock and counter serve ConnectionManager's static instance counting.
 */
package ice.net;

import ice.util.Defs;
import ice.util.Settings;

import java.io.Serializable;

public class ConnectionManagerSettings implements Serializable, Settings {

    private int maxPersistentConnections;

    private int persistentConnectionTimeout;

    private boolean persistentConnectionsEnabled;

    private boolean nagleEnabled;

    private int readBufferSize;

    private int soTimeout;

    /**
     * Monitor for instancesInUse; ConnectionManager.allocateInstance waits on it and freeInstance
     * updates the count under it.
     */
    Object instancesLock = new Object[0];

    /**
     * Count kept by ConnectionManager on its static default settings object; it is not part of
     * equals or toString.
     */
    int instancesInUse = 0;

    public ConnectionManagerSettings() {
        initDefaults();
    }

    public static boolean areDefaultPersistentConnectionsEnabled() {
        return Defs.sysPropertyBoolean("ice.net.persistentConnectionsEnabled", true);
    }

    public boolean arePersistentConnectionsEnabled() {
        return persistentConnectionsEnabled;
    }

    /**
     * Compares the six settings only, ignoring the lock and counter, so two instances built from
     * the same defaults are equal.
     */
    public boolean equals(Object obj) {
        return (obj instanceof ConnectionManagerSettings) &&
                (((ConnectionManagerSettings) obj).maxPersistentConnections == maxPersistentConnections) &&
                (((ConnectionManagerSettings) obj).nagleEnabled == nagleEnabled) &&
                (((ConnectionManagerSettings) obj).persistentConnectionsEnabled == persistentConnectionsEnabled) &&
                (((ConnectionManagerSettings) obj).persistentConnectionTimeout == persistentConnectionTimeout) &&
                (((ConnectionManagerSettings) obj).readBufferSize == readBufferSize) &&
                (((ConnectionManagerSettings) obj).soTimeout == soTimeout);
    }

    public static int getDefaultMaxPersistentConnections() {
        // A value of -1 stored through setDefaultMaxPersistentConnections lifts the per-pool cap
        // for managers that read it later.
        return ice.util.Defs.sysPropertyInt("ice.net.maxPersistentConnections", 4);
    }

    public static int getDefaultPersistentConnectionTimeout() {
        return ice.util.Defs.sysPropertyInt("ice.net.persistentConnectionTimeout", 15);
    }

    public static int getDefaultReadBufferSize() {
        return ice.util.Defs.sysPropertyInt("ice.net.readBufferSize", 4096);
    }

    public static int getDefaultSoTimeout() {
        // The default 0, once applied to a socket, means reads have no timeout.
        return ice.util.Defs.sysPropertyInt("ice.net.soTimeout", 0);
    }

    public int getMaxPersistentConnections() {
        return maxPersistentConnections;
    }

    public int getPersistentConnectionTimeout() {
        return persistentConnectionTimeout;
    }

    public int getReadBufferSize() {
        return readBufferSize;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public static boolean isDefaultNagleEnabled() {
        return Defs.sysPropertyBoolean("ice.net.nagleEnabled", true);
    }

    public boolean isNagleEnabled() {
        return nagleEnabled;
    }

    /**
     * Rereads the properties, so defaults written after construction take effect; after
     * setDefaultReadBufferSize(8192), for example, getReadBufferSize returns 8192.
     */
    public void resetToDefault() {
        initDefaults();
    }

    public static void setDefaultMaxPersistentConnections(int maxPersistentConnections)
            throws IllegalArgumentException {
        ConnectionManager.checkMaxPersistentConnections(maxPersistentConnections);
        // Validated first, so a rejected value leaves the property unchanged.
        ice.util.Defs.setSystemProperty("ice.net.maxPersistentConnections", Integer.toString(maxPersistentConnections));
    }

    public static void setDefaultNagleEnabled(boolean nagleEnabled) {
        // Stored as the text "true" or "false" and read back by isDefaultNagleEnabled.
        ice.util.Defs.setSystemProperty("ice.net.nagleEnabled", (new Boolean(nagleEnabled)).toString());
    }

    public static void setDefaultPersistentConnectionsEnabled(boolean persistentConnectionsEnabled) {
        ice.util.Defs.setSystemProperty("ice.net.persistentConnectionsEnabled", (new Boolean(persistentConnectionsEnabled)).toString());
    }

    public static void setDefaultPersistentConnectionTimeout(int persistentConnectionTimeout)
            throws IllegalArgumentException {
        ConnectionManager.checkPersistentConnectionTimeout(persistentConnectionTimeout);
        ice.util.Defs.setSystemProperty("ice.net.persistentConnectionTimeout", Integer.toString(persistentConnectionTimeout));
    }

    public static void setDefaultReadBufferSize(int readBufferSize)
            throws IllegalArgumentException {
        ConnectionManager.checkReadBufferSize(readBufferSize);
        ice.util.Defs.setSystemProperty("ice.net.readBufferSize", Integer.toString(readBufferSize));
    }

    public static void setDefaultSoTimeout(int soTimeout)
            throws IllegalArgumentException {
        ConnectionManager.checkSoTimeout(soTimeout);
        ice.util.Defs.setSystemProperty("ice.net.soTimeout", Integer.toString(soTimeout));
    }

    public void setMaxPersistentConnections(int maxPersistentConnections)
            throws IllegalArgumentException {
        ConnectionManager.checkMaxPersistentConnections(maxPersistentConnections);
        this.maxPersistentConnections = maxPersistentConnections;
    }

    public void setNagleEnabled(boolean nagleEnabled) {
        this.nagleEnabled = nagleEnabled;
    }

    public void setPersistentConnectionsEnabled(boolean persistentConnectionsEnabled) {
        this.persistentConnectionsEnabled = persistentConnectionsEnabled;
    }

    public void setPersistentConnectionTimeout(int persistentConnectionTimeout)
            throws IllegalArgumentException {
        ConnectionManager.checkPersistentConnectionTimeout(persistentConnectionTimeout);
        this.persistentConnectionTimeout = persistentConnectionTimeout;
    }

    public void setReadBufferSize(int readBufferSize)
            throws IllegalArgumentException {
        ConnectionManager.checkReadBufferSize(readBufferSize);
        this.readBufferSize = readBufferSize;
    }

    public void setSoTimeout(int soTimeout)
            throws IllegalArgumentException {
        ConnectionManager.checkSoTimeout(soTimeout);
        this.soTimeout = soTimeout;
    }

    public String toString() {
        return "ConnectionManagerSettings [maxPersistentConnections: " + maxPersistentConnections + ", " +
                "nagleEnabled: " + nagleEnabled + ", " +
                "persistentConnectionsEnabled: " + persistentConnectionsEnabled + ", " +
                "persistentConnectionTimeout: " + persistentConnectionTimeout + ", " +
                "readBufferSize: " + readBufferSize + ", " +
                "soTimeout: " + soTimeout + "]";
    }

    /**
     * Fields are assigned directly, bypassing the checking setters, so a property value outside
     * the setters' ranges is taken as it is.
     */
    private void initDefaults() {
        maxPersistentConnections = getDefaultMaxPersistentConnections();
        nagleEnabled = isDefaultNagleEnabled();
        persistentConnectionsEnabled = areDefaultPersistentConnectionsEnabled();
        persistentConnectionTimeout = getDefaultPersistentConnectionTimeout();
        readBufferSize = getDefaultReadBufferSize();
        soTimeout = getDefaultSoTimeout();
    }

}
