package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  A VarExtractor Data Instance says how the value of a variable is taken from its var source,
 *  for example from a form field of a recorded response or from a column of an input file.
 */
public abstract class ProxySnifferVarExtractorDataInstance
{
  /**
   * The handler writes these codes to streams and its readObject switch builds a class from them,
   * so no value may change. A new code needs a case there and in extractorTypeToString.
   */
  public static final int VAR_EXTRACTOR_FROM_URL_REDIRECTION      =  1;
  public static final int VAR_EXTRACTOR_FROM_FORM_ACTION          = 10;
  public static final int VAR_EXTRACTOR_FROM_FORM_TARGET          = 11;
  public static final int VAR_EXTRACTOR_FROM_FORM_ITEM            = 12;
  public static final int VAR_EXTRACTOR_FROM_UNIQUE_HYPERLINK     = 20;
  public static final int VAR_EXTRACTOR_FROM_TEXT_LINE_PATTERN    = 21;
  public static final int VAR_EXTRACTOR_FROM_REDIRECTION_PATTERN  = 22;
  public static final int VAR_EXTRACTOR_FROM_XML                  = 23;
  public static final int VAR_EXTRACTOR_FROM_RESPONSE_HEADER      = 25;
  public static final int VAR_EXTRACTOR_FROM_INPUT_FILE           = 30;
  public static final int VAR_EXTRACTOR_FROM_USER_INPUT_FIELD     = 40;
  public static final int VAR_EXTRACTOR_FROM_JSESSIONID           = 50;
  public static final int VAR_EXTRACTOR_FROM_AMF_DATA_BY_TREE_KEY = 60;
  public static final int VAR_EXTRACTOR_FROM_LOADTEST_PLUGIN      = 70;

  private String varName               =  null;
  private String varSourceKey          =  null;
  private String recordedValue         =  null;

  /**
   * Leaves all fields null until readObject fills them.
   */
  public ProxySnifferVarExtractorDataInstance()
  {
  }

  /**
   * A null recorded value is stored as "".
   */
  public ProxySnifferVarExtractorDataInstance(String thisVarName, String thisVarSourceKey, String thisRecordedValue)
  {
    // varName and varSourceKey must not be null.
    varName = new String(thisVarName);
    varSourceKey = new String(thisVarSourceKey);
    if (thisRecordedValue != null)
      recordedValue = new String(thisRecordedValue);
    else
      recordedValue = "";
  }

  public String getVarName()
  {
    return varName;
  }

  /**
   * The unique key of the var source in ProxySnifferVarSourceHandler.
   */
  public String getVarSourceKey()
  {
    return varSourceKey;
  }

  public ProxySnifferVarSourceDataInstance getVarSource(ProxySnifferVarSourceHandler varSourceHandler)
  {
    return varSourceHandler.getVarSource(varSourceKey);
  }

  public String getRecordedValue()
  {
    return recordedValue;
  }

  public  abstract int getExtractorType();

  /**
   * Keys start with the var name, the source key and the type. Subclasses add what tells two
   * extractors of one type and source apart.
   */
  public  String getUniqueKey()
  {
    // Fields are joined with ':'. Some subclasses Base64-encode free text so that a ':' inside it
    // cannot be read as a separator.
    return varName + ":" + varSourceKey + ":" + getExtractorType();
  }

  public  String extractorTypeToString()
  {
      return extractorTypeToString(getExtractorType());
  }

  /**
   * Unknown codes return null.
   */
  public static String extractorTypeToString(int extractorType)
  {
    switch (extractorType)
    {
      case VAR_EXTRACTOR_FROM_URL_REDIRECTION :
          return "HTTP Redirection URL";

      case VAR_EXTRACTOR_FROM_FORM_ACTION :
          return "HTML Form Action";

      case VAR_EXTRACTOR_FROM_FORM_TARGET :
          return "HTML Form Target";

      case VAR_EXTRACTOR_FROM_FORM_ITEM :
          return "HTML Form Item";

      case VAR_EXTRACTOR_FROM_UNIQUE_HYPERLINK :
          return "HTML Hyperlink";

      case VAR_EXTRACTOR_FROM_TEXT_LINE_PATTERN :
          return "Response Content Text Pattern";

      case VAR_EXTRACTOR_FROM_REDIRECTION_PATTERN :
          return "HTTP Redirection Pattern";

      case VAR_EXTRACTOR_FROM_XML :
          return "XML Response Data";

      case VAR_EXTRACTOR_FROM_RESPONSE_HEADER :
          return "HTTP Response Header Field";

      case VAR_EXTRACTOR_FROM_INPUT_FILE :
          return "Input File";

      case VAR_EXTRACTOR_FROM_USER_INPUT_FIELD :
          return "User Input Field";

      case VAR_EXTRACTOR_FROM_JSESSIONID :
          return "Session ID";

      case VAR_EXTRACTOR_FROM_AMF_DATA_BY_TREE_KEY :
          return "AMF Response Data";

      case VAR_EXTRACTOR_FROM_LOADTEST_PLUGIN :
          return "Load Test Plug-in";

      default :
          return null;
     }
  }

  /**
   * Subclasses that add fields must call this first and then read in the same order.
   */
  public void writeObject(DataOutputStream out) throws IOException
  {
    // The version string goes first so that readObject can skip it before the fields.
    ObjectTransfer.writeObjectString(out, ProxySnifferSettings.PROXY_SNIFFER_VERSION);

    ObjectTransfer.writeObjectString(out, varName);
    ObjectTransfer.writeObjectString(out, varSourceKey);
    // Every field must be read back with the same ObjectTransfer method it was written with,
    // binary or plain.
    ObjectTransfer.writeObjectStringBinary(out, recordedValue);
  }

  public void readObject(DataInputStream in)  throws IOException
  {
    // version string, not evaluated
    ObjectTransfer.readObjectString(in);

    varName =  ObjectTransfer.readObjectString(in);
    varSourceKey =  ObjectTransfer.readObjectString(in);
    recordedValue = ObjectTransfer.readObjectStringBinary(in);
  }
}
