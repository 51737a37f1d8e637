/*
 * Builds the XML command strings sent to a measuring agent and turns the agent's XML replies into
 * typed result objects. Every request is an XML declaration followed by a command element whose
 * type attribute names the operation, with optional child elements carrying values. Each read
 * method parses one reply, checks the root element name case-insensitively, walks its direct
 * children and collects attribute values through getTagNodeAttributeValue. A reply with an
 * unexpected root yields empty, null or null-filled results rather than being rejected outright,
 * and the declared MalformedXMLException is left to the caller. AgentServer supplies the state
 * name conversions used in both directions.
 */
package syteto.measuringagent;

import com.velvino.xml.Attribute;
import com.velvino.xml.MalformedXMLException;
import com.velvino.xml.Node;
import com.velvino.xml.SmallXMLParser;
import com.velvino.xml.TagNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class AgentClient {

    /**
     * When set, every read method prints the values it extracted to standard output.
     */
    public static boolean debug = false;

    public static String getAgentInfoRequest() {
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" ?>\n");
        s.append("<command type=\"getagentinfo\">\n");
        s.append("</command>\n");
        return s.toString();
    }

    public static String getAgentStateRequest() {
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" ?>\n");
        s.append("<command type=\"getagentstate\">\n");
        s.append("</command>\n");
        return s.toString();
    }

    /**
     * The state number is written as its text name through AgentServer. readAgentStateResponse
     * reverses this mapping with stringToAgentState.
     */
    public static String setAgentStateRequest(int agentState) {
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" ?>\n");
        s.append("<command type=\"setagentstate\">\n");
        s.append("    <state value=\""
                + AgentServer.agentStateToString(agentState) + "\" />\n");
        s.append("</command>\n");
        return s.toString();
    }

    /**
     * The interval is written as a plain decimal attribute, so 500 gives <interval value="500" />.
     */
    public static String setAgentIntervalRequest(int intervalMSec) {
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" ?>\n");
        s.append("<command type=\"setinterval\">\n");
        s.append("    <interval value=\"" + intervalMSec + "\" />\n");
        s.append("</command>\n");
        return s.toString();
    }

    public static String getAgentCatalogRequest() {
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" ?>\n");
        s.append("<command type=\"getcatalog\">\n");
        s.append("</command>\n");
        return s.toString();
    }

    /**
     * Every element of ids must be an Integer, or the cast throws ClassCastException. All listed
     * measurements get the same state, active or passive, and an empty vector yields a command
     * with no measurement elements.
     */
    public static String setAgentCatalogRequest(Vector ids, boolean active) {
        String state = "passive";
        if (active) {
            state = "active";
        }
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" ?>\n");
        s.append("<command type=\"setcatalog\">\n");
        for (int i = 0; i < ids.size(); i++) {
            s.append("    <measurement id=\"" + ((Integer) ids.elementAt(i)).intValue()
                    + "\">\n");
            s.append("        <state value=\"" + state + "\" />\n");
            s.append("    </measurement>\n");
        }
        s.append("</command>\n");
        return s.toString();
    }

    /**
     * The same Integer rule as setAgentCatalogRequest applies, and each id becomes an empty
     * measurement element.
     */
    public static String getAgentValueRequest(Vector ids) {
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" ?>\n");
        s.append("<command type=\"getvalue\">\n");
        for (int i = 0; i < ids.size(); i++) {
            s.append("    <measurement id=\"" + ((Integer) ids.elementAt(i)).intValue()
                    + "\" />\n");
        }
        s.append("</command>\n");
        return s.toString();
    }

    public static String getAgentActiveValuesRequest() {
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" ?>\n");
        s.append("<command type=\"getactivevalues\">\n");
        s.append("</command>\n");
        return s.toString();
    }

    public static String saveConfigurationRequest() {
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" ?>\n");
        s.append("<command type=\"saveconfiguration\">\n");
        s.append("</command>\n");
        return s.toString();
    }

    public static String loadConfigurationRequest() {
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" ?>\n");
        s.append("<command type=\"loadconfiguration\">\n");
        s.append("</command>\n");
        return s.toString();
    }

    /**
     * Expects an agentinfo root with a text attribute, plus agentid and description children with
     * text attributes. If the root differs or lacks that attribute, the children are not read and
     * all three values stay null, but a response object is still returned. A repeated child
     * overwrites the earlier value.
     */
    public static AgentClientInfoResponse readAgentInfoResponse(String response)
            throws MalformedXMLException {
        String agentInfo = null;
        String agentId = null;
        String agentDescription = null;

        SmallXMLParser parser = new SmallXMLParser(response);
        Node rootNode = parser.getRootNode();
        if (rootNode != null) {
            String rootName = rootNode.getName();
            if (rootName != null && rootName.equalsIgnoreCase("agentinfo")
                    && rootNode instanceof TagNode) {
                Attribute attr = ((TagNode) rootNode).findAttribute("text");
                if (attr != null) {
                    agentInfo = attr.getValue();
                    // iterate childs for agentid and description
                    ArrayList childs = rootNode.getChildNodes();
                    Iterator it = childs.iterator();
                    while (it.hasNext()) {
                        Node n = (Node) it.next();
                        if (n.getName().equalsIgnoreCase("agentid") && n instanceof TagNode) {
                            agentId = getTagNodeAttributeValue(n, "text");
                        }
                        if (n.getName().equalsIgnoreCase("description") && n instanceof TagNode) {
                            agentDescription = getTagNodeAttributeValue(n, "text");
                        }
                    }
                }
            }
        }

        if (debug) {
            System.out.println("<<< agentinfo  = " + agentInfo);
            System.out.println("<<< agentid = " + agentId);
            System.out.println("<<< description = " + agentDescription);
        }

        return new AgentClientInfoResponse(agentInfo, agentId, agentDescription);
    }

    /**
     * Collects the value attributes of the state, systime, interval, activevalues and totalvalues
     * children of an agentstate root. The numbers are converted only at the end, so a missing or
     * non-numeric field reaching Long.valueOf or Integer.valueOf throws NumberFormatException
     * instead of giving partial data.
     */
    public static AgentClientStateResponse readAgentStateResponse(String response)
            throws MalformedXMLException {
        String state = null;
        String systime = null;
        String interval = null;
        String activevalues = null;
        String totalvalues = null;

        SmallXMLParser parser = new SmallXMLParser(response);
        Node rootNode = parser.getRootNode();
        if (rootNode != null) {
            String rootName = rootNode.getName();
            if (rootName != null && rootName.equalsIgnoreCase("agentstate")) {
                // iterate childs for the state values
                ArrayList childs = rootNode.getChildNodes();
                Iterator it = childs.iterator();
                // Children count only if they are tag nodes whose names match case-insensitively;
                // unknown names are ignored.
                while (it.hasNext()) {
                    Node n = (Node) it.next();
                    if (n.getName().equalsIgnoreCase("state") && n instanceof TagNode) {
                        state = getTagNodeAttributeValue(n, "value");
                    }
                    if (n.getName().equalsIgnoreCase("systime") && n instanceof TagNode) {
                        systime = getTagNodeAttributeValue(n, "value");
                    }
                    if (n.getName().equalsIgnoreCase("interval") && n instanceof TagNode) {
                        interval = getTagNodeAttributeValue(n, "value");
                    }
                    if (n.getName().equalsIgnoreCase("activevalues") && n instanceof TagNode) {
                        activevalues = getTagNodeAttributeValue(n, "value");
                    }
                    if (n.getName().equalsIgnoreCase("totalvalues") && n instanceof TagNode) {
                        totalvalues = getTagNodeAttributeValue(n, "value");
                    }
                }
            }
        }

        if (debug) {
            System.out.println("<<< state  = " + state);
            System.out.println("<<< systime = " + systime);
            System.out.println("<<< interval = " + interval);
            System.out.println("<<< activevalues = " + activevalues);
            System.out.println("<<< totalvalues = " + totalvalues);
        }

        return new AgentClientStateResponse(AgentServer.stringToAgentState(state),
                Long.valueOf(systime), Integer.valueOf(interval), Integer.valueOf(activevalues),
                Integer.valueOf(totalvalues));
    }

    /**
     * Returns null when the root is not a catalog tag. It also returns null when the catalog has
     * neither a namespacedelimiter attribute nor any children.
     */
    public static AgentClientCatalogResponse readAgentCatalogResponse(String response)
            throws MalformedXMLException {
        AgentClientCatalogResponse ret = null;

        SmallXMLParser parser = new SmallXMLParser(response);
        Node rootNode = parser.getRootNode();
        if (rootNode != null) {
            String rootName = rootNode.getName();
            if (rootName != null && rootName.equalsIgnoreCase("catalog") && rootNode instanceof TagNode) {
                Attribute attr = ((TagNode) rootNode).findAttribute("namespacedelimiter");
                if (attr != null) {
                    String namespaceDelimiter = attr.getValue();
                    // Only the first character of the delimiter is kept, so an empty attribute
                    // makes charAt throw. Later measurements are added to this same object.
                    ret = new AgentClientCatalogResponse(new Character(namespaceDelimiter.charAt(0)));
                    if (debug) {
                        System.out.println("<<< namespacedelimiter = " + namespaceDelimiter);
                    }
                }

                // iterate measurements
                ArrayList measures = rootNode.getChildNodes();
                Iterator it = measures.iterator();
                while (it.hasNext()) {
                    Node n2 = (Node) it.next();

                    String measurementId = null;
                    String measurementName = null;
                    String measurementUnit = null;
                    String measurementState = null;

                    // attr is reused here. Children that are not measurement tags, or that have no
                    // id, add nothing.
                    if (n2.getName().equalsIgnoreCase("measurement") && n2 instanceof TagNode) {
                        attr = ((TagNode) n2).findAttribute("id");
                        if (attr != null) {
                            measurementId = attr.getValue();
                        }
                    }

                    // name and unit take their text attribute and state takes its value attribute.
                    // These are read only for measurements that carry an id.
                    if (measurementId != null) {
                        ArrayList childs = n2.getChildNodes();
                        Iterator it2 = childs.iterator();
                        while (it2.hasNext()) {
                            Node n = (Node) it2.next();

                            if (n.getName().equalsIgnoreCase("name") && n instanceof TagNode) {
                                measurementName = getTagNodeAttributeValue(n, "text");
                            }
                            if (n.getName().equalsIgnoreCase("unit") && n instanceof TagNode) {
                                measurementUnit = getTagNodeAttributeValue(n, "text");
                            }
                            if (n.getName().equalsIgnoreCase("state") && n instanceof TagNode) {
                                measurementState = getTagNodeAttributeValue(n, "value");
                            }
                        }
                    }

                    // Without a delimiter attribute, the response is created here on the first
                    // child with a null delimiter. A catalog with any children therefore never
                    // returns null.
                    if (ret == null) {
                        ret = new AgentClientCatalogResponse(null);
                    }

                    if (measurementId != null) {
                        // The id must parse as an int, or NumberFormatException escapes. The state
                        // counts as active only for the text "active" in any case, so a missing
                        // state gives false.
                        ret.addCatalogItem(new CatalogItem(Integer.valueOf(measurementId).intValue(), measurementName,
                                measurementUnit, "active".equalsIgnoreCase(measurementState)));
                    }

                    if (debug) {
                        System.out.println("<<<     id = " + measurementId);
                        System.out.println("<<<         name = " + measurementName);
                        System.out.println("<<<         unit = " + measurementUnit);
                        System.out.println("<<<         state = " + measurementState);
                    }

                }
            }
        }

        return ret;
    }

    /**
     * Reads the measurement children of a result root, whose value and timestamp carry their
     * numbers in attributes named float and long. For <measurement id="7"><value
     * float="1.5"/><timestamp long="1000"/></measurement> it yields CatalogItem(7, 1.5f, 1000).
     * Measurements missing any of the three parts are skipped, and a wrong root gives an empty
     * array, never null.
     */
    public static CatalogItem[] readAgentValueResponse(String response)
            throws MalformedXMLException {
        Vector vec = new Vector();

        SmallXMLParser parser = new SmallXMLParser(response);
        Node rootNode = parser.getRootNode();
        if (rootNode != null) {
            String rootName = rootNode.getName();
            if (rootName != null && rootName.equalsIgnoreCase("result")) {
                // iterate measurements
                ArrayList measures = rootNode.getChildNodes();
                Iterator it = measures.iterator();
                while (it.hasNext()) {
                    Node n2 = (Node) it.next();

                    String measurementId = null;
                    String measurementValue = null;
                    String measurementTime = null;

                    if (n2.getName().equalsIgnoreCase("measurement") && n2 instanceof TagNode) {
                        Attribute attr = ((TagNode) n2).findAttribute("id");
                        if (attr != null) {
                            measurementId = attr.getValue();
                        }
                    }

                    if (measurementId != null) {
                        ArrayList childs = n2.getChildNodes();
                        Iterator it2 = childs.iterator();
                        while (it2.hasNext()) {
                            Node n = (Node) it2.next();

                            if (n.getName().equalsIgnoreCase("value") && n instanceof TagNode) {
                                measurementValue = getTagNodeAttributeValue(n, "float");
                            }
                            if (n.getName().equalsIgnoreCase("timestamp") && n instanceof TagNode) {
                                measurementTime = getTagNodeAttributeValue(n, "long");
                            }
                        }
                    }

                    // Text that is present but not numeric in any of the three still throws
                    // NumberFormatException here.
                    if (measurementId != null && measurementValue != null && measurementTime != null) {
                        vec.addElement(new CatalogItem(Integer.valueOf(measurementId).intValue(),
                                Float.valueOf(measurementValue).floatValue(), Long.valueOf(measurementTime).longValue()));
                    }

                    if (debug) {
                        System.out.println("<<<     id = " + measurementId);
                        System.out.println("<<<         value = " + measurementValue);
                        System.out.println("<<<         timestamp = " + measurementTime);
                    }

                }
            }
        }

        // Copies the collected items into a typed array in reply order.
        CatalogItem[] ret = new CatalogItem[vec.size()];
        for (int i = 0; i < vec.size(); i++) {
            ret[i] = (CatalogItem) vec.elementAt(i);
        }
        return ret;
    }


    /**
     * Returns the name attribute of the last file child under a configuration root, or null if
     * there is no such child or the root differs.
     */
    public static String readConfigurationCallResponse(String response)
            throws MalformedXMLException {
        String fileName = null;

        SmallXMLParser parser = new SmallXMLParser(response);
        Node rootNode = parser.getRootNode();
        if (rootNode != null) {
            String rootName = rootNode.getName();
            if (rootName != null && rootName.equalsIgnoreCase(
                    "configuration")) {

                ArrayList childs = rootNode.getChildNodes();
                Iterator it = childs.iterator();
                while (it.hasNext()) {
                    Node n = (Node) it.next();

                    if (n.getName().equalsIgnoreCase("file") && n instanceof TagNode) {
                        fileName = getTagNodeAttributeValue(n, "name");
                    }
                }
            }
        }

        if (debug) {
            System.out.println("<<< configurationFileName  = " + fileName);
        }

        return fileName;
    }
    /**
     * Casts without checking, so every caller tests instanceof TagNode first. Returns null when
     * the attribute is absent.
     */
    private static String getTagNodeAttributeValue(Node n, String attrName) {
        Attribute attr = ((TagNode) n).findAttribute(attrName);
        if (attr != null) {
            return attr.getValue();
        } else {
            return null;
        }
    }
}
