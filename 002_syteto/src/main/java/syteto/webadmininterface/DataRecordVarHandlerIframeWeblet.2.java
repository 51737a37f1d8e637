package syteto.webadmininterface;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestContentTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestFileTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestHeader;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestHeaderTextPattern;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceTextfile;

import java.io.File;
import java.util.Vector;

/**
 * Weblet for the data-record var handler iframe. The shown helpers render an input-error page,
 * bind a var to every matching recorded HTTP request, derive var names, and list candidate input
 * files from the project directory.
 */
public class DataRecordVarHandlerIframeWeblet implements HttpdWebletInterface {
  

   /**
    * Reports an initial value type that is not allowed for the chosen var scope. It then shows the
    * allowed combinations and a Continue form. The table is fixed HTML and does not ask
    * ProxySnifferVar, so any change to the allowed combinations needs a matching edit here.
    */
   private static void  displayVarHandlerInvalidInitialValueType( HttpRequest request, HttpResponse response, int scope, int initialValueType ) {

      String okCell = "<TD NOWRAP>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/okBlack.gif\" WIDTH=12 HEIGHT=10>&nbsp;</TD>";
      String okCellSup1 = "<TD NOWRAP>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/okBlack.gif\" WIDTH=12 HEIGHT=10>&sup1;&nbsp;</TD>";
      String okCellSup2 = "<TD NOWRAP>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/okBlack.gif\" WIDTH=12 HEIGHT=10>&sup2;&nbsp;</TD>";
      String okCellSup3 = "<TD NOWRAP>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/okBlack.gif\" WIDTH=12 HEIGHT=10>&sup3;&nbsp;</TD>";
      String dashCell = "<TD ALIGN=CENTER>-</TD>";
      
      response.println("<B><FONT COLOR=RED>Input Error:</FONT></B> initial value<BR>" );
      response.println("<B>" + ProxySnifferVar.initialValueTypeToString( initialValueType ) + "</B><BR>" );
      response.println("not supported for <B>[" + ProxySnifferVar.scopeToString( scope ) + " var]</B><BR>&nbsp;<BR>" );
      response.println("<SPAN class=\"smallFormText\">Supported combinations of var scope and initial values are:</SPAN><BR>" );
      response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>" );
      
      response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");

      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\" BGCOLOR=\"#CCCCCC\">&nbsp;<B>Initial Value</B>&nbsp;</TD>");
      response.println("<TD NOWRAP ALIGN=CENTER class=\"smallFormText\" BGCOLOR=\"#CCCCCC\">&nbsp;<B>G</B>&nbsp;</TD>");
      response.println("<TD NOWRAP ALIGN=CENTER class=\"smallFormText\" BGCOLOR=\"#CCCCCC\">&nbsp;<B>U</B>&nbsp;</TD>");
      response.println("<TD NOWRAP ALIGN=CENTER class=\"smallFormText\" BGCOLOR=\"#CCCCCC\">&nbsp;<B>L</B>&nbsp;</TD>");
      response.println("<TD NOWRAP ALIGN=CENTER class=\"smallFormText\" BGCOLOR=\"#CCCCCC\">&nbsp;<B>IL</B>&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;fixed value&nbsp;</TD>");
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;null&nbsp;</TD>");
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println("</TR>");
 
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;current user counter&nbsp;</TD>");
      response.println( dashCell );
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println("</TR>"); 

      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;loop counter&nbsp;</TD>");
      response.println( okCellSup1 );
      response.println( okCellSup2 );
      response.println( dashCell );
      response.println( dashCell );
      response.println("</TR>");  
    
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;inner loop counter&nbsp;</TD>");
      response.println( dashCell );
      response.println( dashCell );
      response.println( dashCell );
      response.println( okCell );
      response.println("</TR>");  
    
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;system time milliseconds&nbsp;</TD>");
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println("</TR>");  
     
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;load source ip host name&nbsp;</TD>");
      response.println( okCell );
      response.println( okCellSup3 );
      response.println( okCellSup3 );
      response.println( dashCell );
      response.println("</TR>");  
     
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;load source ip address&nbsp;</TD>");
      response.println( okCell );
      response.println( okCellSup3 );
      response.println( okCellSup3 );
      response.println( dashCell );
      response.println("</TR>");  
    
    
      response.println("</TABLE>");
      response.println("&nbsp;<BR>");
   
      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      response.println("<TR><TD class=\"smallFormText\"><B>G</B></TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;[global var]</TD></TR>");
      response.println("<TR><TD class=\"smallFormText\"><B>U</B></TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;[user var]</TD></TR>");
      response.println("<TR><TD class=\"smallFormText\"><B>L</B></TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;[loop var]</TD></TR>");
      response.println("<TR><TD class=\"smallFormText\"><B>IL</B></TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;[inner loop var]</TD></TR>");
      response.println("</TABLE>");
      response.println("&nbsp;<BR>");

      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      response.println("<TR><TD>&sup1;</TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;loop counter over all users</TD></TR>");
      response.println("<TR><TD>&sup2;</TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;loop counter per user</TD></TR>");
      response.println("<TR><TD>&sup3;</TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;multihomed support included</TD></TR>");
      response.println("</TABLE>");
      response.println("&nbsp;<BR>");
      
