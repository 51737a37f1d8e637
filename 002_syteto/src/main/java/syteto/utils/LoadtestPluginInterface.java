package syteto.utils;

/**
 * A load test plug-in: when it is constructed and executed within a load test (the context
 * passed is a LoadtestPluginContext), and which input parameters the user enters at the start.
 */
public interface LoadtestPluginInterface extends GenericPluginInterface
{
 /**
  * A plug-in returns one of these from getAllowedConstructScope; -1 leaves the scope open.
  */
 public static final int CONSTRUCT_SCOPE_NOT_FIXED = -1;
 public static final int CONSTRUCT_SCOPE_GLOBAL = 1;
 public static final int CONSTRUCT_SCOPE_USER = 2;
 public static final int CONSTRUCT_SCOPE_LOOP = 3;

 /**
  * A plug-in returns one of these from getAllowedExecScope; -1 leaves the scope open.
  */
 public static final int EXEC_SCOPE_NOT_FIXED = -1;
 public static final int EXEC_SCOPE_GLOBAL = 1;
 public static final int EXEC_SCOPE_USER = 2;
 public static final int EXEC_SCOPE_LOOP = 3;
 public static final int EXEC_SCOPE_URL = 5;
 public static final int EXEC_SCOPE_ALL_URLS = 6;

 /**
  * A plug-in returns one of these from getAllowedExecOrder; -1 leaves the order open.
  */
 public static final int EXEC_ORDER_NOT_FIXED = -1;
 public static final int EXEC_ORDER_AFTER = 0;
 public static final int EXEC_ORDER_BEFORE = 1;

 public int getAllowedConstructScope();

 public int getAllowedExecScope();

 public int getAllowedExecOrder();

 public boolean allowMultipleUsage();

 /** the input parameters the user enters at the start of the test (entries may be null) */
 public LoadtestPluginFixedUserInputField[] getFixedUserInputFields();
}
