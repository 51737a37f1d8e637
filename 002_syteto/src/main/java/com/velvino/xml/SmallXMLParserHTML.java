package com.velvino.xml;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Stack;

/**
 * A lightweight XML parser that parses XML documents into a tree of Nodes that contain tags, text and attributes,
 * and renders that tree as HTML. <P>
 * The parser records where each piece of text came from within the XML document (its path and occurrence count) so
 * every value can be rendered as a hyperlink that extracts it. <P>
 * Document meta data (PIs, CDATA blocks, comment blocks, document types) is kept in the same tree as nodes; those
 * found outside of any element are kept in the prolog list.
 */
public class SmallXMLParserHTML
{  
   /** For display in lists the parser assumes a {$params}
    * substring so it can have the target's request/method/xpath etc. inserted into it. */
   public static final String LINK_PARAM_PATTERN = "{$params}";

   /**
   * Read the XML document and parse it into a linked tree of Nodes.
   * @param xmlIn the XML document to parse.
   * @param baseExtractLink the hyperlink's URL and parameter string, with {$params} being expanded upon access of the
   * hyperlink, can be pointing to sub-URL'd server.
   * @throws MalformedXMLException if the XML is "mal" formed, see the specific messages for what was detected.
   */
   public SmallXMLParserHTML( String xmlIn, String baseExtractLink )
      throws MalformedXMLException
   {
      String xml;

      //Create a copy of the link, we need it to generate text hyperlinks further down the tree.
      this.baseExtractLink = new String(baseExtractLink);

      Stack stack = new Stack();
      Node oCurrentNode = null;

      boolean cXMLDone = false;
      if (xmlIn.length()>0)
      {
         xml = xmlIn;
      }
      else
      {
         xml = null;
         cXMLDone = true;
      }

      //Scan the XML tag-by-tag, char-by-char
      int cLastTagIndex = -1, cPrevTagIndex, cCurrentTagIndex, cClosingTagIndex;
      int cCurrentTagLevel = -1;
      String sCurrentTag, sCurrentAttributes;
      char cNextChar;
      boolean cIsOpen;

      prolog = new ArrayList();

      while (!cXMLDone)
      {
         cCurrentTagIndex = xml.indexOf('<', cLastTagIndex + 1);

         if (cCurrentTagIndex >= 0)
         {
            //End of the previously processed construct, the naked text starts after it
            cPrevTagIndex = cLastTagIndex;

            //Check for CDATA blocks
            cNextChar = xml.charAt(cCurrentTagIndex+1);

            //Naked text before any construct other than a closing tag
            if (cPrevTagIndex > -1 && cNextChar != '/') // naked text only follows an already processed construct
            {
               String sNodeText =
                  new String(xml.substring(cPrevTagIndex + 1, cCurrentTagIndex).trim());

               if (sNodeText.length()>0)
               {
                  //Found some naked text as well
                  try
                  {
                     oCurrentNode = new NakedTextNode(sNodeText);
                  } catch (MalformedXMLException e) {
                     //Propagate the exception
                     throw e;
                  }

                  // The recorded position is the end of the previous construct, not the
                  // start of the text itself.
                  oCurrentNode.nParsePosition = cPrevTagIndex;

                  if (!stack.empty())
                  {
                     oCurrentNode.oParent = (Node)stack.peek();
                     oCurrentNode.oParent.addChildNode(oCurrentNode);      //nLevel in TagNode
                  }
               }
            }
            // The length check keeps substring in bounds when fewer than 9 chars follow the '<'.
            if ((cCurrentTagIndex+9 < xml.length()) &&
                (xml.substring(cCurrentTagIndex, cCurrentTagIndex+9).equals("<![CDATA[")) )
            {
               //CDATA Node
               cClosingTagIndex = xml.indexOf("]]>", cCurrentTagIndex+9);
               if (cClosingTagIndex < 0)
               {
                  throw new MalformedXMLException("Missing ']]>' in [..."+xml.substring(cCurrentTagIndex) +"]");
               }
               // Puts cLastTagIndex on the final '>' of "]]>", so the next search and any naked
               // text start just after the block.
               cLastTagIndex = cClosingTagIndex+2;

               try
               {
                  oCurrentNode = new CDATANode(xml.substring(cCurrentTagIndex+9, cClosingTagIndex));
               } catch (MalformedXMLException e) {
                  throw e;
               }

               oCurrentNode.nParsePosition = cCurrentTagIndex;

               // A CDATA block outside any element is dropped, unlike PIs, comments and DOCTYPEs,
               // which go to the prolog.
               if (!stack.empty())
               {
                  oCurrentNode.oParent = (Node)stack.peek();
                  oCurrentNode.oParent.addChildNode(oCurrentNode);
               }

               cCurrentTagIndex = xml.indexOf('<', cLastTagIndex);
            }
            //Check for processing instructions (PIs)
            else if (cNextChar == '?')
            {
               //PI
               cClosingTagIndex = xml.indexOf("?>", cCurrentTagIndex+2);
               if (cClosingTagIndex < 0)
               {
                  throw new MalformedXMLException("Missing '?>' in [..."+xml.substring(cCurrentTagIndex) +"]");
               }
               // Puts cLastTagIndex on the '>' of "?>".
               cLastTagIndex = cClosingTagIndex+1;

               try
               {
                  oCurrentNode = new ProcessingInstructionNode(xml.substring(cCurrentTagIndex+2, cClosingTagIndex));
               } catch (MalformedXMLException e) {
                  throw e;
               }

               oCurrentNode.nParsePosition = cCurrentTagIndex;

               if (!stack.empty())
               {
                  oCurrentNode.oParent = (Node)stack.peek();
                  oCurrentNode.oParent.addChildNode(oCurrentNode);
               }
               else
               {
                  prolog.add(oCurrentNode);
               }

               cCurrentTagIndex = xml.indexOf('<', cLastTagIndex);
            }
            //Check for comments and the document type
            else if (cNextChar == '!')
            {
               //DOCTYPE or CommentNode

               //Check for DOCTYPE (scan 9 chars for "<!DOCTYPE")
               if ( (cCurrentTagIndex+9 < xml.length()) && (xml.substring(cCurrentTagIndex, cCurrentTagIndex+9)).equals("<!DOCTYPE"))
               {
                  //Document Type
                  //Find the close > but it may be at the end of a set of overriding rules so need to find it.
                  cLastTagIndex = cCurrentTagIndex + 9;

                  //Skip whitespace
                  while ( cLastTagIndex < xml.length() && xml.charAt(cLastTagIndex++) == ' ')
                     ;

                  //Skip to the docment type definition name
                  while ( cLastTagIndex < xml.length() && xml.charAt(cLastTagIndex) != ' ' && xml.charAt(cLastTagIndex) != '>')
                     ++cLastTagIndex;

                  //Get the real start of the defintion block
                  while ( cLastTagIndex < xml.length() && xml.charAt(cLastTagIndex) == ' ')
                     ++cLastTagIndex;     //Skip ahead to expose the definition block, if any.

                  // After the name and blanks, a '[' marks an internal subset whose end is "]>",
                  // since a plain '>' may occur inside it.
                  if (xml.charAt(cLastTagIndex) == '[')
                  {
                     //Found DTD overrides, look for "]>"
                     cClosingTagIndex = xml.indexOf("]>", cLastTagIndex);
                     // Puts cLastTagIndex on the '>' of "]>"; the node text stops before the ']'.
                     cLastTagIndex = cClosingTagIndex+1;
                  }
                  else
                  {
                     //No DTD overrides
                     cClosingTagIndex = xml.indexOf(">", cLastTagIndex);
                     cLastTagIndex = cClosingTagIndex;
                  }

                  try
                  {
                     // The +9 skips "<!DOCTYPE"; the text keeps the name and any '[' subset,
                     // trimmed.
                     oCurrentNode = new DocumentTypeNode(xml.substring(cCurrentTagIndex+9, cClosingTagIndex).trim());
                  } catch (MalformedXMLException e) {
                     throw e;
                  }

                  oCurrentNode.nParsePosition = cCurrentTagIndex;

                  if (!stack.empty())
                  {
                     oCurrentNode.oParent = (Node)stack.peek();
                     oCurrentNode.oParent.addChildNode(oCurrentNode);
                  }
                  else
                  {
                     prolog.add(oCurrentNode);
                  }

                  cCurrentTagIndex = xml.indexOf('<', cLastTagIndex);
               }
               else
               {
                  //Comment
                  cClosingTagIndex = xml.indexOf("-->", cCurrentTagIndex+2);
                  if (cClosingTagIndex < 0)
                  {
                     throw new MalformedXMLException("Missing '-->' in [..."+xml.substring(cCurrentTagIndex) +"]");
                  }
                  // Puts cLastTagIndex on the final '>' of "-->".
                  cLastTagIndex = cClosingTagIndex+2;

                  try
                  {
                     // The +4 skips "<!--"; any other "<!" construct except DOCTYPE is also read
                     // as a comment.
                     oCurrentNode = new CommentNode(xml.substring(cCurrentTagIndex+4, cClosingTagIndex).trim());
                  } catch (MalformedXMLException e) {
                     throw e;
                  }

                  oCurrentNode.nParsePosition = cCurrentTagIndex;

                  if (!stack.empty())
                  {
                     oCurrentNode.oParent = (Node)stack.peek();
                     oCurrentNode.oParent.addChildNode(oCurrentNode);
                  }
                  else
                  {
                     prolog.add(oCurrentNode);
                  }

                  cCurrentTagIndex = xml.indexOf('<', cLastTagIndex);
               }
            }
            else
            {
               //TagNode
               cClosingTagIndex = xml.indexOf('>', cCurrentTagIndex + 1);
               cLastTagIndex = cClosingTagIndex;

               if (cClosingTagIndex < 0)
               {
                  throw new MalformedXMLException("Missing '>' char in [..."+xml.substring(cCurrentTagIndex) +"]");
               }

               //Check for short form of tag: <tag />
               boolean lShortTag = xml.substring(cCurrentTagIndex + 1, cClosingTagIndex).endsWith("/");

               //Check for spaces after the tag name but before the final slash and >
               if ((sCurrentTag = xml.substring(cCurrentTagIndex + 1, cClosingTagIndex)).indexOf(' ',0)>0)
               {
                  //Extract atributes text but need to trim last char if there's a slash (not the >)
                  if (lShortTag)
                  {
                     // The -1 drops the trailing '/' of a short tag from the attribute text.
                     sCurrentAttributes = xml.substring(cCurrentTagIndex + 1 + sCurrentTag.indexOf(' ', 0) + 1, cClosingTagIndex-1).trim();
                  }
                  else
                  {
                     sCurrentAttributes = xml.substring(cCurrentTagIndex + 1 + sCurrentTag.indexOf(' ', 0) + 1, cClosingTagIndex).trim();
                  }

                  //pull off the tag
                  sCurrentTag = xml.substring(cCurrentTagIndex + 1, cCurrentTagIndex + 1 + sCurrentTag.indexOf(' ', 0));
               }
               else
               {
                  //Extract tag, if short tag, trim last char
                  sCurrentAttributes = "";
                  if (lShortTag)
                  {
                     sCurrentTag = xml.substring(cCurrentTagIndex + 1, cClosingTagIndex-1);
                  }
                  else
                  {
                     sCurrentTag = xml.substring(cCurrentTagIndex + 1, cClosingTagIndex);
                  }
               }

               //Closing tags start with a "/"
               cIsOpen = (xml.charAt(cCurrentTagIndex + 1) != '/');

               if (lShortTag)
               {
                  //Process the short form tag
                  try
                  {
                     oCurrentNode = new TagNode(sCurrentTag, sCurrentAttributes);
                  } catch (MalformedXMLException e) {
                     //Propagate the exception
                     throw e;
                  }
                  oCurrentNode.nParsePosition = cCurrentTagIndex;

                  if (!stack.empty())
                  {
                     oCurrentNode.oParent = (Node)stack.peek();

                     if (oCurrentNode.oParent.oChild == null)
                     {
                        oCurrentNode.oParent.oChild = oCurrentNode;
                     }
                     else
                     {
                        Node oTmpNode;
                        for (oTmpNode = oCurrentNode.oParent.oChild; oTmpNode.oSibling != null; oTmpNode = oTmpNode.oSibling)
                           ;
                        oTmpNode.oSibling = oCurrentNode;
                     }
                  }
                  else
                  {
                     rootNode = oCurrentNode;
                  }
                  // A short tag sits one level below the innermost open tag; with an empty stack
                  // cCurrentTagLevel is -1, so the level is 0.
                  oCurrentNode.nLevel = cCurrentTagLevel+1;
                  
                  //move cCurrentTagIndex on to the next node
                  cCurrentTagIndex = xml.indexOf('<', cLastTagIndex);
               }
               else
               {
                  if (cIsOpen)
                  {
                     //Tag open, new tag (any naked text before it was handled above)
                     {
                        //Processing open tag
                        cCurrentTagLevel++;

                        //Create a new node
                        try
                        {
                           oCurrentNode = new TagNode(sCurrentTag, sCurrentAttributes); //nLevel in new Node
                        } catch (MalformedXMLException e) {
                           //Propagate the exception
                           throw e;
                        }
                        oCurrentNode.nParsePosition = cCurrentTagIndex;

                        //Connect the parsed node to both the parent stuff
                        if (!stack.empty())
                        {
                           oCurrentNode.oParent = (Node)stack.peek();
                           oCurrentNode.oParent.addChildNode(oCurrentNode);      //nLevel in TagNode
                        }

                        //and the stack
                        stack.push(oCurrentNode);
                     }
                  }
                  else
                  {
                     //Processing close tag
                     if (stack.empty())
                     {
                        throw new MalformedXMLException("Found '<" + sCurrentTag + ">' without a matching open tag around position " + cCurrentTagIndex);
                     }
                     cCurrentTagLevel--;
                     // Popping before comparing names means a mismatch still removes the open tag,
                     // but the exception stops the parse anyway.
                     oCurrentNode = (Node)stack.pop();

                     if (sCurrentTag.equals("/" + oCurrentNode.getName()))
                     {
                        //Record the text between the previous construct and this closing tag as the node's text
                        oCurrentNode.setText(xml.substring(cPrevTagIndex + 1, cCurrentTagIndex));
                        if (stack.empty()) {rootNode = oCurrentNode;}

                        // move cCurrentTagIndex on
                        cCurrentTagIndex = xml.indexOf('<', cLastTagIndex);
                     }
                     else
                     {
                        String sLeader = "", sTrailer = "";
                        // The error snippet starts up to 10 chars before the unmatched open tag
                        // and runs 5 chars past this closing '>'. With the open tag at 4, the
                        // snippet starts at 0 and gets no leading "...".
                        int cWindow = oCurrentNode.nParsePosition - 10;
                        if ( cWindow < 0) {cWindow = 0;}
                        if ( cWindow != 0) {sLeader = "...";}
                        int cWindowEnd = cClosingTagIndex + 5;
                        if (cWindowEnd > xml.length()) {cWindowEnd = xml.length();}
                        if (cWindowEnd != xml.length()) {sTrailer = "...";}

                        throw new MalformedXMLException(
                           "Found '<" + sCurrentTag + ">' but expected '</" + oCurrentNode.getName() +
                           ">' node around position " + oCurrentNode.nParsePosition +
                           " ("+sLeader+ xml.substring(cWindow, cWindowEnd) + sTrailer+")");
                     }
                  }
               }
            }
         }
         else
         {
            cXMLDone = true;
         }
      } //while

      // The root is the last top-level element, recorded at its closing tag or short tag; if no
      // top-level element was completed, it is whichever node was handled last.
      if (rootNode == null) {rootNode = oCurrentNode;}
   }

