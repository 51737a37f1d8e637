package com.velvino.xml;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * An element: its tag name, its attributes, its child nodes and its text.
 * The attribute text is kept as written until an attribute value is changed and
 * resetAttributeParsing() is called.
 */
public class TagNode extends Node
{
   private ArrayList attributes = new ArrayList();
   private String sAttributeText;

   /**
    * @param sTag the tag name
    * @param sAttributes the attribute text after the tag name, e.g. <tt>id="1" name='x'</tt>
    * @throws MalformedXMLException if the tag name is empty or an attribute is not name="value"
    */
   public TagNode(String sTag, String sAttributes) throws MalformedXMLException
   {
      super(sTag, "");
      if (sTag.length() == 0)
      {
         throw new MalformedXMLException("Tag without name [<" + sAttributes + ">]");
      }
      // The trimmed text is kept as written. getAttributesAsText returns it unchanged until
      // resetAttributeParsing rebuilds it.
      sAttributeText = sAttributes.trim();
      parseAttributes(sAttributeText);
   }

   /**
    * A name runs up to '=' or whitespace, and blanks may surround the '='. A value sits in single
    * or double quotes with no escapes. Empty text gives no attributes. Duplicate names are all
    * kept in order.
    */
   private void parseAttributes(String s) throws MalformedXMLException
   {
      int i = 0;
      int n = s.length();
      while (true)
      {
         while (i < n && Character.isWhitespace(s.charAt(i)))
            i++;
         if (i >= n)
            break;
         int cNameStart = i;
         while (i < n && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i)))
            i++;
         String sName = s.substring(cNameStart, i);
         while (i < n && Character.isWhitespace(s.charAt(i)))
            i++;
         // A bare name such as checked, or an '=' with no name before it, throws.
         if (i >= n || s.charAt(i) != '=' || sName.length() == 0)
         {
            throw new MalformedXMLException("Attribute without value in <" + getName() + " " + s + ">");
         }
         i++;
         while (i < n && Character.isWhitespace(s.charAt(i)))
            i++;
         if (i >= n || (s.charAt(i) != '"' && s.charAt(i) != '\''))
         {
            throw new MalformedXMLException("Attribute value without quotes in <" + getName() + " " + s + ">");
         }
         char cQuote = s.charAt(i++);
         // The value ends at the next quote of the same kind, so a="it's" keeps the apostrophe.
         int cValueEnd = s.indexOf(cQuote, i);
         if (cValueEnd < 0)
         {
            throw new MalformedXMLException("Missing closing quote in <" + getName() + " " + s + ">");
         }
         attributes.add(new Attribute(sName, s.substring(i, cValueEnd)));
         // No blank is needed between attributes: a="1"b="2" gives two attributes.
         i = cValueEnd + 1;
      }
   }

   /** the attributes (Attribute) in their order */
   public ArrayList getAttributes()
   {
      // This is the list itself, not a copy. A changed value reaches getAttributesAsText only
      // after resetAttributeParsing.
      return attributes;
   }

   /** the attribute of that name, or null */
   public Attribute findAttribute(String sName)
   {
      // Matching is case-sensitive, and with duplicate names the first one is returned.
      for (int i = 0; i < attributes.size(); i++)
      {
         Attribute attribute = (Attribute)attributes.get(i);
         if (attribute.getName().equals(sName))
         {
            return attribute;
         }
      }
      return null;
   }

   /** write the attribute text anew from the attributes, after a value has been changed */
   public void resetAttributeParsing()
   {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < attributes.size(); i++)
      {
         Attribute attribute = (Attribute)attributes.get(i);
         String sValue = (attribute.getValue() == null) ? "" : attribute.getValue();
         // A value that holds a double quote is written in single quotes.
         char cQuote = (sValue.indexOf('"') >= 0) ? '\'' : '"';
         if (i > 0)
            buf.append(' ');
         buf.append(attribute.getName() + "=" + cQuote + sValue + cQuote);
      }
      sAttributeText = buf.toString();
   }

   /** the attribute text as it goes into the XML tag, "" if there is none */
   public String getAttributesAsText()
   {
      return sAttributeText;
   }

   /**
    * The attributes as HTML, separated by blanks; each value is a hyperlink that extracts it.
    * @param sBaseExtractLink the link template; its {$params} is replaced by the path, occurrence
    * count, attribute name and value
    * @param sFullPathToNode the path of this node, e.g. "&lt;a&gt;&lt;b&gt;"
    * @param cCount the occurrence number (from 1) of the path
    * @return "" if there is no attribute
    */
   public String getAttributesAsTextHTML(String sBaseExtractLink, String sFullPathToNode, int cCount)
   {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < attributes.size(); i++)
      {
         Attribute attribute = (Attribute)attributes.get(i);
         String sValue = (attribute.getValue() == null) ? "" : attribute.getValue();
         // Each query parameter is URL-encoded, so '&' or '=' inside a path, name or value cannot
         // split the link's query.
         String sExtractLocation = SmallXMLParserHTML.replaceTextPattern(sBaseExtractLink,
            SmallXMLParserHTML.LINK_PARAM_PATTERN,
            "xmlPath=" + URLEncoder.encode(sFullPathToNode) +
            "&occurrenceCount=" + cCount +
            "&attributeName=" + URLEncoder.encode(attribute.getName()) +
            "&recordedValue=" + URLEncoder.encode(sValue), 0);
         if (i > 0)
            buf.append(' ');
         // Name and value are HTML-escaped. The quotes are &quot; entities so they appear as text
         // around the link.
         buf.append(SmallXMLParserHTML.toHtmlText(attribute.getName()) + "=&quot;");
         buf.append("<A HREF=\"" + sExtractLocation + "\" TITLE=\"Extract Var from XML data\">" +
            SmallXMLParserHTML.toHtmlText(sValue) + "</A>&quot;");
      }
      return buf.toString();
   }
}
