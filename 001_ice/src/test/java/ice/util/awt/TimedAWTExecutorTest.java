/*
 * Checks that TimedAWTExecutor runs each task on the AWT event thread after that task's own delay,
 * so tasks handed in one order finish ordered by delay.
 */
package ice.util.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimedAWTExecutorTest {

	@Test
	public void delayedTasksRunOnTheEventThreadInDeliveryOrder() throws InterruptedException {
		final List<String> ran = new ArrayList<String>();
		final CountDownLatch done = new CountDownLatch(3);
		TimedAWTExecutor executor = new TimedAWTExecutor();
		try {
			String[] names = { "late", "early", "middle" };
			// Queued as 300, 60 and 180 ms, so by delay they run early, middle, late, with 120 ms
			// between neighbours.
			long[] delays = { 300, 60, 180 };
			for (int i = 0; i != names.length; ++i) {
				final String name = names[i];
				executor.invokeLater(new Runnable() {
					public void run() {
						synchronized (ran) {
							// A task on the wrong thread gets a prefixed name, so the list
							// comparison below fails.
							ran.add(EventQueue.isDispatchThread() ? name : "off-thread " + name);
						}
						done.countDown();
					}
				}, delays[i]);
			}
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertEquals("[early, middle, late]", ran.toString());
		} finally {
			// Runs even when an assertion fails, so the executor is always shut down.
			executor.shutdown();
		}
	}
}
