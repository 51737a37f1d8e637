/*
 * Collects match items keyed by name and value, so repeated pairs raise a count instead of adding
 * entries, and returns them as an array that can be sorted by display index and position.
 */
package syteto.webadmininterface;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class DataRecordVarFinderRequestMatchTable extends HashMap {

    /**
     * The key joins name and value with a colon, so x and 5 give x:5. A later item with the same
     * key only bumps the stored item's count, so the first item's location, cache item and
     * position are kept.
     */
    public void addMatchItem(DataRecordVarFinderRequestMatchItem item) {
        String hashString = item.getVarName() + ":" + item.getVarValue();
        Object obj = this.get(hashString);
        if (obj == null) {
            this.put(hashString, item);
        } else {
            ((DataRecordVarFinderRequestMatchItem)obj).incMatchCount();
        }
    }

    /**
     * Order follows the HashMap's values and is not defined; call sortByDisplayIndex for an
     * ordered listing.
     */
    public DataRecordVarFinderRequestMatchItem[] getMatchItems() {
        Object[] objArr = this.values().toArray();
        DataRecordVarFinderRequestMatchItem[] arr = new DataRecordVarFinderRequestMatchItem[objArr.length];
        for (int i=0; i<objArr.length; i++) {
            arr[i] = (DataRecordVarFinderRequestMatchItem)objArr[i];
        }
        return arr;
    }    

    /**
     * Sorts in place by display index, then by variable position: items at (3,10), (1,20), (3,5)
     * end up as (1,20), (3,5), (3,10).
     */
    public static void sortByDisplayIndex(DataRecordVarFinderRequestMatchItem[] arr) {
        Arrays.sort(arr, new Comparator() {
            public int compare(Object o1, Object o2) {
                DataRecordVarFinderRequestMatchItem item1 = (DataRecordVarFinderRequestMatchItem)o1;
                DataRecordVarFinderRequestMatchItem item2 = (DataRecordVarFinderRequestMatchItem)o2;
                int idx1 = item1.getDisplayListCacheItem().getDisplayIndex();
                int idx2 = item2.getDisplayListCacheItem().getDisplayIndex();
                if (idx1 > idx2) return 1;
                if (idx1 < idx2) return -1;
                long pos1 = item1.getVarPosition();
                long pos2 = item2.getVarPosition();
                if (pos1 > pos2) return 1;
                if (pos1 < pos2) return -1;
                return 0;
            }
        });
    }
}
