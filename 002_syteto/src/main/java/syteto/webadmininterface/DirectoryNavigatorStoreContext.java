package syteto.webadmininterface;

import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tells the project navigator (PopupDirectoryNavigatorWeblet?action=storeNewFile&context=...)
 * what to store: the output of a weblet URL as a file of the selected project directory, and what
 * to do after storing it. The context travels as a CGI parameter in Base64 form.
 */
public class DirectoryNavigatorStoreContext
{
	/** context type: fetch the hyperlink from this server and store its content */
	public static final int CONTEXT_TYPE_DOWNLOAD_HYPERLINK = 1;

	/**
	 * -1 means no type set yet; the no-argument constructor keeps it until setObjectString fills
	 * the fields.
	 */
	private int contextType = -1;
	private String proposedFilename = null;
	private String hyperlink = null;
	private boolean createLoadtestPluginClasses = false;
	private boolean loadProxyDataDump = false;
	private int loadProxyDataDumpTarget = -1;
	private String specialCompileMessage = null;

	public DirectoryNavigatorStoreContext()
	{
	}

	/**
	 * @param proposedFilename the file name to store under
	 * @param hyperlink the URL (path and query) of this server whose content is stored
	 */
	public DirectoryNavigatorStoreContext(String proposedFilename, String hyperlink)
	{
		this.contextType = CONTEXT_TYPE_DOWNLOAD_HYPERLINK;
		this.proposedFilename = proposedFilename;
		this.hyperlink = hyperlink;
	}

	public int getContextType()
	{
		return contextType;
	}

	public String getProposedFilename()
	{
		return proposedFilename;
	}

	public String getHyperlink()
	{
		return hyperlink;
	}

	/**
	 * Recreate the load test plug-in classes in the directory after storing.
	 */
	public void setCreateLoadtestPluginClasses()
	{
		createLoadtestPluginClasses = true;
	}

	public boolean createLoadtestPluginClasses()
	{
		return createLoadtestPluginClasses;
	}

	/**
	 * Load the stored file as recorded session after storing.
	 * @param target 0 = load it through the navigator, 1 or 2 = reload the top window
	 */
	public void setLoadProxyDataDump(int target)
	{
		// The target is only set together with the flag; otherwise it stays -1.
		loadProxyDataDump = true;
		loadProxyDataDumpTarget = target;
	}

	public boolean loadProxyDataDump()
	{
		return loadProxyDataDump;
	}

	public int getLoadProxyDataDumpTarget()
	{
		return loadProxyDataDumpTarget;
	}

	public void setSpecialCompileMessage(String specialCompileMessage)
	{
		this.specialCompileMessage = specialCompileMessage;
	}

	public String getSpecialCompileMessage()
	{
		return specialCompileMessage;
	}

	/**
	 * @return the context as a string that can be passed as CGI parameter value
	 */
	public String getObjectString()
	{
		// The write order here is the string format; setObjectString must read the same fields in
		// the same order. A field added on one side only makes old strings end early with an
		// EOFException or read wrong values.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(contextType);
			writeString(out, proposedFilename);
			writeString(out, hyperlink);
			out.writeBoolean(createLoadtestPluginClasses);
			out.writeBoolean(loadProxyDataDump);
			out.writeInt(loadProxyDataDumpTarget);
			writeString(out, specialCompileMessage);
			out.close();
		} catch (IOException e) {
			// not thrown by a ByteArrayOutputStream
			throw new RuntimeException(e.toString());
		}
		return Base64Encoder.encodeForCGI(bos.toByteArray());
	}

	/**
	 * Sets the context from a string made by getObjectString.
	 */
	public void setObjectString(String objectString) throws IOException
	{
		// A truncated or foreign string throws partway, leaving the fields read so far already
		// overwritten.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(new Base64Decoder(objectString, true).processBytes()));
		contextType = in.readInt();
		proposedFilename = readString(in);
		hyperlink = readString(in);
		createLoadtestPluginClasses = in.readBoolean();
		loadProxyDataDump = in.readBoolean();
		loadProxyDataDumpTarget = in.readInt();
		specialCompileMessage = readString(in);
	}

	private static void writeString(DataOutputStream out, String s) throws IOException
	{
		// The flag lets null survive the round trip; writeUTF alone would not accept null.
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}

	private static String readString(DataInputStream in) throws IOException
	{
		if (!in.readBoolean())
			return null;
		return in.readUTF();
	}
}
