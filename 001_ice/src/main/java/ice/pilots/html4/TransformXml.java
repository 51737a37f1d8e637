/*
 * Renders a DOM document as an HTML page that shows its element tree as indented, color-coded
 * markup. Each element with element children gets a "-"/"+" link that collapses it. toHtml writes
 * the page head, with its stylesheet and the toggleDisplay script, then finds the first element
 * under the document and hands it to appendElement. appendElement recurses depth-first and appends
 * into the one shared buffer. Every name, attribute and text value passes through escapeHtml
 * before it is written, so markup characters show as text.
 */
package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

public class TransformXml
{
    public static String toHtml(final DDocument document)
    {
        final StringBuffer sb = new StringBuffer();

        sb.append("<html>");
            sb.append("<head>");
                sb.append("<style>");
                    sb.append("body {font-family: Arial; font-size: 11pt;}");
                    sb.append("div {margin-left: 1ex;}");
                    sb.append("div.deepest {margin-left: 3ex;}");
                    sb.append(".lt, .gt, .quote {color: blue;}");
                    sb.append(".node_name, .attr_name {color: brown;}");
                    sb.append(".node_text, .attr_value {font-weight: bold;}");

                    /* remove link decorator */
                    sb.append("a:link {text-decoration: none}");
                    sb.append("a:visited {text-decoration: none}");
                    sb.append("a:active {text-decoration: none}");
                sb.append("</style>");
                sb.append("<script language=\"JavaScript\">");
                    // toggleDisplay relies on appendElement giving the link the id "lnk"+n and the
                    // child container the id "div"+n with the same n. It flips the container
                    // between hidden and shown, and the link text between "-" and "+".
                    sb.append("function toggleDisplay(idNum)");
                    sb.append("{");
                        /* the 'style' of matching div CSS */
                        sb.append("var divStyle = document.getElementById(\"div\" + idNum).style;");
                        /* change display property */
                        sb.append("divStyle.display = divStyle.display == \"none\" ? \"block\" : \"none\";");
                        /* get TextNode for collapse/expand link */
                        sb.append("var lnkTextNode = document.getElementById(\"lnk\" + idNum).firstChild;");
                        /* change text between '-'/'+' */
                        sb.append("lnkTextNode.nodeValue = lnkTextNode.nodeValue == \"-\" ? \"+\" : \"-\";");
                    sb.append("}");
                sb.append("</script>");
            sb.append("</head>");
            sb.append("<body>");
                // Skips leading doctype, comment or processing-instruction nodes to reach the root
                // element. The root starts at level 1 with id 1.
                DNode root = (DNode)document.getFirstChild();
                while (root != null && !(root instanceof DElement)) {
                    root = (DNode)root.getNextSibling();
                }
                // The root gets ordinal 1, which matches the 1-based numbering appendElement uses
                // for child elements.
                TransformXml.appendElement((DElement)root, 1, sb, 1);
            sb.append("</body>");
        sb.append("</html>");

        return sb.toString();
    }

