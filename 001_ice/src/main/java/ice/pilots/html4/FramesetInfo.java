/*
 * Holds one node of a frameset tree and lays out its frames. Children are Viewport objects or
 * nested FramesetInfo nodes, and each child has a FramesDivider at the same index in a parallel
 * vector. layout(x, y, w, h) stores the bounds, rescales drag offsets and calls layout(). That
 * method turns the column and row specifications into pixel sizes, places children in row-major
 * order, positions the dividers and recurses into nested framesets. Dragging a divider goes
 * through dividerMoved, which clamps the shift, records it and lays out again. viewportSizes is
 * allocated by the first layout(x, y, w, h), so that call must come before dividerMoved or
 * layout().
 */
package ice.pilots.html4;

import ice.storm.Viewport;

import java.awt.Container;
import java.util.Vector;

class FramesetInfo
{
  // Vector containing children that can either be instances of <code>FramesetInfo</code>
  // class, in case it contains further nested <code>FRAMESET</code> tags, or <code>Viewport</code>
  // class in case it contains <code>FRAME</code> tag
  Vector                 children            = new Vector();
  /**
   * Stores type of column size; 1 - percentage, 2 - *, otherwise pixel - absolute size
   */
  int[]                  colTypes;
  /**
   * Stors values of column sizes (interpreted depending on column type)
   */
  int[]                  colValues;
  /**
   * Stores type of row size; 1 - percentage, 2 - *, otherwise pixel - absolute size
   */
  int[]                  rowTypes;
  /**
   * Stores values of row sizes (interpreted depending on row type)
   */
  int[]                  rowValues;
  /*
   * constants to determine orientation of dividers in this frame
   */
  /**
   * Constant that indicates that oriantation is horizontal
   */
  protected static final int HORIZONTAL_ORIENTATION = 2;
  /**
   * Constant that indicates that oriantation is vertical
   */
  protected static final int VERTICAL_ORIENTATION   = 1;


  /**
   * orientation can be <code>HORIZONTAL_ORIENTATION</code> or
   * <code>VERTICAL_ORIENTATION</code> depending on the values of row/col specifications
   */
  private int            orientation;
  /**
   * Set only by addChild(FramesetInfo, FramesDivider) on the child being added.
   */
  FramesetInfo           parent;
  DElement               framesetElem; //Frameset Node

  /**
   * Vector containing instances of FramesDivider class for this frameset,
   * one for each child
   */
  Vector framesetDividers = new Vector();

  /**
   * Bounds from the last layout(x, y, w, h), with w or h already reduced by the total divider
   * thickness along the orientation; layout() computes sizes from these.
   */
  private int            x, y, w, h;
  /**
   * Size of viewport and subsequent frames in the frameset.
   * Each size is represented by X and Y dimensions
   */
  int[]                  viewportSizes       = null;
  /**
   * Name of the ancestor viewport whose container receives the divider components; layout() climbs
   * getParent() from a viewport until it meets this name or the root.
   */
  private String         parentViewportName;

  /**
   * Constructs new FramesetInfo class
   *
   * @param elem frameset element
   */
  FramesetInfo (DElement elem, int[] colValues, int[] colTypes, int[] rowValues,
                int[] rowTypes, int orientation)
  {
    this.framesetElem = elem;
    this.colValues = colValues;
    this.colTypes = colTypes;
    this.rowValues = rowValues;
    this.rowTypes = rowTypes;
    this.orientation = orientation;
  }

  /**
   * Disposes nested framesets recursively first, then every divider of this level.
   */
  void dispose ()
  {
    for (int i = 0; i < children.size (); i++)
    {
      Object obj = children.elementAt (i);
      if (obj instanceof FramesetInfo)
        ((FramesetInfo)obj).dispose ();
    }

    for (int i = 0; i < framesetDividers.size (); i++)
    {
      Object obj = framesetDividers.elementAt (i);
      if (obj instanceof FramesDivider)
      {
        ((FramesDivider)obj).dispose ();
      }
    }
  }

  void setParentViewportName (String name)
  {
    this.parentViewportName = name;
  }

  /**
   * The new sizes apply only when all four arrays are non-null and the column and row counts match
   * the current ones; otherwise the call does nothing.
   */
  void upDateSizes (int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes)
  {
    if (this.colValues != null && colValues != null && this.rowValues != null && rowValues != null)
      if (this.colValues.length == colValues.length && this.rowValues.length == rowValues.length)
      {
        //reset offsets of the dividers before applying the new sizes
        if (framesetDividers != null)
          for (int i = 0; i != framesetDividers.size (); i++)
          {
            FramesDivider divider = (FramesDivider)framesetDividers.elementAt (i);
            // Old drag offsets would otherwise be added on top of the new specified sizes.
            divider.moved_X = 0;
            divider.moved_Y = 0;
          }

        this.colValues = colValues;
        this.colTypes = colTypes;
        this.rowValues = rowValues;
        this.rowTypes = rowTypes;
        layout ();
      }

  }

