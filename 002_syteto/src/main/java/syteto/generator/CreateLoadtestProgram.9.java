package syteto.generator;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarExtractorInputFile;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarHandlerDupScopeException;
import syteto.proxysniffer.ProxySnifferVarHandlerInvNameException;
import syteto.proxysniffer.ProxySnifferVarHandlerKeywordException;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarSourceTextfile;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds the Java source text of a load-test program. pageBreakScreenshotImageVector holds
 * ScreenshotImageElement entries, and their page numbers name the generated fields and methods.
 */
public class CreateLoadtestProgram
{
    //***********************************************************************
	//
    //	Objektelemente
    //
    //***********************************************************************

    private Vector pageBreakScreenshotImageVector = new Vector();

    //***********************************************************************
    //
    //	PRIVATE METHODEN zur Programmcode-Erzeugung
    //
    //***********************************************************************

	private void writePageBreakScreenshots(PrintWriter pw)
    {
    	// With no captured screenshots nothing is written, not even the pageScreenshots array.
    	if (pageBreakScreenshotImageVector.size() > 0)
    	{
			pw.println("\t// static data of captured screenshot images");
			pw.println("\t// -----------------------------------------");

    		// init static pageScreenshots array with a list of page-nrs.

    		StringBuffer sb		= new StringBuffer();
    		String delimeter	= "";

			for (int i=0; i<pageBreakScreenshotImageVector.size(); i++)
    		{
				ScreenshotImageElement screenshotImageElement = (ScreenshotImageElement)pageBreakScreenshotImageVector.elementAt(i);

	    		// Page numbers are listed in vector order, e.g. pages 3 and 7 give "{3, 7}". The
	    		// separator is placed only between entries.
	    		if (i > 0)
	    			sb.append(delimeter);

	    		sb.append(screenshotImageElement.getPageNumber());
				delimeter = ", ";
    		}

			pw.println("\tpublic final static int[] pageScreenshots = {" + sb.toString() + "};");

    		// save image data in a way to later restore

			for (int i=0; i<pageBreakScreenshotImageVector.size(); i++)
			{
				ScreenshotImageElement screenshotImageElement = (ScreenshotImageElement)pageBreakScreenshotImageVector.elementAt(i);

				// Serialization and encoding happen before anything is printed for this image, so
				// on failure no field or getter is emitted for it. The stack trace is printed and
				// the loop carries on with the next image.
				try
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 64);
					DataOutputStream dos = new DataOutputStream(bos);
					screenshotImageElement.getScreenshotImage().writeObject(dos);
					// Closing the data stream flushes anything it still holds into bos before
					// toByteArray reads it.
					dos.close();
					bos.close();

					// Each fragment holds at most 768 * 64 = 49152 Base64 characters, so every
					// emitted string literal stays under the 65535-byte limit the class-file
					// format puts on one string constant. For example, 120000 characters become
					// three fragments of 49152, 49152 and 21696.
					String[] fragmentArray = Lib.splitString(Base64Encoder.encode(bos.toByteArray()), 768 * 64);

					pw.println("\t");
					pw.println("\t// captured screenshot image of page #" + screenshotImageElement.getPageNumber());
					// The generated static field is filled from a generated static getter, so the
					// image is decoded once, when the generated class is initialized.
					pw.println("\tpublic final static ScreenshotImage page" + screenshotImageElement.getPageNumber() + "Screenshot = ScreenshotImage.getFromBase64Object(getPage" + screenshotImageElement.getPageNumber() +  "Screenshot());");
					pw.println("\tprivate static String getPage" + screenshotImageElement.getPageNumber() + "Screenshot()");

					// build the return statement that joins all fragment getters

					StringBuffer tsb = new StringBuffer("return ");
					for (int a=0; a<fragmentArray.length; a++)
					{
						if (a > 0)
							tsb.append(" + ");

						// For page 5 with two fragments this builds "return
						// getPage5ScreenshotFragment0() + getPage5ScreenshotFragment1();". The
						// fragments are joined in index order, so they must match the order from
						// splitString.
						tsb.append("getPage" + screenshotImageElement.getPageNumber() + "ScreenshotFragment" + a + "()");
					}
					tsb.append(";");

					pw.println("\t{");
					pw.println("\t\t" + tsb.toString());
					pw.println("\t}");

					for (int a=0; a<fragmentArray.length; a++)
					{
						pw.println("\tprivate static String getPage" + screenshotImageElement.getPageNumber() + "ScreenshotFragment" + a + "()");
						pw.println("\t{");
						pw.println("\t\treturn \"" + fragmentArray[a] + "\";");
						pw.println("\t}");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
    	}
    }
   	/**
   	 * Checks only the text after the first ';'. It is true when that text starts with
   	 * jsessionIdKey + "=", compared case-insensitively; for example, "/a;JSESSIONID=x" with key
   	 * "jsessionid" is true. A null or empty key, or a URL ending in ';', gives false.
   	 */
   	private static boolean hasJsessionId(String url, String jsessionIdKey)
    {
        if (url.endsWith(";"))
   			return false;
   		if (jsessionIdKey == null)
   			return false;
   		if (jsessionIdKey.length() == 0)
   			return false;
   		int x = url.indexOf(";");
   		// A ';' at index 0 or 1 is rejected, so at least two characters must come before it.
   		if (x <= 1)
   			return false;
   		if (url.substring(x+1).toLowerCase().startsWith(jsessionIdKey.toLowerCase() + "="))
   			return true;
   		else
   			return false;
   	}
   	private static String getJsessionIdHeadFile(String url)
   	{
   		// Returns everything up to and including the first '=' after the first ';', e.g.
   		// "/a;jsessionid=XYZ" gives "/a;jsessionid=". Call it only for a URL that hasJsessionId
   		// accepted.
   		return url.substring(0, url.indexOf("=", url.indexOf(";"))+1);
   	}
   	/**
   	 * Unlike hasJsessionId, the key here is always "jsessionid" (any case). On a match everything
   	 * from the ';' on is dropped, e.g. "/a;jsessionid=XYZ?q=1" gives "/a".
   	 */
   	private static String stripJsessionId(String url)
   	{
    	if (url.endsWith(";"))
   			return url;
   		int x = url.indexOf(";");
   		if (x <= 1)
      		return url;
   		String headFile = url.substring(0, x);							// head file
   		if (url.substring(x+1).toLowerCase().startsWith("jsessionid="))
  	  		return headFile;
		else
   		return url;
    }

   	//***********************************************************************
    //
    //	Local helper methods
    //
    //***********************************************************************

	/**
	 * convert an integer-value to hex-Style
	 * @param n integer to convert
	 * @return string with length of 2 containing hex-value of the lowest byte
	 */
	private static String toHex(int n)
    {
        String s = "";
        // This loop runs once, so only the lowest byte is converted. 300 (0x12C) gives "2c", in
        // lowercase and always two characters, because both nibbles are masked to 0..15.
        for (int i=0; i<1; i++)
        {
        	s = s	+ Integer.toString((n >> 4) & 15, 16)
        			+ Integer.toString(n & 15, 16);
        	n >>= 8;
        }

        return s;
    }
	/**
     *convert code-structure-model to readable string
	 * @param codeStructureModel short-code model
	 * @return Readable string
     */
    public static String codeStructureModelToString(int codeStructureModel)
	{
    	// Any model other than 1 or 2 gives "???" rather than an error.
    	switch (codeStructureModel)
		{
			case 1:
				return "small";
			case 2:
				return "large";
			default:
				return "???";
		}
	}
	/**
	 * split test description string into separate lines
	 * @param testDescription Test description coming from description field
	 * @return Array of lines
	 */
	private static String[] getTestDescriptionArray(String testDescription)
    {
    	Vector testDescriptionVector = new Vector();
    	// Both '\r' and '\n' act as delimiters, so empty lines produce no entry. A line holding
    	// only spaces still yields an empty string after trim. For example, "a\r\n\r\n b " gives
    	// {"a", "b"}.
    	StringTokenizer st = new StringTokenizer(testDescription, "\r\n");
    	while (st.hasMoreTokens())
        	testDescriptionVector.addElement(st.nextToken().trim());

        String[] retStrArr = new String[testDescriptionVector.size()];
        for (int i=0; i< testDescriptionVector.size(); i++)
        	retStrArr[i] = (String)testDescriptionVector.elementAt(i);

    	return retStrArr;
    }
    /**
     * Lazy helper method to make sure we have an "basicauth.txt" file in our var sources
     * that has variables (basicAuthUsername, basicAuthPassword) associated with it.
	 * @param proxyAdminNetCmd to set modified var source / var handlers at the end of method
	 * @param varSourceHandler var source handler
	 * @param varHandler var handler
     *
	 * @throws IOException I-O error
     */
    private void addBasicAuthInputFileToVarHandler(ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws IOException
	{
		// check if we already have a variable-source for basic-auth

		ProxySnifferVarSourceTextfile[] proxySnifferVarSourceTextfile = varSourceHandler.getVarSourceTextfiles(2);
		// Only text-file sources returned for 2 are searched, and the filename is matched
		// case-insensitively. If basicauth.txt already exists, nothing is added or saved, even
		// when its vars are missing.
		boolean varSourceFound = false;

		for (int i=0; i<proxySnifferVarSourceTextfile.length; i++)
		{
			if (proxySnifferVarSourceTextfile[i].getFilename().equalsIgnoreCase("basicauth.txt"))
			{
				varSourceFound = true;
				break;
			}
		}

		if (varSourceFound == false)
		{
			// create a basicauth.txt varfile

			ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfileBASIC = new ProxySnifferVarSourceTextfile
			(
				"basicauth.txt",
				2,
				1,
				"#",
				";",
				true,
				2
			);

			// setup loadtestConfig

			varSourceHandler.addVarSource(proxySnifferVarSourceTextfileBASIC);
	        // The handlers are pushed back to proxyAdminNetCmd only on this path, after the source
	        // and both vars are added.
	        proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);

	        // var 1 for BASIC-auth

	        addBasicAuthInputFileVar(varHandler, proxySnifferVarSourceTextfileBASIC, "basicAuthUsername", 1);

	        // var 2 for BASIC-auth

	        addBasicAuthInputFileVar(varHandler, proxySnifferVarSourceTextfileBASIC, "basicAuthPassword", 2);

	        proxyAdminNetCmd.setVarHandler(varHandler);
		}
	}
    /**
     * Lazy helper method to init basicAuthUsername and basicAuthPassword vars.
     * Will be called from method {@link #addBasicAuthInputFileToVarHandler(ProxyAdminNetCmd, ProxySnifferVarSourceHandler, ProxySnifferVarHandler)}
     * who already makes sure, that the basicauth.txt var source exists.
     *
     * @param varHandler var handler
     * @param proxySnifferVarSourceTextfile Var-Source-Textfile "basicauth.txt"
     * @param varName name of the var
     * @param tokenPos position number of token in var-source-data-file (1 = first variable, ...)
     *
	 * @throws IOException I-O error
     */
    private void addBasicAuthInputFileVar(ProxySnifferVarHandler varHandler, ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfile, String varName, int tokenPos) throws IOException
	{
		ProxySnifferVar proxySnifferVar = null;

		try
		{
			// A duplicate, an invalid name or a keyword makes this return silently with no
			// extractor attached. A var that already exists is left as it is.
			proxySnifferVar = varHandler.addVar(new ProxySnifferVar(proxySnifferVarSourceTextfile.getFileScope(), varName));
		}
		catch (ProxySnifferVarHandlerDupScopeException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerInvNameException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerKeywordException e)
		{
			return;
		}

		// create a var-extractor for the var

        proxySnifferVar.addVarExtractor(new ProxySnifferVarExtractorInputFile
        (
            varName,
            proxySnifferVarSourceTextfile.getUniqueKey(),
            tokenPos
        ));
	}
    /**
     * Lazy helper method to make sure we have an "digestauth.txt" file in our var sources
     * that has variables (digestAuthUsername, digestAuthPassword) associated with it.
	 * @param proxyAdminNetCmd to set modified var source / var handlers at the end of method
	 * @param varSourceHandler var source handler
	 * @param varHandler var handler
     *
	 * @throws IOException I-O error
     */
	private void addDigestInputFileToVarHandler(ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws IOException
	{
		// check if we already have a variable-source for digest-auth

		ProxySnifferVarSourceTextfile[] proxySnifferVarSourceTextfile = varSourceHandler.getVarSourceTextfiles(2);
		boolean varSourceFound = false;

		for (int i=0; i<proxySnifferVarSourceTextfile.length; i++)
		{
			if (proxySnifferVarSourceTextfile[i].getFilename().equalsIgnoreCase("digestauth.txt"))
			{
				varSourceFound = true;
				break;
			}
		}

		if (varSourceFound == false)
		{
			// create a digestauth.txt varfile

			ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfileDIGEST = new ProxySnifferVarSourceTextfile
			(
				"digestauth.txt",
				2,
				1,
				"#",
				";",
				true,
				2
			);

			// setup loadtestConfig

			varSourceHandler.addVarSource(proxySnifferVarSourceTextfileDIGEST);
	        proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);

	        // var 1 for DIGEST-auth

	        addDigestInputFileVar(varHandler, proxySnifferVarSourceTextfileDIGEST, "digestAuthUsername", 1);

	        // var 2 for DIGEST-auth

	        addDigestInputFileVar(varHandler, proxySnifferVarSourceTextfileDIGEST, "digestAuthPassword", 2);

		    proxyAdminNetCmd.setVarHandler(varHandler);
		}
	}
    /**
     * Lazy helper method to init digestAuthUsername and digestAuthPassword vars.
     * Will be called from method {@link #addDigestInputFileToVarHandler(ProxyAdminNetCmd, ProxySnifferVarSourceHandler, ProxySnifferVarHandler)}
     * who already makes sure, that the digestauth.txt var source exists.
     *
     * @param varHandler var handler
     * @param proxySnifferVarSourceTextfile Var-Source-Textfile "digestauth.txt"
     * @param varName name of the var
     * @param tokenPos position number of token in var-source-data-file (1 = first variable, ...)
     *
	 * @throws IOException I-O error
     */
	private void addDigestInputFileVar(ProxySnifferVarHandler varHandler, ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfile, String varName, int tokenPos) throws IOException
	{
		ProxySnifferVar proxySnifferVar = null;

		try
		{
			proxySnifferVar = varHandler.addVar(new ProxySnifferVar(proxySnifferVarSourceTextfile.getFileScope(), varName));
		}
		catch (ProxySnifferVarHandlerDupScopeException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerInvNameException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerKeywordException e)
		{
			return;
		}

		// create a var-extractor for the var

        proxySnifferVar.addVarExtractor(new ProxySnifferVarExtractorInputFile
        (
            varName,
            proxySnifferVarSourceTextfile.getUniqueKey(),
            tokenPos
        ));
	}
    /**
     * Lazy helper method to make sure we have an "ntlmauth.txt" file in our var sources
     * that has variables (ntlmDomain, ntlmUsername, ntlmPassword) associated with it.
	 * @param proxyAdminNetCmd to set modified var source / var handlers at the end of method
	 * @param varSourceHandler var source handler
	 * @param varHandler var handler
     *
	 * @throws IOException I-O error
     */
	private void addNtlmInputFileToVarHandler(ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws IOException
	{
		// check if we already have a variable-source for ntlm-auth

		ProxySnifferVarSourceTextfile[] proxySnifferVarSourceTextfile = varSourceHandler.getVarSourceTextfiles(2);
		boolean varSourceFound = false;

		for (int i=0; i<proxySnifferVarSourceTextfile.length; i++)
		{
			// Same lookup as for basic auth. NTLM uses three columns, in the order domain,
			// username, password.
			if (proxySnifferVarSourceTextfile[i].getFilename().equalsIgnoreCase("ntlmauth.txt"))
			{
				varSourceFound = true;
				break;
			}
		}

		if (varSourceFound == false)
		{
			// create a ntlmauth.txt varfile

			ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfileNTLM = new ProxySnifferVarSourceTextfile
			(
				"ntlmauth.txt",
				2,
				1,
				"#",
				";",
				true,
				2
			);

			// setup loadtestConfig

			varSourceHandler.addVarSource(proxySnifferVarSourceTextfileNTLM);
	        proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);

	        // var 1 for NTLM-auth

	        addNtlmInputFileVar(varHandler, proxySnifferVarSourceTextfileNTLM, "ntlmDomain", 1);

	        // var 2 for NTLM-auth

	        addNtlmInputFileVar(varHandler, proxySnifferVarSourceTextfileNTLM, "ntlmUsername", 2);

		    // var 3 for NTLM-auth

	        addNtlmInputFileVar(varHandler, proxySnifferVarSourceTextfileNTLM, "ntlmPassword", 3);

		    proxyAdminNetCmd.setVarHandler(varHandler);
		}
	}
    /**
     * Lazy helper method to init ntlmDomain, ntlmUsername and ntlmPassword vars.
     * Will be called from method {@link #addNtlmInputFileToVarHandler(ProxyAdminNetCmd, ProxySnifferVarSourceHandler, ProxySnifferVarHandler)}
     * who already makes sure, that the ntlmauth.txt var source exists.
     *
     * @param varHandler var handler
     * @param proxySnifferVarSourceTextfile Var-Source-Textfile "ntlmauth.txt"
	 * @param varName name of the var
	 * @param tokenPos position number of token in var-source-data-file (1 = first variable, ...)
     *
	 * @throws IOException I-O error
     */
	private void addNtlmInputFileVar(ProxySnifferVarHandler varHandler, ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfile, String varName, int tokenPos) throws IOException
	{
		ProxySnifferVar proxySnifferVar = null;

		try
		{
			proxySnifferVar = varHandler.addVar(new ProxySnifferVar(proxySnifferVarSourceTextfile.getFileScope(), varName));
		}
		catch (ProxySnifferVarHandlerDupScopeException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerInvNameException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerKeywordException e)
		{
			return;
		}

		// create a var-extractor for the var

        proxySnifferVar.addVarExtractor(new ProxySnifferVarExtractorInputFile
        (
            varName,
            proxySnifferVarSourceTextfile.getUniqueKey(),
            tokenPos
        ));
	}
    /**
     * Lazy helper method to make sure we have an "pkcs12auth.txt" file in our var sources
     * that has variables (pkcs12Filename, pkcs12Password) associated with it.
	 * @param proxyAdminNetCmd to set modified var source / var handlers at the end of method
	 * @param varSourceHandler var source handler
	 * @param varHandler var handler
     *
	 * @throws IOException I-O error
     */
	private void addPkcs12InputFileToVarHandler(ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws IOException
	{
		// check if we already have a variable-source for pkcs12

		ProxySnifferVarSourceTextfile[] proxySnifferVarSourceTextfile = varSourceHandler.getVarSourceTextfiles(2);
		boolean varSourceFound = false;

		for (int i=0; i<proxySnifferVarSourceTextfile.length; i++)
		{
			if (proxySnifferVarSourceTextfile[i].getFilename().equalsIgnoreCase("pkcs12auth.txt"))
			{
				varSourceFound = true;
				break;
			}
		}

		if (varSourceFound == false)
		{
			// create a pkcs12auth.txt varfile

			ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfilePKCS12 = new ProxySnifferVarSourceTextfile
			(
				"pkcs12auth.txt",
				2,
				1,
				"#",
				";",
				true,
				2
			);

			// setup loadtestConfig

			varSourceHandler.addVarSource(proxySnifferVarSourceTextfilePKCS12);
	        proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);

	        // var 1 for PKCS12

	        addPkcs12InputFileVar(varHandler, proxySnifferVarSourceTextfilePKCS12, "pkcs12Filename", 1);

	        // var 2 for PKCS12

	        addPkcs12InputFileVar(varHandler, proxySnifferVarSourceTextfilePKCS12, "pkcs12Password", 2);

	        proxyAdminNetCmd.setVarHandler(varHandler);
		}
	}
    /**
     * Lazy helper method to remove pkcs12Filename and pkcs12Password vars
     * and the pkcs12auth.txt var source.
     *
     * @param proxyAdminNetCmd to set modified var source / var handlers at the end of method
     * @param varSourceHandler var source handler
     * @param varHandler var handler
     *
	 * @throws IOException I-O error
     */
	private void removePkcs12InputFileFromVarHandler(ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws IOException
	{
		// remove vars from varHandler

		varHandler.removeVar("pkcs12Filename");
		// The vars are removed before cleanup and before the source is removed. Extractors that
		// referenced the source are then cleaned against the reduced source handler.
		varHandler.removeVar("pkcs12Password");
		varSourceHandler.cleanup(varHandler);

		// remove varSource from varSourceHandler

		ProxySnifferVarSourceTextfile[] proxySnifferVarSourceTextfile = varSourceHandler.getVarSourceTextfiles(2);

		for (int i=0; i<proxySnifferVarSourceTextfile.length; i++)
		{
			if (proxySnifferVarSourceTextfile[i].getFilename().equalsIgnoreCase("pkcs12auth.txt"))
			{
				// Only the first matching pkcs12auth.txt source is removed, because of the break.
				varSourceHandler.removeVarSource(proxySnifferVarSourceTextfile[i]);
				varHandler.cleanupVarExtractors(varSourceHandler);
				break;
			}
		}

		// save handlers

        proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);
        // Both handlers are saved even when no pkcs12auth.txt source was found.
        proxyAdminNetCmd.setVarHandler(varHandler);
	}
    /**
     * Lazy helper method to init pkcs12Filename and pkcs12Password vars.
     * Will be called from method {@link #addPkcs12InputFileToVarHandler(ProxyAdminNetCmd, ProxySnifferVarSourceHandler, ProxySnifferVarHandler)}
     * who already makes sure, that the pkcs12auth.txt var source exists.
     *
     * @param varHandler var handler
     * @param proxySnifferVarSourceTextfile Var-Source-Textfile "pkcs12auth.txt"
	 * @param varName name of the var
	 * @param tokenPos position number of token in var-source-data-file (1 = first variable, ...)
     *
	 * @throws IOException I-O error
     */
	private void addPkcs12InputFileVar(ProxySnifferVarHandler varHandler, ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfile, String varName, int tokenPos) throws IOException
	{
		ProxySnifferVar proxySnifferVar = null;

		try
		{
			proxySnifferVar = varHandler.addVar(new ProxySnifferVar(proxySnifferVarSourceTextfile.getFileScope(), varName));
		}
		catch (ProxySnifferVarHandlerDupScopeException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerInvNameException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerKeywordException e)
		{
			return;
		}

		// create a var-extractor for the var

        proxySnifferVar.addVarExtractor(new ProxySnifferVarExtractorInputFile
        (
            varName,
            proxySnifferVarSourceTextfile.getUniqueKey(),
            tokenPos
        ));
	}
    /**
     * Create the java expression for the initial value of a global var.
     * @param iterator global var
     * @return java expression of the initial value
     */
    private String getGlobalInitialValue(ProxySnifferVar iterator)
    {
    	// These methods return Java source expressions, not values. Type 5 therefore reads the
    	// clock when the generated program runs, and any type without a case yields the literal
    	// null.
    	String initialValue = "null";

		switch (iterator.getInitialValueType())
		{
			case 1:
			{
				initialValue = "\"" + StringToJava.convert(iterator.getInitialValueText()) + "\"";
				break;
			}
			case 3:
			{
				// A global var of type 3 starts as the string "0". Type 2 has no case here, so it
				// yields null.
				initialValue = "\"" + "0" + "\"";
				break;
			}
			case 5:
			{
				initialValue = "\"\" + System.currentTimeMillis()";
				break;
			}
			case 6:
			{
				initialValue = "Lib.getLocalHostName()";
				break;
			}
			case 7:
			{
				initialValue = "Lib.getLocalHostIpAddress()";
				break;
			}
		}
		return initialValue;
    }
    /**
     * Create the java expression for the initial value of a user var.
     * @param iteratorUSR user var
     * @return java expression of the initial value
     */
    private String getUserInitialValue(ProxySnifferVar iteratorUSR)
    {
    	String initialValue = "null";

		switch (iteratorUSR.getInitialValueType())
		{
			case 1:
			{
				initialValue = "\"" + StringToJava.convert(iteratorUSR.getInitialValueText()) + "\"";
				break;
			}
			case 2:
			{
				initialValue = "\"" + "0" + "\"";
				break;
			}
			case 3:
			{
				initialValue = "\"" + "0" + "\"";
				break;
			}
			case 5:
			{
				initialValue = "\"\" + System.currentTimeMillis()";
				break;
			}
			case 6:
			{
				initialValue = "Lib.getLocalHostName()";
				break;
			}
			case 7:
			{
				initialValue = "Lib.getLocalHostIpAddress()";
				break;
			}
		}
		return initialValue;
    }
    /**
     * Create the java expression for the initial value of a loop var.
     * @param iteratorLOOP loop var
     * @return java expression of the initial value
     */
    private String getLoopInitialValue(ProxySnifferVar iteratorLOOP)
    {
    	String initialValue = "null";

		switch (iteratorLOOP.getInitialValueType())
		{
			case 1:
			{
				initialValue = "\"" + StringToJava.convert(iteratorLOOP.getInitialValueText()) + "\"";
				break;
			}
			case 2:
			{
				// The generated code must have a variable named threadNumber in scope where this
				// expression is placed.
				initialValue = "\"\" + threadNumber";
				break;
			}
			case 5:
			{
				initialValue = "\"\" + System.currentTimeMillis()";
				break;
			}
			case 6:
			{
				initialValue = "Lib.getLocalHostName()";
				break;
			}
			case 7:
			{
				initialValue = "Lib.getLocalHostIpAddress()";
				break;
			}
		}
		return initialValue;
    }
    /**
     * Create the java expression for the initial value of an inner-loop var.
     * @param iteratorILOOP inner-loop var
     * @param loopVarName name of the loop variable used as initial value
     * @return java expression of the initial value
     */
    private String getInnerLoopInitialValue(ProxySnifferVar iteratorILOOP, String loopVarName)
    {
    	String initialValue = "null";

		// Types 6 and 7 have no case here, unlike the other var kinds, so they yield null.
		switch (iteratorILOOP.getInitialValueType())
		{
			case 1:
			{
				initialValue = "\"" + StringToJava.convert(iteratorILOOP.getInitialValueText()) + "\"";
				break;
			}
			case 2:
			{
				initialValue = "\"\" + threadNumber";
				break;
			}
			case 5:
			{
				initialValue = "\"\" + System.currentTimeMillis()";
				break;
			}
			case 4:
			{
				// loopVarName is inserted unchecked into the generated code, so it must name a
				// variable visible at that point.
				initialValue = "\"\" + " + loopVarName;
				break;
			}
		}
		return initialValue;
    }
    /**
     * Create names for Loadtest-Plugin objects use in the created programs
     * @param proxySnifferVarSourceLoadtestPlugin var source with plugin
     * @return name of the plugin object created (from plugin-number)
     */
    private static String getLoadTestPluginObjectName(ProxySnifferVarSourceLoadtestPlugin proxySnifferVarSourceLoadtestPlugin)
    {
    	String pluginNrStr = "" + proxySnifferVarSourceLoadtestPlugin.getPluginNr();
    	// The plugin number is zero-padded to at least four digits, e.g. 7 gives "plugin0007".
    	// Numbers with more digits are kept whole, so 12345 gives "plugin12345".
    	while (pluginNrStr.length() < 4)
    		pluginNrStr = "0" + pluginNrStr;

    	return "plugin" + pluginNrStr;
    }
}
