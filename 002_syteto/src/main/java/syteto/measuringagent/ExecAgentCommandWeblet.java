/*
 * Handles one HTTP request whose body is an XML command: the body is parsed, the root must be a
 * command tag with a type attribute, and that type text picks one of ten handlers. Each handler
 * reads or changes agent data held statically in AgentServer (state, interval, catalog) and writes
 * an XML reply into the response. Save and load share one file name built from agent id and port,
 * and the file written by save has the shape that ExecAgentConfigurationData parses on load. After
 * a handler returns normally, AgentServer is told about the command while its client event lock is
 * held.
 */
package syteto.measuringagent;

import com.velvino.xml.Attribute;
import com.velvino.xml.Node;
import com.velvino.xml.SmallXMLParser;
import com.velvino.xml.TagNode;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.femtowebserver.lib.Stdout;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Here the incoming thread will parse the XML structure into an AST 
 * (Abstract Syntaxt Tree) and decides which type of command is 
 * to be executed. The outHttp stream is used to return XML data.
 **/
public class ExecAgentCommandWeblet implements HttpdWebletInterface {
    /**
     * Declaration printed first in every XML reply; the saved configuration file writes the same
     * declaration as a literal.
     */
    private final static String XML_HEADER = "<?xml version=\"1.0\" ?>";

    //===========================================================================================
    static int getCommandTypeValue(String commandTypeText) {
        // Maps the type text to the switch codes in execute, ignoring case, so "GetAgentState" and
        // "getagentstate" both give 2. Any other text gives -1, which execute answers with a 500
        // error. The caller only passes non-null text.
        if (commandTypeText.equalsIgnoreCase("getagentinfo")) {
            return 1;
        } else if (commandTypeText.equalsIgnoreCase("getagentstate")) {
            return 2;
        } else if (commandTypeText.equalsIgnoreCase("setagentstate")) {
            return 3;
        } else if (commandTypeText.equalsIgnoreCase("setinterval")) {
            return 4;
        } else if (commandTypeText.equalsIgnoreCase("getcatalog")) {
            return 5;
        } else if (commandTypeText.equalsIgnoreCase("setcatalog")) {
            return 6;
        } else if (commandTypeText.equalsIgnoreCase("getvalue")) {
            return 7;
        } else if (commandTypeText.equalsIgnoreCase("getactivevalues")) {
            return 8;
        } else if (commandTypeText.equalsIgnoreCase("saveconfiguration")) {
            return 9;
        } else if (commandTypeText.equalsIgnoreCase("loadconfiguration")) {
            return 10;
        } else {
            return -1;
        }
    }
    
    //===========================================================================================
    /**
     * either a successful or a error response has to be generated. 
     * @param inHttp HttpRequest
     * @param outHttp HttpResponse
     * @param httpdProps HttpdProperties
     * @throws Exception
     **/ 
    public void execute (HttpRequest inHttp, HttpResponse outHttp, HttpdProperties httpdProps) throws Exception {    
        // The body bytes are decoded with the platform default charset.
        String receivedXml = new String(inHttp.getContent());
    
        Node workNode = null;
        SmallXMLParser parser = new SmallXMLParser(receivedXml);
        // Handlers that take arguments receive this root and search only its direct children.
        workNode = parser.getRootNode();

        String commandTypeText = null;
        if ((workNode.getName().equalsIgnoreCase("command")) && (workNode instanceof TagNode)) {
            Attribute typeAttr = ((TagNode) workNode).findAttribute("type");
            if (typeAttr != null) {
                commandTypeText = typeAttr.getValue();
            }
        }
        
        // Covers both a root that is not a command tag and a command tag without a type attribute;
        // nothing is dispatched or reported then.
        if (commandTypeText == null) {
            outHttp.setError(500, "unable to get command type");
            return;
        }
        Stdout.log(">>> command type '" + commandTypeText + "' received");

        int commandType = getCommandTypeValue(commandTypeText);

        // Handlers that need arguments get the command node; the rest need only the response.
        switch (commandType) {
            case 1:
                execGetAgentInfo(outHttp);
                break;
            case 2:
                execGetAgentState(outHttp);
                break;
            case 3:
                execSetAgentState(workNode, outHttp);
                break;
            case 4:
                execSetAgentInterval(workNode, outHttp);
                break;
            case 5:
                execGetAgentCatalog(outHttp);
                break;
            case 6:
                execSetAgentCatalog(workNode, outHttp);
                break;
            case 7:
                execGetAgentValue(workNode, outHttp);
                break;
            case 8:
                execGetAgentActiveValues(outHttp);
                break;
            case 9:
                execSaveConfiguration(outHttp);
                break;
            case 10:
                execLoadConfiguration(outHttp);
                break;
            default:
                // Returning here, like the missing-type case above, skips the event notification
                // below, so only recognised commands are reported.
                outHttp.setError(500, "invalid command type '" + commandTypeText + "'");
                return;
        }
        
        // Reached only when the handler returned without throwing; an exception from a handler
        // propagates out of execute and no event is sent. The raw XML is passed along with the
        // numeric type.
        synchronized(AgentServer.clientEventLock) {
            AgentServer.clientCommandEvent(commandType, receivedXml);
        }        
    }
           
