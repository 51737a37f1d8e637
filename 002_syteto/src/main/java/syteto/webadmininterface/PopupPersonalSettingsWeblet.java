/*
 * Serves the personal settings popup of the web admin interface. Each request first applies the
 * change named by the "action" parameter and then renders the whole page. That page holds forms
 * for the next proxy, NTLM authentication, PKCS#12 client certificates, HTTPS settings and GUI
 * settings, and each form posts back here with its own action value. The proxy's settings come
 * through a ProxyAdminNetCmd connection at the start of execute. The matching branch changes these
 * local objects and sends them back, and the page is then drawn from the same objects, so it shows
 * the state after the change. Several features depend on the license Key, the time zone and number
 * format are written into static settings, a cookie holds the background color, and
 * WebAdminHashtable receives flags for load test creation.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpUploadFile;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.femtowebserver.lib.ZoneTime;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.PKCS12Container;
import syteto.proxysniffer.PKCS12ContainerItem;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyRecoderSettings;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Has no fields, so every value that lasts beyond a request lives outside this class: in
 * ProxySnifferSettings, ZoneTime, WebAdminHashtable, the browser cookie, or the proxy reached
 * through ProxyAdminNetCmd.
 */
public class PopupPersonalSettingsWeblet implements HttpdWebletInterface
{



/**
 * Runs in two phases. In the first, the action parameter selects at most one update branch,
 * because the action names differ and each branch compares the whole string ignoring case. That
 * branch writes to the proxy and may print alert or color scripts. In the second, the full HTML
 * page is written from the local settings objects, which that branch may have changed. Exceptions
 * from the admin connection are not caught here except in the certificate id branches, so they
 * propagate to the caller.
 */
public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties props) throws Exception
{
 // The license key decides which sections accept input: isSslEnabled gates every HTTPS and
 // certificate feature, and isEnhancedEdition decides whether NTLM changes are applied.
 Key key                       = ProxySnifferSettings.key;

 // Opens a fresh admin connection for each request. Every read and write of proxy settings below
 // goes through this object, so the page always starts from the proxy's current values instead of
 // a cached copy.
 ProxyAdminNetCmd proxyAdmin   = new ProxyAdminNetCmd(WebAdmin.adminHost,WebAdmin.adminPort);
 // Fetched once and shared by the next-proxy and SSL branches and by the rendering code. Both
 // branches change this object and write all of it back with setProxyRecoderSettings, so the page
 // drawn afterwards reflects the submitted values without a second fetch.
 ProxyRecoderSettings proxyRecoderSetting = proxyAdmin.getProxyRecoderSettings();
 NextProxyConfig nextProxyConfig;

 // The NTLM branch changes this object in place and sends it back, and the NTLM form below is then
 // filled from it, so after an update it shows the new values.
 NtlmConfig ntlmCfg            = proxyAdmin.getNtlmAuthentication();
 // Stays null unless the license enables SSL. Every later use is either inside an isSslEnabled
 // check or inside one of the id branches whose try block swallows any exception.
 PKCS12Container pkcs12Cont    = null;
 PKCS12ContainerItem pkcs12Item;

 // A reference into the settings object fetched above. The modifyNextProxy branch changes it,
 // stores it back into the settings, and the rendering code reads it again through
 // getNextProxyConfig.
 nextProxyConfig               = proxyRecoderSetting.getNextProxyConfig();

 // Only SSL-enabled licenses load the certificate container, so free editions never ask the proxy
 // for it.
 if (key.isSslEnabled()) pkcs12Cont = proxyAdmin.getPkcs12Container();

 // Starts from the value stored in the cookie. Only the modify action can change it, and the
 // result is written back into the cookie together with the background color, so other actions
 // keep the current value.
 boolean createThroughputDiagram           = ServerCookie.throughputDiagramEnabled(httpRequest);

 // The header must come first because several action branches print alert or color scripts, and
 // these have to land inside the BODY that the header opens.
 htmlHeader(httpRequest,httpResponse);

 // The value comes from the hidden "action" input of a form or from the query string of a
 // certificate link. When it is null, only the page is drawn.
 String action = httpRequest.getParameter("action");


 if (action != null)
 {

   // Handles NextProxyForm, which is submitted with GET. Every field of that form is read here,
   // and the whole settings object is then sent to the proxy.
   if (action.equalsIgnoreCase("modifyNextProxy"))
   {
     // A checkbox submits its value "1" only when it is ticked, so any other result, an unticked
     // box included, makes the next proxy inactive.
     nextProxyConfig.setActive(httpRequest.getParameterAsInt("nextProxyIsActive") == 1);

     String temp;
     // Each text field is trimmed. A missing parameter leaves the stored value as it is instead of
     // clearing it.
     temp = httpRequest.getParameter("nextProxyHttpHost");
     if (temp != null) nextProxyConfig.setHttpHost(temp.trim());

     // The port is parsed by getParameterAsInt and is checked for its range only on the following
     // line.
     nextProxyConfig.setHttpPort(httpRequest.getParameterAsInt("nextProxyHttpPort"));

     // Example: 8080 is kept, while 70000 or a negative number becomes -1. The form below prints a
     // port only when it is 0 or more, so -1 shows as an empty field.
     if (nextProxyConfig.getHttpPort() < 0 || nextProxyConfig.getHttpPort() >= 65536) nextProxyConfig.setHttpPort(-1); // default port

     // Without SSL support the HTTPS host and port cannot be set. The HTTPS port is always reset
     // to -1, while the HTTPS host is left untouched.
     if (!key.isSslEnabled())
     {
       // The alert appears whenever the submitted HTTPS port parses to anything other than -1.
       // After the alert, the page goes on as usual.
       if (httpRequest.getParameterAsInt("nextProxyHttpsPort") != -1)
       {
         httpResponse.println("<script type=\"text/javascript\">");
         httpResponse.println("<!--");
         httpResponse.println("alert('Proxy Sniffer Info: the Proxy Sniffer free edition " +
                      "does not support HTTPS / SSL.');");
         httpResponse.println("// -->");
         httpResponse.println("</script>");

       } // if

       // Runs whether or not the alert was shown, so a free edition never stores an HTTPS port.
       nextProxyConfig.setHttpsPort(-1);
     }
     else
     {
       // With SSL support, the HTTPS host follows the same rules as the HTTP host: it is trimmed,
       // and a missing value keeps the stored one.
       temp = httpRequest.getParameter("nextProxyHttpsHost");
       if (temp != null) nextProxyConfig.setHttpsHost(temp.trim());

       nextProxyConfig.setHttpsPort(httpRequest.getParameterAsInt("nextProxyHttpsPort"));

       // Uses the same range rule as the HTTP port, so any value outside 0 to 65535 is stored as
       // -1.
       if (nextProxyConfig.getHttpsPort() < 0 || nextProxyConfig.getHttpsPort() >= 65536) nextProxyConfig.setHttpsPort(-1); // default port
     } // if

     // The username and password of the next proxy are trimmed too. An absent field keeps the
     // previous credential.
     temp = httpRequest.getParameter("nextProxyAuthUsername");
     if (temp != null) nextProxyConfig.setAuthUsername(temp.trim());

     temp = httpRequest.getParameter("nextProxyAuthPassword");
     if (temp != null) nextProxyConfig.setAuthPassword(temp.trim());

     // The checkbox sends 1 only when ticked, so an unticked box turns the proxy cache back on.
     nextProxyConfig.disableHttpProxyCache(httpRequest.getParameterAsInt("nextProxyHttpCacheDisabled") == 1);

     // The list of hosts or domains that bypass the next proxy is stored trimmed, exactly as
     // typed, and is not checked further here.
     nextProxyConfig.setNoNextProxy(httpRequest.getParameterString("noNextProxy").trim());

     // apply updated data:

     proxyRecoderSetting.setNextProxyConfig(nextProxyConfig);
     // The changed config goes out only as part of the complete settings object, so any SSL values
     // in it are sent back unchanged.
     proxyAdmin.setProxyRecoderSettings(proxyRecoderSetting);


     // Publishes the active flag under a WebAdminHashtable key for load test creation. Only an
     // update through this form refreshes it.
     WebAdminHashtable.setAttribute("createLoadtestUseNextProxyConfig",new Boolean(nextProxyConfig.isActive()));

   } // if



   // Handles the GUI Settings form, which is submitted with GET. It changes the background color,
   // the throughput diagram flag, the number grouping separator and the time zone.
   if (action.equalsIgnoreCase("modify"))
   {
     // These lookups expect the bgColor and timeZone parameters that the GUI Settings form always
     // sends. The color is upper-cased before the check below, so "ffcc00" is accepted as
     // "FFCC00".
     String  bgColor                    = httpRequest.getParameter("bgColor").trim().toUpperCase();
     String  s                          = httpRequest.getParameterString("defaultNumberGroupingSeparator").trim();
     String  timeZone                   = httpRequest.getParameter("timeZone").trim().toUpperCase();

     // An absent parameter sets the flag to false, not to the value read from the cookie. Only the
     // exact value "1", compared ignoring case, sets it to true.
     if (httpRequest.getParameter("throughputDiagram") != null)
     {
       createThroughputDiagram = httpRequest.getParameter("throughputDiagram").equalsIgnoreCase("1");
     }
     else
     {
       createThroughputDiagram = false;

     } // if

     // A valid color has exactly six characters. "#FFCC00" has seven, so it fails here even though
     // its digits are valid.
     int length = bgColor.length();

     boolean ok = length == 6;

     if (ok)
     {
       // Checks each of the six characters against 0-9 and A-F. Upper-casing has already been
       // done, so lowercase hex digits pass as well.
       for (int i=0 ; i < 6 ; i++)
       {
         char c = bgColor.charAt(i);

         if ((c < '0' || c > '9') && (c < 'A' || c > 'F'))
         {
           ok = false;
           break;
         } // if
       } // for
     } // if



     // Any rejected input, including the empty value that the picker's default area leaves in the
     // field, falls back to white before it is used in the script and the cookie.
     if (ok == false) bgColor = "FFFFFF";

     // Sets the color of this popup and of the window that opened it, so both change at once
     // without a reload.
     httpResponse.println("<script type=\"text/javascript\">");
     httpResponse.println("<!--");
     httpResponse.println("document.bgColor = \"#" + bgColor + "\";");
     httpResponse.println("opener.document.bgColor = \"#" + bgColor + "\";");
     httpResponse.println("// -->");
     httpResponse.println("</script>");

     // Only a value of exactly one character replaces the separator. An empty or longer value
     // keeps the current one. The two form options submit an apostrophe or a comma.
     if (s.length() == 1) ProxySnifferSettings.defaultNumberGroupingSeparator = s.charAt(0);
     // The time zone string goes to three places: the femtowebserver ZoneTime default, the static
     // ProxySnifferSettings value that marks the selected option below, and the proxy through the
     // admin connection. None of these checks the value here.
     ZoneTime.setDefaultTimeZone(timeZone);
     ProxySnifferSettings.setTimeZone(timeZone);
     proxyAdmin.setTimeZone(timeZone);

     // The cookie stores the validated color and the throughput flag, and the flag is read back at
     // the start of later requests.
     ServerCookie.setCookie(httpResponse,bgColor,createThroughputDiagram); // set cookie with this color

   } // if

   // The NTLM values are applied only when key.isEnhancedEdition() returns false. Otherwise the
   // action is ignored, and the form still shows the stored values.
   if (action.equalsIgnoreCase("setNtlmAuth") && !key.isEnhancedEdition())
   {
     // The select submits 1, 2 or 3, and the number goes to setProtocol without a range check.
     ntlmCfg.setProtocol(httpRequest.getParameterAsInt("ntlmProtocol"));

     ntlmCfg.setActive(httpRequest.getParameterAsInt("ntlmIsActive") == 1);
     // Unlike the next-proxy fields, the domain, username and password are stored without
     // trimming.
     ntlmCfg.setDomain(httpRequest.getParameterString("ntlmDomain"));
     ntlmCfg.setUsername(httpRequest.getParameterString("ntlmUsername"));
     ntlmCfg.setPassword(httpRequest.getParameterString("ntlmPassword"));

     // Sends the whole NTLM object back to the proxy before the flag below is published.
     proxyAdmin.setNtlmAuthentication(ntlmCfg);

     // Publishes the active flag for load test creation, in the same way as the next-proxy flag
     // above.
     WebAdminHashtable.setAttribute("createLoadtestAddNTLMsupport",new Boolean(ntlmCfg.isActive()));
   } // if

   // Handles the multipart upload form for a PKCS#12 file. It is the only branch that adds a
   // certificate to the container.
   if (action.equalsIgnoreCase("loadPKCS12"))
   {
     // Checks the license again instead of trusting the form, because a request can carry this
     // action even though the form is drawn only for SSL-enabled licenses.
     if (ProxySnifferSettings.key.isSslEnabled() == false)
     {
       httpResponse.println("<script type=\"text/javascript\">");
       httpResponse.println("<!--");
       httpResponse.println("alert('Proxy Sniffer Info: your Proxy Sniffer license " +
                    "does not include SSL/TLS support (encrypted connections)');");
       httpResponse.println("// -->");
       httpResponse.println("</script>");
     }
     else
     {
       // When no file part named pkcs12File arrives, the branch ends quietly, without an alert and
       // without any change.
       HttpUploadFile httpUploadFile = httpRequest.getUploadFile("pkcs12File"); // return null if not found
       if (httpUploadFile != null)
       {
         byte[] pkcs12Data         = httpUploadFile.getData();
         // The password is needed to open the PKCS#12 data. The item checks it below, and it is
         // not echoed back into the form.
         String password           = httpRequest.getParameterString("pkcs12Password"); // decrypt password

         String file               = httpUploadFile.getUploadFilename();

         // Only the last element of the path the browser sent is kept as the display name.
         String shortFilename = "";

         // keep only the last path element of the uploaded filename
         StringTokenizer strTokenizer = new StringTokenizer(file,":\\/");

         while (strTokenizer.hasMoreTokens()) shortFilename = strTokenizer.nextToken();

         // The item holds the raw bytes, the short name and the password. Creating it does not add
         // it to the container yet.
         pkcs12Item                 = new PKCS12ContainerItem(pkcs12Data,shortFilename,password,"");

         // A wrong password and damaged data both fail here. In that case the container is left as
         // it was and nothing is sent to the proxy.
         boolean passwordOk = pkcs12Item.passwordOk();

         if (passwordOk == false)
         {
           httpResponse.println("<script type=\"text/javascript\">");
           httpResponse.println("<!--");
           httpResponse.println("alert('Proxy Sniffer Error: invalid PKCS#12 file or wrong password.');");
           httpResponse.println("// -->");
           httpResponse.println("</script>");
         }
         else
         {
           // Adds the item to the local container and then sends the whole container to the proxy.
           // The list drawn below comes from the same container, so the new entry shows up at
           // once.
           pkcs12Cont.addItem(pkcs12Item);

           proxyAdmin.setPkcs12Container(pkcs12Cont);
         } // if
       } // if
     } // if



   } // if

   // Does not change any state. It prints a script that opens the certificate details popup for
   // the given id.
   if (action.equalsIgnoreCase("displayPKCS12"))
   {
     try{

          // A missing or non-numeric id makes Long.valueOf throw. The empty catch then skips the
          // popup, and the page renders as usual.
          long  id  = Long.valueOf(httpRequest.getParameter("id")).longValue();

          httpResponse.println("<script type=\"text/javascript\">");
          httpResponse.println("<!--");
          // Only the parsed number is inserted into the URL, so the script can never contain
          // anything but digits there. The fixed window name "PKCS12Info" makes the browser reuse
          // one popup for repeated views.
          httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupPKCS12ClientCertInfo?id=" + id + "\"," +
                               " \"PKCS12Info\"," +
                               " \"width=900,height=300,resizable=yes,scrollbars=yes\");");
          httpResponse.println("// -->");
          httpResponse.println("</script>");

     }catch(Exception e){}

   } // if

   // Removes the certificate with this id from the local container and sends the container to the
   // proxy. Any exception, such as a bad id or a null container, stops the branch silently.
   if (action.equalsIgnoreCase("deletePKCS12"))
   {
     try{
          long  id  = Long.valueOf(httpRequest.getParameter("id")).longValue();

          // Both calls sit inside one try, so if dropItem throws, the container is not sent back.
          pkcs12Cont.dropItem(id);
          proxyAdmin.setPkcs12Container(pkcs12Cont);


     }catch(Exception e){}

   } // if

   // Marks the certificate with this id as active and sends the container back. Errors are
   // swallowed in the same way as in the delete branch.
   if (action.equalsIgnoreCase("activePKCS12"))
   {
     try{
          long  id  = Long.valueOf(httpRequest.getParameter("id")).longValue();

          pkcs12Cont.setActive(id);
          proxyAdmin.setPkcs12Container(pkcs12Cont);

     }catch(Exception e){}

     // Sits outside the try block, so the load test flag is set to true even when parsing or
     // activation has failed. No branch here sets it back to false.
     WebAdminHashtable.setAttribute("createLoadtestAddPKCS12support",new Boolean(true));

   } // if


   // Marks the certificate with this id as inactive and sends the container back. Any exception is
   // swallowed.
   if (action.equalsIgnoreCase("inactivePKCS12"))
   {
     try{
          long  id  = Long.valueOf(httpRequest.getParameter("id")).longValue();

          pkcs12Cont.setInactive(id);
          proxyAdmin.setPkcs12Container(pkcs12Cont);

     }catch(Exception e){}

   } // if


   // The action is ignored unless the license enables SSL. Free editions see no submit button in
   // that form anyway.
   if (action.equalsIgnoreCase("setSslSettings") && ProxySnifferSettings.key.isSslEnabled())
   {
     String  sslProtocolVersion   = httpRequest.getParameterString("sslProtocolVersion").trim();

     // An empty selection is stored as "all", which matches the first option of the version
     // select.
     if (sslProtocolVersion.length() == 0) sslProtocolVersion = "all";

     // The cache checkbox counts as enabled only when it sends 1.
     boolean sslCacheEnabled       = httpRequest.getParameterAsInt("sslCacheEnabled") == 1;
     int     sslCacheTimeout       = httpRequest.getParameterAsInt("sslCacheTimeout");

     // Zero or negative timeouts become 300 seconds, which is also an entry of the cache timeout
     // select, so the page shows that default as selected.
     if (sslCacheTimeout <= 0) sslCacheTimeout = 300; // default
     boolean sslApplyCompatibilityBugfix = httpRequest.getParameterAsInt("sslApplyCompatibilityBugfix") == 1;
     int     sslTunnelTimeout            = httpRequest.getParameterAsInt("sslTunnelTimeout");
     
     // Zero or negative values become 60 seconds, which the tunnel timeout select shows as "1
     // min".
     if (sslTunnelTimeout <= 0) sslTunnelTimeout = 60; // default

     proxyRecoderSetting.setSslProtocolVersion(sslProtocolVersion);
     proxyRecoderSetting.setSslCacheEnabled(sslCacheEnabled);
     proxyRecoderSetting.setSslCacheTimeout(sslCacheTimeout);
     proxyRecoderSetting.setSslApplyCompatibilityBugfix(sslApplyCompatibilityBugfix);
     proxyRecoderSetting.setSslTunnelTimeout(sslTunnelTimeout);
     
     // The settings are stored before the socket pools are rebuilt, so the new pools are created
     // after the proxy has received the new SSL values.
     proxyAdmin.setProxyRecoderSettings(proxyRecoderSetting);

     proxyAdmin.makeNewProxySocketPools();

   } // if




 } // if action != null





 // The outer table has two bands. The first row puts the next-proxy form on the left across three
 // rows and NTLM above the certificates on the right. A later row holds the HTTPS settings on the
 // left and the GUI settings on the right.
 httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD NOWRAP ROWSPAN=3>"); // outer table
 httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1><TR><TD BGCOLOR=\"EEEEEE\">"); // gray table
 httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=2 BORDER=0>");


 //
 // Next Proxy
 //

 httpResponse.println("<FORM NAME=\"NextProxyForm\" ACTION=\"" + httpRequest.getRequestFile() + "\" METHOD=\"GET\">");
 // The hidden input makes a submit of this form run the modifyNextProxy branch. The form uses GET,
 // so the values appear in the query string.
 httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"modifyNextProxy\">");


 // The header row holds the active checkbox inside a nested table next to the section title.
 httpResponse.println("<TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\">");
 httpResponse.println("<TD COLSPAN=3>" +
                      "<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0></TR>");

 // The checkbox is pre-ticked from the stored config, so submitting without touching it keeps the
 // current state.
 httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"nextProxyIsActive\" VALUE=\"1\"" + checked(proxyRecoderSetting.getNextProxyConfig().isActive()) +
         "></TD>");

 httpResponse.println("<TD NOWRAP>&nbsp;<B>Connect to Next Proxy" +
         "&nbsp;&nbsp;&nbsp;(Proxy Recorder)</B></TD>");
 httpResponse.println("</TR></TABLE></TD>");
 httpResponse.println("</TR>");

 // A one-pixel image used as a spacer row.
 httpResponse.println("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD></TR>");

 // The picture on the right spans seven rows: HTTP host, HTTP port, cache disabled, HTTPS host,
 // HTTPS port, auth username and auth password. The exclusion row below uses COLSPAN=2 in its
 // place.
 int rowSpan = 7;

 // Null values turn into "" before encoding, so the field shows empty text instead of the word
 // null.
 String s = proxyRecoderSetting.getNextProxyConfig().getHttpHost();
 s = nullToBlank(s);

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Next Proxy HTTP Host</B></TD>");
 httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=24 MAXLENGTH=80 NAME=\"nextProxyHttpHost\" VALUE=\"" + htmlEncode(s) + "\"></TD>");
 // Written in the first data row only, with a ROWSPAN equal to the rowSpan count above, so the
 // picture sits beside the rows it covers.
 httpResponse.println("<TD ROWSPAN=" + rowSpan + "><IMG SRC=\"/syteto/webadmininterface/htdocs/CascadingProxy.gif\" WIDTH=136 HEIGHT=178></TD>");
 httpResponse.println("</TR>");

 // Starts empty and shows a number only for ports of 0 or more, so the -1 stored for out-of-range
 // input appears as an empty field.
 s = "";
 if (proxyRecoderSetting.getNextProxyConfig().getHttpPort() >= 0) s = "" + proxyRecoderSetting.getNextProxyConfig().getHttpPort();
 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Next Proxy HTTP Port</B></TD>");
 httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=5 MAXLENGTH=5 NAME=\"nextProxyHttpPort\" VALUE=\"" + s + "\"></TD>");
 httpResponse.println("</TR>");

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Next Proxy HTTP Cache disabled</B></TD>");
 // Pre-ticked when the proxy cache is currently disabled, which matches how the update branch
 // reads this box.
 httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"nextProxyHttpCacheDisabled\" VALUE=\"1\"" + checked(proxyRecoderSetting.getNextProxyConfig().isDisabledHttpProxyCache()) +
         "></TD>");
 httpResponse.println("</TR>");

 s = proxyRecoderSetting.getNextProxyConfig().getHttpsHost();
 s = nullToBlank(s);

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Next Proxy HTTP<U>S</U> Host</B></TD>");

 // Without SSL a grey note takes the place of the input, so this form sends no HTTPS host from a
 // free edition.
 if (key.isSslEnabled())
 {
   httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=24 MAXLENGTH=80 NAME=\"nextProxyHttpsHost\" VALUE=\"" + htmlEncode(s) + "\"></TD>");
 }
 else
 {
   httpResponse.println("<TD NOWRAP><FONT COLOR=\"#666666\">NS by free edition</FONT></TD>");
 } // if

 httpResponse.println("</TR>");

 s = "";
 // Same empty-when-negative rule as the HTTP port.
 if (proxyRecoderSetting.getNextProxyConfig().getHttpsPort() >= 0) s = "" + proxyRecoderSetting.getNextProxyConfig().getHttpsPort();
 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Next Proxy HTTP<U>S</U> Port</B></TD>");

 // As for the host, a free edition gets a grey note in place of the port input.
 if (key.isSslEnabled())
 {
   httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=5 MAXLENGTH=5 NAME=\"nextProxyHttpsPort\" VALUE=\"" + s + "\"></TD>");
 }
 else
 {
   httpResponse.println("<TD NOWRAP><FONT COLOR=\"#666666\">NS by free edition</FONT></TD>");
 } // if

 httpResponse.println("</TR>");

 s = proxyRecoderSetting.getNextProxyConfig().getAuthUsername();
 s = nullToBlank(s);
 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Next Proxy Auth Username</B></TD>");
 httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=18 MAXLENGTH=40 NAME=\"nextProxyAuthUsername\" VALUE=\"" + htmlEncode(s) + "\"></TD>");
 httpResponse.println("</TR>");

 s = proxyRecoderSetting.getNextProxyConfig().getAuthPassword();
 s = nullToBlank(s);
 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Next Proxy Auth Password</B></TD>");
 // The stored password is HTML-encoded into the field value, so submitting the form without
 // retyping it writes the same password back.
 httpResponse.println("<TD NOWRAP><INPUT TYPE=PASSWORD SIZE=18 MAXLENGTH=40 NAME=\"nextProxyAuthPassword\" VALUE=\"" + htmlEncode(s) + "\"></TD>");
 httpResponse.println("</TR>");

  httpResponse.println("<TR>");
  httpResponse.println("<TD NOWRAP>&nbsp;<B>No Next Proxy for Host/Domain</B></TD>");
  httpResponse.println("<TD NOWRAP COLSPAN=2><TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0 WIDTH=100%><TR>");
  // The exclusion list is encoded without nullToBlank, so a null from getNoNextProxy reaches
  // htmlEncode unchanged. The Apply button next to it submits the whole next-proxy form.
  httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=38 MAXLENGTH=256 NAME=\"noNextProxy\" VALUE=\"" + htmlEncode(proxyRecoderSetting.getNextProxyConfig().getNoNextProxy()) + "\"></TD>");
  httpResponse.println("<TD NOWRAP ALIGN=RIGHT><INPUT TYPE=SUBMIT VALUE=\"Apply\">&nbsp;</TD>");
  httpResponse.println("</TR></TABLE></TD>");
  httpResponse.println("</TR>");


  httpResponse.println("</FORM>");


 httpResponse.println("</TABLE>");
 httpResponse.println("</TD></TR></TABLE>"); // gray table

 //
 // NTLM auth
 //

 httpResponse.println("</TD><TD NOWRAP ROWSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD><TD NOWRAP VALIGN=TOP>");

 // The NTLM section takes the right-hand cell of the first band, next to the next-proxy table.
 httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1 WIDTH=100%><TR><TD BGCOLOR=\"EEEEEE\">"); // gray table
 httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=2 BORDER=0>");

 // Posts to the encoded request target, so the setNtlmAuth values travel in the request body
 // rather than in the URL.
 httpResponse.println("<FORM NAME=\"setNtlm\" ACTION=\"" + htmlEncode(httpRequest.getRequest()) + "\" METHOD=\"POST\">");
 httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"setNtlmAuth\">");

 httpResponse.println("<TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\">");
 httpResponse.println("<TD NOWRAP COLSPAN=5>" +
                      "<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR>");

 // Pre-ticked from the stored NTLM config, which the update branch may just have changed.
 httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"ntlmIsActive\" VALUE=\"1\"" + checked(ntlmCfg.isActive()) +
         "></TD>");

 httpResponse.println("<TD NOWRAP>&nbsp;<B>NTLM Authentication" +
         "&nbsp;&nbsp;&nbsp;(Proxy Recorder)</B></TD>");
 httpResponse.println("</TR></TABLE></TD>");
 httpResponse.println("</TR>");
 httpResponse.println("<TR><TD COLSPAN=5><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD></TR>");

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Protocol</B></TD>");

 // Option values 1, 2 and 3 are sent back as ntlmProtocol. Each option is marked selected by
 // comparing the stored protocol with one NtlmConfig constant.
 httpResponse.print("<TD><SELECT NAME=\"ntlmProtocol\">");
 httpResponse.print("<OPTION VALUE=\"1\"" + selected(ntlmCfg.getProtocol() == NtlmConfig.NTLM_V1) + ">NTLM v1</OPTION>");
 httpResponse.print("<OPTION VALUE=\"2\"" + selected(ntlmCfg.getProtocol() == NtlmConfig.NTLM_V2) + ">NTLM v2</OPTION>");
 httpResponse.print("<OPTION VALUE=\"3\"" + selected(ntlmCfg.getProtocol() == NtlmConfig.LM_V2) + ">LM v2</OPTION>");
 httpResponse.println("</SELECT></TD>");

 httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;<B>Domain</B></TD>");
 // The domain, username and password are HTML-encoded into the field values, so quotes or angle
 // brackets in them cannot break the markup.
 httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT NAME=\"ntlmDomain\" VALUE=\"" + htmlEncode(ntlmCfg.getDomain()) + "\" SIZE=38></TD>");
 httpResponse.println("<TD NOWRAP>&nbsp;</TD>");
 httpResponse.println("</TR><TR>");

 httpResponse.println("<TD NOWRAP>&nbsp;<B>Username</B></TD>");
 httpResponse.println("<TD NOWRAP><INPUT TYPE=\"TEXT\" NAME=\"ntlmUsername\" VALUE=\"" + htmlEncode(ntlmCfg.getUsername()) + "\" SIZE=\"18\"></TD>");
 httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;<B>Password</B></TD>");
 httpResponse.println("<TD NOWRAP><INPUT TYPE=\"PASSWORD\" NAME=\"ntlmPassword\" VALUE=\"" + htmlEncode(ntlmCfg.getPassword()) + "\" SIZE=\"18\"></TD>");

 // One Apply button submits protocol, domain, username, password and the active box together.
 httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>&nbsp;&nbsp;<INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\">&nbsp;</TD>");

 httpResponse.println("</FORM>");
 httpResponse.println("</TABLE>");
 httpResponse.println("</TD></TR></TABLE>"); // gray table
 // Closes the NTLM cell, adds a blank spacer row and opens the cell that holds the certificate
 // section.
 httpResponse.println("</TD></TR><TR><TD>&nbsp;</TD></TR><TR><TD NOWARP>");


 // With SSL the certificate upload form and list are drawn. Otherwise a single greyed-out note is
 // shown.
 if (key.isSslEnabled())
 {
     //
     // Certificate
     //

     httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1 WIDTH=100%><TR><TD BGCOLOR=\"EEEEEE\">"); // gray table
     httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=2 BORDER=0 WIDTH=100%>");

     // The multipart encoding is needed for the file input, and the loadPKCS12 branch reads its
     // data through getUploadFile.
     httpResponse.println("<FORM NAME=\"loadPKCS12\" ACTION=\"" + htmlEncode(httpRequest.getRequest()) + "\" METHOD=\"POST\" ENCTYPE=\"multipart/form-data\">");
     httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"loadPKCS12\">");

     httpResponse.println("<TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\">");
     httpResponse.println("<TD NOWRAP COLSPAN=6 HEIGHT=23 WIDTH=100%>&nbsp;<B>" +
                          "HTTPS Client Certificate Authentication - PKCS#12 Files" +
                          "&nbsp;&nbsp;&nbsp;(Proxy Recorder)</B></TD>");
     httpResponse.println("</TR>");
     httpResponse.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD></TR>");

     httpResponse.println("<TR>");
     httpResponse.println("<TD NOWRAP>&nbsp;<B>File</B></TD>");
       // The file input is named pkcs12File, the name the upload branch looks up.
       httpResponse.println("<TD NOWRAP><INPUT TYPE=FILE SIZE=22 MAXLENGTH=50000 NAME=\"pkcs12File\" VALUE=\"*.p12\" ACCEPT=\"*/*\"></TD>");
     httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Password</B></TD>");
     httpResponse.println("<TD NOWRAP><INPUT TYPE=\"PASSWORD\" NAME=\"pkcs12Password\" SIZE=\"14\"></TD>");
     httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
     httpResponse.println("<TD ALIGN=RIGHT WIDTH=100%><INPUT TYPE=SUBMIT VALUE=\"Load File\">&nbsp;</TD>");
     httpResponse.println("</TR>");



     // An empty container shows a placeholder row in place of the table.
     if (pkcs12Cont.getItemCount() == 0)
     {
       httpResponse.println("<TR><TD NOWRAP COLSPAN=6 BGCOLOR=#EEEEEE>&nbsp;[ no certificates ]&nbsp;</TD></TR>");
     }
     else
     {
       httpResponse.println("<TR><TD COLSPAN=6>");

       httpResponse.println("<TABLE CELLSPACING=1 CELLPADDING=3 BORDER=0>");

       httpResponse.println("<TR BGCOLOR=#BBBBBB>");
       httpResponse.println("<TD NOWRAP><B>Nr.</B></TD>");

       httpResponse.println("<TD NOWRAP COLSPAN=2>&nbsp;</TD>");

       httpResponse.println("<TD NOWRAP><B>Active</B></TD>");


       httpResponse.println("<TD NOWRAP><B>File</B></TD>");

       httpResponse.println("</TR>");

       // The list order gives the displayed numbers. Actions use each item's own id, not its
       // position.
       PKCS12ContainerItem[] pkcs12ItemList = pkcs12Cont.getItemList();

       for (int i=0 ; i < pkcs12ItemList.length ; i++)
       {
         httpResponse.println("<TR BGCOLOR=#EEEEEE>");

         // The running number starts at 1 and is for display only. Deleting an item renumbers the
         // rows on the next render, while the ids stay the same.
         httpResponse.println("<TD NOWRAP ALIGN=RIGHT>" + (i+1) + "</TD>");

         String link;

         // Each link calls this weblet again by GET with an action and the item id. These links
         // are what trigger the id-based branches above.
         link = htmlEncode(httpRequest.getRequest()) + "?action=displayPKCS12&id=" + pkcs12ItemList[i].getId();
         httpResponse.println("<TD NOWRAP><A HREF=\"" + link + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" BORDER=0 WIDTH=11 HEIGHT=11 TITLE=\"Display Key Bag\"></A></TD>");


         link = htmlEncode(httpRequest.getRequest()) + "?action=deletePKCS12&id=" + pkcs12ItemList[i].getId();
         httpResponse.println("<TD NOWRAP><A HREF=\"" + link + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" BORDER=0 WIDTH=11 HEIGHT=11 TITLE=\"Delete\"></A></TD>");



         // The icon shows the current state and links to the opposite action, so an active item
         // offers inactivePKCS12 and an inactive one offers activePKCS12.
         if (pkcs12ItemList[i].isActive())
         {
           link = htmlEncode(httpRequest.getRequest()) + "?action=inactivePKCS12&id=" + pkcs12ItemList[i].getId();
           httpResponse.println("<TD NOWRAP ALIGN=CENTER><A HREF=\"" + link + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/okGreen.gif\" BORDER=0 WIDTH=11 HEIGHT=10 TITLE=\"Currently Active: click to inactivate\"></A></TD>");
         }
         else
         {
           link = htmlEncode(httpRequest.getRequest()) + "?action=activePKCS12&id=" + pkcs12ItemList[i].getId();
           httpResponse.println("<TD NOWRAP ALIGN=CENTER><A HREF=\"" + link + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/notOkRed.gif\" BORDER=0 WIDTH=11 HEIGHT=10 TITLE=\"Currently Inactive: click to activate\"></A></TD>");
         } // if



         // The stored short filename is encoded, since it comes from the browser's upload.
         httpResponse.println("<TD NOWRAP ALIGN=RIGHT>" + htmlEncode(pkcs12ItemList[i].getFilename()) + "</TD>");


         httpResponse.println("</TR>");
       } // for

       httpResponse.println("</TABLE>");

       httpResponse.println("</TD></TR>");
     } // if

     httpResponse.println("</FORM>");

     httpResponse.println("</TABLE>");
     httpResponse.println("</TD></TR></TABLE>"); // gray table

     httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=22><BR>");


 }
 else
 {
     // A free edition gets only the greyed-out section header, with no form, so it never submits
     // loadPKCS12.
     httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1 WIDTH=100%><TR><TD BGCOLOR=\"#EEEEEE\">"); // gray table
     httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=2 BORDER=0 WIDTH=100%>");

     httpResponse.println("<TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\">");
     httpResponse.println("<TD NOWRAP COLSPAN=6 HEIGHT=23 WIDTH=100%>&nbsp;<FONT COLOR=\"#666666\"><B>" +
                          "HTTPS Client Certificate Authentication - PKCS#12 Files:</B> not supported by free edition</FONT></TD>");
     httpResponse.println("</TR>");

     httpResponse.println("</TABLE>");
     httpResponse.println("</TD></TR></TABLE>"); // gray table

     httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=22><BR>");
 }


 // Starts the second band of the outer table. Its first cell holds the HTTPS settings.
 httpResponse.println("<TR><TD NOWRAP COLSPAN=3>&nbsp;</TD></TR>");

 httpResponse.println("<TR><TD NOWRAP VALIGN=TOP>");



 //
 // HTTP[S] Settings
 //

 httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1 WIDTH=100%><TR><TD BGCOLOR=\"EEEEEE\">"); // gray table
 httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=2 BORDER=0 WIDTH=100%>");

 // The hidden action of this form is setSslSettings, and it posts to the same encoded request
 // target as the NTLM form.
 httpResponse.println("<FORM NAME=\"setNtlm\" ACTION=\"" + htmlEncode(httpRequest.getRequest()) + "\" METHOD=\"POST\">");
 httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"setSslSettings\">");

 httpResponse.println("<TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\">");
 httpResponse.println("<TD NOWRAP COLSPAN=3 HEIGHT=23>&nbsp;<B>HTTPS Settings" +
                      "&nbsp;&nbsp;&nbsp;(Proxy Recorder)</B></TD>");
 httpResponse.println("</TR>");
 httpResponse.println("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD></TR>");


 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP WIDTH=188>&nbsp;<B>SSL Version</B>&nbsp;</TD>");

 // A free edition sees grey notes in place of every HTTPS control, so this form submits nothing
 // useful there.
 if (key.isSslEnabled())
 {
   httpResponse.println("<TD NOWRAP COLSPAN=2><SELECT NAME=\"sslProtocolVersion\" SIZE=1>");
   // Each option is compared with the stored version ignoring case, so a stored "TLS" selects the
   // option whose value is "tls".
   httpResponse.println("<OPTION VALUE=\"all\"" + selected(proxyRecoderSetting.getSslProtocolVersion().equalsIgnoreCase("all")) + ">v2/v3/TLS</OPTION>");
   httpResponse.println("<OPTION VALUE=\"tls\"" + selected(proxyRecoderSetting.getSslProtocolVersion().equalsIgnoreCase("TLS")) + ">TLS</OPTION>");
   httpResponse.println("<OPTION VALUE=\"v3\"" + selected(proxyRecoderSetting.getSslProtocolVersion().equalsIgnoreCase("v3")) + ">v3</OPTION>");
   httpResponse.println("<OPTION VALUE=\"v2\"" + selected(proxyRecoderSetting.getSslProtocolVersion().equalsIgnoreCase("v2")) + ">v2</OPTION>");
   httpResponse.println("</SELECT></TD>");
 }
 else
 {
   httpResponse.println("<TD NOWRAP COLSPAN=2><FONT COLOR=\"#666666\">NS by free edition</FONT></TD>");
 } // if

 httpResponse.println("</TR>");

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>SSL Session Cache enabled</B>&nbsp;</TD>");

 if (key.isSslEnabled())
 {
   // The cache checkbox is pre-ticked from the stored setting and sends 1 when ticked.
   httpResponse.println("<TD NOWRAP COLSPAN=2><INPUT TYPE=CHECKBOX NAME=\"sslCacheEnabled\" VALUE=\"1\"" + checked(proxyRecoderSetting.getSslCacheEnabled()) + "></TD>");
 }
 else
 {
   httpResponse.println("<TD NOWRAP COLSPAN=2><FONT COLOR=\"#666666\">NS by free edition</FONT></TD>");
 } // if

 httpResponse.println("</TR>");

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>SSL Session Cache Timeout</B>&nbsp;</TD>");

 if (key.isSslEnabled())
 {
   // The helper builds the whole select, marking the option whose seconds value equals the stored
   // timeout.
   httpResponse.println("<TD NOWRAP COLSPAN=2>" + selectSslClientCacheTimeout(proxyRecoderSetting.getSslCacheTimeout()) + "</TD>");
 }
 else
 {
   httpResponse.println("<TD NOWRAP COLSPAN=2><FONT COLOR=\"#666666\">NS by free edition</FONT></TD>");
 } // if

 httpResponse.println("</TR>");

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Enhanced Compatibility Mode</B>&nbsp;</TD>");

 if (key.isSslEnabled())
 {
   httpResponse.println("<TD NOWRAP COLSPAN=2><INPUT TYPE=CHECKBOX NAME=\"sslApplyCompatibilityBugfix\" VALUE=\"1\"" + checked(proxyRecoderSetting.getSslApplyCompatibilityBugfix()) + "></TD>");
 }
 else
 {
   httpResponse.println("<TD NOWRAP COLSPAN=2><FONT COLOR=\"#666666\">NS by free edition</FONT></TD>");
 } // if

 httpResponse.println("</TR>");

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>HTTP<U>S</U> Response Timeout</B>&nbsp;</TD>");

 if (key.isSslEnabled())
 {
   // The Apply button appears only in this SSL branch, so without SSL the HTTPS form cannot be
   // submitted.
   httpResponse.println("<TD NOWRAP>" + selectSslTunnelTimeout(proxyRecoderSetting.getSslTunnelTimeout()) + "</TD>");
   httpResponse.println("<TD NOWRAP ALIGN=RIGHT><INPUT TYPE=SUBMIT VALUE=\"Apply\">&nbsp;</TD>");
 }
 else
 {
   httpResponse.println("<TD NOWRAP COLSPAN=2><FONT COLOR=\"#666666\">NS by free edition</FONT></TD>");
 } // if

 httpResponse.println("</TR>");

 httpResponse.println("</FORM>");

 httpResponse.println("</TABLE>");
 httpResponse.println("</TD></TR></TABLE>"); // gray table

 httpResponse.println("</TD><TD NOWRAP>&nbsp;</TD><TD NOWRAP>");

 //
 // GUI Settings
 //

 httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1><TR><TD BGCOLOR=\"EEEEEE\">"); // gray table
 httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=2 BORDER=0>");
 // The GUI Settings form is submitted with GET and its hidden action is modify. Scripts and the
 // color picker below refer to it by the name SetupForm.
 httpResponse.println("<FORM NAME=\"SetupForm\" ACTION=\"" + httpRequest.getRequestFile() + "\" METHOD=\"GET\">");
 httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"modify\">");
 httpResponse.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
 httpResponse.println("<TD COLSPAN=3 HEIGHT=23>&nbsp;<B>GUI Settings</B></TD>");
 httpResponse.println("</TR>");
 httpResponse.println("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD></TR>");

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP WIDTH=160>&nbsp;<B>Time Zone</B>&nbsp;&sup1;&nbsp;</TD>");
 httpResponse.println("<TD NOWRAP><DIV style=\"margin-left:2px;\">");
     httpResponse.println("<select name=\"timeZone\" size=1>");
     // Option values and labels come from the timeZoneArray of syteto.utils.ZoneTime, while the
     // update branch writes the default into the femtowebserver ZoneTime. Column 1 gives the value
     // and starts the label, and column 0 follows the colon.
     for (int i=0 ; i < syteto.utils.ZoneTime.timeZoneArray.length ; i++)
     {
       httpResponse.print("<option value=\"" + syteto.utils.ZoneTime.timeZoneArray[i][1] + "\"");
       // The option is selected by comparing it with the current ProxySnifferSettings time zone
       // ignoring case. If no entry matches, no option gets the selected attribute.
       if (ProxySnifferSettings.getTimeZone().equalsIgnoreCase(syteto.utils.ZoneTime.timeZoneArray[i][1]))
       {
         httpResponse.print(" selected");
       } // if
       httpResponse.println(">" + syteto.utils.ZoneTime.timeZoneArray[i][1] + ": " +
                                  syteto.utils.ZoneTime.timeZoneArray[i][0] + "</option>");
     } // for
     httpResponse.println("</select>");
     httpResponse.println("</DIV></TD>");
     httpResponse.println("<TD NOWRAP WIDTH=100%>&nbsp;</TD>");
 httpResponse.println("</TR>");

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Number Format</B>&nbsp;&sup1;&nbsp;</TD>");
 httpResponse.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"defaultNumberGroupingSeparator\" SIZE=1>");
 // Only an apostrophe and a comma are offered, and each option is selected when it equals the
 // current static separator.
 httpResponse.println("<OPTION VALUE=\"\'\"" + selected(ProxySnifferSettings.defaultNumberGroupingSeparator == '\'') + ">123\'456.00</OPTION>");
 httpResponse.println("<OPTION VALUE=\",\"" + selected(ProxySnifferSettings.defaultNumberGroupingSeparator == ',') + ">123,456.00</OPTION>");
 httpResponse.println("</SELECT></TD>");
 httpResponse.println("<TD>&nbsp;</TD>");
 httpResponse.println("</TR>");

 httpResponse.println("<TR>");
 httpResponse.println("<TD NOWRAP>&nbsp;<B>Background Color</B> (hex)&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;#</TD>");
 // The field is written with no value attribute. The script after this row fills it from the
 // page's current color.
 httpResponse.println("<TD NOWRAP><DIV style=\"margin-left:2px;\"><INPUT TYPE=TEXT SIZE=8 MAXLENGTH=8 NAME=\"bgColor\">&nbsp;&nbsp;&nbsp;&nbsp;</DIV></TD>");
 httpResponse.println("<TD NOWRAP ALIGN=RIGHT><INPUT TYPE=SUBMIT VALUE=\"Apply\">&nbsp;</TD>");
 httpResponse.println("</TR>");

 httpResponse.println("<TR>");
 httpResponse.println("<TD COLSPAN=3>");

 httpResponse.println("<script type=\"text/javascript\">");
 httpResponse.println("<!--");
 // Copies the page color into the field without its leading '#' and upper-cased, so an Apply
 // without picking a color resubmits the current color.
 httpResponse.println("document.SetupForm.bgColor.value = document.bgColor.substr(1,6).toUpperCase();");
 httpResponse.println("// -->");
 httpResponse.println("</script>");

 // The script has to come before the map, because the map's links call freeze and show, which it
 // defines.
 colorPickerScript(httpResponse);
 colorPickerMap(httpResponse);

 httpResponse.println("<BR><FONT SIZE=-1 style=\"font-size: 8pt; letter-spacing:0.3pt; font-family: Arial, Helvetica\">");
 httpResponse.println("&nbsp;This \"Web Palette Color Picker\" has been integrated with friendly permission of " +
              "<A HREF=\"http://www.paletteworks.example\" TARGET=\"paletteworks\">" +
              "<FONT SIZE=-1 style=\"font-size: 8pt; letter-spacing:0.3pt; font-family: Arial, Helvetica\">" +
              "Palette Works</FONT></A>.<BR>" +
              "&nbsp;Copyright 1998, Palette Works. All Rights Reserved. For full copyright and terms of use, view HTML source.");
 httpResponse.println("</FONT>");

 httpResponse.println("</TD>");
 httpResponse.println("</TR>");

 httpResponse.println("</FORM>");

 httpResponse.println("</TABLE>");
 httpResponse.println("</TD></TR></TABLE>"); // gray table
 httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2><BR>");

 // The footnote mark belongs to the time zone and number format rows. Those two values live in
 // static fields and in ZoneTime, so they are not written anywhere that outlasts the program.
 httpResponse.println("&sup1;<FONT SIZE=-1 style=\"font-size: 8pt; letter-spacing:0.3pt; font-family: Arial, Helvetica\">" +
              "&nbsp;only temporarily applied until program termination - see " +
              "<A HREF=\"javascript:PopupHelpGuiSettings()\"><FONT SIZE=-1 style=\"font-size: 8pt; letter-spacing:0.3pt; font-family: Arial, Helvetica\">help</FONT></A>" +
              " to change these values permanently</FONT>");
 httpResponse.println("</TD></TR>");

 httpResponse.println("</TABLE>"); // outer table


 // Closes the BODY and HTML that htmlHeader opened. Every path through execute reaches this line
 // unless an exception escapes first.
 htmlFooter(httpResponse);

}