   /**
   * Build an HTML view of the XML data with nodes rendered as strings so they
   * can be either copied en masse, or each be clicked on to extract a value.
   * @return HTML, with adornments, showing the prolog nodes followed by the XML tree in nested form.
   */
   public String getXMLAsText( )
   {
      // Collects the prolog lines first, then the element tree, in document order.
      StringBuffer err = new StringBuffer("");

      //Process the prologue first, each node is either a "<?" or a "<!" construct so it'll add its own <BR>
      ListIterator iter = prolog.listIterator();
      Node node;
      while (iter.hasNext())
      {
         node = (Node)iter.next();

         err.append(
               getNodeXML(node, "", "", 0)
            );
      }

      //Now the main document XML tree
      if (rootNode != null) err.append(walkTree(rootNode, ""));

      return err.toString();
   }

   /**
   * Return the count of newlines used so far when generating the HTML
   * markup of the XML.
   * @return the count of newlines generated.
   */
   public int getNewLineCount( )
   {
      return newLineCount;
   }

   /**
   * Walk the XML tree, outputting the nodes as text into the results buffer.
   * @param node to output as a string
   * @param sParentPath the XML path to the parent so it can be insert in the path for this
   * node. Passed in as we don't want the node hierarchy, just a series of key
   * values (element names) in the hierarchy.
   * @return the results buffer, each node's output is preceded by a line break (except the very first one).
   */
   private String walkTree(Node node, String sParentPath)
   {
      StringBuffer buf = new StringBuffer("");

      // The path is the chain of element names, e.g. "<a><b>" for b inside a; sibling elements
      // with the same name share one path.
      String sFullPathToNode = sParentPath+"<"+node.getName()+">";
      // Counts are per path across this parser's whole life, so a second call to getXMLAsText
      // keeps counting up instead of starting at 1.
      Object oCount = keyCounts.get(sFullPathToNode);
      int cCount;
      if (oCount == null)
      {
         cCount = 1;
         keyCounts.put(sFullPathToNode, new Integer(cCount));
      }
      else
      {
         cCount = ((Integer)oCount).intValue();
         ++cCount;
         keyCounts.put(sFullPathToNode, new Integer(cCount));
      }

      // The argument is only a capacity hint; the loop adds one indentText per level.
      StringBuffer indent = new StringBuffer(node.nLevel);

      for (int i = 0; i < node.nLevel; i++)
      {
         indent.append(indentText);
      }

      // A node without children is rendered on one line by getNodeXML, together with its text.
      if (node.oChild == null)
      {
         //Singular Node (text) form
         buf.append(getNodeXML(node, indent.toString(), sFullPathToNode, cCount));
      }
      else
      {
         // Tree form
         String sAttribs = getPaddedAttribs(node, sFullPathToNode, cCount);

         //Enclosing tag form
         newLine(buf);
         buf.append(indent + "&lt;" + toHtmlText(node.getName()) + sAttribs + "&gt;");

         //Consume the child nodes
         ArrayList childNodes = node.getChildNodes();

         for (int i = 0; i < childNodes.size(); i++)
         {
            buf.append(walkTree((Node)childNodes.get(i), sFullPathToNode));
         }

         //Close off the enclosing tag form
         newLine(buf);
         buf.append(indent + "&lt;/" + toHtmlText(node.getName()) + "&gt;");
      }

      return buf.toString();
   }

