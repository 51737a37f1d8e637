package com.velvino.xml;

import java.util.ArrayList;
import java.util.Stack;

/**
 * A lightweight XML parser: it parses an XML text into a tree of Nodes (tags with their attributes,
 * text, CDATA blocks, comments, processing instructions and the document type) and writes the tree,
 * edited or not, back as XML text. It reads the same constructs as SmallXMLParserHTML.
 * <P>
 * The text of a tag is the text between its last child (or its opening tag) and its closing tag;
 * text that stands before a child is kept as a NakedTextNode child.
 */
public class SmallXMLParser
{
   /** the root element */
   private Node rootNode = null;

   /** the nodes outside of any element (PIs, comments, document type) and the root element, in document order */
   private ArrayList topLevelNodes = new ArrayList();

   /**
    * Parse the XML text.
    * @param xml the XML text
    * @throws MalformedXMLException if a construct is not closed, a closing tag does not match the
    * open tag or an attribute is not well formed
    */
   public SmallXMLParser(String xml) throws MalformedXMLException
   {
      // Open elements; the top is the parent of every node found next.
      Stack stack = new Stack();
      int cPos = 0;           // where the next search for '<' starts
      int cTextStart = 0;     // where the text after the previous construct starts

      while (true)
      {
         // Text after the last construct is not kept. An element still open is reported below.
         int cCurrentTagIndex = xml.indexOf('<', cPos);
         if (cCurrentTagIndex < 0)
         {
            break;
         }
         String sText = xml.substring(cTextStart, cCurrentTagIndex);

         if (xml.startsWith("<![CDATA[", cCurrentTagIndex))
         {
            // 9 is the length of "<![CDATA[", and cPos skips the 3 chars of "]]>".
            int cClosingTagIndex = closingIndex(xml, "]]>", cCurrentTagIndex + 9, cCurrentTagIndex);
            addNakedText(stack, sText, cTextStart);
            attach(stack, new CDATANode(xml.substring(cCurrentTagIndex + 9, cClosingTagIndex)), cCurrentTagIndex);
            cPos = cClosingTagIndex + 3;
         }
         else if (xml.startsWith("<?", cCurrentTagIndex))
         {
            // 2 is the length of both "<?" and "?>".
            int cClosingTagIndex = closingIndex(xml, "?>", cCurrentTagIndex + 2, cCurrentTagIndex);
            addNakedText(stack, sText, cTextStart);
            attach(stack, new ProcessingInstructionNode(xml.substring(cCurrentTagIndex + 2, cClosingTagIndex)), cCurrentTagIndex);
            cPos = cClosingTagIndex + 2;
         }
         else if (xml.startsWith("<!DOCTYPE", cCurrentTagIndex))
         {
            // an internal subset in [ ] may hold '>' chars: it ends with "]>"
            int cClosingTagIndex = closingIndex(xml, ">", cCurrentTagIndex + 9, cCurrentTagIndex);
            // A '[' counts as a subset only before the first '>'. In "<!DOCTYPE a [<!ENTITY x
            // 'y'>]>" that '>' lies inside the subset, so the end moves to "]>".
            int cSubsetIndex = xml.indexOf('[', cCurrentTagIndex + 9);
            int cEnd = cClosingTagIndex + 1;
            if (cSubsetIndex >= 0 && cSubsetIndex < cClosingTagIndex)
            {
               cClosingTagIndex = closingIndex(xml, "]>", cSubsetIndex, cCurrentTagIndex);
               cEnd = cClosingTagIndex + 2;
            }
            addNakedText(stack, sText, cTextStart);
            // The text keeps the '[' and the subset but not the closing "]>", as DocumentTypeNode
            // expects.
            attach(stack, new DocumentTypeNode(xml.substring(cCurrentTagIndex + 9, cClosingTagIndex).trim()), cCurrentTagIndex);
            cPos = cEnd;
         }
         else if (xml.startsWith("<!--", cCurrentTagIndex))
         {
            // 4 is the length of "<!--".
            int cClosingTagIndex = closingIndex(xml, "-->", cCurrentTagIndex + 4, cCurrentTagIndex);
            addNakedText(stack, sText, cTextStart);
            attach(stack, new CommentNode(xml.substring(cCurrentTagIndex + 4, cClosingTagIndex).trim()), cCurrentTagIndex);
            cPos = cClosingTagIndex + 3;
         }
         else
         {
            // A tag ends at the first '>' after '<', inside quotes or not.
            int cClosingTagIndex = xml.indexOf('>', cCurrentTagIndex + 1);
            if (cClosingTagIndex < 0)
            {
               throw new MalformedXMLException("Missing '>' char in [..." + xml.substring(cCurrentTagIndex) + "]");
            }
            String sTag = xml.substring(cCurrentTagIndex + 1, cClosingTagIndex);

            if (sTag.startsWith("/"))
            {
               // closing tag: the text before it is the text of the open tag
               String sName = sTag.substring(1).trim();
               if (stack.empty())
               {
                  throw new MalformedXMLException("Found '<" + sTag + ">' without open tag around position " + cCurrentTagIndex);
               }
               Node oNode = (Node)stack.pop();
               // Names must match exactly, case included.
               if (!sName.equals(oNode.getName()))
               {
                  throw new MalformedXMLException("Found '<" + sTag + ">' but expected '</" + oNode.getName() +
                     ">' node around position " + oNode.nParsePosition);
               }
               oNode.setText(sText);
            }
            else
            {
               // "<br/>" and "<br />" both give the name "br". Such a tag is never pushed, so it
               // takes no children.
               boolean lShortTag = sTag.endsWith("/");
               if (lShortTag)
               {
                  sTag = sTag.substring(0, sTag.length() - 1);
               }
               String[] nameAndAttributes = sTag.split("\\s+", 2);
               // Text before the new tag is attached first, which keeps document order among
               // siblings.
               addNakedText(stack, sText, cTextStart);
               Node oNode = new TagNode(nameAndAttributes[0], (nameAndAttributes.length > 1) ? nameAndAttributes[1] : "");
               attach(stack, oNode, cCurrentTagIndex);
               if (!lShortTag)
               {
                  stack.push(oNode);
               }
            }
            cPos = cClosingTagIndex + 1;
         }
         // The text of the next construct starts right after this one.
         cTextStart = cPos;
      }

      if (!stack.empty())
      {
         Node oNode = (Node)stack.peek();
         throw new MalformedXMLException("Missing '</" + oNode.getName() + ">' for the node at position " + oNode.nParsePosition);
      }
   }

