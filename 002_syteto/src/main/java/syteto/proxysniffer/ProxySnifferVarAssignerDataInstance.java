/*
 * Abstract base for data that ties a variable name to a data record id and a recorded text value.
 * Subclasses supply an assigner type code and a unique key. assignerTypeToString maps type codes
 * to display labels and returns null for codes it does not list. writeObject and readObject stream
 * a version string, the name, the record id and the recorded value in that order, and reading
 * skips the version.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  A VarAssigner Data Instance holds data information about certain values inside the recorded script output that
 *  re-used as content for later request.
 */
public abstract class ProxySnifferVarAssignerDataInstance
{
  /**
   * These first two codes are package-private while the rest are public. The codes are not
   * contiguous; 22 sits among the others out of numeric order.
   */
  static final int VAR_ASSIGNER_TO_HTTP_REQUEST_URI             =  1;
  static final int VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM    = 10;
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_LINE_PATTERN  = 11;
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM            = 12;
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN      = 13;
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_FILE_TEXT_PATTERN         = 14;
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_HOST                      = 15; 
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_PORT                      = 16; 
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_PROTOCOL                  = 17; 
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_HEADER                    = 18; 
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_HEADER_TEXT_PATTERN       = 22; 
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC                = 20;
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM_ENCDEC       = 21;
  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_XML                       = 23; 

  public static final int VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID           = 30;

  public static final int VAR_ASSIGNER_TO_LOADTEST_PLUGIN                        = 40; 
  
  private String varName               =  null;
  /**
   * Stays -1 until set by the three-argument constructor or by readObject.
   */
  private long dataRecordId            = -1;
  private String recordedValue         =  null;

  public ProxySnifferVarAssignerDataInstance()
  {
  }


  /**
   * A null recorded value is stored as "", so getRecordedValue never returns null for instances
   * made this way.
   */
  public ProxySnifferVarAssignerDataInstance(String thisVarName, long thisDataRecordId, String thisRecordedValue)
  {
    // A null variable name throws NullPointerException at new String.
    varName = new String(thisVarName);
    dataRecordId = thisDataRecordId;
    if (thisRecordedValue != null)
      recordedValue = new String(thisRecordedValue);
    else
      recordedValue = "";
  }


  public String getVarName()
  {
    return varName;
  }

  public long getDataRecordId()
  {
    return dataRecordId;
  }

  public String getRecordedValue()
  {
    return recordedValue;
  }

  public  abstract int getAssignerType();

  public  abstract String getUniqueKey();

  /**
   * May return null when a subclass reports a code the static switch does not list.
   */
  public  String assignerTypeToString()
  {
      return assignerTypeToString(getAssignerType());
  }

  public static String assignerTypeToString(int assignerType)
  {
    // Several codes share a label: 1 and 20 both give "HTTP Request URI", 10 and 21 "HTTP Request
    // Content Parameter", 11 and 13 "HTTP Request Content Pattern". A label therefore cannot be
    // mapped back to a single code.
    switch (assignerType)
    {
      case VAR_ASSIGNER_TO_HTTP_REQUEST_URI :
           return "HTTP Request URI";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM :
          return "HTTP Request Content Parameter";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_LINE_PATTERN :
          return "HTTP Request Content Pattern";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM :
          return "HTTP Request Multipart Parameter";
 
      case VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN :
          return "HTTP Request Content Pattern";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_FILE_TEXT_PATTERN :
          return "HTTP Request File Pattern";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC :
         return "HTTP Request URI";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM_ENCDEC :
          return "HTTP Request Content Parameter";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_HOST :
          return "HTTP Request Hostname";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_PORT :
          return "HTTP Request TCP/IP Port";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_PROTOCOL :
          return "HTTP Request Protocol";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_HEADER :
          return "HTTP Request Header Field";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_HEADER_TEXT_PATTERN :
          return "HTTP Request Header Field Pattern";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_XML  :
          return "XML Request Data";

      case VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID  :
          return "HTTP Request AMF Data";

      case VAR_ASSIGNER_TO_LOADTEST_PLUGIN  :
          return "Load Test Plug-in";


      // Unknown codes give null rather than a placeholder string, so callers must handle null.
      default :
          return null;
     }
  }


  public void writeObject(DataOutputStream out) throws IOException
  {
    ObjectTransfer.writeObjectString(out, ProxySnifferSettings.PROXY_SNIFFER_VERSION);

    ObjectTransfer.writeObjectString(out, varName);
    out.writeLong(dataRecordId);

    // The recorded value is written with the binary string form, unlike the name, so readObject
    // must read it with the matching binary call.
    ObjectTransfer.writeObjectStringBinary(out, recordedValue);

  }

  public void readObject(DataInputStream in)  throws IOException
  {
    // version string, not evaluated
    ObjectTransfer.readObjectString(in);

    // Name and record id are read in the order writeObject wrote them, after the skipped version
    // string.
    varName =  ObjectTransfer.readObjectString(in);
    dataRecordId = in.readLong();

    // Read with the binary form to match writeObject; unlike the constructor, this assigns
    // whatever the stream yields without mapping null to "".
    recordedValue = ObjectTransfer.readObjectStringBinary(in);
  }


}
