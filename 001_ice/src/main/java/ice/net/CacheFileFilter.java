/*
 * Accepts a directory entry exactly when its name ends with ".ice"; the directory is ignored.
 */
package ice.net;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Cache file filter class.
 * 
 */
class CacheFileFilter implements FilenameFilter {

    public boolean accept(File file, String name) {
        if (name.endsWith(".ice")) {
            return true;
        }
        return false;
    }
}
