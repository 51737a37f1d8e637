/*
 * Connects AWT layout to a Viewport. Each time the container is laid out, its whole current size
 * is passed to the viewport, which places its contents itself. Size queries always report a fixed
 * 100 by 100.
 */
package ice.storm;

import ice.debug.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class ViewportLayoutManager implements LayoutManager {
    private Viewport viewport;


    public ViewportLayoutManager(Viewport viewport) {
        this.viewport = viewport;
    }


    public void addLayoutComponent(String name, Component comp) {
    }


    public void removeLayoutComponent(Component comp) {
    }


    public Dimension preferredLayoutSize(Container target) {
        return new Dimension(100, 100);
    }


    public Dimension minimumLayoutSize(Container target) {
        return new Dimension(100, 100);
    }


    public void layoutContainer(Container target) {
        // The tree lock stops the component hierarchy from changing during layout. A
        // RuntimeException is swallowed and is logged only when Debug.ex is set.
        synchronized (target.getTreeLock()) {
            try {
                Dimension size = target.getSize();
                viewport.viewportLayout(0, 0, size.width, size.height);
            } catch (RuntimeException ex) {
                if (Debug.ex) {
                    Debug.ex(ex);
                }
            }
        }
    }
}
