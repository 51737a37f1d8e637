package com.velvino.xml;

/**
 * A document type declaration; its name is the root element name, its text the content after
 * "&lt;!DOCTYPE" (with the opening '[' of an internal subset, without its closing "]&gt;").
 */
public class DocumentTypeNode extends Node
{
   public DocumentTypeNode(String sText) throws MalformedXMLException
   {
      // The name is the first token, ending at whitespace or '['. "html [" gives "html", while a
      // text starting with '[' gives an empty name.
      super(sText.trim().split("[\\s\\[]", 2)[0], sText);
      if (getName().length() == 0)
      {
         throw new MalformedXMLException("DOCTYPE without name [<!DOCTYPE " + sText + ">]");
      }
   }

   /**
    * The declaration as written in XML.
    * @param sNewLine the line break put around the declarations of an internal subset
    */
   public String getDecoratedText(String sNewLine)
   {
      String sText = getText();
      int cSubset = sText.indexOf('[');
      if (cSubset < 0)
      {
         return "<!DOCTYPE " + sText + ">";
      }
      // The closing ']' is not part of the text, so it is written back here.
      return "<!DOCTYPE " + sText.substring(0, cSubset).trim() + " [" + sNewLine +
         sText.substring(cSubset + 1).trim() + sNewLine + "]>";
   }
}
