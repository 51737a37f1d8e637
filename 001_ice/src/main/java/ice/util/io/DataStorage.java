package ice.util.io;

/** Named byte arrays kept by the host across sessions, for example the SSL random seed. */
public interface DataStorage
{
    /** Returns the data stored under the name, or null. */
    byte[] get(String name) throws java.io.IOException;

    /**
     * Stores the data under the name, for get to return in later sessions.
     */
    void set(String name, byte[] data) throws java.io.IOException;
}
