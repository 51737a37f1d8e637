/*
 * Adapts AwtQueueKit to the standard EventQueue static methods. When tracing is on, each Runnable
 * is wrapped so its recorded posting stack trace is printed just before it runs on the event
 * thread.
 */
package ice.util.awt.jdk12;

import ice.util.awt.AwtQueueKit;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

public final class AwtQueueKit_jdk12 extends AwtQueueKit {

  public AwtQueueKit_jdk12() {
    // Calling this method during construction makes creation fail on a runtime that lacks it.
    EventQueue.isDispatchThread();
  }

  public void invokeAndWait (final Runnable code)
  throws InterruptedException, InvocationTargetException {
    if (AwtQueueKit.trace_awt_queue) {
      EventQueue.invokeAndWait(new Runnable() {
        private final Runnable target = code;
        public void run() {
          AwtQueueKit.trace_print_java_stack(target);
          target.run();
        }
      });
    }  else {
      EventQueue.invokeAndWait(code);
    }
  }

  public void invokeLater (Runnable real_code) {
    if (AwtQueueKit.trace_awt_queue) {
      final Runnable target = real_code;
      real_code = new Runnable() {
        public void run() {
          AwtQueueKit.trace_print_java_stack(target);
          target.run();
        }
      };
    }
    EventQueue.invokeLater(real_code);
  }

  public boolean isDispatchThread() {
    return EventQueue.isDispatchThread();
  }

}