/**
 * Writes the document head, opens the body and defines the popup helpers that the page's links
 * call. It also draws the title bar with Help and Close buttons, and it must run before any output
 * from the action branches.
 */
private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException
{
  httpResponse.println("<HTML>");
  httpResponse.println("<HEAD>");
  httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
  // The EXPIRES value of 0 tells the browser the page is out of date at once, so reopening the
  // popup fetches current settings.
  httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
  httpResponse.println("<TITLE>PRX: Personal Settings</TITLE>");
  httpResponse.println("<STYLE TYPE=\"text/css\">");
  httpResponse.println("<!--");
  httpResponse.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
  httpResponse.println("//-->");
  httpResponse.println("</STYLE>");
  httpResponse.println("</HEAD>");

 // The BODY start comes from SssiGetHtmlBody.htmlBody, which receives the link-color attributes
 // and the request. htmlFooter writes the matching close.
 httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"",httpRequest));



  httpResponse.println("<script type=\"text/javascript\">");
  httpResponse.println("<!--");
  // Brings the popup to the front each time it loads, including reloads caused by form submits.
  httpResponse.println("window.focus();");
  httpResponse.println("function PopupWindowAboutProxySniffer() {");
  httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
  httpResponse.println("}");
  httpResponse.println("function PopupHelp() {");
  httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpPersonalSettings.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
  httpResponse.println("}");
  // Opens the help page at its GUI settings anchor and is called from the footnote link. It shares
  // the window name "Help" with PopupHelp, so both reuse one window.
  httpResponse.println("function PopupHelpGuiSettings() {");
  httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpPersonalSettings.html#GUIsettings\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
  httpResponse.println("}");
  httpResponse.println("function PopupNotImplemented() {");
  httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
  httpResponse.println("}");
  // Returns focus to the window that opened the popup before closing it. Returning false stops the
  // browser from following the link.
  httpResponse.println("function PopupWindowClose() {");
  httpResponse.println("opener.focus();");
  httpResponse.println("window.close();");
  httpResponse.println("return false;");
  httpResponse.println("}");
  httpResponse.println("// -->");
  httpResponse.println("</script>");

  httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

  // The logo links to the about popup through the function defined in the script above.
  httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
  httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");

  httpResponse.println("<TD NOWRAP VALIGN=BOTTOM>" +
                       "<FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Personal Settings - Proxy Recorder &amp; GUI</B></FONT></TD>");

  httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
   httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    httpResponse.println("<TR>");
     httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
     httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
     httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
     httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    httpResponse.println("<TR>");
     httpResponse.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
     httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
     httpResponse.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
     httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("</TR>");
   httpResponse.println("</TABLE>");
 httpResponse.println("</TD>");

 httpResponse.println("</TR></TABLE>");

 httpResponse.println("<HR SIZE=1>");

}



