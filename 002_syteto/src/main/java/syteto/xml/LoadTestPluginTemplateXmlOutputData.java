package syteto.xml;

/**
 * An output parameter of a load-test plug-in template.
 */
public class LoadTestPluginTemplateXmlOutputData
{
  private String label = "";
  private String localVar = "";
  /**
   * -1 lies outside the codes 1 to 6 listed at getConvertFrom.
   */
  private int convertFrom = -1;
  private String defaultValue = "";

  /**
   * convertFrom has no setter, so it is fixed once the object is built.
   */
  public LoadTestPluginTemplateXmlOutputData(String label_P, String localVar_P, int convertFrom_P, String defaultValue_P)
  {
    label = label_P;
    localVar = localVar_P;
    convertFrom = convertFrom_P;
    defaultValue = defaultValue_P;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label_P)
  {
    label = label_P;
  }

  public String getLocalVar()
  {
    return localVar;
  }

  public void setLocalVar(String localVar_P)
  {
    localVar = localVar_P;
  }

  /** the type the value is converted from: 1 = String, 2 = int, 3 = long, 4 = float, 5 = double, 6 = boolean */
  public int getConvertFrom()
  {
    return convertFrom;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue_P)
  {
    defaultValue = defaultValue_P;
  }
}
