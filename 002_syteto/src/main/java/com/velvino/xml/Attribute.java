package com.velvino.xml;

/**
 * An attribute of a tag: its name and its value as written in the XML text (without the quotes).
 */
public class Attribute
{
   private String sName;
   private String sValue;

   public Attribute(String sName, String sValue)
   {
      this.sName = sName;
      this.sValue = sValue;
   }

   public String getName()
   {
      return sName;
   }

   public String getValue()
   {
      return sValue;
   }

   /**
    * The value is stored as given, with no quoting or entity handling.
    */
   public void setValue(String sValue)
   {
      this.sValue = sValue;
   }
}
