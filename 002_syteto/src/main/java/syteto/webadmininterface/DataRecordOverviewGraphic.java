package syteto.webadmininterface;

import java.util.Date;

/**
 * Calculation for displaying the recorded response time of
 * each request in a small graphic bar.
 *
 */
public class DataRecordOverviewGraphic
{
  /**
   * The three segment widths always add up to this total.
   */
  private int graphicScaleWidth  = 160; // total graphic bar size in pixels
  private int graphicScaleHeight = 12;
  private long requestWaitPixels;
  private long requestPixels;
  private long pageWaitPixels;
  private long totalPageTime;
  private long requestStartTime;
  private long requestExecTime;


  /**
   * Constructor initializes all internal fields and calculates the start
   * position and length of the colored part for the current request
   * inside the "page access time line".
   */
  public DataRecordOverviewGraphic(final Date startTime, final Date endTime, final Date requestStartTime, final Date requestEndTime)
  {
    // init global data:
    requestWaitPixels = -1;
    requestPixels     = -1;
    pageWaitPixels    = -1;
    totalPageTime     = -1;
    this.requestStartTime = -1;
    requestExecTime   = -1;
    
    // All times are taken relative to the page start, in milliseconds.
    totalPageTime     = endTime.getTime() - startTime.getTime();
    this.requestStartTime = requestStartTime.getTime() - startTime.getTime();
    requestExecTime   = requestEndTime.getTime() - requestStartTime.getTime();

    // calculate the graphic codes:
    requestWaitPixels = Math.round( (float )(graphicScaleWidth * this.requestStartTime) / totalPageTime);
    requestPixels    = Math.round( (float )(graphicScaleWidth * requestExecTime) / totalPageTime);
    pageWaitPixels   = graphicScaleWidth - (requestWaitPixels + requestPixels);

    // prevent a 0 pixles red bar:
    if (requestPixels == 0L) {
      requestPixels++;
      if (pageWaitPixels > 0L) {
        pageWaitPixels--;
      } else if (requestWaitPixels > 0L) {
        requestWaitPixels--;
      }
    }
  }


  public String getGraphic(final String link)
  {
    final String title = "Recorded Response Times";

    StringBuffer sb = new StringBuffer(200);

    sb.append("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=1>");
    sb.append("<TR><TD BGCOLOR=#000000>");

    sb.append("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
    sb.append("<TR>");

    // Zero-width segments are left out, but the request segment is always written.
    if (requestWaitPixels > 0) {
      sb.append("<TD>");
      sb.append("<A HREF=\"" + link + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/FFFFFF.gif\" WIDTH=" + requestWaitPixels + " HEIGHT=" + graphicScaleHeight + " BORDER=0 TITLE=\"" + title + "\"></A>");
      sb.append("</TD>");
    }

    sb.append("<TD>");
    sb.append("<A HREF=\"" + link + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/FF0000.gif\" WIDTH=" + requestPixels + " HEIGHT=" + graphicScaleHeight + " BORDER=0 TITLE=\"" + title + "\"></A>");
    sb.append("</TD>");

    if (pageWaitPixels > 0) {
      sb.append("<TD>");
      sb.append("<A HREF=\"" + link + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/FFFFFF.gif\" WIDTH=" + pageWaitPixels + " HEIGHT=" + graphicScaleHeight + " BORDER=0 TITLE=\"" + title + "\"></A>");
      sb.append("</TD>");
    }

    sb.append("</TR>");
    sb.append("</TABLE>");

    sb.append("</TD></TR></TABLE>");

    return sb.toString();
  }
}
// END of DataRecordOverviewGraphic
