/*
 * Keeps cached objects as Java-serialized files, one per URL, plus a binary dictionary of their
 * freshness fields, and tracks the bytes they use against a size limit. The constructor only
 * checks that the directory is writable. setManager must be called before any other use, because
 * init creates the two hashtables and isExpired reads the manager's expiration buffer. submit and
 * get go through store, removeEntry and a deserializing read, and each bumps a counter that
 * triggers writeDictionary once it passes the save interval. When the byte total exceeds the
 * limit, makeRoom evicts the entries with the smallest lastAccessed time and reports each one to
 * the manager.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class that implements a Cache to the local file system.
 * Cached objects are serialized into <code>.ice</code> files in the cache
 * directory, and a dictionary file describing the entries is kept alongside.
 * The <code>FileCache</code> will attempt to restore itself when its manager
 * is set by reading the dictionary file from disk. If that fails, the cache
 * directory is scanned and the dictionary is rebuilt.
 *
 * Cache files that are not listed in the dictionary are added to it, and
 * dictionary entries whose cache file is missing are removed.
 *
 * The <code>FileCache</code> also removes expired entries.
 */
public class FileCache
    implements ice.net.Cache {

    /**
     * Fallback number of stores and retrievals between dictionary writes, used when the system
     * property is absent or is not an integer.
     */
    private static final int DEFAULT_SAVEINTERVAL = 20;

    /**
     * Both are in bytes; currentSize rises as cache or dictionary files are written or found and
     * falls as they are deleted, and eviction runs whenever it exceeds maxSize.
     */
    private long
        maxSize, //< Maximum size of disk cache
        currentSize; //< Current disk space used by cache

    /**
     * Both tables are keyed by the URL string; has() and eviction consult only infos, while the
     * on-disk file name for reading or deleting comes from fileNames.
     */
    private Hashtable
        fileNames, //< Names of cache files, keyed by URL
        infos; //< FileInfo entries, keyed by URL

    /**
     * Assigned in setManager; isExpired dereferences it, so no expiry check can run before it is
     * set.
     */
    private CacheManager
        manager;
    private String
        directory = ""; //< Directory containing dictionary and cache files

    /**
     * writesSinceSave is reset to zero by writeDictionary; a dictionary write happens once it
     * exceeds saveInterval.
     */
    private int
        writesSinceSave, //< Number of accesses since last dictionary write
        saveInterval; //< How often dictionary should be saved

    private boolean
        debug;

    /**
     * Limit of 5,000,000 bytes applied by the constructor; setMaxSize can replace it later.
     */
    private final int
        defaultMaxSize = 5000000;

    /**
     * Passed to listFiles in validate and rebuild to pick which directory entries are scanned.
     */
    private CacheFileFilter
        fileFilter = new CacheFileFilter();

    /**
     * Create a <code>FileCache</code> using the given directory. An
     * <code>ICEException</code> is thrown if the directory is not writable.
     *@param directory The directory for the cached files, (must exist).
     */
    public FileCache(String directory)
        throws ICEException {

        // Extra tracing is off unless the ice.net.debug.filecache system property is true.
        debug = Defs.sysPropertyBoolean("ice.net.debug.filecache", false);
        if (debug) {
            Debug.trace("Initializing file Cache");
        }
        // Read as a string so that a malformed value can fall back to the default instead of
        // failing construction.
        String intervalValue = Defs.sysProperty("ice.net.filecache.dictionarySaveInterval", String.valueOf(DEFAULT_SAVEINTERVAL));

        try {
            saveInterval = Integer.parseInt(intervalValue);
        } catch (NumberFormatException nfe) {
            saveInterval = DEFAULT_SAVEINTERVAL;
            Debug.trace("ice.net.filecache.dictionarySaveInterval value \"" + intervalValue + "\" is not an integer! - using default value of " + DEFAULT_SAVEINTERVAL);
        }
        if (Debug.trace) {
            Debug.trace("File cache saving dictionary (ice.net.filecache.dictionarySaveInterval) every " + saveInterval + " accesses");
        }

        // Throws ICEException for a null, empty or unwritable directory, so construction stops
        // before maxSize is set; the hashtables stay null until setManager.
        setDirectory(directory);
        maxSize = defaultMaxSize;
    }

    /**
     * Loads the dictionary into fresh tables. If reading fails, readDictionary deletes the bad
     * file and returns false, so rebuild scans the directory and a new dictionary is written.
     * validate returns true in every path, so the rebuild branch is taken only when reading fails.
     */
    private void init() {
        // Fresh empty tables are needed because readDictionary clears the existing ones before
        // swapping in what it read.
        fileNames = new Hashtable();
        infos = new Hashtable();
        if (!readDictionary() || !validate()) {
            rebuild();
            writeDictionary();
        } else {
            if (debug) {
                Debug.trace("Dictionary file loaded and evaluated");
            }
        }
    }

    /**
     * Check to see if the set directory is writable by trying
     * to write  a testfile. The testfile is then destroyed.
     */
    private void checkDirectoryWritable()
        throws IOException {

        // Writing a real file is the writability check: FileWriter throws IOException if the file
        // cannot be created, and setDirectory turns that into ICEException.
        String testFileName = "testfile";
        File file = new File(directory + File.separatorChar + testFileName);

        if (debug) {
            Debug.trace("Trying to write testfile: " + directory + File.separatorChar + testFileName);
        }
        OutputStreamWriter os = new FileWriter(file);
        String testfileText = "testtesttest";
        os.write(testfileText, 0, testfileText.length());
        os.close();

        // A failed delete is only traced, not thrown, so a leftover test file does not make the
        // directory count as unwritable.
        boolean deleted = file.delete();
        if (debug) {
            if (deleted) {
                Debug.trace("Test file written and deleted successfully.");
            } else {
                Debug.trace("Attempt to delete Test file failed!");
            }
        }
    }

    /**
     * Must come before submit, get or has, because init creates the tables those methods read and
     * loads or rebuilds the on-disk state.
     */
    public void setManager(CacheManager cm) {
        manager = cm;
        init();
    }

    /**
     * An existing entry is replaced only when it has expired or the submitted copy has a later
     * last-modified time; otherwise the stored copy stays. Example: stored lastModified 1000 and
     * submitted 2000 gives isNewer true, so the entry is removed and stored again.
     */
    public void submit(CachedObject object) {
        if (has(object.getURL())) {
            if (isExpired(getInfo(object.getURL()))) {
                if (debug) {
                    Debug.trace(object.getURL() + " is expired and is being replaced.");
                }
                removeEntry(object.getURL());
                store(object);
            } else if (isNewer(object)) {
                if (debug) {
                    Debug.trace(object.getURL() + " is being refreshed.");
                }
                removeEntry(object.getURL());
                store(object);
            } else {
                if (debug) {
                    Debug.trace(object.getURL() + " is not expired and has no newer version. Neither added nor replaced.");
                }
            }
        } else {
            store(object);
        }

        // store frees space using obj.size() before writing, but currentSize grows by the
        // serialized file's length, so the total can still exceed maxSize here.
        if (currentSize > maxSize) {
            trimToMaxSize();
        }
    }

    /**
     * Consults only infos, so an entry that has expired but not yet been removed still counts as
     * present.
     */
    public boolean has(String url) {
        if (infos.containsKey(url)) {
            return true;
        }

        return false;
    }

    /**
     * The object is loaded before removal only so the manager can receive it. If the entry has
     * expired, get removes it and returns null, so the manager is passed null.
     */
    public void delete(String url, boolean notifyManager) {
        if (has(url)) {
            CachedObject co = null;
            if (notifyManager) {
                co = get(url);
            }
            removeEntry(url);
            if (manager != null && notifyManager) {
                manager.wasDeleted(co, this);
            }
        }
    }

    /**
     * Builds the name from String.hashCode and replaces a leading minus sign with '0', so names
     * hold only digits. Example: hash -12345 gives "012345.ice" and hash 678 gives "678.ice". URLs
     * with equal hash codes get the same file name.
     */
    private String fileNameFor(String urlString) {
        String result = null;
        if (urlString.hashCode() < 0) {
            result = new StringBuffer().append('0').append(String.valueOf(urlString.hashCode()).substring(1)).append(".ice").toString();
        } else {
            result = new StringBuffer().append(String.valueOf(urlString.hashCode())).append(".ice").toString();
        }
        return result;
    }

    /**
     * Called only after has() has confirmed an entry. Returns true only when the proposed
     * last-modified time is strictly later; equal times give false.
     */
    private boolean isNewer(CachedObject obj) {
        FileInfo info = (FileInfo) infos.get(obj.getURL());
        Date current = new Date(info.lastModifiedValue);
        Date proposed = new Date(obj.getLastModified());
        if (current != null && proposed != null) {
            if (current.before(proposed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stamps the access time first so the new entry ranks as most recently used for eviction. An
     * object that is already expired is dropped without touching disk.
     */
    private void store(CachedObject obj) {
        long beginStore = System.currentTimeMillis();

        obj.setLastAccessed(beginStore);
        FileInfo info = toFileInfo(obj);
        if (isExpired(info)) {
            if (debug) {
                Debug.trace("Not adding entry for URL: " + info.url + ", URL already expired");
            }
            return;
        }

        int objSize = obj.size();
        // makeRoom stops once no entries remain, so an object larger than maxSize is still
        // written.
        if ((objSize + currentSize) > maxSize) {
            makeRoom(objSize);
        }
        try {
            String fileName = fileNameFor(obj.getURL());
            // Opening with FileOutputStream overwrites any file already at that name.
            FileOutputStream fos = new FileOutputStream(directory + File.separatorChar + fileName);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.flush();
            oos.close();
            fos.close();
            fileNames.put(obj.getURL(), fileName);
            File file = new File(directory + File.separatorChar + fileName);
            // The size is counted from the actual file length on disk, not from obj.size().
            currentSize += file.length();
            // The entry is recorded only after the file is written and closed; an IOException
            // skips this and leaves the entry out of infos.
            infos.put(obj.getURL(), info);

            if (debug) {
                Debug.trace("Added " + obj.getURL() + " to the file cache in " + (System.currentTimeMillis() - beginStore) + " ms.  Currently using " + currentSize + " out of " + maxSize + " bytes(" + usagePercent() + "%)");
            }
        } catch (IOException ie) {
            Debug.ex(ie);
        }

        // Counts every store that passed the expiry check, including failed writes. Example: with
        // an interval of 20, the 21st counted operation writes the dictionary.
        writesSinceSave++;
        if (writesSinceSave > saveInterval) {
            writeDictionary();
        }
    }

    /**
     * Set the directory location for cache files
     * if this is null, empty or not writable, throw an ICEException
     */
    public void setDirectory(String dir)
        throws ICEException {

        // Null and empty values are sent through IOException so that every failure ends in the
        // same ICEException. The field is assigned before the writability check, so after a
        // failure it holds the rejected value.
        Debug.trace("File Cache directory set to: " + dir);
        try {
            if (dir == null) {
                throw new IOException("dummy");
            }
            if (dir.equals("")) {
                throw new IOException("dummy");
            }
            directory = dir;
            checkDirectoryWritable();
        } catch (IOException uhe) {
            throw new ICEException(2, 1, 18);
        }
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Both table entries are removed before disk is touched, so the entry is gone even when the
     * name is not an .ice file or the file no longer exists. currentSize drops only when the file
     * exists, and it stays lowered even if the delete fails.
     */
    private void removeEntry(String url) {
        String fileName = (String) fileNames.get(url);
        if (fileName != null) {
            long beginDelete = System.currentTimeMillis();
            fileNames.remove(url);
            infos.remove(url);
            if (!fileName.endsWith(".ice")) {
                return;
            }
            File file = new File(directory + File.separatorChar + fileName);

            if (!file.exists()) {
                return;
            }

            currentSize -= file.length();
            boolean success = file.delete();
            if (!success && Debug.trace) {
                Debug.trace("Attempt to delete cache file: " + file.getName() + " failed. File not deleted.");
            }
            file = null;

            if (debug) {
                Debug.trace("Removed " + url + " from the file cache in " + (System.currentTimeMillis() - beginDelete) + " ms. Currently using " + currentSize + " out of " + maxSize + " bytes(" + usagePercent() + "%)");
            }
        }
    }

    public long getCurrentSize() {
        return currentSize;
    }

    /**
     * Deletes each .ice file named in fileNames, then empties infos and sets currentSize to zero;
     * the dictionary file stays on disk and the manager is not notified.
     */
    public void clear() {
        Enumeration e = fileNames.elements();
        while (e.hasMoreElements()) {
            String fileName = (String) e.nextElement();
            if (fileName.endsWith(".ice")) {
                File temp = new File(directory + File.separatorChar + fileName);
                if (temp.exists()) {
                    boolean b = temp.delete();
                    if (!b && Debug.trace) {
                        Debug.trace("Attempt to delete cache file: " + temp.getName() + " failed. File not deleted.");
                    }
                }
                temp = null;
            }
        }
        infos.clear();
        currentSize = 0;
    }

    /**
     * Passing zero makes makeRoom evict until currentSize is no more than maxSize.
     */
    private void trimToMaxSize() {
        makeRoom(0);
    }

    /**
     * Evicts least-recently-accessed entries until currentSize plus neededSpace fits within
     * maxSize. Example: with maxSize 100, currentSize 90 and neededSpace 30, it evicts until
     * currentSize is 70 or less. It stops early if no entries remain.
     */
    private void makeRoom(int neededSpace) {
        while ((currentSize + neededSpace) > maxSize) {
            String oldest = getOldest();
            if (oldest == null) {
                break;
            }
            if (manager != null) {
                // get removes an expired entry and returns null; removeEntry then finds nothing,
                // and the loop goes on to the next oldest entry.
                CachedObject co = get(oldest);
                manager.wasDeleted(co, this);
            }
            if (debug) {
                Debug.trace("Cache full - culling entry: " + oldest);
            }
            removeEntry(oldest);
        }
        // Writes even when nothing was evicted; this also adjusts currentSize by the new
        // dictionary file's length.
        writeDictionary();
    }

    /**
     * Lowering the limit below current usage evicts at once; raising it changes nothing else.
     */
    public void setMaxSize(long newSize) {
        maxSize = newSize;
        if (currentSize > maxSize) {
            trimToMaxSize();
        }
    }

    public long getMaxSize() {
        return maxSize;
    }

    /**
     * Only the in-memory FileInfo changes, not the serialized object, and the change reaches disk
     * at the next dictionary write. A null date or an unknown URL is ignored.
     */
    public void setExpires(String URL, Date expirationDate) {
        if (expirationDate != null) {
            FileInfo info = (FileInfo) infos.get(URL);
            if (info != null) {
                info.expiresValue = expirationDate.getTime();
            }
        }
    }

    public void clearExpired() {
        Enumeration e = infos.elements();
        while (e.hasMoreElements()) {
            FileInfo info = (FileInfo) e.nextElement();
            if (isExpired(info)) {
                removeEntry(info.url);
            }
        }
    }

    private FileInfo getInfo(String url) {
        return (FileInfo) infos.get(url);
    }

    /**
     * Returns null for an unknown URL and for an expired one, which it also removes. A read or
     * class-loading error is logged and gives null while the entry stays.
     */
    public CachedObject get(String url) {
        if (!has(url)) {
            return null;
        }
        FileInfo info = (FileInfo) infos.get(url);
        if(isExpired(info)) {
            removeEntry(url);
            return null;
        }

        CachedObject obj = null;
        ObjectInputStream ois = null;
        try {
            long beginRetrieve = System.currentTimeMillis();
            String fileName = (String) fileNames.get(url);
            FileInputStream fis = new FileInputStream(directory + File.separatorChar + fileName);
            ois = new ObjectInputStream(fis);
            obj = (CachedObject) ois.readObject();

            fis.close();
            ois = null;
            fis = null;
            if (debug) {
                Debug.trace("Retrieved " + url + " from file cache in " + (System.currentTimeMillis() - beginRetrieve) + " ms");
            }

            // The access time is refreshed only after a successful read, which moves the entry to
            // the back of the eviction order.
            info.lastAccessed = beginRetrieve;
        } catch (IOException e) {
            Debug.ex(e);
        } catch (ClassNotFoundException cnfe) {
            Debug.ex(cnfe);
        } finally {
            ois = null;
        }

        // Retrievals count toward the save interval the same way stores do, since they change
        // lastAccessed.
        writesSinceSave++;
        if (writesSinceSave > saveInterval) {
            writeDictionary();
        }

        return obj;
    }

    public String getName() {
        return "File Cache";
    }

    /**
     * Delegates to CachedObject.isFresh using the stored fields, with the manager's expiration
     * buffer multiplied by 1000; throws if no manager has been set.
     */
    boolean isExpired(FileInfo info) {
        return !CachedObject.isFresh(info.ageValue, info.dateValue, info.requestTime, info.responseTime,
                           info.maxAgeValue, info.expiresValue, info.lastModifiedValue, (manager.getCacheExpirationBuffer() * 1000));
    }

    /**
     * Format: an int entry count, then for each entry an int URL length, the URL as two-byte
     * chars, and eight longs in a fixed order. readDictionary reads them back in the same order,
     * so the two must change together. The data goes to dictionary.tmp first, and the old
     * dictionary is deleted only after that file is closed.
     */
    void writeDictionary() {
        try {
            long beginWrite = System.currentTimeMillis();
            FileOutputStream fos = new FileOutputStream(directory + File.separatorChar + "dictionary.tmp");
            DataOutputStream os = new DataOutputStream(fos);
            Enumeration e = infos.elements();
            os.writeInt(infos.size());
            while (e.hasMoreElements()) {
                FileInfo info = (FileInfo) e.nextElement();
                os.writeInt(info.url.length());
                os.writeChars(info.url);
                os.writeLong(info.ageValue);
                os.writeLong(info.dateValue);
                os.writeLong(info.requestTime);
                os.writeLong(info.responseTime);
                os.writeLong(info.maxAgeValue);
                os.writeLong(info.expiresValue);
                os.writeLong(info.lastModifiedValue);
                os.writeLong(info.lastAccessed);
            }
            os.close();
            fos.close();
            fos = null;
            File tmpfile = new File(directory + File.separatorChar + "dictionary.tmp");
            File dicfile = new File(directory + File.separatorChar + "dictionary.ice");
            if (dicfile.exists()) {
                // The old file's length is subtracted before deletion and the new one's added
                // after the rename, so only the current dictionary counts toward currentSize.
                currentSize -= dicfile.length();
                dicfile.delete();
            }

            tmpfile.renameTo(dicfile);
            currentSize += dicfile.length();
            dicfile = null;
            tmpfile = null;

            if (debug) {
                Debug.trace("Dictionary file saved in " + (System.currentTimeMillis() - beginWrite) + " ms. Currently using " + currentSize + " out of " + maxSize + " bytes(" + usagePercent() + "%), with " + infos.size() + " files cached");
            }
        } catch (IOException ie) {
            if (Debug.trace) {
                Debug.trace("IOException renaming dictionary file: " + ie);
            }
        }
        // Reset even when writing failed, so a failure does not cause another attempt on every
        // access.
        writesSinceSave = 0;
    }

    /**
     * Parses into temporary tables and swaps them in only after the whole file reads, so a
     * truncated file leaves the live tables untouched. Expired entries are skipped, and file names
     * are recomputed with fileNameFor rather than stored. Runs from init after the manager is set,
     * which isExpired needs.
     */
    boolean readDictionary() {
        long beginRead = System.currentTimeMillis();
        Hashtable tempInfos = new Hashtable();
        Hashtable tempNames = new Hashtable();
        try {
            String path = directory + File.separatorChar + "dictionary.ice";
            FileInputStream fis = new FileInputStream(path);
            DataInputStream is = new DataInputStream(fis);
            int numberInDictionary = is.readInt();
            for (int x = 0; x < numberInDictionary; x++) {
                FileInfo info = new FileInfo();
                int len = 0;
                StringBuffer sb = new StringBuffer();
                len = is.readInt();
                for (int y = 0; y < len; y++) {
                    sb.append(is.readChar());
                }
                info.url = sb.toString();
                info.ageValue = is.readLong();
                info.dateValue = is.readLong();
                info.requestTime = is.readLong();
                info.responseTime = is.readLong();
                info.maxAgeValue = is.readLong();
                info.expiresValue = is.readLong();
                info.lastModifiedValue = is.readLong();
                info.lastAccessed = is.readLong();
                if (!isExpired(info)) {
                    tempInfos.put(info.url, info);
                    tempNames.put(info.url, fileNameFor(info.url));
                }
            }
            is.close();
            if (infos != null) {
                infos.clear();
                fileNames.clear();
            }
            infos = tempInfos;
            fileNames = tempNames;
            currentSize += path.length();
            if (debug) {
                Debug.trace("Read " + numberInDictionary + " entries from dictionary in " + (System.currentTimeMillis() - beginRead) + " ms.");
            }
        } catch (IOException ie) {
            if (debug) {
                Debug.trace("Reading dictionary failed with Exception: " + ie + " rebuilding...");
            }
            File f = new File(directory + File.separatorChar + "dictionary.ice");
            if (f.exists()) {
                f.delete();
            }
            return false;
        }
        return true;
    }

    /**
     * Truncates at the decimal point instead of rounding. Example: 1234567 of 5000000 gives
     * 24.69134, returned as "24". A maxSize of zero yields "Infinity" or "NaN", which have no dot.
     */
    private String usagePercent() {
        String percent = String.valueOf(((double) currentSize / (double) maxSize) * 100);
        int location = percent.indexOf('.');
        if (location != -1) {
            percent = percent.substring(0, location);
        }
        return percent;
    }

    /*
     * Removes dictionary entries whose cache file is missing and
     * adds cache files that aren't in the dictionary.
     */
    private boolean validate() {
        // Checks each key's computed file name against the directory listing and nulls matched
        // slots, so the slots left over are files without an entry; loadFile then adds those to
        // the live tables. Matched file lengths are added to currentSize.
        long beginValidation = System.currentTimeMillis();
        String fileName;
        int missingFiles = 0;
        int missingKeys = 0;
        int numKeys = 0;
        File cachedir = new File(directory);
        Enumeration e = infos.keys();

        File[] files = cachedir.listFiles(fileFilter);
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            fileName = fileNameFor(key);
            File testFile = new File(directory + File.separatorChar + fileName);
            if (!testFile.exists()) {

                if (debug) {
                    Debug.trace("Cached .ice file for: " + key + " doesn't exist, removing cache entry");
                }
                infos.remove(key);
                missingKeys++;
            } else {
                numKeys++;
                for (int x = 0; x < files.length; x++) {
                    if (files[x] == null) {
                        continue;
                    }
                    if (files[x].getName().equals(fileName)) {
                        currentSize += files[x].length();
                        files[x] = null; // remove the file from the array
                        break;
                    }
                }
            }
        }
        for (int x = 0; x < files.length; x++) {
            if (files[x] != null) {
                boolean loaded = loadFile(infos, fileNames, files[x]);
                if (loaded) {
                    missingFiles++;
                }
            }
        }

        // The dictionary is rewritten only when entries were dropped or added.
        if ((missingKeys > 0) || (missingFiles > 0)) {
            writeDictionary();
        }

        if (currentSize > maxSize) {
            trimToMaxSize();
        }

        if (Debug.trace) {
            Debug.trace("Validated cache in " + (System.currentTimeMillis() - beginValidation) + " ms with " + numKeys + " valid keys, " + missingFiles + " files missing keys, and " + missingKeys + " keys missing files, currently using " + currentSize + " out of " + maxSize + " bytes(" + usagePercent() + "%), with " + infos.size() + " files in cache");
        }

        return true;
    }

    /*
     * Attempts to read all the files in the cache directory
     * into hashtables.
     */
    void rebuild() {

        // Loads into temporary tables and replaces the live ones only when the path is a
        // directory; otherwise the empty tables from init stay. loadFile deletes expired files and
        // adds each loaded file's length to currentSize.
        long beginRebuild = System.currentTimeMillis();
        Hashtable tempInfos = new Hashtable();
        Hashtable tempNames = new Hashtable();
        int numEntries = 0;
        File file = new File(directory);
        if (file.isDirectory()) {
            if (Debug.trace) {
                Debug.trace("Rebuilding file cache, using directory " + file + " for file cache");
            }
            File[] files = file.listFiles(fileFilter);
            for (int x = 0; x < files.length; x++) {
                boolean loaded = loadFile(tempInfos, tempNames, files[x]);
                if (loaded) {
                    numEntries++;
                }
            }
            infos = tempInfos;
            fileNames = tempNames;
        } else {
            if (Debug.trace) {
                Debug.trace("Rebuild of file cache failed: " + file + " is not a directory.");
            }
        }
        if (currentSize > maxSize) {
            trimToMaxSize();
        }

        if (Debug.trace) {
            Debug.trace("Rebuilt file cache in " + (System.currentTimeMillis() - beginRebuild) + " ms with " + numEntries + " files found. Currently using " + currentSize + " out of " + maxSize + " bytes");
        }

    }

    /**
     * Skips any file whose name contains "dictionary". It deserializes the object, deletes the
     * file if expired, and otherwise records it under its URL with its actual on-disk name.
     * Returns true only when an entry was added; read errors are logged and the file is left in
     * place.
     */
    private boolean loadFile(Hashtable tempInfos, Hashtable tempNames, File file) {
        if (file.getName().indexOf("dictionary") > -1) {
            //don't load the dictionary file
            return false;
        }
        FileInputStream fis = null;
        CachedObject obj = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            obj = (CachedObject) ois.readObject();
            fis.close();
            fis = null;
            ois = null;

            FileInfo info = toFileInfo(obj);
            if (isExpired(info)) {
                file.delete();
                return false;
            }

            if (debug) {
                Debug.trace("URL: " + info.url + " was found on disk. Adding to FileCache");
            }
            currentSize += file.length();
            tempInfos.put(info.url, info);
            tempNames.put(info.url, file.getName());
            return true;
        } catch (IOException e) {
            Debug.ex(e);
        } catch (ClassNotFoundException cnfe) {
            Debug.ex(cnfe);
        } finally {
            fis = null;
            obj = null;
            ois = null;
        }
        return false;
    }

    /**
     * Returns the URL of the least recently accessed entry,
     * or null if the cache has no entries.
     */
    String getOldest() {
        // On equal access times the first entry met in enumeration order wins; an empty table
        // gives null.
        Enumeration e = infos.elements();
        String oldest = null;
        long cTime = Long.MAX_VALUE;
        while (e.hasMoreElements()) {
            FileInfo info = (FileInfo) e.nextElement();
            if (info.lastAccessed < cTime) {
                cTime = (info.lastAccessed);
                oldest = info.url;
            }
        }
        return oldest;
    }

    /**
     * Copies the freshness fields from the object; responseTime comes from the object's response.
     */
    private FileInfo toFileInfo(CachedObject obj) {
        FileInfo result = new FileInfo();
        result.url = obj.getURL();
        result.ageValue = obj.getAge();
        result.dateValue = obj.getDate();
        result.requestTime = obj.getRequestTime();
        result.responseTime = obj.getResponse().getResponseTime();
        result.maxAgeValue = obj.getMaxAge();
        result.expiresValue = obj.getExpires();
        result.lastModifiedValue = obj.getLastModified();
        result.lastAccessed = obj.getLastAccessed();
        return result;
    }
}