    //=================================================================================
    private void execGetAgentInfo(HttpResponse outHttp) {
        outHttp.println(XML_HEADER);
        outHttp.println("<agentinfo text=\"" + AgentServer.agentInfoText + "\">");
        outHttp.println("\t<agentid text=\"" + AgentServer.getAgentIdText() + "\" />");
        outHttp.println("\t<description text=\"" + AgentServer.agentDescription + "\" />");
        outHttp.println("</agentinfo>");
    }
    
    //=================================================================================
    private void execGetAgentState(HttpResponse outHttp) {
        outHttp.println(XML_HEADER);
        outHttp.println("<agentstate>");
        // systime is System.currentTimeMillis() at the moment of the reply; activevalues and
        // totalvalues are counts taken from the catalog.
        outHttp.println("\t<state value=\"" + AgentServer.agentStateToString(AgentServer.getAgentState()) + "\" />");
        outHttp.println("\t<systime value=\"" + System.currentTimeMillis() + "\" />");
        outHttp.println("\t<interval value=\"" + AgentServer.getMeasurementInterval() + "\" />");
        outHttp.println("\t<activevalues value=\"" + AgentServer.getCatalog().getActiveItemCount() + "\" />");
        outHttp.println("\t<totalvalues value=\"" + AgentServer.getCatalog().getTotalItemCount() + "\" />");
        outHttp.println("</agentstate>");
    }

    //=================================================================================
    private void writeAgentState(PrintWriter w) {
        // Writes the agentstate section of the saved file. Its state and interval children are
        // what ExecAgentConfigurationData reads back, while systime and the counts from the
        // getagentstate reply are left out.
        w.println("<!-- changes of the agent state (stopped/measuring/collecting) and of the measuring interval  -->");
        w.println("<!-- (seconds) are allowed by using an external xml editor                                    -->");
        w.println("<agentstate>");
        w.println("\t\t<state value=\"" + AgentServer.agentStateToString(AgentServer.getAgentState()) + "\" />");
        w.println("\t\t<interval value=\"" + AgentServer.getMeasurementInterval() + "\" />");
        w.println("</agentstate>");
    }

    //=================================================================================
    private void execSetAgentState(Node workNode, HttpResponse outHttp) {
        String newStateText = null;
        // Scans direct children only; if several state tags appear, the last one wins.
        ArrayList l = workNode.getChildNodes();
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Node child = (Node) it.next();
            if ((child.getName().equalsIgnoreCase("state")) && (child instanceof TagNode)) {
                newStateText = getTagNodeAttributeValue(child, "value");
            }
        }
        
