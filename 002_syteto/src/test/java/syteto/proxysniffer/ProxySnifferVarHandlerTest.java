package syteto.proxysniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The variable handler's name rules: a name must be a Java name, no keyword, and keep its scope.
 */
public class ProxySnifferVarHandlerTest {

	/**
	 * A name that breaks the rules is rejected with its own exception type, and none of the
	 * rejected adds may leave a var behind.
	 */
	@Test
	public void badNamesKeywordsAndScopeChangesAreRejected() throws Exception {
		ProxySnifferVarHandler handler = new ProxySnifferVarHandler();
		ProxySnifferVar user = handler.addVar(new ProxySnifferVar(ProxySnifferVar.SCOPE_USER, "orderId"));
		// the same name in the same scope gives the var already declared
		assertSame(user, handler.addVar(new ProxySnifferVar(ProxySnifferVar.SCOPE_USER, "orderId")));

		try {
			// The leading digit alone already makes this no Java name.
			handler.addVar(new ProxySnifferVar(ProxySnifferVar.SCOPE_USER, "1st-item"));
			fail("syntax error accepted");
		} catch (ProxySnifferVarHandlerInvNameException expected) {
		}
		try {
			handler.addVar(new ProxySnifferVar(ProxySnifferVar.SCOPE_USER, "class"));
			fail("keyword accepted");
		} catch (ProxySnifferVarHandlerKeywordException expected) {
		}
		// A known name in another scope throws instead of returning the declared var, so the var
		// never changes scope.
		try {
			handler.addVar(new ProxySnifferVar(ProxySnifferVar.SCOPE_GLOBAL, "orderId"));
			fail("duplicate name in another scope accepted");
		} catch (ProxySnifferVarHandlerDupScopeException expected) {
		}
		// Only the first orderId was stored, and it kept the user scope it was declared in.
		assertEquals(1, handler.getVarCount());
		assertEquals(ProxySnifferVar.SCOPE_USER, handler.getVar("orderId").getScope());
	}
}
