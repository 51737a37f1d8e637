/*
 * Serves one popup page for creating and editing text files, with execute dispatching on the
 * action parameter through a chain of tests that can rewrite the action before the next test runs.
 * A failed saveNewFile falls back to the newFile form with an error message, a successful one
 * becomes saveFile, and saveFile writes the content and becomes editFile, so one request can pass
 * through several branches and still end in exactly one rendered page. Names and paths are checked
 * by isValidFileName and isInsideMyTests, and readFile and writeFile use ISO-8859-1, the charset
 * htmlHeader declares. When editFile renders after a save, htmlHeader gets a highlight path and
 * the message so the opener window reloads.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text file editor of the project navigator: "action=newFile&selectDirB64" asks for the name and
 * text of a new file in that directory, "action=editFile&filePathB64" shows a file in a textarea.
 * Saving (saveNewFile / saveFile) writes the file, reloads the navigator with the file highlighted
 * and shows the file again. Only files inside MyTests are read and written.
 */
public class PopupDirectoryNavigatorTextFileWeblet implements HttpdWebletInterface
{
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception
    {
        String action = request.getParameterString("action");
        String selectDirB64 = request.getParameterString("selectDirB64");
        String filePath = null;
        // filePathB64 is decoded only when present, so filePath stays null for newFile and
        // saveNewFile requests until saveNewFile builds it; the saveFile and editFile branches
        // reject a null path.
        if (request.getParameter("filePathB64") != null) filePath = Base64Decoder.decodeForCGI(request.getParameter("filePathB64"));
        String message = null;
        String content = request.getParameterString("content");

        // The branches below are separate if tests rather than else-if, because saveNewFile and
        // saveFile each rewrite action to hand the request to a later branch.
        if (action.equalsIgnoreCase("saveNewFile"))
        {
            String dir = Base64Decoder.decodeForCGI(selectDirB64);
            String fileName = request.getParameterString("fileName").trim();
            // The checks run in order (name syntax, then location, then existence) and the first
            // failure sets the message; e.g. fileName "a/b.txt" fails the name test before any
            // directory is looked at.
            if (!isValidFileName(fileName)) message = "Error: invalid file name";
            else if (!isInsideMyTests(new File(dir, fileName))) message = "Error: invalid directory";
            else if (new File(dir, fileName).exists()) message = "Error: file " + fileName + " already exists";
            else
            {
                // On success the new path becomes filePath and the request continues as saveFile,
                // which does the actual write.
                filePath = new File(dir, fileName).getPath();
                action = "saveFile";
            }
            // Any error re-shows the new-file form, which refills the typed name and the submitted
            // content from the request, so the user's text is kept.
            if (message != null) action = "newFile";
        }
        if (action.equalsIgnoreCase("saveFile"))
        {
            // The location is checked again here because a saveFile request can also arrive
            // directly with its own filePathB64, not only from saveNewFile.
            if (filePath == null || !isInsideMyTests(new File(filePath)))
            {
                error(request, response, "Error: invalid file path");
                return;
            }
            // FileOutputStream replaces any earlier content of the file; the message set next is
            // what makes editFile below trigger the highlight in the opener.
            writeFile(new File(filePath), content);
            message = "File " + new File(filePath).getName() + " saved";
            action = "editFile";
        }

        if (action.equalsIgnoreCase("newFile"))
        {
            // selectDirB64 is decoded here only for display; the encoded value goes back unchanged
            // in a hidden field so saveNewFile receives the same directory.
            String dir = Base64Decoder.decodeForCGI(selectDirB64);
            htmlHeader(request, response, "New Text File", null, null);
            printMessage(response, message);
            response.println("<FORM NAME=\"textFileForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"saveNewFile\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"selectDirB64\" VALUE=\"" + Lib.toHtmlText(selectDirB64) + "\">");
            response.println("<B>" + Lib.toHtmlText(dir + File.separator) + "</B><INPUT TYPE=TEXT NAME=\"fileName\" SIZE=40 MAXLENGTH=120 VALUE=\"" + Lib.toHtmlText(request.getParameterString("fileName")) + "\"><BR>");
            printEditor(response, content);
            response.println("</FORM>");
            response.println("<script type=\"text/javascript\">document.textFileForm.fileName.focus();</script>");
            htmlFooter(response);
            return;
        }

        if (action.equalsIgnoreCase("editFile"))
        {
            // Besides lying inside MyTests the path must name an existing regular file, so a
            // directory or a deleted file gives the error page instead of a read failure.
            if (filePath == null || !isInsideMyTests(new File(filePath)) || !new File(filePath).isFile())
            {
                error(request, response, "Error: invalid file path");
                return;
            }
            File file = new File(filePath);
            String highlight = null;
            // A message is only set after a save within this request, so the navigator reload
            // happens only then, not when a file is merely opened.
            if (message != null) highlight = Base64Encoder.encodeForCGI(file.getPath());
            htmlHeader(request, response, file.getName(), highlight, message);
            printMessage(response, message);
            response.println("<FORM NAME=\"textFileForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"saveFile\">");
            // The form posts the encoded path back as saveFile, so each Save writes to the same
            // file and returns to this view.
            response.println("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + Lib.toHtmlText(Base64Encoder.encodeForCGI(file.getPath())) + "\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"selectDirB64\" VALUE=\"" + Lib.toHtmlText(selectDirB64) + "\">");
            response.println("<B>" + Lib.toHtmlText(file.getPath()) + "</B><BR>");
            // The textarea shows the file as read from disk after any write above, not the
            // submitted content.
            printEditor(response, readFile(file));
            response.println("</FORM>");
            htmlFooter(response);
            return;
        }

        // Reached only when action matched none of newFile, saveNewFile, saveFile and editFile.
        error(request, response, "Error: unknown action");
    }