  int getOrientation ()
  {
    return orientation;
  }

  void setOrientation (int orientation)
  {
    this.orientation = orientation;
  }

  /**
   * The grid holds at most columns times rows children, e.g. 3 columns and 2 rows give 6 slots.
   */
  boolean canAddChild ()
  {
    return children.size () < (colValues.length * rowValues.length);
  }

  FramesetInfo getParent ()
  {
    return parent;
  }

  void addChild (Viewport viewport, FramesDivider framesetDivider)
  {
    children.addElement (viewport);
    framesetDividers.addElement (framesetDivider);
  }

  void addChild (FramesetInfo child, FramesDivider framesetDivider)
  {
    child.parent = this;
    children.addElement (child);
    framesetDividers.addElement (framesetDivider);
  }

  /**
   * this is used to get notifications about position of every divider in
   * frameset
   *
   * @param x distance the divider was moved
   * @param from divider that was moved
   */
  int dividerMoved (int x, FramesDivider from)
  {

    // The divider's index is also its child's index, because addChild appends to both vectors
    // together.
    int idx = framesetDividers.indexOf (from);
    // Clamps drags so that neither frame next to the divider becomes smaller than 7 pixels.
    int MinDims = 7;      //minimum size for any frame
    if (idx >= 0)
    {
      // viewportSizes holds width and height pairs, so this child's pair starts at 2*idx and the
      // next child's pair at 2*idx+2.
      int offset = 2 * idx;

      if (orientation == VERTICAL_ORIENTATION)
      {
        // In vertical stacking a positive x moves the divider down into the next child's height at
        // offset+3. For example, with own height 100 and next height 50, x=60 is clamped to 43; a
        // negative x is limited by this child's own height.
        if (x > (viewportSizes[offset + 3] - MinDims)) x = (viewportSizes[offset + 3] - MinDims);

        if ((-x) > (viewportSizes[offset + 1] - MinDims)) x = -viewportSizes[offset + 1] + MinDims;
        from.moved_Y += x;
      }
      else
      {

        // Horizontal case: the widths at offset+2 (next child) and offset (this child) limit the
        // shift.
        if (x > (viewportSizes[offset + 2] - MinDims)) x = (viewportSizes[offset + 2] - MinDims);

        if ((-x) > (viewportSizes[offset] - MinDims)) x = -viewportSizes[offset] + MinDims;
        from.moved_X += x;
      }
      layout ();
    }
    return 1;
  }

  void layout (int x, int y, int w, int h)
  {
    //layout viewports in child container
    if (framesetDividers.size () > 0)
    {
      // No bar follows the last child, so its divider takes up no width or height.
      FramesDivider fsd = (FramesDivider)framesetDividers.lastElement ();
      fsd.x_width = 0;
      fsd.y_width = 0;
    }

    /*
     * Total width and height taken by the dividers
     */
    int widthBar = 0, heightBar = 0;
    for (int j = 0; j != framesetDividers.size (); j++)
    {
      FramesDivider divider = (FramesDivider)framesetDividers.elementAt (j);

      widthBar += divider.x_width;

      heightBar += divider.y_width;
    }

    // The first call only allocates two ints per child. Later calls scale each divider's offset by
    // the size change in thousandths, e.g. old extent 400 and new 800 give 2000, so moved_X 10
    // becomes 20.
    if (viewportSizes != null)
    {
      // 1000 means an unchanged size; it is kept when the old extent is zero, which also avoids
      // dividing by zero.
      int change_w = 1000, change_h = 1000; //changes in weight
      if (this.w - this.x != 0)
        change_w = ( ( (w) - (x) - widthBar) * 1000) / (this.w - this.x);
      if (this.h - this.y != 0)
        change_h = (( (h) - (y) - heightBar) * 1000) / (this.h - this.y);

      for (int j = 0; j != framesetDividers.size (); j++)
      {
        FramesDivider fsd = (FramesDivider)framesetDividers.elementAt (j);

        fsd.moved_X = ( (fsd.moved_X * change_w) / 1000);

        fsd.moved_Y = ( (fsd.moved_Y * change_h) / 1000);

      }
    }
    else
      viewportSizes = new int[children.size () * 2];

    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    // Bars take up space only along the stacking direction.
    if (orientation == VERTICAL_ORIENTATION)
      this.h -= heightBar;
    else
      this.w -= widthBar;

    layout (); //layout viewports;

    // Dividers are invalidated and repainted after the new layout has moved them.
    for (int z = 0; z != framesetDividers.size (); z++)
    {
      FramesDivider fsd = (FramesDivider)framesetDividers.elementAt (z);
      fsd.getComponent ().invalidate ();
      fsd.getComponent ().repaint ();
    }

  }

