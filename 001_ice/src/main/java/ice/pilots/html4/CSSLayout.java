/*
 * Builds a tree of CSS boxes from a DOM document, lays it out, paints it, and routes pointer and
 * key input back to the DOM nodes under the pointer or in focus. A refresh compares the document's
 * mutation counter with the value the tree was built from: buildTree recreates every box through
 * the matcher, while doLayout measures and positions them and hands floats, fixed boxes and
 * positioned boxes to their painters. DOM events received as a listener either mark the document
 * mutated, which forces a rebuild, or patch a box's style in place and only repaint. Box-tree
 * state, the reference map and hover data are changed under one shared lock. Text selection is
 * delegated to a selection agent, and character, word and sentence access walks the top box by
 * index using AccessPosition cursors.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.JavaVersion;
import ice.util.memory.MemoryManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class CSSLayout implements EventListener
{
	/**
	 * When the system property is true, buildTree calls System.gc() twice right after the top box
	 * is created.
	 */
	static final boolean forceGC=Defs.sysPropertyBoolean("ice.browser.forcegc");

	int[] breaks=new int[1000];

	/**
	 * Pseudo-state flags; each nonzero value is a separate bit, so several can be ORed into one
	 * byte.
	 */
	static final byte PSEUDO_NONE=0;
	static final byte PSEUDO_HOVER=1;
	static final byte PSEUDO_ACTIVE=2;
	static final byte PSEUDO_FOCUS=4;
	static final byte PSEUDO_BEFORE=8;
	static final byte PSEUDO_AFTER=16;

	/**
	 * Guards the box tree, the reference map, dynamic styles and hover and press state; getLock()
	 * hands it out, and building, layout and painting hold it while they touch the tree.
	 */
	private Object lock=new Object();

	StormData sdata;

	protected CSSBox topBox=null;

	DDocument doc;
	protected CSSMatcher matcher;

	DocPaneXml docPane;
	TheView theView;

	protected boolean inPrintMode=false;

	OutlinePainter outlinePainter=new OutlinePainter();

	/**
	 * Document mutation count that the current box tree was built from; a mismatch with
	 * doc.getMutation() means the tree must be rebuilt before the next layout.
	 */
	int mutation=0;

	/**
	 * Set once a RefreshEvent has been posted and cleared by eventThreadRevalidate, so refresh()
	 * can avoid flooding the event thread.
	 */
	private boolean refreshPending=false;

	boolean hasBeenPurged=false;

	/**
	 * Accepted range is 1 to 4096 (see setLayoutZoom); the value is passed to CSSAttribs and
	 * CSSLookup.apply when styles are computed.
	 */
	int zoom=256;

	boolean doImageAnimation=true;

	Hashtable dynamicStyles=new Hashtable(); //dnode->CSSAttribs[]

	private CSSCounters counters=new CSSCounters();
	private Vector pendingCounters=null;
	/**
	 * Box that receives the next generated child while buildChildren runs; text boxes and addChild
	 * can swap it for another box, so it is reread after each child is created.
	 */
	private CSSBox parentBuildBox;

	/**
	 * Pending :before/:after boxes, attached to
	 * the box generated next while building the tree.
	 */
	CSSBox pseudoBefore=null;
	/**
	 * Both are consumed and reset to null by buildChildren, so a pending pseudo box is never
	 * attached twice.
	 */
	CSSBox pseudoAfter=null;

	Hashtable substBoxes=new Hashtable(); //CSSBox->replacement CSSBox

	private FloatPainter floatPainter=new FloatPainter();
	private FixedPainter fixedPainter=new FixedPainter();
	BoxList boxList=new BoxList();

	/**
	 * Lowercased reference name -> element.
	 * All refs are lowercased both for get and set.
	 */
	private Hashtable refMap=new Hashtable();

	/**
	 * Reference that postLayout keeps trying to scroll to after each layout until getRefPos finds
	 * a position for it.
	 */
	private String pendingRef=null;
	private int pendingScrollX;
	private int pendingScrollY;

	CSSBox focusedBox=null;

	private FocusManager focusManager=null;

	private boolean hasFixedImage=false;

	private SelectionAgent selectionAgent;
	/**
	 * True after clear() has emptied everything and until buildTree finishes, so doLayout does not
	 * clear a second time before rebuilding.
	 */
	private boolean needsRebuild=true;

	/**
	 * Reset to 0 at the start of every tree build.
	 */
	int maxOutlineWidth=0;

	/**
	 * Only read by buildChildren; while it is positive the low-memory check is skipped and the
	 * value is set to 200.
	 */
	private int lowMemCountdown=0;

	/**
	 * When false, createBox does not start loading background images.
	 */
	private boolean printBackEnabled=true;

	private java.awt.Point pointerPos=new java.awt.Point(); //Position relative to the box under the pointer
	private CSSBox hoverBox;
	/**
	 * Box that received the last mouse-down; MOUSEUP applies its dynamic style and then clears it.
	 */
	private CSSBox pressedBox;

	private DNode hoverNode;
	private DNode pressedNode;

	/**
	 * Time and button mask of the previous mouse-down, used to count multiple clicks within 400
	 * ms.
	 */
	private long lastClickTime;
	private int lastButtons=0;
	private int clickCount;

	/**
	 * -1 means the pointer is outside the document; otherwise the last pointer position and scroll
	 * are kept so doLayout can work out the hovered box again after a relayout.
	 */
	private int lastEventX=-1;
	private int lastEventY;
	private int lastScrollX;
	private int lastScrollY;
	private Rectangle bounds=new Rectangle();

	private CSSAttribs focusOutline;

	/**
	 * Milliseconds of the last posted RefreshEvent; compared with maxRefreshDelay to decide
	 * whether a pending refresh needs another post.
	 */
	private long lastRefreshTime=0;

	/**
	 * Delays read from system properties with defaults of 50 and 500; the first is passed to
	 * postToEventThread, the second is compared with elapsed milliseconds.
	 */
	final long minRefreshDelay=Defs.sysPropertyInt("ice.pilots.html4.refreshDelay",50);
	final long maxRefreshDelay=Defs.sysPropertyInt("ice.pilots.html4.maxRefreshDelay",500);

	/**
	 * Incremented by every doLayout; dispatchToNode compares it before and after dispatch to
	 * detect a layout triggered by an event handler.
	 */
	private int layoutCount=0;

	private Color selectionBackground;
	private Color selectionColor;
	private Color highlightColor;
	private Color highlightBackground;
	private Color inactiveSelectionBackground;
	private Color inactiveSelectionColor;
	/**
	 * Static, so once one instance sets a colour from its property, every later instance keeps its
	 * own property colour instead of taking the pane's colour.
	 */
	private static boolean selectionColorSet;
	private static boolean selectionBackgroundSet;
	private static boolean alphaSupported;
	private Color lastBackground;
	private Color imageSelectionColor;

	/**
	 * A java.awt.RenderingHints held as Object and applied through the reflected addHintsMethod;
	 * null when no hint property is set.
	 */
	private static Object renderingHints;
	private static Method addHintsMethod;
	/**
	 * Last seen values of the rendering hint system properties, compared by updateRenderingHints
	 * to decide whether the hints must be rebuilt.
	 */
	private static String hintAntiAliasing=null;
	private static String hintTextAntiAliasing=null;
	private static String hintRenderQuality=null;
	private static String hintAlphaInterpolation=null;
	private static String hintDithering=null;
	private static String hintFractionalMetrics=null;
	private static String hintInterpolation=null;
	private static String hintStrokeControl=null;

	/**
	 * Optional debugging dialog that shows the render tree.
	 */
	private static Object treeDialog;
	/**
	 * First holds the reflected getInstance method, then is replaced in doLayout by the dialog's
	 * showTree method.
	 */
	private static Method showTreeMethod;

	private boolean documentFocusOutline;

	Rectangle imageablePrintArea=null;

	/**
	 * Text-access cursor used by the public index methods; scratchPosition is passed when getText
	 * must not move the caller's cursor.
	 */
	private AccessPosition defaultPosition;
	private AccessPosition scratchPosition;
	private boolean scrollToFocus;

	private boolean loaded=false;

	/**
	 * Rendering hints and the tree dialog are loaded by reflection, and only on a Java 1.2 or
	 * later runtime, because both rely on classes that exist only there.
	 */
	static
	{
		if(JavaVersion.isV12orGreater())
		{
			renderingHints=instantiateRenderingHints(true);
			treeDialog=loadTreeDialog();
		}
	}

	/**
	 * Registers for load, unload, focus, blur and the mutation events in capture mode, so
	 * handleEvent sees them for every node in the document; colour properties are parsed here
	 * once, and updateSelectionColors then fills colours that were not configured from the pane.
	 */
	CSSLayout(StormData sdata,DDocument doc,CSSMatcher matcher)
	{
		this.sdata=sdata;
		this.doc=doc;
		this.matcher=matcher;
		theView=new TheView(doc,this);
		selectionAgent=new SelectionAgent(doc.getSelection());
		defaultPosition=new AccessPosition();
		scratchPosition=new AccessPosition();

		doc.addEventListener("load",this,true);
		doc.addEventListener("unload",this,true);
		doc.addEventListener("focus",this,true);
		doc.addEventListener("blur",this,true);
		doc.addEventListener("CSSModified",this,true);
		doc.addEventListener("DOMAttrModified",this,true);
		doc.addEventListener("DOMNodeInserted", this,true);
		doc.addEventListener("DOMNodeRemoved", this,true);
		doc.addEventListener("DOMSubtreeModified", this,true);

		/* Selection colors */

		String prop=Defs.property("ice.pilots.html4.selectionBackground");
		// An explicit selectionBackground property wins over the pane's colour; the static flag
		// stops updateSelectionColors from overwriting it.
		if(prop!=null)
		{
			char[] chars=prop.toCharArray();
			selectionBackground=CSSUtil.parseColor(chars,0,chars.length);
			selectionBackgroundSet=true;
		}

		prop=Defs.property("ice.pilots.html4.selectionColor");
		if(prop!=null)
		{
			char[] chars=prop.toCharArray();
			selectionColor=CSSUtil.parseColor(chars,0,chars.length);
			selectionColorSet=true;
		}

		//Test alpha support

		try
		{
			// Building a colour with an alpha component fails on runtimes without alpha support;
			// the Throwable is swallowed and alphaSupported stays false.
			new Color(80,80,80,80);
			alphaSupported=true;
		}
		catch(Throwable t){}

		// The image selection colour is derived in advance only when the background was
		// configured; otherwise getImageSelectionColor derives it on first use.
		if(selectionBackgroundSet)
			imageSelectionColor=CSSUtil.getImageSelectionColor(selectionBackground,alphaSupported);

		prop=Defs.property("ice.pilots.html4.inactiveSelectionBackground","lightgray");
		char[] chars=prop.toCharArray();
		// Inactive selection and highlight colours fall back to the named defaults given to
		// Defs.property when the property is unset.
		inactiveSelectionBackground=CSSUtil.parseColor(chars,0,chars.length);

		prop=Defs.property("ice.pilots.html4.inactiveSelectionColor","white");
		chars=prop.toCharArray();
		inactiveSelectionColor=CSSUtil.parseColor(chars,0,chars.length);

		/* Highlighted word and color */

		prop=Defs.property("ice.pilots.html4.highlightColor","black");
		chars=prop.toCharArray();
		highlightColor=CSSUtil.parseColor(chars,0,chars.length);

		prop=Defs.property("ice.pilots.html4.highlightBackground","yellow");
		chars=prop.toCharArray();
		highlightBackground=CSSUtil.parseColor(chars,0,chars.length);

		updateSelectionColors();
	}

	public void setDocumentFocusOutline(boolean b)
	{
		this.documentFocusOutline=b;
	}

	final ObjectPool getObjectPool()
	{
		return doc.pilot.objectPool;
	}

	Object getLock()
	{
		return this.lock;
	}

	/**
	 * The reference is lowercased before lookup, matching how createBox stores keys; "top" counts
	 * as existing even when no element registers it.
	 */
	boolean refExists(String ref)
	{
		ref=ref.toLowerCase(); //Lowercase
		synchronized(getLock())
		{
			if(refMap.get(ref)!=null)
				return true;
		}

		if(ref.equals("top")) //Back to top
			return true;
		else
			return false;
	}

	/**
	 * Returns the absolute y of the first box for the referenced node, or -1 when the reference is
	 * unknown or the node has no box; postLayout treats -1 as not ready yet.
	 */
	int getRefPos(String ref)
	{
		synchronized(getLock())
		{
			DNode node=(DNode)refMap.get(ref.toLowerCase()); //Lowercase
			if(node!=null)
			{
				CSSBox box=findCSSBox(node);
				if(box!=null)
				{
					Point pos=new Point();
					box.findAbsolutePosition(pos);
					return pos.y;
				}
			}
		}
		return -1;
	}

	DNode getRefNode(String ref)
	{
		DNode node=null;
		synchronized(getLock())
		{
			node=(DNode)refMap.get(ref.toLowerCase()); //Lowercase
		}
		return node;
	}

	void setWaitForRef(String ref)
	{
		pendingRef=ref;
	}

	void setPresetScrollPos(int presetScrollY)
	{
		this.pendingScrollY=presetScrollY;
	}

	void setPresetScrollPosition(int presetScrollX,int presetScrollY)
	{
		this.pendingScrollX=presetScrollX;
		this.pendingScrollY=presetScrollY;
	}

	/**
	 * Values outside 1 to 4096 are ignored without error; a valid zoom bumps the document mutation
	 * so the next layout rebuilds every box with the new zoom.
	 */
	void setLayoutZoom(int zoom)
	{
		if(zoom<1 || zoom>4096)
			return;

		this.zoom=zoom;
		doc.mutate();
		validateLayout();
	}

	int getLayoutZoom()
	{
		return zoom;
	}

	void clear()
	{
		clear(true);
	}

	private void clear(boolean clearPane)
	{
		// Besides emptying maps and painters, disposes the top box and replaces the view;
		// clearPane false keeps the pane contents, which doLayout uses before rebuilding.
		mutation=0; //Force rebuild
		hasBeenPurged=true;
		refreshPending=false;

		//Reset the view:
		if(docPane!=null && clearPane)
			docPane.do_clear();

		theView=new TheView(doc,this);

		synchronized(getLock())
		{
			pressedBox=null;
			hoverBox=null;
			pressedNode=null;
			hoverNode=null;
			dynamicStyles=new Hashtable();
			refMap=new Hashtable();
			counters.clear();

			if(topBox!=null)
			{
				topBox.dispose();
				topBox=null;
			}

			parentBuildBox=null;
			focusedBox=null;
			floatPainter.clear();
			fixedPainter.clear();
			boxList.clear();

			if(focusManager!=null)
				focusManager.clearElements();

			hasFixedImage=false;
			outlinePainter.clear();

			needsRebuild=true;
		}
	}

	/**
	 * With no pane there is nothing to show, so the layout counts as valid; a top box whose
	 * minWidth is still 0 is treated as not laid out yet.
	 */
	boolean isLayoutValid()
	{
		if(docPane==null)
			return true;

		if(topBox!=null && topBox.minWidth==0)
			return false;

		return (doc.getMutation()==mutation);
	}

	/**
	 * A changed document schedules a rebuild through refresh(); otherwise the existing layout is
	 * only repainted.
	 */
	void validateLayout()
	{
		if(docPane==null)
			return;

		if(doc.getMutation()!=mutation)
			refresh();
		else
			docPane.reqRepaint();
	}

	int getWidth()
	{
		if(topBox!=null)
			return topBox.width;
		return 0;
	}

	int getHeight()
	{
		if(topBox!=null)
			return topBox.height;
		return 0;
	}

	boolean containsFixedBoxes()
	{
		if(fixedPainter!=null)
			return !fixedPainter.isEmpty() || hasFixedImage;
		return false;
	}

	/**
	 * With no active viewport this counts as active; otherwise it is active only when the active
	 * viewport's id equals this pilot's viewport id.
	 */
	public boolean isViewportActive()
	{
		Viewport vp=doc.getPilot().getStorm().getActiveViewport();
		if(vp==null)
			return true;
		else
		{
			String vpid=vp.getId();
			if( doc.getPilot().getViewportId().equals(vpid) )
				return true;
		}
		return false;
	}

	public Color getSelectionColor()
	{
		if(isViewportActive())
			return selectionColor;
		else
			return inactiveSelectionColor;
	}

	public Color getSelectionBackground()
	{
		if(isViewportActive())
			return selectionBackground;
		else
			return inactiveSelectionBackground;
	}

	public boolean isSupportsTransparency()
	{
		return alphaSupported;
	}

	public Color getHighlightColor()
	{
		return highlightColor;
	}

	public Color getHighlightBackground()
	{
		return highlightBackground;
	}

	/**
	 * The derived colour is cached against the last background seen, so it is only recomputed when
	 * the background changes, for example when the viewport switches between active and inactive
	 * colours.
	 */
	public Color getImageSelectionColor()
	{
		Color background=getSelectionBackground();

		if(!background.equals(lastBackground))
		{
			lastBackground=background;
			imageSelectionColor=CSSUtil.getImageSelectionColor(lastBackground,alphaSupported);
		}
		return imageSelectionColor;
	}

	void paint(Graphics g)
	{
		// Cleared first so the outline painter starts empty for this pass; it is painted last,
		// above everything else.
		outlinePainter.clear();

		if(renderingHints!=null && g instanceof Graphics2D) //Paint with Java 2 rendering hints
		{
			try
			{
				// Adds the configured hints to the Graphics2D before painting; a failure is logged
				// and painting goes on with the default hints.
				addHintsMethod.invoke(g,new Object[]{renderingHints});
			}
			catch(Exception ex)
			{
				if(Debug.ex) Debug.ex(ex);
			}
		}

		synchronized(getLock())
		{
			if(topBox!=null)
			{
				// Painting order sets stacking: backgrounds, floats with negative z-index, normal
				// flow, positioned boxes, floats with positive z-index, then outlines.
				topBox.paintBackground(g,g.getClipBounds(),0,0,getWidth(),getHeight(),0);
				floatPainter.paintNegativeZ_Indices(g);
				topBox.paint(g);
				boxList.paint(g);
				floatPainter.paintPositiveZ_Indices(g);
				outlinePainter.paint(g); //The topmost
			}
		}

		//Draw document focus notification:
		if(focusManager!=null && focusOutline!=null && focusManager.isFrameFocused())
			drawFocusOutline(g,focusOutline);
	}

	private void drawFocusOutline(Graphics g,CSSAttribs ca)
	{
		// A zero or negative outline width leaves the focus outline undrawn.
		if(ca.outline_width<=0) //Not specified
			return;

		g.setColor(ca.outline_color);

		//==Window coordinate system
		final int width=docPane.getPaneWidth();
		final int height=docPane.getPaneHeight();

		// Lines run along the visible area, offset by the scroll position; the far edges are
		// pulled in by the outline width so the line stays inside, e.g. pane width 800, scroll 0,
		// width 2 puts the right line at x 798.
		final int startX=docPane.getScrollX();
		final int startY=docPane.getScrollY();
		final int endX=startX + width - ca.outline_width;
		final int endY=startY + height - ca.outline_width;

		//Draw the border around the visible area:
		CSSUtil.drawStyledLine(g,startX,startY,endX,startY,ca.outline_style,ca.outline_width); //Top
		CSSUtil.drawStyledLine(g,startX,startY,startX,endY,ca.outline_style,ca.outline_width); //Left
		CSSUtil.drawStyledLine(g,endX,startY,endX,endY,ca.outline_style,ca.outline_width); //Right
		CSSUtil.drawStyledLine(g,startX,endY,endX,endY,ca.outline_style,ca.outline_width); //Bottom
	}

	/**
	 * Paints the fixed-position boxes.
	 */
	void paintFixed(Graphics g)
	{
		// Fixed boxes are not painted by paint(); the caller paints them through here, negative
		// z-index layer first.
		if(fixedPainter!=null)
		{
			fixedPainter.paintNegativeZ_Indices(g);
			fixedPainter.paintPositiveZ_Indices(g);
		}
	}

	void layout(int maxWidth,int maxHeight)
	{
		doLayout(maxWidth,maxHeight);
	}

	private void doLayout(int maxWidth,int maxHeight)
	{
		// Counted before anything else so that any handler dispatched during this layout sees a
		// changed count.
		layoutCount++; //Lets dispatchToNode() notice the relayout
		int w,h;

		checkDocumentFocusOutline();

		if(docPane!=null)
			docPane.setCursor(java.awt.Cursor.DEFAULT_CURSOR);

		doc.notifyLayoutBegin();

		DNode focusedReference=null;

		//Rebuild the box tree if the document has changed since the last build:
		if(mutation!=doc.getMutation())
		{
			// The focused element is remembered before the rebuild, because the rebuild replaces
			// its box; it is refocused after layout when scrollToFocus is set.
			if(focusManager!=null)
				focusedReference=focusManager.getFocusedElement();

			// If clear() already ran, needsRebuild is set and the tree is already gone; otherwise
			// the old tree is cleared here without clearing the pane.
			if(!needsRebuild)
				clear(false);

			buildTree();
		}

		synchronized(getLock())
		{
			// Floats are collected again on each layout, so the painter is emptied before the top
			// box is laid out.
			floatPainter.clear();

			// An empty document (no top box) still ends with notifyLayoutEnd, so begin and end
			// stay paired.
			if(topBox==null)
			{
				doc.notifyLayoutEnd();
				return;
			}

			updateSelectionColors();

			// Minimum and maximum widths are computed before layout; the top box starts at 0,0
			// with the full available width.
			topBox.calcMinMaxWidths();
			topBox.ox=0;
			topBox.oy=0;

			w=maxWidth;
			topBox.width=w;
			h=maxHeight;

			FloatManager fman=new FloatManager(0,w);
			topBox.layout(w,h,fman);

			// Whatever skipTill(w) returns is added to the top box's height, and the float
			// manager's first floater becomes the head of the float painter.
			topBox.height+=fman.skipTill(w);
			CSSBox firstToBePainted=fman.getFirstFloater(); //Null ok

			if(firstToBePainted!=null)
				floatPainter.add(firstToBePainted);

			fixedPainter.layout(maxWidth,maxHeight);
			boxList.layout(topBox);

			// The top box widens to its minimum width only when both the available width and the
			// laid-out width are below it, so content too wide for the pane is not clipped.
			if(w<topBox.minWidth && topBox.width<topBox.minWidth)
				topBox.width=topBox.minWidth;
		}

		if(focusManager!=null)
		{
			focusManager.layoutComplete();
			if(scrollToFocus && focusedReference!=null)
				focusManager.setFocusedBox(focusedReference);
		}

		doc.notifyLayoutEnd();

		//Layout has been changed, get the box under the pointer:
		if(lastEventX!=-1 && hoverBox==null)
			updateHover(null,lastEventX,lastEventY,lastScrollX,lastScrollY,false); //Don't send events

		if(treeDialog!=null)
		{
			try
			{
				// The method is looked up again on each layout; any reflection failure drops the
				// dialog for good.
				showTreeMethod=treeDialog.getClass().getMethod("showTree",new Class[]{CSSBox.class});
				showTreeMethod.invoke(treeDialog,new Object[]{topBox});
			}
			catch(Exception ex)
			{
				treeDialog=null;
			}
		}

		// Marks the default text cursor for a recount, so the next checkInit refreshes its totals
		// for the new layout.
		defaultPosition._needsReview=true;

		if(JavaVersion.isV12orGreater())
			updateRenderingHints();
	}

	private void updateSelectionColors()
	{
		// Pane colours are followed only when no property fixed them.
		if(!selectionBackgroundSet && docPane!=null) //Not "ice.pilots.html4.selectionBackground"
		{
			Color newBack=docPane.getSelectionBackground();
			if(!newBack.equals(selectionBackground))
			{
				selectionBackground=newBack;
			}
		}

		if(!selectionColorSet && docPane!=null) //Not "ice.pilots.html4.selectionColor"
			selectionColor=docPane.getSelectionColor();
	}

	/**
	 * Publishes a property change event through the pilot.
	 */
	void publishEvent(String propertyName,String oldValue,String newValue)
	{
		doc.pilot.firePropertyChange(propertyName,oldValue,newValue);
	}

	/**
	 * Rereads the rendering hint system properties and
	 * recreates the rendering hints if any of them changed.
	 */
	private static void updateRenderingHints()
	{
		// A hint is reloaded only when its property is now non-null and differs from the stored
		// value (or none was stored); a property that was removed does not trigger a reload, so
		// the old value stays in use.
		String newAntiAliasing=Defs.sysProperty("ice.pilots.html4.antiAliasing");
		String newTextAntiAliasing=Defs.sysProperty("ice.pilots.html4.textAntiAliasing");
		String newRenderQuality=Defs.sysProperty("ice.pilots.html4.renderQuality");
		String newAlphaInterpolation=Defs.sysProperty("ice.pilots.html4.alphaInterpolation");
		String newDithering=Defs.sysProperty("ice.pilots.html4.dithering");
		String newFractionalMetrics=Defs.sysProperty("ice.pilots.html4.fractionalMetrics");
		String newInterpolation=Defs.sysProperty("ice.pilots.html4.interpolation");
		String newStrokeControl=Defs.sysProperty("ice.pilots.html4.strokeControl");

		boolean reload=false;

		if(newAntiAliasing!=null && hintAntiAliasing!=null && hintAntiAliasing.equals(newAntiAliasing)==false || newAntiAliasing!=null && hintAntiAliasing==null)
		{
			hintAntiAliasing=newAntiAliasing;
			reload=true;
		}
		if(newTextAntiAliasing!=null && hintTextAntiAliasing!=null && hintTextAntiAliasing.equals(newTextAntiAliasing)==false || newTextAntiAliasing!=null && hintTextAntiAliasing==null)
		{
			hintTextAntiAliasing=newTextAntiAliasing;
			reload=true;
		}
		if(newRenderQuality!=null && hintRenderQuality!=null && hintRenderQuality.equals(newRenderQuality)==false || newRenderQuality!=null && hintRenderQuality==null)
		{
			hintRenderQuality=newRenderQuality;
			reload=true;
		}
		if(newAlphaInterpolation!=null && hintAlphaInterpolation!=null && hintAlphaInterpolation.equals(newAlphaInterpolation)==false || newAlphaInterpolation!=null && hintAlphaInterpolation==null)
		{
			hintAlphaInterpolation=newAlphaInterpolation;
			reload=true;
		}
		if(newDithering!=null && hintDithering!=null && hintDithering.equals(newDithering)==false || newDithering!=null && hintDithering==null)
		{
			hintDithering=newDithering;
			reload=true;
		}
		if(newFractionalMetrics!=null && hintFractionalMetrics!=null && hintFractionalMetrics.equals(newFractionalMetrics)==false || newFractionalMetrics!=null && hintFractionalMetrics==null)
		{
			hintFractionalMetrics=newFractionalMetrics;
			reload=true;
		}
		if(newInterpolation!=null && hintInterpolation!=null && hintInterpolation.equals(newInterpolation)==false || newInterpolation!=null && hintInterpolation==null)
		{
			hintInterpolation=newInterpolation;
			reload=true;
		}
		if(newStrokeControl!=null && hintStrokeControl!=null && hintStrokeControl.equals(newStrokeControl)==false || newStrokeControl!=null && hintStrokeControl==null)
		{
			hintStrokeControl=newStrokeControl;
			reload=true;
		}

		// Passing false makes instantiateRenderingHints use the static hint fields just updated
		// instead of reading the properties again.
		if(reload)
			renderingHints=instantiateRenderingHints(false); //false: hints already read
	}

	void postLayout()
	{
		// A pending reference wins over a preset scroll position; it stays pending across layouts
		// until getRefPos finds it, and the vertical scroll then jumps to its y.
		if(pendingRef!=null)
		{
			int vPos=getRefPos(pendingRef);
			if(vPos>=0)
			{
				pendingRef=null;

				if(docPane!=null)
					docPane.setScrollPosition(0,vPos);
			}
		}
		else if(pendingScrollX>0 || pendingScrollY>0)
		{
			// A preset position is applied only once: it is zeroed after use, so later layouts do
			// not scroll back.
			docPane.setScrollPosition(pendingScrollX,pendingScrollY);
			pendingScrollX=0;
			pendingScrollY=0;
		}
	}

	void addFixedBox(CSSBox box)
	{
		fixedPainter.add(box);
	}

	/**
	 * Relatively and absolutely positioned boxes both go to the same BoxList, keyed by their
	 * containing block.
	 */
	void addRelativeBox(CSSBox childBox,CSSBox blockBox)
	{
		boxList.addChild(childBox,blockBox);
	}

	void addAbsoluteBox(CSSBox childBox,CSSBox blockBox)
	{
		boxList.addChild(childBox,blockBox);
	}

	FocusManager getFocusManager()
	{
		return focusManager;
	}

	void setFocusManager(FocusManager fm)
	{
		this.focusManager=fm;
	}

	private void buildTree()
	{
		int mutation;

		// Collects ScrollBox instances and boxes of replaced elements while the tree is built;
		// embedded object painters are created for them after the lock is released.
		Vector childBoxList=new Vector(); //Boxes that need object painters

		synchronized(getLock())
		{
			// Everything derived from the old tree is reset, and the mutation count is read under
			// the lock so it matches the DOM the tree is built from.
			pressedBox=null;
			hoverBox=null;
			pressedNode=null;
			hoverNode=null;
			mutation=doc.getMutation();
			focusedBox=null;
			dynamicStyles.clear();
			refMap.clear();
			counters.clear();

			floatPainter.clear();
			fixedPainter.clear();
			boxList.clear();

			maxOutlineWidth=0;

			matcher.build();

			DElement topNode=(DElement)doc.getDocumentElement();

			// With no document element the method returns before this.mutation is updated, so the
			// document still counts as changed and the next layout tries again.
			if(topNode==null)
				return;

			parentBuildBox=null;

			// parentBuildBox is null while the root box is created, so the matcher gets no parent
			// for it.
			topBox=createBox(topNode);
			if(forceGC) { System.gc(); System.gc(); }

			buildChildren(topNode,topBox,childBoxList);
			parentBuildBox=null;
			substBoxes.clear();
			needsRebuild=false;
		}

		ObjectPool op=this.getObjectPool();
		// Object painters are created between beginCreating and endCreating on the pool; iframe
		// painters get no box.
		op.beginCreating();
		ObjectPainter painter;

		DNodeList allif=(DNodeList)doc.getIFrames();
		int total=allif.getLength();

		if(total>0)
		{
			for(int i=0;i<total;i++)
			{
				DElement iframe=(DElement)allif.item(i);

				painter=op.createEmbeddedObjectPainter(iframe,null);

				if(painter!=null)
					painter.setBox(null);
			}

			// For a page restored from history, listeners are told the child viewports are ready
			// once the iframe painters exist.
			if(doc.pilot.isFromHistory)
				doc.pilot.firePropertyChange("viewport",null,"childrenReady");
		}

		for(int i=0,size=childBoxList.size();i!=size;i++)
		{
			CSSBox boxWithObjects=(CSSBox)childBoxList.elementAt(i);
			DElement objectElement=(DElement)boxWithObjects.getDomNode();

			if(objectElement!=null)
			{
				// Each painter found is wrapped in an ObjectBox and appended as the last child of
				// the box that collected it.
				painter=op.createEmbeddedObjectPainter(objectElement,boxWithObjects);

				if(painter!=null)
				{
					ObjectBox obox=new ObjectBox(painter,this);
					boxWithObjects.addChild(obox);
					initObjectBox(obox,painter);
				}
			}
		}

		op.endCreating();
		childBoxList.removeAllElements();

		// The stored count is updated only after all object boxes exist, so isLayoutValid reports
		// valid only for a fully built tree.
		this.mutation=mutation;

		doc.notifyLayoutBuilt();
	}

	/**
	 * @param dnode Node whose children are visited.
	 * @param box Parent CSSBox of this subtree.
	 * @param childBoxList Collects the boxes that need object painters.
	 */
	private void buildChildren(DNode dnode,CSSBox box,Vector childBoxList)
	{
		// Children are visited in DOM order; text nodes and some boxes change parentBuildBox, so
		// the parent for the next sibling is read back from it after each child and is not always
		// the box passed in.
		Vector countersToReset=null;

		for(DNode lonode=dnode.getFirstDChild();lonode!=null;lonode=lonode.next)
		{
			//Check abort:
			if(lowMemCountdown>0)
				lowMemCountdown=200;
			else if(MemoryManager.getInstance().isLowMemory())
			{
				doc.pilot.clear("text/html");
				ICEException x=new ICEException(1,4,2);
				doc.pilot.firePropertyChange("contentLoading",x,"error");

				throw new RuntimeException("low mem in layout");
			}

			// A detached box (no parent box) with a registered substitute is replaced by it, and
			// the entry is removed so the swap happens once.
			if(box.parentBox==null && substBoxes.isEmpty()==false)
			{
				CSSBox newBox=(CSSBox)substBoxes.get(box);

				if(newBox!=null)
				{
					substBoxes.remove(box);
					box=newBox;
				}
			}

			parentBuildBox=box;
			CSSBox childBox=null;

			if(lonode instanceof DElement)
			{
				DElement loel=(DElement)lonode;

				// Replaced elements go through visitObjectElement, which returns null, so no
				// subtree is built under them here.
				if(loel.isReplacedElement())
					childBox=visitObjectElement(loel,childBoxList);
				else
					childBox=createBox(loel); //Can be null
			}
			else if(lonode instanceof DTextNode)
				childBox=createTextBox((DTextNode)lonode);

			box=parentBuildBox;

			// A counter reset made while this child was created is captured here, and dropped
			// again once the child's subtree is done, so the reset applies to this element and its
			// descendants only.
			if(pendingCounters!=null)
			{
				countersToReset=pendingCounters;
				pendingCounters=null;
			}

			if(childBox!=null)
			{
				if(childBox instanceof ScrollBox)
					childBoxList.addElement(childBox);

				// addChild may return a different box; the :before box is inserted first, and the
				// returned box becomes the parent for the element's content.
				if(pseudoBefore!=null)
				{
					CSSBox pseudo=pseudoBefore;
					pseudoBefore=null;
					childBox=childBox.addChild(pseudo);
				}

				if(pseudoAfter!=null)
				{
					// The :after box is appended to the box in use after the :before step, and
					// only after the subtree is built, so it lands after all generated content.
					CSSBox box2=childBox;
					CSSBox pseudo=pseudoAfter;
					pseudoAfter=null;

					buildChildren(lonode,childBox,childBoxList);
					box2.addChild(pseudo);
				}
				else
					buildChildren(lonode,childBox,childBoxList); //Build subtree

				childBox.notifyChildrenGenerated();
			}

			if(countersToReset!=null)
			{
				counters.removeCounters(countersToReset);
				countersToReset=null;
			}
		}
	}

	protected void initObjectBox(ObjectBox obox,ObjectPainter painter)
	{
		painter.setBox(obox);
	}

	String getCounterValue(String identifier,boolean counters,String separator, int listStyleType)
	{
		return this.counters.getCounterValue(identifier,counters,separator,listStyleType);
	}

	void incCounters(Vector counters)
	{
		this.counters.incCounters(counters);
	}

	void updateCounters(Vector counters)
	{
		this.counters.updateCounters(counters);
	}

	void resetCounters(Vector counters)
	{
		this.pendingCounters=counters;
		this.counters.resetCounters(counters);
	}

	private final CSSBox createBox(DElement d)
	{
		// The matcher may return null (no box for this element); then nothing is registered.
		CSSBox box=matcher.createCSSBox(d,parentBuildBox,this);

		if(box!=null)
		{
			// Print layouts do not overwrite the element's cached box, which findCSSBox reads
			// first for the screen layout.
			if(!this.inPrintMode)
				d.hack_box=box;

			if(d.isFocusable() && focusManager!=null)
				focusManager.registerNewElement(box,d);

			//Register the reference targets, lowercased:
			if(d.tagId==1)
			{
				// Elements with tagId 1 register attribute 63, falling back to attribute 50; other
				// elements register a non-empty attribute 50. Keys are lowercased to match
				// refExists and getRefPos.
				String ref=d.getAttribute(63);

				if(ref==null)
					ref=d.getAttribute(50);

				if(ref!=null)
					refMap.put(ref.toLowerCase(),d);
			}
			else
			{
				String id=d.getAttribute(50);
				if(id!=null && id.length()!=0)
					refMap.put(id.toLowerCase(),d);
			}

			//Check the background image needs:
			if(box.css.background_image!=null)
			{
				// A fixed background image is recorded so containsFixedBoxes reports true even
				// when there are no fixed boxes.
				if((box.css.background_params & CSSAttribs.BACKGROUND_FIXED)!=0)
					this.hasFixedImage=true;

				if(printBackEnabled)
					box.loadBackgroundImage(doc);
			}
		}

		return box;
	}

	void setPrintBack(boolean enable)
	{
		this.printBackEnabled=enable;
	}

	boolean getPrintBack()
	{
		return printBackEnabled;
	}

	final CSSBox visitObjectElement(DElement d,Vector childBoxList)
	{
		CSSBox eb=createBox(d);

		if(eb!=null)
		{
			// The box is queued so buildTree creates an embedded object painter for it.
			childBoxList.addElement(eb);

			//Register the areas of the image map:

			String map=d.getAttribute(112);

			// The attribute value must be longer than one character; its first character is
			// dropped before the map name is looked up, and each area of the map is registered for
			// focus under this box.
			if(map!=null && focusManager!=null && map.length()>1)
			{
				Node mapNode=doc.getMaps().namedItem(map.substring(1)); //Skip the leading '#'

				if(mapNode instanceof DMapElement)
				{
					DMapElement maps=(DMapElement)mapNode;

					for(int i=0;i<maps.getAreas().getLength();i++)
						focusManager.registerNewElement(eb,(DElement)maps.getAreas().item(i));

					return null;
				}
			}
		}

		return null;
	}

	private final CSSBox createTextBox(DTextNode textNode)
	{
		// Text is appended to the current parent; whatever addChild returns becomes the parent for
		// the following siblings, so null is returned to skip subtree building.
		TextBox textBox=new TextBox(textNode,this);
		parentBuildBox=parentBuildBox.addChild(textBox);

		return null; //Use parentBuildBox for the next child
	}

	/*
	 * Get the visible box at the given position.
	 */
	CSSBox getBoxAt(int x,int y,int scrollX,int scrollY,Point relativePoint)
	{
		// Fixed boxes are hit-tested in pane coordinates, the rest in document coordinates (scroll
		// added); the first layer that hits wins: fixed, positioned, floats, then normal flow. A
		// box whose visibility bit is clear counts as no hit.
		CSSBox box=fixedPainter.getBoxAt(x,y,relativePoint);
		if(box==null)
			box=boxList.getBoxAt(x+scrollX,y+scrollY,relativePoint);
		if(box==null)
			box=floatPainter.getBoxAt(x+scrollX,y+scrollY,relativePoint);
		if(box==null && topBox!=null)
			box=topBox.getBoxAt(x+scrollX,y+scrollY,relativePoint);

		if(box!=null && (box.css.misc & CSSAttribs.MISC_VISIBILITY)==0)
			box=null;

		return box;
	}

	void handleEvent(DOMUIEvent event)
	{
		handleInput(event);
	}

	private void handleInput(DOMUIEvent event)
	{
		// With no top box there is nothing under the pointer, so input is ignored.
		if(topBox==null) //Document is empty
			return;

		int absX=event.getPosX();
		int absY=event.getPosY();
		int scrollX=event.getScrollX();
		int scrollY=event.getScrollY();

		switch(event.typeId)
		{
			case DOMEvent.MOUSEDOWN:
			{
				long time=System.currentTimeMillis();
				short buttons=event.getMouseButtons();

				// A press with the same buttons within 400 ms of the previous one raises the click
				// count: presses at 0, 300 and 600 ms give detail 1, 2, 3; a 500 ms gap resets it
				// to 1.
				if(time-lastClickTime<400L && lastButtons==buttons)
					clickCount++;
				else
					clickCount=1;

				lastClickTime=time;
				lastButtons=buttons;

				event.detail=clickCount;

				// The press goes to whatever is hovered; event coordinates are rewritten relative
				// to that box before dispatch.
				pressedBox=hoverBox;
				pressedNode=hoverNode;

				if(pressedNode!=null)
				{
					event.setPosX(pointerPos.x);
					event.setPosY(pointerPos.y);

					// A false result means a handler caused a layout, so the stored boxes may be
					// stale and nothing more is done with them.
					if(dispatchToNode(event,pressedNode)==false)
						return;
				}

				if(pressedBox!=null)
					pressedBox.applyDynamicStyle(event.typeId);

				break;
			}
			case DOMEvent.MOUSEUP:
			{
				// Mouse-up goes to the node now under the pointer, which may differ from the
				// pressed one; press state is cleared in all cases.
				if(hoverNode!=null)
				{
					event.detail=clickCount;
					event.setPosX(pointerPos.x);
					event.setPosY(pointerPos.y);
					event.relatedNode=hoverNode;

					if(dispatchToNode(event,hoverNode)==false)
						return;

					if(pressedBox!=null)
						pressedBox.applyDynamicStyle(event.typeId);
				}

				pressedBox=null;
				pressedNode=null;

				break;
			}
			case DOMEvent.MOUSEOVER:
			{
				updateHover(event,absX,absY,scrollX,scrollY,true);
				break;
			}
			case DOMEvent.MOUSEMOVE:
			{
				handleEnter(event,absX,absY,scrollX,scrollY);
				break;
			}
			case DOMEvent.MOUSEOUT:
			{
				clickCount=0;
				handleExit(event);

				break;
			}
			case DOMEvent.KEYPRESS:
			case DOMEvent.KEYDOWN:
			case DOMEvent.KEYUP:
			case DOMEvent.HELP:
			{
				//Deliver to the focused element, or the body by default
				DNode target=null;

				// Key events go to the focused box's node, or to the body when nothing is focused.
				if(focusedBox!=null)
					target=focusedBox.getDomNode();

				if(target==null)
					target=(DNode)doc.getBody();

				if(target!=null)
				{
					if(dispatchToNode(event,target)==false)
						return;
				}

				break;
			}
			default:
				break;
		}
	}

	/**
	 * Updates the box and node under the pointer
	 * and optionally dispatches the event to the node.
	 */
	private final void updateHover(DOMUIEvent event,int absX,int absY,int scrollX,int scrollY,boolean dispatch)
	{
		// Also called from doLayout with a null event and dispatch false; nodeAfterMap is set only
		// when an event exists, and the event is used only when dispatching.
		CSSBox capture=getBoxAt(absX,absY,scrollX,scrollY,pointerPos);

		DNode node=null;

		if(capture!=null)
		{
			if(capture instanceof ObjectBox)
			{
				// An ObjectBox can report a different node for the point (such as an area of an
				// image map); the box's own node is then recorded in nodeAfterMap.
				node=((ObjectBox)capture).getDomNode(pointerPos.x,pointerPos.y);

				if(node!=capture.getDomNode() && event!=null)
					event.nodeAfterMap=capture.getDomNode();
			}
			else
				node=capture.getDomNode();
		}

		this.hoverBox=capture;
		this.hoverNode=node;
		// The position is kept so doLayout can find the hovered box again after a relayout.
		this.lastEventX=absX; //To revalidate after a layout change
		this.lastEventY=absY;
		this.lastScrollX=scrollX;
		this.lastScrollY=scrollY;

		if(node!=null && dispatch)
		{
			event.setPosX(pointerPos.x);
			event.setPosY(pointerPos.y);

			if(dispatchToNode(event,node)==false)
				return;
		}

		notifyBox(capture,DOMEvent.MOUSEOVER);

		// A cursor value of -1 leaves the current cursor unchanged.
		if(capture!=null && capture.css.cursor>=0) //-1 = auto
			docPane.setCursor(capture.css.cursor);
	}

	private final void handleExit(DOMUIEvent event)
	{
		CSSBox last=this.hoverBox;
		DNode lastNode=this.hoverNode;

		this.hoverBox=null;
		this.hoverNode=null;
		// -1 marks the pointer as outside, so doLayout stops looking for a hovered box.
		this.lastEventX=-1;

		if(lastNode!=null)
		{
			if(dispatchToNode(event,lastNode)==false)
				return;
		}

		if(last!=null && last.css.cursor>=0) //-1 = auto
		{
			docPane.setCursor(java.awt.Cursor.DEFAULT_CURSOR);
		}

		// The exited box gets the dynamic style for this event's type, e.g. MOUSEOUT.
		notifyBox(last,event.typeId);
	}

	/**
	 * Updates the box and node under the pointer and, when they
	 * change, sends the exit and enter events to the old and new node.
	 */
	private final void handleEnter(DOMUIEvent event,int absX,int absY,int scrollX,int scrollY)
	{
		// Hover state is replaced before any dispatch, so handlers already see the new hovered
		// node.
		CSSBox capture=getBoxAt(absX,absY,scrollX,scrollY,pointerPos);

		DNode node=null;

		if(capture!=null)
		{
			if(capture instanceof ObjectBox)
			{
				node=((ObjectBox)capture).getDomNode(pointerPos.x,pointerPos.y);

				if(node!=capture.getDomNode())
					event.nodeAfterMap=capture.getDomNode();
			}
			else
				node=capture.getDomNode();
		}

		CSSBox last=this.hoverBox;
		DNode lastNode=this.hoverNode;

		this.hoverBox=capture;
		this.hoverNode=node;
		this.lastEventX=absX;
		this.lastEventY=absY;
		this.lastScrollX=scrollX;
		this.lastScrollY=scrollY;

		// Moving within the same box and node only forwards the move event with coordinates
		// relative to that box.
		if(capture==last && node==lastNode)
		{
			if(node!=null)
			{
				event.setPosX(pointerPos.x);
				event.setPosY(pointerPos.y);

				if(dispatchToNode(event,node)==false)
					return;
			}
		}
		else
		{
			// Moving to another box resets the click count, so a press on a new target starts at
			// 1.
			clickCount=0;

			//Send the exit event:

			if(lastNode!=null)
			{
				// The exit event is a fresh MOUSEOUT copied from the move event; its relatedNode
				// is the node being entered.
				DOMUIEvent exitEvent=(DOMUIEvent)doc.createDOMEvent(DOMEvent.MOUSEOUT);
				exitEvent.copyUIDataFrom(event);

				if(lastNode instanceof DAreaElement && last!=null)
				{
					DNode mapped=last.getDomNode();

					// When the mapped box's node has tagId 6, nodeAfterMap is the next sibling of
					// that node's parent instead of the node itself.
					if(mapped.tagId==6)
						exitEvent.nodeAfterMap=mapped.getParentDNode().getNextDSibling();
					else
						exitEvent.nodeAfterMap=mapped;
				}

				exitEvent.relatedNode=node;

				if(dispatchToNode(exitEvent,lastNode)==false)
					return;
			}

			if(last!=null && last.css.cursor>=0) //-1 = auto
				docPane.setCursor(java.awt.Cursor.DEFAULT_CURSOR);

			notifyBox(last,DOMEvent.MOUSEOUT);

			//Send the enter event:

			if(node!=null)
			{
				// The enter event mirrors the exit event: a fresh MOUSEOVER whose relatedNode is
				// the node being left, with coordinates relative to the new box.
				DOMUIEvent enterEvent=(DOMUIEvent)doc.createDOMEvent(DOMEvent.MOUSEOVER);
				enterEvent.copyUIDataFrom(event);

				if(node instanceof DAreaElement && capture!=null)
				{
					DNode mapped=capture.getDomNode();

					if(mapped.tagId==6)
						enterEvent.nodeAfterMap=mapped.getParentDNode().getNextDSibling();
					else
						enterEvent.nodeAfterMap=mapped;
				}

				enterEvent.setPosX(pointerPos.x);
				enterEvent.setPosY(pointerPos.y);
				enterEvent.relatedNode=lastNode;

				if(dispatchToNode(enterEvent,node)==false)
					return;
			}

			notifyBox(capture,DOMEvent.MOUSEOVER);

			if(capture!=null && capture.css.cursor>=0) //-1 = auto
			{
				docPane.setCursor(capture.css.cursor);
			}
		}
	}

	/**
	 * Dispatches the event to the node.
	 * @return false if a layout happened during the dispatch
	 */
	private boolean dispatchToNode(DOMUIEvent event,DNode node)
	{
		// Compares layoutCount before and after dispatch: any doLayout run by a handler increments
		// it and makes this return false.
		int jThreadCount=this.layoutCount;

		node.dispatchEvent(event);

		return jThreadCount==this.layoutCount;
	}

	private void notifyBox(CSSBox box,int activityId)
	{
		if(box==null)
			return;

		// A ButtonBox passes the style change on to its block.
		if(box instanceof ButtonBox)
			box=((ButtonBox)box).getBlock();

		box.applyDynamicStyle(activityId);

		// After the pointer leaves, the focused box gets its focus style back, since the hover
		// change may have overwritten it.
		if(activityId==DOMEvent.MOUSEOUT && focusedBox!=null)
			focusedBox.applyDynamicStyle(DOMEvent.FOCUS);

		if(activityId==DOMEvent.BLUR && focusedBox!=null)
		{
			// On blur, if slot 1 of the focused box's dynamic styles differs from its current
			// style, the hovered box gets its hover style applied again.
			CSSAttribs newAttribs=getDynamicStyle(focusedBox,1);

			if(newAttribs!=null)
			{
				if(focusedBox.css!=newAttribs)
				{
					if(hoverBox!=null)
					{
						hoverBox.applyDynamicStyle(DOMEvent.MOUSEOVER);
					}
				}
			}
		}
	}


	CSSAttribs getDynamicStyle(CSSBox box,int id)
	{
		// Dynamic styles are kept per DOM node, so a box without a node has none; id 4 reads the
		// same slot as 3, and ids outside the array give null.
		DNode node=box.getDomNode();
		if(node==null)
			return null;

		CSSAttribs[] dattribs=(CSSAttribs[])dynamicStyles.get(node);

		if(id==4)
			id=3;

		if(dattribs!=null && id>=0 && id<dattribs.length)
			return dattribs[id];
		else
			return null;
	}

	CSSBox findCSSBox(DNode dnode)
	{
		// Lookup order: the box cached on the element, a depth-first search of the normal tree,
		// then fixed and floating boxes, then the positioned boxes.
		CSSBox box=null;

		if(dnode instanceof DElement)
			box=((DElement)dnode).hack_box;

		if(box==null)
			box=findBoxForNode(topBox,dnode);

		if(box==null)
			box=findInPainter(fixedPainter,dnode);

		if(box==null)
			box=findInPainter(floatPainter,dnode);

		if(box==null)
			box=boxList.findCSSBox(dnode);

		return box;
	}

	ObjectBox getWrappedObjectBoxOrNull(CSSBox cSSBox)
	{
		// For an inline box, only its direct children are searched, and the first ObjectBox wins.
		if(cSSBox instanceof InlineBox)
		{
			for(CSSBox child=((InlineBox)cSSBox).first;child!=null;child=child.next)
			{
				if(child instanceof ObjectBox)
					return (ObjectBox)child;
			}
			return null;
		}
		if(cSSBox instanceof ObjectBox)
			return (ObjectBox)cSSBox;
		return null;
	}

	private CSSBox findInPainter(FloatPainter painter,DNode dnode)
	{
		// Walks the painter's chain of root boxes through next, searching each subtree until a
		// match is found.
		CSSBox root=painter.getFirst();
		CSSBox found=null;

		while(root!=null && found==null)
		{
			found=findBoxForNode(root,dnode);
			root=root.next;
		}

		return found;
	}

	/**
	 * @param box Scan from here
	 * @param dnode Content node
	 */
	private CSSBox findBoxForNode(CSSBox box,DNode dnode)
	{
		// Preorder depth-first search; the first box whose DOM node is the given node is returned,
		// so a node split over several boxes yields its first box.
		if(box==null)
			return null;

		if(box.getDomNode()==dnode)
			return box;

		CSSBox c=box.getFirstChild();
		CSSBox found=null;

		while(c!=null && found==null)
		{
			found=findBoxForNode(c,dnode);
			c=c.next;
		}

		return found;
	}

	public void setScrollToFocus(boolean enable)
	{
		this.scrollToFocus=enable;
	}

	void clearSelection()
	{
		// The selection methods below delegate to the selection agent and request a repaint so the
		// changed highlight appears.
		selectionAgent.clearSelection(this);
		docPane.reqRepaint();
	}

	void markDocument(int x1,int y1,int x2,int y2)
	{
		selectionAgent.markDocument(this,x1,y1,x2,y2);
	}

	void setSelection(int x1,int y1,int scrX,int scrY,int width,int height)
	{
		selectionAgent.setSelection(this,x1,y1,scrX,scrY,width,height);

		if(selectionAgent.isSelectionActive())
			docPane.reqRepaint();
	}

	void selectWord(int x,int y,int scrX,int scrY)
	{
		selectionAgent.selectWord(this,x,y,scrX,scrY);
		docPane.reqRepaint();
	}

	public void selectWordByIndex(int identifier)
	{
		selectionAgent.selectWordByIndex(this,identifier);
		docPane.reqRepaint();
	}

	public void selectWordRight()
	{
		selectionAgent.selectWordRight(this);
		docPane.reqRepaint();
	}

	public void selectSentenceLeft()
	{
		selectionAgent.selectSentenceLeft(this);
		docPane.reqRepaint();
	}

	public void selectSentenceRight()
	{
		selectionAgent.selectSentenceRight(this);
		docPane.reqRepaint();
	}

	public void selectWordLeft()
	{
		selectionAgent.selectWordLeft(this);
		docPane.reqRepaint();
	}

	public void selectCharRight()
	{
		selectionAgent.selectCharRight(this);
		docPane.reqRepaint();
	}

	public void selectCharLeft()
	{
		selectionAgent.selectCharLeft(this);
		docPane.reqRepaint();
	}

	public DNode getStartContainer()
	{
		return selectionAgent.getStartContainer();
	}

	public DNode getEndContainer()
	{
		return selectionAgent.getEndContainer();
	}

	public boolean isSelection()
	{
		// Selection is never reported while in print mode.
		return this.selectionAgent.isSelectionActive() & !inPrintMode;
	}

	public boolean isInSelection(DNode node)
	{
		return this.selectionAgent.isInside(node);
	}

	public boolean isInSelection(int x1,int y1,int scrX,int scrY)
	{
		return this.selectionAgent.isInside(this,x1,y1,scrX,scrY);
	}

	/**
	 * @return the resolved href of the nearest enclosing anchor at x,y
	 */
	public String getHyperlinkAt(int x,int y,int x2,int y2)
	{
		if(topBox==null)
			return null;

		Point point=new Point();
		CSSBox box=this.getBoxAt(x,y,x2,y2,point);

		if(box==null)
			return null;

		DNode node=box.getDomNode();

		// Walks up from the node under the point, so a hit on text inside an anchor still finds
		// it; anchors without an href are skipped.
		while(node!=null)
		{
			if(node instanceof DAnchorElement)
			{
				String href=((DAnchorElement)node).getHref();

				if(href!=null)
					return doc.resolveUrl(href);
			}

			node=node.parent;
		}

		return null;
	}

	public DElement getSelectionDElement()
	{
		return selectionAgent.getSelectionParentNode();
	}

	public void select(DNode start,int offset1,DNode end,int offset2)
	{
		selectionAgent.select(start,offset1,end,offset2,this);
		docPane.reqRepaint();
	}

	void selectAll()
	{
		selectionAgent.selectAll(this);
		docPane.reqRepaint();
	}

	public void postSelectedToClipboard()
	{
		selectionAgent.postSelectedToClipboard(this);
	}

	public void defineHighlight(int startIndex,int indexAfterEnd)
	{
		if(this.topBox!=null)
		{
			BlockBox root=(BlockBox)this.topBox;
			// Type 1 is the character unit; indices are made relative to the box found for the
			// start, e.g. start 120 and end 125 in a box starting at 100 become 20 and 25. The end
			// is assumed to lie in the same box.
			CSSBox cn=root.findChildByIndex(1,startIndex);

			if(cn!=null)
			{
				startIndex-=cn.getStartingCharacterOffset(); //Relative to the box
				indexAfterEnd-=cn.getStartingCharacterOffset();
				this.selectionAgent.defineHighlight(cn,startIndex,indexAfterEnd);
				this.docPane.reqRepaint();
			}
		}
	}

	public void clearHighlights()
	{
		this.selectionAgent.clearHighlights();
		this.docPane.reqRepaint();
	}

	/**
	 * Scrolls the document so that the text node is visible.
	 */
	public void scrollToBox(DTextNode textNode)
	{
		// Only boxes with a positive width are scrolled to, and only when their corner is off
		// screen.
		TheView view=(TheView)doc.getDefaultView();

		if(view==null)
			return;

		Rectangle rectangle=new Rectangle();
		view.findBoundingBox(textNode,rectangle);

		if(rectangle.width>0)
		{
			if(docPane.isVisibleOnScreen(rectangle.x,rectangle.y)==false)
			{
				// A box narrower than the pane whose x lies within the pane width is reached by
				// scrolling vertically only, with x reset to 0; otherwise both axes scroll.
				if(rectangle.width<docPane.getPaneWidth() && rectangle.x<=docPane.getPaneWidth())
					docPane.setScrollPosition(0,rectangle.y);
				else
					docPane.setScrollPosition(rectangle.x,rectangle.y);
			}
		}
	}

	void paintCallback(Graphics g,ObjectPainter painter)
	{
		painter.draw(g);
	}

	/**
	 * Builds the document focus outline style from the
	 * "ice.pilots.html4.documentFocusOutlineStyle" property.
	 */
	final void checkDocumentFocusOutline()
	{
		// Rebuilt on every layout while document focus outlining is enabled.
		if(documentFocusOutline)
		{
			String property=Defs.sysProperty("ice.pilots.html4.documentFocusOutlineStyle","black dotted 1px");

			if(property!=null)
			{
				// Prefixing "outline: " lets the declaration parser be used: the name is
				// characters 0 to 7 ("outline") and the value starts at 9, after the colon and
				// space.
				property="outline: "+property;
				char[] declaration=property.toCharArray();
				CSSDecl decl=CSSLookup.parseDeclaration(sdata,declaration,0,7,9,property.length()-9);

				this.focusOutline=new CSSAttribs(sdata,getLayoutZoom());

				for(;decl!=null;decl=decl.next)
					CSSLookup.apply(focusOutline,decl,getLayoutZoom(),null);

				if(focusOutline.outline_color==null)
					focusOutline.color=Color.black;
			}
		}
	}

	public void handleEvent(Event event)
	{
		// While the pilot has layout updates suspended, all document events are ignored.
		if(doc.pilot.noLayoutUpdate!=0)
			return;

		DOMEvent jevent=(DOMEvent)event;

		switch(jevent.getTypeId())
		{
			case DOMEvent.LOAD:
			{
				// Only the first load triggers validation; unload resets the flag so a later load
				// validates again.
				if(!this.loaded)
				{
					this.loaded=true;
					validateLayout();
				}
				break;
			}
			case DOMEvent.UNLOAD:
			{
				if(this.loaded)
					this.loaded=false;

				break;
			}
			case DOMEvent.FOCUS:
			{
				DOMUIEvent uievent=(DOMUIEvent)jevent;

				// The focused box is stored before its focus style is applied; for a focused area,
				// the box at the event position plus one pixel is told with code 21 (22 on blur).
				DNode target=(DNode)jevent.getTarget();
				CSSBox box=findCSSBox(target);
				this.focusedBox=box;
				notifyBox(box,DOMEvent.FOCUS);

				if(target instanceof DAreaElement)
				{
					Point relativePoint=new Point();
					CSSBox map=getBoxAt(uievent.getPosX()+1,uievent.getPosY()+1,0,0,relativePoint);

					if(map instanceof ObjectBox)
						((ObjectBox)map).onBoxFocusChange(target,21);
				}

				break;
			}
			case DOMEvent.BLUR:
			{
				DOMUIEvent uievent=(DOMUIEvent)jevent;
				DNode target=(DNode)jevent.getTarget();
				notifyBox(findCSSBox(target),DOMEvent.BLUR);

				if(target instanceof DAreaElement)
				{
					Point relativePoint=new Point();
					CSSBox map=getBoxAt(uievent.getPosX()+1,uievent.getPosY()+1,0,0,relativePoint);

					if(map instanceof ObjectBox)
						((ObjectBox)map).onBoxFocusChange(target,22);
				}

				this.focusedBox=null;
				break;
			}
			case DOMEvent.DOMNodeInserted:
			{
				DMutationEvent mevent=(DMutationEvent)event;
				DNode newChild=(DNode)mevent.getTarget();

				// A mutation event with no target is dropped.
				if(newChild==null)
					return;

				append(mevent,newChild);

				break;
			}
			case DOMEvent.DOMSubtreeModified:
			case DOMEvent.DOMNodeRemoved:
			{
				// Removals and subtree changes always force a full rebuild.
				doc.mutate();
				validateLayout();
				break;
			}
			case DOMEvent.DOMAttrModified:
			{
				DMutationEvent mevent=(DMutationEvent)event;
				EventTarget target=mevent.getTarget();
				String attrName=mevent.getAttrName();

				// Elements with tagId 34 are handed to the pilot's frameset update and need no
				// relayout here.
				if(target instanceof DElement && ((DElement)target).tagId==34)
				{
					doc.pilot.updateFrameset((DElement)target);
					break;
				}

				if(target instanceof DInputElement)
				{
					// An input's type change updates the element and then continues through the
					// general handling; a value change is sent to its painter and only
					// revalidated, without marking the document mutated.
					if("type".equals(attrName))
						((DInputElement)target).updateType();
					else if("value".equals(attrName))
					{
						apply(mevent);
						validateLayout();
						return;
					}
				}

				// If an object painter handled the attribute, nothing else is done.
				if(apply(mevent))
					return;

				if(target instanceof DTextNode)
				{
					if("value".equals(attrName))
					{
						validateLayout();
						return;
					}
				}

				// A bgcolor change is repainted without rebuilding the boxes.
				if("bgcolor".equals(attrName))
				{
					docPane.reqRepaint();
					return;
				}

				doc.mutate();
				validateLayout();

				break;
			}
			case DOMEvent.CSSModified:
			{
				DMutationEvent mevent=(DMutationEvent)event;
				Element element=(Element)mevent.getTarget();
				String attrName=mevent.getAttrName();
				String value=mevent.getNewValue();

				// A removed style (null new value) cannot be patched in place, so the tree is
				// rebuilt.
				if(value==null)
				{
					doc.mutate();
					validateLayout();
					break;
				}

				// The document is marked mutated only when the in-place change reports false;
				// validateLayout then either rebuilds or just repaints.
				if(this.applyDynamicStyle(element,attrName,value)==false)
					doc.mutate();

				validateLayout();
				break;
			}
			default:
			{
				Defs.badArg();
				break;
			}
		}
	}

	/**
	 * Handles an inserted node.
	 */
	private void append(DMutationEvent event,DNode childNode)
	{
		// Name id 63 makes the parent select element's painter reload its options; name id 71 only
		// asks for the select painter; other inserted nodes force a rebuild.
		switch(childNode.getNameId())
		{
			case 63:
			{
				try
				{
					// A parent that is not a select element throws ClassCastException, which is
					// logged and ignored.
					DSelectElement list=(DSelectElement)((DOptionElement)childNode).getParentNode();

					if(list==null)
						return;

					DSelectElement.SelectPainter painter=list.getSelectPainter();

					if(painter!=null )
						painter.onOptionStructChange();

					break;
				}
				catch(ClassCastException ce)
				{
					if(Debug.ex)
						Debug.ex(ce);
					if(Debug.trace)
						Debug.trace("HTML.TAG_OPTION - classcast exp");

					return;
				}
			}
			case 71:
			{
				((DSelectElement)childNode).getSelectPainter();
				break;
			}
			default:
			{
				doc.mutate();
				validateLayout();
				break;
			}
		}
	}

	/**
	 * Passes an attribute change to the element's object painter.
	 * @return true if a painter handled the change
	 */
	private boolean apply(DMutationEvent event)
	{
		try
		{
			EventTarget target=event.getTarget();

			if(!(target instanceof DElement))
				return false;

			DElement element=(DElement)target;

			// Only elements with a node painter in the object pool are handled here; attribute
			// changes without an attribute name fall back to the general handling.
			ObjectPainter painter=this.getObjectPool().getNodePainter(element);

			if(painter==null)
				return false;

			String attrName=event.getAttrName();

			if(attrName==null)
				return false;

			DAttr attrNode=(DAttr)element.getAttributeNode(attrName);

			painter.onElementAttrChange(element,attrNode);

			return true;
		}
		catch(ClassCastException cce)
		{
			if(Debug.ex)
				Debug.ex(cce);
			if(Debug.trace)
				Debug.trace("BAD: "+event.toString());

			return false;
		}
	}

	/**
	 * Parses the style change and applies it to the element's box.
	 * @return false if a relayout is needed
	 */
	private boolean applyDynamicStyle(Element targetElement,String attrName,String attrValue)
	{
		// Name and value are joined into one array for the parser, e.g. "color" and "red" give
		// "colorred" with the name at 0 to 5 and the value starting at 5, 3 characters long.
		int origLen=attrName.length();
		char[] css=new char[origLen+attrValue.length()];

		attrName.getChars(0,origLen,css,0);
		attrValue.getChars(0,attrValue.length(),css,origLen);

		CSSDecl declare=CSSLookup.parseDeclaration(sdata,css,0,origLen,origLen,css.length-origLen);

		return applyDecls(targetElement,declare);
	}

	private boolean applyDecls(Element targetElement,CSSDecl declare)
	{
		// True means the change was patched into the box and a repaint was requested; false makes
		// the caller mark the document mutated, which rebuilds the tree. A missing box returns
		// false for that reason.
		boolean layoutChanged=true;

		try
		{
			DElement elem=(DElement)targetElement;
			CSSBox box=findCSSBox(elem);

			if(box==null)
				return false;

			CSSAttribs parent=null;

			if(box.getParentBox()!=null)
				parent=box.getParentBox().css;

			CSSAttribs orig=null;

			while(declare!=null)
			{
				orig=box.css;

				// Top and left are read before the declaration is applied, with AUTO counted as 0,
				// so the difference can move the box afterwards.
				int top=orig.top;

				if(top==CSSAttribs.AUTO)
					top=0;

				int left=orig.left;

				if(left==CSSAttribs.AUTO)
					left=0;

				if(declare.id==97)
				{
					//Skip depending on the current visibility
					int visible=orig.misc & CSSAttribs.MISC_VISIBILITY;

					// With id 97, type 121 is skipped when the visibility bit is clear and type
					// 120 when it is set, so those declarations are not applied again.
					if(declare.type==121 && visible==0
						|| declare.type==120 && visible!=0)
					{
						declare=declare.next;
						continue;
					}
				}

				// Boxes with dynamic styles also get the declaration applied to each stored
				// pseudo-state style, so hover or focus styles do not bring back the old value.
				if(box.dynamic>0)
				{
					CSSAttribs[] styles=(CSSAttribs[])dynamicStyles.get(box.getDomNode());

					if(styles!=null)
					{
						for(int i=0;i<styles.length;i++)
						{
							CSSAttribs dynamicAttrs=styles[i];
							if(dynamicAttrs!=null)
								CSSLookup.apply(dynamicAttrs,declare,getLayoutZoom(),parent);
						}
					}
				}

				CSSLookup.apply(orig,declare,getLayoutZoom(),parent);

				switch(declare.id)
				{
					case 5:
					case 33:
					{
						// Ids 5 and 33 refresh the colours of an ObjectBox wrapped by this box.
						ObjectBox link=getWrappedObjectBoxOrNull(box);
						if(link!=null)
							link.updatePainterColors();
						break;
					}
					case 39:
					case 46:
					case 51:
					case 74:
					case 100:
					case 102:
					{
						// These ids cannot be patched in place; returning false makes the caller
						// rebuild.
						layoutChanged=false;
						break;
					}
					case 52:
					{
						// For id 52 the box moves by the change in left, e.g. from AUTO (0) to 30
						// gives dx 30; id 94 does the same vertically with top.
						int dx=orig.left-left;

						if(box instanceof PositionedBox)
							((PositionedBox)box).changeTopAndLeft(dx,0);
						else
							box.ox+=dx;
						break;
					}
					case 94:
					{
						int dy=orig.top-top;

						if(box instanceof PositionedBox)
							((PositionedBox)box).changeTopAndLeft(0,dy);
						else
							box.oy+=dy;
						break;
					}
					case 97:
					{
						// An inherited visibility takes the parent box's visibility bit before the
						// new state is pushed down to the descendants.
						if((orig.misc & CSSAttribs.MISC_INHERIT)!=0
						&& box.parentBox!=null)
						{
							//Take the visibility bit from the parent box
							orig.misc &= ~CSSAttribs.MISC_VISIBILITY;
							orig.misc |= box.parentBox.css.misc & CSSAttribs.MISC_VISIBILITY;
						}

						box.propagateVisibility(orig.misc,false);
						break;
					}
					default:
					{
						break;
					}
				}

				declare=declare.next;
			}

			if(layoutChanged && docPane!=null)
				docPane.reqRepaint();

			return layoutChanged;
		}
		catch(Exception e)
		{
			// Any failure is only logged; the value of layoutChanged at that point is returned.
			if(Debug.ex)Debug.ex(e);
			if(Debug.trace)Debug.trace("Style not changed: "+e);
		}

		return layoutChanged;
	}

	/**
	 * Creates a java.awt.RenderingHints instance from the
	 * rendering hint system properties, or null if none is set.
	 */
	static Object instantiateRenderingHints(boolean load)
	{
		// load true reads all eight properties into the static fields; false reuses the fields
		// updateRenderingHints just set.
		if(load)
		{
			hintAntiAliasing=Defs.sysProperty("ice.pilots.html4.antiAliasing");
			hintTextAntiAliasing=Defs.sysProperty("ice.pilots.html4.textAntiAliasing");
			hintRenderQuality=Defs.sysProperty("ice.pilots.html4.renderQuality");
			hintAlphaInterpolation=Defs.sysProperty("ice.pilots.html4.alphaInterpolation");
			hintDithering=Defs.sysProperty("ice.pilots.html4.dithering");
			hintFractionalMetrics=Defs.sysProperty("ice.pilots.html4.fractionalMetrics");
			hintInterpolation=Defs.sysProperty("ice.pilots.html4.interpolation");
			hintStrokeControl=Defs.sysProperty("ice.pilots.html4.strokeControl");
		}

		if(hintAntiAliasing==null && hintTextAntiAliasing==null && hintRenderQuality==null && hintAlphaInterpolation==null
			&& hintDithering==null && hintFractionalMetrics==null && hintInterpolation==null && hintStrokeControl==null)
		{
			return null; //No own hints, use default.
		}

		Object instance=null;

		try
		{
			Class rhc=Class.forName("java.awt.RenderingHints");
			Class mapc=Class.forName("java.util.Map");

			// Searches for the RenderingHints(Map) constructor and calls it with a null map, so
			// the object starts empty and only the configured hints are added.
			Constructor[] to=rhc.getConstructors();

			if(to.length>0)
			{
				for(int i=0;i<to.length;i++)
				{
					Class[] cpt=to[i].getParameterTypes();

					if(cpt.length==1 && cpt[0].equals(mapc)) //RenderingHints(Map)
					{
						instance=to[i].newInstance(new Object[]{null});

						// Each property value must be the name of a RenderingHints constant, e.g.
						// antiAliasing set to VALUE_ANTIALIAS_ON.
						if(hintAntiAliasing!=null)
							addKeyValue(instance,"KEY_ANTIALIASING",hintAntiAliasing);
						if(hintTextAntiAliasing!=null)
							addKeyValue(instance,"KEY_TEXT_ANTIALIASING",hintTextAntiAliasing);
						if(hintRenderQuality!=null)
							addKeyValue(instance,"KEY_RENDERING",hintRenderQuality);
						if(hintAlphaInterpolation!=null)
							addKeyValue(instance,"KEY_ALPHA_INTERPOLATION",hintAlphaInterpolation);
						if(hintDithering!=null)
							addKeyValue(instance,"KEY_DITHERING",hintDithering);
						if(hintFractionalMetrics!=null)
							addKeyValue(instance,"KEY_FRACTIONALMETRICS",hintFractionalMetrics);
						if(hintInterpolation!=null)
							addKeyValue(instance,"KEY_INTERPOLATION",hintInterpolation);
						if(hintStrokeControl!=null)
							addKeyValue(instance,"KEY_STROKE_CONTROL",hintStrokeControl);

						break; //Found, done
					}
				}
			}

			Class g2c=Class.forName("java.awt.Graphics2D");
			// addRenderingHints is looked up only when instance creation did not throw; paint
			// relies on it being set whenever the hints are non-null.
			addHintsMethod=g2c.getMethod("addRenderingHints",new Class[]{mapc});
		}
		catch(Exception ex)
		{
			if(Debug.ex)
				Debug.ex(ex);
		}

		return instance;
	}

	/**
	 * Optional render tree dialog.
	 */
	private static Object loadTreeDialog()
	{
		Object tree=null;

		try
		{
			// The dialog class is optional; if it or its getInstance method is absent, the
			// exception is swallowed and null means no dialog.
			Class clazz=Class.forName("ice.pilots.html4.RenderTreeDialog");
			showTreeMethod=clazz.getMethod("getInstance");
			tree=showTreeMethod.invoke(clazz,new Object[0]);
		}
		catch(Exception ex)
		{
		}

		return tree;
	}

	/**
	 * Puts the named RenderingHints key and value constants into the hints.
	 */
	static void addKeyValue(Object renderingHints,String textName,String valueName)
	{
		Class clazz=renderingHints.getClass();

		try
		{
			Object[] args=new Object[2];
			// Both names are resolved as public fields of the hints class, the key from textName
			// and the value from valueName, and added with put; an unknown name is logged and that
			// hint skipped.
			args[0]=clazz.getField(textName).get(renderingHints); //Key
			args[1]=clazz.getField(valueName).get(renderingHints); //Value
			clazz.getMethod("put",new Class[]{Object.class,Object.class}).invoke(renderingHints,args);
		}
		catch(Exception ex)
		{
			if(Debug.ex)
				Debug.ex(ex);
		}
	}

	void refresh()
	{
		refresh(false);
	}

	void refresh(boolean setFocusRestorer)
	{
		if(isLayoutValid()==false)
		{
			// While a refresh is already pending, another event is posted only if more than
			// maxRefreshDelay ms passed since the last post, e.g. with the default 500, calls 100
			// ms apart post again only every 500 ms.
			if(refreshPending && setFocusRestorer==false)
			{
				if(System.currentTimeMillis()-lastRefreshTime>maxRefreshDelay)
				{
					hasBeenPurged=false;
					new RefreshEvent(this).postToEventThread(minRefreshDelay);
					lastRefreshTime=System.currentTimeMillis();
				}
			}
			else
			{
				refreshPending=true;
				lastRefreshTime=System.currentTimeMillis();

				hasBeenPurged=false;
				RefreshEvent event=new RefreshEvent(this);

				// A refresh that restores focus registers an onload blocker with the viewport and
				// stores its tag on the event; it always posts, even when a refresh is pending.
				if(setFocusRestorer)
					event._loadSessionTag=doc.pilot.getPilotViewport().addOnloadBlocker(this);

				event.postToEventThread(minRefreshDelay);
			}
		}
	}

	void eventThreadRevalidate()
	{
		// Runs when a posted RefreshEvent is handled; clearing the flag lets the next refresh()
		// post at once.
		if(docPane!=null)
			docPane.revalidate();
		refreshPending=false;
	}

	public int getCount(int type)
	{
		return getCount(type,defaultPosition);
	}

	public int getCount(int type,AccessPosition rail)
	{
		// Types 0 to 3 are accepted; types 1, 2 and 3 store the total as the cursor's character,
		// word or sentence maximum, while type 0 only returns the count.
		if(type<0 || type>3 )
			throw new IllegalArgumentException("Boundary type enumeration out of range: "+type);

		if(topBox!=null)
		{
			Point justNeeded=new Point();
			int result=this.topBox.getCount(type,justNeeded);

			switch(type)
			{
				case 1:
				{
					rail._maxCharacters=result;
					break;
				}
				case 2:
				{
					rail._maxWords=result;
					break;
				}
				case 3:
				{
					rail._maxSentences=result;
					break;
				}
				default:
				{
					break;
				}
			}

			return result;
		}

		return 0;
	}

	String getSelectedText()
	{
		return this.selectionAgent.toString();
	}

	int getSelectionStart()
	{
		checkInit(this.defaultPosition);

		int xPos=0;

		// Start offset comes from any box for the start container; getSelectionEnd only uses a
		// TextBox, otherwise it returns 0.
		DNode selectedNode=this.selectionAgent.getStartContainer();

		if(selectedNode!=null)
		{
			CSSBox box=findCSSBox(selectedNode);

			if(box!=null)
				xPos=box.getStartingCharacterOffset()+this.selectionAgent.getStartOffset();
		}

		return xPos;
	}

	int getSelectionEnd()
	{
		checkInit(this.defaultPosition);

		int xPos=0;

		DNode selectedNode=this.selectionAgent.getEndContainer();

		if(selectedNode!=null)
		{
			CSSBox box=findCSSBox(selectedNode);

			if(box!=null && box instanceof TextBox)
				xPos=box.getStartingCharacterOffset()+this.selectionAgent.getEndOffset();
		}

		return xPos;
	}

	public void positionToIndex(int type,int index)
	{
		positionToIndex(type,index,this.defaultPosition);
	}

	/**
	 * Sets the position. No change if the index is not valid.
	 */
	void positionToIndex(int type,int index,AccessPosition rail)
	{
		// An index outside 0 to max-1 leaves the cursor unchanged; a valid one moves the cursor
		// and fetches the text at it through the given cursor.
		checkInit(rail);

		switch(type)
		{
			case 1:
			{
				if(index>=0 && index<rail._maxCharacters)
				{
					rail._characterInDoc=index;
					getText(type,index,rail,true);
				}
				break;
			}
			case 2:
			{
				if(index>=0 && index<rail._maxWords)
				{
					rail._wordInDoc=index;
					getText(type,index,rail,true);
				}
				break;
			}
			case 3:
			{
				if(index>=0 && index<rail._maxSentences)
				{
					rail._sentenceInDoc=index;
					getText(type,index,rail,true);
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	String getText(int type,int index,boolean accessor)
	{
		return getText(type,index,this.defaultPosition,accessor);
	}

	/**
	 * @param accessor true to use the given position, false to use the scratch position
	 */
	String getText(int type,int index,AccessPosition rail,boolean accessor)
	{
		// An index of -1 is read as 0; with accessor false, the box reads through the scratch
		// position, so the caller's cursor is left untouched.
		checkInit(rail);

		if(index==-1)
			index=0;

		String result=null;

		if(topBox!=null)
		{
			BlockBox root=(BlockBox)this.topBox;

			CSSBox cn=root.findChildByIndex(type,index);

			if(cn!=null)
			{
				if(accessor)
					result=cn.getText(type,index,rail);
				else
					result=cn.getText(type,index,this.scratchPosition);
			}
		}

		return result;
	}

	public DNode getNodeByIndex(int type,int index)
	{
		return getNodeByIndex(type,index,this.defaultPosition);
	}

	public DNode getNodeByIndex(int type,int index,AccessPosition rail)
	{
		checkInit(rail);

		if(topBox!=null)
		{
			BlockBox root=(BlockBox)this.topBox;
			CSSBox cn=root.findChildByIndex(type,index);

			if(cn!=null)
				return cn.getDomNode();
		}

		return null;
	}

	/**
	 * Recounts the totals and clamps the positions if the position needs review.
	 */
	void checkInit(AccessPosition context)
	{
		// Recounts only when flagged by doLayout; a position beyond the new total is reset to 0,
		// while one equal to the total is kept and treated as past the end by getCurrentText.
		if(context._needsReview)
		{
			getCount(1,context);
			getCount(2,context);
			getCount(3,context);

			if(context._characterInDoc>context._maxCharacters)
				context._characterInDoc=0;

			if(context._wordInDoc>context._maxWords)
				context._wordInDoc=0;

			if(context._sentenceInDoc>context._maxSentences)
				context._sentenceInDoc=0;
			context._needsReview=false;
		}
	}

	String getCurrentText(int type)
	{
		return getCurrentText(type,this.defaultPosition);
	}

	String getCurrentText(int type,AccessPosition rail)
	{
		checkInit(rail);

		switch(type)
		{
			case 1:
			{
				// Returns null when the cursor sits at or beyond the total for that unit.
				if(rail._characterInDoc<rail._maxCharacters)
					return getText(type,rail._characterInDoc,rail,false);
				break;
			}
			case 2:
			{
				if(rail._wordInDoc<rail._maxWords)
					return getText(type,rail._wordInDoc,rail,false);
				break;
			}
			case 3:
			{
				if(rail._sentenceInDoc<rail._maxSentences)
					return getText(type,rail._sentenceInDoc,rail,false);
				break;
			}
			default:
				break;
		}

		return null;
	}

	/**
	 * Get the text at a coordinate location.
	 */
	String getTextAt(int type,int x,int y,int scrX,int scrY)
	{
		// Moves the default character cursor to the point even when nothing is there;
		// getIndexAtPoint then returns -1, which getText reads as 0.
		checkInit(this.defaultPosition);

		int foundPoint=this.getIndexAtPoint(x,y,scrX,scrY);
		this.defaultPosition._characterInDoc=foundPoint;
		return getText(type,foundPoint,this.defaultPosition,true);
	}

	int getCaretPosition(int type)
	{
		int index=0;

		switch(type)
		{
			case 1:
			{
				index=this.defaultPosition._characterInDoc;
				break;
			}
			case 2:
			{
				index=this.defaultPosition._wordInDoc;
				break;
			}
			case 3:
			{
				index=this.defaultPosition._sentenceInDoc;
				break;
			}
			default:
				break;
		}

		// A -1 position is reported as 0.
		if(index==-1)
			index=0;

		return index;
	}

	public CSSAttribs getCharAttribs(int index)
	{
		checkInit(this.defaultPosition);

		if(topBox!=null)
		{
			BlockBox root=(BlockBox)this.topBox;

			CSSBox cn=root.findChildByIndex(1,index);

			if(cn!=null)
				return cn.css;
		}

		return null;
	}

	public int getIndexAtPoint(int x,int y,int scrX,int scrY)
	{
		return getIndexAtPoint(x,y,scrX,scrY,this.defaultPosition);
	}

	/**
	 * @return Character index at the point, or -1 if no text box is there
	 */
	public int getIndexAtPoint(int x,int y,int scrX,int scrY,AccessPosition rail)
	{
		// Returns the character before the hit, e.g. a box starting at 10 hit at index 3 gives 12;
		// a hit at 0 stays 0, and anything but a TextBox gives -1.
		checkInit(rail);

		int caretPos=-1;

		Point relativePoint=new Point();
		Point boxPosition=new Point();
		CSSBox box=this.getBoxAt(x,y,scrX,scrY,relativePoint);

		if(box!=null && box instanceof TextBox)
		{
			box.findAbsolutePosition(boxPosition);

			TextBox txt=(TextBox)box;
			int charIndex=txt.getCharacterIndex(relativePoint.x,false);

			caretPos=txt.getStartingCharacterOffset()+charIndex;

			if(caretPos>0)
				caretPos--;
			else
				caretPos=0;
		}

		return caretPos;
	}

	public String getNext(int type)
	{
		return getNext(type,this.defaultPosition);
	}

	/**
	 * Returns the next unit of text, wrapping to the first one at the end.
	 */
	public String getNext(int type,AccessPosition rail)
	{
		// Wraps around: with 5 words and the cursor on word 4, the next word is word 0.
		checkInit(rail);

		switch(type)
		{
			case 1:
			{
				if(rail._characterInDoc<rail._maxCharacters-1)
					return getText(type,rail._characterInDoc+1,rail,true);
				return getText(type,0,rail,true);
			}
			case 2:
			{
				if(rail._wordInDoc<rail._maxWords-1)
					return getText(type,rail._wordInDoc+1,rail,true);
				return getText(type,0,rail,true);
			}
			case 3:
			{
				if(rail._sentenceInDoc<rail._maxSentences-1)
					return getText(type,rail._sentenceInDoc+1,rail,true);
				return getText(type,0,rail,true);
			}
			default:
				return null;
		}
	}

	public String getPrevious(int type)
	{
		return getPrevious(type,this.defaultPosition);
	}

	/**
	 * Returns the previous unit of text, wrapping to the last one at the start.
	 */
	public String getPrevious(int type,AccessPosition rail)
	{
		// Wraps backwards: from position 0 the last unit, max-1, is returned.
		checkInit(rail);

		switch(type)
		{
			case 1:
			{
				if(rail._characterInDoc>0)
					return getText(type,rail._characterInDoc-1,rail,true);
				return getText(type,rail._maxCharacters-1,rail,true);
			}
			case 2:
			{
				if(rail._wordInDoc>0)
					return getText(type,rail._wordInDoc-1,rail,true);
				return getText(type,rail._maxWords-1,rail,true);
			}
			case 3:
			{
				if(rail._sentenceInDoc>0)
					return getText(type,rail._sentenceInDoc-1,rail,true);
				return getText(type,rail._maxSentences-1,rail,true);
			}
			default:
				return null;
		}
	}

	void moveCaretToNode(DNode node)
	{
		checkInit(this.defaultPosition);
		CSSBox box=findCSSBox(node);
		// Moves the default character cursor to the box's first character; a node without a box
		// leaves it unchanged.
		if(box!=null)
			positionToIndex(1,box.getStartingCharacterOffset(),this.defaultPosition);
	}

	void setImageablePrintArea(Rectangle imageablePrintArea)
	{
		this.imageablePrintArea=imageablePrintArea;
	}
}
