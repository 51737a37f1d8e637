/*
 * Renders the project navigator page, a file manager for the test project tree, and first carries
 * out the file operation named by the `action` request parameter. `execute` picks the current
 * directory from a Base64 request parameter, the per-user web context or the top directory. It
 * then runs each action block whose name matches, in source order; each block may change the
 * directory, add files to the highlight list and set the status message shown at the top. Next it
 * writes the header, the directory tree and a sortable file table whose rows get action icons
 * chosen by file type. Two-step operations first emit a confirm form or link that carries the same
 * parameters plus a follow-up action, and a second request does the work. Sort and annotation
 * settings and the highlight list for the next request are kept in `WebAdminHashtable`, and the
 * chosen directory is written back to the web user context.
 */
package syteto.webadmininterface;

import syteto.appserver.DirectoryLookupHtmlTree;
import syteto.appserver.DirectoryLookupItem;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpUploadFile;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.pagescanner.HtmlPageScannerProcessor;
import syteto.pagescanner.PageScannerThread;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataDump;
import syteto.proxysniffer.ProxyDataDumpInfo;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.proxysniffer.ProxySnifferVarSourceDataInstance;
import syteto.proxysniffer.ProxySnifferVarSourceLoadtestPlugin;
import syteto.prxutils.ExecOsCommandNowait2;
import syteto.prxutils.GenericPluginClassLoader;
import syteto.prxutils.TextFileGlobalReplace;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.ExternalParamFile;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.ZoneTime;
import syteto.xml.LoadTestTemplateSetXmlData;
import syteto.xml.LoadTestTemplateXmlData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Has no instance fields, so each call's state lives in locals of `execute`, in
 * `WebAdminHashtable` or in the per-user web context.
 */
public class PopupDirectoryNavigatorWeblet implements syteto.femtowebserver.httpd.HttpdWebletInterface
{
	/**
	 * Platform separator as a string, so paths can be built by plain concatenation such as `dir +
	 * fileSeparator + name`.
	 */
	private static final String  fileSeparator = "" + File.separatorChar;

	/**
	 * Root of the project tree, read once when the class loads. The tree is always drawn from
	 * here. `isInsideProjectDirs` accepts paths below it, and it may be neither renamed nor
	 * deleted through this page.
	 */
	private static final String TOP_DIR   = WebAdmin.getMyTestsPath();
    /**
     * Trash folder. `execute` compares the current directory to it as an exact string, so another
     * spelling of the same path (for example with a trailing separator) is not treated as trash.
     */
    private static final String TRASH_DIR = WebAdmin.getMyTestsTrashPath();

	/**
	 * Colours of the directory header bar and the status message bar; the message bar only appears
	 * when `messageFromOutside` is not null.
	 */
	public static final String BAR_BG_COLOR = "#CCCCCC";
	public static final String BAR_BG_COLOR_MSG = "#EEA9A9";
	public static final String BAR_COLOR_MSG = "#C70000";
	public static final String SELECT_COLOR = "#999999";
	/**
	 * Normal background of the tree cell and of every file row that is not highlighted.
	 */
	public static final String TREE_BG_COLOR = "#81B5E5";        // azur
	/**
	 * Background `getFileBgColor` returns for rows whose `File` is in the highlight list.
	 */
	public static final String SELECT_TREE_BG_COLOR = "#5994CB"; // dark azur

	/**
	 * Pixel widths of the name, size and modified header cells of the file table.
	 */
	public static final int NAME_WIDTH = 330;
	public static final int SIZE_WIDTH = 62;
	public static final int DATE_WIDTH = 124;


	public PopupDirectoryNavigatorWeblet()
	{
	}

