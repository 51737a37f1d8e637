package syteto.utils;

/**
 * A plug-in: a class with input and output parameters that is constructed, executed and
 * deconstructed by its host (a load test program, see LoadtestPluginInterface).
 */
public interface GenericPluginInterface
{
 /** plug-in type of load test plug-ins */
 public static final int TYPE_LOADTEST_EXEC = 1;

 /**
  * TYPE_LOADTEST_EXEC for load test plug-ins.
  */
 public int getPluginType();

 public String getPluginName();

 public String getPluginDescription();

 public String[] getInputParameterLabels();

 /** the number of the first optional input parameter, or -1 if all are required */
 public int allowOptionalInputParameter();

 public String[] getOutputParameterLabels();

 /** the number of the first optional output parameter, or -1 if all are required */
 public int allowOptionalOutputParameter();

 /** the log of the last execution, or null */
 public LogVector getLogVector();

 public void construct(Object context);

 public void setInputParameter(int parameterNumber, Object parameterValue);

 public void execute(Object context);

 public Object getOutputParameter(int parameterNumber);

 public void deconstruct(Object context);
}
