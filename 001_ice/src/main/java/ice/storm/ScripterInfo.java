package ice.storm;

import java.net.URL;

/**
 * A scripter registration, as read from the "storm" registry.
 */
public class ScripterInfo {
    public String name;
    public String version;
    public String author;
    public String description;
    public String className;
    /** The lower-case language names the scripter is found by. */
    public String[] aliases;
    public URL[] codeBaseURLs;
    /**
     * Registrations start enabled. setEnabled only sets this flag and loads nothing.
     */
    public boolean enabled = true;
    /** True once the scripter class has loaded. */
    public boolean loaded;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
