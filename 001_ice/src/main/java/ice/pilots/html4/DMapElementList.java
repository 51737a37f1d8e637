/*
 * Caches, in document order, the map element and its descendants whose tag id is 6 or 1, together
 * with a name table. Both are rebuilt whenever the document's mutation counter differs from the
 * value seen at the last rebuild. Each accessor checks the counter first, so reads after a DOM
 * change see the new contents.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

class DMapElementList
    extends DynamicList
    implements HTMLCollection {
  private final DMapElement owner;

  private final Vector items = new Vector();
  private HashArray namedItems;
  private int mutation = 0;

  DMapElementList(DMapElement dme) {
    owner = dme;
  }

  /**
   * Records the counter, clears the list, and replaces the name table with a freshly built, sealed
   * one.
   */
  private void refresh() {
    mutation = owner.doc.getMutation();
    items.removeAllElements();
    HashArray map = new HashArray(Defs.NO_SYNCHRONIZATION);
    collect(items, map, owner);
    map.sealObject();
    namedItems = map;
  }

  /**
   * A depth-first, pre-order walk that starts at the owner itself, so the collected order matches
   * document order. The name key is attribute 50 when present, otherwise attribute 63; elements
   * with neither are listed but not named.
   */
  private static void collect(Vector elements, HashArray map, DNode ancestor) {
    int tag = ancestor.tagId;
    if (tag == 6 || tag == 1) {
      DElement elem = (DElement) ancestor;
      elements.addElement(elem);
      // Key by attribute 50, falling back to attribute 63
      String name = elem.getAttribute(50);
      if (name == null) {
        name = elem.getAttribute(63);
      }
      if (name != null) {
        map.put(name, elem);
      }
    }
    for (DNode desc = ancestor.getFirstDChild(); desc != null;
         desc = desc.next) {
      collect(elements, map, desc);
    }
  }

  public int getLength() {
    if (owner.doc.getMutation() != mutation) {
      refresh();
    }
    return items.size();
  }

  public Node namedItem(String name) {
    if (owner.doc.getMutation() != mutation) {
      refresh();
    }
    return (Node) namedItems.get(name);
  }

  public Node item(int index) {
    if (owner.doc.getMutation() != mutation) {
      refresh();
    }
    // An out-of-range index returns null instead of throwing.
    return index >= 0 && index < items.size() ?
        (Node) items.elementAt(index) : null;
  }

  ////////////////////////////////////////////////////////////
  // ACCESS FROM SCRIPT
  ////////////////////////////////////////////////////////////

  protected Object script_namedItem(String name, DynEnv env) {
    return namedItem(name);
  }

  protected Object script_item(int index, DynEnv env) {
    return item(index);
  }
}
