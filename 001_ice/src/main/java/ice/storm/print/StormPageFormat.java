package ice.storm.print;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.unit.Unit;

import java.awt.Dimension;
import java.awt.Font;
import java.io.Serializable;
import java.util.Vector;

/**
 * Page setup state for printing: paper size in points, margins, orientation, scale and several
 * "changed" flags. The imageable area is derived from page size, margins and gutter and must be
 * recomputed through updateImageableArea whenever any of those change.
 */
public class StormPageFormat implements Cloneable, Serializable {

  //PAPER attribute id's
  public static final int NA_LETTER = 0;
  public static final int TABLOID = 1;
  public static final int EXECUTIVE = 2;
  public static final int NA_LEGAL = 3;
  public static final int LEDGER = 4;
  public static final int ISO_4A = 5;
  public static final int ISO_2A = 6;
  public static final int ISO_A0 = 7;
  public static final int ISO_A1 = 8;
  public static final int ISO_A2 = 9;
  public static final int ISO_A3 = 10;
  public static final int ISO_A4 = 11;
  public static final int ISO_A5 = 12;
  public static final int ISO_A6 = 13;
  public static final int ISO_A7 = 14;
  public static final int ISO_A8 = 15;
  public static final int ISO_A9 = 16;
  public static final int ISO_A10 = 17;
  public static final int ISO_4B = 18;
  public static final int ISO_2B = 19;
  public static final int ISO_B0 = 20;
  public static final int ISO_B1 = 21;
  public static final int ISO_B2 = 22;
  public static final int ISO_B3 = 23;
  public static final int ISO_B4 = 24;
  public static final int ISO_B5 = 25;
  public static final int ISO_B6 = 26;
  public static final int ISO_B7 = 27;
  public static final int ISO_B8 = 28;
  public static final int ISO_B9 = 29;
  public static final int ISO_B10 = 30;
  public static final int ISO_C0 = 31;
  public static final int ISO_C1 = 32;
  public static final int ISO_C2 = 33;
  public static final int ISO_C3 = 34;
  public static final int ISO_C4 = 35;
  public static final int ISO_C5 = 36;
  public static final int ISO_C6 = 37;
  public static final int ISO_C7 = 38;
  public static final int ISO_C8 = 39;
  public static final int ISO_C9 = 40;
  public static final int ISO_C10 = 41;
  public static final int JIS_B0 = 42;
  public static final int JIS_B1 = 43;
  public static final int JIS_B2 = 44;
  public static final int JIS_B3 = 45;
  public static final int JIS_B4 = 46;
  public static final int JIS_B5 = 47;
  public static final int JIS_B6 = 48;
  public static final int JIS_B7 = 49;
  public static final int JIS_B8 = 50;
  public static final int JIS_B9 = 51;
  public static final int JIS_B10 = 52;

  // Paper sizes in points (width, height), indexed by the paper ids above
  public static final int[][] PAPER_SIZES = {
      // NA letter
      {612, 792},
      // TABLOID
      {792, 1224},
      // EXECUTIVE
      {522, 756},
      // LEGAL
      {612, 1008},
      // LEDGER
      {792, 1224},
      // ISO_4A
      {4767, 6740},
      // ISO_2A
      {3370, 4767},
      // ISO_A0
      {2383, 3370},
      // ISO_A1
      {1683, 2383},
      // ISO_A2
      {1190, 1683},
      // ISO_A3
      {841, 1190},
      // ISO_A4
      {595, 841},
      // ISO_A5
      {419, 595},
      // ISO_A6
      {297, 419},
      // ISO_A7
      {209, 297},
      // ISO_A8
      {147, 209},
      // ISO_A9
      {104, 147},
      // ISO_A10
      {73, 104},
      // ISO_4B
      {5669, 8016},
      // ISO_2B
      {4008, 5669},
      // ISO_B0
      {2834, 4008},
      // ISO_B1
      {2004, 2834},
      // ISO_B2
      {1417, 2004},
      // ISO_B3
      {1000, 1417},
      // ISO_B4
      {708, 1000},
      // ISO_B5
      {498, 708},
      // ISO_B6
      {354, 498},
      // ISO_B7
      {249, 354},
      // ISO_B8
      {175, 249},
      // ISO_B9
      {124, 175},
      // ISO_B10
      {87, 124},
      // ISO_C0
      {2599, 3676},
      // ISO_C1
      {1836, 2599},
      // ISO_C2
      {1298, 1836},
      // ISO_C3
      {918, 1298},
      // ISO_C4
      {649, 918},
      // ISO_C5
      {459, 649},
      // ISO_C6
      {323, 459},
      // ISO_C7
      {229, 323},
      // ISO_C8
      {161, 229},
      // ISO_C9
      {113, 161},
      // ISO_C10
      {79, 113},
      // JIS_B0
      {2919, 4127},
      // JIS_B1
      {2063, 2919},
      // JIS_B2
      {1459, 2063},
      // JIS_B3
      {1031, 1459},
      // JIS_B4
      {728, 1031},
      // JIS_B5
      {515, 728},
      // JIS_B6
      {362, 515},
      // JIS_B7
      {257, 362},
      // JIS_B8
      {181, 257},
      // JIS_B9
      {127, 181},
      // JIS_B10
      {90, 127}
  };