   /**
   * Returns the given Node as a string of text. If it's a tag type of Node, the attributes
   * are extracted to, but not any child Node objects.
   * @param node to convert to a string
   * @param sIndent the indent for this node, already text-adorned
   * @param sFullPathToNode the XML path to this node
   * @param cCount the occurrence number (from 1) of this XML path.
   * @return a string of text that represents this Node. If the node is a tag with text a full closing
   * "&lt;/tag&gt;" is appended to the end of the node's text. If the node has no text no closing style is used.
   * So each returned node has either the full tag, being start, text and end "&lt;tag&gt;text&lt;/tag&gt;",
   * just a tag without text "&lt;tag/&gt;", or just text "text".
   */
   private String getNodeXML(Node node, String sIndent, String sFullPathToNode, int cCount)
   {
      StringBuffer buf = new StringBuffer("");
      String sAttribs;

      // Empty text and a TagNode produce "<name attrs/>"; other node types with empty text show
      // just their name as a tag.
      if (node.getText().length() == 0)
      {
         //A simple tag without any text inside
         if (node instanceof TagNode)
         {
            sAttribs = getPaddedAttribs(node, sFullPathToNode, cCount);

            //Tag + attribs
            newLine(buf);
            buf.append(sIndent + "&lt;" + toHtmlText(node.getName()) + sAttribs + "/&gt;");
         }
         else
         {
            //Tag
            newLine(buf);
            buf.append(sIndent + "&lt;" + toHtmlText(node.getName()) + "/&gt;");
         }
      }
      else
      {
         //Check for node type so node types not handled outside of this class can be
         // easily tested for here and have logic for them added in
         if (node instanceof NakedTextNode)
         {
            newLine(buf);
            buf.append(sIndent + getNodeTextHyperlink(node, baseExtractLink, sFullPathToNode, cCount));
         }
         else if (node instanceof ProcessingInstructionNode)
         {
            //PI, no namespace
            newLine(buf);
            buf.append(sIndent + toHtmlText(((ProcessingInstructionNode)node).getDecoratedText()));
         }
         else if (node instanceof CDATANode)
         {
            //CDATA block
            newLine(buf);
            buf.append(sIndent + toHtmlText(((CDATANode)node).getDecoratedText()));
         }
         else if (node instanceof CommentNode)
         {
            //Comment
            newLine(buf);
            buf.append(sIndent + toHtmlText(((CommentNode)node).getDecoratedText()));
         }
         else if (node instanceof DocumentTypeNode)
         {
            //Document type
            newLine(buf);
            // The DOCTYPE rendering gets a line break only after at least one earlier line,
            // matching newLine.
            buf.append(sIndent + toHtmlText(((DocumentTypeNode)node).getDecoratedText(newLineInText())));
         }
         else if (node instanceof TagNode)
         {
            sAttribs = getPaddedAttribs(node, sFullPathToNode, cCount);

            //tag + some node text on the same line
            newLine(buf);
            buf.append(sIndent + "&lt;" + toHtmlText(node.getName()) + sAttribs + "&gt;");
            buf.append(getNodeTextHyperlink(node, baseExtractLink,  sFullPathToNode, cCount));
            buf.append("&lt;/" + toHtmlText(node.getName()) + "&gt;");
         }
         else
         {
            //arbitrary Node
            newLine(buf);
            buf.append(sIndent + "&lt;" + toHtmlText(node.getName()) + "&gt;");
            buf.append(getNodeTextHyperlink(node, baseExtractLink,  sFullPathToNode, cCount));
            buf.append("&lt;/" + toHtmlText(node.getName()) + "&gt;");
         }
      }

      return buf.toString();
   }