  void layout ()
  {

    int[] colWidths = new int[ (colValues.length)];
    int[] rowHeights = new int[ (rowValues.length)];

    // Column widths are resolved in order: pixels, then percentages of w, then stars sharing what
    // is left. For example, w=500 with "100,50%,*" gives 100, 250 and 150.
    int autoSized = w;
    int totalPercent = 0;
    int totalStars = 0;
    for (int j = 0; j < colValues.length; j++)
    {
      if (colTypes[j] == 1)          // percentage
      {
        totalPercent += colValues[j];
        colWidths[j] = 0;
      }
      else if (colTypes[j] == 2)     // star
      {
        totalStars += colValues[j];
        colWidths[j] = 0;
      }
      else                           // pixel
      {
        autoSized -= colValues[j];
        colWidths[j] = colValues[j];
      }
    }

    if (autoSized > 0 && totalPercent > 0)
    {
      // If the percentages ask for more than the space left after pixel columns, they share that
      // remainder in proportion instead. For example, w=500 with "300,80%" leaves 200, and the 80%
      // column gets 200*80/80=200.
      if ( ( (totalPercent * w) / 100) > autoSized)
      {
        for (int j = 0; j < colValues.length; j++)
        {
          if (colTypes[j] == 1)
          {
            colWidths[j] = (autoSized * colValues[j]) / totalPercent;
            autoSized -= colWidths[j];
          }
        }
      }
      else
      {
        for (int j = 0; j < colValues.length; j++)
          if (colTypes[j] == 1)
          {
            colWidths[j] = (w * colValues[j]) / 100;
            autoSized -= colWidths[j];
          }

      }
    }

    if (autoSized > 0 && totalStars > 0)
    {
      for (int j = 0; j < colValues.length; j++)
        if (colTypes[j] == 2)
        {

          colWidths[j] = (autoSized * colValues[j]) / totalStars;
        }
    }
    else if (autoSized != 0 && autoSized != w)
    {
      for (int j = 0; j < colValues.length; j++)
      {
        colWidths[j] += (autoSized * colWidths[j]) / (w - autoSized);
      }
    }

    // Row heights follow the same steps against h.
    autoSized = h;
    totalStars = 0;
    totalPercent = 0;
    for (int j = 0; j < rowValues.length; j++)
    {
      if (rowTypes[j] == 1)          // percentage
      {
        totalPercent += rowValues[j];
        rowHeights[j] = 0;
      }
      else if (rowTypes[j] == 2)     // star
      {
        totalStars += rowValues[j];
        rowHeights[j] = 0;
      }
      else                           // pixel
      {
        autoSized -= rowValues[j];
        rowHeights[j] = rowValues[j];
      }
    }

    if (autoSized > 0 && totalPercent > 0)
    {
      if ( ( ( (totalPercent * h) / 100) > autoSized))
      {
        for (int j = 0; j < rowValues.length; j++)
          if (rowTypes[j] == 1)
          {
            rowHeights[j] = (autoSized * rowValues[j]) / totalPercent;
            autoSized -= rowHeights[j];
          }
      }
      else
      {
        for (int j = 0; j < rowValues.length; j++)
          if (rowTypes[j] == 1)
          {
            rowHeights[j] = (h * rowValues[j]) / 100;

            autoSized -= rowHeights[j];
          }

      }
    }

    if (autoSized > 0 && totalStars > 0)
    {
      for (int j = 0; j < rowValues.length; j++)
        if (rowTypes[j] == 2)
        {

          rowHeights[j] = (autoSized * rowValues[j]) / totalStars;
        }

    }

    else if (autoSized != 0 && autoSized != h)
    {
      for (int j = 0; j < rowValues.length; j++)
      {
        rowHeights[j] += (autoSized * rowHeights[j]) / (h - autoSized);
      }

    }

    int len = children.size ();
    int col = 0, row = 0;

    // ww and wh are the running origin of the current grid cell.
    int ww = x, wh = y;
    int sidx = 0;
    for (int j = 0; j < len; j++)
    {
      Object cld = children.elementAt (j);
      FramesDivider fsd_left;
      if (j > 0)
        fsd_left = (FramesDivider)framesetDividers.elementAt (j - 1);
      else
      {
        // The first child has no divider before it, so a fresh divider bound to this frameset is
        // used in that role.
        fsd_left = new FramesDivider (null);
        fsd_left.setFramesetInfo (this);
      }

      FramesDivider fsd = (FramesDivider)framesetDividers.elementAt (j);

      // A child's size is its cell size, minus the shift of the divider before it, plus the shift
      // of its own divider. For example, cell 200 with moved_X 30 gives 230, and the next child
      // starts 30 further right with width 170.
      viewportSizes[sidx] = (colWidths[col] - fsd_left.moved_X) + fsd.moved_X;

      viewportSizes[sidx + 1] = (rowHeights[row] - fsd_left.moved_Y) + fsd.moved_Y;

      sidx += 2;

      if (cld instanceof Viewport)
      {                     //this is lowest level object - viewport
        Viewport vp = (Viewport)cld;

        vp.viewportLayout (ww + fsd_left.moved_X, wh + fsd_left.moved_Y,
                           (colWidths[col] - fsd_left.moved_X) + fsd.moved_X,
                           (rowHeights[row] - fsd_left.moved_Y) + fsd.moved_Y);
        // Vertical stacking puts the divider below the cell, shifted by its drag and across the
        // column width; horizontal stacking puts it to the right of the cell.
        if (this.orientation == VERTICAL_ORIENTATION)
        {
          fsd.getComponent ().setBounds (ww, (wh + rowHeights[row]) + fsd.moved_Y, colWidths[col], fsd.y_width);
          wh += fsd.y_width;
        }
        else
        {
          fsd.getComponent ().setBounds (ww + colWidths[col] + fsd.moved_X, wh, fsd.x_width, rowHeights[row]);
          ww += fsd.x_width;
        }

        // The empty loop body is intended, because the loop header alone climbs to the named
        // ancestor.
        for (; ( (vp.getParent () != null) &&
                (vp.getName ().equals (parentViewportName) == false)); vp = vp.getParent ())
        {

        }

        Container cont = vp.getContainer ();
        // The isAncestorOf check keeps repeated layouts from adding the same divider component
        // twice.
        if (cont != null && !cont.isAncestorOf (fsd.getComponent ()))
          cont.add (fsd.getComponent ());
      }
      else if (cld instanceof FramesetInfo)
      {                     //this is low level container - should be seamless replacement for
        FramesetInfo vi = (FramesetInfo)cld;
        vi.layout (ww + fsd_left.moved_X, wh + fsd_left.moved_Y,
                   (colWidths[col] - fsd_left.moved_X) + fsd.moved_X,
                   (rowHeights[row] - fsd_left.moved_Y) + fsd.moved_Y);
        if (this.orientation == VERTICAL_ORIENTATION)
        {
          fsd.getComponent ().setBounds (ww, (wh + rowHeights[row]) + fsd.moved_Y, colWidths[col], fsd.y_width);
          wh += fsd.y_width;
        }
        else
        {
          fsd.getComponent ().setBounds (ww + colWidths[col] + fsd.moved_X, wh, fsd.x_width, rowHeights[row]);
          ww += fsd.x_width;
        }

        if (children.size () > 0)
        {
          Viewport vp = null;
          // Here the climb starts from this frameset's first viewport, not from the nested child,
          // and names are compared without case.
          if ( (vp = findFirstViewport ()) != null)
          {
            for (; ( (vp.getParent () != null) &&
                    (vp.getName ().equalsIgnoreCase (parentViewportName) == false));
                 vp = vp.getParent ())
            {

            }

            Container cont = vp.getContainer ();
            if (cont != null && !cont.isAncestorOf (fsd.getComponent ()))
              cont.add (fsd.getComponent ());
          }
        }
      }

      ww += colWidths[col];
      col++;
      // After the last column the origin moves back to x and down by the height of the finished
      // row.
      if (col >= colWidths.length)
      {
        col = 0;
        ww = x;
        wh += rowHeights[row];
        row++;
      }

    }

  }

  /**
   * Returns the first direct Viewport child, even if a nested frameset comes before it; only when
   * there is none does it search the first nested frameset recursively.
   */
  private Viewport findFirstViewport ()
  {
    FramesetInfo fs_result = null;
    for (int j = 0; j != children.size (); j++)
    {
      Object cld = children.elementAt (j);
      if (cld instanceof Viewport)
        return (Viewport)cld;
      else if (fs_result == null)
        fs_result = (FramesetInfo)cld;
    }
    return (fs_result.findFirstViewport ());
  }

}
