/*
 * Writes the HTML page of the MyTests directory tree for an iframe. When the request carries
 * selectDir, the decoded directory becomes the web user's current project directory before the
 * tree is drawn, so the tree shows the new selection. The Base64 select action is handed to the
 * tree as a hidden parameter, and it is decoded and written as a script only in a request that
 * made a selection, and only when it is a single parent-frame reload call.
 */
package syteto.webadmininterface;

import syteto.appserver.DirectoryLookupHtmlTree;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;

import java.io.IOException;

/**
 * The folder tree of MyTests in an iframe of the store/load/export popups. A click on a folder makes
 * it the current project directory of the web user and runs the reload of a frame of its parent
 * given Base64 encoded as "javascriptSelectActionB64" (the files iframe beside it). Any other script
 * given there is not run.
 */
public class DirectoryNavigatorSmallTreeIframeWeblet implements HttpdWebletInterface
{
    /**
     * Accepts one statement of the form parent.<frame>.location.reload(); with word characters as
     * the frame name, for example "parent.files.location.reload();".
     */
    private static final String RELOAD_PARENT_FRAME_SCRIPT = "parent\\.\\w+\\.location\\.reload\\(\\);";

    public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception
    {
        WebUserContext webUserContext = WebUserContextFilter.getWebUserContext(request);
        String javascriptSelectActionB64 = request.getParameter("javascriptSelectActionB64");

        boolean selected = false;
        if (request.getParameter("selectDir") != null)
        {
            // The directory arrives Base64 encoded for CGI use and is stored decoded.
            webUserContext.setCurrentProjectDirectory(Base64Decoder.decodeForCGI(request.getParameter("selectDir")));
            selected = true;
        }
        // Read after a possible update, so a directory selected in this request is the one shown
        // as selected.
        String dir = webUserContext.getCurrentProjectDirectory();

        // The header goes out first because the tree writes its HTML straight into the same
        // response.
        htmlHeader(request, response);

        DirectoryLookupHtmlTree tree = new DirectoryLookupHtmlTree(request, response, WebAdmin.getMyTestsPath(), PopupDirectoryNavigatorWeblet.TREE_BG_COLOR);
        tree.setSelectUrlAction(request.getRequest());
        tree.setSelectDir(dir);
        tree.setTrashDir(WebAdmin.getMyTestsTrashPath());
        if (javascriptSelectActionB64 != null) tree.addHiddenParam("javascriptSelectActionB64", javascriptSelectActionB64);
        tree.display();

        // Decoded only when this request selected a directory, so plain navigation inside the tree
        // does not reload the parent frame again.
        String javascriptSelectAction = (selected && javascriptSelectActionB64 != null) ? Base64Decoder.decodeForCGI(javascriptSelectActionB64) : null;
        // String.matches needs the whole text to match, so any script with more than the reload
        // call is dropped.
        if (javascriptSelectAction != null && javascriptSelectAction.matches(RELOAD_PARENT_FRAME_SCRIPT))
        {
            response.println("<script type=\"text/javascript\">");
            response.println("<!--");
            response.println(javascriptSelectAction);
            response.println("// -->");
            response.println("</script>");
        }

        // Closes the body that htmlHeader opened through SssiGetHtmlBody.
        response.println("</BODY>");
        response.println("</HTML>");
    }

    /**
     * Writes the head with an ISO-8859-1 content type, immediate expiry and the admin stylesheet,
     * then the body tag in the tree's background color with 2-pixel margins.
     */
    private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException
    {
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        response.println(SssiGetHtmlBody.htmlBody("BGCOLOR=\"" + PopupDirectoryNavigatorWeblet.TREE_BG_COLOR + "\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"2\"", request));
    }
}
