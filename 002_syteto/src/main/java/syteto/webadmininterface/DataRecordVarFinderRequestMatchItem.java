/*
 * Holds one place where a variable name and value were found in a recorded request: a location
 * code, the cached display item, name, value, position, and how often the same name and value pair
 * has been seen.
 */
package syteto.webadmininterface;

public class DataRecordVarFinderRequestMatchItem {
    public final static int FOUND_IN_REQUEST_FILE		  	= 0;
    public final static int FOUND_IN_REQUEST_HEADER	  	  	= 1;
    public final static int FOUND_IN_REQUEST_CONTENT 		= 2;
    public final static int FOUND_IN_REQUEST_MULTIPART_CONTENT = 3;

    private int foundLocation = -1;
    private DisplayListCacheItem cacheItem = null;
    private String varName = null;
    private String varValue = null;
    private int varPosition = -1;
    private int matchCount = -1;
    
    /**
     * Copies name and value into new String objects, so both must be non-null; the count starts at
     * 1 for this first sighting.
     */
    public DataRecordVarFinderRequestMatchItem (int foundLocation, DisplayListCacheItem cacheItem,
            String varName, String varValue, int varPosition) {
        this.foundLocation = foundLocation;
        this.cacheItem = cacheItem;
        this.varName = new String(varName);
        this.varValue = new String(varValue);
        this.varPosition = varPosition;
        this.matchCount = 1;
    }

    public int getFoundLocation() {
        return foundLocation;
    }
    
    /**
     * Maps location codes 0 to 3 to labels; any other value gives ???.
     */
    public String getFoundLocationString() {
        String rc = "???";
        
        if (foundLocation == FOUND_IN_REQUEST_FILE) 				return "File Path";
        else if (foundLocation == FOUND_IN_REQUEST_HEADER)		 	return "CGI Param.";
        else if (foundLocation == FOUND_IN_REQUEST_CONTENT) 	 	return "Form Param.";
        else if (foundLocation == FOUND_IN_REQUEST_MULTIPART_CONTENT) return "Multipart Param.";
        else return rc;
    }
    
    public DisplayListCacheItem getDisplayListCacheItem() {
        return cacheItem;
    }

    public String getVarName() {
        return varName;
    }
    
    public String getVarValue() {
        return varValue;
    }

    public int getVarPosition() {
        return varPosition;
    }

    /**
     * Called by DataRecordVarFinderRequestMatchTable when another item with the same name and
     * value is added.
     */
    public void incMatchCount() {
        matchCount++;
    }

    public int getMatchCount() {
        return matchCount;
    }
}