   /**
    * cStart only goes into the error message.
    */
   private static int closingIndex(String xml, String sClose, int cFrom, int cStart) throws MalformedXMLException
   {
      int cIndex = xml.indexOf(sClose, cFrom);
      if (cIndex < 0)
      {
         throw new MalformedXMLException("Missing '" + sClose + "' for the construct at position " + cStart);
      }
      return cIndex;
   }

   /** text standing before a construct inside an element becomes a NakedTextNode, unless it is blank */
   private void addNakedText(Stack stack, String sText, int cPosition) throws MalformedXMLException
   {
      // Text outside any element is dropped, and so is blank text between constructs, so
      // indentation is not kept.
      if (!stack.empty() && sText.trim().length() > 0)
      {
         attach(stack, new NakedTextNode(sText), cPosition);
      }
   }

   private void attach(Stack stack, Node oNode, int cPosition)
   {
      oNode.nParsePosition = cPosition;
      if (stack.empty())
      {
         topLevelNodes.add(oNode);
         // Only the first top-level tag becomes the root; later ones stay in topLevelNodes only.
         if (rootNode == null && oNode instanceof TagNode)
         {
            rootNode = oNode;
         }
      }
      else
      {
         ((Node)stack.peek()).addChildNode(oNode);
      }
   }

   /** the root element, null if the text has none */
   public Node getRootNode()
   {
      return rootNode;
   }

   /** the tree as XML text: the nodes outside the root element each on a line of their own */
   public String getXMLAsText()
   {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < topLevelNodes.size(); i++)
      {
         if (i > 0)
         {
            buf.append("\n");
         }
         write(buf, (Node)topLevelNodes.get(i));
      }
      return buf.toString();
   }

   private void write(StringBuffer buf, Node oNode)
   {
      if (oNode instanceof CDATANode)
      {
         buf.append(((CDATANode)oNode).getDecoratedText());
      }
      else if (oNode instanceof CommentNode)
      {
         buf.append(((CommentNode)oNode).getDecoratedText());
      }
      else if (oNode instanceof ProcessingInstructionNode)
      {
         buf.append(((ProcessingInstructionNode)oNode).getDecoratedText());
      }
      else if (oNode instanceof DocumentTypeNode)
      {
         buf.append(((DocumentTypeNode)oNode).getDecoratedText("\n"));
      }
      else if (oNode instanceof TagNode)
      {
         String sAttributes = ((TagNode)oNode).getAttributesAsText();
         buf.append("<" + oNode.getName() + ((sAttributes.length() > 0) ? " " + sAttributes : ""));
         // An element with no children and no text is written as "<x/>", so "<x></x>" comes back
         // in the short form.
         if (oNode.oChild == null && oNode.getText().length() == 0)
         {
            buf.append("/>");
         }
         else
         {
            buf.append(">");
            for (Node oChild = oNode.oChild; oChild != null; oChild = oChild.oSibling)
            {
               write(buf, oChild);
            }
            // The element's own text goes after its children, where the parser took it from: just
            // before the closing tag.
            buf.append(oNode.getText());
            buf.append("</" + oNode.getName() + ">");
         }
      }
      else
      {
         // NakedTextNode and any other plain node are written as their raw text.
         buf.append(oNode.getText());
      }
   }
}
