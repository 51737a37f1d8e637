/*
 * Serves the page that manages the exec agents load tests can run on. Each request may add,
 * update, delete or test one agent entry, then draws the agent table, a delete confirmation or an
 * edit form, and an iframe with the cluster configuration. The action parameter drives a chain of
 * steps in execute, and each step may rewrite action and itemId for the next one, so a saved or
 * tested item ends up shown in the edit form. Changes go through save, which hands the list to
 * WebAdmin and writes it to disk. Every page is wrapped by htmlHeader and htmlFooter, including
 * the early-returning delete confirmation.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentNetCmd;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;

import java.io.IOException;

/**
 * Exec Agent network configuration: adds, edits, deletes and tests (by asking for its version) the
 * exec agents the load tests can run on. The list is saved through WebAdmin and its file
 * (execAgent.dat); the cluster configuration is embedded, the data collector configuration linked.
 */
public class PopupDirectoryNavigatorExecAgentConfigWeblet implements HttpdWebletInterface
{
    /**
     * The action checks are separate ifs, not else-ifs, and their order matters. Add, update and
     * test turn into modify, delete turns into no action, and modify then loads the stored item
     * into the form variables. This lets one request save or test an item and then show it.
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception
    {
        String action = request.getParameterString("action");
        long itemId = -1;
        // itemId stays -1 when the parameter is absent. A value that is not a number makes
        // Long.valueOf throw NumberFormatException out of execute.
        if (request.getParameter("itemId") != null) itemId = Long.valueOf(request.getParameter("itemId")).longValue();

        String description = request.getParameterString("description").trim();
        String host = request.getParameterString("host").trim();
        int port = request.getParameterAsInt("port");
        // A port read as -1 becomes the default agent port, so a form left blank still passes the
        // port check. The protocol falls back to plain the same way.
        if (port == -1) port = ExecAgentConnectDataList.DEFAULT_AGENT_PORT;
        int protocol = request.getParameterAsInt("protocol");
        if (protocol == -1) protocol = ExecAgentConnectDataItem.PROTOCOL_PLAIN;
        String username = request.getParameterString("username").trim();
        String password = request.getParameterString("password").trim();
        String proxyHost = request.getParameterString("proxyHost").trim();
        int proxyPort = request.getParameterAsInt("proxyPort");
        String proxyAuthUsername = request.getParameterString("proxyAuthUsername").trim();
        String proxyAuthPassword = request.getParameterString("proxyAuthPassword").trim();

        ExecAgentConnectDataList list = WebAdmin.getExecAgentConnectDataList();
        String message = null;

        // On an invalid submission, for example port 70000 or an empty host, nothing is saved and
        // the message is set. action stays add or update, so no later step matches. The form then
        // shows the posted values again and, for an update, still carries itemId.
        if (action.equalsIgnoreCase("add") || action.equalsIgnoreCase("update"))
        {
            // only a description, a host and a port from 1 to 65535 make an item
            if (description.length() > 0 && host.length() > 0 && port > 0 && port < 65536)
            {
                ExecAgentConnectDataItem item = new ExecAgentConnectDataItem(description, host, port, protocol, username, password);
                // The proxy is attached only when the proxy host is set and its port is 1 to
                // 65535; otherwise the item has no proxy. Empty proxy credentials are passed as
                // null.
                if (proxyHost.length() > 0 && proxyPort > 0 && proxyPort < 65536)
                    item.setProxy(proxyHost, proxyPort, nullIfEmpty(proxyAuthUsername), nullIfEmpty(proxyAuthPassword));
                // An update whose itemId matches no stored item (prev is null) is saved as a new
                // item instead.
                ExecAgentConnectDataItem prev = list.getDataItem(itemId);
                if (action.equalsIgnoreCase("update") && prev != null)
                {
                    item.setId(itemId);
                    // Load factor and service provider ticket are not fields of this form, so they
                    // are copied from the stored item rather than taken from the request.
                    item.setLoadFactor(prev.getLoadFactor());
                    item.setServiceProviderTicket(prev.getServiceProviderTicket());
                    list.updateDataItem(item);
                }
                else
                    list.addDataItem(item);
                save(list);
                // Switching to modify with the saved item's id makes the modify step reload the
                // fields from the list and show the form in update mode.
                action = "modify";
                itemId = item.getId();
            }
            else message = "Error: description, host and a valid port are required";
        }
        // The confirmation form's Yes button posts this action. Afterwards action and itemId are
        // cleared, so the page shows an empty add form with no row selected.
        if (action.equalsIgnoreCase("delete"))
        {
            list.removeDataItem(itemId);
            save(list);
            action = "";
            itemId = -1;
        }
        if (action.equalsIgnoreCase("test"))
        {
            // An unknown itemId produces no message. action still becomes modify, whose lookup
            // then fails and clears action.
            ExecAgentConnectDataItem item = list.getDataItem(itemId);
            if (item != null)
            {
                try
                {
                    // Asking the agent for its version is the connection test. Any Exception it
                    // throws becomes an error message, so the page still renders.
                    String version = new ExecAgentNetCmd(item).getProxySnifferVersion();
                    message = "Exec Agent \"" + Lib.toHtmlText(item.getDescription()) + "\" is running, version " + Lib.toHtmlText(version);
                }
                catch (Exception e)
                {
                    message = "Error: Exec Agent \"" + Lib.toHtmlText(item.getDescription()) + "\" not reachable: " + Lib.toHtmlText(e.toString());
                }
            }
            action = "modify";
        }
        // Copies the stored item into the form variables and overrides anything posted. The proxy
        // port becomes -1 when there is no proxy, so its field renders empty. If the item is gone,
        // action is cleared and the add form appears.
        if (action.equalsIgnoreCase("modify"))
        {
            ExecAgentConnectDataItem item = list.getDataItem(itemId);
            if (item != null)
            {
                description = item.getDescription();
                host = item.getAgentHost();
                port = item.getAgentPort();
                protocol = item.getProtocol();
                username = item.getUsername();
                password = item.getPassword();
                proxyHost = item.hasProxy() ? item.getProxyHost() : "";
                proxyPort = item.hasProxy() ? item.getProxyPort() : -1;
                proxyAuthUsername = item.getProxyAuthUsername();
                proxyAuthPassword = item.getProxyAuthPassword();
            }
            else action = "";
        }

        htmlHeader(request, response);

        if (message != null)
        {
            // Messages starting with "Error" get a red background and all others green. The
            // message text is inserted as built, with its variable parts already passed through
            // Lib.toHtmlText.
            String color = message.startsWith("Error") ? "#EEA9A9" : "#C6FFC6";
            response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0><TR><TD NOWRAP BGCOLOR=\"" + color + "\">&nbsp;<B>" + message + "</B>&nbsp;</TD></TR></TABLE>");
            response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
        }

        // --- list of exec agents ---
        response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
        response.println("<TR BGCOLOR=\"#AAAAAA\">");
        response.println("<TD NOWRAP COLSPAN=3>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Exec Agent</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Host</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Port</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Protocol</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Proxy</B>&nbsp;</TD>");
        response.println("</TR>");
        ExecAgentConnectDataItem[] items = list.getDataItemList();
        for (int i = 0; i < items.length; i++)
        {
            // Each row links back to this page with its itemId and one of modify, startDelete or
            // test appended to base.
            String base = request.getRequest() + "?itemId=" + items[i].getId() + "&action=";
            response.println("<TR BGCOLOR=\"#DDDDDD\">");
            // The selected icon marks the row whose id equals itemId after the steps above, that
            // is, the item being edited or tested.
            response.println("<TD NOWRAP ALIGN=CENTER><A HREF=\"" + base + "modify\"><IMG SRC=\"/syteto/webadmininterface/htdocs/"
                + (itemId == items[i].getId() ? "smallDetailsSelected.gif" : "smallDetails.gif") + "\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Select\"></A></TD>");
            response.println("<TD NOWRAP ALIGN=CENTER><A HREF=\"" + base + "startDelete\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Delete\"></A></TD>");
            response.println("<TD NOWRAP ALIGN=CENTER>&nbsp;<A HREF=\"" + base + "test\">Test</A>&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(items[i].getDescription()) + "&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(items[i].getAgentHost()) + "&nbsp;</TD>");
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + items[i].getAgentPort() + "&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;" + ExecAgentConnectDataItem.protocolToString(items[i].getProtocol()) + "&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;" + (items[i].hasProxy() ? Lib.toHtmlText(items[i].getProxyHost()) + ":" + items[i].getProxyPort() : "-") + "&nbsp;</TD>");
            response.println("</TR>");
        }
        response.println("</TABLE>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");

        // startDelete only asks for confirmation: a POST form sends delete and a plain GET form
        // aborts. It returns early, so neither the edit form nor the cluster iframe is drawn. An
        // itemId that is not found falls through to the normal page.
        if (action.equalsIgnoreCase("startDelete") && list.getDataItem(itemId) != null)
        {
            response.println("<B>Delete Exec Agent \"" + Lib.toHtmlText(list.getDataItem(itemId).getDescription()) + "\" ?</B>&nbsp;&nbsp;");
            response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"delete\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"itemId\" VALUE=\"" + itemId + "\">");
            response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Yes\"></FORM>&nbsp;&nbsp;");
            // The abort form has no named inputs, so its GET carries no action and the page
            // returns to its default add state.
            response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"GET\"><INPUT TYPE=\"SUBMIT\" VALUE=\"No / Abort\"></FORM>");
            htmlFooter(response);
            return;
        }

        // --- add / update form ---
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD VALIGN=TOP>");
        response.println("<TABLE BORDER=1 CELLPADDING=5 CELLSPACING=0><TR><TD>");
        response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
        response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
        response.println("<TR><TD NOWRAP COLSPAN=4 BGCOLOR=\"#AAAAAA\">&nbsp;<B>Exec Agent Network Configuration</B>&nbsp;</TD></TR>");
        response.println("<TR><TD NOWRAP>&nbsp;Description&nbsp;</TD><TD NOWRAP COLSPAN=3>&nbsp;<INPUT TYPE=TEXT SIZE=40 MAXLENGTH=60 NAME=\"description\" VALUE=\"" + Lib.toHtmlText(description) + "\">&nbsp;</TD></TR>");
        response.println("<TR><TD NOWRAP>&nbsp;Host&nbsp;</TD><TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=32 MAXLENGTH=64 NAME=\"host\" VALUE=\"" + Lib.toHtmlText(host) + "\">&nbsp;</TD>");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;Port&nbsp;</TD><TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=5 MAXLENGTH=5 NAME=\"port\" VALUE=\"" + port + "\">&nbsp;</TD></TR>");
        response.println("<TR><TD NOWRAP>&nbsp;Protocol&nbsp;</TD><TD NOWRAP COLSPAN=3>&nbsp;<SELECT NAME=\"protocol\" SIZE=\"1\">");
        Key key = ProxySnifferSettings.key;
        // Offers each protocol value from plain up to HTTPS. HTTPS is listed only when
        // ProxySnifferSettings.key is non-null and isSslEnabled returns true.
        for (int p = ExecAgentConnectDataItem.PROTOCOL_PLAIN; p <= ExecAgentConnectDataItem.PROTOCOL_HTTPS; p++)
        {
            if (p == ExecAgentConnectDataItem.PROTOCOL_HTTPS && !(key != null && key.isSslEnabled())) continue;
            response.println("<OPTION VALUE=\"" + p + "\"" + (p == protocol ? " SELECTED" : "") + ">" + ExecAgentConnectDataItem.protocolToString(p) + "</OPTION>");
        }
        response.println("</SELECT>&nbsp;</TD></TR>");
        response.println("<TR><TD NOWRAP>&nbsp;Username &sup1;&nbsp;</TD><TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=16 MAXLENGTH=32 NAME=\"username\" VALUE=\"" + Lib.toHtmlText(username) + "\">&nbsp;</TD>");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;Password &sup1;&nbsp;</TD><TD NOWRAP>&nbsp;<INPUT TYPE=PASSWORD SIZE=16 MAXLENGTH=32 NAME=\"password\" VALUE=\"" + Lib.toHtmlText(password) + "\">&nbsp;</TD></TR>");
        response.println("<TR><TD NOWRAP COLSPAN=4 BGCOLOR=\"#AAAAAA\">&nbsp;<B>Through HTTP(S) Proxy &sup1;</B>&nbsp;</TD></TR>");
        response.println("<TR><TD NOWRAP>&nbsp;Proxy Host&nbsp;</TD><TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=32 MAXLENGTH=64 NAME=\"proxyHost\" VALUE=\"" + Lib.toHtmlText(proxyHost) + "\">&nbsp;</TD>");
        // A proxy port of 0 or below, such as the -1 set by the modify step when there is no
        // proxy, shows as an empty field.
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;Proxy Port&nbsp;</TD><TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=5 MAXLENGTH=5 NAME=\"proxyPort\" VALUE=\"" + (proxyPort > 0 ? "" + proxyPort : "") + "\">&nbsp;</TD></TR>");
        response.println("<TR><TD NOWRAP>&nbsp;Proxy Username&nbsp;</TD><TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=16 MAXLENGTH=32 NAME=\"proxyAuthUsername\" VALUE=\"" + Lib.toHtmlText(proxyAuthUsername) + "\">&nbsp;</TD>");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;Proxy Password&nbsp;</TD><TD NOWRAP>&nbsp;<INPUT TYPE=PASSWORD SIZE=16 MAXLENGTH=32 NAME=\"proxyAuthPassword\" VALUE=\"" + Lib.toHtmlText(proxyAuthPassword) + "\">&nbsp;</TD></TR>");
        // The update form appears after modify and after a failed update. It keeps itemId so the
        // next submit updates the same item; every other state shows the add form.
        if (action.equalsIgnoreCase("modify") || action.equalsIgnoreCase("update"))
        {
            response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"update\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"itemId\" VALUE=\"" + itemId + "\">");
            response.println("<TR><TD NOWRAP COLSPAN=4><INPUT TYPE=SUBMIT VALUE=\"Update Exec Agent\">&nbsp;&nbsp;<A HREF=\"" + request.getRequest() + "\">new Exec Agent</A></TD></TR>");
        }
        else
        {
            response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"add\">");
            response.println("<TR><TD NOWRAP COLSPAN=4><INPUT TYPE=SUBMIT VALUE=\"Add New Exec Agent\"></TD></TR>");
        }
        response.println("</TABLE>");
        response.println("</FORM>");
        response.println("</TD></TR></TABLE>");
        response.println("<SPAN CLASS=\"smallFormText\">&nbsp;<BR>&sup1; = optional</SPAN><BR>");
        response.println("</TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");

        // --- clusters of exec agents ---
        response.println("<TD VALIGN=TOP>");
        // The cluster configuration is served by its own weblet and embedded here in an iframe.
        response.println("<IFRAME SRC=\"/syteto/webadmininterface/ExecAgentClusterConfigIframeWeblet\" WIDTH=\"560\" HEIGHT=\"420\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"ExecAgentClusterConfigIframe\"></IFRAME>");
        response.println("</TD></TR></TABLE>");

        htmlFooter(response);
    }

    /**
     * Hands the changed list to WebAdmin first, then writes it to disk. If writeToDisk throws
     * IOException, WebAdmin already holds the change, and execute ends with the exception before
     * any HTML is written.
     */
    private static void save(ExecAgentConnectDataList list) throws IOException
    {
        WebAdmin.setExecAgentConnectDataList(list);
        list.writeToDisk();
    }