	/**
	 * Handles one request in a fixed order: resolve `dir`, run the actions that only change files
	 * or set messages, write the page header, run the actions that print script into the body,
	 * then draw the tree and the file list. The header must be written before the later actions
	 * because they print `<script>` blocks that call functions defined in it. Exceptions thrown by
	 * zip handling or file writes outside a `try` leave this method.
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties prop) throws Exception
	{
		// Licence key; its demo and SSL flags decide which header icons and which plug-in template
		// icon are shown.
		Key key = ProxySnifferSettings.key;

		// JavaScript body that the page runs one second after it loads, but only when non-empty.
		// Only the session-loading paths set it.
		String script = "";
		String update = null;

		String dir = null; // currently selected directory, contains full path
		dir = request.getParameter("selectDir");
		if (dir != null) {
		    // The directory arrives Base64 encoded. A decoded path that no longer exists is
		    // dropped so the fallback chain below picks a directory that can still be listed.
		    dir = new Base64Decoder(dir, true).processString();
		    if (!(new File(dir)).exists()) dir = null; // target directory has been deleted
		}

		// With no usable parameter, the last directory stored for this web user is reused, so
		// reopening the navigator keeps its place.
		if (dir == null) dir = WebUserContextFilter.getWebUserContext(request).getCurrentProjectDirectory();

		// When nothing is stored either, the tree root is shown. The result is stored at once and
		// again at the end, because `createDir` and `renameDir` may still move `dir`.
		if (dir == null) dir = TOP_DIR; // not yet selected
		WebUserContextFilter.getWebUserContext(request).setCurrentProjectDirectory(dir);

		// Decides trash behaviour below. In trash, uploads and stored files overwrite without a
		// trash copy, deletes are permanent, and the header offers only "empty trash".
		boolean isTrashDir = (dir.compareTo(TRASH_DIR) == 0);

		// --- get action to perform, if any
		String action = null;
		// Every block below calls `equalsIgnoreCase` on this value directly, so a request without
		// an action must still yield a string here. Several blocks later set it to "" or to a URL
		// so that no further action name matches.
		action = request.getParameterString("action");

		// --- get message from outside
		String messageFromOutside = null;
		if (request.getParameter("directoryHeaderMessageB64") != null)
		{
			// Text from another window is Base64 decoded and HTML-escaped before display. Messages
			// built by the actions below are not escaped, which lets them carry forms and links.
			messageFromOutside = Lib.toHtmlText(Base64Decoder.decodeForCGI(request.getParameter("directoryHeaderMessageB64")));
		}

		// --- get highlight vector ---
		Vector highlightFiles = new Vector();
		// A single file to highlight can be passed in, for example by `ReloadWithHighlight` after
		// a page scan.
		if (request.getParameter("highlightFileB64") != null)
		{
			File f = new File(Base64Decoder.decodeForCGI(request.getParameter("highlightFileB64")));
			highlightFiles.addElement(f);
		}
		// `multiZipDo` stores the new zip here when it asks whether to delete the originals. The
		// next request highlights it, then removes the entry so it is applied only once.
		Vector fromOldVector = (Vector) WebAdminHashtable.getAttribute("nextHighlightFileVector");
		if (fromOldVector != null)
		{
			for (int i=0; i < fromOldVector.size(); i++) highlightFiles.addElement(fromOldVector.elementAt(i));
			WebAdminHashtable.removeAttribute("nextHighlightFileVector");

			fromOldVector = null;
		}

		// --- perform action: save copy of product version --------------------------------------
		if (action.equalsIgnoreCase("saveProductVersion"))
		{
			// Copies the product jar into the current directory under a fixed name. An existing
			// copy is overwritten, and the message then says so.
			String fileName = "prxsniff-V4.1-C.jar";
			String filePath = dir + fileSeparator + fileName;

			try
			{
				// --- get URL to product jar file ---
				URL url = null;
				// Looks the jar up on the class path through the system class loader; `null` means
				// it is not there.
				url = ClassLoader.getSystemClassLoader().getResource("prxsniff.jar");

				// When the class path lookup fails, a fixed file path is tried, and only if that
				// file exists.
				if (url == null)
				{
				    String devJarPath = "D:/ProxySnifferProjectV30/kit/prxsniff.jar";
				    if ((new File(devJarPath)).exists()) url = new URL("file:/" + devJarPath);
				}

				if (url != null)
				{
				    // Must be checked before the `FileOutputStream` below creates the file,
				    // otherwise the copy would always look like an overwrite.
				    boolean existingCopy = (new File(filePath)).exists();
				    // --- download ---
				    BufferedInputStream bufIn = new BufferedInputStream(url.openStream());
				    BufferedOutputStream bufOut = new BufferedOutputStream(new FileOutputStream(filePath));

				    // Copies in 32 KB chunks until `read` returns -1. Each write uses the count
				    // actually read, so a short final chunk is written exactly.
				    byte[] buf = new byte[32768]; // download buffer size
				    int bytesRead;
				    int bufSize = buf.length;
				    bytesRead = bufIn.read(buf, 0, bufSize);
				    while(bytesRead != -1)
				    {
				        bufOut.write(buf, 0, bytesRead);
				        bytesRead = bufIn.read(buf, 0, bufSize);
				    }

				    // --- close output stream ---
				    bufIn.close();
				    bufOut.close();

				    messageFromOutside = "Compatibility: product saved as " + fileName;
				    if (existingCopy) messageFromOutside = messageFromOutside + " (overwritten)";
				}
				else messageFromOutside = "Error: prxsniff.jar not found in CLASSPATH";
			}
			catch (Exception e)
			{
				// Any failure, including an unreadable URL, ends up in the status bar instead of
				// breaking the page.
				messageFromOutside = "Error: unable to save product: " + e;
			}
		}

		// --- perform action: create directory --------------------------------------
		if (action.equalsIgnoreCase("createDir"))
		{
			// Creates a subdirectory of the current directory and then shows it.
			String newDir = request.getParameterString("newDir").trim();
			// The whitelist allows letters, digits, space and `_ - ( ) [ ]`, and no dots or
			// separators. The new directory can therefore only be a direct child of `dir`.
			if (isValidDirectoryName(newDir))
			{
				String newDirPath = dir + fileSeparator + newDir;
				File directory = new File(newDirPath);

				if (!directory.exists())
				{
					directory.mkdir();
					// `dir` moves into the new directory before `dirB64` is computed further down,
					// so every link on the page and the stored context refer to it.
					dir = newDirPath;
					messageFromOutside = "Directory " + directory.getName() + " created";
				}
				else messageFromOutside = "Directory " + directory.getName() + " already exists";
			}
			else messageFromOutside = "Error: invalid directory name";
		}

		// --- perform action: rename directory -----------------------------------------
		if (action.equalsIgnoreCase("renameDir"))
		{
			// Renames the current directory within its parent and keeps it selected under its new
			// name.
			String newName = request.getParameterString("newName").trim();
			if (isValidDirectoryName(newName))
			{
				File oldDirectory = new File(dir);
				// `File.compareTo` compares abstract pathnames, so this refusal applies when `dir`
				// has the same path form as `TOP_DIR`.
				if (oldDirectory.compareTo(new File(TOP_DIR)) == 0) messageFromOutside = "Error: unable to rename top directory";
				else
				{
					File newDirectory = new File(oldDirectory.getParentFile() + fileSeparator + newName);
					oldDirectory.renameTo(newDirectory);
					// The page follows the directory to its new path, which also becomes the
					// stored current directory at the end of the request.
					dir = newDirectory.getPath();
					messageFromOutside = "Directory " + oldDirectory.getName() + " renamed to " + newDirectory.getName();
				}
			}
			else messageFromOutside = "Error: invalid new directory name";
		}


		// --- perform action: delete directory -----------------------------------------
		if (action.equalsIgnoreCase("deleteDir"))
		{
			// The header offers this link only for an empty directory other than the top. It
			// passes the parent as `selectDir`, so the page shows the parent afterwards.
			// `File.delete` removes a directory only when it is empty.
			String selectDir = request.getParameterString("delDir").trim();
			selectDir = new Base64Decoder(selectDir, true).processString();

			File directory = new File(selectDir);
			directory.delete();
			messageFromOutside = "Directory " + directory.getName() + " deleted";
		}


		// --- perform action: load file -------------------------------------------------
		if (action.equalsIgnoreCase("loadFile"))
		{
			// Stores an uploaded file in the current directory under the name the browser sent.
			HttpUploadFile httpUploadFile = request.getUploadFile("uploadFileName");
			String newFile = httpUploadFile.getUploadFilename();

			// --- remove path name from file name ---
			StringTokenizer tokens = new StringTokenizer(newFile, "\\/:");
			// Keeps only the last token split on `\`, `/` and `:`, so a browser path such as
			// `C:\work\test.txt` becomes `test.txt`. A name made only of these characters keeps
			// its original value and then fails validation.
			while (tokens.hasMoreTokens())
			{
				String nextToken = tokens.nextToken().trim();
				newFile = nextToken;
			}

			// File names allow the directory characters plus `.`, but never `..`, so the result
			// stays inside `dir`.
			if (isValidFileName(newFile))
			{
				// --- if file already exists, rename it ---
				File existingFile = new File(dir + fileSeparator + newFile);
				// Outside the trash view, an older file of the same name is moved to the trash
				// first, replacing any trash file with that name. Inside the trash view the new
				// data simply overwrites it.
				if (existingFile.exists() && !isTrashDir)
				{
					File existingFileInTrash = new File(WebAdmin.getMyTestsTrashPath() + fileSeparator + existingFile.getName());
			    	if (existingFileInTrash.exists()) existingFileInTrash.delete();
					existingFile.renameTo(existingFileInTrash); // move to trash folder
				}

				// --- write new file ---
				byte[] data = httpUploadFile.getData();
				// The whole upload is held as one byte array, and `FileOutputStream` creates or
				// truncates the target.
				File file = new File(dir + fileSeparator + newFile);
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				fileOutputStream.write(data);
				fileOutputStream.close();

				messageFromOutside = "File " + newFile + " loaded";
				highlightFiles.addElement(file);
			}
			else messageFromOutside = "Error: invalid file name - file not loaded";
		}

		// --- perform action: rename file ----------------------------------------------
		if (action.equalsIgnoreCase("renameFile"))
		{
			// Renames a file within its own directory. With `copyFile=1` the old name is
			// afterwards recreated as a copy.
			String selectFile = request.getParameter("filePath");
			selectFile = new Base64Decoder(selectFile, true).processString();

			String newName = request.getParameterString("newName").trim();

			// Copy mode works as "rename, then copy back": the new name keeps the original file
			// and its timestamp, and the old name gets a fresh copy.
			boolean copyFile = (request.getParameterAsInt("copyFile") == 1);

			if (isValidFileName(newName))
			{
				File oldFile = new File(selectFile);
				File newFile = new File(oldFile.getParent() + fileSeparator + newName);

				// Target equal to source is reported and highlighted instead of attempting a
				// rename.
				if (oldFile.compareTo(newFile) == 0)
				{
					messageFromOutside = "Error: old file name same as new file name";
					highlightFiles.addElement(oldFile);
				}
				else
				{
					// `renameTo` signals failure only by returning false, for example when the
					// file is held open by another program. That case goes to the else message.
					if (oldFile.renameTo(newFile))
					{
					    // Copies the already renamed file back to the old path via `copyFile`,
					    // which overwrites nothing but that path.
					    if (copyFile) copyFile(newFile, oldFile);

					    String messageExt = "";
					    // For a `.java` to `.java` rename the class name is the file name before
					    // its last dot. For example `OldTest.java` to `NewTest.java` replaces
					    // `OldTest` with `NewTest` inside the new file.
					    if (oldFile.getName().toLowerCase().endsWith(".java") && newFile.getName().toLowerCase().endsWith(".java"))
					    {
					        String oldClassName = oldFile.getName().substring(0, oldFile.getName().lastIndexOf("."));
	                        String newClassName = newFile.getName().substring(0, newFile.getName().lastIndexOf("."));

					        // --- rename source code classes ---
                            TextFileGlobalReplace globalReplace = new TextFileGlobalReplace(newFile);
                            // The replaced text is written back only when `replace` returns 9; any
                            // other result falls through to the check below.
                            if (globalReplace.replace(oldClassName, newClassName) == 9)
                            {
                                globalReplace.writeOutput(newFile);
                                messageExt = " - source code successfully readjusted";
                            }
                            else
                            {
                                // --- replace insufficient, check by hand ---
                                int interfaceCount = globalReplace.getSearchCount("GenericPluginInterface");
                                // Fallback check: if the source mentions one of the two plug-in
                                // interface names, the replaced text is written anyway. Otherwise
                                // the file stays as it was and the message warns that compiling
                                // will fail.
                                if (interfaceCount == 0) interfaceCount = globalReplace.getSearchCount("LoadtestPluginInterface");
                                if (interfaceCount > 0)
                                {
                                    globalReplace.writeOutput(newFile);
                                    messageExt = " - source code successfully readjusted";
                                }
                                else messageExt = " - class name in source code not readjusted - compilation will fail!";
                            }
					    }
						messageFromOutside = "File " + oldFile.getName() + " renamed to " + newFile.getName() + messageExt;
						highlightFiles.addElement(newFile);
					}
					else messageFromOutside = "Rename of " + oldFile.getName() + " failed. File open in editor?";
				}
			}
			else messageFromOutside = "Error: invalid new file name";
		}


		// --- perform action: update executors annotation ----------------------------------------------
		if (action.equalsIgnoreCase("updateExecutorsAnnotation"))
		{
			// Rewrites only the annotation inside a performance data file, then restores the
			// file's previous modification time. The list's date column and its sort by modified
			// date therefore do not change.
			String filePath = request.getParameter("filePath");
			filePath = new Base64Decoder(filePath, true).processString();

            // -1 marks "file did not exist before", in which case no timestamp is restored.
            long filePreviousLastModified = -1;
            File f = new File(filePath);
            if (f.exists()) filePreviousLastModified = f.lastModified();

            PerformanceData perfData = new PerformanceData();
            // The whole object is read first so that everything except the annotation is written
            // back unchanged.
            perfData.readObjectFromFile(filePath);
            perfData.setExecutorsAnnotation(request.getParameterString("executorsAnnotation"));
            perfData.writeObjectToFile(filePath);

            if (filePreviousLastModified != -1)
            {
                f = new File(filePath);
                f.setLastModified(filePreviousLastModified); // restore previous MODIFIED timestamp
            }

			highlightFiles.addElement( (new File(filePath)) ); // add file to highlight vector
		}

		// --- perform action: highlight class of file currently edited by java compiler weblet ---
		if (action.equalsIgnoreCase("highlightCompiledClass"))
		{
			// Called back by the compiler window with the path of a compiled class, which is only
			// highlighted. A header message may come with it.
			String compiledClassB64 = request.getParameter("compiledClassB64");
			String compiledClassPath = new Base64Decoder(compiledClassB64, true).processString();

			highlightFiles.addElement(new File(compiledClassPath));

			// The same variable is reused for the optional Base64 message parameter; that message
			// is HTML-escaped like the one read at the start.
			compiledClassB64 = request.getParameter("directoryHeaderMessageB64");
			if (compiledClassB64 != null) messageFromOutside = Lib.toHtmlText(new Base64Decoder(compiledClassB64, true).processString());
		}

		// --- perform action: start external Java editor/IDE ---
		if (action.equalsIgnoreCase("startExternalJavaEditor"))
		{
			// Opens a file in the external editor configured in the Java setup, with the current
			// directory as working directory. The file list links both Java sources and script
			// files to this action.
			String javaSourcePath = request.getParameter("filePath");
			javaSourcePath = new Base64Decoder(javaSourcePath, true).processString();

			// The file must lie below the top or trash directory after canonical resolution.
			// Otherwise only an error message is shown.
			if (isInsideProjectDirs(new File(javaSourcePath)))
			{
				if ( System.getProperty("os.name").toLowerCase().startsWith("windows") )
				{
					// On Windows the path is wrapped in double quotes so that a path with spaces
					// stays one argument to the editor command.
					javaSourcePath = "\"" + javaSourcePath + "\"";
				}

				// The command line is the configured editor command, a space and the path.
				WebAdminJavaSetup webAdminJavaSetup = WebAdmin.getWebAdminJavaSetup();
				(new ExecOsCommandNowait2(webAdminJavaSetup.javaEditor + " " + javaSourcePath, null, new File(dir))).exec();
			}
			else messageFromOutside = "Error: invalid file path";
		}

		// --- perform action: start external script ---
		if (action.equalsIgnoreCase("startWindowsScript"))
		{
			// Runs a script file, but only if all three hold: its name is recognised as a script
			// type, it is a regular file, and it lies inside the project directories.
			String scriptPath = request.getParameter("filePath");
			scriptPath = new Base64Decoder(scriptPath, true).processString();
			File scriptFile = new File(scriptPath);
			if (PopupDirectoryNavigatorMime.isWindowsScriptFile(scriptFile.getName()) && scriptFile.isFile() && isInsideProjectDirs(scriptFile))
			{
				// The script runs with the current directory as its working directory. The page
				// returns at once with a message pointing to the console and the jobs view.
				ExecOsCommandNowait2 e = new ExecOsCommandNowait2(scriptPath, null, new File(dir));
				e.setDebug(); // capture console output
				e.exec();

				messageFromOutside = "Script " + scriptFile.getName() + " started&nbsp;&nbsp;-&nbsp;&nbsp;Output is written to Proxy Sniffer Console&nbsp;&nbsp;-&nbsp;&nbsp;Call the Jobs menu for real-time monitoring";
			}
			else messageFromOutside = "Error: invalid script path";
		}


		// --- HTML header ----------------------------------------------------------------
		String dirB64 = Base64Encoder.encodeForCGI(dir);
		// Everything from here on can print into the page body. `dirB64` is computed only now,
		// after `createDir` and `renameDir` had their chance to move `dir`, so confirm forms and
		// links below use the final directory.
		htmlHeader(request,response, dirB64, key);


		// --- perform action: load proxy sniffer data dump -------------
		if (action.equalsIgnoreCase("loadProxyDataDump"))
		{
			// Loads a saved session dump, hands its records and handlers over through
			// `ProxyAdminNetCmd`, and schedules a reload of the top window.
			String fileName = request.getParameter("filePath");
			fileName = new Base64Decoder(fileName, true).processString();

			File file = new File(fileName);

			try
			{
				// --- open file and get session ---
				DataInputStream inFile = new DataInputStream(new FileInputStream(file));
				// The dump is named after the bare file name and read completely before anything
				// is handed over, so a read error leaves the previous session in place.
				ProxyDataDump dataDump = new ProxyDataDump(file.getName());
				dataDump.readObject(inFile);
				inFile.close();

				// --- hand over session to manager ---
				ProxyAdminNetCmd adminNetCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
				adminNetCmd.setRecordVector(dataDump.getProxyData());
				adminNetCmd.setVarSourceHandler(dataDump.getVarSourceHandler());
				adminNetCmd.setVarHandler(dataDump.getVarHandler());
				adminNetCmd.setSessionFilter(dataDump.getSessionFilter());

				// --- update session filter in web admin hashtable ---
				dataDump.getSessionFilter().writeToWebAdminHashtable();

				// --- store current session description ---
				WebAdmin.setProxyDataDumpInfo(new ProxyDataDumpInfo(dataDump));
				// The stored description gets the bare file name, not the full path.
				WebAdmin.getProxyDataDumpInfo().setFilename(file.getName());

				// --- store current session vector to session cache ---
				DisplayListCache cache = new DisplayListCache();
				// The cache is attached to the session before it is filled. Filling it then puts
				// every record into the session display list.
				cache.putToSession(request);

				// Starts at -1 and is incremented before each use, so it always equals `i`; the
				// first record gets display index 0, the tenth gets 9.
				int displayListIndex = -1;

				// --- cache session vector ---
				for (int i=0; i<dataDump.getProxyData().size(); i++)
				{
					ProxyDataRecord rec = (ProxyDataRecord) dataDump.getProxyData().elementAt(i);
					displayListIndex++;
					cache.add(rec, i, displayListIndex);
				}

				// --- close popup handlers and reload Proxy Sniffer window ---
				script = "ReloadTopWindow();";
				// The reload of the top window is deferred through `script` and runs one second
				// after this page has loaded.
				messageFromOutside = "Session " + file.getName() + " loaded - click on \"Refresh Display\" in Main Menu";
				highlightFiles.addElement(file);
			}
			catch (Exception e)
			{
				messageFromOutside = "Error: unable to load session: " + e;
				e.printStackTrace();
			}
			catch (Error er) // e.g. java.lang.OutOfMemoryError
			{
				// Errors as well as exceptions are turned into the status message, so a dump too
				// large to read still produces a page.
				messageFromOutside = "Error: unable to load session: " + er;
				er.printStackTrace();
			}
		}

		// --- perform action: load performance data analysis ------------------------------------
		if (action.equalsIgnoreCase("loadPerformanceDataResult"))
		{
		    // Only highlights the file and reports it as loaded. The header's
		    // `PopupWindowAnalyseLoadtest` navigates here and opens the analysis window itself.
		    String loadB64 = request.getParameter("performanceDataResultB64");
		    String loadPath = new Base64Decoder(loadB64, true).processString();
		    File loadFile = new File(loadPath);
		    messageFromOutside = loadFile.getName() + " loaded";
		    highlightFiles.addElement(loadFile);
		}

		// --- store and load new file ----------------------------------------------
		if (action.equalsIgnoreCase("storeNewFile"))
		{
			// Stores a file produced elsewhere in the web admin into the current directory. The
			// serialised context string says where to fetch it and what to do afterwards.
			String contextString = request.getParameter("context");
			// Set to 1 only by the "yes" form below, which resubmits the same context after the
			// user confirms overwriting.
			boolean overwrite = (request.getParameterAsInt("overwriteOldFile") == 1);

			DirectoryNavigatorStoreContext storeContext = new DirectoryNavigatorStoreContext();
			storeContext.setObjectString(contextString);

			int contextType = storeContext.getContextType();
			// Only context type 1 (download by hyperlink) is handled; any other type does nothing
			// and leaves the message unchanged.
			switch (contextType)
			{
				case 1: // download file
				{
					// A minimal HTTP/1.0 request; the empty line after the request line ends the
					// header section.
					String requestStr = "GET " + storeContext.getHyperlink() + " HTTP/1.0\r\n\r\n";

					HttpTestURL httpTestURL = new HttpTestURL("http", "127.0.0.1", prop.getServerPort(), requestStr, null, prop.getRequestTimeout(), null, null, null);
					int responseCode = httpTestURL.execute();
					// Only a 200 response with content is stored. Any other status, or no content,
					// leaves the message unchanged and writes no file.
					if (responseCode == 200)
					{
						byte[] responseContent = httpTestURL.getContent();
						if (responseContent != null)
						{
							File file = new File(dir + fileSeparator + storeContext.getProposedFilename());
							// When the target exists and overwriting was not confirmed, no file is
							// written. Instead a no/yes prompt is shown, and "yes" is focused so
							// Enter confirms.
							if (file.exists() && !overwrite)
							{
							    String messageToPrint = "<IMG SRC=\"/syteto/webadmininterface/htdocs/NaviagtorBlinkInput.gif\" WIDTH=11 HEIGHT=11 BORDER=0>";
							    messageToPrint = messageToPrint + "Overwrite file " + storeContext.getProposedFilename() + " ?&nbsp;&nbsp;&nbsp;";
							    // --- no-button ---
							    messageToPrint = messageToPrint + "<FORM NAME=\"askForOverwriteNoForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=POST>";
							    // "No" only reselects the directory, so the pending download is
							    // dropped.
							    messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + dirB64 + "\">";
								messageToPrint = messageToPrint + "<span class=\"smallFormText\"><INPUT TYPE=SUBMIT NAME=\"askForOverwriteNoFormSubmit\" CLASS=\"smallFormText\" VALUE=\"no\"></span>";
								messageToPrint = messageToPrint + "</FORM>";
								messageToPrint = messageToPrint + "&nbsp;&nbsp;&nbsp;";
							    // --- yes-button ---
							    messageToPrint = messageToPrint + "<FORM NAME=\"askForOverwriteYesForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=POST>";
							    messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + dirB64 + "\">";
							    messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"storeNewFile\">";
							    // The context string is echoed unchanged so that the confirming
							    // request rebuilds the same context and fetches the link again.
							    messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"context\" VALUE=\"" + contextString + "\">";
							    messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"overwriteOldFile\" VALUE=\"1\">";
								messageToPrint = messageToPrint + "<span class=\"smallFormText\"><INPUT TYPE=SUBMIT NAME=\"askForOverwriteYesFormSubmit\" CLASS=\"smallFormText\" VALUE=\"yes\"></span>";
								messageToPrint = messageToPrint + "</FORM>";
								// --- set focus to yes button ---
								messageToPrint = messageToPrint + "<script type=\"text/javascript\">document.askForOverwriteYesForm.askForOverwriteYesFormSubmit.focus();</script>";

								messageFromOutside = messageToPrint;
								highlightFiles.addElement(file);
							}
							else
							{
							    // The old file goes to the trash (replacing a same-named trash
							    // file) before the new data is written. In the trash view it is
							    // simply overwritten.
							    if (file.exists() && !isTrashDir)
							    {
							        // --- move file to Trash ---
                                    File existingFileInTrash = new File(WebAdmin.getMyTestsTrashPath() + fileSeparator + file.getName());
                                    if (existingFileInTrash.exists()) existingFileInTrash.delete();
                                    file.renameTo(existingFileInTrash);
							        // --- get file again ---
                                    file = new File(dir + fileSeparator + storeContext.getProposedFilename());
							    }

								// `FileOutputStream` creates or truncates the target.
								FileOutputStream fileOutputStream = new FileOutputStream(file);
								fileOutputStream.write(responseContent);
								fileOutputStream.close();

								// When requested, plug-in class files are also written into the
								// current directory; see `createLoadtestPluginClasses`.
								if (storeContext.createLoadtestPluginClasses()) createLoadtestPluginClasses(dir);

								// --- action --------------------------------------
								if (storeContext.loadProxyDataDump())
								{
									// Target 0 navigates this window to the `loadProxyDataDump`
									// action for the stored file. Targets 1 and 2 reload the top
									// window. Any other value sets no script.
									switch (storeContext.getLoadProxyDataDumpTarget())
									{
										case 0:
										{
											String actionUrl = request.getRequest() + "?action=loadProxyDataDump";
											actionUrl = actionUrl + "&selectDir=" + dirB64 + "&filePath=" + Base64Encoder.encodeForCGI(file.getPath());
											script = "window.location.href = \"" + actionUrl + "\";";
											break;
										}
										case 1:
										case 2:
										{
											script = "ReloadTopWindow();";
											break;
										}
									}
								}

								messageFromOutside = "File " + storeContext.getProposedFilename() + " saved";
								if (overwrite) messageFromOutside = messageFromOutside + " (overwritten)";
								highlightFiles.addElement(file);

								boolean externalParamFileWritten = false;

								// --- check if there is also an external param file coming from the Load Testing Wizard ---
								Object storedParamFile = WebAdminHashtable.getAttribute("createLoadtesteExternalParamFile");
								// A parameter file left by another part of the web admin under
								// this key is written next to the stored file. It is removed from
								// the hashtable only when it has at least one parameter and was
								// written.
								if (storedParamFile != null)
								{
									ExternalParamFile externalParamFile = (ExternalParamFile) storedParamFile;

									if (externalParamFile.getParamCount() > 0)
									{
										// The parameter file goes into the same directory. An
										// existing one is moved to the trash first, as for the
										// main file.
										File externalParamFileF = new File(dir + fileSeparator + externalParamFile.getFilename());
										if (externalParamFileF.exists() && !isTrashDir)
										{
											// --- move file to Trash ---
				                            File existingFileInTrash = new File(WebAdmin.getMyTestsTrashPath() + fileSeparator + externalParamFileF.getName());
				                            if (existingFileInTrash.exists()) existingFileInTrash.delete();
				                            externalParamFileF.renameTo(existingFileInTrash);
											// --- get file again ---
				                            externalParamFileF = new File(dir + fileSeparator + externalParamFile.getFilename());
										}

										externalParamFile.write(externalParamFileF);
										WebAdminHashtable.removeAttribute("createLoadtesteExternalParamFile");
										externalParamFileWritten = true;

										messageFromOutside = messageFromOutside + " - zip external param file together with compiled class";
										highlightFiles.addElement(externalParamFileF);
									}
								}

								// Only when no parameter file was written does a stored Java
								// source replace the message with a prompt. The prompt offers
								// compiling next and focuses its button.
								if (!externalParamFileWritten)
								{
								    if (storeContext.getProposedFilename().endsWith(".java")) // Java source file
								    {
								        String messageToPrint = "<IMG SRC=\"/syteto/webadmininterface/htdocs/NaviagtorBlinkInput.gif\" WIDTH=11 HEIGHT=11 BORDER=0>";
								        messageToPrint = messageToPrint + messageFromOutside;
								        // Without a special compile message, the prompt names a
								        // load test program as the thing to compile.
								        if (storeContext.getSpecialCompileMessage() == null) messageToPrint = messageToPrint + " - next action: compile load test program&nbsp;&nbsp;&nbsp;";
								        else messageToPrint = messageToPrint + " - next action: compile " + storeContext.getSpecialCompileMessage() + "&nbsp;&nbsp;&nbsp;";

							            // --- compile ---
									    String absolutePathB64 = Base64Encoder.encodeForCGI(file.getAbsolutePath());

									    // The form's action is a `javascript:` URL, so submitting
									    // it opens the compiler popup for the stored file instead
									    // of posting.
									    String targetUrl = "javascript:PopupWindowJavaCompilerWeblet('?filePathB64=" + absolutePathB64 + "&selectDirB64=" + dirB64 + "')";
										messageToPrint = messageToPrint + "<FORM NAME=\"askForCompileForm\" style=\"display: inline\" ACTION=\"" + targetUrl + "\" METHOD=GET>";
										messageToPrint = messageToPrint + "<span class=\"smallFormText\"><INPUT TYPE=SUBMIT NAME=\"askForCompileFormSubmit\" CLASS=\"smallFormText\" VALUE=\"Compile\"></span>";
										messageToPrint = messageToPrint + "</FORM>";
										messageToPrint = messageToPrint + "<script type=\"text/javascript\">document.askForCompileForm.askForCompileFormSubmit.focus();</script>";
										messageFromOutside = messageToPrint;
								    }
								} // if (!externalParamFileWritten)
							}
						}
					}
					break;
				}
			} // switch (contextType)
		}


		// --- perform action: run zipped/archived load test program or plugin --------
		if (action.equalsIgnoreCase("startZippedLoadTestProgram") || action.equalsIgnoreCase("startZippedLoadTestProgramNoRezip"))
		{
			// Runs a zipped program. Unless the no-rezip variant was chosen, it first asks whether
			// the zip should be rebuilt when loose files in the current directory are newer.
			boolean rezipBeforeExec = false;

			// --- get path to zipped load test program ---
			String zipPathB64 = request.getParameter("filePath");
			// The Base64 form is kept as well, because the confirm forms below echo it unchanged.
			String zipPath = new Base64Decoder(zipPathB64, true).processString();
			File fZip = new File(zipPath);

			if (!action.equalsIgnoreCase("startZippedLoadTestProgramNoRezip"))
			{
				// --- examine if any file in ZIP file is newer ---
				int entries = 0;
				Vector entryFilesInDirectory = new Vector();
				// Opening a file that is not a readable zip throws, and the exception leaves
				// `execute`.
				ZipFile zip = new ZipFile(fZip);
				Enumeration enu = zip.entries();
				while (enu.hasMoreElements())
				{
					ZipEntry entry = (ZipEntry) enu.nextElement();
					// Counts every entry, including directory entries, while the vector below
					// collects only file entries that exist in the current directory.
					entries++;

					if (!entry.isDirectory())
					{
						String entryName = entry.getName();

						File entryFileInDirectory = new File(dir + fileSeparator + entryName);
						if (entryFileInDirectory.exists())
						{
							entryFilesInDirectory.addElement(entryFileInDirectory);
						}
					}
				}
				zip.close();

				// The age check runs only when each entry has a file in the current directory, so
				// a zip with a directory entry or a missing file always runs as it is. For
				// example, 3 entries with 3 local files are checked; 3 entries with 2 local files
				// are not.
				if (entries == entryFilesInDirectory.size())
				{
					long modifiedZip = fZip.lastModified();
					for (int i=0; i<entryFilesInDirectory.size(); i++)
					{
                        File checkFile = (File) entryFilesInDirectory.elementAt(i);
						// One local file newer than the zip's own modification time is enough to
						// ask for a re-zip.
						if (checkFile.lastModified() > modifiedZip)
						{
							rezipBeforeExec = true;
							break;
						}
					}
				}
			}

			// --- if rezip necessary, issue warning message ---
			if (rezipBeforeExec)
			{
			    // "No" resubmits as `startZippedLoadTestProgramNoRezip`, which skips the age
			    // check. "Yes" resubmits as `startZippedLoadTestProgramYesRezip`, which rebuilds
			    // the zip.
			    String messageToPrint = "<IMG SRC=\"/syteto/webadmininterface/htdocs/NaviagtorBlinkInput.gif\" WIDTH=11 HEIGHT=11 BORDER=0>";
			    messageToPrint = messageToPrint + "File " + fZip.getName() + " out of date. Re-ZIP before executing the load test ?&nbsp;&nbsp;&nbsp;";
			    // --- no-button ---
			    messageToPrint = messageToPrint + "<FORM NAME=\"askForRezipNoForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=POST>";
				messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"startZippedLoadTestProgramNoRezip\">";
				messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + dirB64 + "\">";
				messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"filePath\" VALUE=\"" + zipPathB64 + "\">";
				messageToPrint = messageToPrint + "<span class=\"smallFormText\"><INPUT TYPE=SUBMIT NAME=\"askForRezipNoFormSubmit\" CLASS=\"smallFormText\" VALUE=\"no\"></span>";
				messageToPrint = messageToPrint + "</FORM>";
				messageToPrint = messageToPrint + "&nbsp;&nbsp;&nbsp;";
			    // --- yes-button ---
			    messageToPrint = messageToPrint + "<FORM NAME=\"askForRezipYesForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=POST>";
				messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"startZippedLoadTestProgramYesRezip\">";
				messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + dirB64 + "\">";
				messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"filePath\" VALUE=\"" + zipPathB64 + "\">";
				messageToPrint = messageToPrint + "<span class=\"smallFormText\"><INPUT TYPE=SUBMIT NAME=\"askForRezipYesFormSubmit\" CLASS=\"smallFormText\" VALUE=\"yes\"></span>";
				messageToPrint = messageToPrint + "</FORM>";
				// --- set focus to yes button ---
				messageToPrint = messageToPrint + "<script type=\"text/javascript\">document.askForRezipYesForm.askForRezipYesFormSubmit.focus();</script>";

				messageFromOutside = messageToPrint;
			}
			else // --- if zip file is up to date then execute load test program ---
			{
			    // --- create and run load test program ---
			    response.println("<script type=\"text/javascript\">");
                // Calls `PopupWindowStartLoadTestWeblet`, defined in the header script written
                // earlier, with the zip path and the directory.
                response.println("<!--");
                String targetUrl = "PopupWindowStartLoadTestWeblet('?filePathB64=" + zipPathB64 + "&selectDirB64=" + dirB64 + "');";
                response.println(targetUrl);
                response.println("// -->");
                response.println("</script>");
			}

			highlightFiles.addElement(fZip); // highlight zip file
		}

		// --- perform action: re-zip and start zipped/archived load test program --------
		if (action.equalsIgnoreCase("startZippedLoadTestProgramYesRezip"))
		{
			// Rebuilds the zip from the current directory's copies of its entries, then starts it
			// like the plain run action.
			String zipPathB64 = request.getParameter("filePath");
			String zipPath = new Base64Decoder(zipPathB64, true).processString();
			File fZip = new File(zipPath);

			// --- get entries from zip file ---
			Vector entries = new Vector();
			// Only entry names are kept. The new zip is built from files of these names in the
			// current directory, not from the old zip's data.
			ZipFile zip = new ZipFile(fZip);
			Enumeration enu = zip.entries();
			while (enu.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry) enu.nextElement();
				entries.addElement(entry.getName());
			}
			zip.close();

			// --- re-create zip file ---
			if (fZip.delete())
			{
				// `File.delete` fails while the zip is open elsewhere; the else branch reports
				// that and leaves the old zip untouched.
				fZip = new File(zipPath);

				// New entries get a fresh time from `ZipOutputStream`, and the new zip's own
				// modification time is now. The age check therefore passes on the next run until a
				// source file changes again.
				ZipOutputStream fZipOut = new ZipOutputStream (new FileOutputStream(fZip));

				for (int i=0; i<entries.size(); i++)
				{
				    fZipOut.putNextEntry(new ZipEntry((String) entries.elementAt(i)));
				    // Each entry name is resolved against `dir`.
				    BufferedInputStream is = new BufferedInputStream(new FileInputStream(dir + fileSeparator + (String) entries.elementAt(i)));
				    byte buffer[] = new byte[8192];
				    int bytesRead = 0;

				    while ((bytesRead = is.read(buffer)) != -1) fZipOut.write(buffer, 0, bytesRead);

				    is.close();
				    fZipOut.closeEntry();
				}
				fZipOut.close();

				// --- create and run load test program ---
				response.println("<script type=\"text/javascript\">");
                response.println("<!--");
                String targetUrl = "PopupWindowStartLoadTestWeblet('?filePathB64=" + zipPathB64 + "&selectDirB64=" + dirB64 + "');";
                response.println(targetUrl);
                response.println("// -->");
                response.println("</script>");

				messageFromOutside = "File " + fZip.getName() + " updated";
				highlightFiles.addElement(fZip);
			}
			else
			{
				messageFromOutside = "Error: unable to delete old ZIP file " + fZip.getName() + " - file currently open ?";
				highlightFiles.addElement(fZip);
			}
		}


		// --- perform action: extract files from zip file  --------
		if (action.equalsIgnoreCase("unzipFiles"))
		{
			String zipPathB64 = request.getParameter("filePath");
			String zipPath = new Base64Decoder(zipPathB64, true).processString();
			File fZip = new File(zipPath);

			// Without `unzipDo=1` only the yes/no links are shown; the "yes" link repeats the
			// request with `unzipDo=1`.
			if (request.getParameterAsInt("unzipDo") == 1)
			{
				// Extraction never overwrites. The first pass only looks for existing targets, and
				// the second pass extracts only if none was found.
				boolean errorNoWriteOverExistingFiles = false;

				// --- preparation: check if files to be overwritten exist already ---
				ZipFile zip = new ZipFile(fZip);
				Enumeration enu = zip.entries();
				while (enu.hasMoreElements())
				{
					ZipEntry entry = (ZipEntry) enu.nextElement();
					if (!entry.isDirectory())
					{
						String extractFilePath = dir + fileSeparator + entry.getName();
						// Both `/` and `\` in entry names become the platform separator, so
						// `lib/a.jar` maps to `lib\a.jar` on Windows and stays `lib/a.jar` on
						// Unix.
						extractFilePath = extractFilePath.replace('/', File.separatorChar).replace('\\', File.separatorChar); // compatible with Windows and Unix/Linux

						// The first existing target stops the scan and names that entry in the
						// message; nothing is extracted.
						if ((new File(extractFilePath)).exists())
						{
							messageFromOutside = "No files extracted - overwriting " + entry.getName() + " not supported";
							errorNoWriteOverExistingFiles = true;
							break;
						}
					}
				}
				zip.close();

				// --- extraction of files from zip file ---
				int extracted = 0;
				if (!errorNoWriteOverExistingFiles)
				{
					zip = new ZipFile(fZip);
					enu = zip.entries();
					while (enu.hasMoreElements())
					{
						ZipEntry entry = (ZipEntry) enu.nextElement();
						if (!entry.isDirectory())
						{
							String extractFilePath = dir + fileSeparator + entry.getName();
							extractFilePath = extractFilePath.replace('/', File.separatorChar).replace('\\', File.separatorChar); // compatible with Windows and Unix/Linux
							File fExtract = new File(extractFilePath);
							// An entry whose canonical path does not start with the canonical
							// current directory plus a separator is skipped and not counted. For
							// example `../x.txt` resolves to the parent directory.
							if (!fExtract.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + fileSeparator)) continue;

							// --- create parent directories if necessary ---
							File fExtractDir = new File(fExtract.getParent());
							// Nested entries such as `data/in/a.csv` get their parent directories
							// created first.
							if (!fExtractDir.exists()) fExtractDir.mkdirs();

							System.out.println(">>> --- extractFilePath = " + extractFilePath);

							// --- extract ---
							BufferedInputStream bufIn = new BufferedInputStream(zip.getInputStream(entry));
							BufferedOutputStream bufOut = new BufferedOutputStream(new FileOutputStream(fExtract));

							byte[] buf = new byte[32768]; // extract buffer size
							int bytesRead;
							int bufSize = buf.length;
							bytesRead = bufIn.read(buf, 0, bufSize);
							while(bytesRead != -1)
							{
							    bufOut.write(buf, 0, bytesRead);
							    bytesRead = bufIn.read(buf, 0, bufSize);
							}

							// --- close output stream ---
							bufIn.close();
							bufOut.close();

							// Every extracted file is highlighted. The count excludes directory
							// entries and skipped entries.
							highlightFiles.addElement(fExtract);
							extracted++;
						}
					}
					zip.close();

					messageFromOutside = "" + extracted + " files extracted from " + fZip.getName();
				}
			}
			else
			{
			    // Confirmation uses plain links: "no" only reselects the directory, "yes" repeats
			    // the action with `unzipDo=1`.
			    String targetUrl = "Extract/unzip all files from " + fZip.getName() + " ?&nbsp;&nbsp;&nbsp;";
			    String action2 = request.getRequest() + "?selectDir=" + dirB64;
				targetUrl = targetUrl + "<A HREF=\"" + action2 + "\">no/abort</A>";
				targetUrl = targetUrl + "&nbsp;&nbsp;&nbsp;";
			    action2 = request.getRequest() + "?selectDir=" + dirB64 + "&action=unzipFiles&filePath=" + zipPathB64 + "&unzipDo=1";
				targetUrl = targetUrl + "<A HREF=\"" + action2 + "\">yes</A>";

				messageFromOutside = targetUrl;
				highlightFiles.addElement(fZip);
			}
		}



		// --- perform action: start load test template set --------
		if (action.equalsIgnoreCase("startLoadTestXmlTemplateSet"))
		{
			// Starts every template of a template-set file by printing one
			// `XmlStartLoadTestWebletSetEntry` call per template index.
			String xmlTemplatePathB64 = request.getParameter("filePath");
			String xmlTemplatePath = new Base64Decoder(xmlTemplatePathB64, true).processString();

			// --- read XML set ---
			LoadTestTemplateSetXmlData xmlTemplateSet = LoadTestTemplateSetXmlData.loadFromXml(new File(xmlTemplatePath));

			// --- create and run load test program ---
			response.println("<SCRIPT LANGUAGE=\"JavaScript\">");
			response.println("<!-- start of JavaScript code ---");

			// Index `i` is passed as `templateIndex`, so a set with three templates yields calls
			// with indexes 0, 1 and 2.
			LoadTestTemplateXmlData[] xmlTemplates = xmlTemplateSet.getTemplates();
			for (int i=0; i<xmlTemplates.length; i++)
			{
			    String targetUrl = "XmlStartLoadTestWebletSetEntry('?filePathB64=" + xmlTemplatePathB64 + "&templateIndex=" + i + "&selectDirB64=" + dirB64 + "');";
                response.println(targetUrl);
                // The request thread pauses 50 ms after each printed call.
                Thread.currentThread().sleep(50);
			}
            response.println("// -- end of JavaScript code --- -->");
            response.println("</SCRIPT>");

			highlightFiles.addElement(new File(xmlTemplatePath));
		}


		// ----- empty trash ask ----------------------------------------------------
		if (action.equalsIgnoreCase("emptyTrashAsk") && isTrashDir)
		{
		    // Shown only in the trash view. It asks for confirmation with plain links and
		    // highlights every file that would be deleted.
		    String targetUrl = "<IMG SRC=\"/syteto/webadmininterface/htdocs/NaviagtorBlinkInput.gif\" WIDTH=11 HEIGHT=11 BORDER=0>";
		    targetUrl = targetUrl + "Empty Trash - delete all files ?&nbsp;&nbsp;&nbsp;";
		    String action2 = request.getRequest() + "?selectDir=" + dirB64;
            targetUrl = targetUrl + "<A HREF=\"" + action2 + "\">no/abort</A>";
            targetUrl = targetUrl + "&nbsp;&nbsp;&nbsp;";
		    action2 = request.getRequest() + "?selectDir=" + dirB64 + "&action=emptyTrashDo";
            targetUrl = targetUrl + "<A HREF=\"" + action2 + "\">yes</A>";

            // --- highlight all files to be deleted ---
            DirectoryLookupItem dl = new DirectoryLookupItem(dir, -1);
            // The trash is rescanned here so that the highlight covers exactly the files listed.
            dl.addFileInfo();
            dl.scan();
            File[] fileFiles = dl.getFileFiles();
            for (int i=0; i<fileFiles.length; i++) highlightFiles.addElement(fileFiles[i]);

			messageFromOutside = targetUrl;
		}

		// ----- empty trash do delete ----------------------------------------------
        if (action.equalsIgnoreCase("emptyTrashDo") && isTrashDir)
        {
            // Deletes only the entries returned by `getFileFiles`; subdirectories of the trash are
            // not touched.
            DirectoryLookupItem dl = new DirectoryLookupItem(dir, -1);
            dl.addFileInfo();
            dl.scan();
            File[] fileFiles = dl.getFileFiles();
            for (int i=0; i<fileFiles.length; i++) fileFiles[i].delete();

            messageFromOutside = "Empty Trash - all files deleted";
        }

		// --- multi-select functionality ---
		boolean multiZipDeleteConfirmRequest = false;

        // Base64 paths of the selected files that passed the project directory check. They are
        // kept encoded so confirm forms and the tree can echo them unchanged.
        Vector tmpParams = new Vector();

		// All ten multi-select actions share the selection parsing below; each step has its own
		// block after it.
		if (   action.equalsIgnoreCase("multiZipStart")
			|| action.equalsIgnoreCase("multiZipDo")
			|| action.equalsIgnoreCase("multiZipDoXmlLoadTestTemplateSet")
			|| action.equalsIgnoreCase("multiZipDeleteFiles")
			|| action.equalsIgnoreCase("multiDeleteStart")
			|| action.equalsIgnoreCase("multiDeleteDo")
			|| action.equalsIgnoreCase("multiMoveStart")
			|| action.equalsIgnoreCase("multiMoveDo")
			|| action.equalsIgnoreCase("multiCopyStart")
			|| action.equalsIgnoreCase("multiCopyDo")  )
        {
        	// --- get names of selected files ---
			String params[] = request.getParameterNames();
			for (int i=0; i<params.length; i++)
			{
			    // Checkbox and hidden fields named `selectFile_*` carry the paths. A path that
			    // does not resolve below the top or trash directory is left out of the selection.
			    if (params[i].startsWith("selectFile_") && isInsideProjectDirs(new File(new Base64Decoder(request.getParameter(params[i]), true).processString())))
			    {
			    	tmpParams.addElement(request.getParameter(params[i]));
			    }
			}
        	// `srcFiles[i]` and `dstFiles[i]` belong together. The destination is the same file
        	// name in the current directory, which for move and copy is the target directory the
        	// user clicked in the tree.
        	File[] srcFiles = new File[tmpParams.size()];
        	File[] dstFiles = new File[tmpParams.size()];
        	for (int i=0; i<tmpParams.size(); i++)
			{
        		Base64Decoder paramDecoder = new Base64Decoder( (String) tmpParams.elementAt(i), true);
        		srcFiles[i] = new File(paramDecoder.processString());
        		dstFiles[i] = new File(dir + fileSeparator + srcFiles[i].getName());
				// All selected files are highlighted. Some blocks replace the whole list with just
				// the created file.
				highlightFiles.addElement(srcFiles[i]);
	        }


            // --- zip selected files ---
        	if (action.equalsIgnoreCase("multiZipStart"))
        	{
        		// An empty selection clears `action`, so no later block matches and the checkboxes
        		// are not disabled.
        		if (tmpParams.size() != 0)
        		{
        			// --- if only XML load test templates then offer creation of a template-set ---
        			boolean onlyLoadTestTemplates = true;
        			// When every selected file is an XML load test template, a template-set form
        			// is offered instead of a zip form.
        			for (int i=0; i<srcFiles.length; i++)
        			{
        				if (!PopupDirectoryNavigatorMime.isLoadTestXmlTemplate(srcFiles[i]))
        				{
        					onlyLoadTestTemplates = false;
        					break;
        				}
        			}

        			if (!onlyLoadTestTemplates)
        			{
	        		    // --- offer to user to input zip file name ---
	        		    String proposeZipName = ".zip";
	        			{
		        		    // The first selected load test program gives the proposed zip name;
		        		    // otherwise the proposal is just `.zip`.
		        		    for (int i=0; i<srcFiles.length; i++) // if load test program is selected, then use its filename proposal
		                    {
		        				if (PopupDirectoryNavigatorMime.isLoadTestProgram(srcFiles[i].getPath()))
		        				{
		        					String tmpFname = srcFiles[i].getName();
		        					// Removes the last six characters, the `.class` suffix:
		        					// `MyTest.class` becomes `MyTest`, so the proposal is
		        					// `MyTest.zip`.
		        					tmpFname = tmpFname.substring(0, tmpFname.length() - 6); // cut-off ".class"
		        					proposeZipName = tmpFname + ".zip";
		                            break;
		        				}
		                    }
	        			}

	        		    String messageToPrint = "<IMG SRC=\"/syteto/webadmininterface/htdocs/NaviagtorBlinkInput.gif\" WIDTH=11 HEIGHT=11 BORDER=0>";
	        		    messageToPrint = messageToPrint + "Zip selected files to:&nbsp;&nbsp;&nbsp;";
	        		    messageToPrint = messageToPrint + "<FORM NAME=\"askForZipForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=POST>";
	        		    messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + dirB64 + "\">";
	        			messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"multiZipDo\">";

	        			// --- special feature: ask user at final form ZIP action if all original files to be zipped should be deleted ---
	        			boolean isLoadtestProgram = false;
	        			{
	                	    for (int i=0; i<srcFiles.length; i++)
	                        {
	                    	    if (PopupDirectoryNavigatorMime.isLoadTestProgram(srcFiles[i].getPath()))
	                    	    {
	                    	    	isLoadtestProgram = true;
	                    	    	break;
	                    	    }
	                        }
	        			}
	        			// The follow-up question about deleting the zipped originals is requested
	        			// only when no load test program is among the selected files.
	        			if (!isLoadtestProgram) messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"multiZipDoAskDelete\" VALUE=\"1\">";

	        			for (int i=0; i<tmpParams.size(); i++)
	                    {
	        				// The selection is renumbered from 0 in the hidden fields. Only the
	        				// `selectFile_` prefix matters when the next request parses it.
	        				messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectFile_" + i + "\" VALUE=\"" + (String) tmpParams.elementAt(i) + "\">";
	                    }
	        			messageToPrint = messageToPrint + "<span class=\"smallFormText\"><INPUT TYPE=TEXT CLASS=\"smallFormText\" SIZE=24 MAXLENGTH=100 NAME=\"zipFileName\" VALUE=\"" + proposeZipName + "\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>";
				        messageToPrint = messageToPrint + "<span class=\"smallFormText\"><INPUT TYPE=SUBMIT NAME=\"askForZipFormSubmit\" CLASS=\"smallFormText\" VALUE=\"Continue\"></span>";
					    messageToPrint = messageToPrint + "</FORM>";
					    // --- set focus to continue button ---
					    messageToPrint = messageToPrint + "<script type=\"text/javascript\">document.askForZipForm.askForZipFormSubmit.focus();</script>";

					    messageFromOutside = messageToPrint;
        			}
        			else
        			{
	        		    String messageToPrint = "<IMG SRC=\"/syteto/webadmininterface/htdocs/NaviagtorBlinkInput.gif\" WIDTH=11 HEIGHT=11 BORDER=0>";
	        		    messageToPrint = messageToPrint + "Create load test template-set.&nbsp;&nbsp;&nbsp;";
	        		    messageToPrint = messageToPrint + "<FORM NAME=\"askForSetForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=POST>";
	        		    messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + dirB64 + "\">";
	        			messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"multiZipDoXmlLoadTestTemplateSet\">";
	        			for (int i=0; i<tmpParams.size(); i++)
	                    {
	        				messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectFile_" + i + "\" VALUE=\"" + (String) tmpParams.elementAt(i) + "\">";
	                    }
	        			messageToPrint = messageToPrint + "XML file name:&nbsp;";
	        			messageToPrint = messageToPrint + "<span class=\"smallFormText\"><INPUT TYPE=TEXT CLASS=\"smallFormText\" SIZE=24 MAXLENGTH=100 NAME=\"zipFileName\" VALUE=\".xml\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>";
	        			messageToPrint = messageToPrint + "Label of template-set:&nbsp;";
				        messageToPrint = messageToPrint + "<span class=\"smallFormText\"><INPUT TYPE=TEXT CLASS=\"smallFormText\" SIZE=24 MAXLENGTH=100 NAME=\"setLabel\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>";
				        messageToPrint = messageToPrint + "<span class=\"smallFormText\"><INPUT TYPE=SUBMIT CLASS=\"smallFormText\" VALUE=\"Continue\"></span>";
					    messageToPrint = messageToPrint + "</FORM>";
					    // --- set focus to filename input field ---
					    messageToPrint = messageToPrint + "<script type=\"text/javascript\">document.askForSetForm.zipFileName.focus();</script>";

					    messageFromOutside = messageToPrint;
        			}
        		}
        		else
        		{
        			messageFromOutside = "Input Error - No Files Selected";
        			// Clearing `action` here also stops the checkbox and tree logic from treating
        			// the selection as pending.
        			action = "";
        		}
        	}

        	// --- main action create load test template set of selected load test XML templates ---
    	    if (action.equalsIgnoreCase("multiZipDoXmlLoadTestTemplateSet"))
    	    {
    	    	action = "";
        		// A name without any dot gets `.xml` appended, so `suite` becomes `suite.xml`. A
        		// name that already has another extension is rejected below.
        		String zipFileName = request.getParameterString("zipFileName").trim();
        		if (zipFileName.length() > 0 && zipFileName.indexOf(".") == -1) zipFileName = zipFileName + ".xml";
        		File zipFile = new File(dir + fileSeparator + zipFileName);

        		// Requires a valid file name ending in `.xml` that is at least 5 characters long,
        		// so the bare `.xml` (4 characters) of the proposal is rejected.
        		if (!isValidFileName(zipFileName) || !zipFileName.endsWith(".xml") || zipFileName.length() < 5)
        		{
    				messageFromOutside = "No load test templates added - invalid filename for template-set";
        		}
    			else
    			{
    				if (zipFile.exists())
    				{
    					// An existing set of the same name is deleted outright, not moved to the
    					// trash.
    					zipFile.delete();
	        			zipFile = new File(dir + fileSeparator + zipFileName);
    				}

                    // --- create XML part ---
    	            String setLabel = request.getParameterString("setLabel").trim();
    	            LoadTestTemplateSetXmlData setXmlData = new LoadTestTemplateSetXmlData(setLabel);

					for (int i=0; i<srcFiles.length; i++)
					{
						// Each selected template is loaded and added in selection order.
						LoadTestTemplateXmlData xmlData = LoadTestTemplateXmlData.loadFromXml(srcFiles[i]);
						setXmlData.addTemplate(xmlData);
					}

					// --- actually save XML set data ---
					if (setXmlData.saveToXml(dir + fileSeparator + zipFileName))
					{
	    				// When `saveToXml` returns false, no message is set here and the page
	    				// shows none.
	    				messageFromOutside = zipFile.getName() + " created (" + tmpParams.size() + " load test template added)";
					}

    				multiZipDeleteConfirmRequest = false;
    				// The highlight is replaced so that only the new set file is marked, not the
    				// selected templates.
    				highlightFiles = new Vector();
    				highlightFiles.addElement(zipFile);
    			}
    	    }

        	// --- main action create zip file from selected files ---
    	    if (action.equalsIgnoreCase("multiZipDo"))
    	    {
    	    	action = "";
        		String zipFileName = request.getParameterString("zipFileName").trim();
        		// Same naming rule as for template sets: `backup` becomes `backup.zip`, and the
        		// bare `.zip` of the proposal is rejected because it is only 4 characters long.
        		if (zipFileName.length() > 0 && zipFileName.indexOf(".") == -1) zipFileName = zipFileName + ".zip";
        		File zipFile = new File(dir + fileSeparator + zipFileName);

        		if (!isValidFileName(zipFileName) || !zipFileName.endsWith(".zip") || zipFileName.length() < 5)
        		{
    				messageFromOutside = "No files zipped - invalid zip-filename";
        		}
    			else
    			{
    				if (zipFile.exists())
    				{
    					// An existing zip of that name is deleted outright, not moved to the
    					// trash.
    					zipFile.delete();
	        			zipFile = new File(dir + fileSeparator + zipFileName);
    				}

    				ZipOutputStream zipFileOutputStream = new ZipOutputStream (new FileOutputStream(zipFile));

					for (int i=0; i<srcFiles.length; i++)
					{
					    // Entries use bare file names, so the zip holds the selected files flat,
					    // without their directories.
					    zipFileOutputStream.putNextEntry(new ZipEntry(srcFiles[i].getName()));
					    BufferedInputStream is = new BufferedInputStream(new FileInputStream(srcFiles[i]));
					    byte buffer[] = new byte[8192];
					    int bytesRead = 0;

					    while ((bytesRead = is.read(buffer)) != -1) zipFileOutputStream.write(buffer, 0, bytesRead);

					    is.close();
					    zipFileOutputStream.closeEntry();
					}
					zipFileOutputStream.close();

    				// --- special feature: ask user at final form ZIP action if all original files to be zipped should be deleted ---
					if (request.getParameterAsInt("multiZipDoAskDelete") == 1)
					{
					// --- add form for ZIP and delete continuation ---
					String messageToPrint = "";
					// The hidden form carries the zip name and the selection to
					// `multiZipDeleteFiles`; the "yes" link below submits it through JavaScript.
					messageToPrint = messageToPrint + "<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" NAME=\"multiZipDeleteForm\" METHOD=POST>";
				    messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + dirB64 + "\">";
					messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"multiZipDeleteFiles\">";
					messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"zipFileName\" VALUE=\"" + zipFileName + "\">";
	    			for (int i=0; i<tmpParams.size(); i++)
	                {
	    				messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectFile_" + i + "\" VALUE=\"" + (String) tmpParams.elementAt(i) + "\">";
	                }
					messageToPrint = messageToPrint + "</FORM>";

					messageToPrint = messageToPrint + zipFile.getName() + " created (" + tmpParams.size() + " entries) - delete zipped/archived files ?";

					messageToPrint = messageToPrint + "&nbsp;&nbsp;&nbsp;";
					// `action` is reused to build the link URLs. It no longer matches any action
					// name, so the later action checks in this request do not fire.
					action = request.getRequest() + "?selectDir=" + dirB64;
					messageToPrint = messageToPrint + "<A HREF=\"" + action + "\">no</A>";

					messageToPrint = messageToPrint + "&nbsp;&nbsp;&nbsp;";
					action = "javascript:document.multiZipDeleteForm.submit()";
					messageToPrint = messageToPrint + "<A HREF=\"" + action + "\">yes</A>";

					// Keeps all checkboxes disabled while the delete question is open; see the
					// checkbox column further down.
					multiZipDeleteConfirmRequest = true;
					messageFromOutside = messageToPrint;

					Vector nextHighlightFiles = new Vector();
					nextHighlightFiles.addElement(zipFile);
					// The zip is highlighted on the page that follows the delete question,
					// whichever link is chosen.
					WebAdminHashtable.setAttribute("nextHighlightFileVector", nextHighlightFiles);
					} else { // --- special feature not requested by user, just tell that ZIP file has been created ---

						// Without the delete question, only the new zip is highlighted.
						messageFromOutside = zipFile.getName() + " created (" + tmpParams.size() + " entries)";
						multiZipDeleteConfirmRequest = false;
						highlightFiles = new Vector();
						highlightFiles.addElement(zipFile);
					}
    			}
    	    }

    	    // --- delete zipped/archived files after final user confirmation ---
    	    if (action.equalsIgnoreCase("multiZipDeleteFiles"))
    	    {
    	    	action = "";
        		// The zip name is used only in the message.
        		String zipFileName = request.getParameterString("zipFileName").trim();

				for (int i=0; i<srcFiles.length; i++)
				{
					// Deletes permanently, without the trash step that `multiDeleteDo` uses.
					srcFiles[i].delete();
				}

				if (srcFiles.length > 1) messageFromOutside = "" + srcFiles.length + " Files deleted (zipped to " + zipFileName + ")";
				else messageFromOutside =   "File " + srcFiles[0].getName() + " deleted (zipped to " + zipFileName + ")";
    	    }

        	// --- move selected files: ask user for target directory ---
        	if (action.equalsIgnoreCase("multiMoveStart"))
        	{
        		// With files selected, only a prompt is shown. The tree, set up further down,
        		// carries the selection and `multiMoveDo` in its links, so clicking a target
        		// directory performs the move.
        		if (tmpParams.size() == 0)
        		{
        			messageFromOutside = "Input Error - No Files Selected";
        			action = "";
        		}
        		else messageFromOutside = "<IMG SRC=\"/syteto/webadmininterface/htdocs/NaviagtorBlinkInput.gif\" WIDTH=11 HEIGHT=11 BORDER=0>Move Files - Select Target Directory";
        	}

        	// --- move; main action ---
    	    if (action.equalsIgnoreCase("multiMoveDo"))
    	    {
    	    	action = "";
        		// Any selected file whose name already exists in the target directory stops the
        		// whole move; the message names the first such file.
        		Vector checkForExisingDstFiles = new Vector();
        		for (int i=0; i<dstFiles.length; i++)
				{
        			if (dstFiles[i].exists()) checkForExisingDstFiles.addElement(dstFiles[i]);
				}
        		if (checkForExisingDstFiles.size() > 0)
        		{
        			messageFromOutside = "No files moved - overwriting existing files not supported:&nbsp;&nbsp;" + ((File)checkForExisingDstFiles.elementAt(0)).getName();
        		}
        		else
        		{
    				for (int i=0; i<srcFiles.length; i++)
    				{
    					// Moves by `renameTo` into the target directory; its return value is not
    					// checked, so each file's own success is not reported.
    					srcFiles[i].renameTo(dstFiles[i]);
    				}

    				if (srcFiles.length > 1) messageFromOutside = "" + srcFiles.length + " Files moved";
    				else messageFromOutside =   "File " + srcFiles[0].getName() + " moved";
        		}
    	    }


        	// --- delete selected files: ask user for confirmation ---
        	if (action.equalsIgnoreCase("multiDeleteStart"))
        	{
        		if (tmpParams.size() == 0)
        		{
        			messageFromOutside = "Input Error - No Files Selected";
        			action = "";
        		}
        		else
        		{
    				// The confirm form carries the selection and `multiDeleteDo`. "yes" submits it
    				// and "no/abort" only reselects the directory.
    				String messageToPrint = "<IMG SRC=\"/syteto/webadmininterface/htdocs/NaviagtorBlinkInput.gif\" WIDTH=11 HEIGHT=11 BORDER=0>";

        			if (tmpParams.size() == 1) messageToPrint = messageToPrint + "Delete " + srcFiles[0].getName() + " ?&nbsp;&nbsp;&nbsp;";
        			else messageToPrint = messageToPrint + "Delete selected Files ?&nbsp;&nbsp;&nbsp;";

					messageToPrint = messageToPrint + "<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" NAME=\"multiDeleteFormDo\" METHOD=POST>";
					messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"multiDeleteDo\">";
				    messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + dirB64 + "\">";
					for (int i=0; i<tmpParams.size(); i++)
	                {
	    				messageToPrint = messageToPrint + "<INPUT TYPE=HIDDEN NAME=\"selectFile_" + i + "\" VALUE=\"" + (String) tmpParams.elementAt(i) + "\">";
	                }
					messageToPrint = messageToPrint + "</FORM>";

					messageToPrint = messageToPrint + "<A HREF=\"" + request.getRequest() + "?selectDir=" + dirB64 + "\">no/abort</A>";
					messageToPrint = messageToPrint + "&nbsp;&nbsp;&nbsp;";
					messageToPrint = messageToPrint + "<A HREF=\"javascript:document.multiDeleteFormDo.submit()\">yes</A>";

					messageFromOutside = messageToPrint;
        		}
        	}

        	// --- delete; main action ---
    	    if (action.equalsIgnoreCase("multiDeleteDo"))
    	    {
    	    	action = "";
				// Outside the trash each file is moved there, replacing a same-named trash file.
				// In the trash view the file is deleted for good.
				for (int i=0; i<srcFiles.length; i++)
				{
					if (!isTrashDir)
					{
						// --- move files to Trash directory and remove older file ---
    					File fileInTrashDir = new File(WebAdmin.getMyTestsTrashPath() + fileSeparator + srcFiles[i].getName());
						if (fileInTrashDir.exists()) fileInTrashDir.delete();
						srcFiles[i].renameTo(fileInTrashDir);
					}
					else srcFiles[i].delete(); // --- directly delete file
				}

				if (srcFiles.length > 1) messageFromOutside = "" + srcFiles.length + " Files deleted";
				else messageFromOutside =   "File " + srcFiles[0].getName() + " deleted";
    	    }


        	// --- copy selected files: ask user for target directory ---
        	if (action.equalsIgnoreCase("multiCopyStart"))
        	{
        		// Like the move prompt, and the tree links carry `multiCopyDo`. The only
        		// difference between the two branches below is the singular or plural wording.
        		if (tmpParams.size() == 0)
        		{
        			messageFromOutside = "Input Error - No Files Selected";
        			action = "";
        		}
        		else
        		{
        			if (tmpParams.size() == 1) messageFromOutside = "<IMG SRC=\"/syteto/webadmininterface/htdocs/NaviagtorBlinkInput.gif\" WIDTH=11 HEIGHT=11 BORDER=0>Copy File - Select Target Directory";
        			else
        			{
        				messageFromOutside = "<IMG SRC=\"/syteto/webadmininterface/htdocs/NaviagtorBlinkInput.gif\" WIDTH=11 HEIGHT=11 BORDER=0>Copy Files - Select Target Directory";
        			}
        		}
        	}

        	// --- copy; main action ---
    	    if (action.equalsIgnoreCase("multiCopyDo"))
    	    {
    	    	action = "";
        		// Same rule as for moving: one existing target name stops the whole copy.
        		Vector checkForExisingDstFiles = new Vector();
        		for (int i=0; i<dstFiles.length; i++)
				{
        			if (dstFiles[i].exists()) checkForExisingDstFiles.addElement(dstFiles[i]);
				}
        		if (checkForExisingDstFiles.size() > 0)
        		{
        			messageFromOutside = "No files copied - overwriting existing files not supported:&nbsp;&nbsp;" + ((File)checkForExisingDstFiles.elementAt(0)).getName();
        		}
        		else
        		{
    				for (int i=0; i<srcFiles.length; i++)
    				{
    				    // --- copy ---
    				    BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(srcFiles[i]));
    				    // Copies byte by byte in 32 KB chunks, so the copies get the current time
    				    // as their modification date.
    				    BufferedOutputStream bufOut = new BufferedOutputStream(new FileOutputStream(dstFiles[i]));

    				    byte[] buf = new byte[32768]; // copy buffer size
    				    int bytesRead;
    				    int bufSize = buf.length;
    				    bytesRead = bufIn.read(buf, 0, bufSize);
    				    while(bytesRead != -1)
    				    {
    				        bufOut.write(buf, 0, bytesRead);
    				        bytesRead = bufIn.read(buf, 0, bufSize);
    				    }

    				    // --- done ---
    				    bufIn.close();
    				    bufOut.close();
    				}

    				if (srcFiles.length > 1) messageFromOutside = "" + srcFiles.length + " Files copied";
    				else messageFromOutside =   "File " + srcFiles[0].getName() + " copied";
        		}
    	    }
		}


		// --- create JavaScript functions --------------------------------------------------
		response.println("<SCRIPT LANGUAGE=\"JavaScript\">");
		// Each helper puts a first-step action into the hidden `action` field of the `multiSelect`
		// form and submits it together with the checked `selectFile_` boxes.
		response.println("<!-- start of JavaScript code ---");

		response.println("");
		response.println("function submitMultiZip()");
		response.println("{");
		response.println("  document.multiSelect.action.value = \"multiZipStart\";");
		response.println("  document.multiSelect.submit();");
		response.println("}");

		response.println("");
		response.println("function submitMultiDelete()");
		response.println("{");
		response.println("  document.multiSelect.action.value = \"multiDeleteStart\";");
		response.println("  document.multiSelect.submit();");
		response.println("}");

		response.println("");
		response.println("function submitMultiMove()");
		response.println("{");
		response.println("  document.multiSelect.action.value = \"multiMoveStart\";");
		response.println("  document.multiSelect.submit();");
		response.println("}");

		response.println("");
		response.println("function submitMultiCopy()");
		response.println("{");
		response.println("  document.multiSelect.action.value = \"multiCopyStart\";");
		response.println("  document.multiSelect.submit();");
		response.println("}");

		response.println("");
		response.println("// -- end of JavaScript code --- -->");
		response.println("</SCRIPT>");


		// --- list current and down directories and files ------------------------------------
		DirectoryLookupItem dl = new DirectoryLookupItem(dir, -1);
		// The directory is scanned only now, after every action has run, so the list shows files
		// created, moved or deleted by this request.
		dl.addFileInfo();
		dl.scan();

		// --- get and sort current file list ---
		File[] fileFiles = dl.getFileFiles();

		// --- get sort parameters ---
		String sortBy = request.getParameterString("sortFilesBy");
		// Missing sort parameters fall back to the stored values, and by default to name,
		// descending order not requested. The column links send lowercase `file` or `modified`,
		// which match below because the comparison ignores case.
		String sortDirection = request.getParameterString("sortDirection");
		if (sortBy.length() == 0)        sortBy        = WebAdminHashtable.getString("DirectoryNavigatorSortFilesBy", "File");
		if (sortDirection.length() == 0) sortDirection = WebAdminHashtable.getString("DirectoryNavigatorSortDirection", "down");

		// `up` sorts in reverse and any other direction sorts normally. A `sortBy` other than
		// `File` or `Modified` leaves the scan order.
		if (sortBy.equalsIgnoreCase("File"))
		{
			if (sortDirection.equalsIgnoreCase("up")) DirectoryLookupItem.sortFileFilesByNameReverse(fileFiles);
			else DirectoryLookupItem.sortFileFilesByName(fileFiles);
		}
		if (sortBy.equalsIgnoreCase("Modified"))
		{
			if (sortDirection.equalsIgnoreCase("up")) DirectoryLookupItem.sortFileFilesByLastModifiedReverse(fileFiles);
			else DirectoryLookupItem.sortFileFilesByLastModified(fileFiles);
		}

		// --- write sort parameters back to hashtable ---
		WebAdminHashtable.putString("DirectoryNavigatorSortFilesBy",    sortBy);
		// The effective values are stored so the next request without sort parameters keeps the
		// same order.
		WebAdminHashtable.putString("DirectoryNavigatorSortDirection", sortDirection);

		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");

		// ------------------------------------------------------------------------------------------
		// print directory header line
		// ------------------------------------------------------------------------------------------

  		response.println("<TR>");
  		// Directory header bar: full path, then the directory icons, or only the empty-trash icon
  		// in the trash view.
  		response.println("<TD COLSPAN=2 NOWRAP>");
  		if (dir != null)
  		{
  			response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1><TR BGCOLOR=\"" + BAR_BG_COLOR + "\">");
  			// The full path is printed as it is, in bold.
  			response.print("<TD NOWRAP WIDTH=100%>&nbsp;<B>" + dir + "</B></TD>");
		    if (!isTrashDir)
		    {
		        String url = "?action=newFile&selectDirB64=" + dirB64;
		        response.print("<TD>" + icon("fileNew.gif", "New Text File", "javascript:PopupWindowTextFileWeblet('" + url + "')") + "</TD>");

		        url = "/syteto/webadmininterface/PopupDirectoryNavigatorActionWeblet?action=newDir&selectDir=" + dirB64;
		        url = "javascript:PopupDirectoryNavigatorActionWeblet('" + url + "')";
		        response.print("<TD>" + icon("DirectoryNew.gif", "Create Directory", url) + "</TD>");

				// Delete is offered only for an empty directory (no files, no subdirectories)
				// other than the top, compared ignoring case. The link selects the parent, so
				// after deletion the page shows the parent; otherwise a grey icon without a link
				// is shown.
				if (fileFiles.length == 0 && dl.getDirectoryFiles().length == 0 && !dir.equalsIgnoreCase(TOP_DIR))
				{
					String dirB64Up = Base64Encoder.encodeForCGI((new File(dir)).getParentFile().getPath());
					url = request.getRequest() + "?action=deleteDir&delDir=" + dirB64 + "&selectDir=" + dirB64Up;
					response.print("<TD>" + icon("DirectoryDelete.gif", "Delete Directory", url) + "</TD>");
				}
				else response.print("<TD>" + icon("DirectoryDeleteGrey.gif", "") + "</TD>");

				url = "/syteto/webadmininterface/PopupDirectoryNavigatorActionWeblet?action=dirDetail&selectDir=" + dirB64;
		        url = "javascript:PopupDirectoryNavigatorActionWeblet('" + url + "')";
		        response.println("<TD>" + icon("DirectoryDetail.gif", "Rename Directory", url) + "</TD>");
		    }
		    else
		    {
		        String url = request.getRequest() + "?action=emptyTrashAsk&selectDir=" + dirB64;
		        response.print("<TD>" + icon("TrashEmpty.gif", "Empty Trash - Delete All Files", url) + "</TD>");
		    }
			response.println("</TR></TABLE>");
  		}
  		response.println("</TD>");
		response.println("</TR>");

		// ------------------------------------------------------------------------------------------
		// print error/info line
		// ------------------------------------------------------------------------------------------

		response.print("<TR>"); // ----------------- BEGIN OF HEADER ----------------- //

		// Without a message a filler cell keeps the row height at 20, so the layout does not jump
		// when a message appears.
		if (messageFromOutside == null)
		{
			response.print("<TD NOWRAP COLSPAN=2 HEIGHT=20>"); // filler
			response.print("&nbsp;");
			response.print("</TD>");
		}
		else
		{
			// The message goes in unescaped, because several actions put forms, links and scripts
			// into it.
			response.print("<TD NOWRAP COLSPAN=2 HEIGHT=20 ALIGN=CENTER BGCOLOR=" + BAR_BG_COLOR_MSG + " WIDTH=100%>&nbsp;<FONT COLOR=\"" + BAR_COLOR_MSG + "\"><B>" + messageFromOutside + "</B></FONT>&nbsp;</TD>");
		}

		response.println("</TR>"); // ----------------- END OF HEADER ----------------- //
	    response.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD></TR>");

		// ------------------------------------------------------------------------------------------
		// print tree
		// ------------------------------------------------------------------------------------------

		// open new cell
		response.println("<TR>");
		response.println("<TD NOWRAP VALIGN=TOP>");

		// write tree
		DirectoryLookupHtmlTree tree = new DirectoryLookupHtmlTree(request, response, TOP_DIR, TREE_BG_COLOR);
		// The tree is always rooted at the top directory. Clicks go back to this same request
		// path, with the current and trash directories marked.
		tree.setSelectUrlAction(request.getRequest());
		tree.setSelectDir(dir);
		tree.setTrashDir(TRASH_DIR);

		// --- special feature for multi-select commands ---
		if (   action.equalsIgnoreCase("multiDeleteStart")
			|| action.equalsIgnoreCase("multiMoveStart")
			|| action.equalsIgnoreCase("multiCopyStart"))
		{
			// During a pending delete, move or copy, each tree link also carries the selection as
			// hidden parameters.
			for (int i=0; i<tmpParams.size(); i++)
            {
				tree.addHiddenParam("selectFile_" + i, (String) tmpParams.elementAt(i));
            }
			// --- change action to transfer it to next directory tree hyperlinks  ---
			// --- so that the internal tree will select the next target directory ---
			if (action.equalsIgnoreCase("multiMoveStart")) tree.addHiddenParam("action", "multiMoveDo");
			// For move and copy the action is also replaced by its second step, so choosing a
			// directory in the tree completes the operation there.
			if (action.equalsIgnoreCase("multiCopyStart")) tree.addHiddenParam("action", "multiCopyDo");
		}

		// --- write tree HTML code ---
		tree.display();

		response.println("</TD>");

		// ------------------------------------------------------------------------------------------
		// print file list
		// ------------------------------------------------------------------------------------------

		// --- get and store display details selection ---
		String displayAnnotationDetails = request.getParameterString("displayAnnotationDetails");
		// The annotation switch is stored only when sent. It is stored before the column headers
		// are drawn, so the toggle icon in the name header already shows the new state.
		if (displayAnnotationDetails.length() > 0) WebAdminHashtable.putString("DirectoryNavigatorDisplayAnnotationDetails", displayAnnotationDetails);

		boolean displayAnnotationDetails_b = WebAdminHashtable.getString("DirectoryNavigatorDisplayAnnotationDetails", "0").equalsIgnoreCase("1");

		// open a form over the file table because this is a multi-select list
		if (dir != null)
		{
			// The file table sits inside the `multiSelect` form that the multi-action functions
			// submit. Its hidden `action` starts empty.
			response.println("<TD NOWRAP VALIGN=TOP BGCOLOR=" + TREE_BG_COLOR + ">");
			response.println("<FORM ACTION=\"" + request.getRequest() + "\" NAME=\"multiSelect\" METHOD=POST>");

			// --- transfer selected directory ---
			response.println("<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + dirB64 + "\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"\">");

			response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");

			response.println("<TR>");

			// ----------------------------------------------------
			// column: upload file
			// ----------------------------------------------------

			String url = "/syteto/webadmininterface/PopupDirectoryNavigatorActionWeblet?action=uploadFile&selectDir=" + dirB64;
	        // Upload opens a small action popup for the current directory.
	        url = "javascript:PopupDirectoryNavigatorActionWeblet('" + url + "')";
	        response.println("<TD>" + icon("fileUpload.gif", "Upload File", url) + "</TD>");

			// ----------------------------------------------------
			// column: spacing
			// ----------------------------------------------------
			response.println("<TD>" + blank(10,1) + "</TD>");

		    // ----------------------------------------------------
		    // column: file names
		    // ----------------------------------------------------
    		if (dir.endsWith(fileSeparator + "Plugins") && !key.isOnlyDemo())
			{
				// In a directory named `Plugins` (case-sensitive match on the last path part), and
				// when not in demo mode, the name header also gets a "create plug-in template"
				// icon.
				url = "javascript:PopupCreatePluginTemplate('" + dirB64 + "')";

				response.println("<TD NOWRAP WIDTH=" + NAME_WIDTH + "><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    	        response.println("<TD NOWRAP>" + displaySortUpDown(request, "File", dirB64, sortBy, sortDirection) + "</TD>");
    	        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=1></TD>");
    	        response.println("<TD NOWRAP>" + icon("newPlugin.gif", "Create Plug-in Template", url) + "</TD>");
    	        response.println("</TR></TABLE></TD>");
			} else response.println("<TD NOWRAP WIDTH=" + NAME_WIDTH + ">" + displaySortUpDown(request, "File", dirB64, sortBy, sortDirection) + "</TD>");

			// ----------------------------------------------------
			// column: spacing
			// ----------------------------------------------------
			response.println("<TD>" + blank(10,1) + "</TD>");

		    // ----------------------------------------------------
		    // column: file sizes
		    // ----------------------------------------------------
			response.println("<TD NOWRAP WIDTH=" + SIZE_WIDTH + "><B>Size</B></TD>");

			// ----------------------------------------------------
			// column: spacing
			// ----------------------------------------------------
			response.println("<TD>" + blank(10,1) + "</TD>");

			// ----------------------------------------------------
			// column: modified dates
			// ----------------------------------------------------
			response.println("<TD NOWRAP WIDTH=" + DATE_WIDTH + ">" + displaySortUpDown(request, "Modified", dirB64, sortBy, sortDirection) + "</TD>");

			// ----------------------------------------------------
			// column: spacing
			// ----------------------------------------------------
			response.println("<TD>" + blank(10,1) + "</TD>");

			// ----------------------------------------------------
			// column: multi actions
			// ----------------------------------------------------
			response.println("<TD BGCOLOR=\"" + SELECT_COLOR + "\">" + icon("fileZip.gif",  "Zip Selected Files", "Javascript:submitMultiZip()") + "</TD>"); // zip
			// The four multi-action icons call the JavaScript helpers written above.
			response.println("<TD BGCOLOR=\"" + SELECT_COLOR + "\">" + icon("fileCopy.gif", "Copy Selected Files", "Javascript:submitMultiCopy()") + "</TD>");  // copy
			response.println("<TD BGCOLOR=\"" + SELECT_COLOR + "\">" + icon("fileDelete.gif", "Delete Selected Files", "Javascript:submitMultiDelete()") + "</TD>"); // delete
			response.println("<TD BGCOLOR=\"" + SELECT_COLOR + "\">" + icon("fileMove.gif", "Move Selected Files", "Javascript:submitMultiMove()") + "</TD>"); // move

			response.println("</TR>"); // end of file list header

			// --- table header line 2 of 2 --------------------------------------------------------
			response.println("<TR>");

			// ----------------------------------------------------
			// columns: separation line
			// ----------------------------------------------------
			response.println("<TD NOWRAP><HR SIZE=1></TD>");
			// ----------------------------------------------------
			// column: spacing
			// ----------------------------------------------------
			response.println("<TD>" + blank(10,1) + "</TD>");
			// ----------------------------------------------------
			response.println("<TD NOWRAP><HR SIZE=1></TD>");
			// ----------------------------------------------------
			// column: spacing
			// ----------------------------------------------------
			response.println("<TD>" + blank(10,1) + "</TD>");
			// ----------------------------------------------------
			response.println("<TD NOWRAP><HR SIZE=1</TD>");
			// ----------------------------------------------------
			// column: spacing
			// ----------------------------------------------------
			response.println("<TD>" + blank(10,1) + "</TD>");
			// ----------------------------------------------------
			response.println("<TD NOWRAP><HR SIZE=1></TD>");
			// ----------------------------------------------------
			// column: spacing
			// ----------------------------------------------------
			response.println("<TD>" + blank(10,1) + "</TD>");
			// ----------------------------------------------------
			// column: multi select
			// ----------------------------------------------------
			response.println("<TD BGCOLOR=\"" + SELECT_COLOR + "\">" + blank(20,1) + "</TD>");
			// ----------------------------------------------------
			response.println("<TD NOWRAP COLSPAN=3><HR SIZE=1></TD>");

			response.println("</TR>"); // end of file list header

			// ---------------- print file list --------------------------------------------------------
			GenericPluginClassLoader[] loader = WebAdmin.loadPluginList(1);

			// One row per file, plus a second row under it when a non-blank comment is shown.
			for (int i=0; i<fileFiles.length; i++)
			{
				// The Base64 path is used in every row link and as the checkbox value.
				// `checkedDisabled` compares it with the selection as an exact string.
				String fName64 = Base64Encoder.encodeForCGI(fileFiles[i].getPath());
				boolean isLoadtestProgram = PopupDirectoryNavigatorMime.isLoadTestProgram(fileFiles[i].getAbsolutePath());
				boolean isZipPackage = PopupDirectoryNavigatorMime.isZipFileWithLoadTestProgram(fileFiles[i]);

				// Comments are built only while annotations are switched on. The checks below run
				// in order, and a later match overwrites an earlier comment.
				String fileComment = null;
				{
					// --- get comment ---
					if (displayAnnotationDetails_b)
					{
	     				// For a session dump only its comment is used, read from a partial read of
	     				// the file.
	     				if (PopupDirectoryNavigatorMime.isProxyDataDump(fileFiles[i].getName()))
						{
	     					ProxyDataDump dataDump = PopupDirectoryNavigatorMime.readProxyDataDumpPartially(fileFiles[i]);
							if (dataDump != null) fileComment = dataDump.getComment();
						}

	     				if (PopupDirectoryNavigatorMime.isPerformanceData(fileFiles[i].getName()))
						{
	     					PerformanceData perfData = PopupDirectoryNavigatorMime.readPerformanceDataPartially(fileFiles[i]);
							if (perfData != null)
							{
								// A performance data file starts with its annotation, and files at
								// or above a version label also get a preview summary.
								fileComment = perfData.getExecutorsAnnotation();

								// Plain string comparison against the label `V4.0-A`: `V4.1`
								// passes, while `V3.9` sorts lower and gets no preview.
								if (perfData.getPrxVersion().compareTo("V4.0-A") >= 0)  // preview data only for newer versions
								{
									float webTransactionPerSecond  = perfData.getPreviewWebTransactionRate();
									float sessionFailureRate  = perfData.getPreviewSessionFailureRate();
									long testDuration         = perfData.getPreviewTestDurationSeconds();

									StringBuffer infoB = new StringBuffer(60);
									// The ` | ` separator is added only when an annotation exists,
									// so an unannotated file shows just the figures.
									if (fileComment.length() > 0) infoB.append(" | ");
									infoB.append(Lib.formatFloat(webTransactionPerSecond, 1));
									infoB.append(" tr/sec, ");
									infoB.append(Math.round(sessionFailureRate));
									infoB.append("% failed, ");
									infoB.append(Lib.formatElapsedSeconds((int)testDuration));
									infoB.append(" exec");

									// The annotation is cut so that annotation plus figures fit
									// the 105 characters used for the comment row. With 40
									// characters of figures, the annotation is cut to 65.
									if (fileComment.length() > 0) fileComment = Lib.truncateString(fileComment, 105 - infoB.length(), "..."); // truncate comment

									// --- display test duration, failure rate, etc.
									fileComment = fileComment + infoB.toString();
								}
							}
						}

	     				if (isLoadtestProgram)
	     				{
	        				// A load test program's comment is its test description.
	        				fileComment = new PopupDirectoryNavigatorMimeLoadTestClass(fileFiles[i].getAbsolutePath()).getTestDescription();
	     				}

						if (PopupDirectoryNavigatorMime.isPagePageScannerFile(fileFiles[i].getName()))
	     				{
	     					try
	     					{
								// Reads the scan file and summarises it as the optional comment
								// (cut to 79 characters), then the pages, URLs and run time. A
								// read failure is printed and leaves whatever comment was built so
								// far.
								PageScannerThread pageScannerThread = new PageScannerThread(fileFiles[i].getPath(), true);
								HtmlPageScannerProcessor htmlPageScannerProcessor = pageScannerThread.getHtmlPageScannerProcessor();

								fileComment = "";
								if (pageScannerThread.getComment().length() > 0)
								{
									fileComment = Lib.truncateString(Lib.toHtmlText(pageScannerThread.getComment()), 79, "...") + " | ";
								}
								fileComment = fileComment + Lib.formatInt(htmlPageScannerProcessor.getScannedWebPagesCounter()) + " pages";
								fileComment = fileComment + ", " + Lib.formatInt(htmlPageScannerProcessor.getExecutedUrlCounter()) + " urls";
								fileComment = fileComment + ", " + Lib.formatElapsedSeconds(htmlPageScannerProcessor.getElapsedScanTime()) + " exec";
	     					}
	     					catch (Exception ex4)
	     					{
	     						ex4.printStackTrace();
	     					}
	     				}

	     				if (PopupDirectoryNavigatorMime.isLoadTestXmlTemplate(fileFiles[i]))
	     				{
	     					LoadTestTemplateXmlData template = LoadTestTemplateXmlData.loadFromXml(fileFiles[i]);

	     					// A template shows users, duration and loop limit. A value of 0 for
	     					// duration or loops is shown as "unlimited".
	     					fileComment = "";
	     					fileComment = fileComment + "" + template.getConcurrentUsers() + " user, ";
	     					fileComment = fileComment + "test duration = ";
	     					if (template.getTestDuration() == 0) fileComment = fileComment + "unlimited, ";
	     					else fileComment = fileComment + Lib.formatElapsedSeconds(template.getTestDuration()) + ", ";
	     					fileComment = fileComment + "max loops = ";
	     					if (template.getLoopsPerUser() == 0) fileComment = fileComment + "unlimited";
	     					else fileComment = fileComment + template.getLoopsPerUser();
	     				}

	     				if (PopupDirectoryNavigatorMime.isLoadTestXmlTemplateSet(fileFiles[i]))
	     				{
	     					LoadTestTemplateSetXmlData templateSet = LoadTestTemplateSetXmlData.loadFromXml(fileFiles[i]);
	     					fileComment = "";
	     					// A set shows its label cut to 59 characters, then its template count
	     					// in brackets; a blank label drops the ` | `.
	     					String setLabel = Lib.truncateString( Lib.toHtmlText(templateSet.getSetLabel()), 59, "...");
	     					if (setLabel.length() > 0) setLabel = setLabel + " | ";
	     					fileComment = setLabel + "(" + templateSet.getTemplates().length + " load test programs)";
	     				}
					}
					boolean hasFileComment = false;
					// A comment made only of spaces does not produce a comment row.
					if (fileComment != null) hasFileComment = (fileComment.trim().length() > 0);


					// ----------------------------------------------
					// row start
					// ----------------------------------------------
					response.println("<TR BGCOLOR=\"" + getFileBgColor(fileFiles[i], highlightFiles) + "\">");


					// ----------------------------------------------
					// column: download file from server to local browser file system
					// ----------------------------------------------
					String downloadUrl = "/syteto/webadmininterface/PopupDirectoryNavigatorActionWeblet?action=downloadFile&selectDir=" + dirB64 + "&filePath=" + fName64;
			        // Download opens the action popup's download with the directory and the Base64
			        // path.
			        response.println("<TD>" + icon("fileDownload.gif", "Download File", downloadUrl) + "</TD>");


					// ----------------------------------------------
					// column: spacing
					// ----------------------------------------------
					response.println("<TD>" + blank(10,1) + "</TD>");


					// ----------------------------------------------
					// column: file name
					// ----------------------------------------------
					if (isLoadtestProgram || isZipPackage)
					{
						// Load test programs and zips containing one are shown in red without a
						// link. The checks below give the first matching file type its name cell.
						response.println("<TD NOWRAP><FONT COLOR=\"#C00000\">" + fileFiles[i].getName() + "</FONT></TD>");
					}
					else
					{
					    if (PopupDirectoryNavigatorMime.isPerformanceData(fileFiles[i].getName()))
					    {
							response.println("<TD NOWRAP>" + fileFiles[i].getName() + "</TD>");
					    }
					    else
					    {
					    	if (PopupDirectoryNavigatorMime.isCsvDataExport(fileFiles[i].getName()))
					    	{
					    		response.println("<TD NOWRAP><FONT COLOR=\"#004F00\">" + fileFiles[i].getName() + "</FONT></TD>");
					    	}
					    	else
					    	{
					    		if (PopupDirectoryNavigatorMime.isJavaSourceFile(fileFiles[i].getName()) && request.getVirtualHost().equalsIgnoreCase("127.0.0.1")) // only for local access
						    	{
									url = request.getRequest() + "?action=startExternalJavaEditor&selectDir=" + dirB64 + "&filePath=" + fName64;
									response.println("<TD NOWRAP><A HREF=\"" + url + "\">" + fileFiles[i].getName() + "</A></TD>");
						    	}
						    	else
						    	{
						    		if (PopupDirectoryNavigatorMime.isWindowsScriptFile(fileFiles[i].getName()) && request.getVirtualHost().equalsIgnoreCase("127.0.0.1")) // only for local access
							    	{
							    		// same code as for startExternalJavaEditor
										url = request.getRequest() + "?action=startExternalJavaEditor&selectDir=" + dirB64 + "&filePath=" + fName64;
										// Script files use the same editor link, so clicking the
										// name opens the script for editing. Running it is the
										// separate icon further along the row.
										response.println("<TD NOWRAP><A HREF=\"" + url + "\">" + fileFiles[i].getName() + "</A></TD>");
							    	}
							    	else
						    		{
							    	    // Load test plug-ins get a plain name; `isLoadtestPlugin`
							    	    // returns a class loader for such files and null
							    	    // otherwise.
							    	    if (PopupDirectoryNavigatorMime.isLoadtestPlugin(fileFiles[i]) != null)
								    	{
								    		response.println("<TD NOWRAP>" + fileFiles[i].getName() + "</TD>");
								    	}
								    	else
								    	{
								    		// Files with a known MIME type open in a new browser
								    		// window through the action popup's display action.
								    		// Other files get a plain name.
								    		String mime = PopupDirectoryNavigatorMime.getMimeType(fileFiles[i].getName());
										    if (mime == null)
										    {
										    	response.println("<TD NOWRAP>" + fileFiles[i].getName() + "</TD>");
										    }
										    else
										    {
												url = "/syteto/webadmininterface/PopupDirectoryNavigatorActionWeblet?action=displayFile&selectDir=" + dirB64 + "&filePath=" + fName64;
												response.println("<TD NOWRAP><A HREF=\"" + url + "\" TARGET=\"_BLANK\">" + fileFiles[i].getName() + "</A></TD>");
										    }
								    	}
						    		}
						    	}
					    	}
					    }
					}

					// ----------------------------------------------
					// column: spacing
					// ----------------------------------------------
					response.println("<TD>" + blank(10,1) + "</TD>");

					// ----------------------------------------------
					// column: file length
					// ----------------------------------------------
					response.println("<TD NOWRAP ALIGN=RIGHT>" + Lib.formatLong(fileFiles[i].length()) + "</TD>");

					// ----------------------------------------------
					// column: spacing
					// ----------------------------------------------
					response.println("<TD>" + blank(10,1) + "</TD>");

					// ----------------------------------------------
					// column: file date
					// ----------------------------------------------
					response.println("<TD NOWRAP>" + ZoneTime.dateToShortString(new Date(fileFiles[i].lastModified()), false) + "</TD>");

					// ----------------------------------------------
					// column: spacing
					// ----------------------------------------------
					response.println("<TD>" + blank(10,1) + "</TD>");


					// ----------------------------------------------
					// column: multi select
					// ----------------------------------------------
					response.println("<TD BGCOLOR=\"" + SELECT_COLOR + "\">");
					// The checkbox name uses the row index only to keep names distinct. The Base64
					// path in the value is what identifies the file.
					response.println("<INPUT TYPE=\"CHECKBOX\" NAME=\"selectFile_" + i + "\" VALUE=\"" + fName64 + "\"");
		    		// While a multi-select step is pending, every checkbox is disabled and the
		    		// selected ones are also checked. Disabled inputs are not submitted, so the
		    		// pending selection travels only in hidden fields and tree links.
		    		if (   action.equalsIgnoreCase("multiZipStart")
		    		    || multiZipDeleteConfirmRequest
		    		    || action.equalsIgnoreCase("multiDeleteStart")
		    		 	|| action.equalsIgnoreCase("multiMoveStart")
		    		 	|| action.equalsIgnoreCase("multiCopyStart")) response.println( checkedDisabled(fName64, tmpParams) );
					response.println(">");

        			response.println("</TD>");


					// ----------------------------------------------
					// column: edit text files
					// ----------------------------------------------
        			if (PopupDirectoryNavigatorMime.isEditableTextFile(fileFiles[i].getPath()))
					       		{
									// Editable text files get an edit icon; failing that, zip
									// files get an unzip icon; failing both, a blank icon keeps
									// the columns aligned.
									url = "?action=editFile&filePathB64=" + fName64 + "&selectDirB64=" + dirB64;
							        response.println("<TD>" + icon("fileEdit.gif", "Edit Text File", "javascript:PopupWindowTextFileWeblet('" + url + "')") + "</TD>");
					       		}
					       		else
		       					{
					       			if (PopupDirectoryNavigatorMime.isZipFile(fileFiles[i].getName()))
					       			{
					       				url = request.getRequest() + "?action=unzipFiles&selectDir=" + dirB64 + "&filePath=" + fName64;
									    response.println("<TD>" + icon("fileUnzip.gif", "Unzip: Extract All Files", url) + "</TD>");
					       			}
					       			else response.println("<TD>" + icon("XXXXXX.gif" ) + "</TD>"); // vertical alignment
		       					}


					// ----------------------------------------------
					// column: special file treatment
					// ----------------------------------------------
        			//
        			// --- check for proxy session loader
			        // ---
		       		if ( PopupDirectoryNavigatorMime.isProxyDataDump(fileFiles[i].getName()) )
		       		{
						// Special action column: the first matching type wins. The order runs from
						// session dump through performance data, product jar, zipped program, Java
						// source, program, template, template set, CSV, plug-in, script and page
						// scan to plug-in template.
						url = request.getRequest() + "?action=loadProxyDataDump&selectDir=" + dirB64 + "&filePath=" + fName64;
				        response.print("<TD>" + icon("filePrxDataDump.gif", "Load Session", url) + "</TD>");
		       		}
		       		else
		       		{
						if ( PopupDirectoryNavigatorMime.isPerformanceData(fileFiles[i].getName()) )
						{
							// Analysing a result first reloads this page with the file
							// highlighted, then opens the analysis window; see
							// `PopupWindowAnalyseLoadtest`.
							url = "javascript:PopupWindowAnalyseLoadtest('" + fName64 + "')";
					        response.println("<TD>" + icon("filePrxPerfData.gif", "Analyse Result File", url) + "</TD>");
						}
						else
						{
							if ( PopupDirectoryNavigatorMime.isPrxJar(fileFiles[i].getName()) )
							{
								url = "/syteto/webadmininterface/PopupDirectoryNavigatorActionWeblet?action=loadProductVersion&selectDir=" + dirB64 + "&filePath=" + fName64;
						        url = "javascript:PopupDirectoryNavigatorActionWebletMed('" + url + "')";
						        response.println("<TD>" + icon("prxVersionLoad.gif", "Compatibility: Load Product Version", url) + "</TD>");
							}
							else
							{
								// Zipped programs go through `startZippedLoadTestProgram`, which
								// checks whether the zip is out of date before starting it.
								if (isZipPackage)
					       		{
					       			url = request.getRequest() + "?action=startZippedLoadTestProgram&selectDir=" + dirB64 + "&filePath=" + fName64;
							        response.println("<TD>" + icon("fileExecLoadtest.gif", "Execute Load Test", url) + "</TD>");
					       		}
					       		else
					       		{
						       		if (PopupDirectoryNavigatorMime.isJavaSourceFile(fileFiles[i].getName()))
						       		{
						       		    url = "javascript:PopupWindowJavaCompilerWeblet('?filePathB64=" + fName64 + "&selectDirB64=" + dirB64 + "')";
								        response.println("<TD>" + icon("javaCompilerSmallJ.gif", "Compile", url) + "</TD>");
						       		}
						       		else
						       		{
						       			if (isLoadtestProgram)
						       			{
								        	url = "javascript:PopupWindowStartLoadTestWeblet('?filePathB64=" + fName64 + "&selectDirB64=" + dirB64 + "')";
						       				response.println("<TD>" + icon("fileExecLoadtest.gif", "Execute Load Test", url) + "</TD>");
						       			}
						       			else
						       			{
						       				if (PopupDirectoryNavigatorMime.isLoadTestXmlTemplate(fileFiles[i]))
							                {
						       			        url = "javascript:XmlStartLoadTestWeblet('?filePathB64=" + fName64 + "&selectDirB64=" + dirB64 + "')";
								        	    response.println("<TD>" + icon("fileExecLoadtestXml.gif", "Execute Load Test", url) + "</TD>");
							                }
						       				else
						       				{
						       					if (PopupDirectoryNavigatorMime.isLoadTestXmlTemplateSet(fileFiles[i]))
								                {
							       			        url = request.getRequest() + "?action=startLoadTestXmlTemplateSet&selectDir=" + dirB64 + "&filePath=" + fName64;
									        	    response.println("<TD>" + icon("fileExecLoadtestSetXml.gif", "Execute Load Tests", url) + "</TD>");
								                }
						       					else
				       			       			{
						       						// A CSV export's icon reuses the row's download
						       						// link.
						       						if (PopupDirectoryNavigatorMime.isCsvDataExport(fileFiles[i].getName()))
						       						{
												        response.println("<TD>" + icon("fileCsvDataExport.gif", "Download CSV Data Export", downloadUrl) + "</TD>");
						       						}
						       						else
						       						{
										       			GenericPluginClassLoader pluginClassLoader = PopupDirectoryNavigatorMime.isLoadtestPlugin(fileFiles[i]);
										       			if (pluginClassLoader != null)
										       			{
								       						// A plug-in counts as out of date when the loaded
								       						// plug-in with the same class name has a newer file
								       						// time and different class bytes. Only the first
								       						// loaded plug-in with that name is compared.
								       						boolean outOfDate = false;
								       						for (int js=0; js<loader.length; js++)
							       			       			{
							       						    	if (loader[js].getClassName().compareTo(pluginClassLoader.getClassName()) == 0)
							       						    	{
							       						    		outOfDate = (loader[js].getFileLastModified() > pluginClassLoader.getFileLastModified());
							       						    		if (outOfDate)
							       						    		{
							       						    			// A newer time alone is not enough. For example, a
							       						    			// newer file with identical bytes keeps the normal
							       						    			// icon.
							       						    			outOfDate = ! GenericPluginClassLoader.hasSameBinaryClassData(pluginClassLoader, loader[js]); // compare binary class data
							       						    		}
							       						    		break;
							       						    	}
							       			       			}
								       						url = "?selectDir=" + dirB64 + "&filePath=" + fName64;
								       						if (!outOfDate) response.println("<TD>" + icon("filePlugin.gif", "Display Plug-in Details", "javascript:PopupWindowDisplayUpdatePluginWeblet('" + url + "')") + "</TD>");
								       						else            response.println("<TD>" + icon("filePluginNeedUpdate.gif", "Plug-in out of date - Update", "javascript:PopupWindowDisplayUpdatePluginWeblet('" + url + "')") + "</TD>");
										       			}
										       			else
													    {
													    	if (PopupDirectoryNavigatorMime.isWindowsScriptFile(fileFiles[i].getName()))
						       								{
											       			    url = request.getRequest() + "?action=startWindowsScript&selectDir=" + dirB64 + "&filePath=" + fName64;
												        		response.println("<TD>" + icon("fileExecScript.gif", "Execute Script", url) + "</TD>");
						       								}
													    	else
													    	{
													    		if (PopupDirectoryNavigatorMime.isPagePageScannerFile(fileFiles[i].getName()))
				       			       							{
													    			// Opens the scan result window. The Base64 path and
													    			// a Base64 message are also passed so the header's
													    			// reload helper can highlight the file afterwards.
													    			url = "javascript:PopupWindowWebToolsPageScanner('?action=loadScanFile&selectDir=" + dirB64 + "&filePath=" + fName64 + "', '" + fName64 + "', '" + Base64Encoder.encodeForCGI("Page Scan " + fileFiles[i].getName() + " loaded") + "')";
													    			response.println("<TD>" + icon("pageScannerIcon.gif", "Load Page Scan", url) + "</TD>");
				       			       							}
													    		else
														    	{
													    			if (PopupDirectoryNavigatorMime.isLoadtestPluginTemplate(fileFiles[i]))
													    			{
													    				url = "javascript:PopupLoadPluginTemplate('?selectDirB64=" + dirB64 + "&filePathB64=" + fName64 + "')";
													    				response.println("<TD>" + icon("filePluginTemplate.gif", "Load Plug-in Template", url) + "</TD>");
													    			}
													    			else response.println("<TD>" + icon("XXXXXX.gif" ) + "</TD>");
														    	}
											    			}
					       									} // not load-test plug-in
										       			} // not csv data export file
						       						} // not load-test template-set
												} // not load-test template
						       		} // not load-test program
		       					} // not java source file
		       				} // not zipped/archived load test program
						} // not prx jar
					} // not performance data
		       		} // not proxy data dump


					// ----------------------------------------------
					// column: file details
					// ----------------------------------------------
					String fileDetailUrl = "/syteto/webadmininterface/PopupDirectoryNavigatorActionWeblet?action=fileDetail&selectDir=" + dirB64 + "&filePath=" + fName64;
					// Details popup: zips and session dumps get the tall variant and programs,
					// Java sources and result files the medium one. The title text names the extra
					// features.
					String alt = "Rename or Copy File";
					String fileDetailLink = "javascript:PopupDirectoryNavigatorActionWeblet('" + fileDetailUrl + "')";
					if (PopupDirectoryNavigatorMime.isZipFile(fileFiles[i].getName()) || PopupDirectoryNavigatorMime.isProxyDataDump(fileFiles[i].getName())) fileDetailLink = "javascript:PopupDirectoryNavigatorActionWebletLong('" + fileDetailUrl + "')"; // unzip / view proxy data dump comment
					if (isLoadtestProgram || PopupDirectoryNavigatorMime.isJavaSourceFile(fileFiles[i].getPath()) || PopupDirectoryNavigatorMime.isPerformanceData(fileFiles[i].getName())) fileDetailLink = "javascript:PopupDirectoryNavigatorActionWebletMed('" + fileDetailUrl + "')"; // view program description / annotation
					if (PopupDirectoryNavigatorMime.isProxyDataDump(fileFiles[i].getName())) alt = alt + " / View and Modify Comment";
					if (PopupDirectoryNavigatorMime.isZipFile(fileFiles[i].getName()))       alt = alt + " / Extract Entries";
					if (isLoadtestProgram || PopupDirectoryNavigatorMime.isJavaSourceFile(fileFiles[i].getPath())) alt = alt + " / View Program Description";
					if (PopupDirectoryNavigatorMime.isPerformanceData(fileFiles[i].getName())) alt = alt + " / View and Modify Annotation";

			        response.println("<TD>" + icon("fileDetail.gif", alt, fileDetailLink) + "</TD>");


					// ----------------------------------------------
					// row end
					// ----------------------------------------------
					response.println("</TR>");

					// --- display file info ---
                    if (hasFileComment)
                    {
                    	// The comment row uses the same background as its file row, so a
                    	// highlighted file keeps both rows marked.
                    	response.println("<TR BGCOLOR=\"" + getFileBgColor(fileFiles[i], highlightFiles) + "\">");

                    	response.println("<TD NOWRAP COLSPAN=2>" + blank(1,16) + "</TD>");
                    	// The comment is cut to 105 characters with " ..." and HTML-escaped before
                    	// output.
                    	response.println("<TD NOWRAP COLSPAN=5 VALIGN=TOP><SMALL><FONT COLOR=\"505050\">&nbsp;&nbsp;&nbsp;" + Lib.toHtmlText(Lib.truncateString(fileComment, 105, " ...")) + "</FONT></SMALL></TD>");
                       	response.println("<TD NOWRAP COLSPAN=1>" + blank(1,1) + "</TD>");
                    	response.println("<TD NOWRAP COLSPAN=1 BGCOLOR=\"A4A4A4\">" + blank(1,1) + "</TD>");
                    	response.println("<TD NOWRAP COLSPAN=3>" + blank(1,1) + "</TD>");

        				response.println("</TR>");
                    }
				}
			} // for i ...

			response.println("</TABLE>");

			response.println("</FORM>");

			response.println("</TD>");
		} // if dir ...

		response.println("</TR>");
		response.println("</TABLE>");

		// ------------------------------------------------------------------------------------------
		// print scripts
		// ------------------------------------------------------------------------------------------

		if (script.length() > 0)
		{
		    // --- execute script delayed ---
		    response.println("<script type=\"text/javascript\">");
		    // The script runs inside `executeScriptLater`, which a one-second timer calls.
		    response.println("<!--");
			response.println("function executeScriptLater() { ");
		    response.println(script);
		    response.println("}");
		    response.println("window.setTimeout(\"executeScriptLater()\", 1000);");
		    response.println("// -->");
		    response.println("</script>");
		}

		// ------------------------------------------------------------------------------------------
		// print footer
		// ------------------------------------------------------------------------------------------

		htmlFooter(response);

		// Stored again because `createDir` and `renameDir` can change `dir` after it was first
		// stored at the start.
		WebUserContextFilter.getWebUserContext(request).setCurrentProjectDirectory(dir);
	}



	/**
	 * Writes the document head, the opening body, the JavaScript helpers that every link on the
	 * page relies on, and the toolbar. `dirB64` is embedded in the reload and refresh URLs so they
	 * keep the current directory.
	 */
	private void htmlHeader(HttpRequest request, HttpResponse response, String dirB64, Key key) throws IOException
	{
		response.println("<HTML>");
		response.println("<HEAD>");

		// Declares ISO-8859-1 and an immediate expiry for the page.
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Project Navigator</TITLE>");

		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");

		response.println("</HEAD>");
		response.println( SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request) );

