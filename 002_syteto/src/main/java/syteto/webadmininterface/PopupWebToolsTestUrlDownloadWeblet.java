/*
 * Sends the body of the last Test URL result as the whole HTTP response, with no HTML around it.
 * execute takes the thread from the WebAdminHashtable and answers 404 while it is missing, still
 * running or without content. Otherwise it sets the content type, inline or as an attachment, then
 * the no-cache headers, and finally the decompressed content.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.HttpTestURL;

/**
 * Returns the response content of the last 'Test URL' run of the web tools (the thread stored in
 * the WebAdminHashtable under "PopupWebToolsTestUrlThread"): inline with its content type, or with
 * download=1 as an attachment.
 */
public class PopupWebToolsTestUrlDownloadWeblet implements HttpdWebletInterface
{
  public PopupWebToolsTestUrlDownloadWeblet () {}

  public void execute (HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception
  {
    boolean download = request.getParameterAsInt ("download") == 1;

    PopupWebToolsTestUrlThread httpTestUrlThread = (PopupWebToolsTestUrlThread) WebAdminHashtable.getAttribute ("PopupWebToolsTestUrlThread");
    // The checks are ordered so that getResult is only called on a thread that exists and has
    // ended.
    if ((httpTestUrlThread == null) || (httpTestUrlThread.isAlive () == true) || (httpTestUrlThread.getResult ().hasContent () == false))
    {
      response.setError (404, "no response content available");
      return;
    }
    HttpTestURL httpTestURL = httpTestUrlThread.getResult ();

    if (download == true)
    {
      // file name = last element of the requested path
      String fileName = httpTestURL.getRequestFile ();
      if (fileName == null) fileName = "";
      // The query string is cut off first, then everything up to the last '/'; e.g.
      // /img/logo.gif?v=2 gives logo.gif, while /dir/ gives an empty name that becomes content.
      if (fileName.indexOf ('?') != -1) fileName = fileName.substring (0, fileName.indexOf ('?'));
      fileName = fileName.substring (fileName.lastIndexOf ('/') + 1);
      if (fileName.length () == 0) fileName = "content";

      response.setContentType ("application/force-download; name=\"" + fileName + "\"");
      response.setAdditionalHeaderField ("Content-Transfer-Encoding", "binary");
      response.setAdditionalHeaderField ("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }
    else
    {
      // Inline display reuses the Content-Type the tested server sent, and
      // application/octet-stream when it sent none.
      String contentType = httpTestURL.getHeaderField ("Content-Type");
      if (contentType == null) contentType = "application/octet-stream";
      response.setContentType (contentType);
    }
    // These standard no-cache headers make the browser fetch the content again after a new Test
    // URL run instead of reusing an older result.
    response.setAdditionalHeaderField ("Expires", "0");
    response.setAdditionalHeaderField ("Cache-Control", "no-cache, must-revalidate");
    response.setAdditionalHeaderField ("Pragma", "no-cache");

    response.setContent (httpTestURL.getDecompressedContent ());
  }
}
