package ice.util.memory;

/**
 * Judges the free heap from Runtime's figures, so that large buffers and documents are refused
 * instead of ending in an OutOfMemoryError.
 */
public class MemoryManager
{
    /** The largest array the VM can allocate. */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private static final MemoryManager instance = new MemoryManager();

    protected MemoryManager() { }

    public static MemoryManager getInstance()
    {
        return instance;
    }

    /** Heap that can still be had: the maximum heap less what is in use. */
    protected long getAvailableMemory()
    {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    /** True when less than a twentieth of the maximum heap is left. */
    public boolean isLowMemory()
    {
        return getAvailableMemory() < Runtime.getRuntime().maxMemory() / 20;
    }

    /** True if size bytes can be allocated and still leave the low-memory reserve. */
    public boolean canAllocate(int size)
    {
        if (size < 0 || size > MAX_ARRAY_SIZE) return false;
        return getAvailableMemory() - size >= Runtime.getRuntime().maxMemory() / 20;
    }
}
