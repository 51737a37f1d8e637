/*
 * Round-trips a DirectoryNavigatorStoreContext through its object string.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import java.net.URLDecoder;

import org.junit.Test;

public class DirectoryNavigatorStoreContextTest
{
	@Test
	public void objectStringRoundTripThroughCgi() throws Exception
	{
		DirectoryNavigatorStoreContext context = new DirectoryNavigatorStoreContext("Test ä.java", "/syteto/webadmininterface/DownloadLoadtestWeblet?a=1&b=%20+");
		context.setLoadProxyDataDump(2);
		// the string is put into a URL unencoded and read back URL-decoded
		DirectoryNavigatorStoreContext read = new DirectoryNavigatorStoreContext();
		// The hyperlink holds "%20+", which a plain URL decode would turn into two spaces, and the
		// filename holds ä; the assertions below show both come back unchanged.
		read.setObjectString(URLDecoder.decode(context.getObjectString(), "UTF-8"));
		assertEquals("Test ä.java", read.getProposedFilename());
		assertEquals("/syteto/webadmininterface/DownloadLoadtestWeblet?a=1&b=%20+", read.getHyperlink());
		assertEquals(2, read.getLoadProxyDataDumpTarget());
	}
}
