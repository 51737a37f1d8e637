package com.velvino.xml;

/**
 * A CDATA block; its text is the content between "&lt;![CDATA[" and "]]&gt;".
 */
public class CDATANode extends Node
{
   public CDATANode(String sText) throws MalformedXMLException
   {
      super("#cdata-section", sText);
      // A "]]>" inside would end the block early once written back, so it is refused.
      if (sText.indexOf("]]>") >= 0)
      {
         throw new MalformedXMLException("']]>' inside CDATA block [" + sText + "]");
      }
   }

   /** the block as written in XML */
   public String getDecoratedText()
   {
      return "<![CDATA[" + getText() + "]]>";
   }
}
