package syteto.webadmininterface;

/**
 * The form input of the web tool 'Test URL', stored by PopupWebToolsWeblet in the
 * WebAdminHashtable under "PopupWebToolsTestUrlData" and read by PopupWebToolsTestUrlWeblet.
 */
public class PopupWebToolsTestUrlData
{
  public int importItem = -1;                          // index of the imported recorded item
  public String httpURL = "";
  public int httpProtocol = 0;                         // 1 = HTTP/1.1, else HTTP/1.0
  public String httpMethod = "GET";
  public String httpUserAgent = "";
  public String httpLanguage = "";
  public boolean httpAuthorizationEnabled = false;
  public String httpAuthorizationUsername = "";
  public String httpAuthorizationPassword = "";
  public boolean httpCookieEnabled = false;
  public String httpCookie = "";
  public boolean httpUseActiveClientCert = false;
  public boolean httpNextProxyEnabled = false;
  public boolean httpPostDataEnabled = false;
  public String httpPostData = "";
  public boolean httpNtlmEnabled = false;

  public PopupWebToolsTestUrlData () {}
}