  // Paper names, indexed by the paper ids above
  public static final String[][] PAPER_NAMES = {
      //NA_LETTER, 612x792, "LETTER"
      {"LETTER", "NA_LETTER"},
      //TABLOID
      {"TABLOID"},
      //EXECUTIVE
      {"EXECUTIVE"},
      //NA_LEGAL, "LEGAL"
      {"LEGAL"},
      //LEDGER
      {"LEDGER"},
      //ISO_4A
      {"IS0_4A0", "IS0_4A", "4A", "JIS_4A0"},
      //ISO_2A
      {"IS0_2A0", "IS0_2A", "2A", "JIS_2A0"},
      //ISO_A0
      {"A0", "IS0_A0"},
      //ISO_A1
      {"A1", "IS0_A1"},
      //ISO_A2
      {"A2", "IS0_A2"},
      //ISO_A3
      {"A3", "IS0_A3"},
      //ISO_A4
      {"A4", "IS0_A4"},
      //ISO_A5
      {"A5", "IS0_A5"},
      //ISO_A6
      {"A6", "IS0_A6"},
      //ISO_A7
      {"A7", "IS0_A7"},
      //ISO_A8
      {"A8", "IS0_A8"},
      //ISO_A9
      {"A9", "IS0_A9"},
      //ISO_A10
      {"A10", "IS0_A10"},
      //ISO_4B
      {"4B", "IS0_4B"},
      //ISO_2B
      {"2B", "IS0_2B"},
      //ISO_B0
      {"B0", "IS0_B0"},
      //ISO_B1
      {"B1", "IS0_B1"},
      //ISO_B2
      {"B2", "IS0_B2"},
      //ISO_B3
      {"B3", "IS0_B3"},
      //ISO_B4
      {"B4", "IS0_B4"},
      //ISO_B5
      {"B5", "IS0_B5"},
      //ISO_B6
      {"B6", "IS0_B6"},
      //ISO_B7
      {"B7", "IS0_B7"},
      //ISO_B8
      {"B8", "IS0_B8"},
      //ISO_B9
      {"B9", "IS0_B9"},
      //ISO_B10
      {"B10", "IS0_B10"},
      //ISO_C0
      {"C0", "IS0_C0"},
      //ISO_C1
      {"C1", "IS0_C1"},
      //ISO_C2
      {"C2", "IS0_C2"},
      //ISO_C3
      {"C3", "IS0_C3"},
      //ISO_C4
      {"C4", "IS0_C4"},
      //ISO_C5
      {"C5", "IS0_C5"},
      //ISO_C6
      {"C6", "IS0_C6"},
      //ISO_C7
      {"C7", "IS0_C7"},
      //ISO_C8
      {"C8", "IS0_C8"},
      //ISO_C9
      {"C9", "IS0_C9"},
      //ISO_C10
      {"C10", "IS0_C10"},
      //JIS_B0
      {"JIS_A0"},
      //JIS_B1
      {"JIS_A1"},
      //JIS_B2
      {"JIS_A2"},
      //JIS_B3
      {"JIS_A3"},
      //JIS_B4
      {"JIS_A4"},
      //JIS_B5
      {"JIS_A5"},
      //JIS_B6
      {"JIS_A6"},
      //JIS_B7
      {"JIS_A7"},
      //JIS_B8
      {"JIS_A8"},
      //JIS_B9
      {"JIS_A9"},
      //JIS_B10
      {"JIS_A10"}
  };

