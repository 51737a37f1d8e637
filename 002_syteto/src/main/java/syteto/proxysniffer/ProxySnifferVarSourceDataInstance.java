package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  A VarSource Data Instance says where the values of variables come from: a recorded URL, an
 *  input file, a user input field or a load test plug-in. Extractors refer to it by its unique key.
 */
public abstract class ProxySnifferVarSourceDataInstance
{
  /**
   * These numbers are written into saved sessions by ProxySnifferVarSourceHandler. Changing one
   * breaks reading older data.
   */
  public static final int VAR_SOURCE_RECORDED_URL       = 1;
  public static final int VAR_SOURCE_TEXTFILE           = 2;
  public static final int VAR_SOURCE_USER_INPUT_FIELD   = 3;
  public static final int VAR_SOURCE_LOADTEST_PLUGIN    = 5;

  public ProxySnifferVarSourceDataInstance()
  {
  }

  public  abstract int getSourceType();

  public  abstract String getUniqueKey();

  /**
   * Subclasses call this first and then write their own fields. ProxySnifferVarSourceHandler
   * writes the source type before it, so that readObject can pick the class.
   */
  public void writeObject(DataOutputStream out) throws IOException
  {
    ObjectTransfer.writeObjectString(out, ProxySnifferSettings.PROXY_SNIFFER_VERSION);
  }

  public void readObject(DataInputStream in)  throws IOException
  {
    // version string, not evaluated
    ObjectTransfer.readObjectString(in);
  }
}
