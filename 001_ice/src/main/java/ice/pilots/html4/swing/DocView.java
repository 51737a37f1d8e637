package ice.pilots.html4.swing;

import ice.debug.Debug;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ICEDropClient;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;
import ice.storm.ViewportLayoutManager;
import ice.util.Defs;
import ice.util.JavaVersion;
import ice.util.alg.HashArray;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.EventListener;

import javax.accessibility.AccessibleContext;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Main HTML Pane object. This class serves as the external viewpoint and
 * bridge to the various foundation elements of the html pilot component architecture.
 */
final class DocView extends DocPaneXml implements AdjustmentListener  {

	/**
	 * Reference to the creator object.
	 */
	TheFactory factory;

	/**
	 * Main panel into which components are put.
	 */
	PanePanel panePanel; 

	/**
	 * Vertical scrollbar.
	 */
	JScrollBar vbar;

	/**
	 * Horizontal scrollbar.
	 */
	JScrollBar hbar;

	/**
	 * Reference to the drawing panel.
	 */
	DocPanel docPanel;

	/**
	 * Optional heavyweight panel.
	 */
	BufferedHeavyweightPanel heavyPanel = null;

	/**
	 * Whether to automatically change the cursor over the document panel,
	 * to match the cursor specified by the document author.
	 */
	boolean cursorChange = true;

	/**
	 * Where to place the scroll-bar (if there is one).
	 */
	private boolean vbarOnEast = true;

	/**
	 * Button groups of the radio inputs, keyed by group name.
	 */
	private final HashArray radioGroups = new HashArray();

	/**
	 * Hidden radio button of each group, keyed by group name.
	 */
	private final HashArray radioButtons = new HashArray();

	/**
	 * Depth counter for nested tree validation; it is not read or changed in the code shown here.
	 */
	int validateTreeNesting = 0;

	/**
	 * True if mouse event causing popup trigger has already been consumed.
	 */
	private boolean mousePressPopupTrigger = false;

	//--------------------------------------------------------------------------

	/** No accessibility enhancements on java UI.
	 * @see #ACCESSIBILITY_JAWS
	 * @see #ACCESSIBILITY_JAVA
	 */
	public static final String ACCESSIBILITY_NONE = "none";

	/** Java accessibility support.
	 * @see #ACCESSIBILITY_NONE
	 * @see #ACCESSIBILITY_JAWS
	 */
	public static final String ACCESSIBILITY_JAVA = "java";

	/**
	 * Name forwarding, workaround for JAWS screen reader.
	 * @see #ACCESSIBILITY_NONE
	 * @see #ACCESSIBILITY_JAVA
	 */
	public static final String ACCESSIBILITY_JAWS = "jaws";

	/**
	 * Accessibility programming interface support, as per System property
	 * <code>"ice.pilots.html4.swing.accessible"</code>:
	 * <ul>
	 *     <li><code>{@value #ACCESSIBILITY_NONE}</code></li>
	 *     <li><code>{@value #ACCESSIBILITY_JAVA}</code></li>
	 *     <li><code>{@value #ACCESSIBILITY_JAWS}</code></li>
	 * </ul>
	 */
	static String accessibility = ACCESSIBILITY_NONE;

	/**
	 * False if accessibility is turned off.
	 */
	static boolean isAccessible = false; // false is default.

	/** Static used to allow the Doc. object to format itself somewhat in headless mode.
	 */
	static int headlessLayoutWidth  = 800;

	/** Static used to allow the Doc. object to format itself somewhat in headless mode.
	 */
	static int headlessLayoutHeight = 800;

	/**
	 * Set by reqClear so that scroll positions can be pushed again once a new document is laid
	 * out.
	 */
	boolean pendingScrollUpdate;