  /**
   * Holds one entry per paper id only up to ISO_C10 (42 entries); JIS ids have no display name, so
   * getPaperDisplayNames returns "Paper not found" for them.
   */
  public static final String[] PAPER_DISPLAY_NAMES = {
      "Letter (8 1/2 x 11 in)",
      "Tabloid (11 x 17 in)",
      "Executive (7 1/4 x  10 1/2 in)",
      "Legal (8 1/2 x 14 in)",
      "Ledger (11 x 17 in)",
      "4A (1682 x 2378 mm)",
      "2A (1189 x 1682 mm)",
      "A0 (841 x 1189 mm)",
      "A1 (594 x 841 mm)",
      "A2 (420 x 594 mm)",
      "A3 (297 x 420 mm)",
      "A4 (210 x 297 mm)",
      "A5 (148 x 210 mm)",
      "A6 (105 x 148 mm)",
      "A7 (74 x 105 mm)",
      "A8 (52 x 74 mm)",
      "A9 (37 x 52 mm)",
      "A10 (26 x 37 mm)",
      "4B (2000 x 2828 mm)",
      "2B (1414 x 2000 mm)",
      "B0 (1000 x 1414 mm)",
      "B1 (707 x 1000 mm)",
      "B2 (500 x 707 mm)",
      "B3 (353 x 500 mm)",
      "B4 (250 x 353 mm)",
      "B5 (176 x 250 mm)",
      "B6 (125 x 176 mm)",
      "B7 (88 x 125 mm)",
      "B8 (62 x 88 mm)",
      "B9 (44 x 62 mm)",
      "B10 (31 x 44 mm)",
      "C0 (917 x 1297 mm)",
      "C1 (648 x 917 mm)",
      "C2 (458 x 648 mm)",
      "C3 (324 x 458 mm)",
      "C4 (229 x 324 mm)",
      "C5 (162 x 229 mm)",
      "C6 (114 x 162 mm)",
      "C7 (81 x 114 mm)",
      "C8 (57 x 81 mm)",
      "C9 (40 x 57 mm)",
      "C10 (28 x 40 mm)"
  };

  // Orientations
  public static final int LANDSCAPE = 0;
  public static final int PORTRAIT = 1;

  // Margin locations

  public static final int LEFT = 2;
  public static final int RIGHT = 4;
  public static final int TOP = 1;
  public static final int BOTTOM = 3;

  //Frame print formats
  public static final int PRINT_ALL_FRAMES = 1;
  public static final int PRINT_ACTIVE_FRAMES = 2;
  public static final int PRINT_FRAMES_PAGE = 3;

  //Page Setup dialog last used measurement unit
  public static final int UNIT_POINTS = 0;
  public static final int UNIT_MILLIMETERS = 1;
  public static final int UNIT_INCHES = 2;

  /**
   * Default settings
   */
  private int dialogUnit = UNIT_POINTS;
  /**
   * Defaults are US Letter with 36 point margins, so the imageable area starts as 612-72 by
   * 792-72, that is 540 by 720.
   */
  private double pageWidth = 612;
  private double pageHeight = 792;
  private int orientation = PORTRAIT;
  private double topMargin = 36;
  private double leftMargin = 36;
  private double rightMargin = 36;
  private double bottomMargin = 36;
  private double imageableWidth = 540;
  private double imageableHeight = 720;
  private double pageGutterWidth = 0;
  private int framePrintFormat = PRINT_FRAMES_PAGE;
  private boolean isBackgroundVisible = true;
  private Font headerFooterFont = new Font("Arial", Font.PLAIN, 10);
  private double scale = 1;
  private boolean isTextWrappingEnabled = true;
  private boolean isHtmlSmartPaging = true;
  private boolean isScaleToFitEnabled = false;