      // The form posts back to the same request URL with action askCreateNewVar, which returns the
      // user to var creation. index and displayIndex are read as ints, so they can be echoed
      // without escaping.
      response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
      response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
      response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
      response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"askCreateNewVar\">");
      // escape the posted value before echoing it into the HTML attribute
      String javaVarName = String.valueOf(request.getParameterString("javaVarName"))
            .replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
      response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"javaVarName\" VALUE=\"" + javaVarName + "\">");
      response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
      response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
      response.println("</FORM>");
   }
   
   /**
    * Adds one content text pattern assigner, keyed by record id, for each recorded HTTP request
    * whose body holds the pattern at patternMatchIndex. Records that are not HTTP data, have no
    * request, have no content type, have a zero length, are multipart/form-data or are not ASCII
    * are skipped.
    */
   private static void  assignVarToAllHttpRequestContentTextPattern(DisplayListCache cache, ProxySnifferVarHandler proxySnifferVarHandler, 
         String  selectJavaVarName, String reordedValue, String findTextPattern, int patternMatchIndex) {
      
      ProxySnifferVar  var = proxySnifferVarHandler.getVar(selectJavaVarName);
      DisplayListCacheItem itemList[] = cache.getItemList();  
      for (int i=0; i<itemList.length; i++) {
         if (itemList[i].getProxyDataRecord().isDataTypeHttpData()) {
            if (itemList[i].getProxyDataRecord().hasHttpRequest()) {
            
               syteto.proxysniffer.HttpRequest httpRequest = itemList[i].getProxyDataRecord().getHttpRequest();
               String contentType = httpRequest.getContentType();
          
               if (contentType!=null) {
                  if (httpRequest.getContentLength() > 0) {
                     // multipart content is not parsed
                     if (!contentType.equalsIgnoreCase("multipart/form-data") && httpRequest.isAsciiContent()) {
                        String content = httpRequest.getContentString();
                        int newOccurrencePosition = ProxySnifferVarAssignerRequestContentTextPattern.findMatchTextIndex(content, findTextPattern, patternMatchIndex);
                        // -1 means the pattern was not found at the requested occurrence, so no
                        // assigner is added for this record.
                        if (newOccurrencePosition != -1) {                  
                           ProxySnifferVarAssignerRequestContentTextPattern  varAssigner = (ProxySnifferVarAssignerRequestContentTextPattern)
                                    var.addVarAssigner( new ProxySnifferVarAssignerRequestContentTextPattern(selectJavaVarName, itemList[i].getProxyDataRecord().getId(), 
                                                                                                             reordedValue, findTextPattern, patternMatchIndex));
                        }
                     }
                  }
               }
            }
         }
      }
   }
   
   /**
    * Adds one file text pattern assigner for each recorded request whose URI holds findTextPattern
    * at occurrence patternMatchNumber. The URI is matched; requestedFileNameTextPattern is only
    * stored in the new assigner.
    */
   private static void  assignVarToAllHttpRequestFileTextPattern(DisplayListCache cache, ProxySnifferVarHandler proxySnifferVarHandler, 
                     String selectJavaVarName, String requestedFileNameTextPattern, String findTextPattern, int patternMatchNumber) {
          
      ProxySnifferVar  var = proxySnifferVarHandler.getVar(selectJavaVarName);
      DisplayListCacheItem itemList[] = cache.getItemList();  
      for (int i=0; i<itemList.length; i++) {
         String fileName = null;
         if (itemList[i].getProxyDataRecord().isDataTypeHttpData()) {
            if (itemList[i].getProxyDataRecord().hasHttpRequest()) {
               fileName = itemList[i].getProxyDataRecord().getHttpRequest().getUri();
               int newOccurrencePosition = ProxySnifferVarAssignerRequestFileTextPattern.findMatchTextIndex(fileName, findTextPattern, patternMatchNumber);
               if (newOccurrencePosition != -1) {
                  ProxySnifferVarAssignerRequestFileTextPattern  varAssigner = (ProxySnifferVarAssignerRequestFileTextPattern)
                           var.addVarAssigner( new ProxySnifferVarAssignerRequestFileTextPattern(selectJavaVarName, itemList[i].getProxyDataRecord().getId(), 
                                                                                                 requestedFileNameTextPattern, findTextPattern, patternMatchNumber));
               }    
            }
         }
      }
   }
   
   /**
    * Copies the settings of the given header assigner to every recorded request that has its
    * header field, one new assigner per record id. Assign method 1 binds whenever the field is
    * present, and method 2 also needs the replace text to be found. Any other method adds nothing.
    */
   private static void assignVarToAllHttpRequestHeader(DisplayListCache cache, ProxySnifferVarHandler handler, ProxySnifferVarAssignerRequestHeader varAssigner) {
      ProxySnifferVar  var = handler.getVar(varAssigner.getVarName());
      DisplayListCacheItem itemList[] = cache.getItemList();  
      for (int i=0; i<itemList.length; i++) {
         if (itemList[i].getProxyDataRecord().isDataTypeHttpData()) {
            if (itemList[i].getProxyDataRecord().hasHttpRequest()) {
               String fieldValue = itemList[i].getProxyDataRecord().getHttpRequest().getHeaderField(varAssigner.getFieldName());
               if (fieldValue != null) {
                  if (varAssigner.getAssignMethod() == 1) {
                     ProxySnifferVarAssignerRequestHeader  newVarAssigner = (ProxySnifferVarAssignerRequestHeader)
                              var.addVarAssigner(new ProxySnifferVarAssignerRequestHeader(varAssigner.getVarName(), itemList[i].getProxyDataRecord().getId(), 
                                                                                          varAssigner.getReordedValue(), varAssigner.getFieldName(), varAssigner.getAssignMethod(), varAssigner.getReplaceText(), 
                                                                                          varAssigner.getReplaceOccurrencePosition(), varAssigner.getValueAction()));
                  
                  }
                  if (varAssigner.getAssignMethod() == 2) {
                     boolean assign = false;
                     int newOccurrencePosition = -1;
                     newOccurrencePosition = ProxySnifferVarAssignerRequestHeader.findMatchTextIndex(fieldValue, varAssigner.getReplaceText(), varAssigner.getReplaceOccurrencePosition());
                     // With occurrence position 0, a match at index 0 does not count; the index
                     // must be greater than 0. With any other position, an index of 0 or more is
                     // enough.
                     if (varAssigner.getReplaceOccurrencePosition() == 0) {
                        if (newOccurrencePosition > 0) assign = true;
                     }   
                     else {
                        if (newOccurrencePosition >= 0) assign = true;   
                     }   
                             
                     if (assign) {
                        ProxySnifferVarAssignerRequestHeader  newVarAssigner = (ProxySnifferVarAssignerRequestHeader)
                                 var.addVarAssigner(new ProxySnifferVarAssignerRequestHeader(varAssigner.getVarName(), itemList[i].getProxyDataRecord().getId(), 
                                                                                             varAssigner.getReordedValue(), varAssigner.getFieldName(), varAssigner.getAssignMethod(), varAssigner.getReplaceText(), 
                                                                                             varAssigner.getReplaceOccurrencePosition(), varAssigner.getValueAction()));
                        }                                                   
                  }
               }
            }
         }
      }
   }
   
   /**
    * Copies the given header text pattern assigner to every recorded request whose headers contain
    * its replace text. Occurrence position and value action are taken from the template.
    */
   private static void assignVarToAllHttpRequestHeaderTextPattern(DisplayListCache cache, ProxySnifferVarHandler handler, ProxySnifferVarAssignerRequestHeaderTextPattern varAssigner) {
      ProxySnifferVar  var = handler.getVar(varAssigner.getVarName());
      DisplayListCacheItem itemList[] = cache.getItemList();  
      for (int i=0; i<itemList.length; i++) {
         if (itemList[i].getProxyDataRecord().isDataTypeHttpData()) {
            if (itemList[i].getProxyDataRecord().hasHttpRequest()) {
               if (itemList[i].getProxyDataRecord().getHttpRequest().hasHeaderFieldTextPattern(varAssigner.getReplaceText())) {
                  ProxySnifferVarAssignerRequestHeaderTextPattern  newVarAssigner = (ProxySnifferVarAssignerRequestHeaderTextPattern)
                           var.addVarAssigner(new ProxySnifferVarAssignerRequestHeaderTextPattern(varAssigner.getVarName(), itemList[i].getProxyDataRecord().getId(), 
                                                                                       varAssigner.getReordedValue(), varAssigner.getReplaceText(), 
                                                                                       varAssigner.getReplaceOccurrencePosition(), varAssigner.getValueAction()));
               }
            }
         }
      }
   }
   
   /**
    * Same as the overload above, but built from plain values. Occurrence position and value action
    * are always passed as 0.
    */
   private static void assignVarToAllHttpRequestHeaderTextPattern(DisplayListCache cache, ProxySnifferVarHandler handler, 
                                                                  String  selectJavaVarName, String reordedValue, String headerFieldTextPattern) {
 
      ProxySnifferVar  var = handler.getVar(selectJavaVarName);
      DisplayListCacheItem itemList[] = cache.getItemList();  
      for (int i=0; i<itemList.length; i++) {
         if (itemList[i].getProxyDataRecord().isDataTypeHttpData()) {
            if (itemList[i].getProxyDataRecord().hasHttpRequest()) {
               if (itemList[i].getProxyDataRecord().getHttpRequest().hasHeaderFieldTextPattern(headerFieldTextPattern)) {
                  ProxySnifferVarAssignerRequestHeaderTextPattern  varAssigner = (ProxySnifferVarAssignerRequestHeaderTextPattern)
                           var.addVarAssigner(new ProxySnifferVarAssignerRequestHeaderTextPattern(selectJavaVarName, itemList[i].getProxyDataRecord().getId(), 
                                                                                       reordedValue, headerFieldTextPattern, 0, 0));
               }
            }
         }
      }
   }

   /**
    * Builds a var name from inputString by keeping only ASCII letters and digits, so "my-var.1"
    * becomes "myvar1". A suffix is added when mustBeUnique is set and the name is taken, or always
    * when the name is a Java keyword.
    */
   public  static String getDefaultVarName(String inputString, boolean mustBeUnique, ProxySnifferVarHandler proxySnifferVarHandler) {
      StringBuffer  javaVarName = new StringBuffer();
      for (int i=0; i<inputString.length(); i++) {
         char c = inputString.charAt(i);
         if (c >= 'A' && c <= 'Z')              // A-Z
            javaVarName.append(c);
         else
            if (c >= 'a' && c <= 'z')           // a-z
               javaVarName.append(c);
            else
               if (c >= '0' && c <= '9')        // 0-9
                  javaVarName.append(c);
      }
      String javaVarNameString = javaVarName.toString();
      
      // remove "_" sequences in javaVarNameString if they are at the beginning of the string:
      while (javaVarNameString.startsWith("_")) javaVarNameString = javaVarNameString.substring(1);
      
      // A keyword gets a suffix even when mustBeUnique is false, because it can never be used as a
      // name as it stands.
      if (mustBeUnique || ProxySnifferVarHandler.isJavaKeyword(javaVarNameString)) {
         if (proxySnifferVarHandler.getVar(javaVarNameString) != null || ProxySnifferVarHandler.isJavaKeyword(javaVarNameString)) {  
            // Suffixes start at _1 and count up until an unused name is found. For example, if
            // "myvar" and "myvar_1" exist, the result is "myvar_2". The loop ends only when a free
            // name is found.
            int i=1;
            while (true) {
               String name = javaVarNameString + "_" + i;
               if (proxySnifferVarHandler.getVar(name) == null)  return name;         
               else i++;   // name still in use
            }
         } else return javaVarNameString;
      } else return javaVarNameString;      
   }
  
   /**
    * Returns defaultVarName if it is unused. Otherwise the first suffix tried is _2, not _1: "x"
    * taken gives "x_2", and "x" and "x_2" taken gives "x_3".
    */
   private static String getNewVarName(ProxySnifferVarHandler proxySnifferVarHandler, String defaultVarName) {
      if (proxySnifferVarHandler.getVar(defaultVarName) == null) return defaultVarName;               
      String newVarName = defaultVarName;         
      int i=1;
      while (true) {
         // On the first pass newVarName still equals defaultVarName, which is already known to be
         // in use, so this check only succeeds once a suffix has been added.
         if (proxySnifferVarHandler.getVar(newVarName) == null)  return newVarName;               
         else {
            i++;   // name still in use
            newVarName = defaultVarName + "_" + i;
         }
      }
   } 
   
   /**
    * Lists the names of plain candidate input files in the current project directory. Returns an
    * empty array when there is no project directory, when the path does not exist, or when it is
    * not a directory. The order follows File.listFiles, which guarantees no order.
    */
   private String[]  doDirectoryLoopupForInputFiles(HttpRequest request) {
      Vector inputFileList = new Vector();
      
      String inputPath = WebUserContextFilter.getWebUserContext(request).getCurrentProjectDirectory();
      
      if (inputPath == null) return new String[0];
    
      File inputFile = new File(inputPath);
      if (inputFile.exists()) {
         if (inputFile.isDirectory()) {
            File[] fileList = inputFile.listFiles();
            for (int j=0; j<fileList.length; j++) {
               
               String fileName = fileList[j].getName();
               // Only names accepted by ProxySnifferVarSourceTextfile are kept, before the
               // extension filter is applied.
               if (ProxySnifferVarSourceTextfile.isValidFileName(fileName)) {
               
                  // skip program, project, archive, document and image files:
                  String tmpFileName = fileList[j].getName().toLowerCase();
                  // The extensions are compared on the lower-cased name, so ".JAR" and ".jar" are
                  // both skipped.
                  if (!tmpFileName.endsWith(".class") && !tmpFileName.endsWith(".java") && !tmpFileName.endsWith(".zip") && !tmpFileName.endsWith(".xml") && !tmpFileName.endsWith(".prxres") 
                            && !tmpFileName.endsWith(".prxdat") && !tmpFileName.endsWith(".prxscn") && !tmpFileName.endsWith(".exe")&& !tmpFileName.endsWith(".bat")
                            && !tmpFileName.endsWith(".pdf") && !tmpFileName.endsWith(".doc") && !tmpFileName.endsWith(".docx")
                            && !tmpFileName.endsWith(".gif") && !tmpFileName.endsWith(".jpg") && !tmpFileName.endsWith(".bmp")
                            && !tmpFileName.endsWith(".dll") && !tmpFileName.endsWith(".jar")) {
                     inputFileList.addElement(fileList[j].getName());
                  }
               }
            }  
         }
      }
      
      // Copies the Vector into a String array of the same size. An empty list gives a zero-length
      // array, never null.
      String inputFileArray[] = new String[inputFileList.size()];
      for (int i=0; i<inputFileList.size(); i++) {
         inputFileArray[i] = (String)(inputFileList.elementAt(i));
      }
      return inputFileArray;
   } 
}
