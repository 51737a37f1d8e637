/*
 * Runs an XSLT stylesheet, given as a DOM node, over a source node through the JAXP
 * TransformerFactory, writing either into a target node or into a new document that is then
 * serialized as XML to a Writer. Each transform and serialization runs as a BoxedCode inside
 * SecurityKit.doPrivileged; checked exceptions are carried out of run() in a ProxyException and
 * rethrown by the caller, as an ICEException for transforms and as the original IOException for
 * serialization.
 */
package ice.xslt;

import ice.debug.Debug;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;
import ice.pilots.html4.Transformer;
import ice.util.ICEException;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.xalan.serialize.Serializer;
import org.apache.xalan.serialize.SerializerFactory;
import org.apache.xalan.templates.OutputProperties;
import org.w3c.dom.Node;

public class XalanTransformer implements Transformer {
    /**
     * Protected, so instances come only from this package or subclasses.
     */
    protected XalanTransformer() {
    }

    public boolean transform(Node inNode, Node xsltNode, Node result)
	    throws IOException {
        // Always reports true; a failed transform surfaces as the ICEException thrown by
        // doTransformPrivileged instead.
        doTransformPrivileged(inNode, xsltNode, result);
        return true;
    }
    public boolean transform(Node inNode, Node xsltNode, Writer writer)
	    throws IOException {
        // inNode must be a DNode, or the cast throws ClassCastException; its owner document
        // supplies the DOM and pilot for the scratch result.
        DDocument doc = ((DNode) inNode).getOwnerDDocument();
        DDocument result = doc.getDom().createDDocument(doc.getPilot(), false);
        
        doTransformPrivileged(inNode, xsltNode, result);
        // The result document serves only as a buffer that is serialized to the writer; it is not
        // returned.
        asDOMSerializer(result, writer);
        return true;
    }
    
    
    
    private void doTransformPrivileged(final Node src, final Node xslt, final Node dst) throws IOException {
        BoxedCode r = new BoxedCode() {
            public Object run() {
                try {
                    doTransformImpl(src, xslt, dst);
                    return null;
                }
                catch (TransformerException e) {
                    if (Debug.ex) Debug.ex(e);
                    throw new ProxyException(e);
                }
            }
        };
        
        try {
            SecurityKit.doPrivileged(r);
        }
        catch (ProxyException e) {
            // The TransformerException itself is not passed on; only the fixed codes reach the
            // caller.
            throw new ICEException(1, 4, 17);
        }
    }
    
    void doTransformImpl(Node srcNode, Node xsltNode, Node outNode)
         throws TransformerException  {
        // A new factory and compiled stylesheet are built on every call; nothing is cached between
        // transforms.
        TransformerFactory factory=TransformerFactory.newInstance();
        javax.xml.transform.Transformer xalanTransformer = factory.newTransformer(new DOMSource(xsltNode));
        xalanTransformer.transform(new DOMSource(srcNode), new DOMResult(outNode));
    }

    private void asDOMSerializer(final Node doc, final Writer writer)
	    throws IOException {
        BoxedCode r = new BoxedCode() {
            public Object run() {
                try {
                    doSerializeImpl(doc, writer);
                    return null;
                }
                catch (IOException e) {
                    if (Debug.ex) Debug.ex(e);
                    throw new ProxyException(e);
                }
            }
        };
        
        try {
            SecurityKit.doPrivileged(r);
        }
        catch (ProxyException e) {
            // Unwraps the IOException stored by the run method above so callers see the original
            // failure.
            throw (IOException) e.getTarget();
        }
    }
    
    void doSerializeImpl(Node doc, Writer writer)
	    throws IOException {
        Serializer serializer = SerializerFactory
          .getSerializer(OutputProperties.getDefaultMethodProperties("xml"));
        serializer.setWriter(writer);
        serializer.asDOMSerializer().serialize(doc);
    }
}
