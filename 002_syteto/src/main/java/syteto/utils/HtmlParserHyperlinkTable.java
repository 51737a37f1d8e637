package syteto.utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The hyperlinks of an HTML page.
 */
public class HtmlParserHyperlinkTable
{
 private Vector hyperlinks = new Vector();

 void add(HtmlParserHyperlink hyperlink)
 {
  hyperlinks.addElement(hyperlink);
 }

 int size()
 {
  return hyperlinks.size();
 }

 public HtmlParserHyperlink[] getHyperlinks()
 {
  HtmlParserHyperlink[] array = new HtmlParserHyperlink[hyperlinks.size()];
  hyperlinks.copyInto(array);
  return array;
 }

 /**
  * The first link to a web page with CGI parameters whose file and parameter names give this key
  * (see getUniqueHttpCgiHyperlinks), or null.
  */
 public HtmlParserHyperlink getUniqueHttpCgiHyperlink(String fileAndParameterNameKey)
 {
  // The unique list is built anew on each call.
  HtmlParserHyperlink[] unique = getUniqueHttpCgiHyperlinks(getHyperlinks());
  for (int i = 0; i < unique.length; i++)
  {
   if (unique[i].getFileAndParameterNameKey().equals(fileAndParameterNameKey))
    return unique[i];
  }
  return null;
 }

 /**
  * The links to web pages with CGI parameters, one per file and set of parameter names (the
  * first one found).
  */
 public static HtmlParserHyperlink[] getUniqueHttpCgiHyperlinks(HtmlParserHyperlink[] hyperlinks)
 {
  // keys is used as a set. The result keeps the order of the input.
  Hashtable keys = new Hashtable();
  Vector unique = new Vector();
  for (int i = 0; i < hyperlinks.length; i++)
  {
   // Links that are not to web pages are skipped before the key check, so they never take a key
   // from a later web link.
   if (!hyperlinks[i].isHttpCgiHyperlink())
    continue;
   String key = hyperlinks[i].getFileAndParameterNameKey();
   if (keys.containsKey(key))
    continue;
   keys.put(key, key);
   unique.addElement(hyperlinks[i]);
  }
  HtmlParserHyperlink[] array = new HtmlParserHyperlink[unique.size()];
  unique.copyInto(array);
  return array;
 }

 public static void sortByIndex(HtmlParserHyperlink[] hyperlinks)
 {
  Arrays.sort(hyperlinks, new Comparator()
  {
   public int compare(Object a, Object b)
   {
    // Sorts in ascending order of index.
    return ((HtmlParserHyperlink) a).getIndex() - ((HtmlParserHyperlink) b).getIndex();
   }
  });
 }
}
