package ice.pilots.domviewer;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The component of the DOM viewer: a tree of the nodes of the document that another viewport
 * shows. Elements read as their tag and attributes, text nodes as their trimmed text.
 */
class DOMWindow extends JScrollPane {

  private final JavaPilot pilot;
  private final JTree tree;

  DOMWindow(JavaPilot pilot) {
    this.pilot = pilot;
    this.tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("")));
    setViewportView(tree);
  }

  JTree getTree() {
    return tree;
  }

  /**
   * Builds the tree again from the root element of the other viewport's document.
   */
  void createNodes() {
    Element root = pilot.getRootNode();
    DefaultMutableTreeNode top = root != null ? createNode(root)
        : new DefaultMutableTreeNode("(no document)");
    tree.setModel(new DefaultTreeModel(top));
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
  }

  private DefaultMutableTreeNode createNode(Node node) {
    DefaultMutableTreeNode tn = new DefaultMutableTreeNode(label(node));
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0) {
        continue;
      }
      tn.add(createNode(c));
    }
    return tn;
  }

  private static String label(Node node) {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        StringBuffer sb = new StringBuffer(node.getNodeName());
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
          Node a = attrs.item(i);
          sb.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
        }
        return sb.toString();
      case Node.TEXT_NODE:
        return "\"" + node.getNodeValue().trim() + "\"";
      case Node.COMMENT_NODE:
        return "<!--" + node.getNodeValue() + "-->";
      default:
        return node.getNodeName();
    }
  }
}