/**
 * Writes only the closing tags. Opening them is left to htmlHeader.
 */
private void htmlFooter(HttpResponse httpResponse)
{
 httpResponse.println("</BODY>");
 httpResponse.println("</HTML>");
}


/**
 * Maps null to "" and returns every other string as it is, so getters that may return null can be
 * used in string concatenation.
 */
private static String nullToBlank(String s)
{
  if (s == null) return "";
  else return s;
}


/**
 * Replaces the five characters that are special in HTML text and attribute values, and copies
 * every other character unchanged. Example: a"b<c becomes a&quot;b&lt;c. A null input is returned
 * as null, which is why the next-proxy values pass through nullToBlank before they get here.
 */
private static String htmlEncode(String s)
{
  if (s == null) return s;
  // Allows 16 extra characters up front, so a few replacements fit without the buffer growing.
  // Longer results still grow it.
  StringBuffer buf = new StringBuffer(s.length() + 16);
  for (int i=0 ; i < s.length() ; i++)
  {
    char c = s.charAt(i);
    switch (c)
    {
      case '&':  buf.append("&amp;");  break;
      case '<':  buf.append("&lt;");   break;
      case '>':  buf.append("&gt;");   break;
      case '"':  buf.append("&quot;"); break;
      case '\'': buf.append("&#39;");  break;
      default:   buf.append(c);
    } // switch
  } // for
  return buf.toString();
}


