/*
 * Renders the popup page where one data collector is configured: it finds the collector named by
 * the itemId parameter, performs at most one requested change on it, then draws its current state
 * and measured values. execute drives the whole response; htmlHeader and htmlFooter wrap it, and
 * the option helpers fill its two selects. Every form and link on the page posts back to the same
 * weblet URL with itemId and an action, so each click becomes a new execute call against the same
 * collector. If the collector cannot be reached, a short error page replaces the normal output.
 */
package syteto.webadmininterface;

import syteto.collector.CollectorConnectDataItem;
import syteto.collector.CollectorNetCmd;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.measuringagent.AgentClientStateResponse;
import syteto.measuringagent.CatalogItem;
import syteto.utils.Lib;
import syteto.utils.ZoneTime;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * Weblet with no fields; all per-request data lives in locals of execute, so one instance can
 * serve requests one after another without carrying state between them.
 */
public class PopupDataCollectorConfigWeblet implements HttpdWebletInterface {

   /**
    * Order matters: write the header, run the requested action, fetch the agent state, then draw
    * either the error table or the full page. Catalog and live values are fetched only after the
    * state call has succeeded.
    */
   public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
      long dataCollectorId = request.getParameterAsLong("itemId");

      // The numeric id from the request selects the entry in the shared WebAdmin list; all later
      // calls and hidden fields use this one item.
      CollectorConnectDataItem collectorConnectDataItem = WebAdmin.collectorConnectDataList.getDataItem(dataCollectorId);
         
      CollectorNetCmd collectorCmd = new CollectorNetCmd(collectorConnectDataItem);
      // Set before any command is sent, so it covers the action call, the state query and the
      // later catalog and value queries alike.
      collectorCmd.setRequestTimeout(20);

      // The header goes out before any collector call, so the error page and the normal page both
      // start with the same title and icon bar.
      htmlHeader(request, response, collectorConnectDataItem);
      response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14><BR>");


      // Every branch below compares against a distinct literal, so at most one action runs per
      // request; the Refresh form and the reload icon send no action value.
      String action=request.getParameterString("action");
         
      AgentClientStateResponse agentState = null;
      try {
         // Both values come from the two selects of the first form on this page, and they are sent
         // to the agent as two separate commands, state first.
         if (action.equalsIgnoreCase("modifyCollector")) {
            int collectorState = request.getParameterAsInt("collectorState");
            int measuringInterval = request.getParameterAsInt("measuringInterval");
            collectorCmd.setAgentState(collectorState);
            collectorCmd.setAgentInterval(measuringInterval);
         }
         if (action.equalsIgnoreCase("loadConfiguration")) {
            collectorCmd.loadAgentConfiguration();
         }
         if (action.equalsIgnoreCase("saveConfiguration")) {
            collectorCmd.saveAgentConfiguration();
         }
         // The id here is the catalog item id carried in the toggle links of the value table, not
         // the collector id.
         if (action.equalsIgnoreCase("setActive")) {
            int id=request.getParameterAsInt("id");
            collectorCmd.setAgentCatalog(id, true);
         }
         if (action.equalsIgnoreCase("setPassive")) {
            int id=request.getParameterAsInt("id");
            collectorCmd.setAgentCatalog(id, false);
         }

         // Queried after the action so the page reflects the change just made; if this call
         // succeeds, agentState is non-null for the rest of execute.
         agentState = collectorCmd.getAgentState();
      }
      catch (Exception ex) {
         ex.printStackTrace();

         response.println("<B><FONT COLOR=RED>Error: Data Collector not Reachable</FONT></B><BR>");
         response.println(Lib.toHtmlText("" + ex));

         response.println("<P>");

         response.println("<TABLE BORDER=0 CELLPADDING=3 CELLSPACING=1>");
         response.println("<TR BGCOLOR=\"#CCCCCC\"><TD COLSPAN=2><B>Data Collector</B></TD></TR>");

         response.println("<TR BGCOLOR=\"#DDDDDD\">");
         response.println("<TD NOWRAP>Host:</TD>");
         response.println("<TD NOWRAP>" + Lib.toHtmlText(collectorConnectDataItem.getHost(), false) + "</TD>");
         response.println("</TR>");

         response.println("<TR BGCOLOR=\"#DDDDDD\">");
         response.println("<TD NOWRAP>Port:</TD>");
         response.println("<TD NOWRAP>" + collectorConnectDataItem.getPort() + "</TD>");
         response.println("</TR>");

         // A reachableFrom of -1 means a direct connection, and any other value is shown as via
         // Exec Agent. For example, reachableFrom 3 with a proxy gives "via Exec Agent (through
         // proxy)".
         String reachable = "directly";
         if (collectorConnectDataItem.getReachableFrom() != -1) {
            reachable = "via Exec Agent";
         }
         if (collectorConnectDataItem.hasProxy()) {
            reachable += " (through proxy)";
         }
         
         response.println("<TR BGCOLOR=\"#DDDDDD\">");
         response.println("<TD NOWRAP>Reachable:</TD>");
         response.println("<TD NOWRAP>" + reachable + "</TD>");
         response.println("</TR>");

         response.println("</TABLE>");

         // The error branch closes BODY and HTML itself because the return below skips the footer
         // at the end of execute.
         htmlFooter(response);
         return;
      }


