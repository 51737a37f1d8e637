package syteto.xml;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * A labelled set of load-test templates, stored as one XML file (root tag &lt;loadTestTemplateSet&gt;).
 */
public class LoadTestTemplateSetXmlData
{
  private String setLabel = "";
  private LoadTestTemplateXmlData[] templates = new LoadTestTemplateXmlData[0];

  public LoadTestTemplateSetXmlData(String setLabel_P)
  {
    setLabel = setLabel_P;
  }

  public void addTemplate(LoadTestTemplateXmlData template)
  {
    // Each add copies into a new array one longer, so an array taken earlier from getTemplates
    // does not see later adds. The order of adds is the order of the indexes.
    LoadTestTemplateXmlData[] newTemplates = new LoadTestTemplateXmlData[templates.length + 1];
    System.arraycopy(templates, 0, newTemplates, 0, templates.length);
    newTemplates[templates.length] = template;
    templates = newTemplates;
  }

  public String getSetLabel()
  {
    return setLabel;
  }

  public LoadTestTemplateXmlData[] getTemplates()
  {
    // This returns the internal array, so writing into it changes the set.
    return templates;
  }

  private static XStream getXStream() throws ClassNotFoundException
  {
    XStream xStream = new XStream();
    // A missing class throws ClassNotFoundException, which both callers catch.
    xStream.alias("loadTestTemplateSet", Class.forName("syteto.xml.LoadTestTemplateSetXmlData"));
    xStream.alias("loadTestTemplate", Class.forName("syteto.xml.LoadTestTemplateXmlData"));
    xStream.alias("userInputField", Class.forName("syteto.xml.LoadTestTemplateUserInputFieldXmlData"));
    // Only syteto.xml types are accepted when reading.
    xStream.allowTypesByWildcard(new String[] { "syteto.xml.*" });
    return xStream;
  }

  public boolean saveToXml(String outputFilename)
  {
    OutputStreamWriter outStream = null;

    try
    {
      XStream xStream = getXStream();
      outStream = new OutputStreamWriter(new FileOutputStream(outputFilename), "UTF-8");
      outStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      xStream.toXML(this, outStream);
      // Closing inside the try means a failing close also returns false.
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

      // A failure is reported only by this trace and the false result; a partly written file may
      // remain.
      e.printStackTrace();
      return false;
    }
  }

  public static LoadTestTemplateSetXmlData loadFromXml(File file)
  {
    FileInputStream fis = null;

    try
    {
      XStream xStream = getXStream();
      fis = new FileInputStream(file);
      Object retObj = xStream.fromXML(fis);
      fis.close();
      return (LoadTestTemplateSetXmlData)retObj;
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
      // Any failure gives null, including a missing file or a different root type, since the cast
      // sits inside the try.
      return null;
    }
  }
}