/**
 * Returns the attribute text with a leading space, so callers can append it straight after the
 * preceding attribute inside the tag.
 */
private String checked(boolean checked)
{
  if (checked == false) return ""; else return " CHECKED";
}


/**
 * Works like checked but gives the attribute used on OPTION elements.
 */
private String selected(boolean selected)
{
  if (selected == false) return ""; else return " SELECTED";
}


/**
 * Values are seconds and labels are their readable forms, paired by index, so both arrays must
 * stay the same length. The option whose value equals cacheTimeout is marked selected. Example:
 * 300 selects "5 min". A timeout that is not in the list, such as 120, selects nothing, so the
 * browser shows the first entry.
 */
private String selectSslClientCacheTimeout(int cacheTimeout)
{
  String[] values = new String[]{"5","10","15","30","60","180","300","600","900","1800","3600","7200"};
  String[] labels = new String[]{"5 sec","10 sec","15 sec","30 sec","1 min","3 min","5 min","10 min","15 min","30 min","1:00 h","2:00 h"};

  StringBuffer buf = new StringBuffer(512);

  buf.append("<SELECT NAME=\"sslCacheTimeout\" SIZE=1>\r\n");


  for (int i=0 ; i < values.length ; i++)
  {
    // Each value string is parsed back to an int for the comparison. Lines end in CRLF because the
    // result is embedded in the page as it is.
    buf.append("<OPTION VALUE=\"" + values[i] + "\"" + selected(cacheTimeout == Integer.valueOf(values[i]).intValue()) + ">" + labels[i] + "</OPTION>\r\n");
  } // for

  buf.append("</SELECT>\r\n");

  return buf.toString();
}


