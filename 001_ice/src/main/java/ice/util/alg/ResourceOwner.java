package ice.util.alg;

/** An object holding resources that must be released when its owner goes away. */
public interface ResourceOwner
{
    void disposeResources();
}
