/*
 * Holds the settings of a load test template, fills them from an HTTP request's parameters, saves
 * and restores them as a UTF-8 XML file through XStream, and turns them into a command-line
 * parameter string. The agent name, cluster name, debug options, additional options and annotation
 * are stored XML-escaped, and their getters and getProgramParams unescape them, so stored and
 * returned text differ. Request parameters named with the USER_INPUT_FIELD_ prefix become user
 * input fields, which getProgramParams writes ahead of the fixed options.
 */
package syteto.xml;

import com.thoughtworks.xstream.XStream;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class LoadTestTemplateXmlData
{
  /**
   * Set only through setProxySnifferVersion here, but saveToXml writes it into the XML like every
   * other field.
   */
  private String proxySnifferVersion = "V4.1-C";
  private String loadTestProgramPath = "";
  private String startFromExecAgentName = "";
  private String startFromClusterName = "";
  private int concurrentUsers = 1;
  private int testDuration = 60;
  private int loopsPerUser = 0;
  private int startupDelayPerUser = 200;
  private long downlinkBandwidth = 0;
  private long uplinkBandwidth = 0;
  private int requestTimeout = 60;
  private int maxErrorSnapshots = 30;
  private int statisticSamplingInterval = 15;
  private int percentilePageSamplingPercent = 100;
  private int percentileUrlSamplingPercent = 0;
  private int percentileUrlSamplingPercentAddOption = 0;
  private String debugOptions = "";
  private String additionalOptions = "";
  private String sslOptions = "";
  private String testRunAnnotation = "";
  /**
   * The empty array default lets getProgramParams and hasUserInputField loop zero times on an
   * object made by the no-arg constructor.
   */
  private LoadTestTemplateUserInputFieldXmlData[] userInputFields = new LoadTestTemplateUserInputFieldXmlData[0];
  
  /**
   * Keeps every field at its declared default.
   */
  public LoadTestTemplateXmlData()
  {
  }

  /**
   * Each field is overwritten from a request parameter. The program path arrives Base64-encoded in
   * filePathB64 and is stored decoded and unescaped.
   */
  public LoadTestTemplateXmlData(HttpRequest httpRequest, String startFromExecAgentName_P, String startFromClusterName_P)
  {
    loadTestProgramPath = Base64Decoder.decodeForCGI(httpRequest.getParameterString("filePathB64"));
    // Escaped here and unescaped by getStartFromExecAgentName, so the stored text is the escaped
    // form.
    startFromExecAgentName = new String(Lib.escapeXmlString(startFromExecAgentName_P));
    startFromClusterName = new String(Lib.escapeXmlString(startFromClusterName_P));
    concurrentUsers = httpRequest.getParameterAsInt("concurrentUsers");
    testDuration = httpRequest.getParameterAsInt("testDuration");
    loopsPerUser = httpRequest.getParameterAsInt("loopsPerUser");
    startupDelayPerUser = httpRequest.getParameterAsInt("startupDelayPerUser");
    downlinkBandwidth = httpRequest.getParameterAsLong("downlinkBandwidth");
    uplinkBandwidth = httpRequest.getParameterAsLong("uplinkBandwidth");
    requestTimeout = httpRequest.getParameterAsInt("requestTimeout");
    maxErrorSnapshots = httpRequest.getParameterAsInt("maxErrorSnapshots");
    statisticSamplingInterval = httpRequest.getParameterAsInt("statisticSamplingInterval");
    percentilePageSamplingPercent = httpRequest.getParameterAsInt("percentilePageSamplingPercent");
    percentileUrlSamplingPercent = httpRequest.getParameterAsInt("percentileUrlSamplingPercent");
    percentileUrlSamplingPercentAddOption = httpRequest.getParameterAsInt("percentileUrlSamplingPercentAddOption");
    debugOptions = Lib.escapeXmlString(httpRequest.getParameterString("debugOptions").trim());
    additionalOptions = Lib.escapeXmlString(httpRequest.getParameterString("additionalOptions").trim());
    // Unlike the options around it, sslOptions is stored unescaped and is emitted as is by
    // getProgramParams.
    sslOptions = httpRequest.getParameterString("sslOptions").trim();
    testRunAnnotation = Lib.escapeXmlString(httpRequest.getParameterString("testRunAnnotation").trim());

    Vector vUserInputFields = new Vector();
    
    // retreive the user input fields
    String[] saParamNames = httpRequest.getParameterNames();    
    for(int i=0; i<saParamNames.length; i++)
    {
      // For example, a parameter USER_INPUT_FIELD_host with value abc becomes a field named host
      // with value abc, because the prefix is cut off.
      if (saParamNames[i].startsWith("USER_INPUT_FIELD_"))
      {
        String name = saParamNames[i].substring("USER_INPUT_FIELD_".length());
        String value = httpRequest.getParameterString(saParamNames[i]);
        
        // Fields are kept in the order that getParameterNames returns them.
        vUserInputFields.addElement(new LoadTestTemplateUserInputFieldXmlData(name, value));
      }
    }

    // save all existing user input fields to the array
    userInputFields = new LoadTestTemplateUserInputFieldXmlData[vUserInputFields.size()];
    // Copies the vector into the typed array that XStream serializes and the other methods read.
    for(int i=0; i<vUserInputFields.size(); i++)
    {
      userInputFields[i] = (LoadTestTemplateUserInputFieldXmlData)vUserInputFields.elementAt(i);
    }
  }
  
  public void setProxySnifferVersion(String proxySnifferVersion_P)
  {
    proxySnifferVersion = new String(proxySnifferVersion_P);
  }
  
  public String getLoadTestProgramPath()
  {
    return loadTestProgramPath;
  }
   
  public String getStartFromExecAgentName()
  {
    return Lib.unescapeXmlString(startFromExecAgentName);
  }

  public String getStartFromClusterName()
  {
    return Lib.unescapeXmlString(startFromClusterName);
  }

  /**
   * Builds the string by appending options, each starting with a space. With one field host=abc
   * and 10 users for 60 seconds, it begins ' -host "abc" -u 10 -d 60'.
   */
  public String getProgramParams()
  {
    int i;
    String returnValue = "";
    
    // add all user input fields to program parameters
    for(i=0; i<userInputFields.length; i++)
    {
      // User field values are wrapped in double quotes as they stand.
      returnValue += " -" + userInputFields[i].getName() + " \"" + userInputFields[i].getValue() + "\"";
    }
    
    // add all generic parameters
    returnValue += " -u " + concurrentUsers;
    returnValue += " -d " + testDuration;
    returnValue += " -t " + requestTimeout;
    returnValue += " -sdelay " + startupDelayPerUser;
    returnValue += " -maxloops " + loopsPerUser;
    // At zero, the default, the bandwidth options are left out altogether. Only positive values
    // are passed on.
    if (downlinkBandwidth > 0)
    {
      returnValue += " -downlink " + downlinkBandwidth;
    }
    if (uplinkBandwidth > 0)
    {
      returnValue += " -uplink " + uplinkBandwidth;
    }
    returnValue += " -sampling " + statisticSamplingInterval;
    returnValue += " -percpage " + percentilePageSamplingPercent;
    returnValue += " -percurl " + percentileUrlSamplingPercent;
    // The add option is emitted only when positive, while -percurl is always emitted, even at 0.
    if (percentileUrlSamplingPercentAddOption > 0)
    {
      returnValue += " -percurlopt " + percentileUrlSamplingPercentAddOption;
    }
    returnValue += " -maxerrsnap " + maxErrorSnapshots;
    // Always appended, whatever the other settings.
    returnValue += " -nolog";
    if (debugOptions.length() > 0)
    {
      // Unescaping restores the text as it was entered, so the program gets the raw options.
      returnValue += " " + Lib.unescapeXmlString(debugOptions);
    }
    if (additionalOptions.length() > 0)
    {
      returnValue += " " + Lib.unescapeXmlString(additionalOptions);
    }
    // Any value other than all, in any letter case, is appended after -ssl. That includes an empty
    // string, which leaves -ssl with nothing after it.
    if (sslOptions.equalsIgnoreCase("all") == false)
    {
      returnValue += " -ssl " + sslOptions;
    }
    if (testRunAnnotation.length() > 0)
    {
      // The annotation is quoted so that text with spaces stays one argument.
      returnValue += " -annotation \"" + Lib.unescapeXmlString(testRunAnnotation) + "\"";
    }

    return returnValue;
  }
  
  public int getConcurrentUsers()
  {
    return concurrentUsers;
  }

  public int getTestDuration()
  {
    return testDuration;
  }

  public int getLoopsPerUser()
  {
    return loopsPerUser;
  }
  
  public int getStartupDelayPerUser()
  {
    return startupDelayPerUser;
  }
  
  public long getDownlinkBandwidth()
  {
    return downlinkBandwidth;
  }

  public long getUplinkBandwidth()
  {
    return uplinkBandwidth;
  }

  public int getRequestTimeout()
  {
    return requestTimeout;
  }

  public int getMaxErrorSnapshots()
  {
    return maxErrorSnapshots;
  }

  public int getStatisticSamplingInterval()
  {
    return statisticSamplingInterval;
  }

  public int getPercentilePageSamplingPercent()
  {
    return percentilePageSamplingPercent;
  }

  public int getPercentileUrlSamplingPercent()
  {
    return percentileUrlSamplingPercent;
  }
  
  public int getPercentileUrlSamplingPercentAddOption()
  {
    return percentileUrlSamplingPercentAddOption;
  }
  
  public String getDebugOptions()
  {
    return Lib.unescapeXmlString(debugOptions);
  }
  
  public String getAdditionalOptions()
  {
    return Lib.unescapeXmlString(additionalOptions);
  }
  
  public String getSslOptions()
  {
    return sslOptions;
  }
  
  public String getTestRunAnnotation()
  {
    return Lib.unescapeXmlString(testRunAnnotation);
  }

  /**
   * This method returns true if the submited field is a user input field
   * of this load test template.
   */
  public boolean hasUserInputField(String curParamName)
  {
    for(int i=0; i<userInputFields.length; i++)
    {
      // The comparison is exact and case-sensitive. Stored names have no USER_INPUT_FIELD_ prefix,
      // so curParamName must not carry it either.
      if (userInputFields[i].getName().compareTo(curParamName) == 0)
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns true after writing the XML declaration and then the serialized object. On any
   * exception it closes the writer if it was opened, prints the stack trace and returns false.
   */
  public boolean saveToXml(String outputFilename)
  {
    OutputStreamWriter outStream = null;

    try
    {
      // save the template
      XStream xStream = new XStream();
      // The aliases make the root element loadTestTemplate and each field entry userInputField.
      // loadFromXml needs the same aliases to read the file back.
      xStream.alias("loadTestTemplate", Class.forName("syteto.xml.LoadTestTemplateXmlData"));
      xStream.alias("userInputField", Class.forName("syteto.xml.LoadTestTemplateUserInputFieldXmlData"));

      // write the xml file to the disk
      outStream = new OutputStreamWriter(new FileOutputStream(outputFilename), "UTF-8");
          
      // save the loadTestTemplate file finally
      outStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      xStream.toXML(this, outStream);
      outStream.close();

      return true;
    }
    catch(Exception e)
    {
      try
      {
        if (outStream != null)
        {
          outStream.close();
        }
      }
      catch(Exception e2)
      {
        // nothing to do
      }

      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * Returns the template read from file, or null on any exception after printing its stack trace.
   */
  public static LoadTestTemplateXmlData loadFromXml(File file)
  {
    FileInputStream fis = null;
  
    try
    {
      // load the file inside xml objects
      XStream xstream = new XStream();
      xstream.alias("loadTestTemplate", Class.forName("syteto.xml.LoadTestTemplateXmlData"));
      xstream.alias("userInputField", Class.forName("syteto.xml.LoadTestTemplateUserInputFieldXmlData"));
      // Permits XStream to build only classes in the syteto.xml package, so XML naming other types
      // fails and null is returned.
      xstream.allowTypesByWildcard(new String[] { "syteto.xml.*" });

      fis = new FileInputStream(file);
      Object retObj = xstream.fromXML(fis);
      // The stream is closed before the result is checked, and the catch block closes it again
      // when reading failed.
      fis.close();
      
      if (retObj == null)
      {
        return null;
      }
      
      // If the root element maps to another syteto.xml class, the cast throws, and the catch
      // returns null.
      return (LoadTestTemplateXmlData)retObj;
    }
    catch(Exception e)
    {
      try
      {
        if (fis != null)
        {
          fis.close();
        }
      }
      catch(Exception e2)
      {
        // nothing to do
      }
      
      e.printStackTrace();
      return null;
    }
  }

}
