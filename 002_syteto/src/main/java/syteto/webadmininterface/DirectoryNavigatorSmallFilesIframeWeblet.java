/*
 * Reads its CGI parameters, lists the directory with an optional extension filter, and writes each
 * remaining file as a table row with a link and its modification time. The href comes from text
 * substitution in the decoded template, so the template decides where each link goes. Filtering by
 * file type happens row by row after the scan, and the count of written rows decides whether the
 * no-files row appears.
 */
package syteto.webadmininterface;

import syteto.appserver.DirectoryLookupItem;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.ZoneTime;

import java.io.File;
import java.util.Date;

/**
 * The files of a project directory in an iframe of the store/load/export popups: those of the
 * current project directory (or of "selectDir", Base64), with the extension "fileExtensionFilterB64"
 * or of the "fileTypeFilter" (1 = load test plug-in templates, 2 = compiled plug-ins). Each file links
 * to the href "selectUrlHrefActionB64", in which %FileNameB64% stands for the file's path and
 * %ShortFileNameB64% for its name, both Base64 encoded.
 */
public class DirectoryNavigatorSmallFilesIframeWeblet implements HttpdWebletInterface
{
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception
    {
        String dir;
        // Without selectDir the current project directory of the user's web context is listed.
        if (request.getParameter("selectDir") != null) dir = Base64Decoder.decodeForCGI(request.getParameter("selectDir"));
        else dir = WebUserContextFilter.getWebUserContext(request).getCurrentProjectDirectory();
        String extension = null;
        if (request.getParameter("fileExtensionFilterB64") != null) extension = Base64Decoder.decodeForCGI(request.getParameter("fileExtensionFilterB64"));
        // Values other than 1 and 2 filter nothing.
        int fileTypeFilter = request.getParameterAsInt("fileTypeFilter");
        // Without a template every link href stays empty.
        String hrefAction = "";
        if (request.getParameter("selectUrlHrefActionB64") != null) hrefAction = Base64Decoder.decodeForCGI(request.getParameter("selectUrlHrefActionB64"));

        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"2\"", request));

        File[] files = new File[0];
        // A missing or non-directory path leaves the list empty, so only the no-files row is
        // written.
        if (new File(dir).isDirectory())
        {
            DirectoryLookupItem item = new DirectoryLookupItem(dir, 0);
            // An empty extension is treated like no filter.
            if (extension != null && extension.length() > 0) item.addFileFilter(extension);
            item.addFileInfo();
            item.scan();
            files = item.getFileFiles();
            // Sorted by name so the rows come in a fixed order.
            DirectoryLookupItem.sortFileFilesByName(files);
        }

        response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0>");
        int count = 0;
        for (int i = 0; i < files.length; i++)
        {
            // Type 1 keeps files the template check accepts; type 2 keeps those for which
            // isLoadtestPlugin returns non-null.
            if (fileTypeFilter == 1 && !PopupDirectoryNavigatorMime.isLoadtestPluginTemplate(files[i])) continue;
            if (fileTypeFilter == 2 && PopupDirectoryNavigatorMime.isLoadtestPlugin(files[i]) == null) continue;
            // For example the template load?f=%FileNameB64% becomes load?f= followed by the file
            // path in CGI-safe Base64.
            String href = Lib.replaceTextPattern(hrefAction, "%FileNameB64%", Base64Encoder.encodeForCGI(files[i].getPath()), 0);
            href = Lib.replaceTextPattern(href, "%ShortFileNameB64%", Base64Encoder.encodeForCGI(files[i].getName()), 0);
            response.println("<TR>");
            // The href is escaped as an attribute and the file name as HTML text.
            response.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<A HREF=\"" + Lib.toHtmlAttribute(href) + "\">" + Lib.toHtmlText(files[i].getName()) + "</A>&nbsp;</TD>");
            response.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" + ZoneTime.dateToShortString(new Date(files[i].lastModified()), false) + "&nbsp;</TD>");
            response.println("</TR>");
            count++;
        }
        // count, not files.length, decides, because the type filter can drop every scanned file.
        if (count == 0) response.println("<TR><TD NOWRAP CLASS=\"smallFormText\">&nbsp;<I>no files</I>&nbsp;</TD></TR>");
        response.println("</TABLE>");

        response.println("</BODY>");
        response.println("</HTML>");
    }
}
