/*
 * Builds ContentLoader instances by passing each createContentLoader call straight to the
 * ContentLoader constructor with the same arguments, one method per constructor form, so callers
 * of a ContentLoaderFactory get plain loaders; no state is kept between calls.
 */
package ice.storm;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class DefaultContentLoaderFactory implements ContentLoaderFactory {
	public ContentLoader createContentLoader(URL url, String contentType) {
		return new ContentLoader(url, contentType);
	}
	public ContentLoader createContentLoader(
			String spec,
			String contentType) {
		return new ContentLoader(spec, contentType);
	}
	public ContentLoader createContentLoader(
			URL baseURL,
			String spec,
			String contentType) {
		return new ContentLoader(baseURL, spec, contentType);
	}
	public ContentLoader createContentLoader(
			URLConnection connection,
			String contentType) {
		return new ContentLoader(connection, contentType);
	}
	public ContentLoader createContentLoader(
			URL url,
			InputStream istream,
			String contentType) {
		return new ContentLoader(url, istream, contentType);
	}
}
