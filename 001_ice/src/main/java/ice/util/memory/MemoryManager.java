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
        // Example: 256 MB maximum, 128 MB total, 32 MB free gives 96 MB used and 160 MB available.
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    /**
     * True if size bytes can be had and still leave a twentieth of the maximum heap. Garbage
     * counts as used until it is collected, so the heap is collected once before saying no.
     */
    private boolean hasRoomFor(long size)
    {
        // With a 256 MB maximum heap the reserve is about 12.8 MB.
        long reserve = Runtime.getRuntime().maxMemory() / 20;
        if (getAvailableMemory() - size >= reserve) return true;
        // A full collection may take a while; it only runs when the first check fails.
        Runtime.getRuntime().gc();
        return getAvailableMemory() - size >= reserve;
    }

    /** True when less than a twentieth of the maximum heap is left. */
    public boolean isLowMemory()
    {
        return !hasRoomFor(0);
    }

    /** True if size bytes can be allocated and still leave the low-memory reserve. */
    public boolean canAllocate(int size)
    {
        // Negative sizes and sizes above the array limit are refused without looking at the heap.
        if (size < 0 || size > MAX_ARRAY_SIZE) return false;
        return hasRoomFor(size);
    }
}
