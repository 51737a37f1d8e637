/*
 * Shows the scrollable content of an ObjectBox's ScrollBox in a panel, with a horizontal bar at
 * the bottom, a vertical bar on the right and a null-layout inner View in the centre. doLayout
 * lays out the ScrollBox for the View's size and sets the range of both bars from the resulting
 * scrollable extent. Moving either bar copies both bar values into the ScrollBox as the scroll
 * position, moves the View's Movable children and repaints. The View paints the content shifted by
 * those offsets and sends its events through DocView first.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * a panel with scroll bars that scrolls the content of the
 * scroll box of its object box.
 */
class Scroller extends JPanel implements AdjustmentListener, ObjectPainter, Movable
{

    private DocView docView;
    private ObjectBox box;
    private JScrollBar horizontalBar;
    private JScrollBar verticalBar;
    /**
     * Centre panel that paints the scrolled content and holds child components.
     */
    private View viewPanel;

    /**
     * The bars and the View are added before the listeners are registered, so each bar already has
     * a parent when an adjustment event can first arrive.
     */
    Scroller(DocView docView)
    {
        this.docView = docView;
        setLayout(new BorderLayout());
        horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
        verticalBar = new JScrollBar(JScrollBar.VERTICAL);
        viewPanel = new View(this, docView);
        add(horizontalBar, BorderLayout.SOUTH);
        add(verticalBar, BorderLayout.EAST);
        add(viewPanel, BorderLayout.CENTER);
        horizontalBar.addAdjustmentListener(this);
        verticalBar.addAdjustmentListener(this);
        setOpaque(false);
    }

    /**
     * Returns the inner View. Movable children added to it are repositioned by syncChildren on
     * every layout and every scroll.
     */
    Container getView()
    {
        return viewPanel;
    }

    /**
     * Detaches the scroller from its parent. It does nothing when the scroller is not attached.
     */
    public void dispose()
    {
        Container parent = getParent();
        if (parent != null)
            parent.remove(this);
    }

    public boolean getFocusTraversalKeysEnabled()
    {
        return false;
    }

    public boolean isFocusable()
    {
        return true;
    }

    public boolean isFocusTraversable()
    {
        return false;
    }

    /**
     * super.doLayout runs first so that BorderLayout has already sized the View before its size is
     * read. For example, a 200x100 View with 500x300 of scrollable content gives the horizontal
     * bar setValues(0, 200, 0, 500), so its value can reach 300. Each layout puts both bar values
     * back at 0.
     */
    public void doLayout()
    {
        super.doLayout();
        ScrollBox scrollBox = getScrollBox();
        if (scrollBox != null)
        {
            Dimension size = viewPanel.getSize();
            scrollBox.layoutScrollable(size.width, size.height);
            int scrollWidth = scrollBox.getScrollableWidth();
            int scrollHeight = scrollBox.getScrollableHeight();
            horizontalBar.setValues(0, size.width, 0, scrollWidth);
            verticalBar.setValues(0, size.height, 0, scrollHeight);
        }
    }

    /**
     * Both bars share this handler, and both current values are pushed on either change. Children
     * are synced before the repaint, so the repaint shows them at their new positions.
     */
    public void adjustmentValueChanged(AdjustmentEvent event)
    {
        ScrollBox scrollBox = getScrollBox();
        if (scrollBox != null)
        {
            scrollBox.setScrollPosition(getScrollX(), getScrollY());
        }
        viewPanel.syncChildren();
        viewPanel.repaint();
    }

    /**
     * Returns null when no box is set or the box has no ScrollBox. Callers then skip all scrolling
     * work.
     */
    ScrollBox getScrollBox()
    {
        ObjectBox objectBox = getBox();
        if (objectBox != null)
            return objectBox.getScrollBox();
        else
            return null;
    }

    /**
     * The bar value is the horizontal scroll offset in pixels. syncChildren and paintComponent
     * subtract it from absolute positions.
     */
    int getScrollX()
    {
        return horizontalBar.getValue();
    }

