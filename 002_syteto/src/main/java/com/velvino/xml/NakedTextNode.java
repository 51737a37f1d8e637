package com.velvino.xml;

/**
 * Text that stands beside child elements inside an element.
 */
public class NakedTextNode extends Node
{
   public NakedTextNode(String sText) throws MalformedXMLException
   {
      // The text is kept untrimmed, whitespace included, as the parser found it.
      super("#text", sText);
   }
}