    /**
     * Appends one element and, recursively, its subtree. level is the nesting depth starting at 1,
     * and id is the element's 1-based position among its parent's element children. Every div
     * opened here is closed before the call returns, so each call leaves the buffer balanced.
     */
    private static void appendElement(final DElement element, final int level, final StringBuffer sb, final int id)
    {
        /* create indentations */

        final StringBuffer indentBuffer = new StringBuffer(); {
            // One space per level, so a level-3 element gets three spaces before its opening div.
            for(int k=0; k<level; k++) {
                indentBuffer.append(" ");
            }
        }
        final String indentString = indentBuffer.toString();

        /* element name */

        final String elementName = TransformXml.escapeHtml(element.getNodeName());

        /* element attributes */

        String attributes = "";
        {
            final NamedNodeMap attrMap = element.getAttributes();
            // Each attribute becomes name="value", with the name, the quotes and the value in
            // separate styled spans. With no attributes the string stays empty. Example: id="a<b"
            // is written with the value a&lt;b.
            for(int counter=0; counter<attrMap.getLength(); counter++) {
                final Attr attr = (Attr)attrMap.item(counter);
                attributes = attributes +
                        " <span class=\"attr_name\">" + TransformXml.escapeHtml(attr.getName()) + "</span>" +
                        "<span class=\"quote\">" + "=\"" + "</span>" +
                        "<span class=\"attr_value\">" + TransformXml.escapeHtml(attr.getValue()) + "</span>" +
                        "<span class=\"quote\">" + "\"" + "</span>";
            }
        }

        /* if element has at least one 'element child' (that's not TextNode) */

        boolean hasElementChild = false; {
            // Only element children count. An element holding just text or comments gets the
            // non-collapsible "deepest" layout, with its text on the same line.
            DNode c = (DNode)element.getFirstChild();
            while (c != null) {
                if(c instanceof DElement) {
                    hasElementChild = true;
                    break;
                }
                c = (DNode)c.getNextSibling();
            }
        }

        if(hasElementChild) {

            // Level plus sibling ordinal plus the current output length gives ids such as
            // "2.3.517"; the output length grows with every element, so ids never repeat.
            final String tmpId = level + "." + id + "." + sb.length();

            // Collapsible form: the toggle link comes first, then the opening tag, then an open
            // container div with the same tmpId that will hold the children. Both divs stay open
            // until the closing tag is written below.
            sb.append(
                indentString +
                    "<div>" +
                        "<a " +
                            "id=\"lnk" + tmpId + "\" " +
                            "href=\"javascript:toggleDisplay('" + tmpId + "')\" " +
                            "style=\"font-family: monospace;\"" +
                            ">-</a> " +
                            "<span class=\"lt\">&lt;</span>" +
                            "<span class=\"node_name\">" + elementName + "</span>" +
                            attributes +
                            "<span class=\"gt\">&gt;</span>" +
                            "<div id=\"div" + tmpId + "\">" +
            "");
        } else {

            // Leaf form: one div in which the opening tag, the text and the closing tag all sit on
            // one line.
            sb.append(
                indentString +
                    "<div class=\"deepest\">" +
                        "<span class=\"lt\">&lt;</span>" +
                        "<span class=\"node_name\">" + elementName + "</span>" +
                        attributes +
                        "<span class=\"gt\">&gt;</span>" +
                        "" +
            "");
        }

        // eCounter numbers element children 1, 2, 3, and so on. Text nodes don't advance it, so
        // each child element receives its position among element siblings as its id.
        int eCounter = 0; {
            DNode c = (DNode)element.getFirstChild();
            while (c != null) {
                if(c instanceof DElement) {
                    TransformXml.appendElement((DElement)c, level + 1, sb, ++eCounter);
                } else if (c instanceof DTextNode) {
                    // Whitespace-only text, such as line breaks between tags, is dropped. Other
                    // text is written from the node's string form, escaped.
                    if(c.getNodeValue().trim().length() != 0) {
                        // In the collapsible form each text run gets its own "deepest" div, so it
                        // lines up with the sibling elements.
                        if(hasElementChild) {
                            sb.append("<div class=\"deepest\">");
                        }
                        sb.append(
                            "<span class=\"node_text\">"
                                + TransformXml.escapeHtml(String.valueOf(c))
                            + "</span>"
                        );
                        if(hasElementChild) {
                            sb.append("</div>");
                        }
                    }
                }
                c = (DNode)c.getNextSibling();
            }
        }

        // The closing tag gets its own div inside the children container, so collapsing hides it
        // along with the children. The final two tags then close the container and the outer div.
        if(hasElementChild) {
            sb.append("<div>");
                sb.append(
                    indentString +
                        "<span class=\"lt\">&lt;/</span>" +
                        "<span class=\"node_name\">" + elementName + "</span>" +
                        "<span class=\"gt\">&gt;</span>" +
                "");
            sb.append("</div>");
            sb.append("</div></div>");
        } else {
            sb.append(
                "<span class=\"lt\">&lt;/</span>" +
                    "<span class=\"node_name\">" + elementName + "</span>" +
                    "<span class=\"gt\">&gt;</span>" +
            "");
            sb.append("</div>");
        }
    }

    /**
     * Replaces the five characters &, <, >, " and ' with entities and copies all other characters
     * unchanged. A null input comes back as null. Example: a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(final String s)
    {
        if (s == null) {
            return null;
        }
        final StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }
}