	static {

		// What type of accessibility information to generate.
		accessibility = Defs.sysProperty("ice.pilots.html4.swing.accessible", ACCESSIBILITY_NONE);
		// Any value other than "java" or "jaws", compared without case, leaves accessibility off.
		if (accessibility.equalsIgnoreCase(ACCESSIBILITY_JAVA) ||
			accessibility.equalsIgnoreCase(ACCESSIBILITY_JAWS))
		{
			isAccessible = true;
		}

		// A value that is not a number keeps the default of 800; a negative number becomes 200,
		// and zero is kept.
		String ws = Defs.sysProperty("ice.pilots.html4.swing.headlessWidth",  "800");
		try {
			headlessLayoutWidth = Integer.parseInt(ws);
			if (headlessLayoutWidth < 0) headlessLayoutWidth = 200;
		}
		catch (NumberFormatException x) {}

		// Same rules as the width: a value that is not a number keeps 800, and a negative one
		// becomes 200.
		ws = Defs.sysProperty("ice.pilots.html4.swing.headlessHeight",  "800");
		try {
			headlessLayoutHeight = Integer.parseInt(ws);
			if (headlessLayoutHeight < 0) headlessLayoutHeight = 200;
		}
		catch (NumberFormatException x) {}
	}

	/**
	 * Construct the pane body.
	 */
	DocView(TheFactory factory) {
		this.factory = factory;
	}

	/**
	 * Create the GUI.
	 */
	@Override
	protected void init(int mode) {

		docPanel = new DocPanel(this);

		panePanel = new PanePanel(this);
		panePanel.setLayout(new BorderLayout());
		panePanel.setOpaque(true);

		// Build the scrollbars (none in mode 2).
		if (Defs.sysPropertyBoolean("ice.pilots.html4.scrollbars", true) && mode != 2) {
			vbar = new JScrollBar(JScrollBar.VERTICAL);
			hbar = new JScrollBar(JScrollBar.HORIZONTAL);
		}

		// Build the interface.
		if (Defs.sysPropertyBoolean("ice.pilots.html4.swing.heavy")) {
			// In heavyweight mode the doc panel sits inside the buffered panel's content pane, not
			// directly in the centre of panePanel.
			heavyPanel = new BufferedHeavyweightPanel();
			heavyPanel.getContentPane().setLayout(new BorderLayout());
			panePanel.add(heavyPanel, "Center");
			heavyPanel.getContentPane().add(docPanel);
		}
		else {
			panePanel.add(docPanel, "Center");
		}
		if (vbar != null) {
			panePanel.add(vbar, "East");
			panePanel.add(hbar, "South");
			vbar.addAdjustmentListener(this);
			hbar.addAdjustmentListener(this);

			// The wheel listener drives the scrollbars, so it is only hooked up when they exist.
			setupMouseWheel();
		}

		cursorChange = Defs.sysPropertyBoolean("ice.pilots.html4.cssCursor", cursorChange);
	}

	/**
	 * Setup mouse wheel.
	 * So long as this function is not directly dependent on the mouse wheel API, it can
	 * run on any platform.
	 */
	private void setupMouseWheel() {

		try {
			// The probe goes through reflection so that this class still loads on runtimes without
			// MouseWheelEvent; the wheel API is never named at compile time.
			Class.forName("java.awt.event.MouseWheelEvent");

			try {
				// Instantiate the listener class object.
				Class<?> clazz = Class.forName("ice.util.swing.jdk14.SwingMouseWheelListener");
				Constructor[] arr = clazz.getConstructors();
				// The first public constructor is assumed to take (vbar, hbar). Any mismatch lands
				// in the Throwable catch below and only disables wheel support.
				Constructor conArg = arr[0];

				EventListener l = null;

				Object[] args = new Object[] {vbar, hbar};

                l = (EventListener) conArg.newInstance(args);

				// Hook it up to all components composing the panel.
				addWheelListener(l, docPanel);
				addWheelListener(l, vbar);
				addWheelListener(l, hbar);
				if (Debug.trace) {
					Debug.trace("MouseWheel support found and configured.");
				}
			}
			catch (Throwable ex) {
				// Catch errors here, as we can't do anything about them anyway.
				if (Debug.trace) {
					Debug.trace("MouseWheel support found, but error occurred during configuration.");
				}
				if (Debug.ex)    Debug.ex(ex);
			}
		}
		catch (ClassNotFoundException x) {
			if (Debug.trace) {
				Debug.trace("MouseWheel support not found.");
			}
		}
	}

	public void setDropClient(ICEDropClient dnd) {
		if(dnd != null) {
			docPanel.setDropClient(dnd);
		}else {
			throw new IllegalArgumentException("ICEDrop client may not be null");
		}
	}

