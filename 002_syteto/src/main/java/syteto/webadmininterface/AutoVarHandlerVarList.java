/*
 * Collects pairs of extract and assign items for one search parameter and turns them into
 * loop-scoped proxy sniffer variables. Each variable gets a recorded-URL extractor, and assigners
 * write the variables into later requests. addItem is called for every pair first; it keeps one
 * extract item per distinct recorded value and keeps every assign item. makeVarsAndExtractors then
 * names and creates one variable per kept extract item. makeAssigners afterwards matches each
 * assign item to an extract item by recorded value and attaches an assigner to that item's
 * variable. makeAssigners looks variables up by the names set in makeVarsAndExtractors, so the two
 * must run in that order.
 */
package syteto.webadmininterface;

import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestContentItemEncDec;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestMultipartItem;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestUriEncDec;
import syteto.proxysniffer.ProxySnifferVarExtractorFormAction;
import syteto.proxysniffer.ProxySnifferVarExtractorFormItem;
import syteto.proxysniffer.ProxySnifferVarExtractorFormTarget;
import syteto.proxysniffer.ProxySnifferVarExtractorUniqueHyperlink;
import syteto.proxysniffer.ProxySnifferVarExtractorUrlRedirection;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceRecordedUrl;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

public class AutoVarHandlerVarList {
    /**
     * Raw parameter name, used only by proposeVarName to derive the base variable name; its length
     * is read directly, so it must not be null when variables are made.
     */
    private String searchParameterName = null;
    /**
     * Handler that receives the new variables and from which makeAssigners later fetches them by
     * name.
     */
    private ProxySnifferVarHandler varHandler = null;
    /**
     * Handler that receives the recorded-URL var source created for each extractor.
     */
    private ProxySnifferVarSourceHandler varSourceHandler = null;
    /**
     * Maps an extract item's recorded value, unencoded, to a single extract item, so assign items
     * with equal recorded values end up sharing one variable.
     */
    private HashMap extractorHashMap = new HashMap();
    /**
     * Every assign item in the order added, duplicates included; none is tied to a variable until
     * makeAssigners runs.
     */
    private Vector assignItemVector = new Vector();
    
    public AutoVarHandlerVarList(String searchParameterName, ProxySnifferVarHandler varHandler, ProxySnifferVarSourceHandler varSourceHandler) {
        this.searchParameterName = searchParameterName;
        this.varHandler = varHandler;
        this.varSourceHandler = varSourceHandler;
    }
    
    /**
     * Records one extract/assign pair. An existing entry with the same recorded value is replaced
     * only when the new display index is strictly lower, so on a tie the earlier item stays. For
     * example, items for the same value with indices 4, 2 and 2 leave the second item added. The
     * assign item is appended in every case.
     */
    public void addItem(AutoVarHandlerExtractItem extractItem, AutoVarHandlerAssignItem assignItem) {
        AutoVarHandlerExtractItem checkItem = (AutoVarHandlerExtractItem)this.extractorHashMap.get(extractItem.getRecordedValue());
        if (checkItem == null) {
            this.extractorHashMap.put(extractItem.getRecordedValue(), extractItem);
        } else {
            // for each recorded value keep the extractor with the lowest display index
            if (extractItem.getDisplayIndex() < checkItem.getDisplayIndex()) {
                this.extractorHashMap.put(extractItem.getRecordedValue(), extractItem);
            }
        }
        this.assignItemVector.addElement(assignItem);
    }

