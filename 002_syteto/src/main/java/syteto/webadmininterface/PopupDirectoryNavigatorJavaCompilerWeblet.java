/*
 * Compiles a Java source file on the server with the configured javac and shows the result as an
 * HTML popup page. execute decodes the Base64 file path from the request and builds the javac
 * command from WebAdmin's Java setup. It lists each command element, runs the command through
 * ExecOsCommand in the source directory, then shows the exit status, stdout and stderr. On exit 0
 * it can announce a freshly written class file and schedule the popup to close, and it reloads the
 * opener's directory navigator so the class is highlighted. htmlHeader must be written first and
 * htmlFooter last, because they open and close the HTML document.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.prxutils.ExecOsCommand;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Has no fields: all per-request data lives in locals of execute.
 */
public class PopupDirectoryNavigatorJavaCompilerWeblet implements HttpdWebletInterface
{

 /**
  * Writes the page in one pass, in table-row order: file, command, status, output, then the
  * optional close and opener-refresh scripts.
  */
 public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception
 {
  String selectDir=request.getParameter("selectDirB64");
  // selectDir is decoded and re-encoded for CGI use so it can be appended unchanged to the opener
  // refresh URL, its only use.
  if(selectDir!=null) selectDir=Base64Encoder.encodeForCGI(new Base64Decoder(selectDir,true).processString());


  WebAdminJavaSetup wajs=WebAdmin.getWebAdminJavaSetup();

  String filePathB64=request.getParameter("filePathB64");  
  String filePath=new Base64Decoder(filePathB64,true).processString();
  File f=new File(filePath);
  // dir serves as javac's -sourcepath, its -d output directory and the process working directory,
  // so the class file lands beside the source.
  File dir=f.getParentFile();
  String dirPath=dir.getPath();

  // path of the class file expected from the compiler
  int dotPos=filePath.lastIndexOf(".");
  // Replaces everything from the last dot onward, e.g. /p/src/Foo.java gives /p/src/Foo.class;
  // this path is both checked after compiling and sent to the navigator.
  String classFilePath=filePath.substring(0,dotPos)+".class";


  // The Refresh link in the header re-requests this weblet with the same path, so reloading the
  // page compiles again.
  htmlHeader(request,response,Base64Encoder.encodeForCGI(filePath));
  response.println("<P>");
  response.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0>");

  response.println("<TR BGCOLOR=\"#CCCCCC\">");
  response.println("<TD NOWRAP>&nbsp;<B>Compiling ...</B>&nbsp;</TD>");
  response.println("<TD NOWRAP>&nbsp;<B>"+Lib.toHtmlText(f.getPath(),true)+"</B>&nbsp;</TD>");
  response.println("</TR>");

  Vector cmdExec=new Vector();
  // Windows is detected by a case-insensitive os.name prefix; only in that branch are paths
  // wrapped in double quotes.
  boolean isWindows=System.getProperty("os.name").toLowerCase().startsWith("windows");

  if(isWindows)
  {
   cmdExec.addElement(wajs.javacPath);
   // Each element holds an option together with its value; the elements are later joined with
   // single spaces into one command string, so this split only shapes the display.
   cmdExec.addElement("-classpath \""+wajs.javacClasspath+"\"");
   cmdExec.addElement("-sourcepath \""+dirPath+"\"");
   cmdExec.addElement("-d \""+dirPath+"\"");
  }
  else
  {
   cmdExec.addElement(wajs.javacPath);
   cmdExec.addElement("-classpath "+wajs.javacClasspath);
   cmdExec.addElement("-sourcepath "+dirPath);
   cmdExec.addElement("-d "+dirPath);
  }

  // Extra options are added only when non-empty, as one element placed before the source file,
  // which stays last.
  if(wajs.javacOptions.length()>0) cmdExec.addElement(wajs.javacOptions);

  if(isWindows) cmdExec.addElement("\""+filePath+"\"");
  else          cmdExec.addElement(filePath);


  response.println("<TR BGCOLOR=\"#EEEEEE\">");
  response.println("<TD NOWRAP VALIGN=TOP>&nbsp;OS Command:&nbsp;</TD>");
  response.println("<TD NOWRAP>");
  StringBuffer os_command=new StringBuffer();
  for(int i=0;i<cmdExec.size();i++)
  {
   // Every element after the first gets a <BR> in the page and a space in the command, keeping the
   // displayed list and the executed string in step.
   if(i>0) { response.println("<BR>"); os_command.append(" "); }
   response.print("&nbsp;"+Lib.toHtmlText((String)cmdExec.elementAt(i),true)+"&nbsp;");
   os_command.append((String)cmdExec.elementAt(i));
  } 
  response.println("</TD>");
  response.println("</TR>");

  ExecOsCommand eoc=null;
  int exitValue=0;

  // eoc is kept after exec returns so its captured output and error lines can be read below.
  exitValue=(eoc=new ExecOsCommand(os_command.toString(),null,dir)).exec();

  boolean exitStatusIsOk=(exitValue==0) ? true : false;

  response.println("<TR BGCOLOR=\"#CCCCCC\">");
  response.println("<TD NOWRAP>&nbsp;<B>OS Status:</B>&nbsp;</TD>");

  String status=null;

  // Any nonzero value other than -99999, negative ones included, falls to default and is shown
  // raw.
  switch(exitValue) 
  {
   // the OS command could not be started
   case -99999:  
    status="<FONT COLOR=RED><B>*** Error: unable to call \""+wajs.javacPath+"\" ***</B></FONT>"; 
   break; 

   case 0:  
    status="<FONT COLOR=BLUE><B>"+Lib.toHtmlText(f.getName())+" compiled</B></FONT>"; 
   break;

   default: 
    status="<FONT COLOR=RED><B>*** Error: exec status = "+exitValue+" ***</B></FONT>";
   break; 
  } 

  response.println("<TD NOWRAP>&nbsp;"+status+"&nbsp;</TD>");
  response.println("</TR>");

  // Either array may be null, in which case its block is skipped.
  String output[]=eoc.getOutputContent();
  String error[]=eoc.getErrorContent();

  response.println("<TR BGCOLOR=\"#EEEEEE\">");
  response.println("<TD NOWRAP VALIGN=TOP>&nbsp;OS Output:&nbsp;</TD>");
  response.println("<TD NOWRAP>");
  // Becomes true only on a non-empty line; it then inserts a <BR> between the stdout and stderr
  // blocks, and when both are empty a lone &nbsp; keeps the cell from collapsing.
  boolean somethingDisplayed=false;
  if(output!=null)
  {
   for(int i=0;i<output.length;i++)
   {
    if(i>0) response.println("<BR>");
    response.print("&nbsp;"+Lib.toHtmlText(output[i],true)+"&nbsp;");
    if(output[i].length()>0) somethingDisplayed=true;
   }
  }
  if(somethingDisplayed) response.println("<BR>");

  if(error!=null)
  {
   for(int i=0;i<error.length;i++)
   {
    if(i>0) response.println("<BR>");
    response.print("&nbsp;"+Lib.toHtmlText(error[i],true)+"&nbsp;");
    if(error[i].length()>0) somethingDisplayed=true;

   }
  }

  if(!somethingDisplayed) response.println("&nbsp;");

  response.println("</TD>");
  response.println("</TR>");

  response.println("</TABLE>");

  String directoryHeaderMsg=null; 
  if(exitStatusIsOk)
  {
   File cFile=new File(classFilePath);
   // Exit 0 alone is not enough: the class file must exist and have been modified less than 5000
   // ms ago, e.g. 3000 ms old gives the message and auto-close, 8000 ms old gives neither, so a
   // class left from an earlier build is not reported as created.
   if(cFile.exists() && ((System.currentTimeMillis()-cFile.lastModified())<5000L)) 
   {
    directoryHeaderMsg="Program "+cFile.getName()+" created";
    response.println("<P>&nbsp;<B><FONT COLOR=RED>"+Lib.toHtmlText(directoryHeaderMsg)+"</FONT></B>"); 
    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
    // The 5000 ms close delay is longer than the 1000 ms opener refresh scheduled below, so the
    // refresh fires while this window is still open.
    response.println("window.setTimeout(\"PopupWindowCloseOnly()\", 5000);");
    response.println("// -->");
    response.println("</script>");
   }
  }
 
  //refresh opener
  if(exitStatusIsOk)
  {
   // The opener is refreshed on every exit 0, even without a fresh class file; the header message
   // parameter is then left out.
   String hrefClass="/syteto/webadmininterface/PopupDirectoryNavigatorWeblet?selectDir="+selectDir;
   hrefClass=hrefClass+"&action=highlightCompiledClass&compiledClassB64="+Base64Encoder.encodeForCGI(classFilePath);
   if(directoryHeaderMsg!=null) hrefClass=hrefClass+"&directoryHeaderMessageB64="+Base64Encoder.encodeForCGI(directoryHeaderMsg);

   response.println("<script type=\"text/javascript\">");
   response.println("<!--");
   // The script reads the opener object, so it acts on the window that opened this popup.
   response.println("window.setTimeout(\"opener.location.href='"+hrefClass+"'\", 1000);");
   response.println("// -->");
   response.println("</script>");
  }
 
  htmlFooter(response); 

}

