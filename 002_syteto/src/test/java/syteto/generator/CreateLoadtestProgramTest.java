/*
 * Builds a four-record session by hand (a page break, a GET, a second page break carrying an inner
 * loop action, a POST), loads it into a DisplayListCache and calls CreateLoadtestProgram's private
 * write steps by reflection, record by record. The generated Java text gathers in a StringWriter
 * and is searched for expected pieces: page break calls, request strings, response checks, form
 * content, a content test with a var, the loop's opening and closing, and the run code.
 * innerLoopStack must be set before the steps run.
 */
package syteto.generator;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import syteto.proxysniffer.HttpContentTest;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.PageBreakActionInnerLoop;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.RecordedExchange;
import syteto.webadmininterface.DisplayListCache;

/**
 * The write steps that read no licence key (class start, execute start and main read it), called
 * directly for a small session: two pages, the second in an inner loop.
 */
public class CreateLoadtestProgramTest {

	/**
	 * Shared response body of both requests; its length reappears in the generated size check.
	 */
	private static final String HTML = "<html><head><title>Shop</title></head><body>order 42 ok</body></html>";

	private static String response() {
		return "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + HTML.length() + "\r\n\r\n" + HTML;
	}

	/**
	 * Matches only name and parameter count, so the first declared method with that count is made
	 * accessible and invoked.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : CreateLoadtestProgram.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void requestPageBreakLoopAndRunCode() throws Exception {
		// The 100 reappears in the generated setPageBreak call for page 1.
		ProxyDataRecord pb1 = new ProxyDataRecord(new HttpPageBreak("first page", 100, null, 0));
		ProxyDataRecord r1 = RecordedExchange.record("GET http://127.0.0.1:8080/shop/list.html?cat=2&q=a+b&flag HTTP/1.1\r\n"
				+ "Host: 127.0.0.1:8080\r\nCookie: s=1\r\nConnection: close\r\n\r\n", response());
		r1.setHttpContentTest(new HttpContentTest(r1.getHttpResponse()));
		// The size test value 5 becomes the last argument of the generated httpResponseOk call.
		r1.getHttpContentTest().applySizeTest(5);
		ProxyDataRecord pb2 = new ProxyDataRecord(new HttpPageBreak("order \"now\"", 0, null, 0));
		String body = "a=1&b=two";
		ProxyDataRecord r2 = RecordedExchange.record("POST http://127.0.0.1:8080/shop/order HTTP/1.1\r\nHost: 127.0.0.1:8080\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body, response());
		r2.setHttpContentTest(new HttpContentTest(r2.getHttpResponse()));
		// {$orderId} refers to the var registered below, so the generated test string joins in the
		// orderId variable.
		r2.getHttpContentTest().applyStringTest("order {$orderId} ok", 1, "");
		// Loop named orders starting and ending at pb2's own id with 3 iterations, so the
		// generated for loop counts innerLoopIteration1 from 0 to 3.
		pb2.getHttpPageBreak().getPageBreakActionHandler().addPageBreakAction(new PageBreakActionInnerLoop("orders", pb2.getId(), pb2.getId(), 3, 1));

		ProxyDataRecord[] records = {pb1, r1, pb2, r2};
		DisplayListCache cache = new DisplayListCache();
		for (int i = 0; i < records.length; i++)
			cache.add(records[i], i, i);
		ProxySnifferVarSourceHandler sources = new ProxySnifferVarSourceHandler();
		ProxySnifferVarHandler vars = new ProxySnifferVarHandler();
		vars.addVar(new ProxySnifferVar(ProxySnifferVar.SCOPE_USER, "orderId"));

		CreateLoadtestProgram generator = new CreateLoadtestProgram(null, CreateLoadtestProgram.CONTENT_TEST_HEURISTIC, "Shop.prxdat");
		generator.setHttpProtocolVersion(1);
		// write() builds the loop stack before the steps; here the steps are called directly
		Field stackField = CreateLoadtestProgram.class.getDeclaredField("innerLoopStack");
		stackField.setAccessible(true);
		stackField.set(generator, new InnerLoopStack(cache));

		StringWriter code = new StringWriter();
		PrintWriter out = new PrintWriter(code);
		int page = 0;
		for (int i = 0; i < records.length; i++) {
			// Records of data type 10 (r1 and r2) go to writeHttpRequest; the others are page
			// breaks, which raise page before the loop start and the page break are written.
			if (records[i].getDataType() == 10) {
				call(generator, "writeHttpRequest", out, i, i, records[i], 0, sources, vars, CreateLoadtestProgram.CODE_STRUCTURE_MODEL_SMALL);
			} else {
				page++;
				call(generator, "writeRecordStartOfInnerLoop", cache, sources, vars, out, records[i].getId(), records[i].getHttpPageBreak(), page);
				call(generator, "writeRecordPageBreak", out, i, page, records[i].getHttpPageBreak(), 1);
			}
			// After every record the text from markRecordEndOfInnerLoop is printed in place, which
			// puts the loop's closing brace after the loop's last request.
			out.print(call(generator, "markRecordEndOfInnerLoop", records[i], page));
		}
		// Execute end and run are written last, after all records.
		call(generator, "writeExecuteEnd", sources, vars, out);
		call(generator, "writeRun", vars, out);
		out.flush();
		String java = code.toString();

		// page breaks: think time and escaped comment
		assertTrue(java, java.contains("threadStep = setPageBreak(performanceData, threadStep, \"Page #1: first page\", 100, 0);"));
		assertTrue(java, java.contains("\"Page #2: order \\\"now\\\"\", 0, 0);"));
		// request line from the file and its parameters; the recorded cookie is not sent
		assertTrue(java, java.contains("String requestFile0001 = \"/shop/list.html\" +\n\t\t\t\t\"?cat=2\" +\n\t\t\t\t\"&q=a+b\" +\n\t\t\t\t\"&flag\";"));
		assertTrue(java, java.contains("String requestHeader0001 = \"GET \" + requestFile0001 + \" HTTP/\" + httpProtocolVersion + \"\\r\\n\" + \n\t\t\t\t\"Host: 127.0.0.1:8080\\r\\n\" + "));
		assertTrue(java, !java.contains("Cookie: s=1"));
		assertTrue(java, java.contains("if (!httpResponseOk(testURL, threadStep, 200, \"TEXT/HTML\", " + HTML.length() + ", 5))"));
		// form content and a content test string with a var
		assertTrue(java, java.contains("String requestContent0003 = \n\t\t\t\t\t\"a=1\" +\n\t\t\t\t\t\"&b=two\";"));
		assertTrue(java, java.contains("\"order \" + orderId + \" ok\"))"));
		// the inner loop around page 2, closed after its last request
		assertTrue(java, java.contains("\t\tfor (int innerLoopIteration1 = 0; innerLoopIteration1 < 3; innerLoopIteration1++)\n\t\t{"));
		// The end-of-loop marker must follow the code for record 3, the POST.
		assertTrue(java, java.indexOf("}\t\t// end of inner loop: \"orders\"") > java.indexOf("Test [3]"));
		assertTrue(java, java.contains("\t\t\tthreadStep = setPassed(performanceData, threadStep, testURL);"));
		// run: a passed loop is counted
		assertTrue(java, java.contains("loopPassed = this.execute();"));
		assertTrue(java, java.contains("performanceData.addPassedLoop();"));
	}
}
