package syteto.xml;

/**
 * An input parameter of a load-test plug-in template.
 */
public class LoadTestPluginTemplateXmlInputData
{
  private String label = "";
  private String localVar = "";
  /**
   * -1 lies outside the codes 1 to 6 listed at getConvertTo.
   */
  private int convertTo = -1;
  private boolean userInputField = false;
  private String defaultValue = "";

  /**
   * convertTo and userInputField have no setters, so they are fixed once the object is built.
   */
  public LoadTestPluginTemplateXmlInputData(String label_P, String localVar_P, int convertTo_P, boolean userInputField_P, String defaultValue_P)
  {
    label = label_P;
    localVar = localVar_P;
    convertTo = convertTo_P;
    userInputField = userInputField_P;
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

  /** the type the value is converted to: 1 = String, 2 = int, 3 = long, 4 = float, 5 = double, 6 = boolean */
  public int getConvertTo()
  {
    return convertTo;
  }

  public boolean isUserInputField()
  {
    return userInputField;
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
