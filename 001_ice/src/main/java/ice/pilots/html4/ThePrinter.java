/*
 * Splits a laid-out HTML document into printed pages and paints them. The document is laid out at
 * a print zoom, and its box tree is walked to gather forced breaks, candidate breaks and the
 * column edges of tables wider than the page. getPageCount turns these into page regions of four
 * corner points each, rebuilding them only when the page format reports a changed imageable area.
 * printPage clips and shifts to one region, paints the document, then frames and embedded pilot
 * documents through paintViewport, then page decorations. The break vectors exist only while
 * getPageCount runs.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.Viewport;
import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;
import ice.util.Defs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

class ThePrinter extends AbstractStormPrinter {
	// HTML specific stuff
	/** The CSSLayout to print */
	private HTMLDocument htmlDocument;
	/**
	 * Candidate PageBreak positions gathered when smart paging is on; sorted and deduplicated
	 * before use, then dropped at the end of getPageCount.
	 */
	private Vector pageBreaks=new Vector(); // list of all possible page breaks
	/**
	 * Integer y positions from page-break-before/after set to always; while any exist, nextBreak
	 * ignores the smart candidates.
	 */
	private Vector forcedBreaks=new Vector(); // list of break-before and break-after page breaks
	/**
	 * VerticalTablePageBreaks for each table wider than the imageable width.
	 */
	private Vector tableBreaks=new Vector(); // list of all table breaks.
	/**
	 * Width of the first layout, taken in the constructors; scale-to-fit divides the imageable
	 * width by it.
	 */
	private int layoutWidth=0;
	/**
	 * Filled by the Viewport constructor with the root viewport and its descendants.
	 */
	private Vector viewportElements = null; // when printing viewport, we need to collect all children
	private Viewport rootViewport = null;
	// this value is to roughly equaize beetween screen font rendering and page based font rendering.
	private static final double PRINT_SCALE = ((double) Defs.intProperty( "ice.pilots.html4.printScaleAdjustment", 77 ) / 100 ) ;
	// zoom to be used on HTMLDocument when calling layout.
	private int zoom = (int )Math.round(256.0 * PRINT_SCALE);
	// regions for each page. Each element is an array of 4 points describing a region.
	private Vector pageRegions = new Vector();
	
	
	
	// Paint related stuff
	
	/** page break class that holds y value for each possible html page break
	 * and wether it is table break or not;
	 * page break points are (0,y) and (width, y). 
	 */
	private class PageBreak {
		/**
		 * Absolute y of the candidate break in document coordinates.
		 */
		int y;
		/**
		 * True for breaks at table row edges; removeRedundantBreaks keeps these over plain breaks
		 * at the same y, and nextBreak may move back to them.
		 */
		boolean tableBreak;
		
		PageBreak(int y, boolean table) {
			this.y = y;
			tableBreak = table;
		}
	};
	
	/** holds all information for the end points of a vertical page break for a table. 
	 * When printing table's columns, but all on the same row. */
	class VerticalTablePageBreaks {
		
		private  int x;
		private  int y;
		private  int width;
		private  int height;
		/**
		 * Absolute x of each column's right edge, in ascending order.
		 */
		private Vector columnBreaks; // Integer(s) types
		
		/** 
		 * constructor with parameters.
		 * @param int aX
		 * @param int aY
		 * @param int aWidth
		 * @param int aHeight
		 * @param Vector aColumnBreaks
		 */
		VerticalTablePageBreaks(int aX, int aY,int aWidth,int aHeight, Vector aColumnBreaks) {
			x = aX;
			y = aY;
			width = aWidth;
			height = aHeight;
			columnBreaks = aColumnBreaks;
		}
		
		/**
		 *
		 * @param TableBox tb
		 */
		VerticalTablePageBreaks(TableBox tb) {
			// Column breaks are accumulated from the table's left edge, adding borders and
			// cellspacing at the outer columns. With x=10, border 1, cellspacing 2 and columns
			// {50,60,70} the breaks are 63, 125 and 200; a single 50 wide column gives 66.
			x = tb.ox;
			y = tb.oy;
			width = tb.width;
			height =  tb.height;
			int [] cols = tb.colWidth;
			columnBreaks = new Vector(cols.length);
			int lastEnd = x;
			// The border attribute stands in for each side whose CSS border width is 0.
			int cellspacing = tb.element.getAttributeAsInt("cellspacing");
			int border_left = tb.css.border_left_width;
			if (border_left == 0) border_left = tb.element.getAttributeAsInt("border");
			int border_right = tb.css.border_right_width;
			if (border_right == 0) border_right = tb.element.getAttributeAsInt("border");
			for (int i = 0; i <  cols.length; i++) {
				
				if (i == 0) {
					lastEnd = lastEnd + border_left + cellspacing + cols[i]; 
					if (cols.length == 1)
						lastEnd = lastEnd + cellspacing + border_right;
					columnBreaks.addElement(new Integer(lastEnd));
				} else if (i == cols.length - 1) {
					lastEnd = lastEnd + cols[i] + cellspacing + border_right + cellspacing;
					columnBreaks.addElement(new Integer(lastEnd));
				} else {
					lastEnd = lastEnd + cols[i] + cellspacing;
					columnBreaks.addElement(new Integer(lastEnd));
				}
				
			}
		}
		
		/**
		 * Treats points as a page region in pageRegions order: [0] top-left, [1] top-right, [2]
		 * bottom-left. Returns true when the table passes both the vertical and the horizontal
		 * overlap tests; a null array throws NullPointerException.
		 */
		public boolean contains(Point [] points) {
			if (points == null)
				throw  new NullPointerException();
			boolean ret = false;
			int ytop = points[0].y;
			int ybottom = points[2].y;
			int xleft = points[0].x;
			int xright = points[1].x;
			// look for vertical and horizontal overlap with the page region
			if (this.y >= ytop & this.y < ybottom | (this.y < ytop
			& !(this.y + this.height < ybottom && !(this.y + this.height < ybottom & this.y + this.height >= ytop))) ) {
				if (this.x >= xleft & this.x < xright | (this.x < xleft
				& !(this.x + this.width < xleft && !(this.x + this.width < xright & this.x + this.height >= xleft))))
					ret = true;
			}
			return ret;
		}
		
		public String toString() {
			
			String ret = "";
			
			ret = ret + "Table " + "x=" + x + " y=" + y + " w=" + width +  " h=" + height + " ";
			ret = ret +"Colum Breaks: ";
			Enumeration e = columnBreaks.elements();
			while (e.hasMoreElements()) {
				ret = ret + ((Integer)e.nextElement()).intValue() + " ";
			}
			
			return ret;
		}
		
		public void setX(int aX) {
			x = aX;
		}
		
		public int getTableArea() {
			return width *  height;
		}
		/**
		 * Right edge of the table; getPageCount uses it to pick the widest overlapping table and
		 * to decide whether the table needs column pages.
		 */
		public int getTotalWidth() {
			return x + width;
		}
		
		public void setColumnBreaks(Vector aColumnBreaks) {
			columnBreaks = aColumnBreaks;
		}
		
		public void setHeight(int h) {
			height = h;
		}
		public void setWidth(int w) {
			width = w;
		}
		
		
		public void setY(int aY) {
			y = aY;
		}
		public int getX() {
			return x;
		}
		public int getY() {
			return y;
		}
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;

		}
		
		public Vector getColumnBreaks() {
			return columnBreaks;
		}
	};
	
	class HTMLDocument extends CSSLayout {
		
		/**
		 * Print mode is set at construction, so every layout and paint of this document runs in
		 * print mode.
		 */
		HTMLDocument(StormData sd, DDocument doc, CSSMatcher matcher) {
			
			super(sd, doc, matcher);
			inPrintMode = true;
			this.doc = doc;
		}
		/** Components are printed directly; everything else is left to CSSLayout.
		 */
		void paintCallback(Graphics g, ObjectPainter obj) {
			
			// Components are printed with printAll; an embedded object's pilot component is
			// printed only when it is larger than 2 by 2 pixels, otherwise CSSLayout paints it.
			if (obj instanceof Component) {
				Component comp = (Component)obj;
				comp.printAll(g);
			} else if (obj instanceof EmbeddedObject) {
				Component comp = ((EmbeddedObject)obj).getPilotComponent();
				if ((comp != null)  && (comp.getSize().width>2) && (comp.getSize().height>2)) {
					comp.printAll(g);
				} else
					super.paintCallback(g,obj);
			} else
				super.paintCallback(g,obj);
		}
		
		CSSLayout getCSSLayout() {
			return this;
		}
		
		void setImageablePrintArea(int x, int y, int w, int h) {
			super.setImageablePrintArea(new Rectangle(x, y, w, h));
		}
	}
	
	
	
	// ice.storm.print.StormPrinter Methods
	
	protected ThePrinter(StormData sd, DDocument doc, CSSMatcher matcher) {
		
		htmlDocument = new HTMLDocument(sd,doc, matcher);
		
		// Lays out at the imageable size of the current page format; the width reached becomes
		// layoutWidth for later scale-to-fit.
		htmlDocument.layout((int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());
		layoutWidth = htmlDocument.getWidth();
	}

	
	
	protected ThePrinter(CSSLayout layout) {
		// The layout passed in must be an HTMLDocument or the cast throws ClassCastException.
		htmlDocument = (HTMLDocument)layout;
		htmlDocument.setPrintBack(pageFormat.isBackgroundVisible());
		htmlDocument.layout((int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());
		layoutWidth = htmlDocument.getWidth();
		
	}
	
	protected ThePrinter(CSSLayout layout, Viewport vp) {
		// The viewport tree is collected and kept as rootViewport so printPage and print can later
		// paint frames and embedded documents.
		viewportElements = new Vector();
		vp.getViewAndAllChildren(viewportElements);
		rootViewport = vp;
		htmlDocument = (HTMLDocument)layout;
		if (vp.getPilot() instanceof ThePilot) {
			FramesetData fsdata = ((ThePilot)vp.getPilot()).framesetData;
			// A frameset on the root pilot is laid out at the imageable size before the document
			// itself.
			if (fsdata != null)
				fsdata.layout(0,0, (int) pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());
				
		}
		
		htmlDocument.setPrintBack(pageFormat.isBackgroundVisible());
		htmlDocument.layout((int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());
		layoutWidth = htmlDocument.getWidth();
		
	}
	
	public void printPage(Graphics g, int pageNo) {
		
		if (numberOfPages > 0) {
			// Out of range page numbers are clamped to the first or last page.
			if (pageNo < 0) pageNo = 0;
			else if (pageNo > (numberOfPages - 1)) pageNo = numberOfPages - 1;
			
			// The sub-graphics starts at the left and top margins and is sized to the imageable
			// area, so the region is drawn inside the margins.
			Graphics ng = g.create((int)pageFormat.getMargin(StormPageFormat.LEFT),
			(int)pageFormat.getMargin(StormPageFormat.TOP),
			(int)pageFormat.getImageableWidth(),
			(int)pageFormat.getImageableHeight());
			
			Point [] p = (Point[])pageRegions.elementAt(pageNo);
			// Clipping to the region's size and translating by its top-left corner maps that part
			// of the document onto the page; for a column page the origin has a nonzero x.
			ng.setClip(0, 0, p[1].x - p[0].x, p[2].y - p[0].y);
			ng.translate(-p[0].x, -p[0].y);
			htmlDocument.setImageablePrintArea(p[0].x,
			p[0].y,
			(int)pageFormat.getImageableWidth(),
			(int)pageFormat.getImageableHeight());
			htmlDocument.paint(ng);
			try{
				// Frames and embedded documents are painted on top of the main document; a runtime
				// failure there is logged so the page decorations still get drawn, and the
				// graphics is disposed either way.
				paintViewport( rootViewport, ng, null);
			}catch(RuntimeException ex){
				Debug.ex(ex);
				
			}finally{
				ng.dispose();
			}
			
			// page decorations
			ng = g.create(0, 0, (int)pageFormat.getPageWidth(), (int)pageFormat.getPageHeight());
			
			ng.translate(0,0);
			// Decorations get the whole page, margins included, and are painted from the last in
			// the vector to the first.
			ng.setClip(0, 0, (int)pageFormat.getPageWidth(),  (int)pageFormat.getPageHeight());
			Vector pd = pageFormat.getDecoration();
			
			for (int i = pd.size() - 1; i >= 0; i--) {
				((PageDecoration)pd.elementAt(i)).paint(ng, pageNo, numberOfPages, pageFormat);
			}
			ng.dispose();
			
		} else { // no renderable content
			g.setColor(Color.black);
			g.setFont(new Font("dialog", Font.PLAIN, 14));
			// With no pages the message is drawn at the centre of the imageable area, without a
			// margin offset.
			g.drawString("No renderable content",
			(int)pageFormat.getImageableWidth() / 2,
			(int)pageFormat.getImageableHeight() / 2);
		}
	}
	
	
	/**
	 * Paints a frameset tree on a light gray background. viewportSizes holds a width and height
	 * pair per child in child order, so vpidx advances by two each loop. Each child starts at the
	 * current origin, which then moves right or down by the child's size plus its divider width.
	 */
	private void paintFrames(FramesetInfo fsi, Graphics g, int ox, int oy) {
                g.setColor(Color.lightGray);
		g.fillRect(ox, oy, (int) pageFormat.getPageWidth(), (int) pageFormat.getPageHeight());

		// Divider widths default to 4 and are updated only from Viewport children, so a nested
		// frameset child reuses the last values.
		int x_width=4, y_width=4;
		int ref_x=ox, ref_y=oy;
		int vpidx=0;
		for (int i = 0; i < fsi.children.size(); i++) {
			int paintw = fsi.viewportSizes[vpidx++];
			int painth = fsi.viewportSizes[vpidx++];
			if ( fsi.children.elementAt(i) instanceof Viewport) {
				Viewport vp = (Viewport)fsi.children.elementAt(i);
				x_width = ((FramesDivider)fsi.framesetDividers.elementAt(i)).x_width;
				y_width = ((FramesDivider)fsi.framesetDividers.elementAt(i)).y_width;
				if (vp.getPilot() instanceof ThePilot) {
					ThePilot nestedPilot = (ThePilot) vp.getPilot();
					Rectangle r = new Rectangle(ref_x, ref_y, paintw, painth);
					int tmpZoom = zoom;
					nestedPilot.getCSSLayout().setLayoutZoom( tmpZoom) ;
					nestedPilot.getCSSLayout().layout(r.width,r.height);
					// Scale-to-fit lays the frame out twice: the second zoom makes the layout
					// width match the frame width, e.g. layout width 800 in a 400 wide frame gives
					// 0.5 and a zoom of 128.
					if (pageFormat.isScaleToFitEnabled()) {
						double frZoom = ( 1.0 / nestedPilot.getCSSLayout().getWidth() * r.width);
						tmpZoom = (int )Math.round(256.0 * frZoom );
						nestedPilot.getCSSLayout().setLayoutZoom( tmpZoom );
						nestedPilot.getCSSLayout().layout(r.width,r.height);
					}

					Graphics frameG = g.create(r.x, r.y, r.width, r.height);

					// Print mode is switched on only while painting and cleared afterwards.
					nestedPilot.getCSSLayout().inPrintMode = true;
					nestedPilot.getCSSLayout().paint(frameG);
					nestedPilot.getCSSLayout().inPrintMode = false;

					frameG.dispose();
				}
			}  else if (fsi.children.elementAt(i) instanceof FramesetInfo) {
				FramesetInfo nested = (FramesetInfo) fsi.children.elementAt(i);
				// A nested frameset is painted at this child's origin with the same graphics.
				paintFrames(nested, g, ref_x, ref_y);
			}
			if ( fsi.getOrientation() == FramesetInfo.HORIZONTAL_ORIENTATION) {
				ref_x = ref_x + x_width + paintw;
			} else if (fsi.getOrientation() == FramesetInfo.VERTICAL_ORIENTATION) {
				ref_y = ref_y  + y_width + painth;
			}

		}
	}

	/**
	 * Lays out and paints a frameset on the viewport's pilot, sized to viewportDim or to the
	 * imageable area when it is null, then paints each visible embedded object whose pilot is a
	 * ThePilot. Each object is laid out at the print zoom at its absolute box size and drawn in a
	 * sub-graphics at that position; an object that holds a frameset recurses through its own
	 * viewport with that rectangle.
	 */
	private void paintViewport(Viewport vp, Graphics g, Rectangle viewportDim) {

		// handle frameset pages.
		if (vp.getPilot() instanceof ThePilot) {
			FramesetData fsdata = ((ThePilot)vp.getPilot()).framesetData;
			if (fsdata != null) {
				if (viewportDim != null)
					fsdata.layout(0,0,viewportDim.width,viewportDim.height);
				else
					fsdata.layout(0,0,(int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight());
				paintFrames(fsdata.frameset, g, 0, 0);
			}
		}

		// handle embedded objects, which may contain children as well
		Enumeration children = vp.getChildren();
		while (children != null && children.hasMoreElements()) {
			Object o = children.nextElement();
			if (o instanceof EmbeddedObject) {
				EmbeddedObject eo = (EmbeddedObject) o;
				if (((eo.box.css.misc & CSSAttribs.MISC_VISIBILITY) != 0) && (eo.getPilot() instanceof ThePilot)) {
					ThePilot thepilot = (ThePilot)eo.getPilot();
					ObjectBox ob = eo.getBox();
					if (ob != null) {
						thepilot.getCSSLayout().setLayoutZoom(zoom);
						Rectangle rectViewport = new Rectangle();
						ob.findAbsolutePosition(rectViewport);
						// we need absolute position here.
						thepilot.getCSSLayout().layout(rectViewport.width, rectViewport.height);
						Graphics subg = g.create(rectViewport.x, rectViewport.y, rectViewport.width, rectViewport.height);
						if (thepilot.framesetData != null ) {
							paintViewport(thepilot.getPilotViewport(), subg, rectViewport );
						} else { // an embedded object
							thepilot.getCSSLayout().paint(subg);
						}
						subg.dispose();
					}
				}
			}
		}
	}
	
	public Dimension getDimension() {
		return(new Dimension(htmlDocument.getWidth(), htmlDocument.getHeight()));
	}
	
	/**
	 * Paints the whole document unpaginated at its laid-out size, ignoring page regions and
	 * decorations.
	 */
	public void print(Graphics g) {
		// prints the entire HTML document.
		int width = htmlDocument.getWidth();
		int height = htmlDocument.getHeight();
		Graphics ng = g.create(0, 0, width, height);
		htmlDocument.setImageablePrintArea(0, 0, width, height);
		htmlDocument.paint(ng);
		if (this.rootViewport != null)
			this.paintViewport(this.rootViewport, ng, null);
		ng.dispose();
	}
	
	/**
	 * Clears the document and the collected vectors; the null checks cover pageBreaks and
	 * forcedBreaks, which getPageCount sets to null.
	 */
	public void dispose() {
		htmlDocument.clear();
		if (viewportElements != null) viewportElements.removeAllElements();
		if (pageRegions != null) pageRegions.removeAllElements();
		if (pageBreaks != null) pageBreaks.removeAllElements();
		if (forcedBreaks != null) forcedBreaks.removeAllElements();
		if (tableBreaks != null) tableBreaks.removeAllElements();
	}
	
	public void setStormPageFormat(StormPageFormat pageFormat) {
		// The background flag goes to the current document before the page format is stored.
		htmlDocument.setPrintBack(pageFormat.isBackgroundVisible());
		super.setStormPageFormat(pageFormat);
		// Printing the selection replaces the document and marks the imageable area as changed, so
		// the next getPageCount lays out the new document.
		if(pageFormat.isPrintSelected()){
			applySelection();
		}
	}
	
	/**
	 * The value is a 256-based zoom: the page format scale becomes |percent| / 256, e.g. 128 gives
	 * 0.5. Without scale-to-fit the layout zoom also gets the print adjustment factor.
	 */
	public void setZoom(int percent) {
		double zoom = Math.abs(percent) / 256.0;
		pageFormat.setScale(zoom);
		if (pageFormat.isScaleToFitEnabled()) {
			this.zoom = percent;
		} else {
			this.zoom = (int )Math.round(percent * PRINT_SCALE);
		}
		// getPageCount recomputes pages only when the page format reports a changed imageable
		// area.
		getPageCount();
	}
	
	public void paintCallback(Graphics g, ObjectPainter obj) {
		htmlDocument.paintCallback(g,obj);
	}
	
	// Printer specific stuff
	
	public int getPageCount() {
		// Pages are rebuilt only when the imageable area has changed; otherwise the last count is
		// returned.
		if (pageFormat == null) pageFormat = new StormPageFormat();
		if (pageFormat.hasImageableAreaChanged()) {
			// compute pages
			if (pageFormat.isScaleToFitEnabled()) {
				// Scale-to-fit shrinks the first layout width to the imageable width, e.g. 1000
				// into 500 gives scale 0.5 and zoom 128; otherwise the zoom is 256 * PRINT_SCALE *
				// scale.
				double tempZoom = ( 1.0 / layoutWidth  * pageFormat.getImageableWidth() );
				pageFormat.setScale(tempZoom);
				zoom = (int )Math.round(256.0 * pageFormat.getScale());
			} else {
				zoom = (int )Math.round(256.0 * PRINT_SCALE * pageFormat.getScale());
			}
			htmlDocument.setLayoutZoom(zoom);
			htmlDocument.layout((int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());
			// scan CSSBox tree for possible page breaks
			pageRegions = new Vector(5);
			pageBreaks = new Vector(); forcedBreaks = new Vector(5); tableBreaks = new Vector(5);
			collectBreaks(htmlDocument.topBox);
			// sort for page breaks
			sortBreaks(pageBreaks, true);
			// compute horizontal page breaks
			int y = 0;
			// first points are linear coordinates from the first page
			Point [] points = new Point[] {new Point(0,0),new Point((int) pageFormat.getImageableWidth(),0)};
			// Each region runs from the previous bottom edge to the next break. With height 2500,
			// imageable height 1000 and no breaks this gives rows 0-1000, 1000-2000 and 2000-3000;
			// the last row can reach past the document.
			while (y < htmlDocument.getHeight()) {
				y = nextBreak(y, (int) pageFormat.getImageableHeight());
				Point [] a = new Point [] {new Point(points[0].x,points[0].y),
				new Point(points[1].x,points[1].y),
				new Point(0,y),
				new Point((int) pageFormat.getImageableWidth(),y)
				};
				pageRegions.addElement(a);
				points[0] = new Point(a[2].x,a[2].y);
				points[1] = new Point(a[3].x,a[3].y);
			}
			pageBreaks.removeAllElements(); pageBreaks = null;
			forcedBreaks.removeAllElements(); forcedBreaks = null;
			// tableBreaks hold the VerticalTablePageBreaks of all tables that are
			// wider than imageable with,
			// this check is implemented in collectBreaks
			Vector pageBreaksNew = (Vector)pageRegions.clone();
			if (pageBreaksNew.size() > 0) { // if no page regions, do not attemtp vertical breaks
				// position of the current row in pageBreaksNew
				int insertIndex = 0;
				// for each horizontal page break
				for (int row = 0; row < pageRegions.size(); row++){
					Point [] a = (Point [])pageRegions.elementAt(row);
					Vector allColumnBreaks = new Vector(10);
					// find the widest table that overlaps this page region and collect its column breaks
					VerticalTablePageBreaks vptb = new VerticalTablePageBreaks(0, 0, 0, 0, null);
					for (int i = 0; i < tableBreaks.size(); i++) {
						VerticalTablePageBreaks candidate = (VerticalTablePageBreaks)tableBreaks.elementAt(i);
						// Column breaks of each table that becomes the widest so far are appended,
						// then sorted together.
						if (candidate.contains(a) && candidate.getTotalWidth() > vptb.getTotalWidth()) {
							vptb = candidate;
							Enumeration e = vptb.getColumnBreaks().elements();
							while (e.hasMoreElements()) {
								allColumnBreaks.addElement(e.nextElement());
							}
						}
					}
					sortBreaks(allColumnBreaks, false);
					// if collumns contained in table do not fit in one page ...
					if (vptb.getTotalWidth() > pageFormat.getImageableWidth()) {
						
						if (vptb.getColumnBreaks() !=  null) {
							int x = 0;
							//pagetop
							points[0] = a[1];
							// current page bottom
							points[1] = a[3];
							int currentPageOfTable = 0;
							// The first column page narrows the row itself by moving its right
							// corners to x; each later one is inserted after the row, its left
							// corners being the previous right corners. The loop runs while x <=
							// the table's right edge, so the last page can reach past it.
							while (x <= vptb.getTotalWidth()) {
								x = nextColumnBreak(x, (int)pageFormat.getImageableWidth(), allColumnBreaks);
								
								if (currentPageOfTable == 0) {
									a[1].x = x;
									a[3].x = x;
									points[0] = a[1];
									points[1] = a[3];
								} else {
									Point [] aNew = new Point [] {
									points[0],
									new Point(x,points[0].y), // x 
									points[1],
									new Point(x,points[1].y), // x 
									};
									pageBreaksNew.insertElementAt(aNew, insertIndex + 1);
									insertIndex++;
									points[0] = aNew[1];
									points[1] = aNew[3];
								}
								
								currentPageOfTable++;
							}
							
						}
					}
					insertIndex++;
				}
				pageRegions = pageBreaksNew;
				// Page count, current page and the changed flag are updated only when at least one
				// region exists.
				numberOfPages = pageRegions.size();
				currentPageIndex = -1;
				pageFormat.setImageableAreaChangedFlag(false);
			}
		}
		return numberOfPages;
	}
	
	private void applySelection(){
		// The selection element comes from the layout of the document's pilot; with no selection
		// the current document stays.
		DElement selectionRoot = htmlDocument.doc.getPilot().getCSSLayout().getSelectionDElement();
		if(selectionRoot != null){
			DOM dom = DOM.getInstance(htmlDocument.sdata);
			DDocument doc = new DDocument(htmlDocument.doc.getPilot(), dom);
			doc.appendDChild(selectionRoot);
			// The new document is not laid out here; the changed flag set below makes getPageCount
			// do it.
			htmlDocument = new HTMLDocument(htmlDocument.sdata, doc, htmlDocument.matcher);
		}
		pageFormat.setImageableAreaChangedFlag(true);
	}
	
	public  int getZoom() {
		// Uses the same formula as getPageCount and, with scale-to-fit, also stores the computed
		// scale in the page format.
		if (pageFormat.isScaleToFitEnabled()) {
			double zoom = ( 1.0 / layoutWidth  * pageFormat.getImageableWidth() );
			pageFormat.setScale(zoom);
			return (int )Math.round( pageFormat.getScale() * 256.0 );
		}
		else
			return (int )Math.round( pageFormat.getScale() * PRINT_SCALE * 256.0 );
	}
	
	protected CSSLayout getCSSLayout() {
		return(htmlDocument.getCSSLayout());
	}
	
	/**
	 * Returns the bottom of the page that starts at y0. A forced break in (y0, y0 + height] wins,
	 * taken in collection order. Otherwise, with smart paging, candidate b must lie past the first
	 * quarter of the page while the next candidate falls within the following page: for y0=0 and
	 * height 1000, b is in (250,1000] and the next in (1000,2000). With no match the page is full
	 * height.
	 */
	private int nextBreak(int y0, int height) {
		if (forcedBreaks.size() > 0) {
			for (int i = 0; i < forcedBreaks.size(); i++) {
				int y = ((Integer)forcedBreaks.elementAt(i)).intValue();
				if (y > y0 && y <= y0 + height)
					return y;
			}
			return y0 + height;
		} else {
			if (pageFormat.isHtmlSmartPagingEnabled()) {
				int delta = height / 10;
				for (int i = 0; i < pageBreaks.size() - 1; i++) {
					PageBreak b = (PageBreak)pageBreaks.elementAt(i);
					PageBreak b1 = (PageBreak)pageBreaks.elementAt(i + 1);
					if (b.y > y0 && b.y <= y0 + height && b.y > y0 + (height / 4) &&
					b1.y > y0 + height && b1.y < y0 + height + height) {
						
						// A plain break may move back to a table break up to height / 10 above it,
						// e.g. b=900 with a table break at 850 and height 1000 returns 850, so the
						// page ends before the table.
						if(!b.tableBreak){ // if page break does not fall in the middle of the table
							for (int k = i - 1;k >= 0;k--) {
								PageBreak b2 = (PageBreak)pageBreaks.elementAt(k);
								if (b.y -b2.y <= delta && b2.tableBreak) {
									return b2.y;  // break before the table
								}else if (b.y - b2.y > delta) {
									break;
								}
							}
						}
						return b.y;
					}
				}
			}
			return y0 + height;
		}
	}
	
	/**
	 * Same rule across columns: candidate b must be strictly inside the page and more than half
	 * way across, and the next one within the following page width. For x0=0 and width 600, b is
	 * in (300,600) and the next in (600,1200); otherwise the page is full width.
	 */
	private int nextColumnBreak(int y0, int width, Vector pageBreaks) {
		if (pageBreaks.size() > 0 && pageFormat.isHtmlSmartPagingEnabled()) {
			
			for (int i = 0; i < pageBreaks.size() - 1; i++) {
				int b = ((Integer)pageBreaks.elementAt(i)).intValue();
				int b1 = ((Integer)pageBreaks.elementAt(i + 1)).intValue();
				if (b > y0 && b < y0 + width &&
				b1 > y0 + width && b1 < y0 + width + width &&
				(b - y0)/(double)width > 0.5) {
					// break page only if there is at 50% full
					
					return b;
					
				}
				
			}
			return y0 + width;
		} else
			return y0 + width;  // paging is off we will simply render it as far as it goes
	}
	
	/* recursively collect html page breaks for methods such as nextbreak
	 */
	
	private void collectBreaks(CSSBox cb) {
		// Wide tables record their column edges; each row adds a break above it, less the top
		// border and cellspacing, and one below it. The last row of a group also adds the bottom
		// border and cellspacing. Cells are recursed into, and row groups are followed only while
		// they are TableRowGroupBox.
		if (cb instanceof TableBox && pageFormat.isHtmlSmartPagingEnabled()) {
			TableBox tb = (TableBox)cb;
			if (tb.width > pageFormat.getImageableWidth() && tb.colWidth != null) {
				tableBreaks.addElement(new VerticalTablePageBreaks(tb));
			}
			
			CSSBox t = tb.getfirstRowGroup();
			while ( t != null && t instanceof TableRowGroupBox) {
				CSSBox first = ((TableRowGroupBox)t).firstRow;
				CSSBox last = ((TableRowGroupBox)t).lastRow;
				while (first != null) {
					// we want to break just before the row or just after
					Point sum = new Point();
					first.findAbsolutePosition(sum);
					// add the thickness of top and bottom table borders.
					int border = 0;
					int cellspace = 0;
					if (tb.element != null) {
						border = tb.element.getAttributeAsInt("border");
						cellspace = tb.element.getAttributeAsInt("cellspacing");
					}
					int top_border = tb.css.border_top_width;
					if (top_border == 0) top_border = border;
					pageBreaks.addElement(new PageBreak(sum.y - (top_border + cellspace), true));
					int heightTop = 0;
					// if row is the only one then check for bottom border
					if (first.equals(last)) {
						int bottom_border = tb.css.border_bottom_width;
						if (bottom_border == 0) bottom_border = border;
						pageBreaks.addElement(new PageBreak(sum.y +  first.height + (bottom_border + cellspace), true));
					} else {
						pageBreaks.addElement(new PageBreak(sum.y + first.height, true));
					}
					
					// recurse for each children
					CSSBox c = first.getFirstChild();
					while (c != null) {
						collectBreaks(c);
						c = c.next;
					}
					first = first.next;
				}
				t = t.next;
			}
		} else if (cb instanceof BreakBox && pageFormat.isHtmlSmartPagingEnabled()) {
			Point sum = new Point();
			cb.findAbsolutePosition(sum);
			pageBreaks.addElement(new PageBreak(sum.y, false));
		} else if ((cb instanceof BlockBox)) {
			BlockBox bb = (BlockBox)cb;
			// 0 is page-break-before, 1 is page-break-after
			int pageBreakBefore = bb.css.getPageBreak(CSSAttribs.PAGE_BREAK_BEFORE);
			int pageBreakAfter = bb.css.getPageBreak(CSSAttribs.PAGE_BREAK_AFTER);
			// 0 means auto, 1 means always
			if (pageBreakBefore != CSSAttribs.PAGE_BREAK_AUTO ||
			pageBreakAfter != CSSAttribs.PAGE_BREAK_AUTO) {
				Point sum = new Point();
				bb.findAbsolutePosition(sum);
				sum.y -= bb.css.border_top_width;
				if (pageBreakBefore == CSSAttribs.PAGE_BREAK_ALWAYS) {
					forcedBreaks.addElement(new Integer(sum.y));
				}
				if (pageBreakAfter == CSSAttribs.PAGE_BREAK_ALWAYS) {
					forcedBreaks.addElement(new Integer(sum.y + bb.height));
				}
			}
			if (pageFormat.isHtmlSmartPagingEnabled()) {
				// add break points for top, line boundaries, bottom
				Point sum = new Point();
				bb.findAbsolutePosition(sum);
				pageBreaks.addElement(new PageBreak(sum.y, false));
				int nLines = 0;
				int y = sum.y;
				int lastY = sum.y;
				// lines holds three ints per line and y advances by the third of each, adding a
				// break wherever y changes; the bottom is added separately below.
				for (int i = 0; nLines < 10 && i + 3 < bb.lines.length; i += 3) {
					y += bb.lines[i + 2];
					if (y != lastY) {
						lastY = y;
						pageBreaks.addElement(new PageBreak(y, false));
					}
				}
				pageBreaks.addElement(new PageBreak(sum.y + bb.height, false));
			}
			CSSBox c = bb.first;
			while(c != null) {
				collectBreaks(c);
				c = c.next;
			}
		} else if (cb instanceof InlineBox) {
			if (pageFormat.isHtmlSmartPagingEnabled()) {
				Point sum = new Point();
				cb.findAbsolutePosition(sum);
				pageBreaks.addElement(new PageBreak(sum.y, false));  // top
			}
			// recurse for each children
			CSSBox c = cb.getFirstChild();
			while(c != null) {
				collectBreaks(c);
				c = c.next;
			}
		}
	}
	
	// treat objects in the vector as PageBreak objects when horizontalBreak, otherwise as Integer objects
	private static void sortBreaks(Vector pageBreaks, boolean horizontalBreak) {
		// Sorted by y ascending; only horizontal PageBreak lists are then deduplicated.
		quickSort(pageBreaks, 0, pageBreaks.size() - 1, horizontalBreak);
		if (horizontalBreak) removeRedundantBreaks(pageBreaks);
	}
	
	private static void quickSort(Vector pageBreaks, int first, int last, boolean horizontalBreak) {
		if (first < last) {
			// The middle element is moved to first as pivot; smaller elements are gathered after
			// it, and it is then swapped into place between the two recursive halves.
			swap(pageBreaks, first, (first + last) / 2);
			int lastNew = first;
			for (int i = first + 1; i <= last; i++) {
				if ( horizontalBreak ?
				((PageBreak)pageBreaks.elementAt(i)).y <  ((PageBreak)pageBreaks.elementAt(first)).y :
				((Integer)pageBreaks.elementAt(i)).intValue() < ((Integer)pageBreaks.elementAt(first)).intValue() ) {
					lastNew++;
					swap(pageBreaks, lastNew, i);
				}
			}
			swap(pageBreaks, first, lastNew);
			quickSort(pageBreaks, first, lastNew - 1, horizontalBreak);
			quickSort(pageBreaks, lastNew + 1, last, horizontalBreak);
		}
	}
	
	private static void swap(Vector pageBreaks, int i, int k) {
		Object x = pageBreaks.elementAt(i);
		pageBreaks.setElementAt(pageBreaks.elementAt(k), i);
		pageBreaks.setElementAt(x, k);
		
	}
	
	private static void removeRedundantBreaks(Vector pageBreaks) {
		// Walks from the end comparing neighbours down to indices 1 and 2; for equal y one entry
		// is removed, keeping the table break when just one of the two is a table break.
		for (int i = pageBreaks.size() - 1; i > 1; i--) {
			PageBreak a = (PageBreak)pageBreaks.elementAt(i - 1);
			PageBreak b = (PageBreak)pageBreaks.elementAt(i);
			if (a.y == b.y) {
				if (a.tableBreak != b.tableBreak && b.tableBreak) {
					if (b.tableBreak)   // only if b is table
						pageBreaks.removeElementAt(i - 1);
				} else
					pageBreaks.removeElementAt(i);
			}
		}
	}
}
