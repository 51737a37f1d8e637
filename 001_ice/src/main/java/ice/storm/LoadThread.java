package ice.storm;

import ice.util.alg.IThread;

/**
 * Runs one asynchronous load of a viewport. Code on the thread asks isStopRequested to end the
 * load early.
 */
class LoadThread extends IThread {
    private final Viewport viewport;
    /**
     * volatile because it is set from another thread and read on the load thread.
     */
    private volatile boolean stopRequested;
    LoadSession loadSession;

    private LoadThread(Viewport viewport) {
        super("Storm load " + viewport.getName());
        this.viewport = viewport;
        // A daemon thread, so a load in progress doesn't keep the JVM running.
        setDaemon(true);
    }

    static LoadThread create(Viewport viewport) {
        return new LoadThread(viewport);
    }

    void shouldStop() {
        stopRequested = true;
    }

    boolean isStopRequested() {
        return stopRequested;
    }

    public void run() {
        viewport.runAsynchronousLoad(loadSession);
    }
}
