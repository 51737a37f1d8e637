package syteto.measuringagent;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * The values a measuring agent offers (CatalogItems). Item names may be grouped into namespaces,
 * separated by the namespace delimiter; a catalog without a delimiter has no namespaces.
 **/
public class Catalog {

    private Character nameSpaceDelimiter = null;
    private Vector items = new Vector();

    //=========================================================================
    /**
     * @param nameSpaceDelimiter the char that separates a namespace from the rest of an item
     * name, null for none
     **/
    public Catalog(Character nameSpaceDelimiter) {
        this.nameSpaceDelimiter = nameSpaceDelimiter;
    }

    //=========================================================================
    public synchronized void addItem(CatalogItem item) {
        // Ids and names are not checked, so duplicates are kept; the getItem lookups then always
        // return the one added first.
        items.addElement(item);
    }

    //=========================================================================
    public Character getNameSpaceDelimiter() {
        return nameSpaceDelimiter;
    }

    //=========================================================================
    /** all items, in the order they were added (a new array each call) */
    public synchronized CatalogItem[] getItemList() {
        CatalogItem[] list = new CatalogItem[items.size()];
        items.copyInto(list);
        return list;
    }

    //=========================================================================
    /** the active items (a new array each call) */
    public synchronized CatalogItem[] getActiveItemList() {
        Vector active = new Vector();
        for (int i = 0; i < items.size(); i++) {
            CatalogItem item = (CatalogItem) items.elementAt(i);
            if (item.isActive()) {
                active.addElement(item);
            }
        }
        CatalogItem[] list = new CatalogItem[active.size()];
        active.copyInto(list);
        return list;
    }

    //=========================================================================
    public synchronized int getActiveItemCount() {
        // Builds the whole active array only to count it, so each call costs a pass over all
        // items. The call takes the same lock again, which Java allows.
        return getActiveItemList().length;
    }

    //=========================================================================
    public synchronized int getTotalItemCount() {
        return items.size();
    }

    //=========================================================================
    /** the item of this id, or null */
    public synchronized CatalogItem getItem(int id) {
        // Linear search in the order items were added; the first item with the id wins.
        for (int i = 0; i < items.size(); i++) {
            CatalogItem item = (CatalogItem) items.elementAt(i);
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    //=========================================================================
    /** the item of this name, or null */
    public synchronized CatalogItem getItem(String name) {
        for (int i = 0; i < items.size(); i++) {
            CatalogItem item = (CatalogItem) items.elementAt(i);
            // Every item in the catalog needs a non-null name, or this comparison throws
            // NullPointerException.
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    //=========================================================================
    /** sets an item active or passive; an unknown id is ignored */
    public synchronized void setItemState(int id, boolean active) {
        CatalogItem item = getItem(id);
        if (item != null) {
            item.setActive(active);
        }
    }

    //=========================================================================
    /** sorts the items by name, in place */
    public static void sortByName(CatalogItem[] items) {
        // String.compareTo orders by character code, so it is case sensitive: "Zeta" sorts before
        // "alpha". Not synchronized; it works only on the array given.
        Arrays.sort(items, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((CatalogItem) o1).getName().compareTo(((CatalogItem) o2).getName());
            }
        });
    }
}
