/*
 * Checks that the window thread loads a listener class by name, builds it from the listener
 * handler and the command line, and registers it for request and response events. The test class's
 * own RecorderWindow records what it was given. It keeps the last instance in a static field
 * because the thread, not the test, constructs it. Joining the thread before reading that field
 * makes sure construction has finished.
 */
package syteto.proxysniffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

/**
 * -window: the named recorder window is loaded, gets the proxy and the command line, and from then
 * on hears of the requests and responses the listener handler passes on.
 */
public class ProxySnifferWindowThreadTest {

	/**
	 * Must be public with a public constructor taking the process interface and the argument
	 * array, because it is created by name.
	 */
	public static class RecorderWindow implements ProxySnifferRequestListener, ProxySnifferResponseListener {
		/**
		 * Written by the window thread and read by the test only after join.
		 */
		static RecorderWindow last;
		ProxySnifferProcessInterface process;
		String[] args;
		/**
		 * Each callback adds one text entry, so the toString of the vector shows both the order
		 * and the request id.
		 */
		Vector events = new Vector();

		public RecorderWindow(ProxySnifferProcessInterface process, String[] args) {
			this.process = process;
			this.args = args;
			last = this;
		}

		public void requestStarted(HttpRequestInterface request, int requestId) {
			events.addElement("request " + requestId);
		}

		public void responseCompleted(HttpResponseInterface response, int requestId) {
			events.addElement("response " + requestId);
		}
	}

	@Test
	public void windowIsLoadedByNameAndRegisteredAsListener() throws Exception {
		ProxySnifferListenerHandler handler = new ProxySnifferListenerHandler();
		String[] args = { "-window", RecorderWindow.class.getName() };
		ProxySnifferWindowThread windowThread = new ProxySnifferWindowThread(RecorderWindow.class.getName(), handler, args);
		windowThread.start();
		windowThread.join();

		RecorderWindow window = RecorderWindow.last;
		assertSame(handler, window.process);
		assertArrayEquals(args, window.args);
		// Events are passed through the handler, not sent to the window directly, so the final
		// assertion proves the window was registered as both kinds of listener.
		handler.callRequestListeners(new HttpRequest(), 7);
		handler.callResponseListeners(new HttpResponse(), 7);
		assertEquals("[request 7, response 7]", window.events.toString());
	}
}
