package syteto.measuringagent;

import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The reply of a measuring agent to getcatalog: its items grouped by namespace. The namespace of
 * an item is the part of its name before the last namespace delimiter; names without a delimiter
 * (and all names of a catalog that has no delimiter) are in the namespace "default".
 **/
public class AgentClientCatalogResponse {

    private final static String DEFAULT_NAMESPACE = "default";

    private Character namespaceDelimiter = null;
    private TreeMap namespaceItems = new TreeMap();

    //=========================================================================
    /**
     * @param namespaceDelimiter the delimiter the agent named, null for none
     **/
    public AgentClientCatalogResponse(Character namespaceDelimiter) {
        this.namespaceDelimiter = namespaceDelimiter;
    }

    //=========================================================================
    public void addCatalogItem(CatalogItem item) {
        String namespace = getNamespace(item.getName());
        Vector items = (Vector) namespaceItems.get(namespace);
        if (items == null) {
            items = new Vector();
            namespaceItems.put(namespace, items);
        }
        items.addElement(item);
    }

    //=========================================================================
    private String getNamespace(String name) {
        if (namespaceDelimiter == null || name == null) {
            return DEFAULT_NAMESPACE;
        }
        int pos = name.lastIndexOf(namespaceDelimiter.charValue());
        if (pos <= 0) {
            return DEFAULT_NAMESPACE;
        }
        return name.substring(0, pos);
    }

    //=========================================================================
    /** the namespaces that hold items, sorted by name */
    public String[] getSortedNamespaces() {
        String[] namespaces = new String[namespaceItems.size()];
        namespaceItems.keySet().toArray(namespaces);
        Arrays.sort(namespaces);
        return namespaces;
    }

    //=========================================================================
    /** the items of a namespace sorted by name (empty if the namespace is unknown) */
    public CatalogItem[] getNamespaceItems(String namespace) {
        Vector items = (Vector) namespaceItems.get(namespace);
        if (items == null) {
            return new CatalogItem[0];
        }
        CatalogItem[] list = new CatalogItem[items.size()];
        items.copyInto(list);
        Catalog.sortByName(list);
        return list;
    }

    //=========================================================================
    /** true if one or more items of the namespace are active */
    public boolean hasActiveNamespaceItem(String namespace) {
        CatalogItem[] items = getNamespaceItems(namespace);
        for (int i = 0; i < items.length; i++) {
            if (items[i].isActive()) {
                return true;
            }
        }
        return false;
    }
}
