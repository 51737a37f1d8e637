/*
 * Renders a popup that lists the variables currently held by the proxy's variable handler, sorted
 * by name. For each variable it shows the name, the "{$name}" test pattern and its scope. A hint
 * follows, explaining how those patterns can be used in the content test string and size fields.
 * The only request parameter read, "displayIndex", is used just to build the hint's link to the
 * item details window.
 */
package syteto.webadmininterface;

import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.utils.Lib;

public class PopupModifyContentTestDisplayVarWeblet implements syteto.femtowebserver.httpd.HttpdWebletInterface {
   public void execute(syteto.femtowebserver.httpd.HttpRequest request, syteto.femtowebserver.httpd.HttpResponse response, syteto.femtowebserver.httpd.HttpdProperties httpProps) throws Exception {
        String pageTitle = "Display Vars";
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("<TITLE>" + pageTitle + "</TITLE>");
        response.println("</HEAD>");
        // The narrow margins passed to SssiGetHtmlBody keep the popup's content close to its
        // edges.
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ", request));
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        response.println("window.focus();");
        response.println("function PopupWindowClose() {");
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;");
        response.println("}");
            // The caller passes the query string, which is appended to the details page URL and
            // opened in a window named "ItemDetails".
            response.println("function PopupWindowItemDetails(params) {");
            response.println("F = window.open(\"/syteto/webadmininterface/htdocs/dataRecordDetails.html\" + params, \"ItemDetails\", \"width=1100,height=830,resizable=yes,scrollbars=yes\");");
            response.println("}");
        response.println("// -->");
        response.println("</script>");

        // displayIndex is not used to filter variables; it only ends up in the hint link further
        // down.
        int displayIndex = request.getParameterAsInt("displayIndex");

        ProxyAdminNetCmd proxyAdmin = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
            // The variables are fetched over a new admin connection on each request, so the list
            // reflects the handler's state at that moment.
            ProxySnifferVarHandler varHandler = proxyAdmin.getVarHandler();
            ProxySnifferVar vars[] = varHandler.getVars();
            // The array is sorted by name before any rows are written, so the table always appears
            // in name order.
            ProxySnifferVarHandler.sortByName(vars);
        response.println("&nbsp;&nbsp;<B>Var Handler: Var List</B><BR>");
            response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
            // An empty handler gets a placeholder line and an extra spacer instead of the table.
            if ( vars.length > 0 ) {
            response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
            response.println("<TR BGCOLOR=\"#CCCCCC\">");
            response.println("<TD NOWRAP>&nbsp;<B>Var Name</B>&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;<B>Var Test Pattern</B>&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;<B>Var Scope</B>&nbsp;</TD>");
            response.println("</TR>");
            for (int x = 0; x < vars.length; x++) {
               response.println("<TR BGCOLOR=\"#EEEEEE\">");
               // Names are HTML-escaped both in the name column and inside the displayed pattern.
               response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(vars[x].getName()) + "&nbsp;</TD>");
               response.println("<TD NOWRAP>&nbsp;<B>{$" + Lib.toHtmlText(vars[x].getName()) + "}</B>&nbsp;</TD>");
               // The scope is shown as the text from ProxySnifferVar.scopeToString, wrapped as "[…
               // var]".
               response.println("<TD NOWRAP>&nbsp;[" + ProxySnifferVar.scopeToString(vars[x].getScope()) + " var]&nbsp;</TD>");
               response.println("</TR>");
            } // for
        response.println("</TABLE>");
      }
      else {
         response.println("&nbsp;&nbsp;[no vars defined]<BR>");
         response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");
      }

            response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");
            // The link reopens the item details page for this item. For example, a displayIndex of
            // 7 gives "dataRecordDetails.html?displayIndex=7".
            response.println("<I><B><FONT COLOR=\"RED\">Hint:</FONT></B> Variables from the <A HREF=\"javascript:PopupWindowItemDetails('?displayIndex=" + displayIndex + "')\">Var Handler</A> can be used:<BR>");
            response.println("&nbsp;<BR>");
               response.println("<FONT COLOR=\"RED\"><B>1: as part of the content test string</B></FONT>, by manually entering one ore more <B>{$var-name}</B> test patterns " +
                                    "inside the \"String\" input field. Example: &#034;Hello Mr. ${firstName} ${lastName}&#034;<BR>");
            response.println("&nbsp;<BR>");
               response.println("<FONT COLOR=\"RED\"><B>2: to check the size of the content</B></FONT>, by manually entering <B>{$var-name}</B> into the \"Size\" input field. " +
                                    "The var must have in such a case a numeric value.</I>");

        // This page builds its own header and footer inline, so these two lines close the BODY and
        // HTML elements it opened.
        response.println("</BODY>");
        response.println("</HTML>");
   }
}