    /**
     * Creates one variable and one extractor per distinct recorded value. The map's values come
     * out in hash order, so they are copied into a typed array and sorted, which fixes the numeric
     * suffixes. The i-th item after sorting gets suffix i+1, so three items under base name sid
     * become sid_1, sid_2 and sid_3. With no items, nothing is created.
     */
    public void makeVarsAndExtractors() throws Exception {
        // first sort the extract items by display index
        Object[] extractItemArray = this.extractorHashMap.values().toArray();
        AutoVarHandlerExtractItem[] sortExtractItemArray = new AutoVarHandlerExtractItem[extractItemArray.length];
        for(int i=0;i<extractItemArray.length;i++) {
            sortExtractItemArray[i] = (AutoVarHandlerExtractItem)extractItemArray[i];
        }
        AutoVarHandlerExtractItem.sortByDisplayIndex(sortExtractItemArray);
        // In this place we want to make the variables and extractors
        String varBaseName = proposeVarName();
        for (int i=0;i<sortExtractItemArray.length;i++) {
            String varName = varBaseName;
            // The suffix is added only when there are two or more items, so a single item keeps
            // the plain base name.
            if (sortExtractItemArray.length>1) {
                varName = varName + "_" + (i+1);
            }
            // The name is stored on the extract item because makeVarExtractor passes it to the
            // extractor and makeAssigners later looks the variable up by it.
            sortExtractItemArray[i].setVarName(varName);
            ProxySnifferVar varObj = new ProxySnifferVar(ProxySnifferVar.SCOPE_LOOP, varName);
            // The object returned by addVar is kept in place of the one just built, and the
            // extractor is attached to that returned object.
            varObj = this.varHandler.addVar(varObj);
            makeVarExtractor(varObj, sortExtractItemArray[i]);
        }
    }

    /**
     * Derives a variable name from the search parameter. ASCII letters and digits are kept, and an
     * underscore is kept except at the first position. Any other character is dropped at the first
     * position and replaced by an underscore elsewhere. For example, -session id becomes
     * session_id. $$abc first becomes _abc, because its second character turns into an underscore,
     * and the loop below strips that to abc.
     */
    private String proposeVarName() {
        StringBuffer nameBuffer = new StringBuffer();
        for (int i=0;i<this.searchParameterName.length();i++) {
            char c = this.searchParameterName.charAt(i);
            if (c >= 'a' && c <= 'z') {
                nameBuffer.append(c);
            } else if (c >= 'A' && c <= 'Z') {
                nameBuffer.append(c);
            } else if (c >= '0' && c <= '9') {
                nameBuffer.append(c);
            } else if (i > 0 && c == '_') {
                nameBuffer.append(c);
            } else {
                // if we find an invalid character on position 0 we just go ahead and don't
                // write this character
                if (i > 0) {
                    nameBuffer.append('_');
                }
            }
        }
        String proposeVarName = nameBuffer.toString();
        // This fallback is checked before leading underscores are stripped, so it applies only
        // when nothing at all was kept or replaced.
        if (proposeVarName.length()==0) {
            proposeVarName = "unnamed";
        }
        // A leading underscore can still appear when the first character was dropped and the next
        // one was replaced, so all of them are removed here.
        while (proposeVarName.startsWith("_")) {
            proposeVarName = proposeVarName.substring(1);
        }
        return proposeVarName;
    }