  /**
   * Replaced, not cleared, by removeAllDecorations, so a Vector obtained earlier from
   * getDecoration keeps its old entries.
   */
  protected Vector pageDecorations = new Vector(6);

  private int selectedViewportIndex = 0;

  private static final long serialVersionUID = 602l;

  private boolean printSelectedMode;
  private boolean printSelectionModeChange;
  /**
   * Starts true so the first layout always sees the area as changed; callers reset it with
   * setImageableAreaChangedFlag.
   */
  private boolean imageableAreaChanged = true;

  /**
   * If the HTML4 table resizing property is not set yet,
   * we have to create it.
   */
  private static boolean resizeTablesPropertySet = false;
  static {
    // Runs once per class load. If the property was already set from outside,
    // resizeTablesPropertySet stays true and setHtmlSmartPaging will never overwrite it.
    if(Defs.sysProperty("ice.pilots.html4.printResizeTables") == null)
      Defs.setSystemProperty("ice.pilots.html4.printResizeTables", "true"); //default value
    else
      resizeTablesPropertySet = true;
  }

  public StormPageFormat() {
  }


  /**
   * Sets the margin between the paper size and the paper drawable area. This
   * method will not allow the user to set a value that would leave the sheet
   * with negative drawable width or height.
   */
  public void setMargin(Unit unit, int location)
      throws IllegalArgumentException {

    // Negative margins are clamped to zero by writing back into the caller's Unit, so the caller
    // sees the adjusted value.
    if (unit.getPoints() < 0) {
      unit.setPoints(0);
    }

    if (location == LEFT) {

      // Keeps at least one point of drawable width against the opposite margin. Example: width
      // 612, right margin 36, a left of 600 becomes 575. The gutter is not taken into account, so
      // the imageable width can still go negative when a gutter is set.
      if (unit.getPoints() >= (pageWidth - rightMargin)) {
        unit.setPoints(pageWidth - rightMargin - 1);
      }

      leftMargin = unit.getPoints();
      updateImageableArea();
    } else if (location == RIGHT) {

      if (unit.getPoints() >= (pageWidth - leftMargin)) {
        unit.setPoints(pageWidth - leftMargin - 1);
      }
      rightMargin = unit.getPoints();
      updateImageableArea();
    } else if (location == TOP) {

      if (unit.getPoints() >= (pageHeight - bottomMargin)) {
        unit.setPoints(pageHeight - bottomMargin - 1);
      }
      topMargin = unit.getPoints();
      updateImageableArea();
    } else if (location == BOTTOM) {

      if (unit.getPoints() >= (pageHeight - topMargin)) {
        unit.setPoints(pageHeight - topMargin - 1);
      }
      bottomMargin = unit.getPoints();
      updateImageableArea();
    } else {
      throw new IllegalArgumentException("Unrecognized location");
    }
  }

  /**
   * Sets the orientation. This method will swap the width and height values of
   * the paper.
   */
  public void setOrientation(int orientation)
      throws IllegalArgumentException {

    // Orientation only swaps width and height when it actually changes, so calling it twice with
    // the same value leaves the dimensions as they are.
    if ((orientation != PORTRAIT) &&
        (orientation != LANDSCAPE)) {
      throw new IllegalArgumentException("Unknown orientation");
    }
    else if (orientation == PORTRAIT && this.orientation != PORTRAIT) {
      this.orientation = PORTRAIT;
      setPageDimensions(pageHeight, pageWidth);
      imageableAreaChanged = true;
    }
    else if (orientation == LANDSCAPE && this.orientation != LANDSCAPE) {
      this.orientation = LANDSCAPE;
      setPageDimensions(pageHeight, pageWidth);
      imageableAreaChanged = true;
    }
  }

