package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdSssiInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.prxutils.CheckForUpdate;
import syteto.utils.ZoneTime;

import java.util.GregorianCalendar;

/**
 * Show Proxy Sniffer key information.
 */

public class SssiShowKey implements HttpdSssiInterface
{

public SssiShowKey()
{
}

/**
 * Show the key information and the update check.
 * 
 * @param parameters Optional parameters from the html file.
 * @param httpRequest The user request. May be used for other information
 * from the request, e.g. parameters or headers.
 * @param httpdProperties The server properties.
 * @return String The text to be included in the page.
 */
public String execute (String[] parameters, HttpRequest httpRequest,
	HttpdProperties httpdProperties)
	throws Exception
{
// The key is read from a shared static each call, so a key loaded later is shown without
// restarting.
Key key = ProxySnifferSettings.key;
StringBuffer buf = new StringBuffer (2048);
buf.append ("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
buf.append ("<TD NOWRAP>" + getKeyInfo (key) + "</TD>");
CheckForUpdate checkForUpdate = new CheckForUpdate (key);
buf.append ("<TD NOWRAP>" + checkForUpdate.toHtml (httpRequest) + "</TD>");
buf.append ("</TR></TABLE>");
// WebAdmin.firstRun is cleared below, so the resolution warning is sent only with the first page
// built after startup.
if (WebAdmin.firstRun)
   {
   buf.append ("<script type=\"text/javascript\">\n");
   buf.append ("<!--\n");
   buf.append (
   "if ((screen.width < 1280) || (screen.height < 800))\n");
   // The alert is delayed by 2000 ms so the page can render before the dialog blocks it.
   buf.append (
   "window.setTimeout(\"alert('Proxy Sniffer Warning: "
   + "Your monitor has only a resolution of ' + screen.width + ' x ' + "
   + "screen.height + ' pixels. "
   + "The monitor resolution for using the Web Admin GUI "
   + "should be at least 1280 x 800 pixels.')\",2000);\n");
   buf.append ("// -->\n");
   buf.append ("</script>\n");
   WebAdmin.firstRun = false;
   }
return (buf.toString ());
}

/**
 * Show information about the program key.
 */
private static String getKeyInfo (Key key)
{
StringBuffer buf = new StringBuffer ();
// A demo key counts as free even with HTTPS enabled; only a non-demo key with HTTPS is shown as
// professional.
if (! key.isOnlyDemo () && key.isSslEnabled ()) // Professional key
   {
   buf.append ("<DIV class=\"footSmall\">");
   buf.append ("Professional Edition");
   if (! key.neverExpires ())
      {
      // Expiry is taken as the last second of the expiry day, so the license is still shown as
      // valid on that day.
      GregorianCalendar expCal = new GregorianCalendar (
         key.getExpYear (),
         key.getExpMonth (),
         key.getExpDay (),
         23, 59, 59);
      GregorianCalendar curCal = ZoneTime.getGregorianCalendar
         (ZoneTime.currentDate (), ZoneTime.getDefaultTimeZone ());
      // Within 30 days of expiry, or once expired (negative difference), the date is shown in red.
      if (expCal.getTimeInMillis () - curCal.getTimeInMillis () < 
         1000l * 60 * 60 * 24 * 30) // 30 days before expiration
         {
         buf.append (" - <FONT COLOR=\"RED\">");
         // getExpMonth() serves both as a calendar month and as an index into MONTH_SHORT_STRING,
         // so both must use the same base.
         buf.append ("License expires " +
            ZoneTime.MONTH_SHORT_STRING [key.getExpMonth ()] +
            ". " + key.getExpDay () + ", " + key.getExpYear ());
            buf.append ("</FONT>");
         }
      }
   buf.append ("</DIV>");
   }
else // Free key
   {
   buf.append ("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
   buf.append ("<TD NOWRAP><DIV class=\"footSmall\">");
   buf.append ("Free Edition");
   // Only a demo key can reach here with HTTPS enabled, so the "no HTTPS" note appears only when
   // SSL is off.
   if (! key.isSslEnabled ())
      {
      buf.append (" - no HTTPS");
      }
   if (! key.neverExpires ())
      {
      buf.append (" - expires " +
         ZoneTime.MONTH_SHORT_STRING [key.getExpMonth ()] +
         ". " + key.getExpDay () + ", " + key.getExpYear ());
      }
   buf.append ("&nbsp;");
   buf.append ("</DIV></TD>");
   // Create info button
   buf.append ("<TD><A HREF=\"javascript:PopupWindowAboutProxySniffer()\">");
   buf.append ("<IMG SRC=\"/syteto/webadmininterface/htdocs/smallInfo.gif\"" + 
      " WIDTH=14 HEIGHT=11 BORDER=0" + 
      " TITLE=\"Product Info\"></A></TD>");
   buf.append ("</TR></TABLE>");
   }
return (buf.toString ());
}
}
