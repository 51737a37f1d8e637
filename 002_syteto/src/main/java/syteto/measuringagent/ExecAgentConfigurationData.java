/*
 * Parses the text of a saved agent configuration into the agent state, the measurement interval
 * and a map from measurement name to active flag, which execLoadConfiguration then applies to the
 * running agent. All parsing happens in the constructor; the getters only return its results. If
 * the root is missing or not named configuration, the fields keep their defaults: -1 for state and
 * interval and an empty map.
 */
package syteto.measuringagent;

import com.velvino.xml.Attribute;
import com.velvino.xml.MalformedXMLException;
import com.velvino.xml.Node;
import com.velvino.xml.SmallXMLParser;
import com.velvino.xml.TagNode;

import java.util.HashMap;
import java.util.Iterator;

/**
 * analyses an AgentConfiguration XML to find state & interval information about the agent
 * and about the configuration of the item catalog.
 **/
 class ExecAgentConfigurationData {
 
    /**
     * Holds the stringToAgentState result for the last state tag read, or -1 if none was read.
     */
    private int agentState = -1;
    /**
     * Interval in seconds as written in the file, or -1 if absent; the last interval tag wins.
     */
    private int measurementInterval = -1;
    /**
     * Maps measurement name (String) to active flag (Boolean); the map is raw, so readers cast the
     * values.
     */
    private HashMap nameStateHashMap = new HashMap();
 
    //====================================================================================================
    /**
     * throws MalformedXMLException if received data is not a valid xml
     **/ 
    ExecAgentConfigurationData(String sourceXML) throws MalformedXMLException {
        // A document the parser cannot read throws MalformedXMLException from here.
        SmallXMLParser parser = new SmallXMLParser(sourceXML);
        Node rootNode = parser.getRootNode();
        if (rootNode == null) {
            return;
        }
        //--- Heading
        String name = rootNode.getName();
        if (name == null) {
            return;
        }
        if (!name.equalsIgnoreCase("configuration")) {
            return;
        }
        Iterator it2 = rootNode.getChildNodes().iterator();
        while (it2.hasNext()) {
            Node child = (Node) it2.next();
            //--- Agent State
            if ((child.getName().equalsIgnoreCase("agentstate")) && (child instanceof TagNode)) {
                // state and interval may appear in either order under agentstate; a missing or
                // non-numeric interval value throws NumberFormatException.
                Iterator it3 = child.getChildNodes().iterator();
                while (it3.hasNext()) {
                    Node grandChild = (Node) it3.next();
                    if ((grandChild.getName().equalsIgnoreCase("state")) && (grandChild instanceof TagNode)) {
                        String stateText = getTagNodeAttributeValue(grandChild, "value");
                        agentState = AgentServer.stringToAgentState(stateText);
                    }
                    if ((grandChild.getName().equalsIgnoreCase("interval")) && (grandChild instanceof TagNode)) {
                        String intervalText = getTagNodeAttributeValue(grandChild, "value");
                        measurementInterval = Integer.valueOf(intervalText).intValue();
                    }
                }
            }
            //--- Catalog
            if ((child.getName().equalsIgnoreCase("catalog")) && (child instanceof TagNode)) {
                Iterator it3 = child.getChildNodes().iterator();
                while (it3.hasNext()) {
                    Node grandChild = (Node) it3.next();
                    if ((grandChild.getName().equalsIgnoreCase("measurement")) && (child instanceof TagNode)) {
                        String measurementName = null;
                        Boolean activeFlag = null;
                        // A measurement is recorded only when both a name text and a state value
                        // were found; otherwise it is dropped. A state tag without a value
                        // attribute throws NullPointerException.
                        Iterator it4 = grandChild.getChildNodes().iterator();
                        while (it4.hasNext()) {
                            Node gen4Child = (Node) it4.next();
                            if ((gen4Child.getName().equalsIgnoreCase("name")) && (gen4Child instanceof TagNode)) {
                                measurementName = getTagNodeAttributeValue(gen4Child, "text");
                            }
                            if ((gen4Child.getName().equalsIgnoreCase("state")) && (gen4Child instanceof TagNode)) {
                                String stateText = getTagNodeAttributeValue(gen4Child, "value");
                                activeFlag = new Boolean(stateText.equalsIgnoreCase("active"));
                            }
                        }
                        if ((measurementName != null) && (activeFlag != null)) {
                            // put returns the earlier flag for a repeated name, so a second
                            // measurement with the same name throws RuntimeException and aborts
                            // the whole load.
                            if (nameStateHashMap.put(measurementName, activeFlag) != null) {
                                throw new RuntimeException("Duplicate Name: " + measurementName);
                            }
                        }
                    }
                }
            }
        }        
    }

    //========================================================================================================
    int getAgentState () {
        return agentState;
    }

    //========================================================================================================
    int getMeasurementInterval () {
        return measurementInterval;
    }
    
    //========================================================================================================
    String[] getCatalogItemNames () {
        // Names come out in HashMap iteration order, which is not sorted.
        Object[] objArray = nameStateHashMap.keySet().toArray();
        String[] s = new String[objArray.length];
        for (int i=0; i<objArray.length; i++) {
            s[i] = (String)objArray[i];
        }
        return s;
    }
           
    //========================================================================================================
    boolean isActiveItem (String name) {
        // A name not in the map throws RuntimeException; the load code only passes names taken
        // from getCatalogItemNames.
        Boolean aflag = (Boolean) nameStateHashMap.get(name);
        if (aflag == null) {
            throw new RuntimeException("Invalid Name: " + name);
        }
        return aflag.booleanValue();
    }

    //========================================================================================================
    private static String getTagNodeAttributeValue(Node node, String attributeName) {
        Attribute attr = ((TagNode) node).findAttribute(attributeName);
        if (attr != null) {
            return attr.getValue();
        } else {
            return null;
        }
    }
    
}