  /**
   * Set the page orientation.
   * @param pageDimension
   */
  public void setOrientation(Dimension pageDimension) {
    // findPageOrientation returns -1 for sizes not in PAPER_SIZES; in that case the orientation is
    // left unchanged.
    int orientation = findPageOrientation(pageDimension);
    if (orientation == LANDSCAPE)
      setOrientation(LANDSCAPE);
    else if (orientation == PORTRAIT)
      setOrientation(PORTRAIT);
  }

  /**
   * Sets the page dimensions manually.
   */
  public void setPageSize(Unit width, Unit height)
      throws IllegalArgumentException {

    // Zero is accepted here even though the message asks for values above zero; only negative
    // values are rejected.
    if ((width.getPoints() < 0) || (height.getPoints() < 0)) {
      throw new IllegalArgumentException("Page dimesions must have width and height values greater than zero.");
    }

    if (pageWidth != width.getPoints() || pageHeight != height.getPoints()) {
      pageWidth = width.getPoints();
      pageHeight = height.getPoints();
      updateImageableArea();
    }
  }

  /**
   * Sets the page size to one of the constant values specified in this class
   */
  public void setPageSize(int size) throws IllegalArgumentException {
    // Paper sizes are stored portrait, width before height; in landscape they are applied
    // swapped, as setOrientation would swap them.
    if (size < 0 || size >= PAPER_SIZES.length) {
      throw new IllegalArgumentException("Unknown paper size.");
    } else if (orientation == LANDSCAPE) {
      setPageDimensions(PAPER_SIZES[size][1], PAPER_SIZES[size][0]);
    } else {
      setPageDimensions(PAPER_SIZES[size][0], PAPER_SIZES[size][1]);
    }
  }

  /**
   * Sets the size of the page. This shall be
   * used only internally. Users should call
   * #setPageSize
   */
  private void setPageDimensions(double width, double height) {

    // Skipping equal dimensions avoids raising imageableAreaChanged needlessly.
    if ((pageWidth != width) || (pageHeight != height)) {
      pageWidth = width;
      pageHeight = height;

      updateImageableArea();
    }
  }

  /**
   * Sets the page gutter width.
   */
  public void setPageGutterWidth(Unit unit) {

    // The upper clamp uses the current imageable width, which already has the old gutter
    // subtracted.
    if (unit.getPoints() < 0) {
      unit.setPoints(0);
    }
    else if (unit.getPoints() > imageableWidth) {
      unit.setPoints(imageableWidth - 1);
    }
    if (pageGutterWidth != unit.getPoints()) {
      pageGutterWidth = unit.getPoints();
      updateImageableArea();
    }
  }

  /**
   * Sets the visibility of the background.
   */
  public void setBackgroundVisible(boolean isVisible) {

    if (isBackgroundVisible != isVisible) {
      isBackgroundVisible = isVisible;
      imageableAreaChanged = true;
    }
  }


  /**
   * Enables or disables the text wrapping.
   */
  public void setTextWrapping(boolean enabled) {

    isTextWrappingEnabled = enabled;
    imageableAreaChanged = true;
  }

  /**
   * Enables or disables the HTML smart paging.
   */
  public void setHtmlSmartPaging(boolean enabled) {

    isHtmlSmartPaging = enabled;
    // Mirrors smart paging into the HTML table resizing property unless that property was set
    // externally before this class loaded.
    if (! resizeTablesPropertySet)
      Defs.setSystemProperty("ice.pilots.html4.printResizeTables",
          new Boolean(isHtmlSmartPaging).toString());
    imageableAreaChanged = true;
  }

  /**
   * Sets the page setup dialog's last used measurement units.
   */
  public void setPageSetupDialogUnit(int unit) {
    // Unknown unit values are silently ignored, unlike other setters, which throw.
    if (unit == StormPageFormat.UNIT_INCHES ||
        unit == StormPageFormat.UNIT_MILLIMETERS ||
        unit == StormPageFormat.UNIT_POINTS) {
      dialogUnit = unit;
    }
  }