	/**
	 * Add us to the Mouse wheel listener list.
	 */
	private void addWheelListener(Object l, Object source) throws Throwable {
		// The listener type is looked up by name for the same reason as in setupMouseWheel, so no
		// wheel class is referenced directly.
		Method m = source.getClass().getMethod("addMouseWheelListener", new Class[] {Class.forName("java.awt.event.MouseWheelListener")});
		m.invoke(source, new Object[] {l});
	}

	/**
	 * As user drags sliders, adjust the pane contents.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Both values are read on every adjustment, so dragging one bar also re-applies the
		// current value of the other.
		docPanel.scroll(hbar.getValue(), vbar.getValue());
	}

	/**
	 * Moves the vertical scrollbar to the west or east side of the pane.
	 * westPreset: text will start right
	 */
	public void updateScrollbars(boolean westPreset) {

		// Without scrollbars there is nothing to move. The flag vbarOnEast prevents removing and
		// re-adding the bar when it is already on the requested side.
		if (vbar == null) return;

		if (westPreset) {
			if (vbarOnEast) {
				panePanel.remove(vbar);
				panePanel.add(vbar, "West");
				vbarOnEast = false;
			}
		}
		else {
			if ( ! vbarOnEast) {
				panePanel.remove(vbar);
				panePanel.add(vbar, "East");
				vbarOnEast = true;
			}
		}
	}

	/**
	 * Get the scroll X-position.
	 */
	public int getScrollX() {
		return docPanel.sx;
	}

	/**
	 * Get the scroll Y-position.
	 */
	public int getScrollY() {
		return docPanel.sy;
	}

	/**
	 * Get the width of the pane as seen on-screen.
	 */
	public int getPaneWidth() {
		return docPanel.getSize().width;
	}

	/**
	 * Get the height of the pane as seen on-screen.
	 */
	public int getPaneHeight() {
		return docPanel.getSize().height;
	}

	/**
	 * Scroll the pane.
	 */
	public void setScrollPosition(int sx, int sy) {
		if (vbar != null) {
			// Setting a bar's value fires adjustmentValueChanged, which does the scroll. The
			// values pass through getScrollX/getScrollY first.
			hbar.setValue(getScrollX(sx));
			vbar.setValue(getScrollY(sy));
		}
		else {
			docPanel.scroll(getScrollX(sx), getScrollY(sy));
		}
	}

	/**
	 * Position the pane in the window.
	 */
	public void setPaneBounds(int x, int y, int width, int height) {
		panePanel.setBounds(x, y, width, height);
	}

	/**
	 * Force components to be re-displayed and re-sized.
	 */
	@Override
	public void revalidate() {

		// Purge out cache of pointers into the DOM.
		radioGroups.clear();
		// Radio groups are looked up by name during control creation, so these caches must be
		// emptied before the document is laid out again.
		radioButtons.clear();

		if (docPanel.isShowing() == false) {
			// It is possible that this pane is contained in somebody else's object and because
			// of that this pane is not rendered on scree... .
			Component c = docPanel.getParent();
			boolean parentShowing = false;
			while(c != null) {
				if(c.isShowing()) {
					parentShowing = true;
					break;
				}
				c = c.getParent();
			}

			final int paneH = getPaneHeight();
			final int paneW = getPaneWidth();
			// Nothing is sized or showing, so the layout runs with the headless dimensions
			// (800x800 unless configured). This lets text and link shapes exist without a screen.
			if(paneH == 0 && paneW == 0 && parentShowing == false) {
				//Doc is not showing anywhere and it's location and size is 0 (probably)
				//because doc was not layed out physically by any awt  parent component
				//in order to extract visual properties of its objects (in particular
				//text layout and so link shapes) we need to run layout, and that
				//require to pass dimensions.
				docPanel.doLayout(headlessLayoutWidth, headlessLayoutHeight);
				// Invalidation and repaint are skipped because nothing displays the pane.
				return;  //rest is probably not necessary since doc is not displayed anywhere
			}

		}

		docPanel.invalidate();
		if (heavyPanel != null) heavyPanel.invalidate();

		// Components are invalidated first so that validate() on panePanel really lays them out
		// again before the repaints.
		panePanel.validate();
		docPanel.repaint();
		if (heavyPanel != null) heavyPanel.repaint();
		panePanel.repaint();
	}

