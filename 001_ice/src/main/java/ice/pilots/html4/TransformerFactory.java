package ice.pilots.html4;

/**
 * Makes the {@link Transformer}s a storm's documents use for XSLT.
 */
public abstract class TransformerFactory {

    /**
     * Returns a Transformer that the storm's documents run XSLT with.
     */
    public abstract Transformer createTransformer();
}
