package ice.storm;

import java.net.URL;

/**
 * Creates the class loaders for pilots and applets loaded from code base URLs.
 */
public interface URLClassLoaderFactory {

    /**
     * Returns a class loader that searches the URLs of urlPath.
     */
    public ClassLoader createURLClassLoader(URL[] urlPath);
}