    /**
     * Registers a recorded-URL var source and attaches one extractor of the item's type to the
     * variable, all reading from that source through its unique key. The source object returned by
     * addVarSource is the one whose key is used. Types 1 to 5 are handled; any other type still
     * registers the source but adds no extractor.
     */
    private void makeVarExtractor(ProxySnifferVar varObj, AutoVarHandlerExtractItem extractorItem) {
        // the var source is the recorded url of the extract item's data record
        ProxySnifferVarSourceRecordedUrl sourceObj = new ProxySnifferVarSourceRecordedUrl(extractorItem.getDataRecordId());
        sourceObj = (ProxySnifferVarSourceRecordedUrl)varSourceHandler.addVarSource(sourceObj);
        switch (extractorItem.getExtractorType()) {
            case 1: { // url redirection
                ProxySnifferVarExtractorUrlRedirection extractObj = new ProxySnifferVarExtractorUrlRedirection(
                    extractorItem.getVarName(),
                    sourceObj.getUniqueKey(),
                    extractorItem.getRecordedValue(),
                    extractorItem.getParameterName()
                );
                extractObj = (ProxySnifferVarExtractorUrlRedirection)varObj.addVarExtractor(extractObj);
                break;
            }
            case 2: { // form action
                ProxySnifferVarExtractorFormAction extractObj = new ProxySnifferVarExtractorFormAction(
                    extractorItem.getVarName(),
                    sourceObj.getUniqueKey(),
                    extractorItem.getRecordedValue()
                );
                // Form selector type 0 selects the form by index and type 1 by name, with both the
                // index and the name passed either way; any other value skips the setFormSelector
                // call.
                switch (extractorItem.getFormSelectorType()) {
                    case 0:
                        extractObj.setFormSelector(ProxySnifferVarExtractorFormAction.FORM_SELECTOR_BY_INDEX, extractorItem.getFormIndex(), extractorItem.getFormName());
                        break;
                    case 1:
                        extractObj.setFormSelector(ProxySnifferVarExtractorFormAction.FORM_SELECTOR_BY_NAME, extractorItem.getFormIndex(), extractorItem.getFormName());
                        break;
                }		
                // Narrows the extractor by the recorded form action URL and the parameter name.
                extractObj.setUrlSelector(
                    extractorItem.getFormActionOrTargetUrl(),
                    extractorItem.getParameterName()
                );
                extractObj = (ProxySnifferVarExtractorFormAction)varObj.addVarExtractor(extractObj);
                break;
            }
            case 3: { // form target
                ProxySnifferVarExtractorFormTarget extractObj = new ProxySnifferVarExtractorFormTarget(
                    extractorItem.getVarName(),
                    sourceObj.getUniqueKey(),
                    extractorItem.getRecordedValue()
                );
                // Same 0/1 form selector mapping as for form actions, here passed as literal
                // selector values.
                switch (extractorItem.getFormSelectorType()) {
                    case 0:
                        extractObj.setFormSelector(0, extractorItem.getFormIndex(), extractorItem.getFormName());
                        break;
                    case 1:
                        extractObj.setFormSelector(1, extractorItem.getFormIndex(), extractorItem.getFormName());
                        break;
                }		
                extractObj.setUrlSelector(
                    extractorItem.getFormActionOrTargetUrl(),
                    extractorItem.getParameterName()
                );
                extractObj = (ProxySnifferVarExtractorFormTarget)varObj.addVarExtractor(extractObj);
                break;
            }
            case 4: { // form item
                ProxySnifferVarExtractorFormItem extractObj = new ProxySnifferVarExtractorFormItem(
                    extractorItem.getVarName(),
                    sourceObj.getUniqueKey(),
                    extractorItem.getRecordedValue()
                );
                switch (extractorItem.getFormSelectorType()) {
                    case 0:
                        extractObj.setFormSelector(ProxySnifferVarExtractorFormItem.FORM_SELECTOR_BY_INDEX, extractorItem.getFormIndex(), extractorItem.getFormName());
                        break;
                    case 1:
                        extractObj.setFormSelector(ProxySnifferVarExtractorFormItem.FORM_SELECTOR_BY_NAME, extractorItem.getFormIndex(), extractorItem.getFormName());
                        break;
                }		
                // Selects the item in ITEM_SELECTOR_VALUE mode, passing index -1 together with the
                // parameter name.
                extractObj.setItemSelector(ProxySnifferVarExtractorFormItem.ITEM_SELECTOR_VALUE, -1, extractorItem.getParameterName());
                extractObj = (ProxySnifferVarExtractorFormItem)varObj.addVarExtractor(extractObj);
                break;
            }
            case 5: { // unique hyperlink
                ProxySnifferVarExtractorUniqueHyperlink extractObj = new ProxySnifferVarExtractorUniqueHyperlink(
                    extractorItem.getVarName(),
                    sourceObj.getUniqueKey(),
                    extractorItem.getRecordedValue(),
                    extractorItem.getUniqueHyperlinkUrl(),
                    extractorItem.getParameterName()
                );
                extractObj = (ProxySnifferVarExtractorUniqueHyperlink)varObj.addVarExtractor(extractObj);
                break;
            }
        }
    }