        // -1 marks text that stringToAgentState did not recognise, and the current state is then
        // kept. The reply is an empty agentstate element whether or not the state changed.
        int newState = AgentServer.stringToAgentState(newStateText);
        if (newState != -1) {
            AgentServer.setAgentState(newState);
        }
        
        outHttp.println(XML_HEADER);
        outHttp.println("<agentstate>");
        outHttp.println("</agentstate>");
    }

    //=================================================================================
    private void execSetAgentInterval(Node workNode, HttpResponse outHttp) {
        String newIntervalText = null;
        // If several interval tags appear, the last one wins.
        ArrayList l = workNode.getChildNodes();
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Node child = (Node) it.next();
            if ((child.getName().equalsIgnoreCase("interval")) && (child instanceof TagNode)) {
                newIntervalText = getTagNodeAttributeValue(child, "value");
            }
        }
        
        // A missing interval tag or value attribute leaves the text null, and Integer.valueOf then
        // throws NumberFormatException, as it does for non-numeric text; the exception leaves
        // execute before the interval is set.
        int newInterval = Integer.valueOf(newIntervalText).intValue();
        AgentServer.setMeasurementInterval(newInterval);
        
        // Acknowledged with the same empty agentstate element as setagentstate.
        outHttp.println(XML_HEADER);
        outHttp.println("<agentstate>");
        outHttp.println("</agentstate>");
    }

    //=================================================================================
    private void execGetAgentCatalog(HttpResponse outHttp) {
        // A null delimiter means the catalog has none, and the namespacedelimiter attribute is
        // then left off.
        Character delimiter = AgentServer.getCatalog().getNameSpaceDelimiter();
        CatalogItem[] catalogArray = AgentServer.getCatalog().getItemList();
        // Items are listed sorted by name; writeCatalog and the active-values reply sort the same
        // way.
        Catalog.sortByName(catalogArray);
        
        outHttp.println(XML_HEADER);
        outHttp.print("<catalog");
        if (delimiter != null) {
            outHttp.print(" namespacedelimiter=\"" + delimiter + "\"");
        }
        outHttp.println(">");
        for (int i=0; i<catalogArray.length; i++) {
            // Each measurement carries the numeric id that setcatalog and getvalue expect back;
            // unit is left out when null, and the state text is either active or passive.
            outHttp.println("    <measurement id=\"" + catalogArray[i].getId() + "\">");
            outHttp.println("        <name text=\"" + catalogArray[i].getName() + "\" />");
            if (catalogArray[i].getUnit() != null) {
                outHttp.println("        <unit text=\"" + catalogArray[i].getUnit() + "\" />");
            }
            String stateText = "passive";
            if (catalogArray[i].isActive()) {
                stateText = "active";
            }
            outHttp.println("        <state value=\"" + stateText + "\" />");
            outHttp.println("    </measurement>");                    
        }
        outHttp.println("</catalog>");
    }

    //=================================================================================
    /**
     * Only the state (active/passive) can be changed by using and external xml editor.
     * All other attributes must retained unchanged.
     **/ 
    private void writeCatalog(PrintWriter w) {
        Character delimiter = AgentServer.getCatalog().getNameSpaceDelimiter();
        CatalogItem[] catalogArray = AgentServer.getCatalog().getItemList();
        Catalog.sortByName(catalogArray);
        
        w.println("<!-- only the state values (active/passive) can be changed by using an external xml editor.   -->");
        w.println("<!-- all other attributes must retained unchanged                                             -->");
        w.print("<catalog");
        if (delimiter != null) {
            w.print(" namespacedelimiter=\"" + delimiter + "\"");
        }
        w.println(">");
        for (int i=0; i<catalogArray.length; i++) {
            // Unlike the catalog reply, entries have no id and no unit. On load, items are matched
            // by name through getItem(name), so the name must stay exactly as written.
            w.println("    <measurement>");
            w.println("        <name text=\"" + catalogArray[i].getName() + "\" />");
            String stateText = "passive";
            if (catalogArray[i].isActive()) {
                stateText = "active";
            }
            w.println("        <state value=\"" + stateText + "\" />");
            w.println("    </measurement>");                    
        }
        w.println("</catalog>");
    }
        
    //=================================================================================
    private void execSetAgentCatalog(Node workNode, HttpResponse outHttp) {
        String idText = null;
        String stateText = null;

        ArrayList l = workNode.getChildNodes();
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Node child = (Node) it.next();
            // A measurement child without an id attribute is skipped. A non-numeric id throws
            // NumberFormatException and stops processing, leaving items handled earlier already
            // changed.
            if ((child.getName().equalsIgnoreCase("measurement")) && (child instanceof TagNode)) {
                idText = getTagNodeAttributeValue(child, "id");
                if (idText == null) {
                    continue;
                }
                int id = Integer.valueOf(idText).intValue();
                ArrayList l2 = child.getChildNodes();
                Iterator it2 = l2.iterator();
                while (it2.hasNext()) {
                    Node grandChild = (Node) it2.next();
                    if ((grandChild.getName().equalsIgnoreCase("state")) && (grandChild instanceof TagNode)) {
                        stateText = getTagNodeAttributeValue(grandChild, "value");
                        // Applied at once for each state tag: any value other than active,
                        // ignoring case, makes the item passive, e.g. "ACTIVE" activates and "off"
                        // deactivates. A state tag without a value attribute throws
                        // NullPointerException here.
                        AgentServer.getCatalog().setItemState(id, stateText.equalsIgnoreCase("active"));
                    }
                }
            }
        }
        
        // Acknowledged with an empty catalog element.
        outHttp.println(XML_HEADER);
        outHttp.println("<catalog>");
        outHttp.println("</catalog>");
    }

    //=================================================================================
    private void execGetAgentValue(Node workNode, HttpResponse outHttp) {
        String measurementIdText = null;

        // Ids are answered in request order, one measurement element per child that has an id;
        // children without an id are skipped.
        outHttp.println(XML_HEADER);
        outHttp.println("<result>");

        ArrayList measNodeList = workNode.getChildNodes();
        Iterator measNodeIt = measNodeList.iterator();

        while (measNodeIt.hasNext()) {
            Node childNode = (Node) measNodeIt.next();
            if ((childNode.getName().equalsIgnoreCase("measurement")) && (childNode instanceof TagNode)) {
                measurementIdText = getTagNodeAttributeValue(childNode, "id");
                if (measurementIdText == null) {
                    continue;
                }                
                int id = Integer.valueOf(measurementIdText).intValue();

                // The parsed int is echoed, so an id written as "007" comes back as 7.
                outHttp.println("    <measurement id=\"" + id + "\">");
                
                CatalogItem catalogItem = AgentServer.getCatalog().getItem(id);
                // For an id not in the catalog the measurement element stays empty, with no value
                // or timestamp.
                if (catalogItem != null) {
                    outHttp.println("        <value float=\"" + catalogItem.getValue() + "\" />");
                    outHttp.println("        <timestamp long=\"" + catalogItem.getTimeStamp() + "\" />");
                }

                outHttp.println("    </measurement>");
            }
        }
        
        outHttp.println("</result>");
    }

    //=================================================================================
    private void execGetAgentActiveValues(HttpResponse outHttp) {
        // Lists only active items, sorted by name, each with id, current value and timestamp; the
        // request carries no arguments for this command.
        CatalogItem[] catalogArray = AgentServer.getCatalog().getActiveItemList();
        Catalog.sortByName(catalogArray);

        outHttp.println(XML_HEADER);
        outHttp.println("<result>");
        for (int i=0; i<catalogArray.length; i++) {
            outHttp.println("    <measurement id=\"" + catalogArray[i].getId() + "\">");
            outHttp.println("        <value float=\"" + catalogArray[i].getValue() + "\" />");
            outHttp.println("        <timestamp long=\"" + catalogArray[i].getTimeStamp() + "\" />");
            outHttp.println("    </measurement>");                    
        }
        outHttp.println("</result>");
    }
    
    //=================================================================================
    private void execSaveConfiguration(HttpResponse outHttp) throws Exception {
        // The name is built from agent id and port, e.g. id "7" on port 8080 gives
        // MeasuringAgent_7_8080_Config.xml, resolved by getAbsolutePath. execLoadConfiguration
        // builds the same name, so both must change together.
        String fileName = 
            AgentServer.getAbsolutePath("MeasuringAgent_" + AgentServer.getAgentIdText() + "_" + AgentServer.getPort() + "_Config.xml");

        // FileWriter creates the file or overwrites an existing one.
        PrintWriter w = new PrintWriter(new FileWriter(fileName));
        w.println("<?xml version=\"1.0\" ?>");
        w.println("<configuration>");
        w.println("");
        w.println("<!-- ======================================================================================== -->");
        w.println("<!-- Measuring Agent Configuration File                                                       -->");
        w.println("<!-- Copyright 2004 by Example Engineering Ltd.                           All Rights Reserved -->");
        w.println("<!-- ======================================================================================== -->");
        w.println("");
        // Inside the configuration root the order is agentstate then catalog; the reader finds
        // both by tag name among the root's children.
        writeAgentState(w);
        w.println("");
        writeCatalog(w);
        w.println("");
        w.println("</configuration>");
        // Closing flushes the PrintWriter; without it the file could be left empty or cut short.
        w.close();

        // The reply names the path of the file written.
        outHttp.println(XML_HEADER);
        outHttp.println("<configuration>");
        outHttp.println("    <file name=\"" + fileName + "\" />");
        outHttp.println("</configuration>");
    }

    //=================================================================================
    private void execLoadConfiguration(HttpResponse outHttp) throws Exception {
        String fileName = 
            AgentServer.getAbsolutePath("MeasuringAgent_" + AgentServer.getAgentIdText() + "_" + AgentServer.getPort() + "_Config.xml");

        StringWriter w = new StringWriter();
        // A missing file throws FileNotFoundException out of execute before any setting changes.
        BufferedReader r = new BufferedReader(new FileReader(fileName));
        String line = r.readLine();
        while (line != null) {
            // Lines are rejoined with CRLF so the parser gets the whole document as one string.
            w.write(line + "\r\n");
            line = r.readLine();
        }
        r.close();
        w.close();

        // Parsing may throw MalformedXMLException, or RuntimeException for a duplicate name,
        // before any setting changes.
        ExecAgentConfigurationData data = new ExecAgentConfigurationData(w.toString());
        String[] nameList = data.getCatalogItemNames();
        for (int i=0; i<nameList.length; i++) {
            // Only names present both in the file and in the current catalog are changed; names
            // the catalog lacks are skipped, and catalog items absent from the file keep their
            // state.
            CatalogItem catalogItem = AgentServer.getCatalog().getItem(nameList[i]);
            if (catalogItem != null) {
                catalogItem.setActive(data.isActiveItem(nameList[i]));
            }
        }
        
        // Interval and state are -1 in the parsed data when the file lacks them, and are passed on
        // as they are; the interval is set before the state.
        AgentServer.setMeasurementInterval(data.getMeasurementInterval());
        AgentServer.setAgentState(data.getAgentState());
        
        outHttp.println(XML_HEADER);
        outHttp.println("<configuration>");
        outHttp.println("    <file name=\"" + fileName + "\" />");
        outHttp.println("</configuration>");
    }
    
    //===========================================================================================
    private static String getTagNodeAttributeValue(Node node, String attributeName) {
        // Callers check instanceof TagNode first, since the cast fails for any other node. Returns
        // null when the attribute is absent, and each caller handles that case itself.
        Attribute attr = ((TagNode) node).findAttribute(attributeName);
        if (attr != null) {
            return attr.getValue();
        } else {
            return null;
        }
    }
    
}