/**
 * Built like the cache timeout select, but for the response timeout. Example: the default of 60
 * seconds selects "1 min". A stored value missing from the list leaves no option selected.
 */
private String selectSslTunnelTimeout(int tunnelTimeout)
{
  String[] values = new String[]{"30","60","120","180","240","300","600","900"};
  String[] labels = new String[]{"30 sec","1 min","2 min","3 min","4 min","5 min","10 min","15 min"};

  StringBuffer buf = new StringBuffer(512);

  buf.append("<SELECT NAME=\"sslTunnelTimeout\" SIZE=1>\r\n");


  for (int i=0 ; i < values.length ; i++)
  {
    buf.append("<OPTION VALUE=\"" + values[i] + "\"" + selected(tunnelTimeout == Integer.valueOf(values[i]).intValue()) + ">" + labels[i] + "</OPTION>\r\n");
  } // for

  buf.append("</SELECT>\r\n");

  return buf.toString();
}




/**
 * Writes the client-side picker functions that the image map calls. freeze is the only one with an
 * effect.
 */
private static void colorPickerScript(HttpResponse httpResponse)
{
 httpResponse.println("<script language=\"JavaScript\">");
 httpResponse.println("<!--");
 httpResponse.println("");
 httpResponse.println("/*");
 httpResponse.println("Web Palette Color Picker  V1.0");
 httpResponse.println("By Alex Sample, Palette Works  http://www.paletteworks.example");
 httpResponse.println("");
 httpResponse.println("COPYRIGHT NOTICE");
 httpResponse.println("Copyright 1998, Palette Works. All Rights Reserved.");
 httpResponse.println("");
 httpResponse.println("This script may be used and modified free of charge by anyone so long as");
 httpResponse.println("this copyright notice and the comments above remain intact. By using this");
 httpResponse.println("code you agree to indemnify Alex B. Sample and Palette Works from any");
 httpResponse.println("liability that might arise from its use.");
 httpResponse.println("");
 httpResponse.println("Selling the code for this program without prior written consent is");
 httpResponse.println("expressly forbidden. Obtain permission before redistributing this software");
 httpResponse.println("over the Internet or in any other medium. In all cases this copyright and");
 httpResponse.println("header must remain intact.");
 httpResponse.println("*/");
 httpResponse.println("");
 // Puts the hex color into the form field and sets the page background at once. The value is
 // checked only on the server when the form is submitted.
 httpResponse.println("function freeze (dec, hex) {");
 httpResponse.println("		document.SetupForm.bgColor.value = hex;");
 httpResponse.println("		document.bgColor = \"#\" + hex;");
 httpResponse.println("}");
 // Does nothing. It exists because every map area calls it on mouse-over.
 httpResponse.println("function show (dec, hex) {");
 httpResponse.println("}");
 httpResponse.println("");

 httpResponse.println("// -->");
 httpResponse.println("</script>");

} // colorPickerScript





