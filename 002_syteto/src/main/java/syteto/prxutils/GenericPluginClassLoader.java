package syteto.prxutils;

import syteto.utils.GenericPluginInterface;
import syteto.utils.LoadtestPluginFixedUserInputField;
import syteto.utils.LoadtestPluginInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Loads one plug-in class from its class file (or its stored binary data) and reads the plug-in's
 * metadata from an instance of it. Each plug-in gets its own loader, so a newer version of a class
 * can be loaded beside an older one.
 */
public class GenericPluginClassLoader extends ClassLoader
{
	private File pluginFile = null;
	private byte[] binaryClassData = null;
	private long fileLastModified = 0;
	private Class pluginClass = null;
	private GenericPluginInterface plugin = null;

	public GenericPluginClassLoader()
	{
		// The parent is this class's loader, so plug-ins resolve GenericPluginInterface to the
		// same class and the cast to it works.
		super(GenericPluginClassLoader.class.getClassLoader());
	}

	/**
	 * Defines the class of a class file.
	 * @return the class, or null if the file can't be read or holds no valid class
	 */
	public Class defineClass(File file)
	{
		try {
			// The whole file is read. If it ends before its starting length, the IOException makes
			// this return null.
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int offset = 0;
				while (offset < data.length) {
					int n = in.read(data, offset, data.length - offset);
					if (n < 0)
						throw new IOException("unexpected end of " + file);
					offset += n;
				}
			} finally {
				in.close();
			}
			// pluginFile is set only after a complete read.
			pluginFile = file;
			return defineClass(null, data, file.lastModified());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Defines a plug-in class from its binary data.
	 * @param className the class name, or null to take it from the data
	 * @return the class, or null if the data is no valid class
	 */
	public Class defineClass(String className, byte[] data, long fileLastModified)
	{
		// The data and time are kept even when the definition fails, so hasSameBinaryClassData()
		// can still compare them.
		this.binaryClassData = data;
		this.fileLastModified = fileLastModified;
		try {
			// If the definition fails, pluginClass keeps its previous value (null on a first call)
			// and plugin becomes null.
			pluginClass = defineClass(className, data, 0, data.length);
			// Only GenericPluginInterface classes are instantiated, through the no-argument
			// constructor. Any other class is still returned but is never valid.
			if (GenericPluginInterface.class.isAssignableFrom(pluginClass))
				plugin = (GenericPluginInterface) pluginClass.newInstance();
		} catch (Exception e) {
			plugin = null;
		} catch (LinkageError e) {
			plugin = null;
		}
		return pluginClass;
	}

	/**
	 * @return true if a plug-in class was defined and an instance of it could be made
	 */
	public boolean isValid()
	{
		return plugin != null;
	}

	public boolean implementsLoadtestPluginInterface()
	{
		return plugin instanceof LoadtestPluginInterface;
	}

	public static boolean hasSameBinaryClassData(GenericPluginClassLoader a, GenericPluginClassLoader b)
	{
		// Also true when both sides hold no data.
		return Arrays.equals(a.getBinaryClassData(), b.getBinaryClassData());
	}

	public String getClassName()
	{
		return pluginClass == null ? null : pluginClass.getName();
	}

	public File getPluginFile()
	{
		return pluginFile;
	}

	public byte[] getBinaryClassData()
	{
		return binaryClassData;
	}

	public long getFileLastModified()
	{
		return fileLastModified;
	}

	public int getPluginType()
	{
		// These getters require isValid(); otherwise they throw NullPointerException.
		return plugin.getPluginType();
	}

	public String getPluginName()
	{
		return plugin.getPluginName();
	}

	public String getPluginDescription()
	{
		return plugin.getPluginDescription();
	}

	public String[] getInputParameterLabels()
	{
		return plugin.getInputParameterLabels();
	}

	public int allowOptionalInputParameter()
	{
		return plugin.allowOptionalInputParameter();
	}

	public String[] getOutputParameterLabels()
	{
		return plugin.getOutputParameterLabels();
	}

	public int allowOptionalOutputParameter()
	{
		return plugin.allowOptionalOutputParameter();
	}

	public int getAllowedConstructScope()
	{
		// The load test getters also require implementsLoadtestPluginInterface(); otherwise they
		// throw ClassCastException.
		return ((LoadtestPluginInterface) plugin).getAllowedConstructScope();
	}

	public int getAllowedExecScope()
	{
		return ((LoadtestPluginInterface) plugin).getAllowedExecScope();
	}

	public int getAllowedExecOrder()
	{
		return ((LoadtestPluginInterface) plugin).getAllowedExecOrder();
	}

	public boolean allowMultipleUsage()
	{
		return ((LoadtestPluginInterface) plugin).allowMultipleUsage();
	}

	public LoadtestPluginFixedUserInputField[] getFixedUserInputFields()
	{
		return ((LoadtestPluginInterface) plugin).getFixedUserInputFields();
	}
}
