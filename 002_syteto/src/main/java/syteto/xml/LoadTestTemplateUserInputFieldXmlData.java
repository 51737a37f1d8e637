package syteto.xml;

/**
 * A user input field of a load-test template: the name of the program option and its value.
 */
public class LoadTestTemplateUserInputFieldXmlData
{
  private String name = "";
  private String value = "";

  /**
   * There are no setters, so name and value are fixed once the object is built.
   */
  public LoadTestTemplateUserInputFieldXmlData(String name_P, String value_P)
  {
    name = name_P;
    value = value_P;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }
}
