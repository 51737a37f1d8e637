/*
 * Renders an HTML page that previews how a text-file variable source would be read, looking up its
 * definition through a new admin connection by a Base64-encoded key from the request. The file
 * name is resolved in the user's current Project Navigator directory, or in TOP_DIR when there is
 * none. It is opened with a cyclic or a random line reader, as the definition says. Up to 20 lines
 * of 20 columns each are shown under a header that names the input-file extractor mapped to each
 * column. Names containing a separator are rejected with an error block. Each return path in
 * execute writes htmlHeader first and htmlFooter last, so the page body is always closed on a
 * normal exit.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.proxysniffer.ProxySnifferVarExtractorInputFile;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceTextfile;
import syteto.utils.AbstractInputFileReader;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;
import syteto.utils.VarInputFileReader;
import syteto.utils.VarRandomInputFileReader;

import java.io.File;
import java.io.IOException;

/**
 *  <b>Var Handler - Test Input File</b> Weblet.
 */
public class DataRecordVarHandlerTestInputFileWeblet
    implements HttpdWebletInterface {


    // Top Directory for recorded Data Records and project files.
    private static final String TOP_DIR = WebAdmin.getMyTestsPath();


    /**
     *  Called to gain control for this Weblet.
     *
     * @param  request           Request Parameters
     * @param  response          Response Writer
     * @param  properties        Servlet-properties
     * @exception  Exception     Any exceptions that occur
     */
    public void execute (HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {

        // Each request opens its own admin command object, and both the var handler and the var
        // source handler are fetched from it.
        ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd (WebAdmin.adminHost, WebAdmin.adminPort);
        ProxySnifferVarHandler varHandler = proxyAdminNetCmd.getVarHandler();
        ProxySnifferVarSourceHandler varSourceHandler = proxyAdminNetCmd.getVarSourceHandler();
        ProxySnifferVarSourceTextfile textfile = null;
        // Without this parameter textfile stays null, and the page shows the "not longer valid"
        // error.
        String uniqueKeyB64 = request.getParameter("uniqueKeyB64");
        if (uniqueKeyB64 != null) {
            // The cast requires that the decoded key names a text-file var source.
            textfile = (ProxySnifferVarSourceTextfile) varSourceHandler.getVarSource (new Base64Decoder(uniqueKeyB64, true).processString());
        }

        // The header is written before any validation, so every error message appears inside the
        // normal page layout. The raw key is passed on so the Refresh link repeats it.
        htmlHeader(request, response, uniqueKeyB64);
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");

        // Will be null if the var extractor input file definition does not longer exist
        if (textfile == null) {
            response.println("<FONT COLOR=RED><B>Error: input file definition not longer valid.</B></FONT>");
            htmlFooter(response);
            return;
        }

        // This is the bare name from the source definition, and it is the value checked for
        // separators below.
        String inputFileNameParameter = textfile.getFilename();

        // Check if inputFileNameParameter contains a directory path and that was undesired
        boolean containsPath = ((inputFileNameParameter.indexOf(File.pathSeparator) != -1) || (inputFileNameParameter.indexOf(File.separator) != -1));
        // File.pathSeparator is the path-list separator and File.separator the directory
        // separator, and either one counts as a path. For example, "users.txt" is accepted, while
        // "data" + File.separator + "users.txt" falls through to the absolute-path error at the
        // end of execute.
        if (!containsPath) {

            // The file is a Proxy Sniffer project file which must be located inside WebAdmin's Project Navigator directory
            String projectNavigatorDirectory = WebUserContextFilter.getWebUserContext(request).getCurrentProjectDirectory();
            // With no project directory in the web user context, the file is looked up in the
            // tests path held in TOP_DIR.
            if (projectNavigatorDirectory == null) {
                projectNavigatorDirectory = TOP_DIR;
            }
            String inputFileName = projectNavigatorDirectory + File.separator + inputFileNameParameter;

            File fileObj = new File(inputFileName);
            // canRead is false for a missing file as well as an unreadable one. Both cases show
            // the Project Navigator hint block, then close the page and return.
            if (!fileObj.canRead()) {
                response.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=3>");
                response.println("<TR BGCOLOR=\"#CCCCCC\">");
                response.println("<TD NOWRAP ALIGN=CENTER>");
                response.println("<A HREF=\"javascript:PopupWindowDirectoryNavigator('')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Navigate.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Project Navigator\"></A>");
                response.println("<SPAN CLASS=\"icontext\"><BR>Project<BR>Navigator</SPAN>");
                response.println("</TD>");
                response.println("<TD NOWRAP>");
                response.println("&nbsp;&nbsp;<B>Current Project Navigator Directory</B>: " + WebUserContextFilter.getWebUserContext(request).getCurrentProjectDirectoryShortPath() + "<BR>&nbsp;&nbsp;<FONT COLOR=RED><B>Error: unable to open file " + inputFileName + " in current Project Navigator directory</B></FONT><BR>");
                response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD NOWRAP>&nbsp;&nbsp;You may use a text editor or the Project Navigator to create a new input file: </TD><TD NOWRAP><A HREF=\"javascript:PopupWindowDirectoryNavigator('')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/fileNew.gif\" WIDTH=20 HEIGT=20 BORDER=0 ALT=\"\"></A></TD></TR></TABLE>");
                response.println("</TD>");
                response.println("</TR>");
                response.println("</TABLE><P>&nbsp;<BR>");
                htmlFooter(response);
                return;
            }

            // The reader type follows the line order, with 1 meaning cyclic and 2 meaning random.
            // Both readers get the same comment tag, delimiter, EOF action and trim setting from
            // the definition.
            AbstractInputFileReader inputFileReader = null;
            // line order 1: cyclically, 2: randomly
            if (textfile.getLineOrder() == ProxySnifferVarSourceTextfile.LINE_ORDER_CYCLIC) {
                VarInputFileReader varInputFileReader = new VarInputFileReader(inputFileName, textfile.getCommentTag(), textfile.getVarDelimiter(), textfile.getEofAction());
                varInputFileReader.setTrimValues(textfile.trimExtractedVars());
                inputFileReader = varInputFileReader;
            }
            if (textfile.getLineOrder() == ProxySnifferVarSourceTextfile.LINE_ORDER_RANDOM) {
                VarRandomInputFileReader varRandomInputFileReader = new VarRandomInputFileReader(inputFileName, textfile.getCommentTag(), textfile.getVarDelimiter(), textfile.getEofAction());
                varRandomInputFileReader.setTrimValues(textfile.trimExtractedVars());
                inputFileReader = varRandomInputFileReader;
            }
            // This selects the variables and extractors bound to this source's unique key. The
            // extractors returned next are used only to label the column headers.
            varHandler.selectVarsAndExtractors (textfile.getUniqueKey());
            ProxySnifferVarExtractorDataInstance[] varExtractorsArray = varHandler.getSelectedVarExtractors();

            // eof starts true, so an IOException on the first read is treated like an empty file
            // rather than aborting the page.
            boolean eof = true;
            try {
                eof = !inputFileReader.getNextLine();
            } catch (IOException e) {
            }
            if (eof) {
                response.println("<B><FONT COLOR=\"RED\">No valid lines in input file - file empty ?</FONT></B>");
                htmlFooter(response);
                return;
            }

            // lineNr is pre-incremented in the loop condition, which caps the output at 20 rows.
            // Rows 1 to 20 are printed, and on the next check ++lineNr gives 21, which ends the
            // loop.
            int lineNr = 0;
            response.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0>");
            // COLSPAN=20 spans the 20 value columns printed below.
            response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD COLSPAN=20 NOWRAP><B>Input File: " + textfile.getFilename() + "</B>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Project Navigator Path = " + inputFileName + "</TD></TR>");
            // the variable table headers ...
            response.print("<TR BGCOLOR=\"#CCCCCC\">");
            // Columns are numbered from 1 to 20. For each column, every selected extractor is
            // scanned, and only extractors of the input-file type whose line column equals c label
            // it. Each match prints its own cell, so two extractors bound to one column yield two
            // header cells.
            for (int c = 1; c <= 20; c++) {
                boolean hit = false;
                for (int x = 0; x < varExtractorsArray.length; x++) {
                    // extractor type 30: variable from input file
                    if (varExtractorsArray[x].getExtractorType() == ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_INPUT_FILE) {
                        ProxySnifferVarExtractorInputFile textfileExtractor = (ProxySnifferVarExtractorInputFile) varExtractorsArray[x];
                        if (textfileExtractor.getLineColumn() == c) {
                            hit = true;
                            response.print("<TD NOWRAP>" + c + ": <B>" + Lib.toHtmlText(textfileExtractor.getVarName()) + "</B></TD>");
                        }
                    }
                }
                // A column with no matching extractor is labelled with its number and "---".
                if (!hit) {
                    response.print("<TD NOWRAP>" + c + ": ---</TD>");
                }
            }
            response.println("</TR>");

            // the input lines ...
            while ((!eof)  &&  (++lineNr <= 20)) {
                // Each row prints all 20 columns of the current line, whatever the number of
                // delimited values the line holds.
                response.print("<TR BGCOLOR=\"#EEEEEE\">");
                for (int c = 1; c <= 20; c++) {
                    response.print("<TD NOWRAP>");
                    String lineVar = null;
                    try {
                        // A RuntimeException from getLineVar is swallowed, so a column missing
                        // from this line shows as [null] instead of aborting the page.
                        lineVar = inputFileReader.getLineVar(c);
                    } catch (RuntimeException e) {
                    }
                    if (lineVar != null) {
                        // The value is HTML-escaped and wrapped in blue quotes, which makes
                        // leading and trailing whitespace visible.
                        response.println("<FONT COLOR=\"BLUE\">'</FONT>" + Lib.toHtmlText(lineVar) + "<FONT COLOR=\"BLUE\">'</FONT>");
                    }
                    else {
                        response.println("[null]");
                    }
                    response.print("</TD>");
                }
                response.println("</TR>");

                // file scope 3: global
                if (textfile.getFileScope() == ProxySnifferVarSourceTextfile.FILE_SCOPE_GLOBAL) {
                    // For a global file scope only the first line is shown, and the loop exits
                    // before reading ahead.
                    break;    // only one input line supported for global input files
                }
                // Unlike the first read, an IOException here is not caught and propagates out of
                // execute.
                eof = !inputFileReader.getNextLine();
            }

            response.println("</TABLE>");
            response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
            // The status line depends on how the loop ended. Suppose the file has 5 lines: after
            // row 5, getNextLine returns false, eof is true, and "[EOF]" is printed. Suppose it
            // has 25 lines: after row 20 the 21st line is read, lineNr then reaches 21 with eof
            // still false, and "[first 20 input lines tested]" is printed.
            if (textfile.getFileScope() == ProxySnifferVarSourceTextfile.FILE_SCOPE_GLOBAL) {
                response.println("[only one input line supported for global input files]<BR>");
            }
            else {
                if (eof) {
                    response.print("[EOF]&nbsp;&nbsp;&nbsp;");
                }
                else {
                    response.print("[first 20 input lines tested]&nbsp;&nbsp;&nbsp;");
                }
                response.print("line order = " + textfile.getLineOrderText() + "&nbsp;&nbsp;&nbsp;");
                response.print("trim values = " + textfile.trimExtractedVars() + "&nbsp;&nbsp;&nbsp;");
                response.print("EOF action = " + textfile.getEofActionText());
                response.println("<BR>");
            }
            htmlFooter(response);
            return;
        }

        // containsPath == true  ==>  absolute file paths for input files are not supported
        response.println("<FONT COLOR=RED><B>Error: absolute file paths for input files are not supported:</B></FONT> <B>" + inputFileNameParameter + "</B><P>");
        response.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=3>");
        response.println("<TR BGCOLOR=\"#CCCCCC\">");
        response.println("<TD NOWRAP ALIGN=CENTER>");
        response.println("<A HREF=\"javascript:PopupWindowDirectoryNavigator('')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Navigate.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Project Navigator\"></A>");
        response.println("<SPAN CLASS=\"icontext\"><BR>Project<BR>Navigator</SPAN>");
        response.println("</TD>");
        response.println("<TD NOWRAP>");
        // Unlike the unreadable-file block, this block shows the full project directory rather
        // than its short path, and it may be null here when no project directory is set.
        response.println("&nbsp;&nbsp;<B>Current Project Navigator Directory</B>: " + WebUserContextFilter.getWebUserContext(request).getCurrentProjectDirectory() + "<BR>&nbsp;&nbsp;<FONT COLOR=RED><B>Error: absolute file paths for input files are not supported</B></FONT><BR>");
        response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD NOWRAP>&nbsp;&nbsp;You may copy an existing file to the current Project Navigator directory or you may create a new file inside Project Navigator by using this icon:&nbsp;</TD><TD NOWRAP><A HREF=\"javascript:PopupWindowDirectoryNavigator('')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/fileNew.gif\" WIDTH=20 HEIGT=20 BORDER=0 ALT=\"\"></A></TD></TR></TABLE>");
        response.println("</TD>");
        response.println("</TR>");
        response.println("</TABLE><P>&nbsp;<BR>");
        htmlFooter(response);
    }

    /**
     * Writes the HTML head, the body tag from SssiGetHtmlBody, the popup JavaScript helpers and
     * the toolbar with Help, Project Navigator, Refresh and Close. The error blocks in execute
     * call PopupWindowDirectoryNavigator, so that script function must stay here. The Refresh link
     * repeats uniqueKeyB64 as a query parameter so the same source is tested again.
     */
    private void htmlHeader(HttpRequest request, HttpResponse response, String uniqueKeyB64) throws IOException {
        String paramsForRefresh = "";
        if (uniqueKeyB64 != null) {
            paramsForRefresh = "?uniqueKeyB64=" + uniqueKeyB64;
        }
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: Var Handler - Test Input File</TITLE>");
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
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpVarHandlerTestInputFile.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupNotImplemented() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        response.println("}");
        response.println("");
        response.println("function PopupWindowClose() {");
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;");
        response.println("}");
        response.println("function PopupWindowDirectoryNavigator(params) {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\" + params, \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("// -->");
        response.println("</script>");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Var Handler - Test Input File</SPAN></TD>");
        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowDirectoryNavigator('')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Navigate.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Project Navigator\"></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
        // The request value and the refresh parameters are joined first and then escaped as a
        // whole, so quotes or ampersands cannot end the HREF attribute early.
        response.println("<TD ALIGN=CENTER><A HREF=\"" + toHtmlAttributeValue(request.getRequest() + paramsForRefresh) + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help<BR>&nbsp;</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Project<BR>Navigator</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh<BR>&nbsp;</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close<BR>&nbsp;</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</TD>");
        response.println("</TR></TABLE>");
        response.println("<HR SIZE=1>");
    }

    /**
     * Closes the BODY and HTML elements opened by htmlHeader. Every return path in execute calls
     * it.
     */
    private void htmlFooter(HttpResponse response) {
        response.println("</BODY>");
        response.println("</HTML>");
    }

    /**
     * Replaces &, ", ', < and > with entities and copies every other character unchanged. For
     * example, a"b&c becomes a&quot;b&amp;c. The value must not be null, because value.length() is
     * called at once.
     */
    private static String toHtmlAttributeValue(String value) {
        // The initial capacity equals the input length, and the builder grows when an entity
        // replaces a character.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
