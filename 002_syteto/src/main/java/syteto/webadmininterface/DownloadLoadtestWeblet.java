package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.generator.CreateLoadtestProgram;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.PKCS12Container;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.utils.ExternalParamFile;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * This weblet creates the Loadtest Java program and prepares it for download
 * or for display as plain text.
 */
public class DownloadLoadtestWeblet implements HttpdWebletInterface
{
   /**
    * This weblet creates the Loadtest Java program and prepares for download.
    *
    * @param request The HTTP request for this weblet.
    * @param response The HTTP response object used to set the response header fields
    *                 and the response data.
    * @param httpdProperty HTTP server properties.
    */
   public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperty) throws Exception
   {
      // The key decides below whether the PKCS12 container is fetched and whether certificate
      // options are applied.
      Key key = ProxySnifferSettings.key;
      
      // A missing class name becomes "", which yields the file names ".java" and ".prxdat".
      String className = nullToString(request.getParameter("classname"));
      // modify the file name of the stored dump info to match the class name
      WebAdmin.getProxyDataDumpInfo().setFilename(className + ".prxdat");
      String filename = className + ".java";
      // if use NextProxyConfig?
      int n = request.getParameterAsInt("useNextProxyConfig");
      // Only the value 1 enables an option; every other value leaves it off.
      boolean useNextProxyConfig = n==1? true: false;
      // if only show the text but not download the file?
      n = request.getParameterAsInt("displayOnly");
      boolean isDisplayOnly = n==1? true: false;
      // The HTTP content test for an HTTP request
      int selectedContentTest = request.getParameterAsInt("selectContentTest");
      int selectedCharEncoding = request.getParameterAsInt("selectCharEncoding");
      int selectedHttpProtocolVersion = request.getParameterAsInt("selectHttpProtocolVersion");
      // if allow keep alive
      n = request.getParameterAsInt("allowKeepAlive");
      boolean allowKeepAlive = n==1? true: false;
      // if strip the referer header?
      n = request.getParameterAsInt("stripReferer");
      boolean stripReferer = n==1? true: false;
      // if accept all?
      n = request.getParameterAsInt("acceptAll");
      boolean acceptAll = n==1? true: false;
      // if use basic authentication from a file
      n = request.getParameterAsInt("useBasicAuthFile");
      boolean useBasicAuthFile = n==1? true: false;
      // if add Digest authentication
      n = request.getParameterAsInt("addDigestSupport");
      boolean addDigestSupport = n==1? true: false;
      int digestSupportOption = request.getParameterAsInt("digestSupportOption");
      String digestUsername = request.getParameterString("digestUsername");
      String digestPassword = request.getParameterString("digestPassword");
      // if add NTLM authentication
      n = request.getParameterAsInt("addNTLMsupport");
      boolean addNtlmSupport = n==1? true: false;
      int ntlmSupportOption = request.getParameterAsInt("ntlmSupportOption");
      // if add PKCS12 certificates and how?
      n = request.getParameterAsInt("addPKCS12support");
      boolean addPkcs12Support = n==1? true: false;
      int pkcs12SupportOption = request.getParameterAsInt("pkcs12SupportOption");
      // select how the loadtest source file is structured
      int codeStructureModel = request.getParameterAsInt("codeStructureModel");
      // the description text of the java source
      String description = request.getParameterString("testDescription");
      
      DisplayListCache displayListCache = new DisplayListCache();
      displayListCache.getFromSession(request);
      // Each call on adminCmd queries the proxy admin port.
      ProxyAdminNetCmd adminCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);

      NextProxyConfig nextProxyConfig = null;
      if (useNextProxyConfig)
         nextProxyConfig = adminCmd.getProxyRecoderSettings().getNextProxyConfig();
      NtlmConfig ntlmConfig = null;
      if (addNtlmSupport)
         ntlmConfig = adminCmd.getNtlmAuthentication();
      PKCS12Container pkcs12Container = null;
      // pkcs12Container stays null unless SSL is enabled. It is therefore dereferenced further
      // down only under the same key check.
      if (key.isSslEnabled())
         pkcs12Container = adminCmd.getPkcs12Container();

      // varSourceHandler specifies how a variable is populated,
      // varHandler stores all variable objects.
      ProxySnifferVarSourceHandler varSourceHandler = adminCmd.getVarSourceHandler();
      // When cleanup changed the handlers, they are stored back on the proxy. The same cleaned
      // objects are then passed to write, so the generated program never refers to removed
      // records.
      ProxySnifferVarHandler varHandler = adminCmd.getVarHandler();
      // remove references to data records that no longer exist and store the cleaned handlers
      if (varHandler.cleanupInvalidDataRecordId(displayListCache,varSourceHandler))
      {
         adminCmd.setVarSourceHandler(varSourceHandler);
         adminCmd.setVarHandler(varHandler);
      }
      
      // if download file, or render as plain text?
      if (!isDisplayOnly)
      {
         // The file name comes from the class name parameter and is inserted into the quoted
         // header values as is.
         response.setContentType("application/force-download; name=\"" + filename + "\"");
         response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
         response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + filename + "\"");
      }
      else
         response.setContentType("text/plain");
      // These headers stop the browser from caching, so every request regenerates the program.
      response.setAdditionalHeaderField("Expires", "0");
      response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
      response.setAdditionalHeaderField("Pragma", "no-cache");

      // 64 KB is only the initial size; the buffer grows as needed.
      ByteArrayOutputStream stream = new ByteArrayOutputStream(65536);
      PrintWriter pw = new PrintWriter(stream);
      
      CreateLoadtestProgram loadtest = new CreateLoadtestProgram(nextProxyConfig,selectedContentTest,filename);
      loadtest.setCharEncoding(selectedCharEncoding);
      loadtest.setHttpProtocolVersion(selectedHttpProtocolVersion);
      loadtest.allowKeepAlive(allowKeepAlive);
      loadtest.stripReferer(stripReferer);
      loadtest.acceptAll(acceptAll);
      // if use basic authentication username and password from a file?
      if (useBasicAuthFile)
         loadtest.useBasicAuthFile();
      if (addDigestSupport)
         loadtest.setDigestAuthentication(digestSupportOption,digestUsername,digestPassword);
      if (addNtlmSupport)
         loadtest.setNtlmAuthentication(ntlmConfig,ntlmSupportOption);
      if (key.isSslEnabled())
      {
         // Option 1 embeds the active certificate and does nothing when there is no active item.
         // Option 2 only adds a PKCS12 option to the generated program.
         if (addPkcs12Support && pkcs12Container.hasActiveItem() && pkcs12SupportOption == 1)
            loadtest.embedPKCS12certificate(pkcs12Container.getActiveItem().writeToStringFormat());
         else if (addPkcs12Support && pkcs12SupportOption == 2)
            loadtest.addPKCS12option();
      }
      loadtest.setCodeStructureModel(codeStructureModel);
      loadtest.setTestDescription(description);
      loadtest.write(displayListCache,adminCmd,varSourceHandler,varHandler,pw);

      // Print External Parameter File if used
      ExternalParamFile paramFile = loadtest.getExternalParamFile();
      // The external parameter file is appended as a Java comment only in display mode; a download
      // contains the program alone.
      if (paramFile.getParamCount() > 0 && isDisplayOnly)
      {
         pw.println("/*");
         pw.println("# File "+paramFile.getFilename());
         paramFile.write(pw);
         pw.println("*/");
      }
      
      // The PrintWriter must be flushed before toByteArray, otherwise buffered characters would be
      // missing from the content.
      pw.flush();
      stream.flush();
      response.setContent(stream.toByteArray());
      pw.close();
      stream.close();
   }
   
   private static String nullToString(String s)
   {
      if (s == null)
         return "";
      return s;
   }
}
