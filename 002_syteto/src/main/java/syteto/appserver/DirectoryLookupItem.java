/*
 * Lists one directory level on disk and keeps the names of its non-hidden subdirectories and of
 * its files, optionally limited to a set of extensions and optionally keeping the File objects
 * too. A caller constructs it with a path, adds filters and calls addFileInfo before scan, because
 * scan reads both settings while it fills the vectors. The getters then copy those vectors into
 * arrays, and the static sort helpers reorder such File arrays in place by name or modification
 * time. Results accumulate, so a second scan appends the same entries again.
 */
package syteto.appserver;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class DirectoryLookupItem {
	private static final String fileSeparator	= ""+File.separatorChar;
	private String directory				= null;
	/**
	 * Only stored and returned; scan never reads it.
	 */
	private int    treeDepth				= -1;
	private String shortDir					= null;
	private Vector filterExtensions			= new Vector();
	private Vector directoryNames			= new Vector();
	private Vector fileNames				= new Vector();
	private boolean getFileInfo				= false;
	private Vector directoryFiles			= new Vector();
	private Vector fileFiles				= new Vector();

public DirectoryLookupItem(String dir, int treeDepth) throws IOException {
	super();

	directory = new String(dir);
	this.treeDepth = treeDepth;
	
	// Keeps the part after the last platform separator, e.g. with '/' as separator "/srv/www"
	// gives "www"; a path with no separator is kept whole.
	int i = dir.lastIndexOf(fileSeparator);
	if(i == -1)
		shortDir = new String(dir);
	else
		shortDir = dir.substring(i+1);
}

public void addFileFilter(String ext) {
	// Normalises to lower case with a leading dot, so "TXT" and ".txt" both become ".txt"; scan
	// lowercases file names before the suffix test to match.
	String realExt = ext.toLowerCase();
	if(!realExt.startsWith("."))
		realExt = "." + realExt;
	
	filterExtensions.addElement(new String(realExt));
}

public void addFileInfo() {
	getFileInfo = true;
}

public void scan() throws IOException {
	File dir = new File(directory);
	
	if(!dir.isDirectory())
		throw new IOException("error: '" + directory + "' is not a directory");
	
	// listFiles returns null on an I/O error, and scan then returns without adding anything.
	File[] list = dir.listFiles();
	if(list == null)
		return;
	for(int i=0; i<list.length; i++) {
		if(list[i].isDirectory()) {
			// hidden directories are skipped
			if(!(list[i].isHidden())) {
				directoryNames.addElement(new String(list[i].getName()));
				if(getFileInfo)
					directoryFiles.addElement(list[i]);
			}
		} else {
			String s = list[i].getName();
			// With no filters registered every regular file is kept.
			if(filterExtensions.size() == 0) {
					fileNames.addElement(new String(s));
					if(getFileInfo)
						fileFiles.addElement(list[i]);
			} else {
				// keep only files matching one of the extensions (case-insensitive)
				String realS = s.toLowerCase();
				// The break stops at the first matching suffix, so a file matching two filters is
				// added once; "a.tar.gz" matches a ".gz" filter.
				for(int j=0; j<filterExtensions.size(); j++) {
					if(realS.endsWith((String)filterExtensions.elementAt(j))) {
						fileNames.addElement(new String(s));
						if(getFileInfo)
							fileFiles.addElement(list[i]);
						break;
					}
				}
			}
		}
	}
}

public String getDirectory() {
	return(directory);
}

public String getDirectoryName() {
	return(shortDir);
}

public int getTreeDepth() {
	return(treeDepth);
}

/**
 * Each call builds a fresh array. The File getters stay empty unless addFileInfo ran before scan,
 * and then index i of getFileFiles lines up with getFileNames, as both are appended together.
 */
public String[] getDirectoryNames() {
	String[] names = new String[directoryNames.size()];
	for(int i=0; i<directoryNames.size(); i++)
		names[i] = (String)directoryNames.elementAt(i);
	return(names);
}

public File[] getDirectoryFiles() {
	File[] f = new File[directoryFiles.size()];
	for(int i=0; i<directoryFiles.size(); i++)
		f[i] = (File)directoryFiles.elementAt(i);
	return(f);
}

public String[] getFileNames() {
	String[] names = new String[fileNames.size()];
	for(int i=0; i<fileNames.size(); i++)
		names[i] = (String)fileNames.elementAt(i);
	return(names);
}

public File[] getFileFiles() {
	File[] f = new File[fileFiles.size()];
	for(int i=0; i<fileFiles.size(); i++)
		f[i] = (File)fileFiles.elementAt(i);
	return(f);
}

public static void sortFileFilesByName(File[] f) {
	Arrays.sort(f, new Comparator() {
		public int compare(Object o1, Object o2) {
			File f1 = (File)o1;
			File f2 = (File)o2;
			String name1 = f1.getName();
			String name2 = f2.getName();
			// Ignoring case puts "a.txt" before "B.txt".
			return(name1.compareToIgnoreCase(name2));
		}
	});
}

public static void sortFileFilesByNameReverse(File[] f) {
	Arrays.sort(f, new Comparator() {
		public int compare(Object o1, Object o2) {
			File f1 = (File)o1;
			File f2 = (File)o2;
			String name1 = f1.getName();
			String name2 = f2.getName();
			return(name2.compareToIgnoreCase(name1));
		}
	});
}

// newest first
public static void sortFileFilesByLastModified(File[] f) {
	Arrays.sort(f, new Comparator() {
		public int compare(Object o1, Object o2) {
			File f1 = (File)o1;
			File f2 = (File)o2;
			long time1 = f1.lastModified();
			long time2 = f2.lastModified();
			// Returning 1 when f1 is older moves larger timestamps to the front.
			if(time1 < time2)
				return(1);
			else if(time1 > time2)
				return(-1);
			else
				return(0);
		}
	});
}

// oldest first
public static void sortFileFilesByLastModifiedReverse(File[] f) {
	Arrays.sort(f, new Comparator() {
		public int compare(Object o1, Object o2) {
			File f1 = (File)o1;
			File f2 = (File)o2;
			long time1 = f1.lastModified();
			long time2 = f2.lastModified();
			// The operands are swapped relative to the method above, so smaller timestamps come
			// first.
			if(time2 < time1)
				return(1);
			else if(time2 > time1)
				return(-1);
			else
				return(0);
		}
	});
}

/**
 * Scans a fixed Windows path keeping only .sys files, then prints subdirectory and file names;
 * exceptions are printed rather than rethrown.
 */
public static void main(String[] argv) {
	try {
		DirectoryLookupItem dili = new DirectoryLookupItem("C:\\Program Files", 0);
		dili.addFileFilter(".sys");
		dili.scan();
		String[] dirNames = dili.getDirectoryNames();
		for(int i=0; i<dirNames.length; i++)
			System.out.println("Directory = '" + dirNames[i] + "'");
		String[] fileNames = dili.getFileNames();
		for(int i=0; i<fileNames.length; i++)
			System.out.println("File = '" + fileNames[i] + "'");
	} catch(Exception e) {
		e.printStackTrace();
	}
}

}