   /**
   * Get the attribute text as HTML, prefixed with a single "&amp;nbsp;" if there is any.
   * @param node with attributes to be converted.
   * @param sFullPathToNode sub-values inserted in each extract hyperlink
   * @param cCount (see getAttributesAsTextHTML)
   * @return a padded string of space-separated attributes.
   */
   private String getPaddedAttribs(Node node, String sFullPathToNode, int cCount)
   {
      // Every caller passes a TagNode here; any other Node type would fail the cast.
      String sAttribs = ((TagNode)node).getAttributesAsTextHTML(baseExtractLink, sFullPathToNode, cCount);
      if (sAttribs.length() != 0)
      {
               sAttribs = "&nbsp;" + sAttribs;
            }
      else
      {
         sAttribs = "";
      }
      return sAttribs;
   }

   /**
   * Build a hyperlink for extracting the node's text.
   * @param node is the node whose text is shown and extracted.
   * @param sBaseExtractLink is the base URL template, its {$params} pattern is replaced with
   * the path, occurrence count and value of the node.
   * @param sFullPathToNode sub-values inserted in each extract hyperlink
   * @param cCount (see getAttributesAsTextHTML)
   * @return HTML markup to render the hyperlink in place of the Node's text string value.
   */
   private String getNodeTextHyperlink(Node node, String sBaseExtractLink,  String sFullPathToNode, int cCount)
   {
      //Expand the template with the current source info
      String sExtractLocation =
         SmallXMLParserHTML.replaceTextPattern(sBaseExtractLink, LINK_PARAM_PATTERN,
            "xmlPath=" + URLEncoder.encode(sFullPathToNode)+
            "&occurrenceCount=" + cCount +
            "&recordedValue=" + URLEncoder.encode(node.getText())
            , 0);

      // The href is not HTML-escaped, only the shown text is, so the template must already be fit
      // to go inside double quotes.
      return "<A HREF=\""+sExtractLocation+"\" TITLE=\"Extract Var from XML data\">"+ toHtmlText(node.getText()) + "</A>";
   }