	/**
	 * Repaint the whole pane.
	 */
	public void reqRepaint() {
		docPanel.repaint();
	}

	/**
	 * Repaint the given document area, clipped to the visible pane.
	 */
	public void reqRepaint(int x, int y, int width, int height) {

		// Scroll x,y values into appropriate range.
		// The value x and y are from top-left of pane to intersection of box.
		x = x - getScrollX();
		// Converts document coordinates to pane coordinates. For example, with y=500, scroll 300
		// and height 50, the area starts at y=200.
		y = y - getScrollY();
		if(x < 0) {
			if(x + width <= 0) {
				return;
			}
			// Trims the part above or left of the pane. For example, x=-30 with width 100 becomes
			// x=0 with width 70.
			width += x;
			x = 0;
		}
		if(y < 0) {
			if(y + height <= 0) {
				return;
			}
			height += y;
			y = 0;
		}

		// we know that shape lay entirely line down and right
		final int paneW = getPaneWidth();
		final int paneH = getPaneHeight();
		if(x >= paneW || y >= paneH) {
			return;
		}
		if(x + width > paneW) {
			// Clips at the far edge. For example, paneW=400, x=350 and width 100 gives width 50.
			width = paneW - x;
		}
		if(y + height > paneH) {
			height = paneH - y;
		}

		// A zero or negative width or height that comes in is dropped here rather than passed to
		// repaint.
		if (width > 0 && height > 0) {
			docPanel.repaint(x, y, width, height);
		}
	}

	/**
	 * Clear the pane, in preparation for a new doc. to be created.
	 */
	public void reqClear() {
		docPanel.removeAll();
		// All four scroll fields (current and next, it seems) are reset, so the next document
		// starts at the origin.
		docPanel.sy = docPanel.sx =
		docPanel.nsy = docPanel.nsx = 0;

        pendingScrollUpdate = true;

	}

	public void setAutoRepaint(boolean b) {
		//no-op
	}

	public boolean doesAutoRepaint() {
		return false;
	}

