/*
 * Holds settings for one of two widget types, identified by a JVM version and a look-and-feel
 * class name, together with an enabled flag and x, y, width and height offsets. The first
 * constructor makes an enabled entry with offsets; the second records only the enabled flag and
 * leaves the offsets at zero. getKey joins the version and class name into one lookup string, and
 * toString prints the offsets only for enabled entries.
 */
package ice.pilots.html4.swing;

/**
 * Container class for LookAndFeel config info
 */

class LaFConfig {
    /**
     * Type codes understood by getTypeAsString; any other value maps to the unknown label.
     */
    public static final int CHECKBOX_TYPE    = 0;
    public static final int RADIOBUTTON_TYPE = 1;
    
    public int type;
    public String jvmVersion;
    public String lafClassname;
    public boolean enabled;
    public int xOffset;
    public int yOffset;
    public int widthOffset;
    public int heightOffset;
    
    /**
     * Maps a type code to its configuration name and returns a placeholder for codes it does not
     * know.
     */
    public static String 
    getTypeAsString(int type) {
        String typeString;
        switch(type) {
            case CHECKBOX_TYPE:
                typeString = "cbFocusIndConfig";
                break;
            case RADIOBUTTON_TYPE:
                typeString = "rbFocusIndConfig";
                break;
            default: 
                typeString = "!UNKNOWN!";
                break;
        }
        return typeString;
    }
    
    public LaFConfig(int type, String jvmVersion, String lafClassname,
      int xOffset, int yOffset, int widthOffset, int heightOffset) {
        this.type = type;
        this.jvmVersion = jvmVersion;
        this.lafClassname = lafClassname;
        this.enabled = true;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.widthOffset = widthOffset;
        this.heightOffset = heightOffset;
    }

    /**
     * Offsets keep their default of 0 with this constructor.
     */
    public LaFConfig(int type, String jvmVersion, String lafClassname, 
      boolean enabled) {
        this.type = type;
        this.enabled = enabled;
        this.jvmVersion = jvmVersion;
        this.lafClassname = lafClassname;
    }
    
    
    /**
     * The key is the JVM version directly followed by the class name with no separator; a null
     * part appears as the text null.
     */
    public String getKey() {
        return new StringBuffer().append(jvmVersion).append(lafClassname).toString();
    }
    
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("Type: ");
        buff.append(getTypeAsString(type));
        buff.append(", jvmVersion: ");
        buff.append(jvmVersion);
        buff.append(", lafClassname: ");
        buff.append(lafClassname);
        buff.append(", Enabled: ");
        buff.append(enabled);
        // Disabled entries stop before the offsets.
        if (!enabled) {
            return buff.toString();
        }
        buff.append(", xOffset: ");
        buff.append(xOffset);
        buff.append(", yOffset: ");
        buff.append(yOffset);
        buff.append(", widthOffset: ");
        buff.append(widthOffset);
        buff.append(", heightOffset: ");
        buff.append(heightOffset);
        return buff.toString();

    }
}