   /**
    * The first line of the whole output gets no break in front; every later line does. The counter
    * also keeps the number of lines rendered.
    */
   private void newLine(StringBuffer buf)
   {
      ++newLineCount;
      if (newLineCount==1) return;

      buf.append(lineBreakText);
   }

   /**
    * Same rule as newLine, but gives the break back for the caller to place.
    */
   private String newLineInText()
   {
      ++newLineCount;
      if (newLineCount==1) return "";

      return lineBreakText;
   }

   /**
   * In the given string of text find the instances of the given pattern and replace them with the given
   * replacement string. Either all instances or only one chosen instance are replaced.
   * @param sInTxt the text to perform the operation on, may contain essentially any string.
   * @param sPattern the pattern to find in sInTxt and replace, may contain essentially any string.
   * @param sReplacement the string to insert in place of each pattern instance.
   * @param cRepTxCount 0 replaces every instance, otherwise only the instance with this
   * (1-based) number is replaced.
   * @return the modified string.
   */
   public static String replaceTextPattern(String sInTxt, String sPattern, String sReplacement, int cRepTxCount)
   {
      // With cRepTxCount 0 every match is replaced, otherwise only the numbered one, e.g. 2
      // replaces only the second match.
      String sOutText = new String(sInTxt);

      int cTxIdx = sOutText.indexOf(sPattern);
      int cNxtTxIdx;
      int cTxFndCnt = 0;

      // An empty pattern is found at every index, so this loop would never end; callers must pass
      // a pattern with at least one char.
      while (cTxIdx >= 0)
      {
         cTxFndCnt++;

         if ((cRepTxCount == 0) || (cRepTxCount == cTxFndCnt))
         {
            sOutText = sOutText.substring(0, cTxIdx) + sReplacement +
               sOutText.substring(cTxIdx+sPattern.length());
            // The search restarts after the inserted text, so a replacement that contains the
            // pattern is not replaced again.
            cNxtTxIdx = sOutText.indexOf(sPattern, cTxIdx + sReplacement.length());
         }
         else
         {
            cNxtTxIdx = sOutText.indexOf(sPattern, cTxIdx + sPattern.length());
         }

         cTxIdx = cNxtTxIdx;
      }

      return sOutText;
   }