	public void setCursor(final int c) {
		if (cursorChange) {
			// Update the cursor on the AWT thread.
			final Cursor cursor = Cursor.getPredefinedCursor(c);
			// Swing components may only be touched on the event thread, so calls from any other
			// thread are queued there.
			if(SwingUtilities.isEventDispatchThread()) {
				docPanel.setCursor(cursor);
			}else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						docPanel.setCursor(cursor);
					}
				});
			}
		}
	}

	/**
	 * Highlighted text foreground color.
	 */
	public Color getSelectionColor() {
		// May return null if the current look and feel does not define this key.
		return (Color) UIManager.getLookAndFeel().getDefaults().get("TextPane.selectionForeground");
	}

	/**
	 * Highlighted text background color.
	 */
	public Color getSelectionBackground() {
		return (Color) UIManager.getLookAndFeel().getDefaults().get("TextPane.selectionBackground");
	}

	/**
	 * Create an off-screen image from the pane panel.
	 *
	 * @param width The final image width.
	 * @param height The final image height.
	 */
	public Image createImage(int width, int height) {
		return panePanel.createImage(width, height);
	}

	// --------------------------------------------------------------------------------
	// Foundation services.
	// --------------------------------------------------------------------------------

	/**
	 * This pane's representation.
	 */
	protected Component getPaneComponent() {
		return panePanel;
	}

	/**
	 * Foundation service implementation.
	 */
	protected ObjectPainter createFormControl(DElement e) {

		Component c = null;
		String eName = e.getTagName();
		if (eName.equalsIgnoreCase("input")) {

			String type = e.getAttribute("type");
			if (type == null || type.equalsIgnoreCase("text")) {
				c = new FormInputText(this, e);
			}
			else if (type.equalsIgnoreCase("password")) {
				c = new FormInputPasswordText(this, e);
			}
			else if (type.equalsIgnoreCase("button")) {
				c = new FormInputButton(this, e, "button");
			}
			else if (type.equalsIgnoreCase("submit")) {
				c = new FormInputButton(this, e, "submit");
			}
			else if (type.equalsIgnoreCase("reset")) {
				c = new FormInputButton(this, e, "reset");
			}
			else if (type.equalsIgnoreCase("checkbox")) {
				c = new FormInputCheckbox(this, e);
			}
			else if (type.equalsIgnoreCase("file")) {
				c = new FormInputUpload(this, e);
			}
			else if (type.equalsIgnoreCase("radio")) {

				JRadioButton rb = null;
				ButtonGroup gp = null;

				// TODO consider using named hashtable, but with perhaps document specific namespacing.
				String groupName = e.getAttribute("name");
				if (groupName != null) {
					// Each group name maps to one ButtonGroup and one hidden JRadioButton, both
					// shared by every radio with that name. An input with no name gets null for
					// both.
					rb = (JRadioButton) radioButtons.get(groupName);
					gp = (ButtonGroup) radioGroups.get(groupName);

					// The first radio button of a named group creates the group together
					// with a hidden button; later buttons of that name share both.
					if (gp == null) {
						gp = new ButtonGroup();
						rb = new JRadioButton();
						gp.add(rb);
						radioGroups.put(groupName, gp);
						radioButtons.put(groupName, rb);
					}
				}
				c = new FormInputRadio(this, e, rb, gp);
			}
		}
		else if (eName.equalsIgnoreCase("textarea")) {
			c = new FormTextArea(this, e);
		}
		else if (eName.equalsIgnoreCase("select")) {

			int size = e.getAttributeAsInt("size");
			// A size of 1 or less, which includes a missing size if the attribute reads as 0,
			// gives a drop-down. Anything larger gives a list showing that many rows.
			if (size <= 1) {
				if(JavaVersion.isV14orGreater()) {
					c = new FormSelectChoice(this, e);
				}else {
					c = new FormSelectChoicePre14(this, e);
				}
				if(heavyPanel != null) {
					JComboBox combo = (JComboBox)c;
					// A lightweight popup would be drawn underneath the heavyweight panel, so a
					// heavyweight popup is forced here.
					combo.setLightWeightPopupEnabled(false);
				}
			}
			else {
				c = new FormSelectList(this, e, size);
			}
		}
		if (c != null) {
			// Controls start hidden and are added to docPanel now; later layout is expected to
			// position them and show them.
			c.setVisible(false);
			docPanel.add(c);
			if(isAccessible) {
				accessibility(e, c);
				c.getAccessibleContext().setAccessibleParent(docPanel);
			}
		}
		return (ObjectPainter) c;
	}

	/**
	 * Perform any accessibility magic upon the component added to the UI.
	 */
	private void accessibility(DElement e, Component ui) {
		String name = e.getName();
		AccessibleContext context = ui.getAccessibleContext();

		if(context == null) {
			return;
		}

		// Without a name attribute no accessible name is set.
		if(name == null) {
			return;
		}

		if(name != null) {
			//a11y - making accessible name present
			context.setAccessibleName(name);
		}

	}

	/**
	 * Foundation service implementation.
	 */
	protected ObjectPainter createScroller() {
		ObjectPainter p = new Scroller(this);
		// Scroller must be a Component, because it is added straight to the AWT tree.
		docPanel.add((Scroller) p);
		return p;
	}

	/**
	 * Here we create a container for a embedded SWING component. We know that we actually get SWING
	 * component hence we can be a bit safer with usining mechanism like Viewport.
	 *
	 * @param eo the embedded object
	 * @param ui the component to embed
	 * @return the container holding the component
	 */
	protected Container createEmbeddedContainer(EmbeddedObject eo, Component ui) {
		EmbeddedObjectContainer c = new EmbeddedObjectContainer(eo);
		c.setLayout(new ViewportLayoutManager(eo));
		c.setSize(eo.getPrefWidth(), eo.getPrefHeight());
		c.add(ui);
		docPanel.add(c);
		JComponent parent = (JComponent)c.getParent();
		// Adding the container to docPanel does not trigger a document relayout by itself, so the
		// parent is revalidated explicitly.
		parent.revalidate();  //hard to say how else to trigger relayouting of the doc
		return c;
	}

	/**
	 * Get ICE GUI component representing frames divider.
	 */
	protected Component createFramesDividerComponent() {
		JComponent c = new JPanel();
		c.setBackground(new Color(200,200,200));
		return c;
	}

	/**
	 * Insure the AWT heirarchy for this object.
	 * @param b the object box
	 * @param c the component to place
	 */
	protected void checkAwtTree(ObjectBox b, Component c) {

		if (b == null) return;

		ScrollBox sb = b.getAncestorScrollBox();
		if (sb == null) {
			// Inside a scroll box the component goes into that Scroller's view instead of
			// docPanel. Any other painter type leaves it unattached.
			if (docPanel != c.getParent()) {
				docPanel.add(c);
			}
		}
		else {
			ObjectPainter p = sb.getObjectBox().getObjectPainter();
			if (p instanceof Scroller) {
				((Scroller) p).getView().add(c);
			}
		}
	}

	/**
	 * Create ICE UI Event from mouse event.
	 * @param awtMouseEvent
	 */
	private DOMUIEvent createMouseUIEvent(MouseEvent awtMouseEvent) {

		DOMUIEvent domUIEvent = null;
		int clientX = mouseClientX(awtMouseEvent);
		int clientY = mouseClientY(awtMouseEvent);
		int typeId = -1;
		switch(awtMouseEvent.getID()) {

			case MouseEvent.MOUSE_PRESSED:
				// These are the DOM event type ids that createDomUIEvent expects. Clicks
				// and wheel events stay at -1, get filtered out, and produce null.
				typeId = DOMEvent.MOUSEDOWN;
				break;
			case MouseEvent.MOUSE_RELEASED:
				typeId = DOMEvent.MOUSEUP;
				break;
			case MouseEvent.MOUSE_MOVED:
			case MouseEvent.MOUSE_DRAGGED:
				typeId = DOMEvent.MOUSEMOVE;
				break;
			case MouseEvent.MOUSE_ENTERED:
				typeId = DOMEvent.MOUSEOVER;
				break;
			case MouseEvent.MOUSE_EXITED:
				typeId = DOMEvent.MOUSEOUT;
				break;
		}
		//filter...
		if(typeId >= 0) {
			domUIEvent = createDomUIEvent(typeId);
			//whether popuptrigger is set on pressed and/or released
			//varies from platform to platform
			boolean isPopupTrigger = awtMouseEvent.isPopupTrigger();
			// Platforms differ on whether the popup trigger arrives on press or on release. The
			// flag remembers a trigger seen on press until the next release clears it.
			if (isPopupTrigger) domUIEvent.setPopupTrigger(isPopupTrigger);
			domUIEvent.setMousePressPopupTrigger(mousePressPopupTrigger);
			if(typeId == DOMEvent.MOUSEUP && mousePressPopupTrigger) {
				//popup is activated already on press, reset on release
				mousePressPopupTrigger = false;
			}else if(typeId == DOMEvent.MOUSEDOWN && isPopupTrigger) {
				//this is case when pressed launches popup
				//it is set to false on following mouse event (released)
				mousePressPopupTrigger = true;
			}
			domUIEvent.setClientCoords(clientX, clientY, docPanel.sx, docPanel.sy);
			// getLocationOnScreen throws if the component is not showing. Any failure just leaves
			// screen coordinates unset.
			try {
				Component evtComponent = awtMouseEvent.getComponent();
				if(evtComponent.isShowing()) {
					Point p = evtComponent.getLocationOnScreen();
					domUIEvent.setScreenCoords(p.x + awtMouseEvent.getX(), p.y + awtMouseEvent.getY());
				}
			}catch(Exception x) {
			}
		}
		return domUIEvent;
	}

	/**
	 * Get mouse X position relative to doc-panel coords. system.
	 * AWT mouse events have orientation relative to the source
	 * component, so the offsets up to the doc-panel are added.
	 * @param mouseEvent
	 * @return
	 */
	private int mouseClientX(MouseEvent mouseEvent) {
		int x = 0;
		Component source = mouseEvent.getComponent();
		while(true) {
			// Adds each ancestor's offset up to docPanel. If docPanel is never reached, the
			// offsets of every ancestor up to the root are included.
			if(source == null || source == docPanel) {
				break;
			}
			x += source.getLocation().x;
			source = source.getParent();
		}
		return x + mouseEvent.getX();
	}

	/**
	 * Get mouse Y position relative to doc-panel coords. system.
	 * @param mouseEvent
	 * @return
	 */
	private int mouseClientY(MouseEvent mouseEvent) {
		int y = 0;
		Component source = mouseEvent.getComponent();
		while(true) {
			if(source == null || source == docPanel) {
				break;
			}
			y += source.getLocation().y;
			source = source.getParent();
		}
		return y + mouseEvent.getY();
	}

	/**
	 * Handle all AWT events.
	 */
	final boolean onComponentEvent(Component c, AWTEvent awtEvent) {
		return onComponentEvent(c, awtEvent, null);
	}

	/**
	 * Handle all AWT events.
	 */
	boolean onComponentEvent(Component c, AWTEvent awtEvent, org.w3c.dom.events.EventListener listener) {

		// Proceed only if we have a valid doc-id (avoiding processing transitional events).
		if ( ! checkDocumentId())    return false;

		int id = awtEvent.getID();
		// 500 to 506 covers the AWT mouse event ids from MOUSE_CLICKED to MOUSE_DRAGGED. 400 to
		// 402 covers KEY_TYPED, KEY_PRESSED and KEY_RELEASED.
		if (MouseEvent.MOUSE_CLICKED <= id && id <= MouseEvent.MOUSE_DRAGGED) {
			return onComponentMouseEvent(c, (MouseEvent)awtEvent, listener);
		}
		else if (KeyEvent.KEY_TYPED <= id && id <= KeyEvent.KEY_RELEASED) {
			return processAwtKeyEvent(c, (KeyEvent)awtEvent, listener);
		}
		else {
			if (FocusEvent.FOCUS_GAINED == id) {
				notifyFocusGain();
			}else if (FocusEvent.FOCUS_LOST == id) {
				notifyFocusLost();
			}
		}
		// Focus events and any other events are reported as handled.
		return true;
	}

	/**
	 * Handle AWT mouse events.
	 */
	protected boolean onComponentMouseEvent(Component c, MouseEvent e, org.w3c.dom.events.EventListener listener) {

		DOMUIEvent evt = createMouseUIEvent(e);
		if(evt != null) {
			int tid;
			int x;
			int y;
			tid       = evt.getTypeId();
			x         = evt.getPosX();
			y         = evt.getPosY();
			return uiEvent(evt, e, listener);
		}
		return true;
	}

	/**
	 * Selects the whole text of the component associated with the DOM Node.
	 */
	protected void onNodeSelectCall(DNode n) {
		ObjectPainter painter = getNodePainter(n);
		if(painter instanceof Component) {
			Component c = (Component)painter;
			if(c instanceof JScrollPane) {
				// Text areas are wrapped in a scroll pane, so the selection has to go to the view
				// inside it.
				c = ((JScrollPane)c).getViewport().getView();
			}
			if(c instanceof JTextComponent) {
				((JTextComponent)c).selectAll();
				return;
			}
		}
	}

	/**
	 * Moves the focus to the parent of the node's component
	 * when no other target receives it.
	 */
	protected void onNodeBlurEvent(DOMUIEvent uie, DNode n) {
		ObjectPainter painter = getNodePainter(n);
		if(painter instanceof Component) {
			Component c = (Component)painter;
			// Focus is only moved away when the blur has no related target. Otherwise the target
			// that is gaining focus takes it itself.
			if(uie.getRelatedTarget()== null) {
				c.getParent().requestFocus();
			}
		}
	}

	/**
	 * Focus on the component associated with the DOM Node
	 * @param n
	 */
	protected void onNodeFocusEvent(DOMUIEvent uie, DNode n) {
		ObjectPainter painter = getNodePainter(n);
		if(painter instanceof Component) {
			Component c = (Component)painter;
			if(c instanceof JScrollPane) {
				c = ((JScrollPane)c).getViewport().getView();
			}
			c.requestFocus();
		}
	}

	/**
	 * Focus on doc (top-window).
	 */
	public void reqFocus() {
		docPanel.requestFocus();
	}

}
