package ice.pilots.html4;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Applies an XSLT style sheet to a DOM tree; set up through a
 * {@link TransformerFactory} given to DOM.setTransformFactory.
 */
public interface Transformer {

    /**
     * Transforms <code>in</code> with the style sheet <code>xsl</code> and
     * appends the result to <code>out</code>.
     */
    boolean transform(Node in, Node xsl, Node out) throws IOException;

    /**
     * Transforms <code>in</code> with the style sheet <code>xsl</code> and
     * writes the result as text.
     */
    boolean transform(Node in, Node xsl, Writer out) throws IOException;
}
