package ice.storm;

import java.net.URL;

/**
 * A pilot registration, as read from the "storm" registry.
 */
public class PilotInfo {
    public String name;
    public String version;
    public String author;
    public String description;
    public String className;
    /**
     * These are matched by isSupportedContentType without regard to case. A null array supports
     * nothing.
     */
    public String[] supportedContentTypes;
    public URL[] codeBaseURLs;
    /** The class loader for codeBaseURLs, made on first use. */
    public ClassLoader cl;
    /**
     * Registrations start out enabled.
     */
    public boolean enabled = true;
    /** True once the pilot class has loaded. */
    public boolean loaded;

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public String[] getSupportedContentTypes() {
        // Returns the array itself, so changes to it change this registration.
        return supportedContentTypes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Tells whether the type is one of the listed types, compared without regard to case.
     */
    public boolean isSupportedContentType(String contentType) {
        // A null list or a null type matches nothing.
        if (supportedContentTypes == null || contentType == null) {
            return false;
        }
        for (int i = 0; i < supportedContentTypes.length; i++) {
            // Only whole types match, since nothing is stripped. "text/html; charset=x" does not
            // match "text/html".
            if (supportedContentTypes[i].equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }
}