/**
 * Writes an image map of circular hot spots over the palette image. Clicking a spot passes its
 * decimal and hex color to freeze, and hovering sets the status text.
 */
private static void colorPickerMap(HttpResponse httpResponse)
{
 httpResponse.println("<map name=\"paletteMap\">");
 httpResponse.println("<!-- First Cube -->");
 // Each circle is given by center x, center y and radius 6. The first argument of freeze and show
 // is the decimal form and the second the hex form, and only the hex form is used.
 httpResponse.println("<area shape=\"circle\" coords=\"11,47,6\" href=\"javascript:freeze('255,0,255','FF00FF')\" onmouseover=\"show('255,0,255','FF00FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"11,61,6\" href=\"javascript:freeze('204,0,255','CC00FF')\" onmouseover=\"show('204,0,255','CC00FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"11,75,6\" href=\"javascript:freeze('153,0,255','9900FF')\" onmouseover=\"show('153,0,255','9900FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"11,89,6\" href=\"javascript:freeze('102,0,255','6600FF')\" onmouseover=\"show('102,0,255','6600FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"11,103,6\" href=\"javascript:freeze('51,0,255','3300FF')\" onmouseover=\"show('51,0,255','3300FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"11,117,6\" href=\"javascript:freeze('0,0,255','0000FF')\" onmouseover=\"show('0,0,255','0000FF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"24,40,6\" href=\"javascript:freeze('255,0,204','FF00CC')\" onmouseover=\"show('255,0,204','FF00CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"24,54,6\" href=\"javascript:freeze('204,0,204','CC00CC')\" onmouseover=\"show('204,0,204','CC00CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"24,68,6\" href=\"javascript:freeze('153,0,204','9900CC')\" onmouseover=\"show('153,0,204','9900CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"24,82,6\" href=\"javascript:freeze('102,0,204','6600CC')\" onmouseover=\"show('102,0,204','6600CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"24,96,6\" href=\"javascript:freeze('51,0,204','3300CC')\" onmouseover=\"show('51,0,204','3300CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"24,110,6\" href=\"javascript:freeze('0,0,204','0000CC')\" onmouseover=\"show('0,0,204','0000CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"24,124,6\" href=\"javascript:freeze('0,51,255','0033FF')\" onmouseover=\"show('0,51,255','0033FF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"37,33,6\" href=\"javascript:freeze('255,0,153','FF0099')\" onmouseover=\"show('255,0,153','FF0099');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"37,47,6\" href=\"javascript:freeze('204,0,153','CC0099')\" onmouseover=\"show('204,0,153','CC0099');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"37,61,6\" href=\"javascript:freeze('153,0,153','990099')\" onmouseover=\"show('153,0,153','990099');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"37,75,6\" href=\"javascript:freeze('102,0,153','660099')\" onmouseover=\"show('102,0,153','660099');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"37,89,6\" href=\"javascript:freeze('51,0,153','330099')\" onmouseover=\"show('51,0,153','330099');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"37,103,6\" href=\"javascript:freeze('0,0,153','000099')\" onmouseover=\"show('0,0,153','000099');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"37,117,6\" href=\"javascript:freeze('0,51,204','0033CC')\" onmouseover=\"show('0,51,204','0033CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"37,131,6\" href=\"javascript:freeze('0,102,255','0066FF')\" onmouseover=\"show('0,102,255','0066FF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"50,26,6\" href=\"javascript:freeze('255,0,102','FF0066')\" onmouseover=\"show('255,0,102','FF0066');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"50,40,6\" href=\"javascript:freeze('204,0,102','CC0066')\" onmouseover=\"show('204,0,102','CC0066');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"50,54,6\" href=\"javascript:freeze('153,0,102','990066')\" onmouseover=\"show('153,0,102','990066');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"50,68,6\" href=\"javascript:freeze('102,0,102','660066')\" onmouseover=\"show('102,0,102','660066');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"50,82,6\" href=\"javascript:freeze('51,0,102','330066')\" onmouseover=\"show('51,0,102','330066');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"50,96,6\" href=\"javascript:freeze('0,0,102','000066')\" onmouseover=\"show('0,0,102','000066');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"50,110,6\" href=\"javascript:freeze('0,51,153','003399')\" onmouseover=\"show('0,51,153','003399');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"50,124,6\" href=\"javascript:freeze('0,102,204','0066CC')\" onmouseover=\"show('0,102,204','0066CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"50,138,6\" href=\"javascript:freeze('0,153,255','0099FF')\" onmouseover=\"show('0,153,255','0099FF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"63,19,6\" href=\"javascript:freeze('255,0,51','FF0033')\" onmouseover=\"show('255,0,51','FF0033');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"63,33,6\" href=\"javascript:freeze('204,0,51','CC0033')\" onmouseover=\"show('204,0,51','CC0033');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"63,47,6\" href=\"javascript:freeze('153,0,51','990033')\" onmouseover=\"show('153,0,51','990033');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"63,61,6\" href=\"javascript:freeze('102,0,51','660033')\" onmouseover=\"show('102,0,51','660033');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"63,75,6\" href=\"javascript:freeze('51,0,51','330033')\" onmouseover=\"show('51,0,51','330033');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"63,89,6\" href=\"javascript:freeze('0,0,51','000033')\" onmouseover=\"show('0,0,51','000033');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"63,103,6\" href=\"javascript:freeze('0,51,102','003366')\" onmouseover=\"show('0,51,102','003366');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"63,117,6\" href=\"javascript:freeze('0,102,153','006699')\" onmouseover=\"show('0,102,153','006699');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"63,131,6\" href=\"javascript:freeze('0,153,204','0099CC')\" onmouseover=\"show('0,153,204','0099CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"63,145,6\" href=\"javascript:freeze('0,204,255','00CCFF')\" onmouseover=\"show('0,204,255','00CCFF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"76,12,6\" href=\"javascript:freeze('255,0,0','FF0000')\" onmouseover=\"show('255,0,0','FF0000');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"76,26,6\" href=\"javascript:freeze('204,0,0','CC0000')\" onmouseover=\"show('204,0,0','CC0000');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"76,40,6\" href=\"javascript:freeze('153,0,0','990000')\" onmouseover=\"show('153,0,0','990000');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"76,54,6\" href=\"javascript:freeze('102,0,0','660000')\" onmouseover=\"show('102,0,0','660000');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"76,68,6\" href=\"javascript:freeze('51,0,0','330000')\" onmouseover=\"show('51,0,0','330000');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"76,82,6\" href=\"javascript:freeze('0,0,0','000000')\" onmouseover=\"show('0,0,0','000000');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"76,96,6\" href=\"javascript:freeze('0,51,51','003333')\" onmouseover=\"show('0,51,51','003333');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"76,110,6\" href=\"javascript:freeze('0,102,102','006666')\" onmouseover=\"show('0,102,102','006666');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"76,124,6\" href=\"javascript:freeze('0,153,153','009999')\" onmouseover=\"show('0,153,153','009999');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"76,138,6\" href=\"javascript:freeze('0,204,204','00CCCC')\" onmouseover=\"show('0,204,204','00CCCC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"76,152,6\" href=\"javascript:freeze('0,255,255','00FFFF')\" onmouseover=\"show('0,255,255','00FFFF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"89,19,6\" href=\"javascript:freeze('255,51,0','FF3300')\" onmouseover=\"show('255,51,0','FF3300');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"89,33,6\" href=\"javascript:freeze('204,51,0','CC3300')\" onmouseover=\"show('204,51,0','CC3300');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"89,47,6\" href=\"javascript:freeze('153,51,0','993300')\" onmouseover=\"show('153,51,0','993300');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"89,61,6\" href=\"javascript:freeze('102,51,0','663300')\" onmouseover=\"show('102,51,0','663300');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"89,75,6\" href=\"javascript:freeze('51,51,0','333300')\" onmouseover=\"show('51,51,0','333300');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"89,89,6\" href=\"javascript:freeze('0,51,0','003300')\" onmouseover=\"show('0,51,0','003300');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"89,103,6\" href=\"javascript:freeze('0,102,51','006633')\" onmouseover=\"show('0,102,51','006633');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"89,117,6\" href=\"javascript:freeze('0,153,102','009966')\" onmouseover=\"show('0,153,102','009966');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"89,131,6\" href=\"javascript:freeze('0,204,153','00CC99')\" onmouseover=\"show('0,204,153','00CC99');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"89,145,6\" href=\"javascript:freeze('0,255,204','00FFCC')\" onmouseover=\"show('0,255,204','00FFCC');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"102,26,6\" href=\"javascript:freeze('255,102,0','FF6600')\" onmouseover=\"show('255,102,0','FF6600');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"102,40,6\" href=\"javascript:freeze('204,102,0','CC6600')\" onmouseover=\"show('204,102,0','CC6600');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"102,54,6\" href=\"javascript:freeze('153,102,0','996600')\" onmouseover=\"show('153,102,0','996600');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"102,68,6\" href=\"javascript:freeze('102,102,0','666600')\" onmouseover=\"show('102,102,0','666600');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"102,82,6\" href=\"javascript:freeze('51,102,0','336600')\" onmouseover=\"show('51,102,0','336600');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"102,96,6\" href=\"javascript:freeze('0,102,0','006600')\" onmouseover=\"show('0,102,0','006600');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"102,110,6\" href=\"javascript:freeze('0,153,51','009933')\" onmouseover=\"show('0,153,51','009933');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"102,124,6\" href=\"javascript:freeze('0,204,102','00CC66')\" onmouseover=\"show('0,204,102','00CC66');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"102,138,6\" href=\"javascript:freeze('0,255,153','00FF99')\" onmouseover=\"show('0,255,153','00FF99');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"115,33,6\" href=\"javascript:freeze('255,153,0','FF9900')\" onmouseover=\"show('255,153,0','FF9900');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"115,47,6\" href=\"javascript:freeze('204,153,0','CC9900')\" onmouseover=\"show('204,153,0','CC9900');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"115,61,6\" href=\"javascript:freeze('153,153,0','999900')\" onmouseover=\"show('153,153,0','999900');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"115,75,6\" href=\"javascript:freeze('102,153,0','669900')\" onmouseover=\"show('102,153,0','669900');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"115,89,6\" href=\"javascript:freeze('51,153,0','339900')\" onmouseover=\"show('51,153,0','339900');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"115,103,6\" href=\"javascript:freeze('0,153,0','009900')\" onmouseover=\"show('0,153,0','009900');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"115,117,6\" href=\"javascript:freeze('0,204,51','00CC33')\" onmouseover=\"show('0,204,51','00CC33');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"115,131,6\" href=\"javascript:freeze('0,255,102','00FF66')\" onmouseover=\"show('0,255,102','00FF66');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"128,40,6\" href=\"javascript:freeze('255,204,0','FFCC00')\" onmouseover=\"show('255,204,0','FFCC00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"128,54,6\" href=\"javascript:freeze('204,204,0','CCCC00')\" onmouseover=\"show('204,204,0','CCCC00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"128,68,6\" href=\"javascript:freeze('153,204,0','99CC00')\" onmouseover=\"show('153,204,0','99CC00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"128,82,6\" href=\"javascript:freeze('102,204,0','66CC00')\" onmouseover=\"show('102,204,0','66CC00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"128,96,6\" href=\"javascript:freeze('51,204,0','33CC00')\" onmouseover=\"show('51,204,0','33CC00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"128,110,6\" href=\"javascript:freeze('0,204,0','00CC00')\" onmouseover=\"show('0,204,0','00CC00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"128,124,6\" href=\"javascript:freeze('0,255,51','00FF33')\" onmouseover=\"show('0,255,51','00FF33');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"141,47,6\" href=\"javascript:freeze('255,255,0','FFFF00')\" onmouseover=\"show('255,255,0','FFFF00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"141,61,6\" href=\"javascript:freeze('204,255,0','CCFF00')\" onmouseover=\"show('204,255,0','CCFF00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"141,75,6\" href=\"javascript:freeze('153,255,0','99FF00')\" onmouseover=\"show('153,255,0','99FF00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"141,89,6\" href=\"javascript:freeze('102,255,0','66FF00')\" onmouseover=\"show('102,255,0','66FF00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"141,103,6\" href=\"javascript:freeze('51,255,0','33FF00')\" onmouseover=\"show('51,255,0','33FF00');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"141,117,6\" href=\"javascript:freeze('0,255,0','00FF00')\" onmouseover=\"show('0,255,0','00FF00');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<!-- Second Cube -->");
 httpResponse.println("<area shape=\"circle\" coords=\"154,54,6\" href=\"javascript:freeze('255,255,51','FFFF33')\" onmouseover=\"show('255,255,51','FFFF33');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"154,68,6\" href=\"javascript:freeze('204,255,51','CCFF33')\" onmouseover=\"show('204,255,51','CCFF33');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"154,82,6\" href=\"javascript:freeze('153,255,51','99FF33')\" onmouseover=\"show('153,255,51','99FF33');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"154,96,6\" href=\"javascript:freeze('102,255,51','66FF33')\" onmouseover=\"show('102,255,51','66FF33');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"154,110,6\" href=\"javascript:freeze('51,255,51','33FF33')\" onmouseover=\"show('51,255,51','33FF33');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"167,47,6\" href=\"javascript:freeze('255,204,51','FFCC33')\" onmouseover=\"show('255,204,51','FFCC33');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"167,61,6\" href=\"javascript:freeze('255,255,102','FFFF66')\" onmouseover=\"show('255,255,102','FFFF66');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"167,75,6\" href=\"javascript:freeze('204,255,102','CCFF66')\" onmouseover=\"show('204,255,102','CCFF66');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"167,89,6\" href=\"javascript:freeze('153,255,102','99FF66')\" onmouseover=\"show('153,255,102','99FF66');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"167,103,6\" href=\"javascript:freeze('102,255,102','66FF66')\" onmouseover=\"show('102,255,102','66FF66');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"167,117,6\" href=\"javascript:freeze('51,255,102','33FF66')\" onmouseover=\"show('51,255,102','33FF66');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"180,40,6\" href=\"javascript:freeze('255,153,51','FF9933')\" onmouseover=\"show('255,153,51','FF9933');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"180,54,6\" href=\"javascript:freeze('255,204,102','FFCC66')\" onmouseover=\"show('255,204,102','FFCC66');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"180,68,6\" href=\"javascript:freeze('255,255,153','FFFF99')\" onmouseover=\"show('255,255,153','FFFF99');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"180,82,6\" href=\"javascript:freeze('204,255,153','CCFF99')\" onmouseover=\"show('204,255,153','CCFF99');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"180,96,6\" href=\"javascript:freeze('153,255,153','99FF99')\" onmouseover=\"show('153,255,153','99FF99');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"180,110,6\" href=\"javascript:freeze('102,255,153','66FF99')\" onmouseover=\"show('102,255,153','66FF99');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"180,124,6\" href=\"javascript:freeze('51,255,153','33FF99')\" onmouseover=\"show('51,255,153','33FF99');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"193,33,6\" href=\"javascript:freeze('255,102,51','FF6633')\" onmouseover=\"show('255,102,51','FF6633');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"193,47,6\" href=\"javascript:freeze('255,153,102','FF9966')\" onmouseover=\"show('255,153,102','FF9966');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"193,61,6\" href=\"javascript:freeze('255,204,153','FFCC99')\" onmouseover=\"show('255,204,153','FFCC99');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"193,75,6\" href=\"javascript:freeze('255,255,204','FFFFCC')\" onmouseover=\"show('255,255,204','FFFFCC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"193,89,6\" href=\"javascript:freeze('204,255,204','CCFFCC')\" onmouseover=\"show('204,255,204','CCFFCC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"193,103,6\" href=\"javascript:freeze('153,255,204','99FFCC')\" onmouseover=\"show('153,255,204','99FFCC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"193,117,6\" href=\"javascript:freeze('102,255,204','66FFCC')\" onmouseover=\"show('102,255,204','66FFCC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"193,131,6\" href=\"javascript:freeze('51,255,204','33FFCC')\" onmouseover=\"show('51,255,204','33FFCC');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"206,26,6\" href=\"javascript:freeze('255,51,51','FF3333')\" onmouseover=\"show('255,51,51','FF3333');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"206,40,6\" href=\"javascript:freeze('255,102,102','FF6666')\" onmouseover=\"show('255,102,102','FF6666');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"206,54,6\" href=\"javascript:freeze('255,153,153','FF9999')\" onmouseover=\"show('255,153,153','FF9999');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"206,68,6\" href=\"javascript:freeze('255,204,204','FFCCCC')\" onmouseover=\"show('255,204,204','FFCCCC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"206,82,6\" href=\"javascript:freeze('255,255,255','FFFFFF')\" onmouseover=\"show('255,255,255','FFFFFF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"206,96,6\" href=\"javascript:freeze('204,255,255','CCFFFF')\" onmouseover=\"show('204,255,255','CCFFFF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"206,110,6\" href=\"javascript:freeze('153,255,255','99FFFF')\" onmouseover=\"show('153,255,255','99FFFF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"206,124,6\" href=\"javascript:freeze('102,255,255','66FFFF')\" onmouseover=\"show('102,255,255','66FFFF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"206,138,6\" href=\"javascript:freeze('51,255,255','33FFFF')\" onmouseover=\"show('51,255,255','33FFFF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"219,33,6\" href=\"javascript:freeze('255,51,102','FF3366')\" onmouseover=\"show('255,51,102','FF3366');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"219,47,6\" href=\"javascript:freeze('255,102,153','FF6699')\" onmouseover=\"show('255,102,153','FF6699');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"219,61,6\" href=\"javascript:freeze('255,153,204','FF99CC')\" onmouseover=\"show('255,153,204','FF99CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"219,75,6\" href=\"javascript:freeze('255,204,255','FFCCFF')\" onmouseover=\"show('255,204,255','FFCCFF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"219,89,6\" href=\"javascript:freeze('204,204,255','CCCCFF')\" onmouseover=\"show('204,204,255','CCCCFF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"219,103,6\" href=\"javascript:freeze('153,204,255','99CCFF')\" onmouseover=\"show('153,204,255','99CCFF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"219,117,6\" href=\"javascript:freeze('102,204,255','66CCFF')\" onmouseover=\"show('102,204,255','66CCFF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"219,131,6\" href=\"javascript:freeze('51,204,255','33CCFF')\" onmouseover=\"show('51,204,255','33CCFF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"232,40,6\" href=\"javascript:freeze('255,51,153','FF3399')\" onmouseover=\"show('255,51,153','FF3399');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"232,54,6\" href=\"javascript:freeze('255,102,204','FF66CC')\" onmouseover=\"show('255,102,204','FF66CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"232,68,6\" href=\"javascript:freeze('255,153,255','FF99FF')\" onmouseover=\"show('255,153,255','FF99FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"232,82,6\" href=\"javascript:freeze('204,153,255','CC99FF')\" onmouseover=\"show('204,153,255','CC99FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"232,96,6\" href=\"javascript:freeze('153,153,255','9999FF')\" onmouseover=\"show('153,153,255','9999FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"232,110,6\" href=\"javascript:freeze('102,153,255','6699FF')\" onmouseover=\"show('102,153,255','6699FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"232,124,6\" href=\"javascript:freeze('51,153,255','3399FF')\" onmouseover=\"show('51,153,255','3399FF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"245,47,6\" href=\"javascript:freeze('255,51,204','FF33CC')\" onmouseover=\"show('255,51,204','FF33CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"245,61,6\" href=\"javascript:freeze('255,102,255','FF66FF')\" onmouseover=\"show('255,102,255','FF66FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"245,75,6\" href=\"javascript:freeze('204,102,255','CC66FF')\" onmouseover=\"show('204,102,255','CC66FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"245,89,6\" href=\"javascript:freeze('153,102,255','9966FF')\" onmouseover=\"show('153,102,255','9966FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"245,103,6\" href=\"javascript:freeze('102,102,255','6666FF')\" onmouseover=\"show('102,102,255','6666FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"245,117,6\" href=\"javascript:freeze('51,102,255','3366FF')\" onmouseover=\"show('51,102,255','3366FF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"258,54,6\" href=\"javascript:freeze('255,51,255','FF33FF')\" onmouseover=\"show('255,51,255','FF33FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"258,68,6\" href=\"javascript:freeze('204,51,255','CC33FF')\" onmouseover=\"show('204,51,255','CC33FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"258,82,6\" href=\"javascript:freeze('153,51,255','9933FF')\" onmouseover=\"show('153,51,255','9933FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"258,96,6\" href=\"javascript:freeze('102,51,255','6633FF')\" onmouseover=\"show('102,51,255','6633FF');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"258,110,6\" href=\"javascript:freeze('51,51,255','3333FF')\" onmouseover=\"show('51,51,255','3333FF');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<!-- Third Cube -->");
 httpResponse.println("<area shape=\"circle\" coords=\"271,61,6\" href=\"javascript:freeze('204,51,204','CC33CC')\" onmouseover=\"show('204,51,204','CC33CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"271,75,6\" href=\"javascript:freeze('153,51,204','9933CC')\" onmouseover=\"show('153,51,204','9933CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"271,89,6\" href=\"javascript:freeze('102,51,204','6633CC')\" onmouseover=\"show('102,51,204','6633CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"271,103,6\" href=\"javascript:freeze('51,51,204','3333CC')\" onmouseover=\"show('51,51,204','3333CC');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"284,54,6\" href=\"javascript:freeze('204,51,153','CC3399')\" onmouseover=\"show('204,51,153','CC3399');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"284,68,6\" href=\"javascript:freeze('153,51,153','993399')\" onmouseover=\"show('153,51,153','993399');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"284,82,6\" href=\"javascript:freeze('102,51,153','663399')\" onmouseover=\"show('102,51,153','663399');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"284,96,6\" href=\"javascript:freeze('51,51,153','333399')\" onmouseover=\"show('51,51,153','333399');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"284,110,6\" href=\"javascript:freeze('51,102,204','3366CC')\" onmouseover=\"show('51,102,204','3366CC');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"297,47,6\" href=\"javascript:freeze('204,51,102','CC3366')\" onmouseover=\"show('204,51,102','CC3366');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"297,61,6\" href=\"javascript:freeze('153,51,102','993366')\" onmouseover=\"show('153,51,102','993366');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"297,75,6\" href=\"javascript:freeze('102,51,102','663366')\" onmouseover=\"show('102,51,102','663366');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"297,89,6\" href=\"javascript:freeze('51,51,102','333366')\" onmouseover=\"show('51,51,102','333366');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"297,103,6\" href=\"javascript:freeze('51,102,153','336699')\" onmouseover=\"show('51,102,153','336699');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"297,117,6\" href=\"javascript:freeze('51,153,204','3399CC')\" onmouseover=\"show('51,153,204','3399CC');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"310,40,6\" href=\"javascript:freeze('204,51,51','CC3333')\" onmouseover=\"show('204,51,51','CC3333');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"310,54,6\" href=\"javascript:freeze('153,51,51','993333')\" onmouseover=\"show('153,51,51','993333');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"310,68,6\" href=\"javascript:freeze('102,51,51','663333')\" onmouseover=\"show('102,51,51','663333');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"310,82,6\" href=\"javascript:freeze('51,51,51','333333')\" onmouseover=\"show('51,51,51','333333');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"310,96,6\" href=\"javascript:freeze('51,102,102','336666')\" onmouseover=\"show('51,102,102','336666');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"310,110,6\" href=\"javascript:freeze('51,153,153','339999')\" onmouseover=\"show('51,153,153','339999');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"310,124,6\" href=\"javascript:freeze('51,204,204','33CCCC')\" onmouseover=\"show('51,204,204','33CCCC');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"323,47,6\" href=\"javascript:freeze('204,102,51','CC6633')\" onmouseover=\"show('204,102,51','CC6633');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"323,61,6\" href=\"javascript:freeze('153,102,51','996633')\" onmouseover=\"show('153,102,51','996633');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"323,75,6\" href=\"javascript:freeze('102,102,51','666633')\" onmouseover=\"show('102,102,51','666633');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"323,89,6\" href=\"javascript:freeze('51,102,51','336633')\" onmouseover=\"show('51,102,51','336633');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"323,103,6\" href=\"javascript:freeze('51,153,102','339966')\" onmouseover=\"show('51,153,102','339966');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"323,117,6\" href=\"javascript:freeze('51,204,153','33CC99')\" onmouseover=\"show('51,204,153','33CC99');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"336,54,6\" href=\"javascript:freeze('204,153,51','CC9933')\" onmouseover=\"show('204,153,51','CC9933');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"336,68,6\" href=\"javascript:freeze('153,153,51','999933')\" onmouseover=\"show('153,153,51','999933');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"336,82,6\" href=\"javascript:freeze('102,153,51','669933')\" onmouseover=\"show('102,153,51','669933');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"336,96,6\" href=\"javascript:freeze('51,153,51','339933')\" onmouseover=\"show('51,153,51','339933');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"336,110,6\" href=\"javascript:freeze('51,204,102','33CC66')\" onmouseover=\"show('51,204,102','33CC66');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"349,61,6\" href=\"javascript:freeze('204,204,51','CCCC33')\" onmouseover=\"show('204,204,51','CCCC33');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"349,75,6\" href=\"javascript:freeze('153,204,51','99CC33')\" onmouseover=\"show('153,204,51','99CC33');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"349,89,6\" href=\"javascript:freeze('102,204,51','66CC33')\" onmouseover=\"show('102,204,51','66CC33');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"349,103,6\" href=\"javascript:freeze('51,204,51','33CC33')\" onmouseover=\"show('51,204,51','33CC33');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<!-- Fourth Cube -->");
 httpResponse.println("<area shape=\"circle\" coords=\"362,68,6\" href=\"javascript:freeze('204,204,102','CCCC66')\" onmouseover=\"show('204,204,102','CCCC66');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"362,82,6\" href=\"javascript:freeze('153,204,102','99CC66')\" onmouseover=\"show('153,204,102','99CC66');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"362,96,6\" href=\"javascript:freeze('102,204,102','66CC66')\" onmouseover=\"show('102,204,102','66CC66');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"375,61,6\" href=\"javascript:freeze('204,153,102','CC9966')\" onmouseover=\"show('204,153,102','CC9966');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"375,75,6\" href=\"javascript:freeze('204,204,153','CCCC99')\" onmouseover=\"show('204,204,153','CCCC99');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"375,89,6\" href=\"javascript:freeze('153,204,153','99CC99')\" onmouseover=\"show('153,204,153','99CC99');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"375,103,6\" href=\"javascript:freeze('102,204,153','66CC99')\" onmouseover=\"show('102,204,153','66CC99');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"388,54,6\" href=\"javascript:freeze('204,102,102','CC6666')\" onmouseover=\"show('204,102,102','CC6666');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"388,68,6\" href=\"javascript:freeze('204,153,153','CC9999')\" onmouseover=\"show('204,153,153','CC9999');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"388,82,6\" href=\"javascript:freeze('204,204,204','CCCCCC')\" onmouseover=\"show('204,204,204','CCCCCC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"388,96,6\" href=\"javascript:freeze('153,204,204','99CCCC')\" onmouseover=\"show('153,204,204','99CCCC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"388,110,6\" href=\"javascript:freeze('102,204,204','66CCCC')\" onmouseover=\"show('102,204,204','66CCCC');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"401,61,6\" href=\"javascript:freeze('204,102,153','CC6699')\" onmouseover=\"show('204,102,153','CC6699');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"401,75,6\" href=\"javascript:freeze('204,153,204','CC99CC')\" onmouseover=\"show('204,153,204','CC99CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"401,89,6\" href=\"javascript:freeze('153,153,204','9999CC')\" onmouseover=\"show('153,153,204','9999CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"401,103,6\" href=\"javascript:freeze('102,153,204','6699CC')\" onmouseover=\"show('102,153,204','6699CC');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"414,68,6\" href=\"javascript:freeze('204,102,204','CC66CC')\" onmouseover=\"show('204,102,204','CC66CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"414,82,6\" href=\"javascript:freeze('153,102,204','9966CC')\" onmouseover=\"show('153,102,204','9966CC');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"414,96,6\" href=\"javascript:freeze('102,102,204','6666CC')\" onmouseover=\"show('102,102,204','6666CC');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<!-- Fifth Cube -->");
 httpResponse.println("<area shape=\"circle\" coords=\"427,75,6\" href=\"javascript:freeze('153,102,153','996699')\" onmouseover=\"show('153,102,153','996699');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"427,89,6\" href=\"javascript:freeze('102,102,153','666699')\" onmouseover=\"show('102,102,153','666699');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"440,68,6\" href=\"javascript:freeze('153,102,102','996666')\" onmouseover=\"show('153,102,102','996666');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"440,82,6\" href=\"javascript:freeze('153,153,153','999999')\" onmouseover=\"show('153,153,153','999999');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"440,96,6\" href=\"javascript:freeze('102,153,153','669999')\" onmouseover=\"show('102,153,153','669999');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<area shape=\"circle\" coords=\"453,75,6\" href=\"javascript:freeze('153,153,102','999966')\" onmouseover=\"show('153,153,102','999966');self.status='Click to freeze';return true\">");
 httpResponse.println("<area shape=\"circle\" coords=\"453,89,6\" href=\"javascript:freeze('102,153,102','669966')\" onmouseover=\"show('102,153,102','669966');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 httpResponse.println("<!-- Sixth Cube -->");
 httpResponse.println("<area shape=\"circle\" coords=\"466,82,6\" href=\"javascript:freeze('102,102,102','666666')\" onmouseover=\"show('102,102,102','666666');self.status='Click to freeze';return true\">");
 httpResponse.println("");
 // Clicks outside every circle call freeze with empty strings. That clears the field, so a later
 // Apply fails the six-digit check and stores FFFFFF.
 httpResponse.println("<area shape=\"default\" href=\"javascript:freeze('','')\" onmouseover=\"show('','');self.status='';return true\">");
 httpResponse.println("</map>");

 // The usemap reference has to match the map name paletteMap above, and the 480 by 164 size has to
 // match the coordinates used by the areas.
 httpResponse.println("<img src=\"/syteto/webadmininterface/htdocs/colorMap.gif\" width=480 height=164 usemap=\"#paletteMap\" border=0 title=\"Select Background Color\">");



} // colorPickerMap



} // class
