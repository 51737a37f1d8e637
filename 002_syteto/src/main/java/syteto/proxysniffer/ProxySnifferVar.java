/*
 * Describes one scenario variable: its scope, name, an optional page-break action key, and how its
 * initial value is given. It owns one extractor handler and one assigner handler built for that
 * name and passes every extractor and assigner call straight to them. writeObject and readObject
 * stream the fields in one fixed order, led by a version string that reading skips, and readObject
 * rebuilds both handlers before filling them. The no-argument constructor leaves both handlers
 * null, so readObject must run before any extractor, assigner or writeObject call.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  A scenario variable definition holds information about variables that can be used to generate dynamic data inside document or control scenario.
 */
public class ProxySnifferVar
{

  /**
   * Scope codes stored in varScope and rendered by scopeToString.
   */
  public static final int SCOPE_INNER_LOOP            = 0;
  public static final int SCOPE_LOOP                  = 1;
  public static final int SCOPE_USER                  = 2;
  public static final int SCOPE_GLOBAL                = 3;

  /**
   * Initial value type codes stored in initialValueType and rendered by initialValueTypeToString;
   * only TEXT makes use of initialValueText.
   */
  public static final int INITIAL_VALUE_TYPE_NULL               = 0;
  public static final int INITIAL_VALUE_TYPE_TEXT               = 1;
  public static final int INITIAL_VALUE_TYPE_USER_COUNTER       = 2;
  public static final int INITIAL_VALUE_TYPE_LOOP_COUNTER       = 3;
  public static final int INITIAL_VALUE_TYPE_INNER_LOOP_COUNTER = 4;
  public static final int INITIAL_VALUE_TYPE_CURRENT_TIME       = 5;
  public static final int INITIAL_VALUE_TYPE_LOAD_SOURCE_HOSTNAME    = 6;
  public static final int INITIAL_VALUE_TYPE_LOAD_SOURCE_IP_ADDRESS  = 7;

  
  /**
   * Stays -1 until a constructor or readObject sets it; scopeToString renders -1 as "???".
   */
  private int varScope = -1;
  private String varName = null;
  /**
   * Required when the scope is SCOPE_INNER_LOOP; may stay null for other scopes.
   */
  private String pageBreakActionUniqueKey = null;

  private int initialValueType =  INITIAL_VALUE_TYPE_NULL;
  private String initialValueText = null;

  private ProxySnifferVarExtractorHandler varExtractorHandler = null;
  private ProxySnifferVarAssignerHandler varAssignerHandler = null;

  public ProxySnifferVar()
  {
    
  }
  
  /**
   * Rejects inner-loop scope because this form has no page-break key; a null name throws
   * NullPointerException at new String.
   */
  public ProxySnifferVar(int scope, String name)
  {
    if (scope == SCOPE_INNER_LOOP)
      throw new RuntimeException("invalid construtor, var scope = inner loop");

    varScope = scope;
    varName = new String(name);

    varExtractorHandler = new ProxySnifferVarExtractorHandler(name);
    varAssignerHandler  = new ProxySnifferVarAssignerHandler(name);

  }

  /**
   * Inner-loop scope needs a non-null pbk; other scopes accept null and leave the key null.
   */
  public ProxySnifferVar(int scope, String name, String pbk)
  {
    if ((scope == SCOPE_INNER_LOOP) && (pbk == null))
      throw new RuntimeException("constructor value for page break action missing");

    varScope = scope;
    varName = new String(name);
    if (pbk != null)
      pageBreakActionUniqueKey = new String(pbk);

    varExtractorHandler = new ProxySnifferVarExtractorHandler(name);
    varAssignerHandler  = new ProxySnifferVarAssignerHandler(name);
  }


  /**
   * Sets the type to TEXT together with the text, so the two stay consistent; a null value throws
   * NullPointerException.
   */
  public void setInitialValueText(String value)
  {
    initialValueType = INITIAL_VALUE_TYPE_TEXT;
    initialValueText = new String(value);
  }


  /**
   * Takes any int without a range check and leaves initialValueText unchanged, so an earlier text
   * survives a switch to another type.
   */
  public void setInitialValueType(int intValue)
  {
    initialValueType = intValue;
  }

  public int getScope()
  {
    return varScope;
  }

  public String getName()
  {
    return varName;
  }


  public String getPageBreakActionUniqueKey()
  {
    return pageBreakActionUniqueKey;
  }


  public int getInitialValueType()
  {
    return initialValueType;
  }

  public String getInitialValueText()
  {
    return initialValueText;
  }



