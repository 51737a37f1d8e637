/*
 * Picks a concrete AWT event-queue adapter at runtime and holds optional tracing of where each
 * Runnable was posted. newInstance tries a class named by a system property, then the jdk12
 * adapter, then the jdk11 one, and returns null if none could be created. With tracing on, posters
 * record a stack trace through trace_add_to_stack_trace, and the dispatching side prints and drops
 * it through trace_print_java_stack just before the code runs.
 */
package ice.util.awt;

import ice.debug.Debug;
import ice.util.Defs;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

public abstract class AwtQueueKit {

  public static final boolean trace_awt_queue = Debug.trace &&
    Defs.sysPropertyBoolean("ice.util.awt.trace_awt_queue");


  /**
   * Maps each posted Runnable to its captured stack-trace text; it exists only when tracing is on,
   * so every use is guarded by trace_awt_queue.
   */
  protected static final Hashtable trace_java_stack =
    trace_awt_queue ? new Hashtable() : null;


  public static AwtQueueKit newInstance() {


    String class_name = null;
    AwtQueueKit kit = null;


    if ((class_name = Defs.sysProperty("ice.util.awt.AwtQueueKit")) != null) {
      kit = (AwtQueueKit) Defs.newClassInstance(class_name);
    }

    if (kit == null) {
      class_name = "ice.util.awt.jdk12.AwtQueueKit_jdk12";
      kit = (AwtQueueKit) Defs.newClassInstance(class_name);
      if (kit == null) {
        class_name = "ice.util.awt.jdk11.AwtQueueKit_jdk11";
        kit = (AwtQueueKit) Defs.newClassInstance(class_name);
      }
    }

    if (Debug.trace) {
      Debug.trace(kit != null ? class_name : "FAILED!");
    }

    return kit;
  }


  public static void trace_add_to_stack_trace(Runnable code, long delay) {

    if (trace_awt_queue) {
      synchronized (trace_java_stack) {
        // A Runnable posted again before its trace is printed keeps the first recorded trace.
        if (trace_java_stack.get(code) == null) {
          Throwable th = new Throwable(
            "AWT thread post stack trace for " + code + ", delay=" + delay);

          th.fillInStackTrace();
          String s = ">>>>>>> " + Debug.getStackPrintoutAsString(th);
          trace_java_stack.put(code, s);
        }
      }
    }
  }


  public static void trace_print_java_stack(Runnable code) {

    if (trace_awt_queue) {
      String s = null;
      synchronized (trace_java_stack) {
        s = (String) trace_java_stack.get(code);
        if (s != null) {
          trace_java_stack.remove(code);
        }
      }
      if (s != null) {
        Debug.traceAsIs(s);
      }
    }
  }


  public abstract boolean isDispatchThread();


  public abstract void invokeAndWait(Runnable code) throws
    InterruptedException, InvocationTargetException;


  public abstract void invokeLater(Runnable code);


}
