package syteto.utils;

/**
 * An input parameter of a load test plug-in that the user enters when starting the test, as the
 * plug-in declares it (getFixedUserInputFields of LoadtestPluginInterface).
 */
public class LoadtestPluginFixedUserInputField
{
 /**
  * All three fields are set only in the constructor and have no setters.
  */
 private String varName;
 private boolean incrementVarName;
 private String defaultValue;

 /**
  * @param incrementVarName the variable name gets a number appended when the plug-in is used
  *                         more than once
  */
 public LoadtestPluginFixedUserInputField(String varName, boolean incrementVarName, String defaultValue)
 {
  this.varName = varName;
  this.incrementVarName = incrementVarName;
  this.defaultValue = defaultValue;
 }

 public String getVarName()
 {
  return varName;
 }

 public boolean getIncrementVarName()
 {
  return incrementVarName;
 }

 public String getDefaultValue()
 {
  return defaultValue;
 }
}
