package com.velvino.xml;

/**
 * Thrown when an XML text is not well formed; the message tells what was found where.
 */
public class MalformedXMLException extends Exception
{
   /**
    * Only a message is kept; no cause is chained.
    */
   public MalformedXMLException(String message)
   {
      super(message);
   }
}
