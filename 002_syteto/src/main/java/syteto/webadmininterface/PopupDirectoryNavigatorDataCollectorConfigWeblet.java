/*
 * Serves a popup page that lists the stored data collector connections and lets the user add,
 * update or delete one. execute reads the form fields, applies the requested action to the shared
 * WebAdmin.collectorConnectDataList (reloading it from disk before it changes it), then writes a
 * table of all entries with state polled live over the network. Below the table it writes either a
 * delete confirmation or an add/update form. The action string is rewritten on its way through: a
 * valid add or update turns into "modify", and a delete turns into an empty action. The private
 * helpers write the page header, footer and option lists used by the form.
 */
package syteto.webadmininterface;

import syteto.collector.CollectorConnectDataItem;
import syteto.collector.CollectorConnectDataList;
import syteto.collector.CollectorNetCmd;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.measuringagent.AgentClientInfoResponse;
import syteto.measuringagent.AgentClientStateResponse;
import syteto.measuringagent.AgentServer;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;

import java.io.IOException;

/**
 * Holds no instance fields; all state it reads or changes lives in the static lists reached
 * through WebAdmin and in the request itself.
 */
public class PopupDirectoryNavigatorDataCollectorConfigWeblet implements HttpdWebletInterface
{
    /**
     * The action blocks below are separate ifs rather than else-ifs, so one request can pass
     * through several of them in turn. For example, an add ends by setting the action to "modify",
     * which then fills the form from the new entry and marks its row as selected. Reordering the
     * blocks would break that chaining.
     */
    public void execute(final HttpRequest request, final HttpResponse response, final HttpdProperties props) throws Exception
    {
        String action = request.getParameterString("action");
        // Stays -1 when no itemId is sent. A non-numeric itemId makes Long.valueOf throw
        // NumberFormatException, which leaves execute.
        long itemId = -1;

        final String itemIdString = request.getParameter("itemId");
        if (itemIdString != null)
        {
            itemId = Long.valueOf(itemIdString);
        }

        // -1 means the collector is reached directly from this host; any other value is the id of
        // an exec agent, as listed by displayReachableOptions.
        long reachableFrom = request.getParameterAsLong("reachableFrom");
        String description = "";

        // Trimmed so that a host of only spaces counts as empty in the validity checks below.
        String host = request.getParameterString("host").trim();
        int port = request.getParameterAsInt("port");
        // A port of -1 is treated as not given and replaced by 39001, so the form shows a usable
        // port.
        if (port == -1)
        {
            port = 39001;
        }
        int protocol = request.getParameterAsInt("protocol");
        // A protocol of -1 likewise falls back to 2, which is the first option
        // displayProtocolOptions offers.
        if (protocol == -1)
        {
            protocol = 2;
        }
        String username = request.getParameterString("username").trim();
        String password = request.getParameterString("password").trim();
        String proxyHost = request.getParameterString("proxyHost").trim();
        // Kept as received; it is only used when it lies in 1..65535, and it is only shown in the
        // form when it is above 0.
        int proxyPort = request.getParameterAsInt("proxyPort");
        String proxyAuthUsername = request.getParameterString("proxyAuthUsername").trim();
        String proxyAuthPassword = request.getParameterString("proxyAuthPassword").trim();

        // An add only happens with a non-empty host and a port in 1..65535. For example, port
        // 70000 leaves the stored list unchanged.
        if (action.equalsIgnoreCase("add"))
        {
            if (host.length() > 0 && port > 0 && port < 65536)
            {
                final CollectorConnectDataItem collectorItem = new CollectorConnectDataItem(reachableFrom, host, port, protocol, username, password);
                // The proxy is attached only when both the proxy host and the proxy port are
                // valid. Proxy credentials that are empty are passed as null rather than as empty
                // strings.
                if (proxyHost.length() > 0 && proxyPort > 0 && proxyPort < 65536)
                {
                    String proxyAuthUser = new String(proxyAuthUsername);
                    if (proxyAuthUser.length() == 0)
                    {
                        proxyAuthUser = null;
                    }
                    String proxyAuthPass = new String(proxyAuthPassword);
                    if (proxyAuthPass.length() == 0)
                    {
                        proxyAuthPass = null;
                    }

                    collectorItem.setProxy(proxyHost, proxyPort, proxyAuthUser, proxyAuthPass);
                }
                // Probes the new collector once to learn its description. Any failure (unreachable
                // host, timeout, protocol error) is swallowed, so the entry is still added, just
                // without a description from the agent.
                try
                {
                    final CollectorNetCmd collectorProto = new CollectorNetCmd(collectorItem);
                    collectorProto.setRequestTimeout(20);
                    final AgentClientInfoResponse infoRsp = collectorProto.getAgentInfo();
                    collectorItem.setDescription(infoRsp.getAgentInfo());
                }
                catch (Exception e)
                {
                }
                // Refreshes the shared list from disk right before adding, so the add applies to
                // the currently stored entries rather than to an older copy in memory.
                CollectorConnectDataList.readFromDisk(WebAdmin.collectorConnectDataList);
                WebAdmin.collectorConnectDataList.addDataItem(collectorItem);
                // Switching to "modify" with the new id makes the modify block below load the
                // entry back, so the page shows it selected and in edit mode.
                action = "modify";
                itemId = collectorItem.getId();
            }
        }
        if (action.equalsIgnoreCase("update"))
        {
            if (host.length() > 0 && port > 0 && port < 65536)
            {
                // Looked up before the reload. itemId must name an existing entry, because prev is
                // used directly to carry over the description, which the form does not send.
                final CollectorConnectDataItem prev = WebAdmin.collectorConnectDataList.getDataItem(itemId);
                final CollectorConnectDataItem collectorItem = new CollectorConnectDataItem(reachableFrom, host, port, protocol, username, password);
                // The rebuilt item takes the id of the entry being edited, so updateDataItem
                // targets that entry rather than creating another.
                collectorItem.setId(itemId);
                collectorItem.setDescription(prev.getDescription());
                // Same proxy rule as for add. Leaving the proxy host or port empty builds the item
                // without a proxy, so the stored proxy settings are dropped on update.
                if (proxyHost.length() > 0 && proxyPort > 0 && proxyPort < 65536)
                {
                    String proxyAuthUser = new String(proxyAuthUsername);
                    if (proxyAuthUser.length() == 0)
                    {
                        proxyAuthUser = null;
                    }
                    String proxyAuthPass = new String(proxyAuthPassword);
                    if (proxyAuthPass.length() == 0)
                    {
                        proxyAuthPass = null;
                    }
                    collectorItem.setProxy(proxyHost, proxyPort, proxyAuthUser, proxyAuthPass);
                }
                CollectorConnectDataList.readFromDisk(WebAdmin.collectorConnectDataList);
                WebAdmin.collectorConnectDataList.updateDataItem(collectorItem);
                action = "modify";
            }
        }
        // A delete arrives only from the POST form of the startDelete confirmation. Clearing
        // action and itemId afterwards makes the page show the empty add form with no row marked
        // as selected.
        if (action.equalsIgnoreCase("delete"))
        {
            CollectorConnectDataList.readFromDisk(WebAdmin.collectorConnectDataList);
            WebAdmin.collectorConnectDataList.deleteDataItem(itemId);
            action = "";
            itemId = -1;
        }
        // Overwrites the request-derived locals with the stored values, so the form is prefilled
        // from the entry. If no entry has this id, the locals keep whatever the request carried.
        if (action.equalsIgnoreCase("modify"))
        {
            CollectorConnectDataList.readFromDisk(WebAdmin.collectorConnectDataList);
            final CollectorConnectDataItem collectorItem = WebAdmin.collectorConnectDataList.getDataItem(itemId);
            if (collectorItem != null)
            {
                description = collectorItem.getDescription();
                reachableFrom = collectorItem.getReachableFrom();
                host = collectorItem.getHost();
                port = collectorItem.getPort();
                protocol = collectorItem.getProtocol();
                username = collectorItem.getUsername();
                password = collectorItem.getPassword();
                proxyHost = collectorItem.getProxyHost();
                proxyPort = collectorItem.getProxyPort();
                proxyAuthUsername = collectorItem.getProxyAuthUsername();
                proxyAuthPassword = collectorItem.getProxyAuthPassword();
            }
        }

        htmlHeader(request, response);

        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14><BR>");

        response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");

        response.println("<TR BGCOLOR=\"#AAAAAA\">");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=15 HEIGHT=1></TD>");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=15 HEIGHT=1></TD>");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=15 HEIGHT=1></TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Data Collector Host</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Port</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Reachable</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Data Collector Type</B>&nbsp;</TD>");
        response.println("<TD NOWRAP WIDTH=80>&nbsp;<B>State</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Measuring Interval</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Measured Values</B>&nbsp;</TD>");
        response.println("</TR>");