    private void printEditor(HttpResponse response, String content)
    {
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
        // WRAP=OFF keeps long lines of the file as single lines, so the browser submits them
        // without added breaks.
        response.println("<TEXTAREA NAME=\"content\" ROWS=34 COLS=112 WRAP=OFF STYLE=\"font-family:monospace\">" + Lib.toHtmlText(content, true) + "</TEXTAREA><BR>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
        response.println("<INPUT TYPE=SUBMIT VALUE=\"Save\">");
    }

    private void printMessage(HttpResponse response, String message)
    {
        if (message == null) return;
        // Messages beginning with "Error" get a red background and all others green; the error
        // texts built in execute use that prefix.
        String color = message.startsWith("Error") ? "#EEA9A9" : "#C6FFC6";
        response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0><TR><TD NOWRAP BGCOLOR=\"" + color + "\">&nbsp;<B>" + Lib.toHtmlText(message) + "</B>&nbsp;</TD></TR></TABLE>");
    }

    private void error(HttpRequest request, HttpResponse response, String message) throws IOException
    {
        htmlHeader(request, response, "Text File", null, null);
        printMessage(response, message);
        htmlFooter(response);
    }

    /** a plain file name, without path */
    static boolean isValidFileName(String name)
    {
        // Empty names and the entries . and .. are rejected because they name the directory itself
        // or its parent rather than a new file.
        if (name.length() == 0 || name.equals(".") || name.equals("..")) return false;
        for (int i = 0; i < name.length(); i++)
        {
            // Both kinds of path separator, the colon, wildcard and quote characters and every
            // control character below space are refused, so the name cannot point into another
            // directory; e.g. "..\x" fails at the backslash.
            if ("/\\:*?\"<>|".indexOf(name.charAt(i)) != -1 || name.charAt(i) < ' ') return false;
        }
        return true;
    }

    static boolean isInsideMyTests(File f) throws IOException
    {
        // Both sides are made canonical so that ".." segments and symbolic links are resolved
        // before the comparison.
        File top = new File(WebAdmin.getMyTestsPath()).getCanonicalFile();
        // The walk starts at the parent, so MyTests itself never counts as inside; for
        // MyTests/a/b.txt the first parent is MyTests/a and the second, MyTests, matches.
        for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile())
        {
            if (p.equals(top)) return true;
        }
        return false;
    }

    private static String readFile(File file) throws IOException
    {
        // The buffer is sized from the file length; the loop below keeps reading because one read
        // call may return fewer bytes than asked.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try
        {
            int offset = 0;
            int n;
            while (offset < data.length && (n = in.read(data, offset, data.length - offset)) != -1) offset += n;
        }
        finally
        {
            in.close();
        }
        // ISO-8859-1 maps each byte to one character, so the bytes come back unchanged when
        // writeFile encodes the text the same way, apart from line endings.
        return new String(data, "ISO-8859-1");
    }

    /** writes the text with the platform's line separator (a browser sends CR LF) */
    private static void writeFile(File file, String content) throws IOException
    {
        // CR LF is first collapsed to LF so the second replacement does not leave a doubled CR;
        // with a CR LF separator, "a\r\nb" becomes "a\nb" and then "a\r\nb" again.
        String text = Lib.replaceTextPattern(content, "\r\n", "\n", 0);
        text = Lib.replaceTextPattern(text, "\n", System.getProperty("line.separator"), 0);
        OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(text.getBytes("ISO-8859-1"));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * highlightFileB64 and message are only used when a highlight is given, and are then passed to
     * the opener's ReloadWithHighlight function.
     */
    private void htmlHeader(HttpRequest request, HttpResponse response, String title, String highlightFileB64, String message) throws IOException
    {
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: " + Lib.toHtmlText(title) + "</TITLE>");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        response.println("window.focus();");
        if (highlightFileB64 != null)
        {
            // the project navigator shows the saved file highlighted
            response.println("if (window.opener && !window.opener.closed && window.opener.ReloadWithHighlight) window.opener.ReloadWithHighlight('"
                + highlightFileB64 + "', '" + Base64Encoder.encodeForCGI(message) + "');");
        }
        // PopupWindowClose gives focus back to the opener before closing and is the target of the
        // close icon in the title bar.
        response.println("function PopupWindowClose() {");
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;");
        response.println("}");
        response.println("// -->");
        response.println("</script>");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR>");
        response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - " + Lib.toHtmlText(title) + "</SPAN></TD>");
        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A>&nbsp;</TD>");
        response.println("</TR></TABLE>");
        response.println("<HR SIZE=1>");
    }

    private void htmlFooter(HttpResponse response)
    {
        response.println("</BODY>");
        response.println("</HTML>");
    }
}
