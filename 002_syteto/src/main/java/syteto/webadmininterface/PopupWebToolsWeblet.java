/*
 * Renders the Web Tools popup page and handles that page's own form posts. execute reads every
 * form field, then applies the chosen action: a Base64 or URL-escape transform done in place, or a
 * script that opens an SSL check or test-request popup. It can also prefill the test-request
 * fields from a recorded item in the session display cache. It then writes one form with four
 * sections that echo the current values back, so each submit starts from the last state. The SSL
 * key, the admin connection and a shared attribute table link it to other weblets, and htmlHeader
 * must run before the form and htmlFooter after it.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.PKCS12Container;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.NtlmConfig;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

//##########################################################################################################
public class PopupWebToolsWeblet implements HttpdWebletInterface
{
  /**
   * The class has no instance fields. Every request value lives in locals inside execute, and the
   * browser tables are static final arrays.
   */
  public PopupWebToolsWeblet () {}

  //------------------------------------------------------------------------------------------------------
  public static final String[][] WEB_BROWSER_TYPE =                            // Supported web browser types
  {
    {"Microsoft Internet Explorer 7.0",  "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727)"},
    {"Microsoft Internet Explorer 6.0",  "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)"},
    {"Microsoft Internet Explorer 5.5",  "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)"},
    {"Microsoft Internet Explorer 5.0",  "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98; DigExt)"},
    {"Firefox 2.0",                      "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.3) Gecko/20070309 Firefox/2.0.0.3"},
    {"Firefox 1.5",                      "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.4) Gecko/20060508 Firefox/1.5.0.4"},
    {"Firefox 1.0",                      "Mozilla/5.0 (Windows; U; Windows NT 5.1; de-DE; rv:1.7.5) Gecko/20041122 Firefox/1.0"},
    {"Netscape 7.1",                     "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.4) Gecko/20030624 Netscape/7.1"},
    {"Netscape 7.0",                     "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.0.2) Gecko/20021120 Netscape/7.01"},
    {"Netscape 4.8",                     "Mozilla/4.8 [en] (Windows NT 5.0; U)"},
    {"Netscape 4.7",                     "Mozilla/4.79 [en] (Windows NT 5.0; U)"},
    {"Netscape 4.6",                     "Mozilla/4.6 [en] (X11; I; Linux 2.2.5-16 alpha)"},
    {"Mozilla 1.4",                      "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.4a) Gecko/20030401"},
    {"Mozilla 1.3",                      "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.3b) Gecko/20030210"},
  };

  //------------------------------------------------------------------------------------------------------
  public static final String[][] WEB_BROWSER_KEYS =              // Keys to search for web browser type in HTTP
  {
    {"Microsoft Internet Explorer 7.0",  "MSIE 7.0"},
    {"Microsoft Internet Explorer 6.0",  "MSIE 6.0"},
    {"Microsoft Internet Explorer 5.5",  "MSIE 5.5"},
    {"Microsoft Internet Explorer 5.0",  "MSIE 5.0"},
    {"Firefox 2.0",                      "Firefox/2.0"},
    {"Firefox 1.5",                      "Firefox/1.5"},
    {"Firefox 1.0",                      "Firefox/1.0"},
    {"Netscape 7.1",                     "Netscape/7.1"},
    {"Netscape 7.0",                     "Netscape/7.0"},
    {"Netscape 4.8",                     "Mozilla/4.8"},
    {"Netscape 4.7",                     "Mozilla/4.7"},
    {"Netscape 4.6",                     "Mozilla/4.6"},
    {"Mozilla 1.4",                      "rv:1.4"},
    {"Mozilla 1.3",                      "rv:1.3"},
  };

  //------------------------------------------------------------------------------------------------------
  public static final String[][] WEB_BROWSER_LANG =                                            // Language ID
  {
    {"en", "English"},
    {"fr", "French"},
    {"de", "German"},
    {"it", "Italian"},
    {"es", "Spanish"},
    {"pt", "Portuguese"},
    {"nl", "Dutch"},
    {"sv", "Swedish"},
    {"no", "Norwegian"},
    {"da", "Danish"},
    {"bg", "Bulgarian"},
    {"he", "Hebrew"},
    {"ru", "Russian"},
    {"ja", "Japanese"},
    {"zh", "Chinese"},
    {"th", "Thai"},
    {"sa", "Sanskrit"},
    {"la", "Latin"},
  };

  //------------------------------------------------------------------------------------------------------
  public void execute (HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception
  {
    // Get request parameters
    //
    String action =                              request.getParameterString ("action");
    // The Base64 fields come back into the form unchanged unless the transform below overwrites
    // one of them. The action select picks which field is the input and which is the output.
    String base64Action =                        request.getParameterString ("base64Action");
    String base64Value =                         request.getParameterString ("base64Value");
    String base64Normal =                        request.getParameterString ("base64Normal");
    // These fields work like the Base64 fields but for URL/CGI escaping. Only the field chosen by
    // escapeAction as the output is replaced; the other keeps what the user typed.
    String escapeAction =                        request.getParameterString ("escapeAction");
    String escapedValue =                        request.getParameterString ("escapedValue");
    String unescapedValue =                      request.getParameterString ("unescapedValue");
    String sslTestServerUrl =                    request.getParameterString ("sslTestServerUrl").trim ();
    String sslVersion =                          request.getParameterString ("sslVersion").trim ();
    // A checkbox counts as set only when its value parses to 1, which matches VALUE="1" on each
    // checkbox in the form. Browsers send nothing for an unchecked or disabled box, so such a box
    // reads as false here.
    boolean sslTestUseActiveClientCert =         request.getParameterAsInt  ("sslTestUseActiveClientCert") == 1;
    boolean sslTestNextProxyEnabled =            request.getParameterAsInt  ("sslTestNextProxyEnabled") == 1;
    // importItem does two jobs. When doImportItem is set it picks the cached record to import, and
    // it also marks which option in the import select is shown as SELECTED on redisplay.
    boolean doImportItem =                       request.getParameterAsInt  ("doImportItem") == 1;
    int importItem =                             request.getParameterAsInt  ("importItem");
    // The URL is trimmed before the test-request block checks whether it starts with "http". A
    // leading space would otherwise fail that check and get a second scheme put in front.
    String httpURL =                             request.getParameterString ("httpURL").trim ();
    // The value 1 stands for HTTP 1.1 and 0 for HTTP 1.0, matching the two options of the
    // httpProtocol select in the form.
    int httpProtocol =                           request.getParameterAsInt  ("httpProtocol");
    String httpMethod =                          request.getParameterString ("httpMethod");
    String httpUserAgent =                       request.getParameterString ("httpUserAgent");
    String httpLanguage =                        request.getParameterString ("httpLanguage");
    // The Basic authorization fields come from the form, but a successful import replaces all
    // three with values parsed from the recorded Authorization header.
    boolean httpAuthorizationEnabled =           request.getParameterAsInt  ("httpAuthorizationEnabled") == 1;
    String httpAuthorizationUsername =           request.getParameterString ("httpAuthorizationUsername");
    String httpAuthorizationPassword =           request.getParameterString ("httpAuthorizationPassword");
    boolean httpCookieEnabled =                  request.getParameterAsInt  ("httpCookieEnabled") == 1;
    String httpCookie =                          request.getParameterString ("httpCookie");
    boolean httpUseActiveClientCert =            request.getParameterAsInt  ("httpUseActiveClientCert") == 1;
    boolean httpNextProxyEnabled =               request.getParameterAsInt  ("httpNextProxyEnabled") == 1;
    boolean httpPostDataEnabled =                request.getParameterAsInt  ("httpPostDataEnabled") == 1;
    String httpPostData =                        request.getParameterString ("httpPostData");
    // If the stored NTLM configuration is invalid, the NTLM checkbox is rendered DISABLED, so this
    // flag then always arrives unset.
    boolean httpNtlmEnabled =                    request.getParameterAsInt  ("httpNtlmEnabled") == 1;

    // Init variables defining the HTML content
    //
    String sslMessage = "";

    // ----- Get Key variable
    //
    Key key = ProxySnifferSettings.key;

    // ----- Get display list cache of recorded sniffed items
    //
    DisplayListCache cache = new DisplayListCache ();
    // The cache has to be loaded before anything uses it. The import step calls indexIsValid and
    // get on it, and the import select later lists its items with getItemList.
    cache.getFromSession (request);

    // ----- Output header
    //
    htmlHeader (request, response);

    // ------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------------------------
    // Base64 data transform
    //
    // ----- Check parameter
    //
    if (action.equalsIgnoreCase ("base64") == true)
    {
      // ----- Transform Base64 to normal text
      //
      if ((base64Action.equalsIgnoreCase ("back") == true) && (base64Value.length () > 0))
      {
        // ----- Decode Base64
        //
        Base64Decoder base64Decoder = new Base64Decoder (base64Value);

        // ----- Assign normal text
        //
        base64Normal = base64Decoder.processString ();
      } // if

      // ----- Transform normal text to Base64
      //
      if ((base64Action.equalsIgnoreCase ("to") == true) && (base64Normal.length () > 0))
      {
        // --- Encode Base64
        //
        base64Value = Base64Encoder.encode (base64Normal);
      } // if
    } // if

    // ------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------------------------
    // Escape/Unescape URL/CGI data transform
    //
    // ----- Check parameter
    //
    if (action.equalsIgnoreCase ("escapeUnescape") == true)
    {
      // ----- Transform URL/CGI escaped to normal text
      //
      if ((escapeAction.equalsIgnoreCase ("back") == true) && (escapedValue.length () > 0))
      {
        // ----- Unescape URL/CGI
        //
        unescapedValue = URLDecoder.decode (escapedValue);
      } // if

      // ----- Transform normal text to URL/CGI escaped
      //
      if ((escapeAction.equalsIgnoreCase ("to") == true) && (unescapedValue.length () > 0))
      {
        // --- Escape URL/CGI
        //
        escapedValue = URLEncoder.encode (unescapedValue);
      } // if
    } // if

    // ------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------------------------
    // Examine SSL configuration of HTTPS server
    //
    // ----- Check action
    //
    if (action.equalsIgnoreCase ("sslTestServer") == true)
    {
      // The query string is built in a fixed order, and each part starts with '&' because it is
      // appended after hostname=. For example, with both checkboxes set and sslVersion "TLS",
      // sslParam becomes "&useActiveClientCert=1&NextProxyEnabled=1&sslVersion=TLS".
      String sslParam = "";
      if (sslTestUseActiveClientCert == true) sslParam += "&useActiveClientCert=1";
      if (sslTestNextProxyEnabled == true) sslParam += "&NextProxyEnabled=1";
      // The "v2/v3/TLS" option sends an empty sslVersion, and that case adds no parameter at all.
      // The other options send TLS, v3 or v2.
      if (sslVersion.length () > 0) sslParam += "&sslVersion=" + URLEncoder.encode (sslVersion);

      // ----- Check for SSL functionality
      //
      if (key.isSslEnabled () == true)
      {
        // The output is a whole HTML page, not a redirect, so the check is started by an inline
        // script that opens a named popup window. The hostname is URL-encoded because it is placed
        // inside the query string.
        response.println ("<script type=\"text/javascript\">");
        response.println ("<!--");
          response.println ("window.open(\"/syteto/webadmininterface/SSLWebServerCheck?hostname=" + URLEncoder.encode (sslTestServerUrl) + sslParam + "\", \"SSLWebServerCheck\", \"width=750,height=700,resizable=yes,scrollbars=yes\");");
        response.println ("// -->");
        response.println ("</script>");

        // sslMessage is printed beside the Apply button at the very end of the form. The user
        // therefore sees the status on the same page that opened the popup.
        sslMessage  = "<FONT COLOR=\"RED\">SSL examination of HTTPS server started</FONT>";
      } // if

      else
      {
        // When SSL support is not enabled in the key, no script is written and the notice shown
        // next to the Apply button is the only result of this action.
        sslMessage  = "<FONT COLOR=\"RED\">The Proxy Sniffer free edition does not support HTTPS/SSL - full licensed professional edition required</FONT>";
      } // else
    } // if

    // ------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------------------------
    // Test HTTP(S) Request URL form
    //
    // ----- Check action
    //
    if ((action.equalsIgnoreCase ("testURL") == true) && (httpURL.length () > 0))
    {
      // ----- Check URL
      //
      if (httpURL.toLowerCase ().startsWith ("http") == false)
      {
        httpURL = "http://" + httpURL;
      } // if

      // ----- Store variables
      //
      PopupWebToolsTestUrlData popupWebToolsTestUrlData = new PopupWebToolsTestUrlData ();
      popupWebToolsTestUrlData.importItem =                      (importItem);
      popupWebToolsTestUrlData.httpURL =                         (new String (httpURL));
      popupWebToolsTestUrlData.httpProtocol =                    (httpProtocol);
      popupWebToolsTestUrlData.httpMethod =                      (new String (httpMethod));
      popupWebToolsTestUrlData.httpUserAgent =                   (new String (httpUserAgent));
      popupWebToolsTestUrlData.httpLanguage =                    (new String (httpLanguage));
      popupWebToolsTestUrlData.httpAuthorizationEnabled =        (httpAuthorizationEnabled);
      popupWebToolsTestUrlData.httpAuthorizationUsername =       (new String (httpAuthorizationUsername));
      popupWebToolsTestUrlData.httpAuthorizationPassword =       (new String (httpAuthorizationPassword));
      popupWebToolsTestUrlData.httpCookieEnabled =               (httpCookieEnabled);
      popupWebToolsTestUrlData.httpCookie =                      (new String (httpCookie));
      popupWebToolsTestUrlData.httpUseActiveClientCert =         (httpUseActiveClientCert);
      popupWebToolsTestUrlData.httpNextProxyEnabled =            (httpNextProxyEnabled);
      popupWebToolsTestUrlData.httpPostDataEnabled =             (httpPostDataEnabled);
      popupWebToolsTestUrlData.httpPostData =                    (new String (httpPostData));
      popupWebToolsTestUrlData.httpNtlmEnabled =                 (httpNtlmEnabled);

      // The data object is stored under a fixed name just before the popup opens. The window.open
      // URL has no query string, so none of these request details travel in the URL.
      WebAdminHashtable.setAttribute ("PopupWebToolsTestUrlData", popupWebToolsTestUrlData);

      // The popup uses the same size and features as the SSL check window but a different window
      // name. Because of that, both popups can be open at once.
      response.println ("<script type=\"text/javascript\">");
      response.println ("<!--");
        response.println ("window.open(\"/syteto/webadmininterface/PopupWebToolsTestUrlWeblet\", \"TestURL\", \"width=750,height=700,resizable=yes,scrollbars=yes\");");
      response.println ("// -->");
      response.println ("</script>");
    } // if

    // ------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------------------------
    // Import data of selected recorded item
    //
    // ----- Check action
    //
    if ((doImportItem == true) && (cache.indexIsValid (importItem) == true))
    {
      // This block runs only after indexIsValid accepted the index, so cache.get is never called
      // with an index the cache rejected.
      ProxyDataRecord proxyDataRecord = cache.get (importItem).getProxyDataRecord ();

      // ----- Check for correct data type
      //
      if ((proxyDataRecord.isDataTypeHttpData () == true) && (proxyDataRecord.hasHttpRequest () == true))
      {
        // The name is fully qualified because HttpRequest in this file already means the server's
        // request class from the import. This one is the recorded request of the sniffed item.
        syteto.proxysniffer.HttpRequest httpRequest = proxyDataRecord.getHttpRequest ();

        // ----- Get URL
        //
        httpURL = httpRequest.getUrl ();

        // ----- Get HTTP protocol version
        //
        httpProtocol = 0;
        // The recorded version string is searched for "1.1". For example, "HTTP/1.1" gives 1,
        // "HTTP/1.0" gives 0, and a null version leaves the 0 set just above.
        String httpProtocolVersion = httpRequest.getHttpProtocolVersion ();
        if (httpProtocolVersion != null)
          if (httpProtocolVersion.indexOf ("1.1") >= 0) httpProtocol = 1; else httpProtocol = 0;

        // ----- Get HTTP method
        //
        httpMethod = httpRequest.getHttpMethod ();

        // ----- Get browser type
        //
        httpUserAgent = "";
        // WEB_BROWSER_KEYS and WEB_BROWSER_TYPE are parallel: row ii of the keys holds a
        // substring, and row ii of the types holds the full header for the same label. The first
        // row, in table order, whose substring occurs in the recorded header wins. Reordering or
        // resizing only one table would therefore map keys to the wrong header strings.
        String httpUserAgentHeaderField = httpRequest.getHeaderField ("User-Agent");
        if (httpUserAgentHeaderField != null) 
          for (int ii = 0; ii < WEB_BROWSER_KEYS.length; ii++)
        {
          // This is a plain substring search anywhere in the header, not a match on tokens. An
          // earlier and more specific key must therefore come before a shorter key that it
          // contains.
          if (httpUserAgentHeaderField.indexOf (WEB_BROWSER_KEYS [ii][1]) >= 0)
          {
            // The chosen value is the canonical full header from the type table, not the recorded
            // header itself. That makes it equal to one option value of the Browser Type select,
            // so that option is shown selected.
            httpUserAgent = WEB_BROWSER_TYPE [ii][1];
            break;
          } // if
        } // if

        // ----- Get language
        //
        httpLanguage = "";
        // Only the start of Accept-Language is compared against each two-letter code. For example,
        // "de-DE,de;q=0.9,en;q=0.8" gives "de", and a header whose first language is missing from
        // the table gives an empty value, which shows as [none].
        String httpLangHeaderField = httpRequest.getHeaderField ("Accept-Language");
        if (httpLangHeaderField != null) 
          for (int ii = 0; ii < WEB_BROWSER_LANG.length; ii++)
        {
          if (httpLangHeaderField.startsWith (WEB_BROWSER_LANG [ii][0]) == true)
          {
            httpLanguage = WEB_BROWSER_LANG [ii][0];
            break;
          } // if
        } // if

        // ----- Get basic authorization data
        //
        httpAuthorizationEnabled = false;
        // All three fields are reset before parsing. A recorded request without a usable Basic
        // header then clears whatever the form had submitted.
        httpAuthorizationUsername = "";
        httpAuthorizationPassword = "";
        String httpAuthorizationHeaderField = httpRequest.getHeaderField ("Authorization");
        if (httpAuthorizationHeaderField != null) 
        {
          // The header is split on space and tab. For example, "Basic abc=" yields the scheme
          // token and then the encoded credentials token.
          StringTokenizer stkz = new StringTokenizer (httpAuthorizationHeaderField, " \t");
          {
            if (stkz.hasMoreTokens () == true)
            {
              String token = stkz.nextToken ();
              // The scheme is compared ignoring case. Any other scheme leaves authorization
              // disabled with empty fields.
              if (token.equalsIgnoreCase ("Basic") == true)
              {
                if (stkz.hasMoreTokens () == true)
                {
                  token = stkz.nextToken ();
                  // The second token is Base64-decoded into the "user:password" text that Basic
                  // authorization carries.
                  Base64Decoder base64Decoder = new Base64Decoder (token);
                  String decodedCredentials = base64Decoder.processString ();
                  StringTokenizer credentialsTokenizer = new StringTokenizer (decodedCredentials, ":");
                  {
                    if (credentialsTokenizer.hasMoreTokens () == true)
                    {
                      httpAuthorizationEnabled = true;
                      // The username is the first token delimited by ':'. The password is
                      // everything after the first colon, so colons inside it are kept. For
                      // example, "alice:a:b" gives "alice" and "a:b", and "alice" alone gives an
                      // empty password with authorization still enabled.
                      httpAuthorizationUsername = credentialsTokenizer.nextToken ();
                      if (credentialsTokenizer.hasMoreTokens () == true)
                      {
                        httpAuthorizationPassword = decodedCredentials.substring (decodedCredentials.indexOf (':') + 1);
                      } // if
                    } // if
                  } // credentialsTokenizer
                } // if
              } // if
            } // if
          } // stkz
        } // if

        // ----- Get cookie
        //
        httpCookieEnabled = false;
        // If the recorded request has a Cookie header, it is copied whole and turns on cookie
        // transmission. Without one, both cookie fields are cleared.
        httpCookie = "";
        String httpCookieHeaderField = httpRequest.getHeaderField ("Cookie");
        if (httpCookieHeaderField != null)
        {
          httpCookieEnabled = true;
          httpCookie = httpCookieHeaderField;
        } // if

        // ----- Get POST data
        //
        httpPostDataEnabled = false;
        // POST data is taken only for a POST method, compared ignoring case. The checkbox is
        // turned on only if the recorded body is not empty, so a POST with an empty body leaves it
        // unchecked.
        httpPostData = "";
        if (httpMethod.equalsIgnoreCase ("POST") == true)
        {
          httpPostData = httpRequest.getContentString ();
          if (httpPostData.length () > 0) httpPostDataEnabled = true;
        } // if

        // Setting the action marks the test-request radio as checked on redisplay. The
        // test-request block above has already run, so an import only prefills the form and opens
        // no popup in this request.
        action = "testURL";
      } // if
    } // if

    // ------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------------------------
    // Base64 data transform form
    //
    response.println ("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    // The whole page is one form that posts back to the same request path. The four action radios
    // appear in a fixed order, base64, escapeUnescape, sslTestServer and testURL, and the onFocus
    // scripts refer to them as action[0] to action[3]. Inserting or reordering a section therefore
    // means updating those indices.
    response.println ("<FORM NAME=\"toolForm\" ACTION=\"" + request.getRequest () + "\" METHOD=\"POST\">");
    response.println ("<TR>");
      // checked() returns " CHECKED" only for the submitted action, so the last chosen tool stays
      // selected. Focusing this radio clears the import checkbox so a later submit does not also
      // import.
      response.println ("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"action\" VALUE=\"base64\"" + checked (action.equalsIgnoreCase ("base64")) + " onFocus=\"document.toolForm.doImportItem.checked=false\">&nbsp;</TD>");
      response.println ("<TD><TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1 WIDTH=100%><TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\" HEIGHT=24>");
        response.println ("<TD NOWRAP>&nbsp;<B>Base64 Text Transformation</B>&nbsp;</TD>");
      response.println ("</TR></TABLE></TD>");
    response.println ("</TR>");

    response.println ("<TR><TD>&nbsp;</TD><TD><TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        response.println ("<TD NOWRAP WIDTH=140>&nbsp;Transform:&nbsp;</TD>");
        response.println ("<TD NOWRAP>&nbsp;");
          // The option order matters: base64Action[0] is "back" and base64Action[1] is "to". The
          // onFocus of the two text fields selects these by index, so focusing a field makes it
          // the input of the transform.
          response.println ("<SELECT NAME=\"base64Action\" SIZE=\"1\" onFocus=\"document.toolForm.action[0].checked=true; document.toolForm.doImportItem.checked=false\">");
            response.println ("<OPTION VALUE=\"back\"" + selected (base64Action.equalsIgnoreCase ("back")) + ">Base64 Text back to Normal Text");
            response.println ("<OPTION VALUE=\"to\""   + selected (base64Action.equalsIgnoreCase ("to"))   + ">Normal Text to Base64 Text");
          response.println ("</SELECT>");
        response.println ("</TD>");
      response.println ("</TR>");
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        response.println ("<TD NOWRAP>&nbsp;Base64 Text:</TD>");
        // Every echoed value goes through htmlToHtml before it is placed inside a quoted VALUE
        // attribute, so text with quotes or markup characters is passed through that helper first.
        response.println ("<TD NOWRAP>&nbsp;&nbsp;<INPUT TYPE=TEXT SIZE=100 MAXLENGTH=1500 NAME=\"base64Value\" VALUE=\"" + htmlToHtml (base64Value) + "\" onFocus=\"document.toolForm.action[0].checked=true; document.toolForm.base64Action[0].selected=true; document.toolForm.doImportItem.checked=false\">&nbsp;&nbsp;</TD>");
      response.println ("</TR>");
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        response.println ("<TD NOWRAP>&nbsp;Normal Text:</TD>");
        response.println ("<TD NOWRAP>&nbsp;&nbsp;<INPUT TYPE=TEXT SIZE=100 MAXLENGTH=1500 NAME=\"base64Normal\" VALUE=\"" + htmlToHtml (base64Normal) + "\" onFocus=\"document.toolForm.action[0].checked=true; document.toolForm.base64Action[1].selected=true; document.toolForm.doImportItem.checked=false\">&nbsp;&nbsp;</TD>");
      response.println ("</TR>");
    response.println ("</TABLE></TD></TR>");

    // ------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------------------------
    // Escape/Unescape URL/CGI text value form
    //
    response.println ("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20></TD></TR>");
    response.println ("<TR>");
      // This is the second radio, action[1]. The escape select and the text fields below refer to
      // it by that index.
      response.println ("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"action\" VALUE=\"escapeUnescape\"" + checked (action.equalsIgnoreCase ("escapeUnescape")) + " onFocus=\"document.toolForm.doImportItem.checked=false\">&nbsp;</TD>");
      response.println ("<TD><TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1 WIDTH=100%><TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\" HEIGHT=24>");
        response.println ("<TD NOWRAP>&nbsp;<B>Escape/Unescape URL/CGI Text Value</B>&nbsp;</TD>");
      response.println ("</TR></TABLE></TD>");
    response.println ("</TR>");

    response.println ("<TR><TD>&nbsp;</TD><TD><TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        response.println ("<TD NOWRAP WIDTH=140>&nbsp;Transform:</TD>");
        response.println ("<TD NOWRAP>&nbsp;");
          // escapeAction[0] is "back" (escaped to plain) and escapeAction[1] is "to". The fields
          // below select these by index when focused, just as the Base64 section does.
          response.println ("<SELECT NAME=\"escapeAction\" SIZE=\"1\" onFocus=\"document.toolForm.action[1].checked=true; document.toolForm.doImportItem.checked=false\">");
            response.println ("<OPTION VALUE=\"back\"" + selected (escapeAction.equalsIgnoreCase ("back")) + ">Escaped Text back to Unescaped Text");
            response.println ("<OPTION VALUE=\"to\""   + selected (escapeAction.equalsIgnoreCase ("to"))   + ">Unescaped Text to Escaped Text");
          response.println ("</SELECT>");
        response.println ("</TD>");
      response.println ("</TR>");
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        response.println ("<TD NOWRAP>&nbsp;Escaped Text:</TD>");
        response.println ("<TD NOWRAP>&nbsp;&nbsp;<INPUT TYPE=TEXT SIZE=100 MAXLENGTH=1500 NAME=\"escapedValue\" VALUE=\"" + htmlToHtml (escapedValue) + "\" onFocus=\"document.toolForm.action[1].checked=true; document.toolForm.escapeAction[0].selected=true; document.toolForm.doImportItem.checked=false\">&nbsp;&nbsp;</TD>");
      response.println ("</TR>");
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        response.println ("<TD NOWRAP>&nbsp;Unescaped Text:</TD>");
        response.println ("<TD NOWRAP>&nbsp;&nbsp;<INPUT TYPE=TEXT SIZE=100 MAXLENGTH=1500 NAME=\"unescapedValue\" VALUE=\"" + htmlToHtml (unescapedValue) + "\" onFocus=\"document.toolForm.action[1].checked=true; document.toolForm.escapeAction[1].selected=true; document.toolForm.doImportItem.checked=false\">&nbsp;&nbsp;</TD>");
      response.println ("</TR>");
    response.println ("</TABLE></TD></TR>");

    // ------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------------------------
    // Examine SSL Configuration of HTTPS Server - Encryption Protocols and Algorithms
    //
    response.println ("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20></TD></TR>");
    response.println ("<TR>");
      // This is the third radio, action[2], which the SSL fields below check when focused.
      response.println ("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"action\" VALUE=\"sslTestServer\"" + checked (action.equalsIgnoreCase ("sslTestServer")) + " onFocus=\"document.toolForm.doImportItem.checked=false\">&nbsp;</TD>");
      response.println ("<TD><TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1 WIDTH=100%><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\" HEIGHT=24>");
        response.println ("<TD NOWRAP>&nbsp;<B>Examine SSL Configuration of HTTPS Server - Encryption Protocols and Algorithms</B>&nbsp;</TD>");
      response.println ("</TR></TABLE></TD>");
    response.println ("</TR>");

    response.println ("<TR><TD>&nbsp;</TD><TD><TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1 WIDTH=100%>");
      if (sslTestServerUrl.length () == 0) sslTestServerUrl = "https://";
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        response.println ("<TD NOWRAP WIDTH=140>&nbsp;HTTPS Server:</TD>");
        response.println ("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.print    ("<TD NOWRAP>&nbsp;&nbsp;<INPUT TYPE=TEXT SIZE=74 MAXLENGTH=1500 NAME=\"sslTestServerUrl\" VALUE=\"" + htmlToHtml (sslTestServerUrl) + "\" onFocus=\"document.toolForm.action[2].checked=true; document.toolForm.doImportItem.checked=false\">&nbsp;&nbsp;</TD>");
        response.print    ("<TD NOWRAP>&nbsp;&nbsp;&nbsp;SSL:&nbsp;&nbsp;</TD>");
        response.print    ("<TD NOWRAP><SELECT NAME=\"sslVersion\">");
        // The empty-value option is selected when no version was sent, so a first visit shows
        // "v2/v3/TLS". The other three options are selected by a comparison that ignores case.
        response.print    ("<OPTION VALUE=\"\""     + selected (sslVersion.length () == 0)                   + ">v2/v3/TLS</OPTION>");
        response.print    ("<OPTION VALUE=\"TLS\""  + selected (sslVersion.equalsIgnoreCase ("TLS") == true) + ">TLS</OPTION>");
        response.print    ("<OPTION VALUE=\"v3\""   + selected (sslVersion.equalsIgnoreCase ("v3") == true)  + ">v3</OPTION>");
        response.print    ("<OPTION VALUE=\"v2\""   + selected (sslVersion.equalsIgnoreCase ("v2") == true)  + ">v2</OPTION>");
        response.print    ("</TD>");
        response.print    ("</TR></TABLE></TD>");
      response.println ("</TR>");
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        // This sets the proxy flag for the SSL check only. The test-request section has its own
        // separate proxy checkbox further down.
        response.println ("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"sslTestNextProxyEnabled\" VALUE=\"1\"" + checked (sslTestNextProxyEnabled) + " onFocus=\"document.toolForm.action[2].checked=true; document.toolForm.doImportItem.checked=false\">Use Proxy:</TD>");
        response.println ("<TD NOWRAP>&nbsp;&nbsp;Apply next proxy configuration from <A HREF=\"javascript:PopupWindowPersonalSettings()\">Personal Settings</A>&nbsp;</TD>");
      response.println ("</TR>");

      // ----- Get PKCS12 container
      //
      ProxyAdminNetCmd testPanel = new ProxyAdminNetCmd (WebAdmin.adminHost, WebAdmin.adminPort);
      // One admin connection object serves both the PKCS#12 lookup and the NTLM lookup below. The
      // container stays null when SSL is disabled, and each later use comes after
      // key.isSslEnabled() in a short-circuit && test, so hasActiveItem is not called on null.
      PKCS12Container pkcs12Container = null;
      if (key.isSslEnabled () == true) pkcs12Container = testPanel.getPkcs12Container ();

      // ----- Check for active client certificate
      //
      if ((key.isSslEnabled () == true) && (pkcs12Container.hasActiveItem () == true))
      {
        // The client-certificate row for the SSL check is written only when SSL is enabled and an
        // active item exists. Otherwise the row is left out completely rather than rendered
        // disabled.
        response.println ("<TR BGCOLOR=\"#CCCCCC\">");
          response.println ("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"sslTestUseActiveClientCert\" VALUE=\"1\"" + checked (sslTestUseActiveClientCert) + " onFocus=\"document.toolForm.action[2].checked=true; document.toolForm.doImportItem.checked=false\">PKCS#12 Client Cert:</TD>");
          response.println ("<TD NOWRAP>&nbsp;&nbsp;Apply active PKCS#12 client certificate from <A HREF=\"javascript:PopupWindowPersonalSettings()\">Personal Settings</A>&nbsp;</TD>");
        response.println ("</TR>");
      } // if
    response.println ("</TABLE></TD></TR>");

    // ------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------------------------
    // Test HTTP(S) Request URL form
    //
    response.println ("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20></TD></TR>");
    response.println ("<TR>");
      // This is the fourth radio, action[3]. The onFocus handlers of every test-request field
      // check it by that index.
      response.println ("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"action\" VALUE=\"testURL\"" + checked (action.equalsIgnoreCase ("testURL")) + " onFocus=\"document.toolForm.doImportItem.checked=false\">&nbsp;</TD>");
      response.println ("<TD><TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1 WIDTH=100%><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\" HEIGHT=24>");
        response.println ("<TD NOWRAP>");
          response.println ("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR>");
            response.println ("<TD NOWRAP>&nbsp;<B>Test HTTP(S) Request</B>&nbsp;</TD>");
            response.println ("<TD ALIGN=RIGHT>&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
            response.println ("<TD NOWRAP ALIGN=RIGHT>");
              // Focusing the import checkbox clears the radios it names in onFocus. The import
              // step runs whenever doImportItem arrives as 1, whatever action is posted.
              response.println ("<INPUT TYPE=\"CHECKBOX\" NAME=\"doImportItem\" VALUE=\"1\" onFocus=\"document.toolForm.action[0].checked=false; document.toolForm.action[1].checked=false; document.toolForm.action[3].checked=false\">&nbsp;<B>Import Data from Recorded Item:</B>&nbsp;");
              response.println ("<SELECT NAME=\"importItem\" SIZE=\"1\" onFocus=\"document.toolForm.doImportItem.checked=true; document.toolForm.action[0].checked=false; document.toolForm.action[1].checked=false; document.toolForm.action[3].checked=false\">");
                // The option list is built from the same cache that the import step reads. Only
                // HTTP data records that have a request are listed, and each option's value is the
                // item's display index, which comes back as importItem.
                DisplayListCacheItem [] displayListCacheItem = cache.getItemList ();
                for (int ii = 0; ii < displayListCacheItem.length; ii++)
                {
                  ProxyDataRecord proxyDataRecord = displayListCacheItem [ii].getProxyDataRecord ();
                  int index = displayListCacheItem [ii].getDisplayIndex ();

                  // ----- Test for correct data type
                  //
                  if ((proxyDataRecord.isDataTypeHttpData () == true) && (proxyDataRecord.hasHttpRequest () == true))
                  {
                    // The display index is used both as the value and as the label. The option
                    // whose index equals the submitted importItem is shown selected, so the last
                    // imported item stays chosen.
                    response.println ("<OPTION VALUE=\"" + index + "\"" + selected (importItem == index) + ">[" + index + "]");
                  } // if
                } // for
              response.println ("</SELECT>");
              response.println ("&nbsp;<INPUT style=\"font-size: 10px; line-height:10pt; font-family: Arial, Helvetica\" TYPE=SUBMIT VALUE=\"Import\" onFocus=\"document.toolForm.action[0].checked=false; document.toolForm.action[1].checked=false; document.toolForm.action[3].checked=false; document.toolForm.doImportItem.checked=true\">&nbsp;&nbsp;");
            response.println ("</TD>");
          response.println ("</TR></TABLE>");
        response.println ("</TD>");
      response.println ("</TR></TABLE></TD>");
    response.println ("</TR>");

    response.println ("<TR><TD>&nbsp;</TD><TD><TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        response.println ("<TD NOWRAP WIDTH=140>&nbsp;URL:&nbsp;</TD>");
        response.println ("<TD NOWRAP>&nbsp;&nbsp;<INPUT TYPE=TEXT SIZE=100 MAXLENGTH=1500 NAME=\"httpURL\" VALUE=\"" + htmlToHtml (httpURL) + "\" onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">&nbsp;&nbsp;</TD>");
      response.println ("</TR>");

      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        response.println ("<TD NOWRAP>&nbsp;HTTP Method:</TD>");
        response.println ("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1><TR>");
          response.println ("<TD NOWRAP>&nbsp;");
            response.println ("<SELECT NAME=\"httpMethod\" SIZE=\"1\" onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">");
            // The comparison ignores case. A method other than GET, POST or HEAD, such as one from
            // an imported record, leaves no option marked selected.
            response.println ("<OPTION VALUE=\"GET\"" + selected (httpMethod.equalsIgnoreCase ("GET")) + ">GET");
              response.println ("<OPTION VALUE=\"POST\"" + selected (httpMethod.equalsIgnoreCase ("POST")) + ">POST");
              response.println ("<OPTION VALUE=\"HEAD\"" + selected (httpMethod.equalsIgnoreCase ("HEAD")) + ">HEAD");
            response.println ("</SELECT>");
          response.println ("</TD>");
          response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
          response.println ("<TD NOWRAP>&nbsp;HTTP Protocol Version:</TD>");
          response.println ("<TD NOWRAP>&nbsp;");
            response.println ("<SELECT NAME=\"httpProtocol\" SIZE=\"1\" onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">");
              // The values 1 and 0 match the codes that the import step derives from the recorded
              // protocol version.
              response.println ("<OPTION VALUE=\"1\"" + selected (httpProtocol == 1) + ">1.1");
              response.println ("<OPTION VALUE=\"0\"" + selected (httpProtocol == 0) + ">1.0");
            response.println ("</SELECT>");
          response.println ("</TD>");
        response.println ("</TABLE></TR></TD>");
      response.println ("</TR>");

      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        response.println ("<TD NOWRAP>&nbsp;Browser Type:</TD>");
        response.println ("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1><TR>");
          response.println ("<TD NOWRAP>&nbsp;");
            response.println ("<SELECT NAME=\"httpUserAgent\" SIZE=\"1\" onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">");
              // Each option's value is the full header string from WEB_BROWSER_TYPE, and its label
              // is the escaped display name. The option whose value matches httpUserAgent,
              // ignoring case, is selected, and an empty value selects the trailing [none] option.
              for (int ii = 0; ii < WEB_BROWSER_TYPE.length; ii++)
                response.println ("<OPTION VALUE=\"" + WEB_BROWSER_TYPE[ii][1] + "\"" + selected (WEB_BROWSER_TYPE[ii][1].equalsIgnoreCase (httpUserAgent) == true) + ">" + htmlToHtml (WEB_BROWSER_TYPE[ii][0]));
              response.println ("<OPTION VALUE=\"\"" + selected (httpUserAgent.length () == 0) + ">[none]");
            response.println ("</SELECT>");
          response.println ("</TD>");
          response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
          response.println ("<TD NOWRAP>&nbsp;Browser Language:</TD>");
          response.println ("<TD NOWRAP>&nbsp;");
            response.println ("<SELECT NAME=\"httpLanguage\" SIZE=\"1\" onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">");
              // Language options post the two-letter code and show the name. An empty httpLanguage
              // selects [none], which is what the import step leaves when no table code prefixes
              // the recorded header.
              for (int ii = 0; ii < WEB_BROWSER_LANG.length; ii++)
                response.println ("<OPTION VALUE=\"" + WEB_BROWSER_LANG[ii][0] + "\"" + selected (WEB_BROWSER_LANG[ii][0].equalsIgnoreCase (httpLanguage) == true) + ">" + htmlToHtml (WEB_BROWSER_LANG[ii][1]));
              response.println ("<OPTION VALUE=\"\"" + selected (httpLanguage.length () == 0) + ">[none]");
            response.println ("</SELECT>");
          response.println ("</TD>");
        response.println ("</TABLE></TR></TD>");
      response.println ("</TR>");

      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        // The checkbox and both text fields are filled either from the form or from the recorded
        // Authorization header parsed during import.
        response.println ("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"httpAuthorizationEnabled\" VALUE=\"1\"" + checked (httpAuthorizationEnabled) + " onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">Basic Authorization:</TD>");
        response.println ("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
          response.println ("<TD NOWRAP>&nbsp;&nbsp;Username:&nbsp;</TD>");
          response.println ("<TD NOWRAP><INPUT TYPE=TEXT SIZE=21 MAXLENGTH=80 NAME=\"httpAuthorizationUsername\" VALUE=\"" + htmlToHtml (httpAuthorizationUsername) + "\" onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\"></TD>");
          response.println ("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
          response.println ("<TD NOWRAP>Passwort:&nbsp;</TD>");
          response.println ("<TD NOWRAP><INPUT TYPE=TEXT SIZE=21 MAXLENGTH=80 NAME=\"httpAuthorizationPassword\" VALUE=\"" + htmlToHtml (httpAuthorizationPassword) + "\" onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">&nbsp;</TD>");
        response.println ("</TR></TABLE></TD>");
      response.println ("</TR>");

      // ----- Get NTLM configuration
      //
      NtlmConfig ntlmConfig = testPanel.getNtlmAuthentication ();
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        // The NTLM configuration is fetched through the same admin connection. When isValid() is
        // false the checkbox gets DISABLED, and browsers then send nothing for it, so
        // httpNtlmEnabled reads as false on the next request.
        response.println ("<TD NOWRAP><INPUT " + disabled (ntlmConfig.isValid () == false) + " TYPE=\"CHECKBOX\" NAME=\"httpNtlmEnabled\" VALUE=\"1\"" + checked (httpNtlmEnabled) + " onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">NTLM Authentication:</TD>");
        response.println ("<TD NOWRAP>&nbsp;&nbsp;Apply NTLM configuration from <A HREF=\"javascript:PopupWindowPersonalSettings()\">Personal Settings</A>&nbsp;</TD>");
      response.println ("</TR>");

      // The same SSL-and-active-item test as in the SSL section is repeated here. With the
      // short-circuit &&, pkcs12Container is only touched when SSL is enabled and therefore not
      // null.
      boolean ifActiveCertAvailable = false;
      if ((key.isSslEnabled () == true) && (pkcs12Container.hasActiveItem () == true)) ifActiveCertAvailable = true;
      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        // Unlike the SSL section, which leaves its row out, this row is always written and only
        // its checkbox is disabled when no active certificate is available.
        response.println ("<TD NOWRAP><INPUT " + disabled (ifActiveCertAvailable == false) + " TYPE=\"CHECKBOX\" NAME=\"httpUseActiveClientCert\" VALUE=\"1\"" + checked (httpUseActiveClientCert) + " onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">PKCS#12 Client Cert:</TD>");
        response.println ("<TD NOWRAP>&nbsp;&nbsp;Apply active PKCS#12 client certificate from <A HREF=\"javascript:PopupWindowPersonalSettings()\">Personal Settings</A>&nbsp;</TD>");
      response.println ("</TR>");

      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        // This proxy flag belongs to the test request only. It is independent of
        // sslTestNextProxyEnabled in the SSL section.
        response.println ("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"httpNextProxyEnabled\" VALUE=\"1\"" + checked (httpNextProxyEnabled) + " onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">Use Proxy:</TD>");
        response.println ("<TD NOWRAP>&nbsp;&nbsp;Apply next proxy configuration from <A HREF=\"javascript:PopupWindowPersonalSettings()\">Personal Settings</A>&nbsp;</TD>");
      response.println ("</TR>");

      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        // An import turns this on and copies the whole recorded Cookie header into the field.
        response.println ("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"httpCookieEnabled\" VALUE=\"1\"" + checked (httpCookieEnabled) + " onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">Transmit Cookie:</TD>");
        response.println ("<TD NOWRAP>&nbsp;&nbsp;<INPUT TYPE=TEXT SIZE=100 MAXLENGTH=1500 NAME=\"httpCookie\" VALUE=\"" + htmlToHtml (httpCookie) + "\" onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">&nbsp;&nbsp;</TD>");
      response.println ("</TR>");

      response.println ("<TR BGCOLOR=\"#CCCCCC\">");
        // An import fills this field only for POST records, and ticks the box only if the body is
        // not empty.
        response.println ("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"httpPostDataEnabled\" VALUE=\"1\"" + checked (httpPostDataEnabled) + " onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">POST Data:</TD>");
        response.println ("<TD NOWRAP>&nbsp;&nbsp;<INPUT TYPE=TEXT SIZE=100 MAXLENGTH=1500 NAME=\"httpPostData\" VALUE=\"" + htmlToHtml (httpPostData) + "\" onFocus=\"document.toolForm.action[3].checked=true; document.toolForm.doImportItem.checked=false\">&nbsp;&nbsp;</TD>");
      response.println ("</TR>");
    response.println ("</TABLE></TD></TR>");

    // ------------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------------------------
    // Apply button
    //
    response.println ("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20></TD></TR>");
    // sslMessage is empty unless the SSL action ran in this request, so the status text appears
    // only right after that submit.
    response.println ("<TR><TD COLSPAN=2><INPUT TYPE=\"SUBMIT\" VALUE=\"Apply Web Tool\">&nbsp;&nbsp;&nbsp;&nbsp;" + sslMessage + "</TD></TR>");

    // The form closes before the outer table, matching the order in which they were opened after
    // the table at the start of the form.
    response.println ("</FORM>");
    response.println ("</TABLE>");

    // ----- Output footer
    //
    htmlFooter (response);
  } // execute

  // ####################################################################################################################################
  // ####################################################################################################################################
  // Private methods
  // ####################################################################################################################################
  // ####################################################################################################################################

  //------------------------------------------------------------------------------------------------------
  private void htmlHeader (HttpRequest request, HttpResponse response) throws IOException
  {
    // Write HTML to output
    //
    response.println ("<HTML>");
      // The head declares an ISO-8859-1 charset and an immediate expiry, so the browser reloads
      // the page instead of reusing a cached copy.
      response.println ("<HEAD>");
        response.println ("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println ("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println ("<TITLE>PRX: Web Tools</TITLE>");
        response.println ("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
      response.println ("</HEAD>");
      // The BODY tag comes from a shared helper, which is passed the link colours and the request.
      // htmlFooter later closes that BODY.
      response.println (SssiGetHtmlBody.htmlBody ("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
      // These script functions are called from the toolbar links and the "Personal Settings" links
      // in the form. Each one opens a named popup, so a second click reuses the same window.
      response.println ("<script type=\"text/javascript\">");
      response.println ("<!--");
        response.println ("window.focus();");
        response.println ("function PopupWindowAboutProxySniffer() {");
        response.println ("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        response.println ("}");
        response.println ("function PopupHelp() {");
        response.println ("F = window.open(\"/syteto/webadmininterface/htdocs/helpWebTools.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println ("}");
        response.println ("function PopupNotImplemented() {");
        response.println ("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        response.println ("}");
        response.println ("function PopupWindowPersonalSettings() {");
        response.println ("F = window.open(\"/syteto/webadmininterface/PopupPersonalSettingsWeblet\", \"Settings\", \"width=1130,height=675,resizable=yes,scrollbars=yes\");");
        response.println ("}");
        response.println ("function PopupWindowClose() {");
        // This returns focus to the opening window if it still exists, then closes the popup.
        // Returning false stops the link from navigating any further.
        response.println ("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println ("window.close();");
        response.println ("return false;");
        response.println ("}");
        response.println ("function PopupWindowDirectoryNavigator() {");
        response.println ("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
        response.println ("}");
        response.println ("");
      response.println ("// -->");
      response.println ("</script>");

      response.println ("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      response.println ("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
      response.println ("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
      response.println ("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Web Tools</B></FONT></TD>");

      response.println ("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        response.println ("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");

        response.println ("<TR>");
          // This adds a tab strip beside the title: the current page is shown as a grey image, and
          // a link leads to the page scanner weblet.
          String pageScannerUrl = "/syteto/webadmininterface/PopupPageScannerWeblet";
          response.println ("<TD ROWSPAN=3 VALIGN=BOTTOM><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
            response.println ("<TR>");
              response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=7 HEIGHT=1 BORDER=0></TD>");
              response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/WebToolsGrey.gif\" WIDTH=46 HEIGHT=17 BORDER=0></TD>");
              response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=2 HEIGHT=1 BORDER=0></TD>");
              response.println ("<TD><A HREF=\"" + pageScannerUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/pageScannerWhite.gif\" WIDTH=93 HEIGHT=17 BORDER=0></A></TD>");
            response.println ("</TR>");
            response.println ("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=3 BORDER=0></TD></TR>");
            response.println ("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/000000.gif\" WIDTH=160 HEIGHT=1 BORDER=0></TD></TD>");
            response.println ("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0></TD></TR>");
          response.println ("</TABLE></TD>");

          response.println ("<TD ROWSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1 BORDER=0></TD>");

          response.println ("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
          response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
          response.println ("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowDirectoryNavigator()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Navigate.gif\" TITLE=\"Project Navigator\" WIDTH=20 HEIGHT=20 BORDER=0></A></TD>");
          response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
          // Refresh links to the request path without the posted form data, so it shows the page
          // again without repeating the last action.
          response.println ("<TD ALIGN=CENTER><A HREF=\"" + request.getRequest () + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
          response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
          response.println ("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
          response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println ("</TR>");

        // COLSPAN=8 matches the eight cells after the two ROWSPAN=3 cells in the first toolbar
        // row. The label row below also has eight cells, so the labels line up under their icons.
        response.println ("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");

        response.println ("<TR>");
          response.println ("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
          response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
          response.println ("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Project<BR>Navigator</SPAN><BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
          response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
          response.println ("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
          response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
          response.println ("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
          response.println ("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println ("</TR>");

        response.println ("</TABLE>");
      response.println ("</TD>");

      response.println ("</TR></TABLE>");

      // The rule and spacer end the header. The form produced by execute follows directly after
      // them.
      response.println ("<HR SIZE=1>");
      response.println ("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
  } // htmlHeader

  //------------------------------------------------------------------------------------------------------
  private void htmlFooter (HttpResponse response)
  {
    // Close page
    //
    response.println ("</BODY>");
    // This closes the BODY opened in htmlHeader and then the HTML element. It is called last in
    // execute, after the form and table are closed.
    response.println ("</HTML>");
  } // htmlFooter

  //------------------------------------------------------------------------------------------------------
  private static String selected (boolean b)
  {
    // The leading space lets the result be joined straight after an attribute, for example
    // "<OPTION VALUE=\"to\"" + selected(true) gives <OPTION VALUE="to" SELECTED. For false it
    // returns an empty string.
    if (!b) return "";
    return " SELECTED";
  } // selected

  //------------------------------------------------------------------------------------------------------
  private static String checked (boolean b)
  {
    // This works like selected: true gives " CHECKED" for radio and checkbox inputs, and false
    // adds nothing.
    if (!b) return "";
    return " CHECKED";
  } // checked

  //------------------------------------------------------------------------------------------------------
  private static String disabled (boolean b)
  {
    // The result is placed right after "<INPUT ". With true, the input becomes DISABLED; with
    // false, the empty string leaves a harmless double space.
    if (!b) return "";
    return " DISABLED";
  } // disabled

  //------------------------------------------------------------------------------------------------------
  private static String htmlToHtml (String s)
  {
    // Every value echoed into a quoted VALUE attribute and every option label passes through here.
    // It delegates to the shared details helper with its flag set to false.
    return SssiGetDataRecordDetails.htmlToHtml (s, false);
  } // htmlToHtml

} // PopupWebToolsWeblet
//##########################################################################################################
