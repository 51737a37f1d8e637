/*
 * Builds the script-visible navigator object: browser identity strings, language, cookie support,
 * plugin and MIME lists, and a few callable methods. nameIndex maps each name to a signed index:
 * positive for readable slots served by getValue, negative for methods run by callMethod, and zero
 * for names left to DynamicObject. slotIndex can zero out the engine-specific names. The plugin
 * and MIME lists are built lazily on first read by buildLists and then shared by all later reads.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.PilotInfo;
import ice.storm.StormBase;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.alg.HashArray;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

final class NavigatorObj extends DynamicObject {

    NavigatorObj(StormBase base) {
        this.base = base;
        // The property is read once here; "true" in any letter case hides __ice_test,
        // __ice_version and __ice_debug for the object's lifetime.
        String hideProps = readProperty("ice.scripters.hideIceProperties", null);
        if ("true".equalsIgnoreCase(hideProps)) {
            hideIceProperties = true;
        }
    }


    /*-----------------------------------------------------------------------
    // 						private methods
    -----------------------------------------------------------------------*/

    private void buildLists() {
        // Wraps each PilotInfo the factory reports in a PluginObj, in enumeration order. It then
        // gathers every plugin's filtered MimeTypeObj entries into one table keyed by the type
        // string.
        Vector v = new Vector();
        for (Enumeration e = base.getPilotFactory().getAllPilotInfos(); e.hasMoreElements();) {
            PilotInfo pi = (PilotInfo) e.nextElement();
            v.addElement(new PluginObj(pi));
        }
        PluginObj[] plugins = new PluginObj[v.size()];
        v.copyInto(plugins);
        HashArray types = new HashArray(Defs.NO_SYNCHRONIZATION);
        for (int i = 0; i != plugins.length; i++) {
            PluginObj plugin = plugins[i];
            for (int j = 0; j != plugin.types.length; j++) {
                MimeTypeObj mime = plugin.types[j];
                types.put(mime.type, mime);
            }
        }
        // The MIME array is sized from the table, so it holds one entry per distinct key rather
        // than one per plugin type.
        MimeTypeObj[] mimeTypes = new MimeTypeObj[types.size()];
        types.getValues(mimeTypes, 0);
        PluginList pl = new PluginList(this, plugins);
        MimeTypeList ml = new MimeTypeList(this, mimeTypes, types);
        // Both lists are built outside the lock. Only the first thread to get here publishes them,
        // and it sets both together; a thread that loses the race drops its copies. The volatile
        // fields let getPlugins and getMimeTypes see the published lists without locking.
        synchronized (this) {
            if (this.plugins == null) {
                this.plugins = pl;
                this.mimeTypes = ml;
            }
        }
    }


    private String readProperty(final String name, final String defaultValue) {
        return (String) SecurityKit.doPrivileged(
                new BoxedCode() {
                    public Object run() { return Defs.sysProperty(name, defaultValue); }
                }
        );
    }


    /**
     * Each identity getter runs one Emulation lookup inside SecurityKit.doPrivileged and casts the
     * result to String, so a non-String result would throw ClassCastException.
     */
    private String getAppCodeName() {
        return (String) SecurityKit.doPrivileged(
                new BoxedCode() {
                    public Object run() { return Emulation.getEmulatedAppCodeName(); }
                }
        );
    }


    private String getAppName() {
        return (String) SecurityKit.doPrivileged(
                new BoxedCode() {
                    public Object run() { return Emulation.getEmulatedAppName(); }
                }
        );
    }


    private String getAppVersion() {
        return (String) SecurityKit.doPrivileged(
                new BoxedCode() {
                    public Object run() { return Emulation.getEmulatedAppVersion(); }
                }
        );
    }


    private boolean isCookieEnabled() {
        return true;
    }


    /**
     * Locale.toString joins language and country with an underscore, so a default locale of
     * English in the United States gives "en_US", not a hyphenated tag.
     */
    private String getLanguage() {
        return Locale.getDefault().toString();
    }


    private String getPlatform() {
        return (String) SecurityKit.doPrivileged(
                new BoxedCode() {
                    public Object run() { return Emulation.getEmulatedPlatform(); }
                }
        );
    }


    public String getUserAgent() {
        return (String) SecurityKit.doPrivileged(
                new BoxedCode() {
                    public Object run() { return Emulation.getEmulatedUserAgent(); }
                }
        );
    }


    private String getAppMinorVersion() {
        return "0";
    }


    private String getBrowserLanguage() {
        return getLanguage();
    }


    /**
     * A null field triggers buildLists, which fills plugins and mimeTypes together, so whichever
     * getter runs first also builds the other list.
     */
    private Object getPlugins() {
        if (plugins == null) {
            buildLists();
        }
        return plugins;
    }


    private MimeTypeList getMimeTypes() {
        if (mimeTypes == null) {
            buildLists();
        }
        return mimeTypes;
    }


    private Object getIceTest() {
        return null;
    }


    private String getIceVersion() {
        return "v6_1_2";
    }


    /**
     * Negative indexes name methods, so reading such a name returns a callable wrapper instead of
     * a value. With hideIceProperties set, the hidden names reach the base class as ordinary
     * slots.
     */
    public Object getDynamicValue(String slotName, DynEnv dynEnv) {
        Object value;
        int slotIndex = slotIndex(slotName, hideIceProperties);
        if (slotIndex < 0) {
            return dynEnv.wrapMethod(this, slotName);
        } else if (slotIndex > 0) {
            value = getValue(slotIndex, dynEnv);
        } else {
            value = super.getDynamicValue(slotName, dynEnv);
        }
        return value;
    }


    /**
     * Known readable slots go to setValue, which accepts the value and discards it.
     */
    public int setDynamicValue(String slotName, Object value, DynEnv dynEnv) {
        int result;
        int slotIndex = slotIndex(slotName, hideIceProperties);
        if (slotIndex < 0) {
            result = SETD_OK;
        } else if (slotIndex > 0) {
            result = setValue(slotIndex, value, dynEnv);
        } else {
            result = super.setDynamicValue(slotName, value, dynEnv);
        }
        return result;
    }


    /**
     * Only negative indexes run here; a readable slot name called as a function goes to the base
     * class.
     */
    public Object execDynamicMethod(String slotName, Object[] args, DynEnv dynEnv) {
        Object value;
        int methodIndex = slotIndex(slotName, hideIceProperties);
        if (methodIndex < 0) {
            // methods carry negative indexes
            value = callMethod(-methodIndex, args, dynEnv);
        } else {
            value = super.execDynamicMethod(slotName, args, dynEnv);
        }
        return value;
    }


    /**
     * language, userLanguage and browserLanguage all resolve to the default locale string, and
     * cookieEnabled is wrapped as a script boolean. An index with no case returns null.
     */
    private Object getValue(int slotIndex, DynEnv dynEnv) {
        Object value = null;
        switch (slotIndex) {
            case 1:
                value = getAppCodeName();
                break;
            case 2:
                value = getAppName();
                break;
            case 3:
                value = getAppVersion();
                break;
            case 4:
                value = getAppMinorVersion();
                break;
            case 5:
                value = getBrowserLanguage();
                break;
            case 6:
                value = dynEnv.wrapBoolean(isCookieEnabled());
                break;
            case 7:
                value = getLanguage();
                break;
            case 12:
                value = getLanguage();
                break;
            case 8:
                value = getMimeTypes();
                break;
            case 9:
                value = getPlatform();
                break;
            case 10:
                value = getPlugins();
                break;
            case 13:
                value = getIceTest();
                break;
            case 14:
                value = getIceVersion();
                break;
            case 11:
                value = getUserAgent();
                break;
        }
        return value;
    }


    private int setValue(int slotIndex, Object value, DynEnv dynEnv) {
        return SETD_OK;
    }


    /**
     * Receives the negated index. javaEnabled (-1) arrives as 1 and returns true, and preference
     * (-2) arrives as 2 and goes to onNotImplemented. taintEnabled (-3) arrives as 3 and returns
     * false. __ice_debug (-4) arrives as 4 and forwards its arguments to WindowObj.script_debug;
     * that case and any unmatched index return the void wrapper.
     */
    private Object callMethod(int methodIndex, Object[] args, DynEnv dynEnv) {
        switch (methodIndex) {
            case 1:
                return dynEnv.wrapBoolean(true);
            case 2:
                return dynEnv.onNotImplemented();
            case 3:
                return dynEnv.wrapBoolean(false);
            case 4:
                WindowObj.script_debug(args, dynEnv);
                break;
        }
        return dynEnv.wrapVoid();
    }


    /**
     * Example: with hiding on, "__ice_version" maps to 14 in nameIndex and comes back as 0, while
     * "__ice_debug" maps to -4 and also becomes 0.
     */
    private static int slotIndex(String slotName, boolean hideIceProperties) {
        int result = nameIndex(slotName);
        if (result != 0 && hideIceProperties
                && (result == 13 || result == 14 || result == -4)) {
            result = 0;
        }
        return result;
    }


    /**
     * Dispatches first on length, then on the first character, to a single candidate name, and
     * confirms it with an identity test before equals. Every case length is at least 7, so
     * charAt(0) stays in range, and a null name throws from length(). Example: "userAgent" has
     * length 9 and starts with 'u', so the candidate is "userAgent" and the result is 11.
     * "userAgenT" reaches the same candidate, fails equals and returns 0.
     */
    private static int nameIndex(String slotName) {
        int result = 0;
        int length = slotName.length();
        String slot = null;
        switch (length) {
            case 7:
                switch (slotName.charAt(0)) {
                    case 'a':
                        slot = "appName";
                        result = 2;
                        break;
                    case 'p':
                        slot = "plugins";
                        result = 10;
                        break;
                }
                break;
            case 8:
                switch (slotName.charAt(0)) {
                    case 'l':
                        slot = "language";
                        result = 7;
                        break;
                    case 'p':
                        slot = "platform";
                        result = 9;
                        break;
                }
                break;
            case 9:
                switch (slotName.charAt(0)) {
                    case 'm':
                        slot = "mimeTypes";
                        result = 8;
                        break;
                    case 'u':
                        slot = "userAgent";
                        result = 11;
                        break;
                }
                break;
            case 10:
                switch (slotName.charAt(0)) {
                    case 'a':
                        slot = "appVersion";
                        result = 3;
                        break;
                    case '_':
                        slot = "__ice_test";
                        result = 13;
                        break;
                    case 'p':
                        slot = "preference";
                        result = -2;
                        break;
                }
                break;
            case 11:
                switch (slotName.charAt(0)) {
                    case 'a':
                        slot = "appCodeName";
                        result = 1;
                        break;
                    case '_':
                        slot = "__ice_debug";
                        result = -4;
                        break;
                    case 'j':
                        slot = "javaEnabled";
                        result = -1;
                        break;
                }
                break;
            case 12:
                switch (slotName.charAt(0)) {
                    case 't':
                        slot = "taintEnabled";
                        result = -3;
                        break;
                    case 'u':
                        slot = "userLanguage";
                        result = 12;
                        break;
                }
                break;
            case 13:
                switch (slotName.charAt(0)) {
                    case '_':
                        slot = "__ice_version";
                        result = 14;
                        break;
                    case 'c':
                        slot = "cookieEnabled";
                        result = 6;
                        break;
                }
                break;
            case 15:
                switch (slotName.charAt(0)) {
                    case 'a':
                        slot = "appMinorVersion";
                        result = 4;
                        break;
                    case 'b':
                        slot = "browserLanguage";
                        result = 5;
                        break;
                }
                break;
        }
        if (slot == null || (slot != slotName && !slot.equals(slotName))) {
            result = 0;
        }
        return result;
    }


    private StormBase base;
    /**
     * Both fields stay null until the first read of plugins or mimeTypes; buildLists never
     * replaces them once they are set.
     */
    private volatile PluginList plugins;
    private volatile MimeTypeList mimeTypes;
    /**
     * Set only by the constructor.
     */
    private boolean hideIceProperties = false;

}