    int getScrollY()
    {
        return verticalBar.getValue();
    }

    /**
     * Besides storing the box, this tells DocView about the pairing of the box and this component.
     */
    public void setBox(ObjectBox box)
    {
        this.box = box;
        docView.checkAwtTree(box, this);
    }

    public ObjectBox getBox()
    {
        return box;
    }

    public int getPrefWidth()
    {
        return (getPreferredSize().width);
    }

    public int getPrefHeight()
    {
        return (getPreferredSize().height);
    }

    public void setPainterSize(int width, int height)
    {
        setSize(width, height);
    }

    /**
     * Intentionally empty: the content is drawn by the View's paintComponent through normal Swing
     * painting.
     */
    public void draw(Graphics graphics)
    {
    }

    /**
     * Places the scroller at the position it is given, which is relative to its parent, and shows
     * or hides it.
     */
    public void syncDom(int x, int y, boolean visible)
    {
        setLocation(x, y);
        setVisible(visible);
    }

    public void onElementAttrChange(DElement e, DAttr att)
    {
    }

    public void setBorderVisible(boolean borderIsVisible)
    {
    }

    public void setFontHints(CSSAttribs css)
    {
    }


    /**
     * Excludes the horizontal bar. For example, a height of 120 with a 16-pixel bar gives 104. A
     * null bar counts as 0.
     */
    public int getClientHeight()
    {
        int heightHsb = (horizontalBar == null) ? 0 : horizontalBar.getHeight();
        return (getHeight() - heightHsb);
    }

    public int getClientWidth()
    {
        int widthVsb = (verticalBar == null) ? 0 : verticalBar.getWidth();
        return (getWidth() - widthVsb);
    }

    //==================================================================
    // View
    //==================================================================

    private static class View extends JPanel
    {

        private Scroller scroller;
        private DocView docView;

        View(Scroller scroller, DocView docView)
        {
            this.scroller = scroller;
            this.docView = docView;
            setLayout(null);
            // Enabling these masks makes processEvent receive focus, key and mouse events even
            // when no listener is registered.
            enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
                    | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            setOpaque(false);
        }

        public void doLayout()
        {
            super.doLayout();
            syncChildren();
        }

        /**
         * Holds the tree lock so the child list cannot change during the loop. Each child is
         * placed at its box's absolute position minus the scroll offset. For example, a box at
         * (50, 300) with a vertical scroll of 200 ends up at (50, 100).
         */
        void syncChildren()
        {
            synchronized (getTreeLock())
            {
                int childrenCount = getComponentCount();
                for (int i = 0; i < childrenCount; i++)
                {
                    Component child = getComponent(i);
                    if (child instanceof Movable)
                    {
                        Movable movable = (Movable) child;
                        ObjectBox box = movable.getBox();
                        if (box != null)
                        {
                            Point point = new Point(0, 0);
                            box.findAbsolutePosition(point);
                            movable.syncDom(point.x - scroller.getScrollX(), point.y - scroller.getScrollY(),
                                    box.checkIfVisible());
                        }
                    }
                }
            }
        }

        /**
         * paints the scrollable content shifted by the scroll position.
         */
        public void paintComponent(Graphics graphics)
        {
            ScrollBox scrollBox = scroller.getScrollBox();
            if (scrollBox != null)
            {
                int scrollX = scroller.getScrollX();
                int scrollY = scroller.getScrollY();
                // The translation is undone after painting so that later painting with the same
                // Graphics is not offset.
                graphics.translate(-scrollX, -scrollY);
                scrollBox.paintScrollable(graphics);
                graphics.translate(scrollX, scrollY);
            }
        }

        protected void processEvent(AWTEvent event)
        {
            // Default handling runs only when DocView lets the event through.
            if (docView.onComponentEvent(this, event))
            {
                super.processEvent(event);
            }
        }

    }

}
