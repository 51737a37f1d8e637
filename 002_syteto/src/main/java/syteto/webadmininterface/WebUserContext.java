package syteto.webadmininterface;

import syteto.proxysniffer.ObjectTransfer;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
* Stores test project state for a single user.
* It is stored as Cookie by the WebUserContextFilter.
* Access the context via
* <p>HttpRequest.get("webUserContext");</p>
* @see WebUserContextFilter
*/
public class WebUserContext
{
	/**
	 * null means no directory was chosen; the getter then substitutes the MyTests path.
	 */
	private String currentProjectDirectory = null;

	/**
	* Sets the current project directory.
	* @param currentProjectDirectory the current project directory.
	*/
	public void setCurrentProjectDirectory(String currentProjectDirectory)
	{
		if (currentProjectDirectory == null)
		{
			this.currentProjectDirectory = null;
		} else
		{
			this.currentProjectDirectory = new String(currentProjectDirectory);
		}
	}
	
	/**
	* Returns the current project directory.
	* @return currentProjectDirectory.
	*/
	public String getCurrentProjectDirectory()
	{
		// The getter also replaces the stored value when it is null, missing on disk or outside
		// MyTests. That replacement is what the cookie writes back.
		if (currentProjectDirectory == null)
		{
			currentProjectDirectory = WebAdmin.getMyTestsPath();
		} else
		{
			File d = new File(currentProjectDirectory);
			// The value arrives in a client cookie, so it must exist and lie within MyTests before
			// it is used.
			if ((d.exists() == false) || (isInsideMyTests(d) == false))
			{
				currentProjectDirectory = WebAdmin.getMyTestsPath();
			}
		}
		return currentProjectDirectory;
	}
	
	/**
	* Checks whether a directory is the MyTests directory or lies below it.
	* @param d the directory.
	* @return true if the directory is located within the MyTests directory.
	*/
	private static boolean isInsideMyTests(File d)
	{
		try
		{
			File base = new File(WebAdmin.getMyTestsPath()).getCanonicalFile();
			// Canonical forms resolve ".." and symbolic links, so MyTests/../other is rejected.
			// Walking up the parents also accepts MyTests itself, and any IOException counts as
			// outside.
			for (File f = d.getCanonicalFile(); f != null; f = f.getParentFile())
			{
				if (f.equals(base))
				{
					return true;
				}
			}
		} catch (IOException e)
		{
		}
		return false;
	}
	
	/**
	* Returns the short form of the current project directory. MyTests/blah/blub
	* @return short project directory.
	*/
	public String getCurrentProjectDirectoryShortPath()
	{
		String currentProjectDir = getCurrentProjectDirectory();
		String myTestsDir = WebAdmin.getMyTestsPath();
		// A plain string prefix test, not a canonical one. E.g. MyTests at /home/u/MyTests and
		// current /home/u/MyTests/a/b gives "MyTests/a/b"; a path that does not match is returned
		// whole.
		if (currentProjectDir.startsWith(myTestsDir) == false)
		{
			return currentProjectDir;
		}
		String shortDir = currentProjectDir.substring(myTestsDir.length());
		File myTestsDirFile = new File(myTestsDir);
		if (myTestsDirFile.isDirectory() == true)
		{
			if (shortDir.startsWith(WebAdmin.fileSeparator) == false)
			{
				shortDir = WebAdmin.fileSeparator + shortDir;
			}
			shortDir = myTestsDirFile.getName() + shortDir;
		}
		
		return shortDir;
	}
	
	/**
	 * Returns the object as String.
	 * @return the object as String.
	 */
	public String getObjectString() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Only currentProjectDirectory is serialised, and the encoded result becomes the cookie
		// value.
		ObjectTransfer.writeObjectString(dos, currentProjectDirectory);
		dos.flush();
		baos.flush();
		String encoded = Base64Encoder.encodeForCGI(baos.toByteArray());
		
		//Done
		dos.close();
		baos.close();
		return encoded;
	}
	
	/**
	 * Sets the object data from a String.
	 * @param encoded the object serialized as Base64 String.
	 */
	public void setObjectString(String encoded) throws IOException
	{
		Base64Decoder decoder = new Base64Decoder(encoded, true);
		byte[] b = decoder.processBytes();
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(bais);
		// Not validated here; getCurrentProjectDirectory checks the value when it is read.
		currentProjectDirectory = ObjectTransfer.readObjectString(dis);
		
		//Done
		dis.close();
		bais.close();
	}
}
