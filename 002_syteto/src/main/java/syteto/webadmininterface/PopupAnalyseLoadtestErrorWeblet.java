package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;

import java.io.IOException;

/**
* Show load test error details, pop-up window.
* <P>
*/
public class PopupAnalyseLoadtestErrorWeblet implements HttpdWebletInterface {


  /**
* Pop-up weblet to show a load test result's error details in a FRAMESET with a selection frame and a display frame.<BR>
* <B>Parameters:</B><BR>
* <UL>
*  <LI>'key':
*   <UL>
*    <LI>Key of the load test result in the internal Load Test Result Cache.
*   </UL>
*  <LI>'backContext':
*   <UL>
*    <LI>Back context of the calling weblet, passed on to both frames.
*   </UL>
*  <LI>'selectAll': (OPTIONAL)
*   <UL>
*    <LI>If present with value 1, passed on to both frames.
*   </UL>
*  <LI>'dataRecordIndex': (OPTIONAL)
*   <UL>
*    <LI>If present, passed on to both frames.
*   </UL>
* </UL>
*/
   public void execute (HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
      String key, backContext;
      String getUrl;
      String dataRecordIndex;
      boolean selectAll;


      // The header is written before the parameters are read; nothing here depends on them.
      htmlHeader(httpResponse);


      // *** Parameters ***
      key = httpRequest.getParameter("key");
      backContext = httpRequest.getParameter("backContext");

      // The same query string is given to both frames so the selection and the display refer to
      // the same result.
      getUrl = "?key=" + key + "&backContext=" + backContext;

      dataRecordIndex = httpRequest.getParameter("dataRecordIndex");
      // dataRecordIndex is forwarded only when it is present, and passed as received.
      if (dataRecordIndex != null) {
         getUrl += "&dataRecordIndex=" + dataRecordIndex;
      }

      // Only the value 1 enables selectAll; any other value or an absent parameter leaves it out.
      selectAll = (httpRequest.getParameterAsInt("selectAll") == 1);
      if (selectAll) {
         getUrl += "&selectAll=1";
      }


      //
      // Frames: Display Selection & Details
      //
      httpResponse.println("<FRAMESET ROWS=\"240,*\">");
         // The query is HTML-escaped because it sits inside the SRC attribute.
         httpResponse.println("<FRAME SRC=\"/syteto/webadmininterface/AnalyseLoadtestSelectErrorWeblet" + Lib.toHtmlText(getUrl) + "\" NAME=\"AnalyseLoadtestSelectError\">");
         httpResponse.println("<FRAME SRC=\"/syteto/webadmininterface/AnalyseLoadtestDisplayErrorWeblet" + Lib.toHtmlText(getUrl) + "\" NAME=\"AnalyseLoadtestDisplayError\">");
      httpResponse.println("</FRAMESET>");


      //
      // Footer
      //
      htmlFooter(httpResponse);
   }


   private void htmlHeader(HttpResponse httpResponse) throws IOException {
      httpResponse.println("<HTML>");
      httpResponse.println("<HEAD>");
      httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
      httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
      httpResponse.println("<TITLE>PRX: Analyse Load Test Errors</TITLE>");
      httpResponse.println("<STYLE TYPE=\"text/css\">");
      httpResponse.println("<!--");
      httpResponse.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
      httpResponse.println("//-->");
      httpResponse.println("</STYLE>");
      httpResponse.println("</HEAD>");

         httpResponse.println("<script type=\"text/javascript\">");
         httpResponse.println("<!--");
         httpResponse.println("window.focus();");
         httpResponse.println("// -->");
         httpResponse.println("</script>");
   }

   private void htmlFooter(HttpResponse httpResponse) {
      // There is no BODY to close, since the page is a FRAMESET document.
      httpResponse.println("</HTML>");
   }

}