		// ---------------------------------------------
		// window actions
		// ---------------------------------------------

		response.println("<script type=\"text/javascript\">");
	    response.println("<!--");
	    // `window.focus()` is skipped when `nofocus=1`, which `ReloadWithHighlight` sends so a
	    // background reload does not pull this window in front.
	    if (request.getParameterAsInt("nofocus") != 1) response.println("window.focus();");

	    response.println("function PopupWindowAboutProxySniffer() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("function PopupHelp() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigator.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("function PopupNotImplemented() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		response.println("}");

		response.println("");
		response.println("function PopupJavaSetup() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorJavaSetupWeblet\", \"DirNavSetup\", \"width=840,height=785,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		response.println("function PopupExecAgentConfig() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorExecAgentConfigWeblet\", \"DirNavExecAgentConfig\", \"width=1180,height=700,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		response.println("function PopupDisplayJobs() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayJobsWeblet\", \"DisplayNavJobs\", \"width=920,height=320,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		// The three action popup variants share the window name `NavigatorAction`, so they reuse
		// one window and differ only in height (160, 340, 200).
		response.println("function PopupDirectoryNavigatorActionWeblet(params) {");
		response.println("F = window.open(params, \"NavigatorAction\", \"width=740,height=160,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("function PopupDirectoryNavigatorActionWebletLong(params) {");
		response.println("F = window.open(params, \"NavigatorAction\", \"width=740,height=340,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("function PopupDirectoryNavigatorActionWebletMed(params) {");
		response.println("F = window.open(params, \"NavigatorAction\", \"width=740,height=200,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		response.println("function PopupCreatePluginTemplate(selectDirB64) {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorCreatePluginWeblet?selectDirB64=\" + selectDirB64, \"CreatePluginTemplate\", \"width=960,height=725,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		response.println("function PopupLoadPluginTemplate(params) {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorCreatePluginWeblet\" + params, \"CreatePluginTemplate\", \"width=960,height=725,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		response.println("function PopupAnalyseLoadtests() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAnalyseLoadtestWeblet\", \"AnalyseLoadtest\", \"width=1080,height=500,resizable=yes\");");
		response.println("}");

		response.println("");
		// Navigates this window to `loadPerformanceDataResult` to highlight the file, and opens
		// the analysis window with the same Base64 path.
		response.println("function PopupWindowAnalyseLoadtest(loadFileB64) {");
		response.println("window.location.href='" + request.getRequest() + "?action=loadPerformanceDataResult&selectDir=" + dirB64 + "&performanceDataResultB64=' + loadFileB64;");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAnalyseLoadtestWeblet?loadFileB64=\" + loadFileB64, \"AnalyseLoadtest\", \"width=1080,height=500,resizable=yes\");");
		response.println("}");

		response.println("");
		response.println("function PopupWindowTextFileWeblet(params, windowName) {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorTextFileWeblet\" + params, \"DirNavEditTextFile\", \"width=980,height=720,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		response.println("function PopupWindowJavaCompilerWeblet(params) {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorJavaCompilerWeblet\" + params, \"CompileLoadTest\", \"width=780,height=300,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		response.println("function PopupWindowStartLoadTestWeblet(params) {");

		// --- unique window name per call ---
		response.println("var zeit = new Date();");
		// Appends the current millisecond (0 to 999) to the window name, so repeated starts
		// usually open separate windows instead of replacing one.
		response.println("var ms = zeit.getMilliseconds();");

		// All load test start popups use this same millisecond scheme for their window names.
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorStartLoadTestWeblet\" + params, \"StartLoadTest\" + ms, \"width=860,height=580,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		response.println("function XmlStartLoadTestWeblet(params) {");

		// --- unique window name per call ---
		response.println("var zeit = new Date();");
		response.println("var ms = zeit.getMilliseconds();");

		response.println("F = window.open(\"/syteto/webadmininterface/XmlStartLoadTestWeblet\" + params, \"XmlStartLoadTest\" + ms, \"width=860,height=580,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		response.println("function XmlStartLoadTestWebletSetEntry(params) {");

		// --- unique window name per call ---
		response.println("var zeit = new Date();");
		response.println("var ms = zeit.getMilliseconds();");

		response.println("F = window.open(\"/syteto/webadmininterface/XmlStartLoadTestWebletSetEntry\" + params, \"XmlStartLoadTestSetEntry\" + ms, \"width=860,height=580,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		response.println("function PopupWindowDisplayUpdatePluginWeblet(params) {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayUpdatePluginDetailWeblet\" + params, \"DisplayUpdatePluginDetail\", \"width=850,height=630,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("");
		// Opens the scan result and then reloads this page after one second, with the scanned file
		// highlighted and a message.
		response.println("function PopupWindowWebToolsPageScanner(params, highlightFileB64, directoryHeaderMessageB64) {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerResultWeblet\" + params, \"PageScannerResult\", \"width=980,height=800,resizable=yes,scrollbars=yes\");");
		// --- reload Project Navigator to show scan file creation ---
		response.println("ReloadWithHighlightDelayed(highlightFileB64, directoryHeaderMessageB64);");
		response.println("}");

		response.println("");
		response.println("function ReloadTopWindow() {");
		// --- walk up to the top-most opener window ---
		response.println("var op = window.opener;");
		// Follows the chain of opener windows while each one is still open, then reloads the last
		// window reached.
		response.println("var lastOp = window.opener;");
		response.println("while (op && !op.closed)");
		response.println("{");
		response.println(" lastOp = op;");
		response.println(" op = op.opener;");
		response.println("}");
		response.println("lastOp.location.reload();");
		response.println("}");

		response.println("");
		response.println("function ReloadWithHighlight(highlightFileB64, directoryHeaderMessageB64) {");
		// Reloads with the current directory, the given highlight and message, and `nofocus=1`.
		response.println("window.location.href = \"" + request.getRequest() + "?selectDir=" + dirB64 + "&highlightFileB64=\" + highlightFileB64 + \"&nofocus=1&directoryHeaderMessageB64=\" + directoryHeaderMessageB64;");
		response.println("}");

		response.println("");
		response.println("function ReloadWithHighlightDelayed(highlightFileB64, directoryHeaderMessageB64) {");
		response.println("window.setTimeout(function() { ReloadWithHighlight(highlightFileB64, directoryHeaderMessageB64); }, 1000);");
		response.println("}");

		// ---

		response.println("");
		// Gives focus back to the opener if it is still open, then closes this popup.
		response.println("function PopupWindowClose() {");
		response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		response.println("window.close();");
		response.println("return false;");
		response.println("}");

		response.println("// -->");
		response.println("</script>");

		// ---------------------------------------------
		// write header buttons
		// ---------------------------------------------

		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

	    // The logo opens the about window.
	    String url = "javascript:PopupWindowAboutProxySniffer()";
	    response.println("<TD NOWRAP><A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");

	    response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator</SPAN></TD>");

		response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");

		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");

		// ------------------------------
		// write icons
		// ------------------------------

		response.println("<TR>");

		url = "javascript:PopupHelp()";
        response.println("<TD ALIGN=CENTER><A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");

		url = "javascript:PopupJavaSetup()";
		response.println("<TD ALIGN=CENTER><A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/javaCompiler.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Setup\"></A></TD>");
		// The Network icon and its spacer are present only in demo or SSL-enabled mode.
		if (key.isOnlyDemo() || key.isSslEnabled())
		{
		    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=9 HEIGHT=1></TD>");

			url = "javascript:PopupExecAgentConfig()";
			response.println("<TD ALIGN=CENTER><A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/execAgentConfig.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Network\"></A></TD>");
		}
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=13 HEIGHT=1></TD>");

		url = "javascript:PopupDisplayJobs()";
        response.println("<TD ALIGN=CENTER><A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Jobs.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Jobs\"></A></TD>");
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=11 HEIGHT=1></TD>");

		url = "javascript:PopupAnalyseLoadtests()";
        response.println("<TD ALIGN=CENTER VALIGN=BOTTOM><A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/analyseLoadtestResult.gif\" WIDTH=18 HEIGHT=18 BORDER=0 TITLE=\"Analyse\"></A></TD>");
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=4 HEIGHT=1></TD>");

		// Refresh only reselects the current directory, with no action.
		url = request.getRequest() + "?selectDir=" + dirB64;
        response.println("<TD ALIGN=CENTER><A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

		url = "javascript:PopupWindowClose()";
        response.println("<TD ALIGN=CENTER><A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

		response.println("</TR>");

		// The spacer row spans all icon cells: 12 without the Network pair and 14 with it (Help,
		// Setup, Jobs, Analyse, Refresh and Close, each with a spacer, plus Network and its
		// spacer).
		if (!key.isOnlyDemo() && !key.isSslEnabled()) response.println("<TR><TD COLSPAN=12><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		else                                         response.println("<TR><TD COLSPAN=14><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");

		// ------------------------------
		// write texts below icon
		// ------------------------------

		response.println("<TR>");

	    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");

		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Setup</SPAN></TD>");
		// The caption row repeats the icon row's optional Network pair so captions stay under
		// their icons.
		if (key.isOnlyDemo() || key.isSslEnabled())
		{
		    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=9 HEIGHT=1></TD>");
			response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Network</SPAN></TD>");
		}
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=13 HEIGHT=1></TD>");

        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Jobs</SPAN></TD>");
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=11 HEIGHT=1></TD>");

        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Analyse</SPAN></TD>");
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=4 HEIGHT=1></TD>");

		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

	    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
	    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

		response.println("</TR>");

		response.println("</TABLE>");

		response.println("</TD>");
		response.println("</TR></TABLE>");

		response.println("<HR SIZE=1>");
	}


	/**
	 * Closes the body and document opened by `htmlHeader`.
	 */
	private void htmlFooter(HttpResponse response)
	{
		response.println("</BODY>");
		response.println("</HTML>");
	}


	/**
	 * 20×20 image without a link or title; the file list uses it as an alignment placeholder.
	 */
	public static String icon(String gifName)
	{
		String s = "";
		s = s + "<IMG SRC=\"/syteto/webadmininterface/htdocs/";
		s = s + gifName;
		s = s + "\" WIDTH=20 HEIGHT=20 BORDER=0>";
		return s;
	}


	/**
	 * Same image with a tooltip; `alt` is inserted into the `TITLE` attribute as it is.
	 */
	public static String icon(String gifName, String alt)
	{
		String s = "";
		s = s + "<IMG SRC=\"/syteto/webadmininterface/htdocs/";
		s = s + gifName;
		s = s + "\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"" + alt + "\">";
		return s;
	}

	/**
	 * Image wrapped in a link; `url` may be a `javascript:` call, as most callers here pass.
	 */
	public static String icon(String gifName, String alt, String url)
	{
		String s = "";
		s = s + "<A HREF=\"" + url + "\">";
		s = s + "<IMG SRC=\"/syteto/webadmininterface/htdocs/";
		s = s + gifName;
		s = s + "\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"" + alt + "\">";
		s = s + "</A>";
		return s;
	}

	/**
	 * Linked image opened in the named target frame or window.
	 */
	public static String icon(String gifName, String alt, String url, String frame)
	{
		String s = "";
		s = s + "<A HREF=\"" + url + "\" TARGET=\"" + frame + "\">";
		s = s + "<IMG SRC=\"/syteto/webadmininterface/htdocs/";
		s = s + gifName;
		s = s + "\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"" + alt + "\">";
		s = s + "</A>";
		return s;
	}

	// ---

	static String blank(int width, int height)
	{
		// Spacer image of the given size. `blank(10,1)` gives the 10-pixel gaps between table
		// columns, and `blank(1,16)` sets the height of a comment row.
		String s = "";
		s = s + "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\""; // spacer image
		s = s + " WIDTH=" + width + " HEIGHT=" + height;
		s = s + " BORDER=0>";
		return s;
	}



	// ----

	private String checkedDisabled(String fName64, Vector params)
	{
		// Returns the attribute text appended inside the checkbox tag before its closing `>`. A
		// file whose Base64 path exactly equals one in the pending selection is checked and
		// disabled; every other file is only disabled.
		for (int p=0; p<params.size(); p++)
		{
		    String param = (String) params.elementAt(p);
		    if (fName64.compareTo(param) == 0) return (" CHECKED DISABLED");
		}
		return ( " DISABLED" );
	}




	// ----------

	public static boolean isValidDirectoryName(String dir)
	{
		// Null or empty is rejected. Each character must be a letter, digit, space or one of `_ -
		// ( ) [ ]`, so `My Tests (old)` passes, while `v1.2` and `a/b` fail.
		if (dir == null) return(false);
		if (dir.length() == 0) return(false);
		if (dir.indexOf("..") >= 0) return(false);

		for (int i=0; i<dir.length(); i++)
		{
			char c = dir.charAt(i);
			if (
				(c >= 'a' && c <= 'z') ||
				(c >= 'A' && c <= 'Z') ||
				(c >= '0' && c <= '9') ||
				(c == '_') ||
				(c == '-') ||
				(c == ' ') ||
				(c == '(') ||
				(c == ')') ||
				(c == '[') ||
				(c == ']')
			) { continue; }  // allowed chars
			else return(false);
		}

		return(true);
	}

	/**
	 * Like the directory check, but dots are also allowed, except as `..` anywhere. So
	 * `Test_1.java` passes, while `a..txt` and `../x` fail.
	 */
	public static boolean isValidFileName(String name)
	{
		if (name == null) return(false);
		if (name.length() == 0) return(false);
		if (name.indexOf("..") >= 0) return(false); // move in parent not allowed

		for (int i=0; i<name.length(); i++)
		{
			char c = name.charAt(i);
            if (
				(c >= 'a' && c <= 'z') ||
				(c >= 'A' && c <= 'Z') ||
				(c >= '0' && c <= '9') ||
				(c == '_') ||
				(c == '-') ||
				(c == ' ') ||
				(c == '(') ||
				(c == ')') ||
				(c == '[') ||
				(c == ']') ||
				(c == '.')
			) { continue; } // allowed chars
            else return(false);
        }

		return(true);
	}


	// -----------

	private static boolean isInsideProjectDirs(File f) throws IOException
	{
		// Canonical forms resolve `..` and links before comparing. The walk starts at the parent
		// of `f`, so a file must lie strictly below the top or trash directory. For example
		// `TOP/a/b.java` passes at the second step (`TOP/a`, then `TOP`), while the top directory
		// itself does not.
		File top = new File(TOP_DIR).getCanonicalFile();
		File trash = new File(TRASH_DIR).getCanonicalFile();
		File p = f.getCanonicalFile().getParentFile();
		while (p != null)
		{
			if (p.equals(top) || p.equals(trash)) return(true);
			p = p.getParentFile();
		}
		return(false);
	}

	/**
	 * Linear scan of the highlight list. `File.equals` compares abstract paths, so highlights must
	 * use the same path form as the listed files.
	 */
	private static String getFileBgColor(File f, Vector highlightFiles)
	{
		// --- check if file is highlighted ---
		for (int i=0; i < highlightFiles.size(); i++)
		{
			if (f.equals(highlightFiles.elementAt(i))) return(SELECT_TREE_BG_COLOR);
		}
		return(TREE_BG_COLOR);
	}

	/**
	 * Copies `fSource` over `fDest` in 32 KB chunks; `FileOutputStream` truncates an existing
	 * destination. On an `IOException` both streams are closed quietly and the original exception
	 * is rethrown.
	 */
	public static void copyFile(File fSource, File fDest) throws IOException
	{
		BufferedInputStream bufIn = null;
		BufferedOutputStream bufOut = null;
		try {
			bufIn = new BufferedInputStream(new FileInputStream(fSource));
			bufOut = new BufferedOutputStream(new FileOutputStream(fDest));
			byte[] buf = new byte[32768]; // copy buffer size
			int read;
			int size = buf.length;
			read = bufIn.read(buf, 0, size);
			while(read != -1)
			{
				bufOut.write(buf, 0, read);
				read = bufIn.read(buf, 0, size);
			}
			bufIn.close();
			bufOut.close();
		} catch (IOException e) {
            try { if (bufIn != null) bufIn.close(); } catch (Exception ex) { }
            try { if (bufOut != null) bufOut.close(); } catch (Exception ex) { }
            throw e;
        }
	}


	/**
	 * Builds a column header: the label, a descending and an ascending link with the active one
	 * shown in its selected icon, and for the name column a button that toggles the annotation
	 * rows.
	 */
	private static String displaySortUpDown(HttpRequest request, String sortName, String selectDirB64, String sortBy, String sortDirection)
	{
	    StringBuffer b = new StringBuffer(512);

	    // ---
	    String resultSortUrl  = request.getRequest() + "?selectDir=" + selectDirB64;
	    // The links send the lowercase column name; `execute` matches it ignoring case and stores
	    // it as sent.
	    String sortDownUrl = resultSortUrl + "&sortFilesBy=" + sortName.toLowerCase() + "&sortDirection=down";
	    String sortUpUrl = resultSortUrl + "&sortFilesBy=" + sortName.toLowerCase() + "&sortDirection=up";

		b.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

		b.append("<TD NOWRAP><B>" + sortName + "</B>&nbsp;&nbsp;</TD>");

		String downIcon = "/syteto/webadmininterface/htdocs/sortDown.gif";
		// An icon shows as selected only when this column is the active sort column and its
		// direction matches.
		if (sortName.equalsIgnoreCase(sortBy) && sortDirection.equalsIgnoreCase("down")) downIcon = "/syteto/webadmininterface/htdocs/sortDownSelected.gif";
	    String upIcon   = "/syteto/webadmininterface/htdocs/sortUp.gif";
	    if (sortName.equalsIgnoreCase(sortBy) && sortDirection.equalsIgnoreCase("up"))   upIcon = "/syteto/webadmininterface/htdocs/sortUpSelected.gif";
	    b.append("<TD><A HREF=\"" + sortDownUrl + "\"><IMG SRC=\"" + downIcon + "\" WIDTH=19 HEIGHT=14 BORDER=0 ALT=\"\"></A></TD>");
	    b.append("<TD><A HREF=\"" + sortUpUrl + "\"><IMG SRC=\"" + upIcon   + "\" WIDTH=19 HEIGHT=14 BORDER=0 ALT=\"\"></A></TD>");

	    // Only the name column gets the toggle, which links to the opposite of the stored
	    // annotation state.
	    if (sortName.equalsIgnoreCase("File")) // add button for on/off displaying annotations in this sort file name row
		{
	    	String toggleBaseUrl   = resultSortUrl;
	    	String toggleUrl  = null;
	    	String toggleIcon = null;
	    	String infoDisabledIcon = "/syteto/webadmininterface/htdocs/smallDisplayFileDetailsInfoDisabled.gif";
	    	String infoIcon = "/syteto/webadmininterface/htdocs/smallDisplayFileDetailsInfo.gif";
	    	String toggleTitle = null;

	    	if (WebAdminHashtable.getString("DirectoryNavigatorDisplayAnnotationDetails", "0").equalsIgnoreCase("1"))
	    	{
	    		// --- turn off annotation details ---
	    		toggleUrl  = toggleBaseUrl + "&displayAnnotationDetails=0";
	    		toggleIcon = infoDisabledIcon;
	    		toggleTitle = "Hide Annotations / Comments";
	    	}
	    	else
	    	{
	    		// --- turn on annotation details ---
	    		toggleUrl  = toggleBaseUrl + "&displayAnnotationDetails=1";
	    		toggleIcon = infoIcon;
	    		toggleTitle = "Display Annotations / Comments";
	    	}
		    b.append("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
		    b.append("<TD><A HREF=\"" + toggleUrl + "\"><IMG SRC=\"" + toggleIcon + "\" WIDTH=16 HEIGHT=14 BORDER=0 TITLE=\"" + toggleTitle + "\"></A></TD>");
		}

		b.append("</TR></TABLE>");

		return b.toString();
	}

	/**
	 * Writes the class file of every load test plug-in known to the admin into `targetDir`, named
	 * after the plug-in class, then gives it the plug-in's recorded modification time. The plug-in
	 * out-of-date check compares these times.
	 */
	private void createLoadtestPluginClasses(String targetDir) throws IOException
	{
		ProxyAdminNetCmd adminNetCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
		// Queries the admin for variable sources of the load test plug-in kind; an empty result
		// writes nothing.
		ProxySnifferVarSourceDataInstance[] dataInstance = adminNetCmd.getVarSourceHandler().getVarSources(ProxySnifferVarSourceDataInstance.VAR_SOURCE_LOADTEST_PLUGIN); // load test plug-ins
		if (dataInstance.length > 0)
		{
			ProxySnifferVarSourceLoadtestPlugin[] loadtestPlugins = new ProxySnifferVarSourceLoadtestPlugin[dataInstance.length];

			for (int j=0; j<dataInstance.length; j++)
			{
				// Each returned instance of this kind is cast to the plug-in type to reach its
				// class name, code and timestamp.
				loadtestPlugins[j] = (ProxySnifferVarSourceLoadtestPlugin)dataInstance[j];

				// --- create plug-in file ---
				String fName = targetDir + fileSeparator + loadtestPlugins[j].getPluginClassName() + ".class";
				// `FileOutputStream` overwrites an existing class file of the same name.
				FileOutputStream outputStream = new FileOutputStream(fName);
				outputStream.write(loadtestPlugins[j].getPluginCode()); // plug-in class data
				outputStream.close();

				// --- adjust file time to original time stamp ---
				File fPlugin = new File(fName);
				// Without this step the file would carry the time of writing, and the plug-in
				// rows' date comparison would see it as newer.
				fPlugin.setLastModified( loadtestPlugins[j].getFileLastModified() );
			}
		}
	}

}
