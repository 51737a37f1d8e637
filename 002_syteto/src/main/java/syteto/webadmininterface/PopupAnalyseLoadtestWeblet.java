package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;

import java.io.IOException;
import java.net.URLEncoder;

/**
* Analyse Load Tests - Pop-up window to select and compare results.
* <P>
*/
public class PopupAnalyseLoadtestWeblet implements HttpdWebletInterface {


  /**
* Pop-up weblet to select and compare load test results, shown as a FRAMESET with a selector frame and a result frame.<BR>
* <B>Parameters:</B><BR>
* <UL>
*  <LI>'loadFileB64': (OPTIONAL)
*   <UL>
*    <LI>BASE64 encoded filename of a load test results file.
*    <LI>If present, passed on to the result frame together with the action <CODE>"loadFileFromNavigator"</CODE>.
*   </UL>
* </UL>
*/
   public void execute (HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
      String loadFileB64;
      String getUrl;


      // *** Parameters ***
      loadFileB64 = httpRequest.getParameterString("loadFileB64");


      //
      // Pass the file to load on to the result frame
      //
      getUrl = "";
      // Without a file, the result frame opens with no query and no load action.
      if (loadFileB64.length() > 0) {
         // The Base64 value is passed on URL-encoded, so the result frame decodes it exactly as received.
         getUrl = "?action=loadFileFromNavigator" + "&" + "loadFileB64=" + URLEncoder.encode(loadFileB64);
      }


      //
      // Header
      //
      htmlHeader(httpResponse);


      //
      // Frames
      //
      httpResponse.println("<FRAMESET ROWS=\"150,*\" frameborder=\"0\" framespacing=\"0\" border=\"0\">");
         //
         // Top: Selector, Bottom: Result
         //
         httpResponse.println("<FRAME SRC=\"/syteto/webadmininterface/AnalyseLoadtestSelectorWeblet\" NAME=\"AnalyseLoadtestSelectorWeblet\">");

         //
         // Result
         //
         httpResponse.println("<FRAME SRC=\"/syteto/webadmininterface/AnalyseLoadtestResultWeblet" + Lib.toHtmlText(getUrl) + "\" NAME=\"AnalyseLoadtestResultWeblet\">");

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
      httpResponse.println("<TITLE>PRX: Analyse Load Tests - Select and Compare Results</TITLE>");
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
