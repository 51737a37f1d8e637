/*
 * Lets loading code get ContentLoaders from a pluggable source. Each overload takes one form of
 * source: URL, string spec, base plus spec, open connection, or URL with stream, always with a
 * content type.
 */
package ice.storm;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Creates the ContentLoaders of a StormBase; each method matches a ContentLoader constructor.
 */
public interface ContentLoaderFactory {

    public ContentLoader createContentLoader(URL url, String contentType);

    public ContentLoader createContentLoader(String spec, String contentType);

    public ContentLoader createContentLoader(URL baseURL, String spec, String contentType);

    public ContentLoader createContentLoader(URLConnection connection, String contentType);

    public ContentLoader createContentLoader(URL url, InputStream istream, String contentType);
}
