/*
 * Checks a class loader that defines classes from .class files or raw bytes and reports whether
 * they implement LoadtestPluginInterface, with the plug-in's metadata. classFile copies a nested
 * class's compiled bytes from the test classpath into a temporary folder. The tests load that
 * copy, compare the reported metadata with the values SamplePlugin returns, compare binary data
 * between loaders, and feed the loader a class without the interface and an empty file.
 */
package syteto.prxutils;

import static org.junit.Assert.*;

import syteto.utils.LoadtestPluginFixedUserInputField;
import syteto.utils.LoadtestPluginInterface;
import syteto.utils.LogVector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenericPluginClassLoaderTest
{
	/**
	 * Gives each test its own temporary directory, which is removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** a load test plug-in as the plug-in generator writes them */
	public static class SamplePlugin implements LoadtestPluginInterface
	{
		/**
		 * These return values are what the loader is expected to report: type 1, name "Sample",
		 * exec scope loop.
		 */
		public int getPluginType() { return 1; }
		public String getPluginName() { return "Sample"; }
		public String getPluginDescription() { return "sample plug-in"; }
		public String[] getInputParameterLabels() { return new String[] { "in" }; }
		public int allowOptionalInputParameter() { return -1; }
		public String[] getOutputParameterLabels() { return new String[0]; }
		public int allowOptionalOutputParameter() { return -1; }
		public LogVector getLogVector() { return null; }
		public void construct(Object context) { }
		public void setInputParameter(int parameterNumber, Object parameterValue) { }
		public void execute(Object context) { }
		public Object getOutputParameter(int parameterNumber) { return null; }
		public void deconstruct(Object context) { }
		public int getAllowedConstructScope() { return LoadtestPluginInterface.CONSTRUCT_SCOPE_USER; }
		public int getAllowedExecScope() { return LoadtestPluginInterface.EXEC_SCOPE_LOOP; }
		public int getAllowedExecOrder() { return LoadtestPluginInterface.EXEC_ORDER_AFTER; }
		public boolean allowMultipleUsage() { return true; }
		public LoadtestPluginFixedUserInputField[] getFixedUserInputFields() { return null; }
	}

	/**
	 * Has no plug-in interface, so the loader defines it but treats it as invalid.
	 */
	public static class NoPlugin
	{
	}

	private File classFile(Class c) throws Exception
	{
		// getName of a nested class contains '$' (GenericPluginClassLoaderTest$SamplePlugin), so
		// replacing only the dots yields the right resource path,
		// …/GenericPluginClassLoaderTest$SamplePlugin.class.
		String resource = "/" + c.getName().replace('.', '/') + ".class";
		InputStream in = c.getResourceAsStream(resource);
		File file = folder.newFile(c.getSimpleName() + ".class");
		FileOutputStream out = new FileOutputStream(file);
		byte[] b = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
		for (int n = in.read(b); n > 0; n = in.read(b))
			out.write(b, 0, n);
		out.close();
		in.close();
		return file;
	}

	@Test
	public void pluginClassFileIsLoadedWithItsMetadata() throws Exception
	{
		File file = classFile(SamplePlugin.class);
		GenericPluginClassLoader loader = new GenericPluginClassLoader();
		Class c = loader.defineClass(file);
		assertNotNull(c);
		// The class comes from the new loader, so it is a different Class object from the one on
		// the test classpath.
		assertNotSame(SamplePlugin.class, c);
		assertTrue(loader.isValid());
		assertTrue(loader.implementsLoadtestPluginInterface());
		assertEquals(SamplePlugin.class.getName(), loader.getClassName());
		assertEquals("Sample", loader.getPluginName());
		assertEquals(1, loader.getPluginType());
		assertEquals(LoadtestPluginInterface.EXEC_SCOPE_LOOP, loader.getAllowedExecScope());
		assertEquals(file.lastModified(), loader.getFileLastModified());

		GenericPluginClassLoader same = new GenericPluginClassLoader();
		// A second loader defined from the first one's bytes must report the same binary data. A
		// loader given another class file must not.
		same.defineClass(SamplePlugin.class.getName(), loader.getBinaryClassData(), 0);
		assertTrue(same.isValid());
		assertTrue(GenericPluginClassLoader.hasSameBinaryClassData(loader, same));

		GenericPluginClassLoader other = new GenericPluginClassLoader();
		other.defineClass(classFile(NoPlugin.class));
		assertFalse(GenericPluginClassLoader.hasSameBinaryClassData(loader, other));
	}

	@Test
	public void otherClassesAndBadFilesAreNoPlugins() throws Exception
	{
		GenericPluginClassLoader loader = new GenericPluginClassLoader();
		assertNotNull(loader.defineClass(classFile(NoPlugin.class)));
		assertFalse(loader.isValid());
		assertFalse(loader.implementsLoadtestPluginInterface());

		File junk = folder.newFile("Junk.class");
		new FileOutputStream(junk).close();
		loader = new GenericPluginClassLoader();
		// An empty file defines no class: defineClass returns null and the loader stays invalid.
		assertNull(loader.defineClass(junk));
		assertFalse(loader.isValid());
	}
}
