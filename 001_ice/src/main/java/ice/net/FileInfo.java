package ice.net;

import java.io.Serializable;

/**
 * A FileCache dictionary entry: the URL of a cached response and the times that decide its
 * freshness and its eviction order.
 */
class FileInfo implements Serializable {

    String url;

    long ageValue;

    long dateValue;

    long expiresValue;

    long lastModifiedValue;

    long maxAgeValue;

    long requestTime;

    long responseTime;

    /**
     * The time of the last use, which orders eviction; the other times decide freshness.
     */
    long lastAccessed;

    FileInfo() {
    }
}
