/*
 * Runs Runnables on the AWT event thread by wrapping each in a ProxyEvent aimed at a hidden
 * ProxyComponent, whose processEvent runs the code. When the system event queue is available,
 * events go through EventQueue.postEvent. Otherwise they are appended to a local linked list, and
 * visibility is toggled so that an event reaches the component and the whole list is drained. The
 * component's constructor posts itself, so awtThread records the thread that dispatches its
 * events, which isDispatchThread checks.
 */
package ice.util.awt.jdk11;

import ice.debug.Debug;
import ice.util.awt.AwtQueueKit;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;

public final class AwtQueueKit_jdk11 extends AwtQueueKit
{
	private ProxyComponent ProxyComponent = new ProxyComponent ();

	public AwtQueueKit_jdk11 ()
	  {
	  }

	public void invokeAndWait (Runnable code)
		throws InterruptedException, InvocationTargetException
	{
		// Waiting on the event thread would block the very thread that must run the code, so this
		// is refused.
		if (isDispatchThread ()) {
			throw new Error (
				"Cannot call invokeAndWait from the event dispatcher thread");
		}

		class AWTInvocationLock {
			AWTInvocationLock ()
			  {}
		}
		AWTInvocationLock _lock = new AWTInvocationLock ();

		// The event keeps any Exception thrown by the code; it is checked once the notifier
		// below has run.
		if (AwtQueueKit.trace_awt_queue) {
			AwtQueueKit.trace_add_to_stack_trace (code, 0);
		}
		ProxyEvent evt = new ProxyEvent (ProxyComponent, code, true);
		ProxyComponent.post (evt);


		synchronized (_lock)
		{
			// The notifier is posted after evt, so it runs once evt's code has finished; holding
			// _lock while posting ensures its notifyAll cannot happen before wait releases the
			// lock.
			ProxyComponent.invokeLater (new Runnable ()
			{
				private final Object lock = _lock;
				public void run ()
				{
					synchronized (lock) {
						lock.notifyAll ();
					}
				}
			});
			_lock.wait ();
		}
		if (evt.exception != null) {
			throw new InvocationTargetException (evt.exception);
		}
	}

	public void invokeLater (Runnable code)
	{
		ProxyComponent.invokeLater (code);
	}

  public boolean isDispatchThread ()
  {
		Thread current = Thread.currentThread ();

    if (current.getClass ().getName ().equals ("java.awt.EventDispatchThread")) {
      return (true);
    } else {
			return (current == ProxyComponent.awtThread);
		}
	}

	private static final class ProxyEvent extends AWTEvent {
		Runnable code;
		boolean catchExceptions;
		Exception exception;
		ProxyEvent next;

		ProxyEvent (ProxyComponent ProxyComponent, Runnable code) {
			this (ProxyComponent, code, false);
		}

		ProxyEvent (ProxyComponent ProxyComponent, Runnable code,
                boolean catchExceptions) {
			// Using an ID above RESERVED_ID_MAX keeps these events outside the range AWT reserves
			// for its own event types.
			super (ProxyComponent, AWTEvent.RESERVED_ID_MAX+1);
			this.code = code;
			this.catchExceptions = catchExceptions;
		}
	}

	private static final  class ProxyComponent extends Component
		implements Runnable {

		private EventQueue queue;
		private ProxyEvent lastEvent;
		private ProxyEvent firstEvent;
		Thread awtThread;

		ProxyComponent ()
		{
			// Enabling every event mask makes processEvent receive all events for this component,
			// which the fallback drain relies on.
			enableEvents (~0);
			try {
				queue = Toolkit.getDefaultToolkit ().getSystemEventQueue ();
			}
			catch (RuntimeException ex)
			{
				if (Debug.ex) {
					Debug.ex (ex);
				}
			}
			// Posted first, so the first event this component handles records awtThread.
			invokeLater (this);
		}

		public void run ()
			{ awtThread = Thread.currentThread (); }


		// Without access to the system queue, pending events are kept in a
		// local list and drained when the component receives any event.
		protected void processEvent (AWTEvent evt)
		{
			// The incoming event itself is ignored here; the list is detached under the lock and
			// run outside it, so posts made by running code start a new list.
			if (queue == null)
			{
				ProxyEvent evtAnother, evt0;
				synchronized (this) {
					evt0 = firstEvent;
					lastEvent = firstEvent = null;
				}
				while (evt0 != null) {
					evtAnother = evt0.next;
					dispatch (evt0);
					evt0 = evtAnother;
				}
			}
			else if (evt instanceof ProxyEvent) {
				dispatch ((ProxyEvent) evt);
			}
		}

		private static void dispatch (ProxyEvent evt) {
			if (AwtQueueKit.trace_awt_queue) {
				AwtQueueKit.trace_print_java_stack (evt.code);
			}

			try {
				evt.code.run ();
			}
			catch (Exception ex)
			{
				// Only events created with catchExceptions keep the exception for the waiting
				// caller; others are reported through Debug.ex and dropped.
				if (evt.catchExceptions) {
					evt.exception = ex;
				} else {
					Debug.ex (ex);
				}
			}
		}

		void invokeLater (Runnable code) {
			if (AwtQueueKit.trace_awt_queue) {
				AwtQueueKit.trace_add_to_stack_trace (code, 0);
			}
			post (new ProxyEvent (this, code));
		}

		void invokeLater (Runnable code, boolean catchExceptions)
			throws InvocationTargetException {

			if (AwtQueueKit.trace_awt_queue) {
				AwtQueueKit.trace_add_to_stack_trace (code, 0);
			}

			ProxyEvent evt = new ProxyEvent (this, code, catchExceptions);
			post (evt);

			if (evt.exception != null) {
				throw new InvocationTargetException (evt.exception);
			}
		}

		private void post (ProxyEvent evt)
		{
			if (queue != null) {
				queue.postEvent (evt);
			} else {
				synchronized (this)
				{
					if (lastEvent == null) {
						lastEvent = evt;
						firstEvent = evt;
					} else {
						lastEvent.next = evt;
						lastEvent = evt;
					}
				}
				setVisible (true);
				setVisible (false);
			}
		}
	}
}
