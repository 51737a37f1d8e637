package com.velvino.xml;

/**
 * A comment; its text is the content between "&lt;!--" and "--&gt;", trimmed.
 */
public class CommentNode extends Node
{
   public CommentNode(String sText) throws MalformedXMLException
   {
      super("#comment", sText);
   }

   /** the comment as written in XML */
   public String getDecoratedText()
   {
      // The parser trims comment text, so the added spaces stay stable over round trips.
      return "<!-- " + getText() + " -->";
   }
}