  /**
   * Sets the frame print option. The options are 1, print all. 2, print
   * active. 3, print all on one page.
   */
  public void setFramePrintFormat(int format) {

    if ((format == PRINT_ALL_FRAMES) ||
        (format == PRINT_ACTIVE_FRAMES) ||
        (format == PRINT_FRAMES_PAGE)) {

      framePrintFormat = format;
      // Switching the frame format resets the viewport selection to the first viewport.
      selectedViewportIndex = 0;
    }
    else {
      throw new IllegalArgumentException("Unrecognized format");
    }
  }

  /**
   * Sets the index of the active viewport during print.
   */
  public void setSelectedViewportIndex(int index) {
    selectedViewportIndex = index;
  }


  /**
   * Sets the font to be used for header and footer printing.
   */
  public void setHeaderFooterFont(Font font) {

    if (font != null) {
      headerFooterFont = font;
    }
    else {
      throw new NullPointerException();
    }
  }


  /**
   * Sets the scaling factor for the printout. The default value is 1.0.
   */
  public void setScale(double scala) {

    // The scale is clamped to the range 0.01 through 9; for example, 12 becomes 9.0.
    if (scala < 0.01) {
      scale = 0.01d;
    }
    else if (scala > 9) {
      scale = 9.0d;
    }
    else {
      scale = scala;
    }

    imageableAreaChanged = true;

  }

  /**
   * Returns the scaling factor.
   */
  public double getScale() {
    return scale;
  }


  /**
   * Returns the index of the selected viewport position in the
   * collection of viewports.
   */
  public int getSelectedViewportIndex() {
    return selectedViewportIndex;
  }

  /**
   * Returns the current margin setting for the specified location.
   * @param location the margin location
   * @see #setMargin(ice.util.unit.Unit, int) for margin locations
   */
  public double getMargin(int location) {

    if (location == TOP) {
      return topMargin;
    }
    else if (location == BOTTOM) {
      return bottomMargin;
    }
    else if (location == LEFT) {
      return leftMargin;
    }
    else if (location == RIGHT) {
      return rightMargin;
    }
    else {
      throw new IllegalArgumentException("Unrecognized location");
    }
  }

  public double getPageGutter() {
    return pageGutterWidth;
  }

  /**
   * Returns the Page Setup' last used measurement unit.
   * @see #UNIT_POINTS
   * @see #UNIT_INCHES for more units.
   */
  public final int getPageSetupDialogUnit() {
    return dialogUnit;
  }

  /**
   * Returns the paper names for the specified id
   * @param id the id of the paper defined in this class
   * @return Paper name value for the specified id
   */
  public String getPaperDisplayNames(int id) {
    if (id >= 0 && id < PAPER_DISPLAY_NAMES.length)
      return PAPER_DISPLAY_NAMES[id];
    else
      return "Paper not found";
  }

  /**
   * Return the paper size for the specified id
   * @param id the id of the paper defined in this class
   * @return the paper size, or null if the id is unknown
   */
  public Dimension getPaperSize(int id) {
    if (id >= 0 && id < PAPER_SIZES.length)
      return new Dimension(PAPER_SIZES[id][0], PAPER_SIZES[id][1]);
    else
      return null;
  }

  /**
   * Returns the orientation of this object. The same value what was set
   * by setOrientation.
   * @see #setOrientation(int).
   */
  public int getOrientation() {
    return orientation;
  }

  public double getPageWidth() {
    return pageWidth;
  }

  public double getPageHeight() {
    return pageHeight;
  }

  public double getImageableWidth() {
    return imageableWidth;
  }

  public double getImageableHeight() {
    return imageableHeight;
  }

  public int getFramePrintFormat() {
    return framePrintFormat;
  }

  public Font getHeaderFooterFont() {
    return headerFooterFont;
  }

  public boolean isBackgroundVisible() {
    return isBackgroundVisible;
  }

  public boolean isTextWrappingEnabled() {
    return isTextWrappingEnabled;
  }

  public boolean isScaleToFitEnabled() {
    return isScaleToFitEnabled;
  }

  public boolean isHtmlSmartPagingEnabled() {
    return isHtmlSmartPaging;
  }