      // The outer one-row table puts the state and interval form on the left and the load and save
      // buttons on the right.
      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD NOWRAP>");


      // The hidden itemId and action fields make the Apply button arrive as a modifyCollector
      // request for this same collector.
      response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"itemId\" VALUE=\"" + collectorConnectDataItem.getId() + "\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"modifyCollector\">");
      response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
      response.println("<TR>");
      response.println("<TD NOWRAP BGCOLOR=\"#FDD860\">&nbsp;&nbsp;<B>Host:</B>&nbsp;" + Lib.toHtmlText(collectorConnectDataItem.getHost(), false) + "&nbsp;&nbsp;</TD>");
      response.println("<TD NOWRAP BGCOLOR=\"#FDD860\">&nbsp;&nbsp;<B>Port:</B>&nbsp;" + collectorConnectDataItem.getPort() + "&nbsp;&nbsp;</TD>");

      // The cell colour follows the agent state: 0 grey, 1 green, 2 blue. Any other value keeps
      // the yellow default used by the host and port cells.
      String bgColor = "#FDD860";
      switch (agentState.getAgentState()) {
         case 0: bgColor = "#DDDDDD"; break;
         case 1: bgColor = "#C6FFC6"; break;
         case 2: bgColor = "#A3CAEB"; break;
      }

      response.println("<TD BGCOLOR=\"" + bgColor + "\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      response.println("<TD NOWRAP>&nbsp;&nbsp;<B>State:</B>&nbsp;&nbsp;</TD>");
      response.println("<TD NOWRAP><SELECT NAME=\"collectorState\" class=\"smallFormText\" SIZE=\"1\">");
      // Only states 1 and 0 are offered. For state 2 neither option is marked, so the browser
      // shows the first one, measuring, and Apply would then send 1.
      displayStateOptions(response, agentState.getAgentState());
      response.println("</SELECT>&nbsp;&nbsp;</TD>");
      response.println("</TR></TABLE></TD>");

      response.println("<TD BGCOLOR=\"#FDD860\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      response.println("<TD NOWRAP>&nbsp;&nbsp;<B>Measuring Interval:</B>&nbsp;&nbsp;</TD>");
      response.println("<TD NOWRAP><SELECT NAME=\"measuringInterval\" class=\"smallFormText\" SIZE=\"1\">");
      // The interval from the agent preselects the matching option; the helper handles zero,
      // negative and unlisted values.
      displayMeasuringIntervalOptions(response, agentState.getMeasurementInterval());
      response.println("</SELECT></TD>");
      response.println("</TR></TABLE></TD>");
      response.println("<TD>&nbsp;&nbsp;&nbsp;&nbsp;<INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\">&nbsp;&nbsp;</TD>");
      response.println("</TR>");
      response.println("</TABLE>");
      response.println("</FORM>");

      response.println("</TD><TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=60 HEIGHT=1 BORDER=0></TD><TD NOWRAP BGCOLOR=\"#CCCCCC\">");

      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

      response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;</TD>");
      response.println("<TD NOWRAP>");
      // This form and the next carry only itemId and a fixed action, so each button triggers one
      // configuration command and then redraws the page.
      response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"itemId\" VALUE=\"" + collectorConnectDataItem.getId() + "\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"loadConfiguration\">");
      response.println("<INPUT TYPE=\"SUBMIT\" class=\"smallFormText\" VALUE=\"Load Configuration\">");
      response.println("</FORM>");
      response.println("</TD>");

      response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;</TD>");
      response.println("<TD NOWRAP>");
      response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"itemId\" VALUE=\"" + collectorConnectDataItem.getId() + "\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"saveConfiguration\">");
      response.println("<INPUT TYPE=\"SUBMIT\" class=\"smallFormText\" VALUE=\"Save Configuration\">");
      response.println("</FORM>");
      response.println("</TD>");

      response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;</TD>");

      response.println("</TR></TABLE>");

      response.println("</TD></TR></TABLE>");
      response.println("<HR SIZE=1>"); 


      // latest measured values, keyed by catalog item id
      HashMap dataMap = new HashMap();

      CatalogItem[] catalogDataItemList = collectorCmd.getAgentActiveValues();
      for (int i=0; i < catalogDataItemList.length; i++) {
            // Only readings with a value of at least 0 and a timestamp other than -1 are kept. For
            // example, a reading with value -1, or with timestamp -1, is dropped and its row shows
            // blank cells.
            if (catalogDataItemList[i].getValue() >= 0 && catalogDataItemList[i].getTimeStamp() != -1) {
            dataMap.put(new Integer(catalogDataItemList[i].getId()), catalogDataItemList[i]);
         }
      }

    
      // Rows come from the catalog's "default" namespace, so active values for ids outside it are
      // fetched but never shown.
      CatalogItem[] itemList = collectorCmd.getAgentCatalog().getNamespaceItems("default");
      response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      response.println("<TR BGCOLOR=\"#98C5E4\">");
      response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=18 HEIGHT=1></TD>");
      response.println("<TD NOWRAP>&nbsp;<B>Name</B>&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;<B>Value</B>&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;<B>Unit</B>&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;<B>Last Timestamp</B>&nbsp;</TD>");
      response.println("</TR>");
      for (int i=0; i < itemList.length; i++) {
         CatalogItem catalogDataItem = null;
          
         // The lookup key must be an Integer like the one used in put, because the map compares
         // keys by equals.
         Object obj = dataMap.get(new Integer(itemList[i].getId()));
         if (obj != null) {
            catalogDataItem = (CatalogItem) obj;
         }

         response.println("<TR BGCOLOR=\"#DDDDDD\">");

         // The icon shows the current flag, and its link asks for the opposite one: an active item
         // links to setPassive with its own id, and a passive item to setActive.
         if (itemList[i].isActive()) {
            String href = request.getRequest() + "?itemId=" + collectorConnectDataItem.getId() + "&action=setPassive&id=" + itemList[i].getId();
            response.println("<TD NOWRAP ALIGN=CENTER><A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/okGreen.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"Change from active to passive\"></A></TD>");
         }
         else {
            String href = request.getRequest() + "?itemId=" + collectorConnectDataItem.getId() + "&action=setActive&id=" + itemList[i].getId();
            response.println("<TD NOWRAP ALIGN=CENTER><A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/notOkRed.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"Change from passive to active\"></A></TD>");
         }


         response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(itemList[i].getName()) + "&nbsp;</TD>");

         if (catalogDataItem != null) {
            float value = catalogDataItem.getValue();
            // The float is printed with Java's default float-to-string conversion, so 12.5 appears
            // as "12.5" and 3 as "3.0".
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + value + "&nbsp;</TD>");
         }
         else {
            response.println("<TD NOWRAP>&nbsp;</TD>");
         }



         // A null unit gives an empty cell rather than the text null, which keeps the column count
         // equal on every row.
         if (itemList[i].getUnit() != null) {
            response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(itemList[i].getUnit()) + "&nbsp;</TD>");
         }
         else {
            response.println("<TD NOWRAP>&nbsp;</TD>");
         }



         if (catalogDataItem != null) {
            long timeStamp = catalogDataItem.getTimeStamp();
            // The timestamp is read as milliseconds since the epoch by java.util.Date, then
            // formatted by ZoneTime.
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + ZoneTime.dateToShortString(new Date(timeStamp), true) + "&nbsp;</TD>");
         }
         else {
            response.println("<TD NOWRAP>&nbsp;</TD>");
         }

         response.println("</TR>");
      }
      response.println("</TABLE>"); 
    
      response.println("&nbsp;<BR>");

      // This form sends no action field, so the next request only redraws the page with fresh
      // state and values.
      response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"itemId\" VALUE=\"" + collectorConnectDataItem.getId() + "\">");
      response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Refresh\">");
      response.println("</FORM>");

      htmlFooter(response);
   }


   /**
    * Writes the document head, the body tag, the popup scripts and the icon bar. The collector
    * description is used twice: escaped in full in the title, and shortened to 33 characters with
    * ".." in the visible heading.
    */
   private void htmlHeader(HttpRequest request, HttpResponse response, CollectorConnectDataItem collectorConnectDataItem) throws IOException {
      String collectorDescription = collectorConnectDataItem.getDescription();
      // An empty description would leave the title and heading blank, so "???" is shown instead.
      if (collectorDescription.length() == 0) {
         collectorDescription = "???";
      }

      response.println("<HTML>");
      response.println("<HEAD>");
      response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
      response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
      response.println("<TITLE>PRX: Data Collector Configuration - " + Lib.toHtmlText(collectorDescription) + "</TITLE>");
      response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
      response.println("</HEAD>");

      // The BODY tag, with the given link colours, comes from SssiGetHtmlBody, and htmlFooter
      // later closes it.
      response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));

      response.println("<script type=\"text/javascript\">");
      response.println("<!--");
      // Raises the popup above other windows each time the page loads, including after a form post
      // or link click inside it.
      response.println("window.focus();");

      response.println("function PopupWindowAboutProxySniffer() {");
      response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
      response.println("}");

      response.println("function PopupHelp() {");
      response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpDataCollectorConfig.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
      response.println("}");

      response.println("function PopupNotImplemented() {");
      response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
      response.println("}");

      response.println("");
      // Returns focus to the window that opened the popup if it still exists, then closes the
      // popup; returning false stops the link from navigating.
      response.println("function PopupWindowClose() {");
      response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
      response.println("window.close();");
      response.println("return false;");
      response.println("}");
      response.println("// -->");
      response.println("</script>");


      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

      response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
      response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
      response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Data Collector Configuration &ndash; " + Lib.toHtmlText(Lib.truncateString(collectorDescription, 33, "..")) + "</SPAN></TD>");


      response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");

      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      response.println("<TR>"); // Icons


      response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>"); // HELP
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=28 HEIGHT=1></TD>");
      // The reload link carries only itemId, so like the Refresh form it runs no action and just
      // redraws the page.
      response.println("<TD ALIGN=CENTER><A HREF=\"" + request.getRequest() + "?itemId=" + collectorConnectDataItem.getId() + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>"); // RELOAD
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
      response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>"); // Close
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

      response.println("</TR>");


      // COLSPAN=6 matches the six cells of the icon row and the text row: three icons, each
      // followed by a spacer cell.
      response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");


      response.println("<TR>"); // Icon Texts

      response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>"); // Help
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
      response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>"); // Refresh
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
      response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>"); // Close
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");


      response.println("</TR>");
      response.println("</TABLE>");

      response.println("</TD>");
      response.println("</TR></TABLE>");

      response.println("<HR SIZE=1>"); 
   }


   /**
    * Closes only the tags opened by htmlHeader; execute calls it on both the normal path and the
    * error path.
    */
   private void htmlFooter(HttpResponse response) {
      response.println("</BODY>");
      response.println("</HTML>");
   }

   /**
    * Lists measuring before stopped, so a state other than 0 or 1 falls back to measuring as the
    * visible choice.
    */
   private void displayStateOptions(HttpResponse response, int selectedAgentState) {
      response.println("<OPTION VALUE=\"1\"" + selected(selectedAgentState == 1) + ">measuring</OPTION>");
      response.println("<OPTION VALUE=\"0\"" + selected(selectedAgentState == 0) + ">stopped</OPTION>");
   }

   /**
    * An interval of zero or less is shown as 15 seconds. A positive value that is not listed, such
    * as 45, marks no option, so the browser shows the first one, 5.
    */
   private void displayMeasuringIntervalOptions(HttpResponse response, int selectedInterval) {
      if (selectedInterval <= 0) {
         selectedInterval = 15;
      }

      response.println("<OPTION VALUE=\"5\"" + selected(selectedInterval == 5) + ">5</OPTION>");
      response.println("<OPTION VALUE=\"10\"" + selected(selectedInterval == 10) + ">10 seconds</OPTION>");
      response.println("<OPTION VALUE=\"15\"" + selected(selectedInterval == 15) + ">15 seconds</OPTION>");
      response.println("<OPTION VALUE=\"20\"" + selected(selectedInterval == 20) + ">20 seconds</OPTION>");
      response.println("<OPTION VALUE=\"30\"" + selected(selectedInterval == 30) + ">30 seconds</OPTION>");
      response.println("<OPTION VALUE=\"60\"" + selected(selectedInterval == 60) + ">1 minute</OPTION>");
      response.println("<OPTION VALUE=\"120\"" + selected(selectedInterval == 120) + ">2 minutes</OPTION>");
      response.println("<OPTION VALUE=\"300\"" + selected(selectedInterval == 300) + ">5 minutes</OPTION>");
      response.println("<OPTION VALUE=\"600\"" + selected(selectedInterval == 600) + ">10 minutes</OPTION>");
      response.println("<OPTION VALUE=\"900\"" + selected(selectedInterval == 900) + ">15 minutes</OPTION>");
   }

   /**
    * Returns the attribute with a leading space so it can be appended straight after the VALUE
    * attribute in each OPTION tag.
    */
   private static String selected(boolean flag) {
      if (flag) {
         return " SELECTED";
      }
      return "";
   }

}
