package com.velvino.xml;

/**
 * A processing instruction such as &lt;?xml version="1.0"?&gt;; its name is the target ("xml"),
 * its text the content between "&lt;?" and "?&gt;".
 */
public class ProcessingInstructionNode extends Node
{
   public ProcessingInstructionNode(String sText) throws MalformedXMLException
   {
      super(target(sText), sText);
   }

   private static String target(String sText) throws MalformedXMLException
   {
      // The target is the first token of the trimmed text, so "xml version" gives "xml". Blank
      // text throws.
      String[] tokens = sText.trim().split("\\s+", 2);
      if (tokens[0].length() == 0)
      {
         throw new MalformedXMLException("Processing instruction without target [<?" + sText + "?>]");
      }
      return tokens[0];
   }

   /** the instruction as written in XML */
   public String getDecoratedText()
   {
      return "<?" + getText() + "?>";
   }
}
