/*
 * Scans an HTML page with regular expressions instead of building a document tree: comments are
 * removed first, then each tag is found in turn and handled by its name. Links of a, area, frame
 * and iframe tags go to the hyperlink table, while input, button, select, option, textarea and
 * label tags are added to the form table only while a form tag is open. The text of options, text
 * areas and labels is cut from the page between the opening tag and a later tag, so parse carries
 * start positions from one loop pass to the next. All results are built once by the constructor
 * and then read through the getters.
 */
package syteto.utils;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the forms and the hyperlinks of an HTML page, so that load tests can extract values
 * (form actions, form fields, CGI parameters of links, URL rewrite session ids) from a response.
 */
public class HtmlContentParser
{
 /**
  * Group 1 is "/" for a closing tag, group 2 the tag name and group 3 the raw attribute text; a
  * quoted value may hold '>' without ending the tag.
  */
 private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>");
 /**
  * The value part is optional, so a bare attribute such as "selected" matches with group 2 null.
  */
 private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
 /**
  * Only numeric entities and these six names are decoded; any other entity stays as written.
  */
 private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|quot|lt|gt|apos|nbsp);");

 private String content;
 private Object logTarget;
 private HtmlParserFormTable formTable = new HtmlParserFormTable();
 private HtmlParserHyperlinkTable hyperlinkTable = new HtmlParserHyperlinkTable();

 // -----------------------------------------------------------------------------

 /**
  * @param logTarget a LogVectorInterface or null
  */
 public HtmlContentParser(byte[] content, Object logTarget)
 {
  // The bytes are decoded with the platform default character set.
  this.content = (content == null) ? "" : new String(content);
  this.logTarget = logTarget;
  parse();
 }

 public HtmlContentParser(HttpTestURL httpTestURL, Object logTarget)
 {
  this(httpTestURL.getDecompressedContent(), logTarget);
 }

 /**
  * @param charEncoding the character set of the page, or null for the platform default
  */
 public HtmlContentParser(HttpTestURL httpTestURL, String charEncoding, Object logTarget)
 {
  this.content = httpTestURL.getContentString(charEncoding);
  this.logTarget = logTarget;
  parse();
 }
 // -----------------------------------------------------------------------------

 private void parse()
 {
  String text = removeComments(content);
  Matcher tag = TAG.matcher(text);
  HtmlParserForm form = null;
  HtmlParserFormItem select = null;
  int optionStart = -1;
  Hashtable optionAttributes = null;
  int textareaStart = -1;
  Hashtable textareaAttributes = null;
  int labelStart = -1;
  int position = 0;

  // find(position) searches from the given index, which lets the script and style branch jump
  // ahead.
  while (tag.find(position))
  {
   position = tag.end();
   boolean closing = tag.group(1).length() > 0;
   String name = tag.group(2).toLowerCase();

   if (name.equals("script") || name.equals("style"))
   {
    if (!closing)
    {
     // Script and style bodies are skipped up to their closing tag so that '<' inside them is not
     // taken for a tag; without a closing tag the rest of the page is skipped.
     int end = text.toLowerCase().indexOf("</" + name, position);
     position = (end < 0) ? text.length() : end;
    }
    continue;
   }

   // An option's text ends at the next option, select or optgroup tag, with inner tags stripped;
   // e.g. "<option value=2>Two<option>" adds value "2" shown as "Two", and without a value
   // attribute the shown text is used.
   if (optionStart >= 0 && (name.equals("option") || name.equals("select") || name.equals("optgroup")))
   {
    String display = decodeEntities(text.substring(optionStart, tag.start()).replaceAll("<[^>]*>", "")).trim();
    String value = (String) optionAttributes.get("value");
    select.addOption(value == null ? display : value, display, optionAttributes.containsKey("selected"));
    optionStart = -1;
   }

   // Closing tags get no attribute table, so the branches below read attributes only for opening
   // tags.
   Hashtable attributes = closing ? null : parseAttributes(tag.group(3));

   if (name.equals("a") || name.equals("area") || name.equals("frame") || name.equals("iframe"))
   {
    // a and area link through href, frame and iframe through src.
    String link = closing ? null : (String) attributes.get(name.equals("a") || name.equals("area") ? "href" : "src");
    if (link != null)
     hyperlinkTable.add(new HtmlParserHyperlink(hyperlinkTable.size(), link));
   }
   else if (name.equals("form"))
   {
    if (closing)
     form = null;
    else
    {
     form = new HtmlParserForm(formTable.size(), (String) attributes.get("name"), (String) attributes.get("action"),
                               (String) attributes.get("method"), (String) attributes.get("target"));
     formTable.add(form);
    }
   }
   else if (form == null)
    continue;
   else if (name.equals("input") && !closing)
   {
    String type = (String) attributes.get("type");
    if (type == null)
     type = "text";
    String value = (String) attributes.get("value");
    // A checkbox or radio button without a value gets "on", the value a browser sends for it.
    if ((type.equalsIgnoreCase("checkbox") || type.equalsIgnoreCase("radio")) && value == null)
     value = "on";
    form.addFormItem(new HtmlParserFormItem("INPUT", type, (String) attributes.get("name"), value));
   }
   else if (name.equals("button") && !closing)
    form.addFormItem(new HtmlParserFormItem("BUTTON", (String) attributes.get("type"), (String) attributes.get("name"), (String) attributes.get("value")));
   else if (name.equals("select"))
   {
    if (closing)
     select = null;
    else
    {
     select = new HtmlParserFormItem("SELECT", null, (String) attributes.get("name"), null);
     form.addFormItem(select);
    }
   }
   else if (name.equals("option") && !closing && select != null)
   {
    // Option text starts right after the tag and is only recorded inside a select.
    optionStart = position;
    optionAttributes = attributes;
   }
   else if (name.equals("textarea"))
   {
    if (!closing)
    {
     textareaStart = position;
     textareaAttributes = attributes;
    }
    else if (textareaStart >= 0)
    {
     // Text area content is kept as is, including whitespace and without tag stripping.
     form.addFormItem(new HtmlParserFormItem("TEXTAREA", null, (String) textareaAttributes.get("name"),
                                             decodeEntities(text.substring(textareaStart, tag.start()))));
     textareaStart = -1;
    }
   }
   else if (name.equals("label"))
   {
    if (!closing)
     labelStart = position;
    else if (labelStart >= 0)
    {
     String label = decodeEntities(text.substring(labelStart, tag.start()).replaceAll("<[^>]*>", "")).trim();
     form.addFormItem(new HtmlParserFormItem("LABEL", null, null, label));
     labelStart = -1;
    }
   }
  }

  if (logTarget != null)
   ((LogVectorInterface) logTarget).log("<<< html parser: " + formTable.size() + " form(s), " + hyperlinkTable.size() + " hyperlink(s)");
 }
 // -----------------------------------------------------------------------------

 private static String removeComments(String text)
 {
  StringBuffer result = new StringBuffer(text.length());
  int position = 0;
  while (true)
  {
   int start = text.indexOf("<!--", position);
   if (start < 0)
    break;
   // A comment without "-->" ends the loop, so it and everything after it are kept.
   int end = text.indexOf("-->", start + 4);
   if (end < 0)
    break;
   result.append(text.substring(position, start));
   // Continues after the three characters of "-->".
   position = end + 3;
  }
  result.append(text.substring(position));
  return result.toString();
 }
 // -----------------------------------------------------------------------------

 /**
  * Attribute names in lower case; values without quotes and with entities decoded.
  */
 private static Hashtable parseAttributes(String text)
 {
  Hashtable attributes = new Hashtable();
  Matcher attribute = ATTRIBUTE.matcher(text);
  while (attribute.find())
  {
   String name = attribute.group(1).toLowerCase();
   String value = attribute.group(2);
   if (value == null)
    value = "";
   else if (value.startsWith("\"") || value.startsWith("'"))
    value = value.substring(1, value.length() - 1);
   // For a repeated attribute the first occurrence wins.
   if (!attributes.containsKey(name))
    attributes.put(name, decodeEntities(value));
  }
  return attributes;
 }
 // -----------------------------------------------------------------------------

 static String decodeEntities(String text)
 {
  if (text.indexOf('&') < 0)
   return text;
  Matcher entity = ENTITY.matcher(text);
  StringBuffer result = new StringBuffer();
  while (entity.find())
  {
   String name = entity.group(1);
   String replacement;
   // A numeric entity becomes the char of that number, e.g. "&#65;" and "&#x41;" both give "A";
   // nbsp becomes a plain space.
   if (name.startsWith("#x") || name.startsWith("#X"))
    replacement = String.valueOf((char) Integer.parseInt(name.substring(2), 16));
   else if (name.startsWith("#"))
    replacement = String.valueOf((char) Integer.parseInt(name.substring(1)));
   else if (name.equals("amp")) replacement = "&";
   else if (name.equals("quot")) replacement = "\"";
   else if (name.equals("lt")) replacement = "<";
   else if (name.equals("gt")) replacement = ">";
   else if (name.equals("apos")) replacement = "'";
   else replacement = " ";
   // quoteReplacement keeps a '$' or '\' in the replacement from being read as a group reference.
   entity.appendReplacement(result, Matcher.quoteReplacement(replacement));
  }
  entity.appendTail(result);
  return result.toString();
 }
 // -----------------------------------------------------------------------------

 public HtmlParserFormTable getFormTable()
 {
  return formTable;
 }

 public boolean hasForms()
 {
  return formTable.size() > 0;
 }

 public HtmlParserHyperlinkTable getHyperlinkTable()
 {
  return hyperlinkTable;
 }
 // -----------------------------------------------------------------------------

 /**
  * Returns the value of a URL rewrite parameter (e.g. "jsessionid" in "a.jsp;jsessionid=XYZ")
  * found first in the page, or null.
  */
 public String extractUrlRewriteParamValue(String paramName)
 {
  // The search ignores case, but the value is cut from the original content and keeps its case;
  // e.g. "a.jsp;JSESSIONID=Ab1?x=2" with paramName "jsessionid" returns "Ab1".
  String lowerContent = content.toLowerCase();
  String search = ";" + paramName.toLowerCase() + "=";
  int start = lowerContent.indexOf(search);
  if (start < 0)
   return null;
  start += search.length();
  int end = start;
  // The value ends at the first query, fragment, quote, separator, tag, whitespace or slash
  // character, or at the end of the page.
  while (end < content.length() && "?#\"'&;<> \t\r\n/".indexOf(content.charAt(end)) < 0)
   end++;
  return content.substring(start, end);
 }
 // -----------------------------------------------------------------------------

}
