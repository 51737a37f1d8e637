package syteto.xml;

import com.thoughtworks.xstream.XStream;

import syteto.femtowebserver.httpd.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * A load-test plug-in template, as entered in PopupDirectoryNavigatorCreatePluginWeblet and stored as
 * &lt;className&gt;_LT_PluginTemplate.xml (root tag &lt;loadTestPluginTemplate&gt;).
 * GeneratePluginCode writes the plug-in source from it.
 */
public class LoadTestPluginTemplateXmlData
{
  /** the number of input and output parameters of the form */
  private static final int MAX_INPUT_PARAMS = 6;
  /**
   * The constructor always builds exactly this many output rows.
   */
  private static final int MAX_OUTPUT_PARAMS = 4;

  /** the file name of a template ends with this */
  public static final String FILE_SUFFIX = "_LT_PluginTemplate.xml";

  private String className = "";
  private boolean allowMultipleUsage = false;
  private String pluginLabel = "";
  private String description = "";
  private int constructScope = -1;
  private int execScope = -1;
  private int execOrder = -1;
  private int inputOptional = -1;
  private int outputOptional = -1;
  private LoadTestPluginTemplateXmlInputData[] inputData = new LoadTestPluginTemplateXmlInputData[0];
  private LoadTestPluginTemplateXmlOutputData[] outputData = new LoadTestPluginTemplateXmlOutputData[0];

  /**
   * Read the fields of the plug-in template form; a field that is not posted keeps its default
   * (empty text, -1, not set).
   */
  public LoadTestPluginTemplateXmlData(HttpRequest httpRequest)
  {
    // Trimmed because saveToXml builds the file name from it.
    className = httpRequest.getParameterString("className").trim();
    // Only the value 1 allows multiple usage; any other value, including an absent one, does not.
    allowMultipleUsage = (httpRequest.getParameterAsInt("allowMultipleUsage") == 1);
    pluginLabel = httpRequest.getParameterString("pluginLabel");
    description = httpRequest.getParameterString("description");
    constructScope = httpRequest.getParameterAsInt("constructScope");
    execScope = httpRequest.getParameterAsInt("execScope");

    // the form has one order selection for each exec scope
    switch (execScope)
    {
      case 1:
        execOrder = httpRequest.getParameterAsInt("execOrderGlobal");
        break;
      case 2:
        execOrder = httpRequest.getParameterAsInt("execOrderUser");
        break;
      case 3:
        execOrder = httpRequest.getParameterAsInt("execOrderLoop");
        break;
      case 5:
        execOrder = httpRequest.getParameterAsInt("execOrderUrl");
        break;
      case 6:
        execOrder = httpRequest.getParameterAsInt("execOrderAllUrls");
        break;
      default:
        execOrder = -1;
    }

    inputOptional = httpRequest.getParameterAsInt("inputOptional");
    // The template always holds MAX_INPUT_PARAMS rows, including blank ones, so row i of the form
    // is index i here.
    inputData = new LoadTestPluginTemplateXmlInputData[MAX_INPUT_PARAMS];
    for (int i = 0; i < inputData.length; i++)
    {
      inputData[i] = new LoadTestPluginTemplateXmlInputData(
        httpRequest.getParameterString("inputLabel" + i),
        httpRequest.getParameterString("inputVar" + i),
        httpRequest.getParameterAsInt("inputConvert" + i),
        httpRequest.getParameterAsInt("inputIsUserInputField" + i) == 1,
        httpRequest.getParameterString("inputDefaultValue" + i));
    }

    outputOptional = httpRequest.getParameterAsInt("outputOptional");
    // The same applies to outputs: always MAX_OUTPUT_PARAMS rows, indexed by form row.
    outputData = new LoadTestPluginTemplateXmlOutputData[MAX_OUTPUT_PARAMS];
    for (int i = 0; i < outputData.length; i++)
    {
      outputData[i] = new LoadTestPluginTemplateXmlOutputData(
        httpRequest.getParameterString("outputLabel" + i),
        httpRequest.getParameterString("outputVar" + i),
        httpRequest.getParameterAsInt("outputConvert" + i),
        httpRequest.getParameterString("outputDefaultValue" + i));
    }
  }

  public String getClassName()
  {
    return className;
  }

  public boolean doesAllowMultipleUsage()
  {
    return allowMultipleUsage;
  }

  public String getPluginLabel()
  {
    return pluginLabel;
  }

  public String getDescription()
  {
    return description;
  }

  public int getConstructScope()
  {
    return constructScope;
  }

  public int getExecScope()
  {
    return execScope;
  }

  public int getExecOrder()
  {
    return execOrder;
  }

  /** the index of the first optional input parameter, -1 if all are mandatory */
  public int getInputOptional()
  {
    return inputOptional;
  }

  /** the index of the first optional output parameter, -1 if all are mandatory */
  public int getOutputOptional()
  {
    return outputOptional;
  }

  public LoadTestPluginTemplateXmlInputData[] getInputData()
  {
    return inputData;
  }

  public LoadTestPluginTemplateXmlInputData getInputData(int index)
  {
    return inputData[index];
  }

  public LoadTestPluginTemplateXmlOutputData[] getOutputData()
  {
    return outputData;
  }

  public LoadTestPluginTemplateXmlOutputData getOutputData(int index)
  {
    return outputData[index];
  }

  /**
   * The aliases are the tag names in stored files, so renaming one stops existing files from
   * loading.
   */
  private static XStream getXStream()
  {
    XStream xStream = new XStream();
    xStream.alias("loadTestPluginTemplate", LoadTestPluginTemplateXmlData.class);
    xStream.alias("inputParameter", LoadTestPluginTemplateXmlInputData.class);
    xStream.alias("outputParameter", LoadTestPluginTemplateXmlOutputData.class);
    // XStream deserializes only types from the syteto.xml package.
    xStream.allowTypesByWildcard(new String[] { "syteto.xml.*" });
    return xStream;
  }

  /**
   * Save the template in a directory as &lt;className&gt;_LT_PluginTemplate.xml.
   * @return the path of the file written
   */
  public String saveToXml(String directory) throws IOException
  {
    // An empty className gives a file named only "_LT_PluginTemplate.xml".
    String path = new File(directory, className + FILE_SUFFIX).getPath();
    // The file is written as UTF-8 to match the declaration written next. An existing file of the
    // same name is overwritten.
    OutputStreamWriter outStream = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
    try
    {
      outStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      getXStream().toXML(this, outStream);
    }
    finally
    {
      // The writer is closed even when serialization throws. The exception still propagates, and a
      // partly written file may remain.
      outStream.close();
    }
    return path;
  }

  /** read a template file */
  public static LoadTestPluginTemplateXmlData loadFromXml(String path) throws IOException
  {
    FileInputStream fis = new FileInputStream(path);
    try
    {
      // A file whose root is another aliased type throws ClassCastException. Read errors propagate
      // to the caller.
      return (LoadTestPluginTemplateXmlData)getXStream().fromXML(fis);
    }
    finally
    {
      fis.close();
    }
  }
}
