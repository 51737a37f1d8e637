package syteto.utils;

/**
 * One hyperlink of an HTML page (href of a link or area, src of a frame), with its index in the
 * page.
 */
public class HtmlParserHyperlink
{
 private int index;
 private String hyperlink;

 HtmlParserHyperlink(int index, String hyperlink)
 {
  this.index = index;
  this.hyperlink = hyperlink;
 }

 public int getIndex()
 {
  return index;
 }

 public String getHyperlink()
 {
  return hyperlink;
 }

 /** the value of a CGI parameter of the link, or null */
 public String getCgiParameter(String paramName)
 {
  return new ParseUrlCgi(hyperlink).getParameter(paramName);
 }

 /**
  * The key that tells links apart: the file and the names of the CGI parameters, e.g.
  * "/shop/item.jsp?id&amp;lang".
  */
 public String getFileAndParameterNameKey()
 {
  ParseUrlCgi url = new ParseUrlCgi(hyperlink);
  StringBuffer key = new StringBuffer();
  // A link without a file gives an empty file part.
  key.append(url.getFile() == null ? "" : url.getFile());
  String[] names = url.getParameterNames();
  // Only parameter names go into the key, so "item.jsp?id=1" and "item.jsp?id=2" share the key
  // "item.jsp?id".
  for (int i = 0; i < names.length; i++)
   key.append(i == 0 ? '?' : '&').append(names[i]);
  return key.toString();
 }

 /** a link to a web page (not javascript:, mailto: or another protocol) with CGI parameters */
 boolean isHttpCgiHyperlink()
 {
  ParseUrlCgi url = new ParseUrlCgi(hyperlink);
  if (!url.isValid() || !url.hasCgiParameter())
   return false;
  // For a relative link, a colon before the "?" marks a scheme such as "javascript:". A colon only
  // in the query is allowed: "a.jsp?t=1:2" counts.
  if (!url.isAbsolute())
   return hyperlink.indexOf(':') < 0 || hyperlink.indexOf(':') > hyperlink.indexOf('?');
  return url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https");
 }
}