    /**
     * Turns an empty string into null for the optional proxy credentials; any other string is
     * returned as is.
     */
    private static String nullIfEmpty(String s)
    {
        return s.length() == 0 ? null : s;
    }

    /**
     * Writes the page head and a title bar with help, data collector configuration, refresh and
     * close icons. The scripts focus this popup when loaded, and Close brings the opening window
     * forward before closing this one.
     */
    private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException
    {
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: Exec Agent Configuration</TITLE>");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        response.println("window.focus();");
        response.println("function PopupWindowAboutProxySniffer() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupHelp() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpExecAgentConfig.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");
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
        response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Exec Agent Configuration</SPAN></TD>");
        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=28 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"/syteto/webadmininterface/PopupDirectoryNavigatorDataCollectorConfigWeblet\"><IMG SRC=\"/syteto/webadmininterface/htdocs/MeasuringAgentSmall.gif\" TITLE=\"Data Collector Configuration\" WIDTH=20 HEIGHT=20 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
        // Refresh links to request.getRequest() without appending action or itemId.
        response.println("<TD ALIGN=CENTER><A HREF=\"" + request.getRequest() + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD><TD></TD>");
        response.println("<TD ALIGN=CENTER WIDTH=60><SPAN CLASS=\"icontext\">Collectors</SPAN></TD><TD></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD><TD></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD><TD></TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</TD>");
        response.println("</TR></TABLE>");
        response.println("<HR SIZE=1>");
    }

    private void htmlFooter(HttpResponse response)
    {
        response.println("</BODY>");
        response.println("</HTML>");
    }
}
