package ice.scripters.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * The Rhino context the scripter's scripts run in. {@link #prepareForExec} gives it the
 * scripter's wrap factory and error reporter, and an instruction observer that stops a running
 * script with {@link TheScripter.Interruptor} once the scripter is suspended.
 */
public class CustomContext extends Context
{
  /**
   * Rhino calls observeInstructionCount once about this many instructions have run, so a suspended
   * script stops within about that many more.
   */
  private static final int OBSERVER_THRESHOLD = 10000;

  private final TheScripter scripter;

  public CustomContext(TheScripter scripter_)
  //-----------------------------------------
  {
    super(ContextFactory.getGlobal());
    scripter = scripter_;
  }

  void prepareForExec()
  //-------------------
  {
    setWrapFactory(scripter.wrapFactory);
    setErrorReporter(scripter);
    setInstructionObserverThreshold(OBSERVER_THRESHOLD);
  }

  protected void observeInstructionCount(int instructionCount)
  //----------------------------------------------------------
  {
    // The Interruptor unwinds the running script. It is thrown only while suspended is set.
    if (scripter.suspended)
      throw new TheScripter.Interruptor();
  }
}
