/*
 * Sizes, positions and paints one replaced object, an image or embedded object, inside the CSS box
 * tree, handing the actual drawing to an ObjectPainter. calcBreaks binds the painter to this box
 * and fixes boxWidth and boxHeight from CSS width and height, the painter's preferred size and the
 * layout zoom. getChunkDescentAscent and paintChunk then read those sizes for line placement and
 * drawing. Colors, absolute position and scroll boxes are found by walking parentBox up the tree.
 * Image-map areas reached through the usemap attribute support hit testing, an XOR highlight of
 * the focused area and per-area bounding boxes, all using the same coordinate rules.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class ObjectBox extends CSSBox
{
	// auxiliary graphic extension
	private static ExternalCSSBoxAssist graphicExtension;
	static {
		// The property names a class with a no-argument constructor that implements
		// ExternalCSSBoxAssist. Any failure to load, create or cast it is only logged and leaves
		// graphicExtension null, which turns off the addon calls in paintChunk and paintArea.
		String s = Defs.property("ice.pilots.html4.GraphicExtension");
		if (s != null) {
		    try {
			graphicExtension = (ExternalCSSBoxAssist)Class.forName(s).newInstance();
		    } catch (Exception e) {
			    Debug.p("Exception occured loading graphic extension class:"+e);
		    }
		}
	}

	/*
	 * Optional test whether the object is covered by other boxes; off by default.
	 */
	private static final boolean zIndexTest;
	static {
		zIndexTest = Defs.booleanProperty("ice.pilots.html4.doZIndexTest", false);
	}
	
	/* 
	 * Checks whether this object is visible: all parents must be visible,
	 * optionally it must not be covered by other boxes, and no sibling
	 * may have a higher z-index.
	 */
	public boolean checkIfVisible() {
		boolean b;
		CSSBox p;
		
		// walk up the tree to the top to see if we have an invisible parent
		// if we do this guy should be invisible as well.
		for (p=this; p!=null; p=p.parentBox) {
			if((p.css.misc & CSSAttribs.MISC_VISIBILITY)==0) {
				break;
			}
		}
		// if we have not found an invisible parent, p is equal to null
		// because all parents are visible.
		b = (p==null);
		// The corner-probe test runs only when the doZIndexTest property is set; otherwise only
		// ancestor visibility and sibling z_index decide.
		if(b && zIndexTest) {
		  b = isNotCovered(p);
		}

		// Now we still need to check for covering through the z-index
		// of the sibling boxes.
		if(b) {
			// The maximum starts at 0, so a box with a negative z_index is reported invisible even
			// when all siblings are at 0. For example, siblings at 0 and 2 with this box at 1 give
			// a maximum of 2 > 1, so the result is false.
			int z_index = 0;
			// The parent must be an InlineBox, or the cast throws ClassCastException.
			CSSBox sb = ((InlineBox)parentBox).first;
			while(sb!=null) {
				z_index = Math.max(z_index,sb.css.z_index);
				sb = sb.next;
			}
			if(z_index>this.css.z_index) {
				b = false;
			}
		}
		return b;
	}


	/**
	 * Checks the boxes found at the corners of this box's bounding box
	 * and tests whether any of them covers this box.
	 * @param startBox to start with
	 */
	private boolean isNotCovered(CSSBox startBox) {
		boolean ret=true;
		int level=0;
		if(ret) {
		  // The level is the highest rank among the position values on this box and its ancestors:
		  // 126 ranks 1, 125 ranks 2, 6 ranks 3 and anything else 0.
		  for (CSSBox p=this; p!=null; p=p.parentBox) {
			if(p.css.position==126)
			  level=Math.max(level,1);
			else if(p.css.position==125)
			  level=Math.max(level,2);
			else if(p.css.position==6)
			  level=Math.max(level,3);
		  }
		  // Without a layout no point lookup is possible, and the box is reported as covered.
		  if(cssLayout==null) return false;
		  Rectangle r = new Rectangle();
		  this.findBoundingBox(r);
		  Point absPoint = new Point();
		  // Probes the four corners of the bounding box in turn: top-left (one pixel down),
		  // bottom-right, top-right and bottom-left, using width-1 and height-1 as the last inner
		  // pixel. Probing stops at the first covering box, and absPoint is zeroed before each
		  // later lookup so each one starts alike.
		  CSSBox b = cssLayout.getBoxAt(r.x, r.y+1,0, 0, absPoint );
	
		  if(b!=null && b!=this)
		    ret = isNotCoveredBy(b,level);
		  absPoint.x=0;absPoint.y=0;
		  if(ret) {
		    b = cssLayout.getBoxAt(r.x+r.width-1, r.y+r.height-1,0, 0, absPoint );
		    if(b!=null && b!=this)
			  ret = isNotCoveredBy(b,level);
		  }
		  absPoint.x=0;absPoint.y=0;
		  if(ret) {
		    b = cssLayout.getBoxAt(r.x+r.width-1, r.y,0, 0, absPoint );
		    if(b!=null && b!=this)
			  ret = isNotCoveredBy(b,level);
		  }
		  absPoint.x=0;absPoint.y=0;
		  if(ret) {
		    b = cssLayout.getBoxAt(r.x, r.y+r.height-1,0, 0, absPoint );
		    if(b!=null && b!=this)
			  ret = isNotCoveredBy(b,level);
		  }
		}
		return ret;
	}

	/**
	 * check if the given box matches the position/level and z-index rules
	 * @param box			to test with
	 * @param postionLevel	what is the most relevant position
	 * @return false if the given box covers this box
	 */
	private boolean isNotCoveredBy(CSSBox box, int postionLevel) {
		if(box==null || box==this) return true;
		int z_index=0,levelPosition=0;
		CSSBox p;
		// The other box's effective z_index and position rank are the maxima over it and all its
		// ancestors. For example, a box at z 0 inside a parent at z 5 counts as 5, which covers
		// this box at z 3.
		for(p=box; p!=null; p=p.parentBox) {
			z_index=Math.max(z_index,p.css.z_index);
			if(p.css.position==126)
				levelPosition=Math.max(levelPosition,1);
			else if(p.css.position==125)
				levelPosition=Math.max(levelPosition,2);
			else if(p.css.position==6)
				levelPosition=Math.max(levelPosition,3);
		}
		boolean ret=true;
		if(z_index>this.css.z_index)
			ret=false;
		if(levelPosition>postionLevel)
			ret=false;
		return ret;
	}

	/**
	 * Content size and vertical shift of the object: boxWidth and boxHeight are set by calcBreaks,
	 * and yOffset is set by paintChunk for non-image painters and added in findAbsolutePosition.
	 * background_image holds the map area currently highlighted.
	 */
	private ObjectPainter painter;
	/**
	 * Break offsets reported to line layout: by default only one break at offset 0.
	 */
	private boolean breakAtStart = true;
	private boolean breakAtEnd = false;

	private int boxWidth = 0;
	private int boxHeight = 0;
	private int yOffset = 0;
	private DAreaElement background_image = null;
	
	/**
	 * Creates a box for the given object painter.
	 * @param painter	the painter of the object
	 * @param layout	the layout this box belongs to
	 */
	ObjectBox(ObjectPainter painter, CSSLayout layout) {
		super(layout);
		this.painter = painter;
	}

	void setParentBox(CSSBox p) {
		super.setParentBox(p);
		// Takes the parent's attribute object itself, so the width, height, padding and border
		// read later are the parent's.
		css = p.css;
		Color c;
		c = p.css.color;
		if (c != null) painter.setForeground(c);
		c = p.css.background_color;
		if (c != null) painter.setBackground(c);
	}
	
	void updatePainterColors()
	{
		Color c = findColor();			// go up tree to get foreground color
		if (c != null) painter.setForeground(c);
		c = getBackgroundColor();			// go up tree to get background color
		if (c != null) painter.setBackground(c);
	}
	
	public Color getBackgroundColor()
	{
		// go up the tree until a background color or a background image is found
		Color c = css.background_color;
		CSSBox b = parentBox;
		// Stops at the first ancestor that has a background image and returns null there, so the
		// painter keeps its previous background.
		while (b != null && c == null && b.css.background_image==null)
		{
			c = b.css.background_color; b = b.parentBox;
		}
		return c;
	}

	private Color findColor()
	{
		CSSBox b = this; Color c;
		// Returns the nearest color on this box or an ancestor, or null if none sets one.
		do {
			c = b.css.color; if (c != null) return c; b = b.parentBox;
		} while(b!=null);
		return c;
	}

	void onBoxFocusChange(DNode node, int focusEvent) {	
		if (node instanceof DAreaElement)
		{
			// Event 22 clears the highlighted area and event 21 sets it. Other events and non-area
			// nodes are ignored, and each change repaints only this box's rectangle.
			if (focusEvent == 22)
			{
				background_image = null;
				reqRepaint();
			}
			else if (focusEvent == 21)
			{
				background_image = (DAreaElement)node;
				reqRepaint();
			}
		}
	}

	DMapElement getUsemap() {
		DNode node = getDomNode();
		if (node instanceof DElement) {
			DElement el = (DElement)node;
			// usemap attribute
			String name = el.getAttribute(112);
			// The usemap value must be longer than one character. "#m1" has '#' at index 0, so
			// substring(1) gives "m1"; "p.html#m1" takes the text after '#'. A named item that is
			// not a map yields null through the caught cast.
			if (name != null && name.length()>1) {
				int idx = name.indexOf("#");
				String reference;
			    if(idx>0) reference = name.substring(idx+1);
				else reference = name.substring(1);
				DMapElement map = null;
				try {
					map = (DMapElement)el.doc.getMaps().namedItem(reference);
				} catch (ClassCastException e) {
					// the referenced item is not a map element
				}
				return map;
			}
		}
		return null;
	}

	DNode getDomNode() {
		// The object box has no DOM node of its own; it reports its parent's.
		if (parentBox == null) return null;
		return parentBox.getDomNode();
	}

	DNode getDomNode(int x, int y) {
		DMapElement map = getUsemap();

		if (map != null) {
			// Areas are tested in document order against the box size, so the first matching area
			// wins; without a map or a hit, the element itself is returned.
			for (int i=0; i < map.getAreas().getLength(); i++) {
				DAreaElement area = (DAreaElement)map.getAreas().item(i);
				if (area.isInside(x,y,boxWidth,boxHeight)) return area;
			}
		}
		return getDomNode();
	}


	public void findAbsolutePosition(Point p) {
		// Accumulates offsets into p up the tree: embedded objects move down by padding_top, other
		// painters move left by padding_left, and then border, margin and yOffset are added before
		// the parent adds its own.
		if(painter instanceof EmbeddedObject)
		  p.y += css.padding_top;
		else
		  p.x -= css.padding_left;
		p.y += css.border_top_width + css.margin_top;
		p.y += yOffset;
		if (parentBox != null) parentBox.findAbsolutePosition(p);
	}
	
	void findBoundingBox(Rectangle r) {
		Point p = new Point();
		findAbsolutePosition(p);
		r.x = p.x; r.y = p.y;
		r.width = boxWidth;
		r.height = boxHeight;
	}
	
	CSSBox getBoxAt(int x, int y, Point p) {
		// Any point inside resolves to this box, shifted up by padding_top into content
		// coordinates.
		p.x = x; p.y = y - css.padding_top;
		return this;
	}

	void dispose() {
		super.dispose();
		background_image = null;
		// The painter is detached only while it still points at this box, so a painter already
		// rebound to another box keeps that binding.
		if (painter != null && painter.getBox() == this) {
			painter.setBox(null);
			painter = null;
		}
	}
	
	int calcBreaks() {
		// Border display is turned off when none of the four sides has style 8.
		if(	css.border_top_style!=8 && 
			css.border_bottom_style!=8 && 
			css.border_left_style!=8 && 
			css.border_right_style!=8 
		)
		  painter.setBorderVisible(false);
		
		// The painter is bound and given font hints before its preferred size is asked for.
		painter.setBox(this);
		painter.setFontHints(css);
		CSSBox b;
		// The nearest BlockBox ancestor supplies the reference size for percentages. With none, b
		// is null and a percentage value is used as a plain pixel size.
		for (b=parentBox; b != null; b = b.parentBox)
		{
			if (b instanceof BlockBox) break;
		}
		
		int prefWidth = painter.getPrefWidth();
		int prefHeight = painter.getPrefHeight();
		
		
		// paint width
		if(css.width>=0)
		{
			// we have percentual width
			if(b!=null && (css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH)!=0)
			  totalWidth = boxWidth = css.width * b.width / 100;
			else // we have static
		      totalWidth = boxWidth = css.width;
		}
		else 
		{
			if(prefWidth>0) {
			  // use the preferred size, images are resized for zoom
			  if(painter instanceof ImageObjectPainter) {
			    // Zoom is fixed point with 256 meaning unscaled: a preferred width of 200 at zoom
			    // 384 gives 200*384>>8 = 300.
			    totalWidth = boxWidth = ((prefWidth* cssLayout.zoom )>>8);
			  }
			  else
			    totalWidth = boxWidth = prefWidth;
			}
		    else
			{
		      // A painter with no preferred width gets a 50 pixel default.
		      boxWidth = 50;
		      totalWidth = 50;
			}
		}
		
		// paint height
		if(css.height>=0)
		{
			// we have percentual height
			if(b!=null && (css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT)!=0) {
			  // A percentage height needs a known block height; otherwise the preferred height is
			  // used, or 10 when there is none.
			  if(b.height>=0)
			  	boxHeight = css.height * b.height / 100;
			  else {
				  if(prefHeight>0) { // use the preferred size of the object
					  if(painter instanceof ImageObjectPainter)
						boxHeight = ((prefHeight * cssLayout.zoom )>>8);
					  else 
						boxHeight = prefHeight;
				  } else {
						boxHeight = 10;
				  }
			  }
			} else
		      boxHeight = css.height;
		}
		else 
		{
			if(prefHeight>0) {
			  // use the preferred size, images are resized for zoom
			  if(painter instanceof ImageObjectPainter) {
				boxHeight = ((prefHeight* cssLayout.zoom )>>8);
			  }
			  else 
				boxHeight = prefHeight;
			}
		    else
			{
		      boxHeight = 50;
			}
		}
		

	    // For images with only one CSS dimension, the other follows the preferred aspect ratio: a
	    // height of 100 with a preferred size of 200x50 gives a width of 100*200/50 = 400.
	    if(painter instanceof ImageObjectPainter) {
	    	// does either width or height need to be set?
			if (css.height>=0 && css.width<0  && prefHeight!=0)
			  // we have height but no width set
			  totalWidth = boxWidth = (boxHeight * prefWidth) / prefHeight;
			else if (css.width>=0 && css.height<0 && prefWidth!=0)
			  // we have width but no height set
			  boxHeight = (boxWidth * prefHeight) / prefWidth;
	    }

		painter.setPainterSize(boxWidth,boxHeight);
		
		numBreaks = 0;
				
		// Nothing here sets the flags back to true, so after one nowrap pass this box reports no
		// breaks on later calls too.
		if ((css.misc & CSSAttribs.MISC_NOWRAP) != 0)
		{
			// we don't split floating elements
			breakAtEnd = false;
			breakAtStart = false;
		}

		
		if (breakAtStart) numBreaks++;
		if (breakAtEnd) numBreaks ++;
		return numBreaks;
	}
	
	
	int getBreaks(int[] arr, int pos) {
		// The caller's array needs room for numBreaks entries from pos; the values come from the
		// last calcBreaks.
		if (breakAtStart) arr[pos++] = 0;
		if (breakAtEnd) arr[pos++] = boxWidth;
		return numBreaks;
	}
	


	long getChunkDescentAscent(int width, int numSpaces, LineBox lineBox) {
		int ascent, descent, used;
		
		// The content height goes into the ascent. Images split padding between ascent and
		// descent, while embedded objects put both paddings into the ascent.
		descent = css.margin_bottom + css.border_bottom_width;
		ascent = css.margin_top + css.border_top_width + boxHeight;
		
		if(painter instanceof ImageObjectPainter) {
		  descent+= css.padding_bottom;
		  ascent+= css.padding_top;
		}
		else if (painter instanceof EmbeddedObject) {
			ascent+= css.padding_top + css.padding_bottom;
		}

		used = ascent + descent;			
		return wrapDescentAscent( descent,ascent,used);
	}
	
	void paintChunk(Graphics g, int xOffset, int width, LineBox lineBox, int yOffset)
	{
		Graphics g2;

		// Visibility is read from the parent's attributes; a hidden parent suppresses all drawing,
		// including the outline and the addon.
		CSSAttribs css = parentBox.css;
		if ((css.misc & CSSAttribs.MISC_VISIBILITY)==0)  {
		  return; // hidden object
		}

		
		// Non-image objects take their vertical shift from the line box; images keep the previous
		// yOffset.
		if(lineBox!=null)
			if(!(painter instanceof ImageObjectPainter))
			  this.yOffset = lineBox.getYDeflectionOfChunk(yOffset);
		
		// extend to padding and border if needed
		int insets_h = this.css.border_top_width + this.css.border_bottom_width;
		int insets_w = this.css.border_left_width + this.css.border_right_width;
		
		if(painter instanceof ImageObjectPainter) {
			insets_h+= this.css.padding_top + this.css.padding_bottom;
			insets_w+= this.css.padding_left + this.css.padding_right;
		}

		// borders are not painted if the parent is displayed as block
		int parentDisp = parentBox.getType();
		
		// Borders are skipped when the parent's type is 1. The left side is drawn only on the
		// chunk starting at 0, and the right side only on the chunk ending at totalWidth.
		if(parentDisp!=1) {
			if(painter instanceof ImageObjectPainter)
			  paintBorders(g, g.getClipBounds(), 
						 xOffset - this.css.border_left_width - this.css.padding_left, 
					    this.css.margin_top, width+insets_w, boxHeight+insets_h, 
						this.css.border_top_width > 0 && 
							this.css.border_top_style != 8, 
    		   			this.css.border_bottom_width > 0 && 
							this.css.border_bottom_style != 8,
    		   			this.css.border_left_width > 0 && 
							this.css.border_left_style != 8 && 
							xOffset == 0,
    		   			this.css.border_right_width > 0 && 
							this.css.border_right_style != 8 && 
							(xOffset + width == totalWidth));
			else
			  paintBorders(g, g.getClipBounds(), 
						 xOffset - this.css.border_left_width - this.css.padding_left, 
					    this.css.margin_top, width+insets_w, boxHeight+insets_h, 
						this.css.border_top_width > 0 && 
							this.css.border_top_style != 8, 
					    this.css.border_bottom_width > 0 && 
							this.css.border_bottom_style != 8,
					    this.css.border_left_width > 0 && 
							this.css.border_left_style != 8 && 
							xOffset == 0,
					    this.css.border_right_width > 0 && 
							this.css.border_right_style != 8 && 
							(xOffset + width == totalWidth));
		}

		Object sel = null;
		
		if(painter instanceof ImageObjectPainter) {
			// The clipped graphics covers exactly the content box. Images and embedded objects are
			// shifted down by yOffset, padding, margin and border; other painters are shifted left
			// by padding_left and ignore yOffset.
			g2 = g.create(xOffset,
			  			this.yOffset+this.css.padding_top+this.css.margin_top+this.css.border_top_width,
					boxWidth,boxHeight);
		}
		else if (painter instanceof EmbeddedObject)
		{
			g2 = g.create(xOffset,
					this.yOffset+this.css.padding_top+this.css.margin_top+this.css.border_top_width,
					boxWidth,boxHeight);
		}
		else {
		  g2 = g.create(xOffset-this.css.padding_left,
					this.css.margin_top+this.css.border_top_width,
					boxWidth,boxHeight);
		}
		cssLayout.paintCallback(g2, painter);
		
		if (background_image != null)
		{
			// The highlight is drawn in the same content coordinates as the object, before the
			// clipped graphics is released.
			paintArea(g2, background_image);
		}

		g2.dispose();
		
		if ((css.misc & CSSAttribs.MISC_OUTLINE)!=0) {
			cssLayout.outlinePainter.addRectangle(this, xOffset,
					this.yOffset+this.css.border_top_width+this.css.padding_top+this.css.margin_top,
					boxWidth, boxHeight);
		}
		if(graphicExtension != null)
			graphicExtension.addonImageProcessing(g,this);
	}
	
	public void invalidate() {
		super.invalidate();
	}

	public void reqReflow() {
		super.reqReflow();
	}

	public void reqRepaint() {
		Point p = new Point();
		findAbsolutePosition(p);
		if(cssLayout != null && cssLayout.docPane != null) {
			int outlineWidth = cssLayout.maxOutlineWidth;
			// The repaint rectangle is grown by the maximum outline width on every side: a 100x40
			// box at (10,20) with width 2 gives (8,18,104,44).
			cssLayout.docPane.reqRepaint(p.x - outlineWidth,p.y - outlineWidth,
			boxWidth + 2*outlineWidth, boxHeight + 2*outlineWidth);
		}
	}

	public ScrollBox getAncestorScrollBox() {
		// Skips the immediate parent, which getScrollBox checks alone.
		CSSBox b = parentBox;
		if (b != null) b = b.parentBox;
		while(b != null) {
			if(b instanceof ScrollBox)
				return (ScrollBox)b;
			b = b.parentBox;
		}
		return null;
	}
	
	public ScrollBox getScrollBox() {
		CSSBox b = parentBox;
		if(b instanceof ScrollBox)
			return (ScrollBox)b;
		return null;	
	}

	public ObjectPainter getObjectPainter() {
		return painter;
	}

	private void paintArea(Graphics g, DAreaElement area)
	{
		// Area coordinates that fail checkCoords draw nothing.
		if (!area.checkCoords()) return;
		int[] c = area.coords;
		String shape = area.getShape();

		g.setColor(Color.lightGray);
		// XOR drawing means painting the same outline twice removes it again.
		g.setXORMode(Color.black);

		if (shape == null || shape.equalsIgnoreCase("rect"))
		{
			int left = c[0];
			// A negative coordinate is a percentage of the box size: -25 with a width of 200 gives
			// 50.
			if (left < 0) left = -left * boxWidth / 100;
			int top = c[1];
			if (top < 0) top = -top * boxHeight / 100;
			int right = c[2];
			if (right < 0) right = -right * boxWidth / 100;
			int bottom = c[3];
			if (bottom < 0) bottom = -bottom * boxHeight / 100;

			g.drawRect(left, top, right - left, bottom - top);
		}
		else if (shape.equalsIgnoreCase("circle"))
		{
			int x = c[0];
			if (x < 0) x = -x * boxWidth / 100;
			int y = c[1];
			if (y < 0) y = -y * boxHeight / 100;
			int r = c[2];
			if (r < 0) 
			{
				// A percentage radius is taken from the smaller box side.
				if (boxWidth < boxHeight) r = -r * boxWidth / 100;
				else r = -r * boxHeight / 100;
			}
			
			g.drawOval(x - r, y - r, 2*r, 2*r);
		}
		else if (shape.equalsIgnoreCase("poly"))
		{
			int i = 0;
			int firstX = c[i++];
			if (firstX < 0) firstX = -firstX * boxWidth / 100;
			int firstY = c[i++];
			if (firstY < 0) firstY = -firstY * boxHeight / 100;
			int lastX = firstX, x;
			int lastY = firstY, y;

			while (i < c.length)
			{
				x = c[i++];
				if (x < 0) x = -x * boxWidth / 100;
				y = c[i++];
				if (y < 0) y = -y * boxHeight / 100;
				g.drawLine(lastX, lastY, x, y);
				lastX = x; lastY = y;
			}
			// The polygon is closed back to its first point.
			g.drawLine(lastX, lastY, firstX, firstY);
		}
		if(graphicExtension != null)
			graphicExtension.addonImageProcessing(g,this);
	}
	
	protected void findAbsolutePosition(Rectangle r) {
		findBoundingBox(r);
	}

	void findBoundingBox(Rectangle r, DAreaElement area) {
		// If checkCoords fails, or the shape is not recognized, r is left untouched. Here
		// "polygon" is accepted as well as "poly".
		if (!area.checkCoords()) return;

		String shape = area.getShape();

		if (shape == null || shape.equalsIgnoreCase("rect"))
		{
			int left = area.coords[0];
			if (left < 0) left = -left * boxWidth / 100;
			int top = area.coords[1];
			if (top < 0) top = -top * boxHeight / 100;
			int right = area.coords[2];
			if (right < 0) right = -right * boxWidth / 100;
			int bottom = area.coords[3];
			if (bottom < 0) bottom = -bottom * boxHeight / 100;

			// The area's offsets are added to the box's absolute origin, using the same percentage
			// rules as paintArea.
			findBoundingBox(r);
			r.x += left;
			r.y += top;
			r.width = right - left;
			r.height = bottom - top;
		}
		else if (shape.equalsIgnoreCase("circle"))
		{
			int x = area.coords[0];
			if (x < 0) x = -x * boxWidth / 100;
			int y = area.coords[1];
			if (y < 0) y = -y * boxHeight / 100;
			int radius = area.coords[2];
			if (radius < 0) 
			{
				if (boxWidth < boxHeight) 
				{
					radius = -radius * boxWidth / 100;
				}
				else 
				{
					radius = -radius * boxHeight / 100;
				}
			}
			findBoundingBox(r);
			r.x += x - radius;
			r.y += y - radius;
			r.width = 2*radius;
			r.height = 2*radius;
		}
		else if (shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon"))
		{
			int i = 0, x, y;
			int firstX = area.coords[i++];
			if (firstX < 0) firstX = -firstX * boxWidth / 100;
			int firstY = area.coords[i++];
			if (firstY < 0) firstY = -firstY * boxHeight / 100;
			int maxX = firstX, minX = firstX;
			int maxY = firstY, minY = firstY;

			while (i < area.coords.length)
			{
				x = area.coords[i++];
				if (x < 0) x = -x * boxWidth / 100;
				y = area.coords[i++];
				if (y < 0) y = -y * boxHeight / 100;
				if (x < minX) minX = x;
				else if (x > maxX) maxX = x;
				if (y < minY) minY = y;
				else if (y > maxY) maxY = y; 
			}
			
			findBoundingBox(r);
			r.x += minX;
			r.y += minY;
			r.width = maxX - minX;
			r.height = maxY - minY;
		}
	}
	
}