    /**
     * Adds an assigner to the matching variable for every assign item whose recorded value matches
     * a kept extract item, and returns how many assigners were added. Assign items with no match,
     * or with an assigner type other than 1 to 3, are skipped and not counted. It relies on the
     * variable names set by makeVarsAndExtractors.
     */
    public int makeAssigners() {
	int assignerCount = 0;
        // first convert the hashmap into an array
        Object[] extractItemArray = this.extractorHashMap.values().toArray();
        AutoVarHandlerExtractItem[] sortExtractItemArray = new AutoVarHandlerExtractItem[extractItemArray.length];
        for(int i=0;i<extractItemArray.length;i++) {
            sortExtractItemArray[i] = (AutoVarHandlerExtractItem)extractItemArray[i];
        }
        // each assign item is assigned to the variable of the first extract item with a matching recorded value
        for (int i=0;i<this.assignItemVector.size();i++) {
            AutoVarHandlerAssignItem assignItem = (AutoVarHandlerAssignItem)this.assignItemVector.elementAt(i);
            AutoVarHandlerExtractItem extractItem = null;
            for (int j=0;j<sortExtractItemArray.length;j++) {
                // Without encoding, the two values must be equal as strings; since map keys are
                // distinct recorded values, at most one item can match.
                if (!assignItem.needEncode()) {
                    if(assignItem.getRecordedValue().compareTo(sortExtractItemArray[j].getRecordedValue())==0) {
                        extractItem = sortExtractItemArray[j];
                    }
                } else {
                    // Since extractor items are not encoded we have to encode them
                    // prior to comparing
                    if (URLEncoder.encode(sortExtractItemArray[j].getRecordedValue()).compareTo(assignItem.getRecordedValue())==0) {
                        extractItem = sortExtractItemArray[j];
                    }
                }
                if (extractItem != null) {
                    // Moving j past the end stops the search at the first match.
                    j = sortExtractItemArray.length;
                }
            }
            if (extractItem != null) {
                // The variable is fetched by the name that makeVarsAndExtractors stored on the
                // extract item.
                ProxySnifferVar varObj = this.varHandler.getVar(extractItem.getVarName());
                switch (assignItem.getAssignerType()) {
                    case 1: { // request uri
                        // The encode flag passed to the request assigners is 1 when the assign
                        // item's recorded value is URL-encoded and 0 otherwise.
                        int dataEncodeRowInt = 0;
                        if (assignItem.needEncode()) {
                            dataEncodeRowInt = 1;
                        }
                        ProxySnifferVarAssignerRequestUriEncDec assignerObj = 
                            new ProxySnifferVarAssignerRequestUriEncDec(
                                varObj.getName(),
                                assignItem.getDataRecordId(),
                                assignItem.getRecordedValue(),
                                assignItem.getRecordedUri(),
                                assignItem.getParameterName(),
                                dataEncodeRowInt);
                        assignerObj = (ProxySnifferVarAssignerRequestUriEncDec)varObj.addVarAssigner(assignerObj);
			assignerCount++;
                        break;
                    }
                    case 2: { // request content item
                        int dataEncodeRowInt = 0;
                        if (assignItem.needEncode()) {
                            dataEncodeRowInt = 1;
                        }
                        ProxySnifferVarAssignerRequestContentItemEncDec assignerObj = 
                            new ProxySnifferVarAssignerRequestContentItemEncDec(
                                varObj.getName(),
                                assignItem.getDataRecordId(),
                                assignItem.getRecordedValue(),
                                assignItem.getParameterName(),
                                dataEncodeRowInt);
                        assignerObj = (ProxySnifferVarAssignerRequestContentItemEncDec)varObj.addVarAssigner(assignerObj);
			assignerCount++;
                        break;
                    }
                    case 3: { // multipart item
                        // Multipart assigners take no encode flag; they receive the disposition
                        // index and attribute index of the recorded item instead.
                        ProxySnifferVarAssignerRequestMultipartItem assignerObj =
                            new ProxySnifferVarAssignerRequestMultipartItem(
                                varObj.getName(),
                                assignItem.getDataRecordId(),
                                assignItem.getRecordedValue(),
                                assignItem.getDispositionIndex(),
                                assignItem.getAttributeIndex(),
                                assignItem.getParameterName());
                        assignerObj = (ProxySnifferVarAssignerRequestMultipartItem)varObj.addVarAssigner(assignerObj);
			assignerCount++;
                        break;
                    }
                }
            }
        }
	return assignerCount;
    }
}