  /**
   * Any code outside 0 to 3 gives "???".
   */
  static public String scopeToString(int intValue)
  {
    switch (intValue)
    {
      case SCOPE_INNER_LOOP :
        return "inner loop";

      case SCOPE_LOOP :
        return "loop";

      case SCOPE_USER :
        return "user";

      case SCOPE_GLOBAL :
        return "global";

      default :
        return "???";
    }
  }

  /**
   * Any code outside 0 to 7 gives "???".
   */
  static public String initialValueTypeToString(int intValue)
  {
    switch (intValue)
    {
      case INITIAL_VALUE_TYPE_NULL :
        return "null";

      case INITIAL_VALUE_TYPE_TEXT :
        return "text";

      case INITIAL_VALUE_TYPE_USER_COUNTER :
        return "current user counter";

      case INITIAL_VALUE_TYPE_LOOP_COUNTER :
        return "loop counter";

      case INITIAL_VALUE_TYPE_INNER_LOOP_COUNTER :
        return "inner loop counter";

      case INITIAL_VALUE_TYPE_CURRENT_TIME :
        return "system time milliseconds";

      case INITIAL_VALUE_TYPE_LOAD_SOURCE_HOSTNAME :
        return "load source ip host name";

      case INITIAL_VALUE_TYPE_LOAD_SOURCE_IP_ADDRESS :
        return "load source ip address";

      default :
        return "???";
    }
  }



  /**
   * Returns whatever the extractor handler's addVarExtractor returns.
   */
  public ProxySnifferVarExtractorDataInstance addVarExtractor(ProxySnifferVarExtractorDataInstance inst)
  {
    return varExtractorHandler.addVarExtractor(inst);
  }

  public ProxySnifferVarExtractorDataInstance[] getVarExtractors()
  {
    return varExtractorHandler.getVarExtractors();
  }

  public ProxySnifferVarExtractorDataInstance[] getVarExtractors(int intType)
  {
    return varExtractorHandler.getVarExtractors(intType);
  }

  public ProxySnifferVarExtractorDataInstance getVarExtractor(String uniqueKey)
  {
    return varExtractorHandler.getVarExtractor(uniqueKey);
  }

  public void deleteVarExtractor(String uniqueKey)
  {
    varExtractorHandler.deleteVarExtractor(uniqueKey);
  }

  public int getVarExtractorCount()
  {
    return varExtractorHandler.size();
  }


  /**
   * Returns whatever the assigner handler's addVarAssigner returns.
   */
  public ProxySnifferVarAssignerDataInstance addVarAssigner(ProxySnifferVarAssignerDataInstance inst)
  {
    return varAssignerHandler.addVarAssigner(inst);
  }

  public ProxySnifferVarAssignerDataInstance[] getVarAssigners()
  {
    return varAssignerHandler.getVarAssigners();
  }

  public ProxySnifferVarAssignerDataInstance getVarAssigner(String uniqueKey)
  {
    return varAssignerHandler.getVarAssigner(uniqueKey);
  }

  public void deleteVarAssigner(String uniqueKey)
  {
    varAssignerHandler.deleteVarAssigner(uniqueKey);
  }

  public int getVarAssignerCount()
  {
    return varAssignerHandler.size();
  }


  /**
   * The order written here must match the order readObject reads: version, scope, name, page-break
   * key, initial type, initial text, extractors, assigners.
   */
  public void writeObject(DataOutputStream out) throws IOException
  {
    ObjectTransfer.writeObjectString(out, ProxySnifferSettings.PROXY_SNIFFER_VERSION);

    out.writeInt(varScope);
    ObjectTransfer.writeObjectString(out, varName);
    ObjectTransfer.writeObjectString(out, pageBreakActionUniqueKey);
    out.writeInt(initialValueType);
    ObjectTransfer.writeObjectString(out, initialValueText);
    varExtractorHandler.writeObject(out);
    varAssignerHandler.writeObject(out);
  }

  public void readObject(DataInputStream in) throws IOException
  {
    // version string, not evaluated
    ObjectTransfer.readObjectString(in);

    // Reads the fields in the same order writeObject wrote them, after the skipped version string.
    varScope = in.readInt();
    varName =  ObjectTransfer.readObjectString(in);
    pageBreakActionUniqueKey =  ObjectTransfer.readObjectString(in);
    initialValueType =   in.readInt();
    initialValueText =   ObjectTransfer.readObjectString(in);

    // Any existing handlers are replaced with fresh ones for the name just read, then filled from
    // the stream.
    varExtractorHandler = new ProxySnifferVarExtractorHandler(varName);
    varExtractorHandler.readObject(in);

    varAssignerHandler = new ProxySnifferVarAssignerHandler(varName);
    varAssignerHandler.readObject(in);
  }


}
