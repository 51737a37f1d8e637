/*
 * Renders the admin page that splits, merges and edits up to three recorded sessions: the main
 * session (index 0) and two scratch areas (indexes 1 and 2, which map to alternate record vectors
 * 0 and 1). Each request first runs at most one page action named by the "action" parameter
 * through a ProxyAdminNetCmd, then redraws all three sessions from their current state. If the
 * main session still has variable handlers, variable sources or page-break actions, a confirmation
 * dialog is shown instead and no other action runs. The emitted JavaScript collects the pages the
 * user highlighted into a "<session>-page-<nr>;..." string, which splitSelectedPages turns back
 * into per-session page numbers.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataDumpSessionFilter;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Weblet entry point for the session cutter; it keeps no state between requests, so every view is
 * rebuilt from what cmd returns.
 */
public class SessionCutterIframeWeblet implements HttpdWebletInterface
{
  /**
   * Order matters: the optional delete of variable definitions, then the confirmation check, then
   * the page action, and only then the reading of the three sessions for display, so the output
   * always shows the result of the action just run.
   */
  public void execute(HttpRequest request, HttpResponse resp, HttpdProperties props) throws Exception
  {
    // Every session read and change below goes through this one cmd, built from WebAdmin's admin
    // host and port.
    ProxyAdminNetCmd cmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
  
    resp.println("<HTML>");
    resp.println("<HEAD>");
    resp.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    resp.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    resp.println("</HEAD>");
    resp.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", request));
    
    // The abort and Close buttons do not post back here; they reload the parent window with
    // sessionCutter=false, so the page expects to be shown inside a frame.
    resp.println("<script type=\"text/javascript\">");
    resp.println("<!--");
    resp.println("function abortSessionCutter() {");
    resp.println("parent.window.location.href = \"/?sessionCutter=false\";");
    resp.println("return false;");
    resp.println("}");
    resp.println("function PopupHelp() {");
    resp.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpSessionCutter.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    resp.println("}");                
    resp.println("// -->");
    resp.println("</script>");
    
    // Action names are compared case-insensitively; a request with an unknown or empty action
    // simply redraws the sessions.
    String action = request.getParameterString("action");
    // This runs before the check below, so a request sent by the "Yes / Continue" form clears the
    // definitions first and is then tested again.
    if (action.equalsIgnoreCase("deleteVarDefinitionsInMainSession"))
    {
      deleteVarDefinitionsInMainSession(cmd);
    }
    
    // While this returns true, only the warning dialog is written and the method returns, so none
    // of the page actions further down can run.
    if (hasVarDefinitionsInMainSession(cmd)) //dialog
    {
      resp.println("&nbsp;<BR><CENTER><TABLE BORDER=1 CELLPADDING=10 CELLSPACING=0><TR><TD>");
      resp.println("<B><FONT COLOR=\"RED\">Warning: using the Session Cutter will delete all variable handler definitions and all inner loop definitions of the current session</B></FONT><BR>");
      resp.println("&nbsp;<BR>");
      resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      resp.println("<TD><B>Continue with Session Cutter ?&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</B></TD>");
      resp.print("<TD>");
      // Posts back to the same request path with the confirming action; the path is escaped
      // because it is placed inside a double-quoted HTML attribute.
      resp.print("<FORM style=\"display: inline\" ACTION=\"" + htmlAttr(request.getRequest()) + "\" METHOD=\"POST\">");
      resp.print("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"deleteVarDefinitionsInMainSession\">");
      resp.print("<INPUT TYPE=SUBMIT style=\"font-weight:bold\" VALUE=\"Yes / Continue\">");
      resp.print("</FORM>");
      resp.println("</TD>");
      resp.println("<TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
      resp.print("<TD>");
      // The onsubmit handler returns false, so this form never posts; the browser instead leaves
      // the cutter through abortSessionCutter.
      resp.print("<FORM style=\"display: inline\" onsubmit=\"return abortSessionCutter();\" ACTION=\"" + htmlAttr(request.getRequest()) + "\" METHOD=\"POST\">");
      resp.print("<INPUT TYPE=SUBMIT style=\"font-weight:bold\" VALUE=\"No / Abort\">");
      resp.print("</FORM>");
      resp.println("</TD>");
      resp.println("<TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
      resp.println("<TD><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
      resp.println("</TR></TABLE>");
      resp.println("</TD></TR></TABLE></CENTER>");
      resp.println("</BODY>");
      resp.println("</HTML>");
      return;
    }
		    
    // sessionIndex 0 is the main recording; 1 and 2 are the scratch areas, which cmd addresses as
    // alternate vectors 0 and 1. Any other value matches no case and changes nothing.
    if (action.equalsIgnoreCase("deleteSession"))
    {
      int sessionIndex = request.getParameterAsInt("sessionIndex");
      switch (sessionIndex)
      {
        // Besides clearing the main records, a freshly constructed ProxyDataDumpSessionFilter is
        // written to the web admin hashtable.
        case 0:
          {
            cmd.clearRecord();
            (new ProxyDataDumpSessionFilter()).writeToWebAdminHashtable();
            break;
          }
        case 1:
          cmd.clearAlternateRecordVector(0);
          break;
        case 2:
          cmd.clearAlternateRecordVector(1);
          break;
      }
    }
    // Move: selected pages already in the target session are reordered inside it, and selected
    // pages from the other two sessions are inserted at targetPageNr and then removed from their
    // sources.
    if (action.equalsIgnoreCase("movePagesBefore"))
    {
      int targetSessionIndex = request.getParameterAsInt("targetSessionIndex");
      int targetPageNr = request.getParameterAsInt("targetPageNr");
      // The selection can span all three sessions; index targetSessionIndex of this array holds
      // the pages chosen in the target itself.
      Vector[] pageTokens = splitSelectedPages(request.getParameterString("selectedPages"));
      // The in-session move is skipped when none of the selected pages lies in the target, for
      // example when all pages come from scratch area 2.
      if (pageTokens[targetSessionIndex].size() > 0)
      {
        if (targetSessionIndex == 0)
          cmd.movePages(pageTokens[0], targetPageNr, true);
        else
          cmd.moveAlternatePages(targetSessionIndex - 1, pageTokens[targetSessionIndex], targetPageNr, true);
      }
      
      // Records are gathered in session order 0, 1, 2 (skipping the target) and, within a session,
      // in the order the page numbers appear in the selection. Example: target 0 with
      // "1-page-2;2-page-1" gathers the records of scratch-area-1 page 2, then of scratch-area-2
      // page 1.
      Vector records = new Vector();
      for (int i = 0; i < 3; i++)
      {
        if (i != targetSessionIndex)
        {
          for (int j = 0; j < pageTokens[i].size(); j++)
          {
            Vector page;
            if (i == 0)
              page = cmd.getPage(((Integer)pageTokens[i].elementAt(j)).intValue()); 
            else
              page = cmd.getAlternatePage(i - 1, ((Integer)pageTokens[i].elementAt(j)).intValue());
            for (int k = 0; k < page.size(); k++)
              records.addElement(page.elementAt(k));
          }
        }
      }
      // The last argument is true here and false in the at-end actions, where targetPageNr is the
      // page count of the target.
      if (targetSessionIndex == 0)
        cmd.addPages(records, targetPageNr, true);
      else
        cmd.addAlternatePages(targetSessionIndex - 1, records, targetPageNr, true);

      // Deletion runs only after every source page has been read, so the page numbers in
      // pageTokens still refer to the sessions as they were rendered when the user made the
      // selection.
      for (int i = 0; i < 3; i++)
      {
        if (i != targetSessionIndex)
        {
          if (i == 0)
            cmd.deletePages(pageTokens[0]);
          else
            cmd.deleteAlternatePages(i - 1, pageTokens[i]);
        }
      }
    }
    // Same three steps as movePagesBefore, but the insert position is the current end of the
    // target session instead of a number sent by the browser.
    if (action.equalsIgnoreCase("movePagesAtEnd"))
    {
      int targetSessionIndex = request.getParameterAsInt("targetSessionIndex");
      Vector[] pageTokens = splitSelectedPages(request.getParameterString("selectedPages"));
      
      if (pageTokens[targetSessionIndex].size() > 0)
      {
        if (targetSessionIndex == 0)
        {
          // The end position is taken as the number of pages the target has before any change.
          int targetPageNr = cmd.getRecordVectorPages().size();
          cmd.movePages(pageTokens[0], targetPageNr, false);
        }
        else
        {
          int targetPageNr = cmd.getAlternateRecordVectorPages(targetSessionIndex - 1).size();
          cmd.moveAlternatePages(targetSessionIndex - 1, pageTokens[targetSessionIndex], targetPageNr, false);
        }
      }
      
      Vector records = new Vector();
      for (int i = 0; i < 3; i++)
      {
        if (i != targetSessionIndex)
        {
          for (int j = 0; j < pageTokens[i].size(); j++)
          {
            Vector page;
            if (i == 0)
              page = cmd.getPage(((Integer)pageTokens[i].elementAt(j)).intValue());              
            else
              page = cmd.getAlternatePage(i - 1, ((Integer)pageTokens[i].elementAt(j)).intValue());
            for (int k = 0; k < page.size(); k++)
              records.addElement(page.elementAt(k));
          }
        }
      }
      // The page count is read again here because the move above may have run in the meantime.
      if (targetSessionIndex == 0)
      {
        int targetPageNr = cmd.getRecordVectorPages().size();
        // An empty target has no page to add after, so the collected records become its whole
        // record vector. Example: moving two main-session pages into an empty scratch area 1 calls
        // setAlternateRecordVector(0, records).
        if (targetPageNr > 0)
          cmd.addPages(records, targetPageNr, false);
        else
          cmd.setRecordVector(records);
      }
      else
      {
        int targetPageNr = cmd.getAlternateRecordVectorPages(targetSessionIndex - 1).size();
        if (targetPageNr > 0)
          cmd.addAlternatePages(targetSessionIndex - 1, records, targetPageNr, false);
        else
          cmd.setAlternateRecordVector(targetSessionIndex - 1, records);
      }

      for (int i = 0; i < 3; i++)
      {
        if (i != targetSessionIndex)
        {
          if (i == 0)
            cmd.deletePages(pageTokens[0]);
          else
            cmd.deleteAlternatePages(i - 1, pageTokens[i]);
        }
      }
    }
    // Copy: like a move, but the selected pages of the target session are copied as well and no
    // source page is deleted, so the target receives duplicates of its own selected pages.
    if (action.equalsIgnoreCase("copyPagesBefore"))
    {
      int targetSessionIndex = request.getParameterAsInt("targetSessionIndex");
      int targetPageNr = request.getParameterAsInt("targetPageNr");
      Vector[] pageTokens = splitSelectedPages(request.getParameterString("selectedPages"));
      
      Vector records = new Vector();
      // Unlike the move actions, this loop does not skip the target session.
      for (int i = 0; i < 3; i++)
      {
        for (int j = 0; j < pageTokens[i].size(); j++)
        {
          Vector page;
          if (i == 0)
            page = cmd.getPage(((Integer)pageTokens[i].elementAt(j)).intValue());
          else
            page = cmd.getAlternatePage(i - 1, ((Integer)pageTokens[i].elementAt(j)).intValue());
          for (int k = 0; k < page.size(); k++)
            records.addElement(page.elementAt(k));
        }
      }
      if (targetSessionIndex == 0)
        cmd.addPages(records, targetPageNr, true);
      else
        cmd.addAlternatePages(targetSessionIndex - 1, records, targetPageNr, true);
    }
    // Copies every selected page to the end of the target, using the same empty-target rule as
    // movePagesAtEnd.
    if (action.equalsIgnoreCase("copyPagesAtEnd"))
    {
      int targetSessionIndex = request.getParameterAsInt("targetSessionIndex");
      Vector[] pageTokens = splitSelectedPages(request.getParameterString("selectedPages"));
      
      Vector records = new Vector();
      for (int i = 0; i < 3; i++)
      {
        for (int j = 0; j < pageTokens[i].size(); j++)
        {
          Vector page;
          if (i == 0)
            page = cmd.getPage(((Integer)pageTokens[i].elementAt(j)).intValue());
          else
            page = cmd.getAlternatePage(i - 1, ((Integer)pageTokens[i].elementAt(j)).intValue());
          for (int k = 0; k < page.size(); k++)
            records.addElement(page.elementAt(k));
        }
      }
      if (targetSessionIndex == 0)
      {
        int targetPageNr = cmd.getRecordVectorPages().size();
        // With zero pages the target is replaced by the copied records instead of appended to.
        if (targetPageNr > 0)
          cmd.addPages(records, targetPageNr, false);
        else
          cmd.setRecordVector(records);
      }
      else
      {
        int targetPageNr = cmd.getAlternateRecordVectorPages(targetSessionIndex - 1).size();
        if (targetPageNr > 0)
          cmd.addAlternatePages(targetSessionIndex - 1, records, targetPageNr, false);
        else
          cmd.setAlternateRecordVector(targetSessionIndex - 1, records);
      }
    }
    // Only selected pages that belong to the target session are deleted; pages selected in the
    // other sessions are ignored by this action.
    if (action.equalsIgnoreCase("deleteSelected"))
    {
      int targetSessionIndex = request.getParameterAsInt("targetSessionIndex");
      Vector[] pageTokens = splitSelectedPages(request.getParameterString("selectedPages"));
      
      if (targetSessionIndex == 0)
        cmd.deletePages(pageTokens[0]);
      else
        cmd.deleteAlternatePages(targetSessionIndex - 1, pageTokens[targetSessionIndex]);
    }

    // Built after all actions have run; the position in this array must match the session index
    // used in the element ids, URLs and deleteSession cases.
    SessionCutterSession[] sessions = new SessionCutterSession[3];
    sessions[0] = new SessionCutterSession(cmd.getRecordVectorPages(), 0);
    sessions[1] = new SessionCutterSession(cmd.getAlternateRecordVectorPages(0), 1);
    sessions[2] = new SessionCutterSession(cmd.getAlternateRecordVectorPages(1), 2);

    resp.println("<script type=\"text/javascript\">");
    resp.println("<!--");
    resp.println("function PopupWindowLoadSessionToCutter(sessionIndex) {");
    resp.println("  F = window.open(\"/syteto/webadmininterface/PopupLoadDataWeblet?sessionIndex=\" + sessionIndex, \"LoadSessionToCutter\", \"width=800,height=580,resizable=yes,scrollbars=yes\");");
    resp.println("}");    
    resp.println("function SessionCutterImportSession(sessionIndex) {");
    resp.println("  F = window.open(\"/syteto/webadmininterface/ImportSessionWeblet?sessionIndex=\" + sessionIndex, \"ImportSessionToCutter\", \"width=750,height=210,resizable=yes,scrollbars=yes\");");
    resp.println("}");    
    resp.println("function PopupWindowSaveSessionFromCutter(sessionIndex) {");
    resp.println("  F = window.open(\"/syteto/webadmininterface/PopupStoreDataWeblet?sessionIndex=\"  + sessionIndex, \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
    resp.println("}");    
    resp.println("function SessionCutterDeleteSession(sessionIndex) {");
    // The request path is escaped with jsString because it is placed inside a double-quoted
    // JavaScript string literal.
    resp.println("window.location.href = \"" + jsString(request.getRequest()) + "?action=deleteSession&sessionIndex=\" + sessionIndex;");
    resp.println("}");
    // A page counts as selected when its element has any inline background colour. For each
    // session, the ids "<session>-page-1" up to the page count printed into the loop bound are
    // read, and matches are joined with ";", giving for example "0-page-3;2-page-1", the format
    // splitSelectedPages parses.
    resp.println("function SessionCutterGetSelectedPages() {");
    resp.println("var selectedPages = \"\";");
    resp.println("var selectedPageCount = 0;");
    // Loop bounds are fixed into the script at render time from each session's current page count,
    // so they match the page elements written below in the same response.
    resp.println("for (var x = 1; x <= " + sessions[0].getNrOfPages() + "; x++)");
    resp.println("{");
    resp.println("  var bgcolor = document.getElementById('0-page-' + x).style.backgroundColor;");
    resp.println("  if (bgcolor != \"\")");
    resp.println("  {");
    resp.println("    selectedPageCount = selectedPageCount + 1;");
    resp.println("    if (selectedPageCount > 1)");
    resp.println("      selectedPages = selectedPages + \";\";");
    resp.println("    selectedPages = selectedPages + \"0-page-\" + x;");
    resp.println("  }");
    resp.println("}");
    resp.println("for (var x = 1; x <= " + sessions[1].getNrOfPages() + "; x++)");
    resp.println("{");
    resp.println("  var bgcolor = document.getElementById('1-page-' + x).style.backgroundColor;");
    resp.println("  if (bgcolor != \"\")");
    resp.println("  {");
    resp.println("    selectedPageCount = selectedPageCount + 1;");
    resp.println("    if (selectedPageCount > 1)");
    resp.println("      selectedPages = selectedPages + \";\";");
    resp.println("    selectedPages = selectedPages + \"1-page-\" + x;");
    resp.println("  }");
    resp.println("}");
    resp.println("for (var x = 1; x <= " + sessions[2].getNrOfPages() + "; x++)");
    resp.println("{");
    resp.println("  var bgcolor = document.getElementById('2-page-' + x).style.backgroundColor;");
    resp.println("  if (bgcolor != \"\")");
    resp.println("  {");
    resp.println("    selectedPageCount = selectedPageCount + 1;");
    resp.println("    if (selectedPageCount > 1)");
    resp.println("      selectedPages = selectedPages + \";\";");
    resp.println("    selectedPages = selectedPages + \"2-page-\" + x;");
    resp.println("  }");
    resp.println("}");
    resp.println("return(selectedPages);");
    resp.println("}");
    resp.println("function SessionCutterMovePagesBefore(sessionIndex, pageNr) {");
    resp.println("var selectedPages = SessionCutterGetSelectedPages();");
    resp.println("if (selectedPages == \"\")");
    resp.println("  alert('Input Error: no pages selected - click inside page names to select pages');");
    resp.println("else");
    // The selection string holds only digits, "page", "-" and ";", and is appended to the URL as
    // is.
    resp.println("  window.location.href = \"" + jsString(request.getRequest()) + "?action=movePagesBefore&targetSessionIndex=\" + sessionIndex + \"&targetPageNr=\" + pageNr + \"&selectedPages=\" + selectedPages;");
    resp.println("}");
    resp.println("function SessionCutterMovePagesAtEnd(sessionIndex) {");
    resp.println("var selectedPages = SessionCutterGetSelectedPages();");
    resp.println("if (selectedPages == \"\")");
    resp.println("  alert('Input Error: no pages selected - click inside page names to select pages');");
    resp.println("else");
    resp.println("  window.location.href = \"" + jsString(request.getRequest()) + "?action=movePagesAtEnd&targetSessionIndex=\" + sessionIndex + \"&selectedPages=\" + selectedPages;");
    resp.println("}");
    resp.println("function SessionCutterCopyPagesBefore(sessionIndex, pageNr) {");
    resp.println("var selectedPages = SessionCutterGetSelectedPages();");
    resp.println("if (selectedPages == \"\")");
    resp.println("  alert('Input Error: no pages selected - click inside page names to select pages');");
    resp.println("else");
    resp.println("  window.location.href = \"" + jsString(request.getRequest()) + "?action=copyPagesBefore&targetSessionIndex=\" + sessionIndex + \"&targetPageNr=\" + pageNr + \"&selectedPages=\" + selectedPages;");
    resp.println("}");
    resp.println("function SessionCutterCopyPagesAtEnd(sessionIndex) {");
    resp.println("var selectedPages = SessionCutterGetSelectedPages();");
    resp.println("if (selectedPages == \"\")");
    resp.println("  alert('Input Error: no pages selected - click inside page names to select pages');");
    resp.println("else");
    resp.println("  window.location.href = \"" + jsString(request.getRequest()) + "?action=copyPagesAtEnd&targetSessionIndex=\" + sessionIndex + \"&selectedPages=\" + selectedPages;");
    resp.println("}");
    resp.println("function SessionCutterDeleteSelected(sessionIndex) {");
    resp.println("var selectedPages = SessionCutterGetSelectedPages();");
    resp.println("if (selectedPages == \"\")");
    resp.println("  alert('Input Error: no pages selected - click inside page names to select pages');");
    resp.println("else");
    resp.println("  window.location.href = \"" + jsString(request.getRequest()) + "?action=deleteSelected&targetSessionIndex=\" + sessionIndex + \"&selectedPages=\" + selectedPages;");
    resp.println("}");
    resp.println("// -->");
    resp.println("</script>");
    
    // Three columns, one per session, each with load, import, save and reset links that pass the
    // session index to the popup and reset functions defined above.
    resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=4><TR><TD>");
    resp.println("<TABLE BORDER=0 CELLPADDING=3 CELLSPACING=0>");
    resp.println("<TR>");
    resp.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Session</B></TD>");
    resp.println("<TD ROWSPAN=3 BGCOLOR=\"#000000\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0></TD>");
    resp.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Scratch Area 1</B></TD>");
    resp.println("<TD ROWSPAN=3 BGCOLOR=\"#000000\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0></TD>");
    resp.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Scratch Area 2</B></TD>");
    resp.println("</TR>");
    resp.println("<TR>");
    resp.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=2><TR>");
    resp.println("<TD><A HREF=\"javascript:PopupWindowLoadSessionToCutter(0)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/loadButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Load Session\"></A></TD>");
    resp.println("<TD><A HREF=\"javascript:SessionCutterImportSession(0)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/importButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Import Session\"></A></TD>");
    resp.println("<TD><A HREF=\"javascript:PopupWindowSaveSessionFromCutter(0)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/saveButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Save Session\"></A></TD>");
    resp.println("<TD WIDTH=100%><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0></TD>");
    // Reset goes through SessionCutterDeleteSession, which requests the deleteSession action
    // handled earlier in this method.
    resp.println("<TD><A HREF=\"javascript:SessionCutterDeleteSession(0)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/resetButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Reset Session\"></A></TD>");
    resp.println("</TR></TABLE></TD>");
    resp.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=2><TR>");
    resp.println("<TD><A HREF=\"javascript:PopupWindowLoadSessionToCutter(1)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/loadButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Load Session\"></A></TD>");
    resp.println("<TD><A HREF=\"javascript:SessionCutterImportSession(1)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/importButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Import Session\"></A></TD>");
    resp.println("<TD><A HREF=\"javascript:PopupWindowSaveSessionFromCutter(1)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/saveButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Save Session\"></A></TD>");
    resp.println("<TD WIDTH=100%><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0></TD>");
    resp.println("<TD><A HREF=\"javascript:SessionCutterDeleteSession(1)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/resetButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Reset Session\"></A></TD>");
    resp.println("</TR></TABLE></TD>");
    resp.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=2><TR>");
    resp.println("<TD><A HREF=\"javascript:PopupWindowLoadSessionToCutter(2)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/loadButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Load Session\"></A></TD>");
    resp.println("<TD><A HREF=\"javascript:SessionCutterImportSession(2)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/importButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Import Session\"></A></TD>");
    resp.println("<TD><A HREF=\"javascript:PopupWindowSaveSessionFromCutter(2)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/saveButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Save Session\"></A></TD>");
    resp.println("<TD WIDTH=100%><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0></TD>");
    resp.println("<TD><A HREF=\"javascript:SessionCutterDeleteSession(2)\"><IMG SRC=\"/syteto/webadmininterface/htdocs/resetButtonWhite.gif\" WIDTH=44 HEIGHT=14 BORDER=0 TITLE=\"Reset Session\"></A></TD>");
    resp.println("</TR></TABLE></TD>");
    resp.println("</TR>");
    resp.println("<TR>");
    // Each session's page list comes from SessionCutterSession; the selection script above depends
    // on it containing the "<session>-page-<nr>" element ids.
    resp.println("<TD NOWRAP VALIGN=TOP>" + sessions[0].getHtmlDisplay() + "</TD>");
    resp.println("<TD NOWRAP VALIGN=TOP>" + sessions[1].getHtmlDisplay() + "</TD>");
    resp.println("<TD NOWRAP VALIGN=TOP>" + sessions[2].getHtmlDisplay() + "</TD>");
    resp.println("</TR>");
    resp.println("</TABLE>");
    resp.println("</TD>");    
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=14 HEIGHT=1 BORDER=0></TD>");
    resp.print("<TD VALIGN=TOP>");
    resp.print("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    resp.print("<TD>");
    resp.print("<A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/helpSmall.gif\" WIDTH=23 HEIGHT=14 BORDER=0 TITLE=\"Help\"></A>");
    resp.print("</TD>");
    resp.print("<TD>");
    resp.print("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=14 HEIGHT=1 BORDER=0></TD>");
    resp.print("</TD>");
    resp.print("<TD>");
    resp.print("<FORM style=\"display: inline\" onsubmit=\"return abortSessionCutter();\" ACTION=\"" + htmlAttr(request.getRequest()) + "\" METHOD=\"POST\">");
    resp.print("<INPUT TYPE=SUBMIT style=\"font-weight:bold\" VALUE=\"Close\">");
    resp.print("</FORM>");
    resp.print("</TD>");
    resp.print("</TR></TABLE>");
    resp.println("</TD>");
    resp.println("</TR></TABLE>");
    resp.println("</BODY>");
    resp.println("</HTML>");
  }
  
  // parses "<sessionIndex>-page-<pageNr>;..." into one vector of page numbers per session
  private Vector[] splitSelectedPages(String selectedPages)
  {
    Vector v0 = new Vector();
    Vector v1 = new Vector();
    Vector v2 = new Vector();
    Vector[] pageTokens = new Vector[3];
    pageTokens[0] = v0;
    pageTokens[1] = v1;
    pageTokens[2] = v2;
    
    // Example: "0-page-3;2-page-1" yields pageTokens[0] = [3], pageTokens[1] empty, pageTokens[2]
    // = [1]. An empty string yields three empty vectors.
    StringTokenizer st = new StringTokenizer(selectedPages, ";");
    while (st.hasMoreTokens())
    {
      // Each entry is trimmed and split on "-". The first token is the session index and the third
      // token is the page number; the second token ("page") and any tokens after the third are
      // read and discarded.
      StringTokenizer st2 = new StringTokenizer(st.nextToken().trim(), "-");
      int x = 0;
      int sessionIndex = -1;
      int pageNr = -1;
      while (st2.hasMoreTokens())
      {
        x++;
        switch (x)
        {
          case 1:
            sessionIndex = Integer.valueOf(st2.nextToken()).intValue();
            break;
          case 3:
            pageNr = Integer.valueOf(st2.nextToken()).intValue();
            // The page is recorded as soon as its number is parsed, under the session index read
            // from the first token of the same entry.
            pageTokens[sessionIndex].addElement(new Integer(pageNr));
            break;
          default:
            st2.nextToken(); //skip other tokens
        }
      }
    }
    return pageTokens;
  }

  /**
   * Escapes the five characters that could end or break a quoted HTML attribute; all other
   * characters pass through unchanged. Example: a"b becomes a&quot;b.
   */
  private static String htmlAttr(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String jsString(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '/' || c == '.' || c == '_' || c == '-')
        sb.append(c);
      else
      {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        for (int k = hex.length(); k < 4; k++)
          sb.append('0');
        sb.append(hex);
      }
    }
    return sb.toString();
  }

  /**
   * Returns true on the first kind of definition found, checking in this order: variables in the
   * var handler, then variable sources, then page-break actions on any page of the main session.
   */
  private boolean hasVarDefinitionsInMainSession(ProxyAdminNetCmd cmd) throws Exception
  {
    if (cmd.getVarHandler().getVarCount() > 0)
      return true;
    if (cmd.getVarSourceHandler().getVarSources().length > 0)
      return true;

    Vector v = cmd.getRecordVectorPages();
    for (int i = 0; i < v.size(); i++)
    {
      // Each element of the page list is treated as a ProxyDataRecord that carries the HTTP page
      // break for its page.
      if (((ProxyDataRecord)v.elementAt(i)).getHttpPageBreak().getPageBreakActionHandler().getPageBreakActions().length > 0)
        return true;
    }
    return false;
  }

  /**
   * Removes every kind of definition that hasVarDefinitionsInMainSession looks for: page-break
   * actions are deleted, the var source handler and var handler are replaced with new empty
   * instances, and then page-break actions are cleaned up and all HTTP content tests are reset.
   */
  private void deleteVarDefinitionsInMainSession(ProxyAdminNetCmd cmd) throws Exception
  {
    cmd.deleteAllPageBreakActions();
    cmd.setVarSourceHandler(new ProxySnifferVarSourceHandler());
    cmd.setVarHandler(new ProxySnifferVarHandler());
    cmd.cleanupPageBreakActions();
    cmd.resetAllHttpContentTests();
  }
}
