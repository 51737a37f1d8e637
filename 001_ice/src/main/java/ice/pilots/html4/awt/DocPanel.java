/*
 * An AWT panel that paints a document view through an offscreen image and turns mouse input into
 * scrolling and text selection. Scrolling happens in two steps. First, scroll stores the requested
 * offset in nsx/nsy, hides embedded child components and repaints. Then paint shifts the
 * still-valid pixels with copyArea when only one axis moved, paints the uncovered strip and
 * commits the offset to sx/sy. Children stay hidden until showChildren, run after layout or paint
 * once scrolling has paused, moves them to their boxes' positions. Dragging with the selection
 * button past an edge keeps scrolling through DelayedScroll tasks re-posted on the event thread.
 */
package ice.pilots.html4.awt;

import ice.debug.Debug;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ObjectBox;
import ice.util.Defs;
import ice.util.JavaVersion;
import ice.util.awt.AWTEventListenerCallback;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class DocPanel extends Panel implements AWTEventListenerCallback
{
    /**
     * Read by add, which treats text input components differently on Mac.
     */
    private final static boolean isMac = Defs.sysProperty("os.name").startsWith("Mac OS");

    private DocView docView;

    int sx = 0, sy = 0;     /** Current scroll position. */
    int nsx = 0, nsy = 0;   /** Requested scroll position. */

    private Image offscreen = null;
    boolean reflow_req = false;
    private boolean dragging = false;
    private boolean childrenHidden = false;
    /**
     * Step size for automatic scrolling while selecting outside the panel. The default 0 means the
     * panel scrolls by however far the pointer is past the edge.
     */
    private int vScrollDistance;
    private int hScrollDistance;
    /**
     * Minimum milliseconds between automatic scroll steps, and the base of the DelayedScroll delay
     * (scrollTimeout + 10).
     */
    private int scrollTimeout;
    /**
     * Y of the latest drag event. runDelayedScroll compares against it to tell whether the pointer
     * has moved.
     */
    private int lastMouseY;
    /**
     * Last pan-drag position. -1 means no pan drag is in progress, so the next drag event only
     * records a start point.
     */
    private int lastDragX = -1;
    private int lastDragY = -1;
    /**
     * Selection anchor in panel coordinates, shifted with each automatic scroll step. -1 means no
     * selection drag is active.
     */
    private int selectX = -1;
    private int selectY = -1;
    /**
     * Button codes for isButtonEvent: 0 matches button 1, 1 matches button 3, and a negative code
     * matches nothing.
     */
    private int selectButton = 0;
    private int scrollButton = 1;
    private boolean reclaimFocus = false;
    /**
     * Time of the last scroll step. showChildren does nothing until docView.repaintTimeout
     * milliseconds have passed since then.
     */
    private long lastScrollTime = 0;
    /**
     * Set by showChildren. paint clears it before painting, then re-syncs children itself if
     * nothing set it during paintDoc.
     */
    private boolean childrenSynced;

    /** AWTEventListener object */
    private Object eventListener;

    /**
     * Forces the next paint to repaint everything instead of reusing pixels with copyArea. paint
     * clears the flag at its end.
     */
    boolean preventOptimisedPaintOnce = false;

    DocPanel(final DocView docView) {
        this.docView = docView;

        // Enabling these masks makes processEvent receive mouse, key and focus events without any
        // registered listeners. The null layout leaves each child where the code places it.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
            | AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
        setLayout(null);

        vScrollDistance = Defs.sysPropertyInt("ice.pilots.html4.vScrollDistance", 0);
        hScrollDistance = Defs.sysPropertyInt("ice.pilots.html4.hScrollDistance", 0);
        scrollTimeout = Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout", 30);
        reclaimFocus = Defs.sysPropertyBoolean("ice.pilots.html4.awt.reclaimFocus");
        String text = Defs.sysProperty("ice.pilots.html4.selectButton");
        // With text selection disabled, the selection button is parsed from "none", whatever the
        // property says.
        if (!docView.enableTextSelection)
            text = "none";
        selectButton = ComponentFactory.parseButton(text, selectButton);
        scrollButton = ComponentFactory.parseButton(Defs.sysProperty("ice.pilots.html4.scrollButton"), scrollButton);

        // The reflective event listener is installed only on Java 1.4 or newer.
        if (JavaVersion.isV14orGreater()) {
            installEventListener();
        }
    }

    public boolean isFocusTraversable() {
        return true;
    }

    public Component add(final Component comp)
    {
        // New children start hidden, and showChildren reveals them once they are positioned. On
        // Mac with Java 1.2 or newer, text input components are added with input methods switched
        // off, then switched back on through reflection.
        comp.setVisible(false);
        if (isMac && JavaVersion.isV12orGreater()) {
            if (comp instanceof FormInputText || comp instanceof FormTextArea) {
                try {
                    final Method m = comp.getClass()
                        .getMethod("enableInputMethods", new Class[] {boolean.class});
                    final Object[] par = new Object[] {Boolean.TRUE};
                    m.invoke(comp, new Object[] {Boolean.FALSE});
                    super.add(comp);
                    m.invoke(comp, par);
                }
                catch (final Exception e) {
                    Debug.ex(e);
                }
            }
            else {
                super.add(comp);
            }
        }
        else {
            super.add(comp);
        }
        return comp;
    }

    public void removeNotify() {
        // Drops the offscreen image when the peer goes away; paint creates a new one when needed.
        if(offscreen != null) {
            offscreen.flush();
            offscreen = null;
        }
        super.removeNotify();
    }

    private void hideChildren() {
        synchronized(getTreeLock()) {
            // The flag makes repeated calls during one scroll do nothing until showChildren clears
            // it. An index error ends the pass without propagating.
            if(childrenHidden) {
                return;
            }
            childrenHidden = true;
            int len = getComponentCount();
            try {
                for(int i = 0; i < len; ++i) {
                    Component comp = getComponent(i);
                    if(comp.isVisible()) {
                        comp.setVisible(false);
                    }
                }
            } catch(ArrayIndexOutOfBoundsException ex) {
            }
        }
    }
    
    void showChildren()
    {
        // While scrolling continues (last step within repaintTimeout milliseconds), the children
        // stay hidden. doLayout and paint force past this check by resetting lastScrollTime or
        // childrenHidden.
        if (System.currentTimeMillis() - this.lastScrollTime < this.docView.repaintTimeout) {
            return;
        }
        synchronized (getTreeLock()) {
            if (!childrenHidden) {
                return;
            }
            childrenHidden = false;
            int len = getComponentCount();
            try {
                for (int i = 0; i < len; ++i) {
                    final Component comp = getComponent(i);
                    // Each Movable child is placed at its box's absolute document position minus
                    // the current scroll offset, along with the box's checkIfVisible result.
                    // Example: a box at (40, 900) with sy 600 is synced to (40, 300).
                    if (comp instanceof Movable) {
                        final Movable movable = (Movable)comp;
                        final ObjectBox box = movable.getBox();
                        if(box != null) {
                            final Point point = new Point(0, 0);
                            box.findAbsolutePosition(point);
                            movable.syncDom(point.x - sx, point.y - sy,
                                box.checkIfVisible());
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
        }
        // With reclaimFocus set, focus goes back through the view's focus manager, or to this
        // panel if that request fails.
        if (reclaimFocus) {
            if (!this.docView.getPilot().getView().getFocusManager().requestFocus()) {
                requestFocus();
            }
        }
        this.childrenSynced = true;
    }

    public void doLayout()
    {
        // Lays out the document for the panel size, fits both scrollbars to the document size,
        // then commits the requested scroll offset.
        if (this.docView.isPilotDisposed()) {
            return;
        }

        final Dimension size = getSize();
        final int pw = size.width;
        final int ph = size.height;

        /** Validate offscreen image. */
        if (this.offscreen != null) {
            final int iw = this.offscreen.getWidth(null);
            final int ih = this.offscreen.getHeight(null);
            // A size change invalidates the offscreen image; paint recreates it at the new size.
            if (iw != pw || ih != ph) {
                this.offscreen.flush();
                this.offscreen = null;
            }
        }

        // Layout failures are only logged, and the scrollbars are still fitted to whatever size
        // the view reports.
        try {
            this.docView.docLayout(pw, ph);
        }
        catch (Exception ex)
        {
            if (Debug.ex)
            {
                Debug.ex(ex);
            }
            if (Debug.trace)
                Debug.trace("Layout exception: " + ex);
        }

        final Scrollbar vbar = this.docView.vbar;
        final Scrollbar hbar = this.docView.hbar;
        boolean state_changed = false;
        if (vbar != null && isVisible()) {
            int vv = vbar.getValue();
            final int dh = this.docView.getDocHeight();
            // The visible extent is capped at the document height, and the value is clamped so
            // that value plus extent never exceeds it. Example: with dh 1000, ph 400 and value
            // 800, the value becomes 600 and both sy and nsy jump to 600. With ph 1200 the extent
            // is 1000 and the value is 0.
            int visible_height = ph;
            if (visible_height > dh) {
                visible_height = dh;
            }
            if (vv + visible_height > dh) {
                vv = dh - visible_height;
                this.nsy = this.sy = vv;
            }
            vbar.setValues(vv, visible_height, 0, dh);
            vbar.setBlockIncrement(visible_height);
            vbar.setUnitIncrement(20);
            int hv = hbar.getValue();
            final int dw = this.docView.getDocWidth();

            int visible_width = pw;
            if (visible_width > dw) {
                visible_width = dw;
            }
            if (hv + visible_width > dw) {
                hv = dw - visible_width;
                this.nsx = this.sx = hv;
            }
            hbar.setValues(hv, visible_width, 0, dw);
            hbar.setBlockIncrement(visible_width);
            hbar.setUnitIncrement(20);
            // A bar is shown whenever the document overflows, but hidden only while
            // validateTreeNesting is at most 1.
            if (dh <= visible_height) {
                if (vbar.isVisible()) {
                    if (this.docView.validateTreeNesting <= 1) {
                        vbar.setVisible(false);
                        state_changed = true;
                    }
                }
            }
            else if (!vbar.isVisible()) {
                vbar.setVisible(true);
                state_changed = true;
            }
            if (dw <= visible_width) {
                if (hbar.isVisible()) {
                    if (this.docView.validateTreeNesting <= 1) {
                        hbar.setVisible(false);
                        state_changed = true;
                    }
                }
            }
            else if (!hbar.isVisible()) {
                hbar.setVisible(true);
                state_changed = true;
            }
            // A visibility change alters the space left for this panel. So the pane is validated
            // again and this pass ends without post-layout or a child re-sync.
            if (state_changed) {
                this.docView.panePanel.validateTree();
                return;
            }
        }

        this.docView.docPostLayout();

        this.sx = this.nsx;
        this.sy = this.nsy;
        // Setting childrenHidden and clearing lastScrollTime lets showChildren pass both of its
        // early returns and reposition every child for the committed offset.
        this.childrenHidden = true;
        this.lastScrollTime = 0;
        showChildren();
    }

    void scroll(final int x, final int y)
    {
        // Hiding children keeps them from sitting at stale positions while the pixels move, and
        // paint performs the actual shift. The time stamp keeps showChildren waiting until
        // scrolling pauses, after which the view is notified.
        if (this.docView.canScroll(x, y)) {
            this.nsx = x; this.nsy = y;
            hideChildren();
            repaint();
            this.lastScrollTime = System.currentTimeMillis();
            this.docView.postShowChildren(this);
            this.docView.docScrollChanged(x, y);
        }
    }

    public void setBounds(final int x, final int y, int w, int h) {
        // Negative sizes are clamped to 0 and traced, rather than passed on to AWT.
        if((w < 0) || (h < 0)) {
            if(Debug.trace) {
                Debug.trace("Error: negative dimension: w=" + w + " h=" + h);
            }
            if(w < 0) {
                w = 0;
            }
            if(h < 0) {
                h = 0;
            }
        }
        super.setBounds(x, y, w, h);
    }
    
    public void update(final Graphics g)
    {
        // The default update clears the background first. Calling paint directly skips that, since
        // paint covers the clip from the offscreen image.
        paint(g);
    }

    public void paint(final Graphics g) {
        if (this.docView.isPilotDisposed()) {
            return;
        }
        if (!this.docView.doesAutoRepaint()) {
            return;
        }
        if (g == null) {
            return;
        }
        
        /** Clipping rectangle. */
        Rectangle clip = g.getClipBounds();

        final Dimension size = this.getSize();

        // A clip lying wholly outside the panel needs no work.
        if (clip != null) {
            if (clip.x >= size.width) {
                return;
            }
            if (clip.y >= size.height) {
                return;
            }
            if (clip.x + clip.width < 0) {
                return;
            }
            if (clip.y + clip.height < 0) {
                return;
            }
        }

        /** Create image for optimized rendering. */
        if(this.offscreen == null) {
            // The offscreen image is created lazily at panel size. While createImage fails,
            // nothing is painted.
            try {
                this.offscreen = createImage(size.width, size.height);
            } catch(Exception x) {
                /** The offscreen image can't be created yet; skip this paint. */
                return;
            }
        }

        final Graphics og = offscreen.getGraphics();

        // Without a graphics context for the image, the image is discarded so the next paint tries
        // a fresh one.
        if (og == null) {
            if (this.offscreen != null) {
                this.offscreen.flush();
            }
            this.offscreen = null;
            return;
        }

        if(!this.preventOptimisedPaintOnce
                /** Scrolling isn't optimised while the document contains fixed boxes. */
                && !(this.docView.docContainsFixedBoxes())
                && (this.nsy == this.sy ||
                this.nsx == this.sx)) {
            /** Only a full repaint is turned into a copy of the still visible area. */
            if(clip == null ||
               clip.width == size.width && 
               clip.height == size.height) {
                // Scrolling up by d = sy - nsy moves rows 0..h-d down by d, and only the top d
                // rows are repainted. Example: h 400, sy 300 and nsy 250 give d 50, so 350 rows
                // are copied to y 50 and the clip becomes 0..50. If d reaches h, nothing is copied
                // and the full clip stays.
                if(this.nsy < this.sy) {
                    if(this.sy - this.nsy < size.height) {
                        /**
                         * copyArea: Copies an area of the component by a distance
                         * specified by dx and dy.
                         */
                        g.copyArea(
                            0, 0, /** x, y, */
                            size.width, size.height - (this.sy - this.nsy), /** width, height */
                            0, this.sy - this.nsy /** dx, dy */
                        );
                        /** Only the uncovered top strip needs painting. */
                        g.setClip(
                            0, 0,
                            size.width, this.sy - this.nsy);
                    }
                }
                else if(this.nsy > this.sy) {
                    // Scrolling down by d moves rows d..h up by d, and only the bottom d rows are
                    // repainted.
                    if(this.nsy - this.sy < size.height) {
                        g.copyArea(
                            0, this.nsy - this.sy, /** x,  y from */
                            size.width, size.height - (this.nsy - this.sy), /** width, height */
                            0, this.sy - this.nsy /** dx, dy */
                        );
                        /** Only the uncovered bottom strip needs painting. */
                        g.setClip(
                            0, size.height - (this.nsy - this.sy),
                            size.width, this.nsy - this.sy);
                    }
                }
                else if(this.nsx < this.sx) {
                    // The horizontal cases mirror the vertical ones, uncovering the left or the
                    // right strip.
                    if(this.sx - this.nsx < size.width) {
                        g.copyArea(
                            0, 0, /** x,  y from */
                            size.width - (this.sx - this.nsx), size.height, /** width, height */
                            this.sx - this.nsx, 0 /** dx, dy */
                        );
                        g.setClip(0, 0,
                            this.sx - this.nsx, size.height);
                    }
                }
                else if(this.nsx > this.sx) {
                    if(this.nsx - this.sx < size.width) {
                        g.copyArea(
                            this.nsx - this.sx, 0, /** x,  y from */
                            size.width - (this.nsx - this.sx), size.height, /** width, height */
                            this.sx - this.nsx, 0 /** dx, dy */
                        );
                        g.setClip(
                            size.width - (this.nsx - this.sx), 0,  
                            this.nsx - this.sx, size.height);
                    }
                }
                // The narrowed clip becomes the area painted into the offscreen image and copied
                // out. The offset is committed now because copyArea has already moved the pixels.
                clip = g.getClipBounds();
                this.sy = this.nsy; this.sx = this.nsx;
            }
        }
        else {
            /**
             * Full paint: initialize scrolled positions
             * with requested position.
             */
            this.sx = this.nsx; this.sy = this.nsy;
        }

        // No clip means the whole panel is painted.
        if (clip == null) {
            g.setClip(0, 0, size.width, size.height);
            clip = g.getClipBounds();
        }
        
        og.setClip(clip);
        // If nothing during paintDoc ran showChildren, children are forced through a re-sync so
        // they match the offset just painted.
        this.childrenSynced = false;
        paintDoc(og, clip);
        if (!this.childrenSynced) {
            this.childrenHidden = true;
            showChildren();
        }
        
        og.dispose();
        if(this.offscreen != null) {
            // Only the clip rectangle is copied from the offscreen image to the screen, at the
            // same coordinates on both sides.
            g.drawImage(
                this.offscreen,
                clip.x, clip.y, clip.x+clip.width, clip.y+clip.height,
                clip.x, clip.y, clip.x+clip.width, clip.y+clip.height,
                null);
        }

        this.preventOptimisedPaintOnce = false;
    }

    private void paintDoc(final Graphics g, final Rectangle clip) {
        // Shifts the origin by the scroll offset so the document paints in its own coordinates,
        // with the clip moved to match. The origin is then restored so fixed boxes paint in panel
        // coordinates. Example: clip (0,0,800,50) with sy 250 becomes (0,250,800,50) in document
        // space.
        g.translate(-this.sx, -this.sy);
        g.setClip(clip.x + this.sx, clip.y + this.sy, clip.width, clip.height);
        this.docView.docPaint(g);
        g.translate(this.sx, this.sy);
        this.docView.docPaintFixed(g);
    }

    private boolean isButtonEvent(final int button, final InputEvent e) {
        if(button < 0) {
            return false;
        }
        final int modifiers = e.getModifiers();
        // Button 0 also matches an event that carries no modifier bits at all.
        if(button == 0 && (modifiers == 0 || (modifiers & InputEvent.BUTTON1_MASK) != 0)) {
            return true;
        }
        if(button == 1 && (modifiers & InputEvent.BUTTON3_MASK) != 0) {
            return true;
        }
        return false;
    }

    private void onMouseDragged(final MouseEvent e) {
        this.lastMouseY = e.getY();
        if(isButtonEvent(this.scrollButton, e)) {
            // Pan drag: the content follows the pointer along the dominant axis only, and the
            // first drag event just records its point. Example: a move from (100,100) to (90,95)
            // gives dx 10 and dy 5, so only a horizontal scroll by 10 is requested.
            if(this.lastDragX >= 0) {
                int dx = this.lastDragX - e.getX();
                int dy = this.lastDragY - e.getY();
                if(Math.abs(dx) > Math.abs(dy)) {
                    /** user wants to scroll only horisontally */
                    dy = 0;
                } else {
                    /** User wants to scroll only vertically. */
                    dx = 0;
                }
                this.docView.setScrollPosition(this.sx + dx, this.sy + dy);
            }
            this.lastDragX = e.getX();
            this.lastDragY = e.getY();
        } else
            if(isButtonEvent(this.selectButton, e)) {
                
            // Selection drag: the first event sets the anchor, and later events auto-scroll when
            // the pointer is outside the panel. Example: y = height + 15 with vScrollDistance 0
            // gives dy 15.
            if(this.selectX >= 0) {
                int dx = 0;
                int dy = 0;
                final Dimension size = getSize();
                final int y = e.getY();
                if(y > size.height) {
                    dy = this.vScrollDistance > 0 ? this.vScrollDistance : y - size.height;
                } else if(y < 0) {
                        dy = this.vScrollDistance > 0 ? -this.vScrollDistance : y;
                }
                final int x = e.getX();
                if(x > size.width) {
                    dx = this.hScrollDistance > 0 ? this.hScrollDistance : x - size.width;
                } else if(x < 0) {
                        dx = this.hScrollDistance > 0 ? -this.hScrollDistance : x;
                }
                scrollBy(dy, dx, e.getX(), e.getY());
            } else {
                this.selectX = e.getX();
                this.selectY = e.getY();
            }
        }
    }

    private void scrollBy(final int dy, final int dx, final int x, final int y) {
        // Takes at most one auto-scroll step every scrollTimeout milliseconds and stops at either
        // end of a scrollbar. Each step shifts the anchor by the same amount, so the anchor stays
        // on the same document point. A DelayedScroll is posted to repeat the step while the
        // pointer rests outside. Reaching an end returns before posting, which stops the repeats.
        if(dy != 0 || dx != 0) {
            final long now = System.currentTimeMillis();
            int delay = this.scrollTimeout;
            if(now - this.lastScrollTime > delay) {
                final int max = this.docView.vbar.getMaximum(),
                    barsize = this.docView.vbar.getVisibleAmount(),
                    cursize = this.docView.vbar.getValue();
                if(dy > 0 && cursize + barsize == max) {
                    return;
                }
                if(dy < 0 && cursize == 0) {
                    return;
                }
                if(dx > 0 && this.docView.hbar.getValue() + this.docView.hbar.getVisibleAmount()
                        == this.docView.hbar.getMaximum()) {
                    return;
                }
                if(dx < 0 && this.docView.hbar.getValue() == 0) {
                    return;
                }
                this.docView.setScrollPosition(this.sx + dx, this.sy + dy);
                this.lastScrollTime = now;
                this.selectY -= dy;
                this.selectX -= dx;
            }
            this.docView.getPilot().getStorm().runOnEventThreadLater(new DelayedScroll(this, x, y, dy, dx), this.scrollTimeout + 10);
        }
        // The selection end is the pointer offset by the step; with no step, this just extends the
        // selection to the pointer.
        this.docView.docSetSelection(this.selectX, this.selectY, x + dx, y + dy);
    }

    private void runDelayedScroll(final DelayedScroll ds) {
        // A repeat proceeds only while a selection drag is active (release resets selectX to -1)
        // and the pointer's Y hasn't changed since the task was posted. scrollBy then posts the
        // next repeat.
        if(this.selectX != -1) {
            final int y = ds.mouseY;
            if(y == this.lastMouseY) {
                scrollBy(ds.deltaY, ds.deltaX, ds.mouseX, ds.mouseY);
            }
        }
    }

    protected void processEvent(final AWTEvent e)
    {
        // The view can reject the event; only accepted events get default dispatch and the
        // handling below.
        if (this.docView.onComponentEvent(this, e)) {
            super.processEvent(e);
            switch (e.getID()) {
                case MouseEvent.MOUSE_CLICKED: {
                    final MouseEvent me = (MouseEvent)e;
                    if(isButtonEvent(selectButton, me)) {
                        int clickCount = me.getClickCount();
                        final int x = me.getX();
                        final int y = me.getY();
                        final Html4DocumentAccess da = 
                            new Html4DocumentAccess(this.docView.getPilot());
                        // Double and quadruple clicks call setSelection with 2 or 0 at the
                        // pointer; other click counts do nothing here.
                        switch(clickCount) {
                            case 2:
                                da.setSelection(2, x, y);
                                break;
                            case 4:
                                da.setSelection(0, x, y);
                                break;
                        }
                    }
                    break;
                }
                case MouseEvent.MOUSE_PRESSED: {
                    final MouseEvent me = (MouseEvent)e;
                    requestFocus();
                    // A selection-button press that is not a popup trigger clears the old
                    // selection and marks the start point.
                    if(isButtonEvent(selectButton, me) && !me.isPopupTrigger()) {
                        this.docView.docClearSelection();
                        this.docView.docMarkDocument(me.getX(), me.getY());
                    }
                    break;
                }
                case MouseEvent.MOUSE_RELEASED:
                    // Release ends both pan and selection drags and hands the selection to
                    // postSelectedToClipboard.
                    this.lastDragX = this.selectX = -1;
                    this.docView.postSelectedToClipboard();
                    break;
                case MouseEvent.MOUSE_EXITED:
                    // Leaving the panel ends only the pan drag. A selection drag keeps its anchor,
                    // so auto-scroll can continue outside.
                    this.lastDragX = -1;
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    onMouseDragged((MouseEvent)e);
                    break;
            }
        }
    }

    /** Install custom AWTEventListener */
    private void installEventListener() {
        try
        {
            // Loads the listener class by name and builds it through the first constructor
            // getConstructors returns, passing this panel. On any failure eventListener stays
            // null, so dispose skips uninstalling.
            Class eventListenerClass = Class.forName("ice.util.awt.jdk12.AWTEventListener");
            Constructor[] listenerConstractors = eventListenerClass.getConstructors();
            eventListener = listenerConstractors[0].
                newInstance(new Object[] {this});
            if (Debug.trace) Debug.trace("Custom AWTEventListener constructed.");
        }
        catch (Throwable ex)
        {
            if (Debug.trace) Debug.trace("Problem constructing custom AWTEventListener.");
            if (Debug.ex) {
                Debug.ex(ex);
            }
        }
    }

    /** {@link AWTEventListenerCallback#receiveEvent(AWTEvent)} */
    public void receiveEvent(AWTEvent event) {
        // Because AWTEventListner catches events recursively, we should
        // receive only events that arrived to _this_ component.
        if (this.equals(event.getSource())) {
            processEvent(event);
        }
    }

    /**
     * Uninstalls the listener by calling its dispose method through reflection; failures are only
     * logged.
     */
    public void dispose() {
        if (eventListener != null) {
            uninstallEventListener();
        }
    }

    private void uninstallEventListener() {
        try {
            Method eventListenerDispose =
                eventListener.getClass().getDeclaredMethod("dispose", null);
            eventListenerDispose.invoke(eventListener, null);
            if (Debug.trace) Debug.trace("Custom AWTEventListener disposed.");
        }
        catch (Throwable ex) {
            if (Debug.ex) {
                Debug.ex(ex);
            }
        }
    }
    
    /** A delayed scroll event. */
    private static class DelayedScroll implements Runnable {

        /** Owning panel. */
        private final DocPanel panel;

        /** Mouse position when the event was created. */
        private final int mouseY;
        private final int mouseX;

        /** Scroll distance. */
        private final int deltaY;
        private final int deltaX;

        /** Create a scroll event for <code>panel</code>. */
        DelayedScroll(final DocPanel panel, final int mouseX, final int mouseY,
            final int deltaY, final int deltaX) {
            this.panel = panel;
            this.mouseY = mouseY;
            this.mouseX = mouseX;
            this.deltaY = deltaY;
            this.deltaX = deltaX;
        }

        /** Repeats the scroll on <code>panel</code> if the mouse hasn't moved meanwhile. */
        public void run() {
            this.panel.runDelayedScroll(this);
        }
    }

    
}
