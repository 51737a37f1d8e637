package ice.util;

/** A group of settings that can be put back to its defaults. */
public interface Settings
{
    /**
     * Puts every setting of the group back to its default value.
     */
    void resetToDefault();
}
