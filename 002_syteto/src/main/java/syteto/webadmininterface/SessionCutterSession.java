package syteto.webadmininterface;

import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;

import java.util.Vector;

/**
 * One column of the session cutter: the pages (page break records) of the session or of a scratch
 * area. Page n (1-based) is the row with the element id "session-page-n"; a click on it toggles its
 * background, which is how SessionCutterIframeWeblet's script finds the selected pages. The move
 * and copy links call that script.
 */
public class SessionCutterSession
{
  private Vector pages;
  private int session;

  /**
   * @param pages the page break records, as ProxyAdminNetCmd.getRecordVectorPages gives them
   * @param session 0 = the recorded session, 1 and 2 = the scratch areas
   */
  public SessionCutterSession(Vector pages, int session)
  {
    this.pages = pages;
    this.session = session;
  }

  public int getNrOfPages()
  {
    return pages.size();
  }

  public String getHtmlDisplay()
  {
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0 WIDTH=100%>\r\n");
    sb.append("<TR><TD NOWRAP COLSPAN=2><SMALL>" + getNrOfPages() + " page(s)</SMALL></TD>");
    sb.append("<TD NOWRAP ALIGN=RIGHT><SMALL><A HREF=\"javascript:SessionCutterDeleteSelected(" + session + ")\">delete selected</A></SMALL></TD></TR>\r\n");
    for (int i = 0; i < pages.size(); i++)
    {
      int pageNr = i + 1;
      HttpPageBreak pageBreak = ((ProxyDataRecord) pages.elementAt(i)).getHttpPageBreak();
      String comment = (pageBreak == null) ? "" : pageBreak.getCommentOrBlank();
      sb.append(targetRow("SessionCutterMovePagesBefore(" + session + "," + pageNr + ")", "SessionCutterCopyPagesBefore(" + session + "," + pageNr + ")", "before"));
      sb.append("<TR><TD NOWRAP COLSPAN=3 ID=\"" + session + "-page-" + pageNr + "\" STYLE=\"cursor:pointer\"");
      sb.append(" onclick=\"this.style.backgroundColor = (this.style.backgroundColor == '') ? '#FFCC66' : '';\">");
      sb.append("&nbsp;" + pageNr + ".&nbsp;" + Lib.toHtmlText(comment) + "&nbsp;</TD></TR>\r\n");
    }
    sb.append(targetRow("SessionCutterMovePagesAtEnd(" + session + ")", "SessionCutterCopyPagesAtEnd(" + session + ")", "at end"));
    sb.append("</TABLE>\r\n");
    return sb.toString();
  }

  private static String targetRow(String moveScript, String copyScript, String where)
  {
    return "<TR><TD NOWRAP><SMALL><A HREF=\"javascript:" + moveScript + "\">move " + where + "</A></SMALL></TD>"
        + "<TD NOWRAP><SMALL><A HREF=\"javascript:" + copyScript + "\">copy " + where + "</A></SMALL></TD><TD>&nbsp;</TD></TR>\r\n";
  }
}