   /**
   * Translate HTML special characters into entities so the text can be shown in HTML without
   * messing up the anchor (hyper link) tags used in this string data.
   * @param sText the text to parse.
   * @return the translated text.
   */
   public static String toHtmlText(String sText)
   {
      return toHtmlText(sText, false);
   }
   /**
   * Same as toHtmlText but with blanks optionally turned into non-breaking spaces
   */

   public static String toHtmlText(String sText, boolean lKeepBlanks)
   {
      // A null string gives "".
      if (sText == null) return "";

      StringBuffer buf = new StringBuffer();

      char c;
      for (int i = 0; i < sText.length(); i++)
      {
         c = sText.charAt(i);
         switch (c)
         {
            case '<':
               buf.append("&#060;");
               break;
            case '>':
               buf.append("&#062;");
               break;
            case '&':
               buf.append("&amp;");
               break;
            case 39:
               buf.append("&#039;"); // '
               break;
            case '"':
               buf.append("&quot;");
               break;
            case '@':
               buf.append("&#064;"); // @
               break;
            case ';':
               buf.append("&#059;"); // ;
               break;
            case '/':
               buf.append("&#047;");
               break;
            case ':':
               buf.append("&#058;");
               break;
            case '^':
               buf.append("&#094;");
               break;
            case 92:
               buf.append("&#092;"); // \
               break;
            case '`':
               buf.append("&#096;");
               break;
            case ' ':
               // Plain blanks stay as they are unless lKeepBlanks is set; tabs always become four
               // non-breaking spaces.
               if (lKeepBlanks) buf.append("&nbsp;"); else buf.append(c); break;
            case '\t':
               buf.append("&nbsp;&nbsp;&nbsp;&nbsp;"); break;
            default:
               buf.append(c);
         }
      }
      return buf.toString();
   }

   /**
   * Root node of the tree
   */
   private Node rootNode;
   private String lineBreakText = "<BR>" + "\r\n";
   private String indentText = "&nbsp;";

   /**
   * Number of times each XML path (the chain of element names) has been visited while
   * generating the HTML, used as the occurrence count in the extract links.
   */
   private HashMap keyCounts = new HashMap();

   /**
   * Template for each extract link created for the values in the HTML version of the
   * XML document. The <tt>{$params}</tt> token in it is replaced with the path,
   * occurrence count and value of the extracted item.
   */
   private String baseExtractLink = null;

   /**
   * Array of all document's top-level non-Tag Nodes: PIs, comments and Document Types.
   */
   private ArrayList prolog;

   /**
   * The last calculated new-line count during HTML generation.
   */
   private int newLineCount = 0;
}
