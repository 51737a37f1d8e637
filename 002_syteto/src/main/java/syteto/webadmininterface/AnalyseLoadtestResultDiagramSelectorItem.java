/*
 * Holds one selectable diagram entry: a name, a display text, a type from the SELECTOR_TYPE
 * constants and two indexes. All of them are set once in the constructor and only read afterwards.
 */
package syteto.webadmininterface;

public class AnalyseLoadtestResultDiagramSelectorItem {

  public static final int SELECTOR_TYPE_GOBAL = 1;
  public static final int SELECTOR_TYPE_PAGE = 2;
  public static final int SELECTOR_TYPE_URL = 3;

  private String selectorName = null;
  private String selectorText = null;
  private int selectorType = -1;
  /**
   * performanceIndex and pageIndex hold -1 until the constructor sets them, and callers may pass
   * any int, including -1.
   */
  private int performanceIndex = -1;
  private int pageIndex = -1;

  public AnalyseLoadtestResultDiagramSelectorItem(String selectorName, String selectorText, int selectorType, int performanceIndex, int pageIndex) {
    // new String throws NullPointerException when selectorName or selectorText is null, so both
    // are required.
    this.selectorName = new String(selectorName);
    this.selectorText = new String(selectorText);
    this.selectorType = selectorType;
    this.performanceIndex = performanceIndex;
    this.pageIndex = pageIndex;
  }

  public String getSelectorName() {
    return this.selectorName;
  }

  public String getSelectorText() {
    return this.selectorText;
  }

  public int getSelectorType() {
    return this.selectorType;
  }

  public int getPerformanceIndex() {
    return this.performanceIndex;
  }

  public int getPageIndex() {
    return this.pageIndex;
  }


  /**
   * Lists every field as a name = value line, with the lines separated by <BR> and CRLF.
   */
  public String htmlDump() {
    StringBuffer sb = new StringBuffer();
    sb.append("<BR>"); 
    sb.append("selectorName = " + selectorName + "<BR>\r\n");
    sb.append("selectorText = " + selectorText + "<BR>\r\n");
    sb.append("selectorType = " + selectorType + "<BR>\r\n");
    sb.append("performanceIndex = " + performanceIndex + "<BR>\r\n");
    sb.append("pageIndex = " + pageIndex + "<BR>\r\n");
    return sb.toString();
  }

}
