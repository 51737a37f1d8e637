package com.velvino.xml;

import java.util.ArrayList;

/**
 * A node of the parsed XML tree. The children of a node are linked from its first child
 * (oChild) through their siblings (oSibling).
 */
public class Node
{
   /** depth in the tree, 0 for the root element */
   int nLevel = 0;
   /** index of the node in the parsed XML text */
   int nParsePosition = -1;
   Node oParent = null;
   Node oChild = null;
   Node oSibling = null;

   private String sName;
   private String sText;

   public Node(String sName, String sText)
   {
      this.sName = sName;
      // Null is stored as "", so getText() never returns null and callers test its length without
      // a null check.
      this.sText = (sText == null) ? "" : sText;
   }

   public String getName()
   {
      return sName;
   }

   /** the text of the node, never null */
   public String getText()
   {
      return sText;
   }

   public void setText(String sText)
   {
      this.sText = (sText == null) ? "" : sText;
   }

   /** append a child node (one level below this node) */
   public void addChildNode(Node oNode)
   {
      oNode.oParent = this;
      oNode.nLevel = nLevel + 1;
      if (oChild == null)
      {
         oChild = oNode;
      }
      else
      {
         Node oTmpNode;
         // Walks to the last child, so appending n children takes on the order of n² steps in all.
         for (oTmpNode = oChild; oTmpNode.oSibling != null; oTmpNode = oTmpNode.oSibling)
            ;
         oTmpNode.oSibling = oNode;
      }
   }

   /** the child nodes in document order */
   public ArrayList getChildNodes()
   {
      // A fresh list: changing it leaves the tree as it is.
      ArrayList list = new ArrayList();
      for (Node oTmpNode = oChild; oTmpNode != null; oTmpNode = oTmpNode.oSibling)
      {
         list.add(oTmpNode);
      }
      return list;
   }
}
