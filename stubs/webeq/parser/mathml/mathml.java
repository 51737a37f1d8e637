/*
 * Stand-in for the MathML parser of the WebEQ equation library (commercial, not on Maven Central);
 * ice.pilots.mathml.ThePilot loads it by name. It keeps the text content of the MathML: the tags
 * are dropped, the five XML entities are decoded and white space is collapsed.
 */
package webeq.parser.mathml;

import webeq.app.Equation;
import webeq.parser.Parser;
import webeq.util.ErrorHandler;

public class mathml extends Parser {

    public void parse(String source, String systemId, Equation root, ErrorHandler errors) {
        String text = source.replaceAll("(?s)<!--.*?-->", " ").replaceAll("(?s)<[^>]*>", " ");
        text = text.replaceAll("\\s+", " ").trim();
        text = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
        root.setText(text);
    }
}