        // Reloaded again so that the table reflects the list after any add, update or delete
        // above.
        CollectorConnectDataList.readFromDisk(WebAdmin.collectorConnectDataList);
        final CollectorConnectDataItem[] list = WebAdmin.collectorConnectDataList.getDataItemList();
        for (int i = 0; i < list.length; i++)
        {
            // These placeholders and the light red background stay in place when the poll below
            // fails, which marks a collector that could not be queried.
            String collectState = "???";
            String collectStateBgColor = "#EEA9A9";
            String measurementInterval = "???";
            String activeItems = "???";

            try
            {
                // Each row is polled one after another with a request timeout of 8, shorter than
                // the 20 used for the add probe.
                final CollectorNetCmd collectProto = new CollectorNetCmd(list[i]);
                collectProto.setRequestTimeout(8);
                final AgentClientStateResponse collectStateRsp = collectProto.getAgentState();
                final int agentState = collectStateRsp.getAgentState();
                collectState = AgentServer.agentStateToString(agentState);
                // Passes #DDDDDD as the default, so state 0 blends in with the row background; see
                // getCollectorStateBgColor.
                collectStateBgColor = getCollectorStateBgColor(agentState, "#DDDDDD");
                measurementInterval = "" + Lib.formatInt(collectStateRsp.getMeasurementInterval()) + " Seconds";
                // Shown as active over total, for example 3 active of 10 items gives "3 / 10".
                activeItems = "" + collectStateRsp.getActiveItemCount() + " / " + collectStateRsp.getTotalItemCount();
                final AgentClientInfoResponse infoRsp = collectProto.getAgentInfo();
                // The agent's current description is written back into the shared list, so the
                // Type column and later forms show what the collector reports now.
                list[i].setDescription(infoRsp.getAgentInfo());
                WebAdmin.collectorConnectDataList.updateDataItem(list[i]);
            }
            catch (Exception e)
            {
            }

            response.println("<TR BGCOLOR=\"#DDDDDD\">");
            // Selecting a row is a GET with action=modify. The delete link below only sends
            // startDelete; the real delete needs the POST from the confirmation form.
            final String detailsHref = request.getRequest() + "?action=modify&itemId=" + list[i].getId();
            String detailsImg = "smallDetails.gif";
            // The selected icon marks the row whose id equals itemId. After a delete, itemId is -1
            // and the page was opened with no itemId, so such a request marks no row.
            if (itemId == list[i].getId())
            {
                detailsImg = "smallDetailsSelected.gif";
            }
            response.println("<TD NOWRAP ALIGN=CENTER><A HREF=\"" + detailsHref + "\"><IMG SRC=\""
                + "/syteto/webadmininterface/htdocs/" + detailsImg + "" + "\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Select\"></A></TD>");
            final String deleteHref = request.getRequest() + "?action=startDelete&itemId=" + list[i].getId();
            response.println("<TD NOWRAP ALIGN=CENTER><A HREF=\"" + deleteHref + "\"><IMG SRC=\""
                + "/syteto/webadmininterface/htdocs/smallDelete.gif" + "\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Delete\"></A></TD>");
            // Opens another popup through the PopupDataCollectorConfig script function written by
            // htmlHeader, passing the row id as the query string.
            final String navHref = "javascript:PopupDataCollectorConfig('?itemId=" + list[i].getId() + "')";
            response.println("<TD NOWRAP ALIGN=CENTER><A HREF=\"" + navHref + "\"><IMG SRC=\""
                + "/syteto/webadmininterface/htdocs/MeasuringAgentSmall.gif"
                + "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Configure\"></A></TD>");
            // Host and description are HTML-escaped because they come from stored or
            // agent-supplied text; the port is a number and is printed as is.
            response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(list[i].getHost(), false) + "&nbsp;</TD>");
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + list[i].getPort() + "&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;" + reachableToString(list[i].getReachableFrom()) + "&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(list[i].getDescription(), false) + "&nbsp;</TD>");
            response.println("<TD NOWRAP BGCOLOR=\"" + collectStateBgColor + "\">&nbsp;" + collectState + "&nbsp;</TD>");
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + measurementInterval + "&nbsp;</TD>");
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + activeItems + "&nbsp;</TD>");
            response.println("</TR>");
        }
        response.println("</TABLE>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14><BR>");
        response.println("<HR SIZE=1>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");

        // Shows the confirmation and returns early, so the edit form is not written. Yes posts
        // action=delete with the id. No does a GET to this page without parameters, which leads to
        // the empty add form.
        if (action.equalsIgnoreCase("startDelete"))
        {
            final CollectorConnectDataItem collectorItem = WebAdmin.collectorConnectDataList.getDataItem(itemId);
            response.println("<B>Delete Data Collector Type \"" + Lib.toHtmlText(collectorItem.getDescription(), false) + "\" ?</B><BR>");
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
            response.println("<TR><TD>Data Collector Host:</TD><TD>" + Lib.toHtmlText(collectorItem.getHost(), false) + "</TD></TR>");
            response.println("<TR><TD>Data Collector Port:</TD><TD>" + collectorItem.getPort() + "</TD></TR>");
            response.println("</TABLE>");

            response.println("<P>");
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
            response.println("<TR>");
            response.println("<TD>");
            response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"delete\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"itemId\" VALUE=\"" + itemId + "\">");
            response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Yes\">");
            response.println("</FORM>");
            response.println("</TD>");
            response.println("<TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
            response.println("<TD>");
            response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"GET\">");
            response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"No / Abort\">");
            response.println("</FORM>");
            response.println("</TD>");
            response.println("</TR>");
            response.println("</TABLE>");

            htmlFooter(response);
            return;
        }

        // An outer one-row table places the form on the left and the info image on the right.
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD ALIGN=TOP>");

        response.println("<TABLE BORDER=1 CELLPADDING=5 CELLSPACING=0><TR><TD>");
        response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
        response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
        response.print("<TR><TD NOWRAP COLSPAN=6 BGCOLOR=\"#AAAAAA\">&nbsp;<B>Data Collector Network Configuration");
        // description is non-empty only after the modify block found an entry with a description,
        // so the title names the collector only in edit mode.
        if (description.length() > 0)
        {
            response.print(":&nbsp;&nbsp;" + Lib.toHtmlText(description, false) + "");
        }
        response.println("</B>&nbsp;</TD></TR>");
        response.println("<TR>");
        response.println("<TD NOWRAP>&nbsp;Host&nbsp;&nbsp;</TD>");
        // Values echoed into VALUE attributes go through attributeValue, so quotes or angle
        // brackets in a host or password cannot end the attribute early.
        response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=32 MAXLENGTH=32 NAME=\"host\" VALUE=\"" + attributeValue(host) + "\">&nbsp;</TD>");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;Port&nbsp;</TD>");

        response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=5 MAXLENGTH=5 NAME=\"port\" VALUE=\"" + port + "\">&nbsp;</TD>");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;Protocol&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"protocol\" SIZE=\"1\">");
        displayProtocolOptions(response, protocol);
        response.println("</SELECT>&nbsp;</TD>");
        response.println("</TR>");

        response.println("<TD NOWRAP>&nbsp;Username &sup1;&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=16 MAXLENGTH=32 NAME=\"username\" VALUE=\"" + attributeValue(username) + "\">&nbsp;</TD>");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;&nbsp;Password &sup1;&nbsp;</TD>");
        response.println("<TD NOWRAP COLSPAN=3>&nbsp;<INPUT TYPE=\"PASSWORD\" SIZE=16 MAXLENGTH=32 NAME=\"password\" VALUE=\"" + attributeValue(password)
            + "\">&nbsp;</TD>");
        response.println("</TR>");

        response.println("<TR>");
        response.println("<TD NOWRAP>&nbsp;Reachable&nbsp;</TD>");
        // The selected option follows reachableFrom, which comes from the request or, in edit
        // mode, from the stored entry.
        response.println("<TD NOWRAP COLSPAN=5>&nbsp;<SELECT NAME=\"reachableFrom\" SIZE=\"1\">");
        displayReachableOptions(response, reachableFrom);
        response.println("</SELECT>&nbsp;</TD>");
        response.println("</TR>");

        response.println("<TR><TD NOWRAP COLSPAN=6><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif"
            + "\" WIDTH=1 HEIGHT=10></TD></TR>");
        response.println("<TR><TD NOWRAP COLSPAN=6 BGCOLOR=\"#AAAAAA\">&nbsp;<B>Through HTTP(S) Proxy &sup1;</B>&nbsp;</TD></TR>");
        response.println("<TR>");
        response.println("<TD NOWRAP>&nbsp;Proxy Host&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=32 MAXLENGTH=32 NAME=\"proxyHost\" VALUE=\"" + attributeValue(proxyHost) + "\">&nbsp;</TD>");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;&nbsp;Proxy Port&nbsp;</TD>");
        // A proxy port of 0 or less, including -1, leaves the field empty instead of showing the
        // number.
        if (proxyPort > 0)
        {
            response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=5 MAXLENGTH=5 NAME=\"proxyPort\" VALUE=\"" + proxyPort + "\">&nbsp;</TD>");
        }
        else
        {
            response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=5 MAXLENGTH=5 NAME=\"proxyPort\">&nbsp;</TD>");
        }
        response.println("</TR>");

        response.println("<TR>");
        response.println("<TD NOWRAP>&nbsp;Proxy Username&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=16 MAXLENGTH=32 NAME=\"proxyAuthUsername\" VALUE=\"" + attributeValue(proxyAuthUsername)
            + "\">&nbsp;</TD>");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;&nbsp;Proxy Password&nbsp;</TD>");
        response.println("<TD NOWRAP COLSPAN=3>&nbsp;<INPUT TYPE=\"PASSWORD\" SIZE=16 MAXLENGTH=32 NAME=\"proxyAuthPassword\" VALUE=\""
            + attributeValue(proxyAuthPassword) + "\">&nbsp;</TD>");
        response.println("</TR>");

        response.println("<TR><TD NOWRAP COLSPAN=6><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif"
            + "\" WIDTH=1 HEIGHT=10></TD></TR>");
        // The hidden action chooses what the next submit does: an empty action yields an add, and
        // "modify" yields an update that carries itemId. Any other action writes neither, so the
        // form then has no submit button.
        if (action.equalsIgnoreCase(""))
        {
            response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"add\">");
            response
                .println("<TR><TD NOWRAP COLSPAN=6><INPUT TYPE=\"SUBMIT\" VALUE=\"Add New Data Collector\">&nbsp;</TD></TR>");
        }
        if (action.equalsIgnoreCase("modify"))
        {
            response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"update\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"itemId\" VALUE=\"" + itemId + "\">");
            response
                .println("<TR><TD NOWRAP COLSPAN=6><INPUT TYPE=\"SUBMIT\" VALUE=\"Update Data Collector\">&nbsp;</TD></TR>");
        }

        response.println("</TABLE>");
        response.println("</FORM>");
        response.println("</TD></TR></TABLE>");

        response.println("<SPAN CLASS=\"smallFormText\">&nbsp;<BR>&sup1; = optional</SPAN><BR>");

        response.println("</TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
        response.println("<TD VALIGN=TOP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14>"
            + "<BR><IMG SRC=\"/syteto/webadmininterface/htdocs/dataCollectorConfigInfo.gif\" WIDTH=294 HEIGHT=198></TD>");
        response.println("</TR></TABLE>");

        htmlFooter(response);
    }

    /**
     * Writes the document head, the script functions the page links call, and the toolbar with
     * Help, Exec Agent network configuration, Refresh and Close.
     */
    private void htmlHeader(final HttpRequest request, final HttpResponse response) throws IOException
    {
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        // An EXPIRES of 0 asks the browser not to reuse a cached copy, so each visit polls the
        // collectors again.
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: Data Collector Configuration</TITLE>");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"" + "/syteto/webadmininterface/htdocs/format.css"
            + "\">");
        response.println("</HEAD>");
        // The BODY tag comes from SssiGetHtmlBody with the given link colors; htmlFooter later
        // closes it.
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));

        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        // Brings the popup to the front when the page is reloaded into an existing window.
        response.println("window.focus();");
        response.println("function PopupWindowAboutProxySniffer() {");
        response.println("F = window.open(\"" + "/syteto/webadmininterface/PopupAboutProxySniffer"
            + "\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupHelp() {");
        response.println("F = window.open(\"" + "/syteto/webadmininterface/htdocs/helpDataCollectorConfig.html"
            + "\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupNotImplemented() {");
        response.println("F = window.open(\"" + "/syteto/webadmininterface/htdocs/PopupNotImplemented.html"
            + "\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        response.println("}");
        response.println("");
        // Appends params straight after the weblet path, for example '?itemId=5' opens that weblet
        // for entry 5 in a window named DataCollectorConfig.
        response.println("function PopupDataCollectorConfig(params) {");
        response.println("F = window.open(\"" + "/syteto/webadmininterface/PopupDataCollectorConfigWeblet"
            + "\" + params, \"DataCollectorConfig\", \"width=1020,height=500,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("");
        // Returns focus to the opening window, if it is still open, before closing this popup;
        // returning false stops the link from navigating.
        response.println("function PopupWindowClose() {");
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;");
        response.println("}");
        response.println("// -->");
        response.println("</script>");

        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

        response
            .println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\""
                + "/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif"
                + "\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
        response.println("<TD NOWRAP><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif" + "\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Data Collector Configuration</SPAN></TD>");

        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        response.println("<TR>");
        response
            .println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\""
                + "/syteto/webadmininterface/htdocs/help.gif" + "\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
        response.println("<TD><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif" + "\" WIDTH=28 HEIGHT=1></TD>");

        response.println("<TD ALIGN=CENTER><A HREF=\"" + "/syteto/webadmininterface/PopupDirectoryNavigatorExecAgentConfigWeblet" + "\"><IMG SRC=\""
            + "/syteto/webadmininterface/htdocs/execAgentConfig.gif"
            + "\" TITLE=\"Exec Agent Network Configuration\" WIDTH=20 HEIGHT=20 BORDER=0></A></TD>");

        response.println("<TD><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif" + "\" WIDTH=1 HEIGHT=1></TD>");
        // Refresh links to the bare request path, dropping all parameters, which resets the page
        // to the empty add form.
        response
            .println("<TD ALIGN=CENTER><A HREF=\""
                + request.getRequest()
                + "\"><IMG SRC=\""
                + "/syteto/webadmininterface/htdocs/reload.gif"
                + "\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif" + "\" WIDTH=8 HEIGHT=1></TD>");
        response
            .println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\""
                + "/syteto/webadmininterface/htdocs/close.gif" + "\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif" + "\" WIDTH=8 HEIGHT=1></TD>");

        response.println("</TR>");
        response.println("<TR><TD COLSPAN=8><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif"
            + "\" WIDTH=1 HEIGHT=2></TD></TR>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
        response.println("<TD><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif" + "\" WIDTH=1 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER WIDTH=60><SPAN CLASS=\"icontext\">Network</SPAN></TD>");
        response.println("<TD><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif" + "\" WIDTH=1 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
        response.println("<TD><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif" + "\" WIDTH=1 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
        response.println("<TD><IMG SRC=\"" + "/syteto/webadmininterface/htdocs/XXXXXX.gif" + "\" WIDTH=1 HEIGHT=1></TD>");

        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</TD>");

        response.println("</TR></TABLE>");
        response.println("<HR SIZE=1>");
    }

    /**
     * Closes the body and document started by htmlHeader and SssiGetHtmlBody; every path through
     * execute ends by calling this once.
     */
    private void htmlFooter(final HttpResponse response)
    {
        response.println("</BODY>");
        response.println("</HTML>");
    }

    /**
     * Writes the "directly" option with value -1, then one option per exec agent using its id as
     * the value, so the submitted reachableFrom is either -1 or an exec agent id.
     */
    private void displayReachableOptions(final HttpResponse response, final long reachableFrom)
    {
        response
            .println("<OPTION VALUE=\"-1\"" + selected(reachableFrom == -1) + ">directly from this localhost</OPTION>");
        // Reads the exec agent list as held in memory; unlike the collector list, it is not
        // reloaded from disk here.
        final ExecAgentConnectDataItem[] list = WebAdmin.getExecAgentConnectDataList().getDataItemList();
        for (int i = 0; i < list.length; i++)
        {
            response.println("<OPTION VALUE=\"" + list[i].getId() + "\"" + selected(reachableFrom == list[i].getId()) + ">via '"
                + Lib.toHtmlText(list[i].getDescription(), false) + "'&nbsp;&nbsp;(Exec Agent)</OPTION>");
        }
    }

    /**
     * Maps -1 to "directly" and a known exec agent id to "via" plus its escaped description. An id
     * with no matching exec agent yields an empty string, so the Reachable cell shows nothing.
     */
    private String reachableToString(final long reachableFrom)
    {
        if (reachableFrom == -1)
        {
            return "directly";
        }
        final ExecAgentConnectDataItem item = WebAdmin.getExecAgentConnectDataList().getDataItem(reachableFrom);
        if (item != null)
        {
            return "via '" + Lib.toHtmlText(item.getDescription(), false) + "'";
        }
        return "";
    }

    /**
     * Protocol 2 is always offered, while protocol 3 appears only when ProxySnifferSettings.key
     * reports SSL as enabled. If a stored entry uses 3 while that is off, no option is marked
     * selected.
     */
    private void displayProtocolOptions(final HttpResponse response, final int protocol)
    {
        response.println("<OPTION VALUE=\"2\""
            + selected(protocol == 2) + ">" + CollectorConnectDataItem.protocolToString(2)
            + "</OPTION>");
        if (ProxySnifferSettings.key.isSslEnabled())
        {
            response.println("<OPTION VALUE=\"3\""
                + selected(protocol == 3) + ">"
                + CollectorConnectDataItem.protocolToString(3) + "</OPTION>");
        }
    }

    /**
     * Escapes text for a double-quoted HTML attribute value. For example, a"b<c becomes
     * a&quot;b&lt;c. String.valueOf turns null into the four characters "null", so a null field is
     * shown as that text.
     */
    private static String attributeValue(final String value)
    {
        final String text = String.valueOf(value);
        // Sized to the input length as a starting capacity; escaped characters make the result
        // longer, and the builder grows as needed.
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                // The apostrophe is escaped too, so the result is also usable inside single-quoted
                // attributes.
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the attribute with a leading space so callers can append it directly after the
     * closing quote of VALUE.
     */
    private static String selected(final boolean flag)
    {
        if (flag)
        {
            return (" SELECTED");
        }
        return ("");
    }

    /**
     * Package-private and static so other weblets can share the same coloring. State 0 returns the
     * caller's default, 1 returns #C6FFC6, 2 returns #A3CAEB. Any other value, for example 5 or
     * -1, falls through to #EEA9A9, the same color execute uses for a collector it could not poll.
     */
    static String getCollectorStateBgColor(final int agentState, final String defaultColor)
    {
        switch (agentState)
        {
            case 0:
                return (defaultColor);
            case 1:
                return ("#C6FFC6");
            case 2:
                return ("#A3CAEB");

        }
        return ("#EEA9A9");
    }
}
