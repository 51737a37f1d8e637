package ice.net;

/**
 * A store of cached responses, keyed by URL, that a CacheManager fills and reads.
 *
 * @see CacheManager#addCache
 */
public interface Cache {

    public String getName();

    /**
     * The manager set here is the one that delete tells of a removal when notifyManager is true.
     */
    public void setManager(CacheManager manager);

    public long getMaxSize();

    public boolean has(String url);

    public CachedObject get(String url);

    public void submit(CachedObject object);

    /**
     * With notifyManager, the manager is told of the removal.
     */
    public void delete(String url, boolean notifyManager);

    public void clear();

    public void clearExpired();
}
