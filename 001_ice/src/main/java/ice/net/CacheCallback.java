package ice.net;

/**
 * The connection a cached response is looked up and replayed for.
 *
 * @see CacheManager#getCachedContent
 */
public interface CacheCallback {

    /**
     * Lets the cache read a header of the request it replays a response for.
     */
    public String getRequestProperty(String fieldName);

    /**
     * Takes one "name: value" header line of the cached response.
     */
    public boolean parseHeaderLine(String line);
}
