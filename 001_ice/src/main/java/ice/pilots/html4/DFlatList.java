/*
 * Keeps an ordered, growable array of nodes and exposes it both as a DOM NodeList and as a
 * scripting list. DFormList uses it to hold several controls that share one name.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// implementation of the {@link org.w3c.dom.NodeList} interface
public class DFlatList extends DynamicList implements NodeList  {
  private DNode[] nodes = new DNode [4];
  private int count = 0;
  DFlatList() {
  }
  void append(DNode n) {
    // Capacity doubles when full: it starts at 4, so the fifth append copies the nodes into an
    // array of 8.
    if (count == nodes.length) {
      DNode[] newNodes = new DNode[count * 2];
      System.arraycopy(nodes, 0, newNodes, 0, count);
      nodes = newNodes;
    }
    nodes[count] = n;
    count += 1;
  }
  int indexOf(DNode n) {
    for (int i = 0; i != count; i++) {
      // Matches by identity, not equals; -1 means the node is absent.
      if (nodes[i] == n) return i;
    }
    return -1;
  }
  // DOM methods
  public Node item(int index) {
    if (index >= 0 && index < count) {
      return nodes[index];
    }
    else return null;
  }
  // scripting methods
  protected Object script_item(int index, DynEnv env) {
    return item(index);
  }
  protected Object script_namedItem(String name, DynEnv env) {
    return null;
  }
  public int getLength() {
    return count;
  }
}
