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
		context.setSpecialCompileMessage("load test plug-in");
		String s = context.getObjectString();
		// the string is put into a URL unencoded and read back URL-decoded
		assertEquals(s, URLDecoder.decode(s, "UTF-8"));

		DirectoryNavigatorStoreContext read = new DirectoryNavigatorStoreContext();
		read.setObjectString(s);
		assertEquals(1, read.getContextType());
		assertEquals("Test ä.java", read.getProposedFilename());
		assertEquals("/syteto/webadmininterface/DownloadLoadtestWeblet?a=1&b=%20+", read.getHyperlink());
		assertFalse(read.createLoadtestPluginClasses());
		assertTrue(read.loadProxyDataDump());
		assertEquals(2, read.getLoadProxyDataDumpTarget());
		assertEquals("load test plug-in", read.getSpecialCompileMessage());

		context = new DirectoryNavigatorStoreContext("a.java", "/x");
		context.setCreateLoadtestPluginClasses();
		read.setObjectString(context.getObjectString());
		assertTrue(read.createLoadtestPluginClasses());
		assertFalse(read.loadProxyDataDump());
		assertNull(read.getSpecialCompileMessage());
	}
}
