/*
 * Exports recorded HTTP data as a downloadable dump file. For the chosen session it takes the
 * record list, the variable handlers and the session filter from the proxy through the admin
 * command channel. ProxyDataDump writes these, along with the project name, author and comment,
 * into a byte buffer, which is sent as an attachment. The dump and its file name are then kept in
 * WebAdmin, where DownloadLoadtestWeblet later renames that file name to match the generated
 * class.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataDump;
import syteto.proxysniffer.ProxyDataDumpInfo;
import syteto.proxysniffer.ProxyDataDumpSessionFilter;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class DownloadStoreDataWeblet implements HttpdWebletInterface
{
   public void execute(HttpRequest request,HttpResponse response,HttpdProperties httpdProperty) throws Exception
   {
      int sessionIndex = request.getParameterAsInt("sessionIndex");
      // A sessionIndex of -1 is mapped to 0, so the current session is exported.
      if (sessionIndex == -1)
         sessionIndex = 0;
      String filename = request.getParameter("filename");
      String projectName = request.getParameter("projectName");
      String author = request.getParameter("author");
      String comment = request.getParameter("comment");

      ProxyAdminNetCmd cmd = new ProxyAdminNetCmd(WebAdmin.adminHost,WebAdmin.adminPort);
      Vector recordVector = null;
      ProxySnifferVarSourceHandler varSourceHandler = null;
      ProxySnifferVarHandler varHandler = null;
      ProxyDataDumpSessionFilter filter = null;
      // select the current session or one of the alternate record lists of the proxy server
      switch (sessionIndex)
      {
      case 0: // current session
         recordVector = cmd.getRecordVector();
         varSourceHandler = cmd.getVarSourceHandler();
         varHandler = cmd.getVarHandler();
         filter = cmd.getSessionFilter();
         break;
      // Alternate record lists are paired with new handler objects instead of the proxy's current
      // variable handlers, while the session filter still comes from the proxy.
      case 1:
         // Index 1 reads alternate list 0, and index 2 reads alternate list 1. Any other index
         // leaves every argument of ProxyDataDump null.
         recordVector = cmd.getAlternateRecordVector(0);
         varSourceHandler = new ProxySnifferVarSourceHandler();
         varHandler = new ProxySnifferVarHandler();
         filter = cmd.getSessionFilter();
         break;
      case 2:
         recordVector = cmd.getAlternateRecordVector(1);
         varSourceHandler = new ProxySnifferVarSourceHandler();
         varHandler = new ProxySnifferVarHandler();
         filter = cmd.getSessionFilter();
         break;
      }

      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(stream);
      ProxyDataDump proxyDataDump = new ProxyDataDump(recordVector,
            varSourceHandler,varHandler,filter,projectName,author,comment);
      // The dump goes through a DataOutputStream into memory. The flush that follows is needed so
      // toByteArray returns the complete output.
      proxyDataDump.writeObject(dout);
      dout.flush();
      stream.flush();
      dout.close();
      stream.close();

      response.setContentType("application/force-download; name=\"" + filename + "\"");
      response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
      response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + filename + "\"");
      response.setAdditionalHeaderField("Expires", "0");
      response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
      response.setAdditionalHeaderField("Pragma", "no-cache");
      // The dump info is recorded in WebAdmin before the content is set, so later weblets work
      // with the data that was just downloaded.
      WebAdmin.setProxyDataDumpInfo(new ProxyDataDumpInfo(proxyDataDump,filename));
      response.setContent(stream.toByteArray());
   }
}