  /**
   * Tells the application to print the selected components.
   * @param selected true if the application is printing the selected components
   */
  public void setPrintSelected(boolean selected) {
    // Raises the change flag only on a real transition. Nothing here clears it; callers reset it
    // through setPrintSelectionModeChange(false).
    if (printSelectedMode != selected)
      setPrintSelectionModeChange(true);
    printSelectedMode = selected;
  }

  /**
   * Returns <code>true</code> if printing the selected component only.
   * @return <code>true</code> if printing the selected component only.
   */
  public boolean isPrintSelected() {
    return printSelectedMode;
  }

  /**
  * Checks the changes of selection mode.
  * @return <code>true</code> if the selection mode changes
  */
  public boolean isPrintSelectionChanged() {
    return printSelectionModeChange;
  }

  /**
  * Sets the flag for print selection mode changed
  * @param changed <code>true</code> if mode changed
  */
  public void setPrintSelectionModeChange(boolean changed) {
    printSelectionModeChange = changed;
  }

  /**
   * Clones this object.
   */
  public Object clone() {

    // This is a shallow copy: the clone shares the pageDecorations Vector and the Font with this
    // object. If cloning fails, null is returned after logging.
    StormPageFormat format = null;

    try {
      format = (StormPageFormat) super.clone();
    }
    catch (CloneNotSupportedException ex) {
      Debug.ex(ex);
    }
    return format;
  }

  /**
   * Returns whether the imageable area has changed.
   */
  public boolean hasImageableAreaChanged() {
    return imageableAreaChanged;
  }

  /**
   * Sets the internal imageable area changed flag.
   * This flag is set to true when ever the print layout changes such as
   * the margin.
   */
  public void setImageableAreaChangedFlag(boolean flag) {
    imageableAreaChanged = flag;
    }


  /**
   * Check to see if the given width and height find us on the paper, or
   * if it is swapped around the page orientation.
   */
  public static final int findPageOrientation(Dimension pageDimension) {

    int result = -1;
    int i = 0;

    // The loop has no break, so the last matching entry wins. An entry with equal width and height
    // would report LANDSCAPE, because the landscape branch is only reached when the portrait test
    // fails.
    for (; i < PAPER_SIZES.length; i++) {

      if (pageDimension.width == PAPER_SIZES[i][0] &&
          pageDimension.height == PAPER_SIZES[i][1]) {
        result = PORTRAIT;
      }
      else if (pageDimension.width == PAPER_SIZES[i][1] &&
               pageDimension.height == PAPER_SIZES[i][0]) {
        result = LANDSCAPE;
      }
    }
    return result; // -1 if no paper matches

  }

  /**
   * Returns identification number for a page which matches
   * the dimension passed in parameters.
   */
  public static final int findPageSize(Dimension pageDimension) {

    int ident = -1;

    // The first matching id is returned, so TABLOID (1) wins over LEDGER (4), which has the same
    // size of 792 by 1224. Rotated sizes also match.
    for (int i = 0; i < PAPER_SIZES.length; i++) {

      if ((pageDimension.width == PAPER_SIZES[i][0] &&
           pageDimension.height == PAPER_SIZES[i][1]) ||
          (pageDimension.width == PAPER_SIZES[i][1] &&
           pageDimension.height == PAPER_SIZES[i][0])) {

        ident = i;
        break;
      }
    }
    return ident;
  }

  public void addDecoration(PageDecoration entity) {
    pageDecorations.addElement(entity);
  }

  public Vector getDecoration( ) {
    return pageDecorations;
  }

  public void removeAllDecorations() {
    pageDecorations = new Vector(6);
  }

  /**
   * Enables or disables the scale to fit option.
   */
  public void setScaleToFitEnabled(boolean enabled) {
    isScaleToFitEnabled = enabled;
  }


  /**
   * Changes the imageable area of the page on request.
   */
  private void updateImageableArea() {

    // The gutter reduces the width only. Example with the defaults: 612-36-36-0 gives 540.
    double iw = pageWidth - leftMargin - rightMargin - pageGutterWidth;
    double ih = pageHeight - topMargin - bottomMargin;

    if (imageableWidth != iw || imageableHeight != ih) {
      imageableWidth = iw;
      imageableHeight = ih;
      imageableAreaChanged = true;
    }
  }

}
