/*
 * Delays Runnables by a number of milliseconds before handing them to the AWT event queue.
 * Zero-delay calls go straight to the kit; others go into a doubly linked list kept sorted by
 * delivery time. A daemon thread started in the constructor waits on the shared lock, takes each
 * element when it is due and passes it to kit.invokeLater. shutdown sets thread to null and clears
 * the list, which ends the scheduler loop and makes later posts return without doing anything.
 */
package ice.util.awt;

import ice.debug.Debug;

import java.lang.reflect.InvocationTargetException;

public class TimedAWTExecutor
{
	private final AwtQueueKit  kit  = AwtQueueKit.newInstance();

	private       QueueElem    head = null;
	private       QueueElem    tail = null;
	private volatile Thread    thread;

	private final Object       lock = new Object ();

	private long currentTimeMillis = 0;
	/**
	 * Accumulates how far the system clock has stepped back, so currentTime keeps rising; example:
	 * last read 1000, now 900, offset becomes 100 and the result stays 1000.
	 */
	private long deliveryTime      = 0;

	public TimedAWTExecutor ()
	  {
		thread = new Thread ("Timer queue for AWT thread")
		{
			public void run ()
			  { runScheduler (); }
		};
		thread.setDaemon (true);
		thread.start ();
	  }

	public boolean isEventThread ()
	  {
		return kit.isDispatchThread ();
	  }

	// Monotonic time: compensates for the system clock going backwards.
	private long currentTime ()
	{

		long t = System.currentTimeMillis ();
		if (t < currentTimeMillis) {
			if (Debug.trace) {
				Debug.trace ("TIME BUG, diff=" + (t-currentTimeMillis));
			}
			long diff = currentTimeMillis-t;
			deliveryTime += diff;
		}
		currentTimeMillis = t;
		return deliveryTime+currentTimeMillis;
	}

	public void shutdown ()
	{
		synchronized (lock)
		{
			if (thread != null)
			{

				thread = null;
				QueueElem current = head, tmp;
				head = null; tail = null;

				while (current != null)
				{
					tmp = current.next;
					current.prev = null; current.next = null;
					current = tmp;
				}

				// Wakes the scheduler blocked in takeNext so it sees thread == null and returns
				// null.
				lock.notify ();
			}
		}
	}

	public void invokeAndWait (Runnable code, long delay)
		throws InterruptedException, InvocationTargetException
	{
		if (AwtQueueKit.trace_awt_queue) {
			AwtQueueKit.trace_add_to_stack_trace (code, delay);
		}
		if (thread == null)
			return;

		if (delay == 0)
		{
			kit.invokeAndWait (code);
		}
		else
		{
			QueueElem elem = new QueueElem (); elem.code = code;
			synchronized (lock)
			{
				// Read under the lock because currentTime updates the clock fields that takeNext
				// also uses.
				elem.deliveryTime = currentTime ()+delay;
				enqueue (elem);
				lock.notify ();
			}
		}
	}

	public void invokeLater (Runnable code, long delay)
	{
		if (AwtQueueKit.trace_awt_queue) {
			AwtQueueKit.trace_add_to_stack_trace (code, delay);
		}
		if (thread == null)
		  return;

		if (delay == 0) {
			kit.invokeLater (code);
		}
		else
		{
			QueueElem elem = new QueueElem (); elem.code = code;
			synchronized (lock)
			{
				elem.deliveryTime = currentTime ()+delay;
				enqueue (elem);
				lock.notify ();
			}
		}
	}

	private QueueElem takeNext ()
	{
		synchronized (lock)
		{
			while (thread != null)
			{
				QueueElem elem = peek ();
				if (elem != null)
				{
					long t  = currentTime ();
					long ms = elem.deliveryTime-t;

					// After a timed wait the loop re-reads the head, since an earlier element may
					// have been enqueued or shutdown may have run meanwhile.
					if (ms > 0) {
						try {
							lock.wait (ms);
						} catch (InterruptedException e) {
						}
						continue;
					}
					return (poll ());
				}
				if (thread == null)
					break;

				try {
					lock.wait ();
				} catch (InterruptedException e) {
				}
			}
			return (null);
		}
	}

	void runScheduler ()
	{
		while (thread != null)
		{
			QueueElem elem = takeNext ();
			if (elem != null) {
				kit.invokeLater (elem.code);
			}
			else
				break;
		}
	}

	// Inserts the element keeping the queue sorted by delivery time.
	private void enqueue (QueueElem elem)
	{
		// Scans back from the tail and inserts after the last element whose time is not later, so
		// equal times keep posting order; example: times 10, 20, 30 and new 20 stops at 20 and
		// goes before 30.
		QueueElem p = tail;
		if (p == null) {
			tail = elem;
			head = elem;
		} else {
			long delivery = elem.deliveryTime;
			if (p.deliveryTime > delivery) {
				for (p = p.prev; p != null; ) {
					if (p.deliveryTime <= delivery)
						break;
					else
						p = p.prev;
				}
				if (p != null) {
					elem.next = p.next;
					elem.prev = p;
					p.next.prev = elem;
					p.next      = elem;
				} else {
					elem.next = head;
					head.prev = elem;
					head      = elem;
				}
			}
			else {
				elem.prev = p;
				p.next = elem;
				tail   = elem;
			}
		}
	}

	private QueueElem peek ()
	{
		return (head);
	}

	private QueueElem poll ()
	{
		QueueElem elem = head;
		if (elem != null)
		{
			head = elem.next;
			if (head == null)
				tail = null;
			else
				head.prev = null;
			elem.prev = null; elem.next = null;
		}
		return (elem);
	}
}
