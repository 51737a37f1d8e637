package syteto.generator;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class TextLineTokenAssignerTest {

	/**
	 * Lines end at \r\n or \n, so "x\n\r\n" gives an empty third line; the last line has no line
	 * end.
	 */
	private static final String CONTENT = "a=1\r\nsession: 42 ;x\n\r\nlast";

	private static String show(Vector[] lines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			for (int j = 0; j < lines[i].size(); j++) {
				TextLineTokenAssignerFragment f = (TextLineTokenAssignerFragment) lines[i].elementAt(j);
				// Fragments of type 1 print as [text]; all others print as <var name>.
				sb.append(f.getFragmentType() == 1 ? "[" + f.getFragmentValue() + "]" : "<" + f.getFragmentValue() + ">");
			}
			sb.append('|');
		}
		return sb.toString();
	}

	@Test
	public void tokensBecomeVarFragments() {
		TextLineTokenAssigner assigner = new TextLineTokenAssigner(CONTENT);
		assertEquals("[a=1]|[session: 42 ;x]|[]|[last]|", show(assigner.getLineFragments()));

		// token after the pattern in the same line, adjacent delimiters count as one
		assigner.applyAssignerItem(new TextLineTokenAssignerItem(2, "session:", 0, " ;", 2, "x2", null), false);
		assigner.applyAssignerItem(new TextLineTokenAssignerItem(2, "session:", 0, " ;", 1, "sid", null), false);
		// whole line three lines below the one that starts with the pattern
		assigner.applyAssignerItem(new TextLineTokenAssignerItem(1, "a=", 3, " ", 1, "v", null), false);
		assertEquals("[a=1]|[session: ]<sid>[ ;]<x2>|[]|<v>|", show(assigner.getLineFragments()));

		// not found: pattern, line or token; a token already replaced stays as it is
		assigner.applyAssignerItem(new TextLineTokenAssignerItem(3, "nothing", 0, " ", 1, "n1", null), false);
		assigner.applyAssignerItem(new TextLineTokenAssignerItem(1, "last", 1, " ", 1, "n2", null), false);
		// "a=1" contains no space, so it has no token 2.
		assigner.applyAssignerItem(new TextLineTokenAssignerItem(1, "a=", 0, " ", 2, "n3", null), false);
		// Token 2 after "session" is already the var x2, so it is left unchanged.
		assigner.applyAssignerItem(new TextLineTokenAssignerItem(1, "session", 0, " ;", 2, "n4", null), false);
		assertEquals("[a=1]|[session: ]<sid>[ ;]<x2>|[]|<v>|", show(assigner.getLineFragments()));
	}
}
