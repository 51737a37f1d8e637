package syteto.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import syteto.proxysniffer.ProxySnifferVar;

/**
 * The texts the generator puts between quotes in the generated program.
 */
public class JavaTextTest {

	@Test
	public void stringAndCharConstantsAreEscaped() {
		assertEquals("say \\\"hi\\\"\\t c:\\\\dir", StringToJava.convert("say \"hi\"\t c:\\dir"));
		assertEquals("\\u00e9\\r\\n\\\"", StringToJava.convertFull("\u00e9\r\n\""));
		assertEquals("\\u00e9\\r\\n", StringToJava.convertFull(new byte[] {(byte) 0xe9, '\r', '\n'}));

		assertEquals(",", CharToJava.convert(','));
		assertEquals("\\'", CharToJava.convert('\''));
		assertEquals("\\\\", CharToJava.convert('\\'));
		assertEquals("\\u00a0", CharToJava.convert('\u00a0'));
		// the comment after the constant stays in the same column
		assertEquals(" ", CharToJava.getFillingSpaces(',', 2));
		assertEquals("", CharToJava.getFillingSpaces('\'', 2));
		assertEquals("", CharToJava.getFillingSpaces('\u00a0', 2));
	}

	@Test
	public void lineBreaksControlCharactersAndWideCharactersAreEscaped() {
		assertEquals("a\\r\\nb\\u0001", StringToJava.convert("a\r\nb\u0001"));
		assertEquals("\\u20ac", StringToJava.convertFull("\u20ac"));
	}

	@Test
	public void varPatternsOfKnownVarsBecomeVarReferences() {
		ProxySnifferVar[] vars = { new ProxySnifferVar(ProxySnifferVar.SCOPE_USER, "user") };
		String text = "Hello {$user}, {$other} {$user}!";

		ReplaceVarPattern first = new ReplaceVarPattern(text, vars);
		assertTrue(first.varReplaced());
		assertEquals("Hello \" + user + \", {$other} {$user}!", first.getResult());

		String result = text;
		int calls = 0;
		boolean retry = true;
		while (retry) {
			ReplaceVarPattern pattern = new ReplaceVarPattern(result, vars);
			result = pattern.getResult();
			retry = pattern.varReplaced();
			calls++;
		}
		assertEquals("Hello \" + user + \", {$other} \" + user + \"!", result);
		assertEquals(3, calls);

		ReplaceVarPattern none = new ReplaceVarPattern("{$other} {$user", vars);
		assertFalse(none.varReplaced());
		assertEquals("{$other} {$user", none.getResult());
	}
}
