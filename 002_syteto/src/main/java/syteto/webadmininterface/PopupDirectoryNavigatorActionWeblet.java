/*
 * Serves the popup pages of a file navigator by dispatching on the "action" request parameter. It
 * renders forms for renaming or creating directories, uploading files and renaming files; it
 * streams files for download or inline display, shows per-type file details with dump-metadata
 * editing and zip extraction, and replaces a product jar in three steps. Directory and file paths
 * travel Base64-encoded in request parameters: execute decodes selectDir, falls back to the tests
 * root, and re-encodes it into the forms and links it emits so the next request sees the same
 * directory. Branches that read or write a file call isInsideTopDir first. The last jar step
 * starts this object on a new thread whose run method asks the admin daemon to shut down and then
 * exits the JVM.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataDump;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.ZoneTime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Popup pages of the project navigator: rename, create, upload, download, display and inspect files and directories,
 * and load another product version.
 */
public class PopupDirectoryNavigatorActionWeblet extends Thread
                                                 implements HttpdWebletInterface
{
    /**
     * Resolved once when the class is initialised; isInsideTopDir canonicalises it on each call
     * and uses it as the root that every checked path must lie under.
     */
    private static final String TOP_DIR = WebAdmin.getMyTestsPath();
    
    /**
     * The platform separator as a String, so it can be concatenated into display paths and used as
     * the prefix boundary in isInsideTopDir.
     */
    private static final String fileSeparator = File.separatorChar + "";
    
    /**
     * Default row background of the zip entry table; the selected entry's row overrides it with a
     * highlight colour.
     */
    public static final String FILE_BG_COLOR         = "#EEEEEE";

    /**
     * Each action block is an independent if, compared case-insensitively, so an action name
     * matching none of them produces an empty response. Blocks that read files throw
     * FileNotFoundException out of this method when the decoded path is outside the root.
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception 
    {
        String action      = request.getParameterString("action");
        String selectDir   = request.getParameter      ("selectDir");  
        if (selectDir != null)
        {
            // The selection arrives Base64-encoded; a decoded path that does not exist on disk is
            // discarded so the page falls back to the tests root rather than showing a stale
            // directory.
            selectDir = new Base64Decoder(selectDir, true).processString();
            if (new File(selectDir).exists() == false)
            {
                selectDir = null;
            }
        }
        if (selectDir == null)
        {
            selectDir = WebAdmin.getMyTestsPath();
        }
        // This one encoded string is reused in the hidden selectDir fields and the query-string
        // links below, so the receiving request decodes the same path.
        String encodedDir = Base64Encoder.encodeForCGI(selectDir); // base64 data does not contain HTML characters
        
        // Rename Directory
        // ----------------
        
        if (action.equalsIgnoreCase("dirDetail"))
        {
            htmlHeader(request, response, "Rename Directory");
            File file = new File(selectDir);
            // File.compareTo compares the abstract pathname strings without canonicalising, so
            // only a selection whose path string equals the tests root path is refused here.
            if (file.compareTo(new File(WebAdmin.getMyTestsPath())) == 0) // not allowed
            {
                response.println("<B>Input Error:</B> unable to rename top directory " + file.getPath());
                htmlFooter(response);
                return;
            }
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>");
            // Posts action renameDir with the encoded directory and newName to the navigator
            // weblet shown in the DirectoryNavigator window; formWindowClose lets the submit
            // proceed and closes this popup shortly afterwards.
            response.println(  "<FORM style=\"display: inline\" ACTION=\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\" METHOD=POST TARGET=\"DirectoryNavigator\" onSubmit=\"return formWindowClose()\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"renameDir\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + encodedDir + "\">");
            response.println(  "<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
            response.println(    "<TR BGCOLOR=\"#CCCCCC\">");
            // The parent path is printed plain and the directory's own name in red, so the user
            // sees which path component the rename affects.
            response.println(      "<TD NOWRAP HEIGHT=20>" + "&nbsp;<B>" + file.getParentFile() + fileSeparator + "<FONT COLOR=\"" + "#C70000" + "\">" + file.getName() + "</FONT></B>&nbsp;</TD>");
            response.println(    "</TR>");
            response.println(    "<TR><TD>&nbsp;</TD></TR>");
            response.println(    "<TR>");
            response.println(      "<TD NOWRAP>New Directory Name: <INPUT TYPE=TEXT SIZE=60 MAXLENGTH=100 NAME=\"newName\" VALUE=\"" + file.getName() + "\"> <INPUT TYPE=SUBMIT VALUE=\"Rename\"></TD>");
            response.println(    "</TR>");
            response.println(  "</TABLE>");
            response.println("</FORM>");
            response.println("</TD></TR></TABLE>");
            htmlFooter(response);
        }
        
        // New Directory
        // -------------
        
        if (action.equalsIgnoreCase("newDir"))
        {
            htmlHeader(request, response, "Create Directory");
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>");
            // The form is named so the script emitted after it can put the cursor into the newDir
            // field when the popup opens.
            response.println(  "<FORM NAME=\"createDirectory\" style=\"display: inline\" ACTION=\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\" METHOD=POST TARGET=\"DirectoryNavigator\" onSubmit=\"return formWindowClose()\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"createDir\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + encodedDir + "\">");
            response.println(  "<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
            response.println(    "<TR BGCOLOR=\"#CCCCCC\">");
            response.println(      "<TD NOWRAP HEIGHT=20>" + "&nbsp;<B>" + selectDir + "</B></TD>");
            response.println(    "</TR>");
            response.println(    "<TR><TD>&nbsp;</TD></TR>");
            response.println(    "<TR><TD NOWRAP>");
            response.println(      "New Directory: <INPUT TYPE=TEXT SIZE=60 MAXLENGTH=100 NAME=\"newDir\"> <INPUT TYPE=SUBMIT VALUE=\"Create\">");
            response.println(    "</TD></TR>");
            response.println(  "</TABLE>");
            response.println("</FORM>");
            response.println("</TD></TR></TABLE>");
            response.println("<script type=\"text/javascript\">");
            response.println("<!--");
            response.println("document.createDirectory.newDir.focus();");
            response.println("//-->");
            response.println("</script>");
            htmlFooter(response);
        }
        
        // Upload File
        // -----------
        
        if (action.equalsIgnoreCase("uploadFile"))
        {
            htmlHeader(request, response, "Upload File");
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>");
            // A file input only sends its content with multipart/form-data, so this form uses that
            // encoding; the navigator receives action loadFile together with the encoded target
            // directory.
            response.println(  "<FORM style=\"display: inline\" ACTION=\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\" METHOD=POST ENCTYPE=\"multipart/form-data\" TARGET=\"DirectoryNavigator\" onSubmit=\"return formWindowClose()\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"loadFile\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + encodedDir + "\">");
            response.println(  "<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
            response.println(    "<TR BGCOLOR=\"#CCCCCC\">");
            response.println(      "<TD NOWRAP HEIGHT=20>" + "&nbsp;<B>" + selectDir + "</B></TD>");
            response.println(    "</TR>");
            response.println(    "<TR><TD>&nbsp;</TD></TR>");
            response.println(    "<TR><TD NOWRAP>");
            response.println(      "File: <INPUT TYPE=FILE SIZE=60 MAXLENGTH=20000000 NAME=\"uploadFileName\" accept=\"*/*\"> <INPUT TYPE=SUBMIT VALUE=\"Upload\">");
            response.println(    "</TD></TR>");
            response.println(  "</TABLE>");
            response.println("</FORM>");
            response.println("</TD></TR></TABLE>");
            htmlFooter(response);
        }
        
        // Download File
        // -------------
        
        if (action.equalsIgnoreCase("downloadFile"))
        {
            // filePath is still Base64 text here; only the decoded local path is used for disk
            // access.
            String filePath = request.getParameter("filePath");       
            String localPath = new Base64Decoder(filePath, true).processString();
            File file = new File(localPath);
            // Canonical containment check before reading; a path outside the root, for example one
            // that climbs out with "..", is reported as a missing file and aborts the request.
            if (isInsideTopDir(file) == false)
            {
                throw new FileNotFoundException(localPath);
            }
            // The buffer is sized to the file length, and the whole file is held in memory before
            // being handed to the response.
            byte[] bytes = new byte[(int) file.length()];         
            FileInputStream input = new FileInputStream(file);
            int offset = 0, numRead = 0;
            // read may return fewer bytes than requested, so offset advances by each count until
            // the buffer is full; for a 100-byte file read as 64 then 36 bytes, offset reaches 100
            // and the loop breaks. If the stream ends early, read returns -1 and the remaining
            // bytes stay zero.
            while (offset < file.length() && (numRead = input.read(bytes, offset, (int) (file.length() - offset))) >= 0)
            {
                offset += numRead;
                if (offset == file.length()) break;
            }
            input.close();
            response.setContent(bytes);
            // The force-download content type together with the attachment disposition makes the
            // browser save the bytes under the file's own name instead of rendering them.
            response.setContentType("application/force-download; name=\"" + file.getName() + "\"");
            response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
            response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        }
        
        // Display File
        // ------------
        
        if (action.equalsIgnoreCase("displayFile"))
        {
            String filePath = request.getParameter("filePath");       
            String localPath = new Base64Decoder(filePath, true).processString();
            File file = new File(localPath);
            if (isInsideTopDir(file) == false)
            {
                throw new FileNotFoundException(localPath);
            }
            // Same whole-file read as the download branch; only the response headers differ.
            byte[] bytes = new byte[(int) file.length()];         
            FileInputStream input = new FileInputStream(file);
            int offset = 0, numRead = 0;
            while (offset < file.length() && (numRead = input.read(bytes, offset, (int) (file.length() - offset))) >= 0)
            {
                offset += numRead;
                if (offset == file.length()) break;
            }
            input.close();
            response.setContent(bytes);
            // The content type is derived from the file name, so the browser can render the file
            // inline when it recognises the type.
            response.setContentType(PopupDirectoryNavigatorMime.getMimeType(file.getName()));
        }
        
        // File Detail
        // -----------
        
        if (action.equalsIgnoreCase("fileDetail") ||
            action.equalsIgnoreCase("fileDetailUpdateProxyDataDump")
           )
        {
            // Both actions render this same page; the update variant additionally rewrites the
            // dump's metadata from the posted fields before the page shows them.
            String filePath = request.getParameter("filePath");       
            String localPath = new Base64Decoder(filePath, true).processString();
            File file = new File(localPath);
            
            if (isInsideTopDir(file) == false)
            {
                throw new FileNotFoundException(localPath);
            }
            // Captured before any write so that, after a dump's metadata is rewritten, the
            // original modification time can be put back.
            long lastModified = file.lastModified();
            
            // Stays empty for files of no recognised type. The checks run in this order, so if
            // more than one type test matched, the later one's version text would win.
            String versionText = "";
            if (PopupDirectoryNavigatorMime.isProxyDataDump(localPath))
            {
                versionText = ProxyDataDump.getPrxVersion(localPath);
            }
            if (PopupDirectoryNavigatorMime.isPerformanceData(localPath))
            {
                versionText = PerformanceData.getPrxVersion(localPath);
            }
            if (PopupDirectoryNavigatorMime.isLoadTestProgram(localPath))
            {
                versionText = new PopupDirectoryNavigatorMimeLoadTestClass(localPath).getPrxVersion();
            }
            
            htmlHeader(request, response, "Rename File");
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>");
            response.println(  "<FORM style=\"display: inline\" ACTION=\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\" METHOD=POST TARGET=\"DirectoryNavigator\" onSubmit=\"return formWindowClose()\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"renameFile\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + encodedDir + "\">");
            // The still-encoded path goes back as a hidden field so the navigator's renameFile
            // handler receives the same identifier that was requested.
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"filePath\" VALUE=\"" + Lib.toHtmlText(filePath) + "\">");
            response.println(  "<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
            response.println(    "<TR>");
            response.println(      "<TD NOWRAP HEIGHT=20 BGCOLOR=\"#CCCCCC\">" + "&nbsp;<B>" + file.getParentFile() + fileSeparator + "<FONT COLOR=\"" + "#C70000" + "\">" + file.getName() + "</FONT></B>&nbsp;</TD>");
            response.println(      "<TD NOWRAP>&nbsp;&nbsp;" + versionText + "</TD>");
            response.println(    "</TR>");
            // The extension test is case-insensitive; other files get a blank spacer row instead,
            // so the form below keeps the same position.
            if (file.getName().toLowerCase().endsWith(".class"))
            {
                response.println("<TR><TD NOWRAP><FONT COLOR=\"RED\">Warning: renaming a *.class file will result in data corruption. Hint: rename the corresponding *.java source file.</FONT></TD></TR>");
            }
            else
            {
                response.println("<TR><TD>&nbsp;</TD></TR>");
            }
            response.println(    "<TR>");
            // The copyFile checkbox submits the value 1 only when ticked, so the receiving handler
            // can tell a copy from a plain rename.
            response.println(      "<TD NOWRAP>New File Name: <INPUT TYPE=TEXT SIZE=60 MAXLENGTH=100 NAME=\"newName\" VALUE=\"" + file.getName() + "\"> <INPUT TYPE=SUBMIT VALUE=\"Rename\">&nbsp;&nbsp;<INPUT TYPE=CHECKBOX NAME=\"copyFile\" VALUE=\"1\">Copy File</TD>");
            response.println(      "<TD NOWRAP>&nbsp;</TD>");
            response.println(    "</TR>");
            response.println(  "</TABLE>");
            response.println("</FORM>");
            response.println("</TD></TR></TABLE>");
            
            // The type-specific sections share one handler: any Exception or Error is printed to
            // standard error and the page is still closed by the footer, so a section can end
            // half-written.
            try
            {
                if (PopupDirectoryNavigatorMime.isProxyDataDump(localPath))
                {
                    // The whole dump is deserialised from the file, both to display it and, for
                    // the update action, to write it back with changed fields.
                    DataInputStream dataInput = new DataInputStream(new FileInputStream(localPath));
                    ProxyDataDump dump = new ProxyDataDump();
                    dump.readObject(dataInput);
                    dataInput.close();
                    
                    // update comment, project, author fields
                    if (action.equalsIgnoreCase("fileDetailUpdateProxyDataDump"))
                    {
                        // Posted values are trimmed before being stored, so leading or trailing
                        // blanks typed into the form are never saved.
                        String projectName = request.getParameterString("projectName").trim();
                        String author      = request.getParameterString("author")     .trim();
                        String comment     = request.getParameterString("comment")    .trim();                    
                        
                        dump.setProjectName(projectName);
                        dump.setAuthor(author);
                        dump.setComment(comment);
                        
                        // FileOutputStream truncates the file, and the entire dump, records
                        // included, is written back rather than patching only the changed fields.
                        DataOutputStream dataOutput = new DataOutputStream(new FileOutputStream(localPath));
                        dump.writeObject(dataOutput);
                        dataOutput.close();
                        
                        // Restoring the timestamp keeps a metadata edit from looking like a new
                        // recording; any Exception or Error from that call is swallowed so the
                        // page still renders.
                        try
                        {
                            // modification date: roll back
                            file.setLastModified(lastModified);                        
                        }
                        catch (Exception ignored) 
                        {}
                        catch (Error     ignored) 
                        {}
                    }
                    
                    response.println("<HR SIZE=1>");
                    
                    // Counts every record in the dump, not only page breaks; the loop below counts
                    // the pages separately.
                    int size = dump.getProxyData().size();
                    
                    // purge for display
                    String htmlProjectName = Lib.toHtmlText(dump.getProjectName(), false);
                    // The false argument to toHtmlText is used for these values, which are placed
                    // inside VALUE attributes of text inputs.
                    String htmlAuthor      = Lib.toHtmlText(dump.getAuthor(),      false);
                    String htmlComment     = Lib.toHtmlText(dump.getComment(),     false);
                    
                    Date dumpDate = dump.getDumpDate();
                    
                    // An empty ACTION posts back to the current URL, so submitting re-enters this
                    // branch as fileDetailUpdateProxyDataDump, saves the fields, and re-renders
                    // the same detail page.
                    response.println("<FORM style=\"display: inline\" ACTION=\"\" METHOD=POST>");
                    response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"fileDetailUpdateProxyDataDump\">");
                    response.println("<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + encodedDir + "\">");
                    response.println("<INPUT TYPE=HIDDEN NAME=\"filePath\" VALUE=\"" + filePath + "\">");
                    response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
                    response.println("<TR><TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Comment:</B>&nbsp;</TD><TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<INPUT TYPE=TEXT NAME=\"comment\" SIZE=60 MAXLENGTH=78 VALUE=\"" + htmlComment + "\">&nbsp;</TD><TD>&nbsp;</TD></TR>");
                    response.println("<TR><TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;Project:&nbsp;</TD><TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<INPUT TYPE=TEXT NAME=\"projectName\" SIZE=60 MAXLENGTH=80 VALUE=\"" + htmlProjectName + "\">&nbsp;</TD><TD>&nbsp;</TD></TR>");
                    response.println("<TR><TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;Author:&nbsp;</TD><TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<INPUT TYPE=TEXT NAME=\"author\" SIZE=60 MAXLENGTH=80 VALUE=\""      + htmlAuthor + "\">&nbsp;</TD><TD>&nbsp;</TD></TR>");
            
                    response.println("<TR>");
                    // The dump date is formatted in the default time zone in short form.
                    response.println(  "<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;Record Date:&nbsp;</TD>" +
                                       "<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;" + ZoneTime.dateToShortString(dumpDate, ZoneTime.getDefaultTimeZone(), false) + "&nbsp;</TD>"
                                      );
                    response.println(  "<TD>&nbsp;&nbsp;&nbsp;<INPUT TYPE=SUBMIT VALUE=\"Modify\"></TD>");
                    response.println("</TR>");
            
                    response.println("<TR><TD NOWRAP COLSPAN=3>&nbsp;</TD></TR>");
                    response.println("<TR><TD NOWRAP HEIGHT=23 BGCOLOR=\"#CCCCCC\">&nbsp;Recorded Items:&nbsp;</TD><TD NOWRAP COLSPAN=2 BGCOLOR=\"#CCCCCC\">&nbsp;" + size + "&nbsp;</TD></TR>");
                    
                    // Recorded Pages
                    // --------------
                    int pageNumber = 0;
                    response.print("<TR><TD NOWRAP VALIGN=TOP HEIGHT=23 BGCOLOR=\"#CCCCCC\">&nbsp;Recorded Pages:&nbsp;</TD>");
                    response.print("<TD NOWRAP VALIGN=TOP COLSPAN=2 BGCOLOR=\"#CCCCCC\">");
                    // Pages are numbered from 1 in record order, counting only page-break records.
                    // With records [break, request, request, break] the output is "Page #1: ..."
                    // then "<BR>" and "Page #2: ...". A break that is not at index 0 is preceded
                    // by a <BR> even when it is the first page.
                    for (int index=0; index < dump.getProxyData().size(); index++)
                    {
                        ProxyDataRecord record = (ProxyDataRecord) dump.getProxyData().elementAt(index);
                        if (record.isDataTypePageBreak())
                        {
                            HttpPageBreak httpPageBreak = record.getHttpPageBreak();                            
                            pageNumber++;
                            if (index > 0) response.print("<BR>");
                            response.print("&nbsp;" + "Page #" + pageNumber + ": " + Lib.toHtmlText(httpPageBreak.getComment(), true) + "&nbsp;");
                        }
                    }
                    response.print("</TD>");
                    response.print("</TR>");
                    response.println("</TABLE>");
                    response.println("</FORM>");
                }
                
                if (PopupDirectoryNavigatorMime.isPerformanceData(localPath))
                {
                    // Loads the performance data file to prefill its annotation; the form posts
                    // updateExecutorsAnnotation to the navigator, which performs the change.
                    PerformanceData data = new PerformanceData();
                    data.readObjectFromFile(localPath);
                    
                    response.println("<HR SIZE=1>");
                    response.println("<FORM style=\"display: inline\" ACTION=\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\" METHOD=POST TARGET=\"DirectoryNavigator\" onSubmit=\"return formWindowClose()\">");
                    response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"updateExecutorsAnnotation\">");
                    response.println("<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + encodedDir + "\">");
                    response.println("<INPUT TYPE=HIDDEN NAME=\"filePath\" VALUE=\"" + filePath + "\">");
                    response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
                    response.println("<TR>");
                    response.println(  "<TD NOWRAP>Annotation:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<INPUT TYPE=TEXT SIZE=60 MAXLENGTH=78 NAME=\"executorsAnnotation\" VALUE=\"" + Lib.toHtmlText(data.getExecutorsAnnotation()) + "\"> <INPUT TYPE=SUBMIT VALUE=\"Modify\"></TD>");
                    response.println("</TR>");
                    response.println("</TABLE>");
                    response.println("</FORM>");
                }
                
                // Extraction is a two-request confirmation. The per-entry icon link reloads this
                // page with the entry name and a header message. The header then shows a yes/no
                // prompt, and the yes link adds doExtract=1, which triggers the write and reopens
                // the navigator on the destination directory.
                if (PopupDirectoryNavigatorMime.isZipFile(localPath))
                {
                    // Only the presence of this parameter matters: its decoded text is replaced
                    // below by a prompt rebuilt from the selected entry name.
                    String zipMessage = request.getParameter("zipHeaderMessage");
                    if (zipMessage != null) zipMessage = new Base64Decoder(zipMessage, true).processString();
                    
                    String extractFileB64 = request.getParameter("extractFileB64");
                    String extractFile = null;
                    if (extractFileB64 != null)
                    {
                        extractFile = new Base64Decoder(extractFileB64, true).processString();
                    }
                    if (zipMessage != null)
                    {
                        // With a header request but no entry name, the message is cleared and the
                        // table header shows no prompt.
                        zipMessage = (extractFile != null) ? zipYesNo(request, encodedDir, filePath, extractFile) : null;
                    }
                    
                    // Any value other than 1, including a missing parameter, is treated as 0 and
                    // nothing is extracted.
                    int doExtract = request.getParameterAsInt("doExtract") == 1 ? 1 : 0;
                    if (extractFile != null && doExtract != 0)
                    {
                        // The entry name is appended to the selected directory and both slash
                        // kinds are turned into the local separator. With selectDir "/t/a" and
                        // entry "lib/x.jar", the target on a Unix-style system is
                        // "/t/a/lib/x.jar".
                        String newFile = (selectDir + fileSeparator + extractFile).replace('/', File.separatorChar).replace('\\', File.separatorChar);
                        // Checked on the canonical target, so an entry name whose ".." segments
                        // would place the file outside the tests root is refused with a message
                        // instead of being written.
                        if (isInsideTopDir(new File(newFile)) == false)
                        {
                            zipMessage = "File not extracted - invalid target path";
                        }
                        else
                        if (new File(newFile).exists() == false) // do not overwrite existing files...
                        {                        
                            // The archive is scanned for the entry whose name matches exactly;
                            // only the first match is written and the loop breaks after it. When
                            // no entry matches, nothing is written and the previous message stays.
                            ZipFile zipFile = new ZipFile(file);
                            Enumeration zipEntries = zipFile.entries();
                            while (zipEntries.hasMoreElements()) 
                            {
                                ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
                                if (extractFile.compareTo(zipEntry.getName()) != 0) continue;
                                
                                // create dir, if not exists ...
                                File destinFile = new File(newFile);
                                // Entry names may contain subdirectories, so the missing parent
                                // directories of the target are created before the output stream
                                // is opened.
                                File destinPath = new File(destinFile.getParent());
                                if (destinPath.exists() == false)
                                {
                                    destinPath.mkdirs();   
                                }
                                
                                BufferedInputStream  in  = new BufferedInputStream (zipFile.getInputStream(zipEntry));
                                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream   (destinFile));
                                // Copies the entry in 32 KiB chunks until read returns -1, which
                                // marks the end of the entry's data.
                                byte[] buffer = new byte[32*1024];
                                int len = in.read(buffer, 0, buffer.length);
                                while (len != -1)
                                {                        
                                    out.write(buffer, 0, len);
                                    len = in.read(buffer, 0, buffer.length);   
                                }
                                in.close();
                                out.close();
                                
                                // The success text replaces the yes/no prompt in the table header
                                // rendered below.
                                zipMessage = Lib.toHtmlText(extractFile, true) + " extracted";
                                
                                // After extracting, the navigator window is pointed at the
                                // directory that received the file, and this popup takes focus
                                // back two seconds later.
                                String encodedDestinPath = Base64Encoder.encodeForCGI(destinPath.getPath());
                                response.println("<script type=\"text/javascript\">");
                                response.println("<!--");
                                response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet?selectDir=" + encodedDestinPath + "\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
                                response.println("window.setTimeout(\"window.focus()\", 2000);");
                                response.println("// -->");
                                response.println("</script>");
                                
                                break;
                            }
                            zipFile.close();
                        }
                        else
                        {
                            zipMessage = "File not extracted - overwriting existing file not supported";
                        }
                    }
                    
                    int index = 0;
                    response.println("<HR SIZE=1>");
                    response.println("<B>Zipped Files:</B><BR>&nbsp;<BR>");
                    response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
                    response.print(    "<TR>");
                    // The header keeps the same column layout either way: without a message "File"
                    // spans two columns; with one, the message cell takes the second column.
                    if (zipMessage == null)
                    {
                        response.print(  "<TD NOWRAP HEIGHT=20 COLSPAN=2 BGCOLOR=\"#CCCCCC\">&nbsp;<B>File</B>&nbsp;</TD>");
                    }
                    else
                    {
                        response.print(  "<TD NOWRAP HEIGHT=20 BGCOLOR=\"#CCCCCC\">&nbsp;<B>File</B>&nbsp;</TD>");
                        response.print(  "<TD NOWRAP BGCOLOR=\"#EEA9A9\">&nbsp;<FONT COLOR=\"#C70000\"><B>" + zipMessage + "</B></FONT>&nbsp;</TD>");
                    }
                    response.print(  "<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Size</B>&nbsp;</TD>");
                    response.print(  "<TD NOWRAP BGCOLOR=\"#CCCCCC\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20></TD>");
                    response.println("</TR>");
                    
                    // The archive is opened again for the listing, independent of any extraction
                    // above, so an extracted entry still appears in the list.
                    ZipFile zipFile = new ZipFile(file);
                    Enumeration zipEntries = zipFile.entries();
                    while (zipEntries.hasMoreElements()) 
                    {
                        ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
                        String rowBgColor = " BGCOLOR=\"" + FILE_BG_COLOR + "\"";
                        // Only the non-directory entry named in the request gets the highlight
                        // colour, marking which file the prompt or message refers to.
                        if (extractFile != null && zipEntry.isDirectory() == false)
                        {
                            if (extractFile.compareTo(zipEntry.getName()) == 0)
                            {
                                rowBgColor = " BGCOLOR=\"#81B5E5\"";
                            }
                        }
                        response.print("<TR" + rowBgColor + ">");
                        response.print(  "<TD NOWRAP COLSPAN=2 WIDTH=435>&nbsp;" + Lib.toHtmlText(zipEntry.getName(), true) + "&nbsp;</TD>");
                        // Directory rows show a label and a spacer cell in place of a size and an
                        // extraction link, so directories cannot be chosen for extraction.
                        if (zipEntry.isDirectory())
                        {
                            response.print("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;[Directory]&nbsp;</TD><TD BGCOLOR=\"#CCCCCC\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20></TD>");
                        }
                        else
                        {
                            // ZipEntry.getSize returns -1 when the archive does not record an
                            // entry's uncompressed size.
                            response.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(zipEntry.getSize()) + "&nbsp;</TD>");
                        }
                        if (zipEntry.isDirectory() == false)
                        {
                            // Per-entry links carry the entry name and an encoded prompt. The
                            // prompt built here is only used as a header flag, because the next
                            // request rebuilds the visible text with zipYesNo.
                            String noLink       = request.getRequest() + "?action=fileDetail&selectDir=" + encodedDir + "&filePath=" + filePath;
                            String yesLink      = request.getRequest() + "?action=fileDetail&selectDir=" + encodedDir + "&filePath=" + filePath + "&extractFileB64=" + Base64Encoder.encodeForCGI(zipEntry.getName()) + "&doExtract=1"; // see above doExtract
                            String yesNo        = "Extract:&nbsp;" + Lib.toHtmlText(zipEntry.getName(), true) + " ?&nbsp;&nbsp;&nbsp;<A HREF=\"" + noLink + "\">no</A>&nbsp;&nbsp;&nbsp;<A HREF=\"" + yesLink + "\">yes</A>";
                            String headerLink   = request.getRequest() + "?action=fileDetail&selectDir=" + encodedDir + "&filePath=" + filePath + "&extractFileB64=" + Base64Encoder.encodeForCGI(zipEntry.getName());
                            headerLink = headerLink + "&zipHeaderMessage=" + Base64Encoder.encodeForCGI(yesNo);
                            
                            response.print("<TD NOWRAP BGCOLOR=\"#CCCCCC\"><A HREF=\"" + headerLink + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/fileUnzip.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Extract File: " + Lib.toHtmlText(zipEntry.getName(), false) + "\"></A></TD>");                        
                        }
                        
                        response.println("</TR>");
                        index++;
                    }
                    zipFile.close();
                    response.println("</TABLE>");
                }
                
                
                // For load test programs the description comes from
                // PopupDirectoryNavigatorMimeLoadTestClass; an empty description prints "[none]".
                if (PopupDirectoryNavigatorMime.isLoadTestProgram(localPath))
                {
                    PopupDirectoryNavigatorMimeLoadTestClass loadTestClass = new PopupDirectoryNavigatorMimeLoadTestClass(localPath);
                    
                    String testDescription = loadTestClass.getTestDescription();
                    response.println("<HR SIZE=1>");
                    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8>" + "<BR>");
                    response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
                    response.println("<TR>");
                    response.println(  "<TD NOWRAP VALIGN=TOP BGCOLOR=\"#CCCCCC\">&nbsp;Program Description:&nbsp;</TD>");
                    response.println(  "<TD NOWRAP BGCOLOR=\"#CCCCCC\">");
                    if (testDescription.length() > 0)
                    {
                        // StringTokenizer treats CR and LF as separate delimiters and skips empty
                        // tokens, so blank lines in the description disappear and each remaining
                        // line is HTML-escaped.
                        StringTokenizer tokenizer = new StringTokenizer(testDescription, "\r\n");
                        while (tokenizer.hasMoreTokens())
                        {
                            response.print("&nbsp;" + Lib.toHtmlText(tokenizer.nextToken(), true) + "&nbsp;<BR>");
                        }
                    }
                    else
                    {
                        response.print("&nbsp;[none]&nbsp;");
                    }
                    response.println("</TD>");
                    response.println("</TR>");
                    response.println("</TABLE>");
                }
                
                // For Java sources the description is taken by scanning the text for a
                // testDescription declaration, without compiling or loading the class.
                if (PopupDirectoryNavigatorMime.isJavaSourceFile(localPath))
                {
                    String testDescription;
                    {
                        // collect the string literals of the testDescription declaration
                        StringBuffer description = new StringBuffer();
                        // Scanning mode starts on the declaration line and continues while the
                        // trimmed lines start with a quote. For example, a declaration ending in
                        // "One\r\n" + followed by a line "Two"; gives the lines One and Two joined
                        // by CRLF. Any line not starting with a quote ends the mode.
                        boolean inDescriptionLine = false;
                        BufferedReader reader = new BufferedReader(new FileReader(localPath));
                        for (String line=reader.readLine(); line != null; line=reader.readLine())
                        {
                            line = line.trim();
                            if (line.startsWith("public static final String testDescription"))
                            {
                                inDescriptionLine = true;
                            }
                            else if (line.startsWith("\"") == false)
                            {
                                inDescriptionLine = false;
                            }
                            if (inDescriptionLine)
                            {
                                // Takes the text between the first and the last quote on the line;
                                // a line with a single quote, or none, adds nothing but does not
                                // end the scanning mode.
                                int pos1 = line.indexOf    ("\"");
                                int pos2 = line.lastIndexOf("\"");
                                if (pos1 >= 0 && pos2 >= 0 && pos2 > pos1)
                                {
                                    line = line.substring(pos1 + 1, pos2);
                                    // This tests the four source characters backslash, r,
                                    // backslash, n written inside the literal, not real line-break
                                    // characters, and strips them so the CRLF appended between
                                    // lines is the only separator.
                                    if (line.endsWith("\\r\\n")) // line-feed
                                    {
                                        line = line.substring(0, line.length() - 4);
                                    }
                                    // String \r\n or "\\r\\n" characters are not resolved 
                                    if (description.length() > 0) description.append("\r\n");
                                    description.append(line);
                                }
                            }
                        }
                        reader.close();
                        testDescription = description.toString();
                    }
                    
                    response.println("<HR SIZE=1>");
                    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8>" + "<BR>");
                    response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
                    response.println("<TR>");
                    response.println(  "<TD NOWRAP VALIGN=TOP BGCOLOR=\"#CCCCCC\">&nbsp;Program Description:&nbsp;</TD>");
                    response.println(  "<TD NOWRAP BGCOLOR=\"#CCCCCC\">");
                    
                    if (testDescription.length() > 0)
                    {
                        StringTokenizer tokenizer = new StringTokenizer(testDescription, "\r\n");
                        while (tokenizer.hasMoreTokens())
                        {
                            response.print("&nbsp;" + Lib.toHtmlText(tokenizer.nextToken(), true) + "&nbsp;<BR>");
                        }
                    }
                    else
                    {
                        response.print("&nbsp;[none]&nbsp;");
                    }
                    response.println("</TD>");
                    response.println("</TR>");
                    response.println("</TABLE>");
                }
            }
            catch (Exception exception) 
            {
                // Any failure in the type-specific sections is only printed, so the page still
                // shows the rename form and the footer.
                exception.printStackTrace();
            }
            catch (Error exception)
            {
                exception.printStackTrace();
            }
            
            htmlFooter(response);
        }
        
        // Load Product Version
        // --------------------
        
        if (action.equalsIgnoreCase("loadProductVersion"))
        {
            // First step of the jar replacement: the path is decoded only to show its name, and no
            // file is read or written here.
            String filePath = request.getParameter("filePath");       
            String localPath = new Base64Decoder(filePath, true).processString();
            File file = new File(localPath);
            htmlHeader(request, response, "Load Product Version");
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>");
            // Posts back to the same URL as loadProductVersionDo, carrying the still-encoded path
            // and directory.
            response.println(  "<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=POST>");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"loadProductVersionDo\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + encodedDir + "\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"filePath\" VALUE=\"" + filePath + "\">");
            response.println(  "<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
            response.println(    "<TR>");
            response.println(      "<TD COLSPAN=2 NOWRAP HEIGHT=20 BGCOLOR=\"#CCCCCC\">&nbsp;<B>" + file.getParentFile() + fileSeparator + "<FONT COLOR=\"" + "#C70000" + "\">" + file.getName() + "</FONT></B>&nbsp;</TD>");
            response.println(    "</TR>");
            response.println(    "<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
            response.println(    "<TR>");
            response.println(      "<TD COLSPAN=2 NOWRAP>");
            response.println(        "<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");
            response.println(          "<TR><TD NOWRAP HEIGHT=20 BGCOLOR=\"#EEA9A9\"><FONT COLOR=\"#C70000\">&nbsp;<B>Caution: please save first the newest ProxySniffer product version - before you load an older version.</B>&nbsp;</FONT></TD></TR>");
            response.println(        "</TABLE>");
            response.println(      "</TD>");
            response.println(    "</TR>");
            response.println(    "<TR><TD COLSPAN=2>" + "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=5>" + "</TD></TR>");
            response.println(    "<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Load " + file.getName() + "\"></TD><TD NOWRAP>&nbsp;&nbsp;You <U>must restart</U> the Proxy Sniffer <U>immediately</U> after loading " + file.getName() + "</TD></TR>");
            response.println(  "</TABLE>");
            response.println("</FORM>");
            response.println("</TD></TR></TABLE>");
            htmlFooter(response);
        }
        
        // Second step: copies the selected file over the jar found by the class path lookup, then
        // offers the stop step.
        if (action.equalsIgnoreCase("loadProductVersionDo"))
        {
            String filePath = request.getParameter("filePath");       
            String localPath = new Base64Decoder(filePath, true).processString();
            File file = new File(localPath);
            
            // The source file must lie under the tests root before it is copied over the jar.
            if (isInsideTopDir(file) == false)
            {
                throw new FileNotFoundException(localPath);
            }
            // look up prxsniff.jar on the class path
            URL prxSniffJarURL = ClassLoader.getSystemClassLoader().getResource("prxsniff.jar");
            if (prxSniffJarURL == null)
            {
                // fall back to a fixed local path
                String devJarPath = "D:/ProxySnifferProjectV30/kit/prxsniff.jar";
                if (new File(devJarPath).exists())
                {
                    // Turns the fallback path into a file URL so both branches give the target
                    // path through URL.getFile below.
                    prxSniffJarURL = new URL("file:/" + devJarPath);
                }
            }
            String prxSniffJarPath = null;
            if (prxSniffJarURL != null)
            {
                prxSniffJarPath = new File(prxSniffJarURL.getFile()).getPath();
                // Byte-for-byte copy in 32 KiB chunks; opening the FileOutputStream truncates the
                // existing jar first. When neither lookup found a jar, nothing is written and the
                // page reports the error instead.
                BufferedInputStream  in  = new BufferedInputStream (new FileInputStream (localPath));
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(prxSniffJarPath));
                byte[] buffer = new byte[32*1024];
                int len = in.read(buffer, 0, buffer.length);
                while (len != -1)
                {                        
                    out.write(buffer, 0, len);
                    len = in.read(buffer, 0, buffer.length);   
                }
                in.close();
                out.close();
            }
            
            htmlHeader(request, response, "Load Product Version");
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>");
            response.println(  "<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=POST>");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"loadProductVersionStop\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + encodedDir + "\">");
            response.println(  "<INPUT TYPE=HIDDEN NAME=\"filePath\" VALUE=\"" + filePath + "\">");
            response.println(  "<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
            response.println(    "<TR>");
            response.println(      "<TD COLSPAN=2 NOWRAP HEIGHT=20 BGCOLOR=\"#CCCCCC\">&nbsp;<B>" + file.getParentFile() + fileSeparator + "<FONT COLOR=\"" + "#C70000" + "\">" + file.getName() + "</FONT></B>&nbsp;</TD>");
            response.println(    "</TR>");
            response.println(    "<TR><TD COLSPAN=2>&nbsp;</TD></TR>");

            if (prxSniffJarURL != null)
            {
                response.println( "<TR>");
                response.println(   "<TD COLSPAN=2 NOWRAP>");
                response.println(     "<B>Product Version " + file.getName() + " loaded.</B><BR>" + "File " + prxSniffJarPath + " overwritten.");
                response.println(   "</TD>");
                response.println( "</TR>");
            
                response.println( "<TR><TD COLSPAN=2>" + "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=5>" + "</TD></TR>");
                // Submitting this button posts loadProductVersionStop, which renders the final
                // page and starts the shutdown.
                response.println( "<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Stop Proxy Sniffer\"></TD><TD NOWRAP>&nbsp;&nbsp;<FONT COLOR=RED>You must stop now Proxy Sniffer</FONT></TD></TR>");
            }
            else
            {
                response.println( "<TR><TD COLSPAN=2>Error: prxsniff.jar not found in CLASSPATH</TD></TR>");
            }
            
            response.println( "</TABLE>");
            response.println("</FORM>");
            response.println("</TD></TR></TABLE>");
            htmlFooter(response);
        }
        
        // Third step: the page is written first and then a thread runs run(), which waits briefly
        // before shutting down so the response can still reach the browser.
        if (action.equalsIgnoreCase("loadProductVersionStop"))
        {
            String filePath = request.getParameter("filePath");       
            String localPath = new Base64Decoder(filePath, true).processString();
            File file = new File(localPath);
            htmlHeader(request, response, "Load Product Version");
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>");
            response.println(  "<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
            response.println(    "<TR>");
            response.println(      "<TD NOWRAP HEIGHT=20 BGCOLOR=\"#CCCCCC\">&nbsp;<B>" + file.getParentFile() + fileSeparator + "<FONT COLOR=\"" + "#C70000" + "\">" + file.getName() + "</FONT></B>&nbsp;</TD>");
            response.println(    "</TR>");
            response.println(    "<TR><TD>&nbsp;</TD></TR>");
            response.println(    "<TR><TD><FONT COLOR=RED><B>Proxy Sniffer stopped.</B></FONT></TD></TR>");  
            response.println(  "</TABLE>");
            response.println("</TD></TR></TABLE>");
            htmlFooter(response);
            // This object is passed as the Runnable of a new Thread, so run executes there while
            // execute returns; each such request starts another shutdown thread.
            new Thread(this).start();
        }
    }
    
    /**
     * Must be called before any page content: it writes the head, the body tag and the title bar,
     * and defines the script functions the forms and icons call; htmlFooter closes the document.
     */
    private void htmlHeader(HttpRequest request, HttpResponse response, String title)
       throws IOException
    {
        response.println("<HTML>");
        response.println("<HEAD>");
        // An expires value of 0 tells the browser not to reuse a cached copy, so each popup shows
        // current file state.
        response.println(  "<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println(  "<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: Project Navigator - " + title + "</TITLE>");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");            
        // The body tag is produced by SssiGetHtmlBody from the link colours and the request.
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
        
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        // Focuses the popup on every load, so a reused popup window comes to the front.
        response.println("window.focus();");
        response.println("function PopupWindowAboutProxySniffer() {");
        response.println(  "F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        response.println("}");           
        response.println("function PopupHelp() {");
        response.println(  "F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigator.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupNotImplemented() {");
        response.println(  "F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        response.println("}");
        // Returns the focus to the opening window before closing; returning false stops the
        // browser from following the javascript link further.
        response.println("function PopupWindowClose() {");
        response.println(  "opener.focus();");
        response.println(  "window.close();");
        response.println(  "return " + false + ";");
        response.println("}");
        // Used as onSubmit by the forms: returning true lets the submit go ahead, and the timer
        // closes the popup afterwards.
        response.println("function formWindowClose() {");
        response.println(  "window.setTimeout(\"window.close()\",2000);"); // close this popup 2 seconds after submitting
        response.println(  "return " + true + ";");
        response.println("}");
        response.println("// -->");
        response.println("</script>");
        
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println(  "<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
        response.println(  "<TD NOWRAP>" + "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0>" + "</TD>");
        response.println(  "<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - " + title + "</SPAN></TD>");
        response.println(  "<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        response.println(    "<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        response.println(      "<TR>");
        response.println(        "<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
        response.println(        "<TD>" + "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1>" + "</TD>");
        response.println(        "<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        response.println(        "<TD>" + "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1>" + "</TD>");
        response.println(      "</TR>");
        response.println(      "<TR><TD COLSPAN=4>" + "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2>" + "</TD></TR>");
        response.println(      "<TR>");
        response.println(        "<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
        response.println(        "<TD>" + "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1>" + "</TD>");
        response.println(        "<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
        response.println(        "<TD>" + "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1>" + "</TD>");
        response.println(      "</TR>");
        response.println(    "</TABLE>");
        response.println(  "</TD>");
        response.println("</TR></TABLE>");
        response.println("<HR SIZE=1>");
    }
    
    private void htmlFooter(HttpResponse response)
    {
        response.println("</BODY>");
        response.println("</HTML>");
    }
    
    /**
     * Both paths are canonicalised, so "." and ".." segments and symbolic links are resolved
     * before comparing. With base "/data/tests": "/data/tests" and "/data/tests/a" pass, while
     * "/data/tests2/a" fails because the prefix includes the trailing separator. Canonicalisation
     * failures propagate as IOException.
     */
    private static boolean isInsideTopDir(File file) throws IOException
    {
        String base = new File(TOP_DIR).getCanonicalPath();
        String path = file.getCanonicalPath();
        // A base that already ends with a separator, such as a filesystem root "/", is used as-is
        // so the prefix never gets a doubled separator.
        String prefix = base.endsWith(fileSeparator) ? base : base + fileSeparator;
        return path.equals(base) || path.startsWith(prefix);
    }
    
    /**
     * Builds the header prompt for the selected zip entry: "no" reloads the detail page without an
     * entry, and "yes" adds the encoded entry name and doExtract=1, which triggers the extraction
     * branch.
     */
    private static String zipYesNo(HttpRequest request, String encodedDir, String filePath, String extractFile) throws Exception
    {
        String noLink  = request.getRequest() + "?action=fileDetail&selectDir=" + encodedDir + "&filePath=" + Lib.toHtmlText(filePath);
        String yesLink = noLink + "&extractFileB64=" + Base64Encoder.encodeForCGI(extractFile) + "&doExtract=1";
        return "Extract:&nbsp;" + Lib.toHtmlText(extractFile, true) + " ?&nbsp;&nbsp;&nbsp;<A HREF=\"" + noLink + "\">no</A>&nbsp;&nbsp;&nbsp;<A HREF=\"" + yesLink + "\">yes</A>";
    }
    
    private static String nullToBlank(String x)
    {
        if (x == null)
        {
            return "";
        }
        return x;
    }
    
    // stops the proxy sniffer daemon and then exits this process
    public void run()
    {
        try
        {
            // The two-second pause gives the "stopped" page time to be delivered before the admin
            // daemon is told to shut down over the admin host and port.
            Thread.sleep(2000L);
            new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort).shutdown();
            Thread.sleep(3000L);
            // Exits the whole JVM three seconds after the shutdown request. An exception from
            // either sleep or the shutdown call ends this thread silently, so the exit is never
            // reached.
            System.exit(0);
        }
        catch (Exception exception)
        {
        }
    }
}
