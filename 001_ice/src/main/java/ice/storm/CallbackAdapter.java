/*
 * Gives ViewportCallback implementations empty defaults, so subclasses override only the calls
 * they need; createTopLevelContainer answers null. Also wraps an old StormCallback so it can serve
 * as a StormBase's viewport callback, and boxes the container request so it can run as privileged
 * code.
 */
package ice.storm;

import ice.util.security.BoxedCode;

import java.awt.Container;

/**
 * A ViewportCallback with empty methods; createTopLevelContainer gives no container.
 */
public abstract class CallbackAdapter implements ViewportCallback {

    public void init(StormBase base) {
    }

    public Container createTopLevelContainer(Viewport viewport) {
        return null;
    }

    public void disposeTopLevelContainer(Viewport viewport) {
    }

    public void processViewportMessage(Viewport viewport, String name, Object oldValue,
                                       Object newValue) {
    }

    /**
     * Returns code that asks the callback for the viewport's top-level container, for
     * SecurityKit.doPrivileged.
     */
    static BoxedCode box_createTopLevelContainer(final ViewportCallback callback,
                                                 final Viewport viewport) {
        // Captures callback and viewport so the call can run later, inside whatever executes the
        // BoxedCode.
        return new BoxedCode() {
            public Object run() {
                return callback.createTopLevelContainer(viewport);
            }
        };
    }

    /**
     * Hands the ViewportCallback calls on to an old StormCallback.
     */
    static final class OldCallbackWrap extends CallbackAdapter {
        final StormCallback oldCallback;

        OldCallbackWrap(StormCallback oldCallback) {
            this.oldCallback = oldCallback;
        }

        void registerWith(StormBase base) {
            // Installs this wrapper, not the old callback itself, as the base's viewport callback.
            base.setViewportCallback(this);
        }

        public void init(StormBase base) {
            oldCallback.init(base);
        }

        public Container createTopLevelContainer(Viewport viewport) {
            return oldCallback.createTopLevelContainer(viewport);
        }

        public void disposeTopLevelContainer(Viewport viewport) {
            oldCallback.disposeTopLevelContainer(viewport);
        }

        public void processViewportMessage(Viewport viewport, String name, Object oldValue,
                                           Object newValue) {
            // The old interface receives viewport messages through its message method, with the
            // same arguments.
            oldCallback.message(viewport, name, oldValue, newValue);
        }
    }
}
