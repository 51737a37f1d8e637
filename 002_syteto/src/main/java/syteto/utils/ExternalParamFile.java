package syteto.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * set of parameter items (ExternalParamFileItem). This is used 
 * to read / write parameters from / to external text file.
 */
public class ExternalParamFile extends HashMap {
	
	/**
	 * Null until set. read() needs it set.
	 */
	String filename = null;
	
	/**
	 * constructor.
	 */
	public ExternalParamFile() {
	}

	/**
	 * constructor.
	 * 
	 * @param filename 
	 *                name of the parameter file.
	 */
	public ExternalParamFile(String filename) {
		this.filename = new String(filename);
	}
	
	/**
	 * set filename to read data from.
	 * 
	 * @param filename 
	 *                name of the parameter file.
	 */
	public void setFilename(String filename) {
		this.filename = new String(filename);
	}

	/**
	 * get filename to read data from.
	 * 
	 * @return filename
	 *                name of the parameter file or null.
	 */
	public String getFilename() {
		return filename;
	}
	
	/**
	 * add parameter item.
	 * 
	 * @param internalParamName 
	 *                name of internal parameter.
	 * @param paramValue 
	 *                value of parameter item.
	 */
	public void putParam(String internalParamName, String paramValue) {
		// put returns the previous item, so a duplicate name throws. By then the new item has
		// already replaced the old one in the map.
		if ((put(internalParamName, new ExternalParamFileItem(internalParamName, 
		                                                      paramValue))) != null) 
			throw new RuntimeException("internal error - duplicated param name '" + internalParamName + "'");
	}

	/**
	 * get number of parameters in this parameter set.
	 * 
	 * @return number of parameters in this parameter set.
	 */
	public int getParamCount() {
		return size();
	}

	/**
	 * get array of parameters.
	 * 
	 * @return array of parameters.
	 */
	private ExternalParamFileItem[] getParamFileItems() {
		// HashMap values come in no defined order; write sorts them before output.
		Object[] objArray = values().toArray();
		ExternalParamFileItem[] paramArray = 
			new ExternalParamFileItem[objArray.length];
		for (int i=0; i<objArray.length; i++) 
			paramArray[i] = (ExternalParamFileItem) objArray[i];
		return paramArray;
	}
	
	/**
	 * sort parameters by internal name.
	 * 
	 * @param paramArray 
	 *                parameter array.
	 */
	private static void sortByInternalParamName(ExternalParamFileItem[] paramArray) {
		Arrays.sort(paramArray, new Comparator() {
			public int compare(Object obj1, Object obj2) {
				ExternalParamFileItem p1 = (ExternalParamFileItem) obj1;
				ExternalParamFileItem p2 = (ExternalParamFileItem) obj2;
				// String.compareTo is case-sensitive, so upper-case names sort before lower-case
				// ones.
				return p1.getInternalParamName().compareTo(p2.getInternalParamName());
			}
		});
	}

	/**
	 * write parameter file to print writer.
	 * 
	 * @param pw 
	 *                print writer.
	 */
	public void write(PrintWriter pw) {
		// The header is written as a "#" line so read() skips it when the file is loaded back.
		pw.println("# external parameter file - zip it together with the compiled class");
		
		ExternalParamFileItem[] paramArray = getParamFileItems();
		
		// sort array by parameter name for readability
		sortByInternalParamName(paramArray);

		for (int i=0; i<paramArray.length; i++) {
			pw.println(paramArray[i].toString());
		}
	}
	
	/**
	 * write parameter file to external disk file.
	 * 
	 * @param file 
	 *                file to write data into.
	 * @throws IOException 
	 *                io exception.
	 */
	public void write(File file) throws IOException {
		// FileWriter replaces an existing file's contents.
		PrintWriter pw = new PrintWriter(new FileWriter(file));
		write(pw);
		pw.close();
	}
	
	/**
	 * read parameter from disc file.
	 * 
	 * @throws IOException 
	 *                io exception.
	 */
	public void read() throws IOException {
		// Items are added to what the map already holds; a name already present throws.
		BufferedReader br = new BufferedReader(new FileReader(filename));
		String line = br.readLine();
		while (line != null) {
			
		    // Only truly empty lines are skipped. Lines with blanks go to ExternalParamFileItem.
		    if (line.length() == 0) {
		    	line = br.readLine();
		    	continue; // ignore empty lines
		    }
		    
		    // Only lines with "#" in the first column count as comments.
		    if (line.startsWith("#")) {
		    	line = br.readLine();
		    	continue; // ignore comment lines
		    }
		    
			ExternalParamFileItem epfi = new ExternalParamFileItem(line); 
			// A duplicate name throws, and items read before it stay in the map.
			if ((put(epfi.getInternalParamName(), epfi)) != null) 
				throw new RuntimeException("internal error - duplicated param name '" + epfi.getInternalParamName() + "'");
			line = br.readLine();
		}
		br.close();
	}

	/**
	 * get value of configured parameter.
	 * 
	 * @param internalParamName
	 *                 internal name of parameter.
	 * @return         parameter value.
	 */
	public String getParamValue(String internalParamName) {
		Object obj = get(internalParamName);
		// An unknown name throws instead of returning null.
		if (obj == null) 
			throw new RuntimeException("internal error - param name '" + internalParamName + "' not found");
		return((ExternalParamFileItem) obj).getParamValue();
	}
}