 /**
  * Emits the head, the body start, the JavaScript helpers used by the toolbar links and by
  * execute's close timer, and the toolbar itself; filePathB64 must already be CGI-encoded because
  * it goes straight into the Refresh link.
  */
 private void htmlHeader(HttpRequest request, HttpResponse response,String filePathB64) throws IOException
 {
  response.println("<HTML>");
  response.println("<HEAD>");
  response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
  response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
  response.println("<TITLE>PRX: Project Navigator - Compile Java&trade; Program</TITLE>");
  response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
  response.println("</HEAD>");
  
  response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"",request));
  response.println("<script type=\"text/javascript\">"); 
  response.println("<!--");
  response.println("window.focus();");

  response.println("function PopupWindowAboutProxySniffer() {");
  response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
  response.println("}");

  response.println("function PopupHelp() {");
  response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigatorJavaCompiler.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
  response.println("}");

  response.println("function PopupNotImplemented() {");
  response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
  response.println("}");

  response.println("");
  response.println("function PopupWindowClose() {");
  // PopupWindowClose hands focus back to an open opener before closing, while
  // PopupWindowCloseOnly, used by the timer, just closes.
  response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
  response.println("window.close();");
  response.println("return false;");
  response.println("}");

  response.println("function PopupWindowCloseOnly() {");
  response.println("window.close();");
  response.println("return false;");
  response.println("}");

  response.println("// -->");
  response.println("</script>");
 

 
  response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
  response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
  response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");

  response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Compile Java&trade; Program</SPAN></TD>"); 
   response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    // The link carries only filePathB64, so a reload runs execute with no selectDirB64 parameter.
    response.println("<TD ALIGN=CENTER><A HREF=\""+request.getRequest()+"?filePathB64="+filePathB64+"\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Retry</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("</TABLE>");
   response.println("</TD>");
  response.println("</TR></TABLE>");


  response.println("<HR SIZE=1>");


 }

 /**
  * Closes the body and html elements opened by htmlHeader, so it must be the last output of
  * execute.
  */
 private void htmlFooter(HttpResponse response)
 {
  response.println("</BODY>");
  response.println("</HTML>");
 }



}
