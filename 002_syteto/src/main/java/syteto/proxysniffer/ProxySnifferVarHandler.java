/*
 * Keeps the declared proxy sniffer variables in a table keyed by variable name, and answers
 * queries over the assigners and extractors that each variable holds. Variables enter through
 * addVar, which checks names and scope clashes, either directly or while reading the
 * count-prefixed stream that writeObject produces. The select methods scan every variable and fill
 * parallel vectors of matching variables and assigners or extractors, plus value actions for the
 * encode/decode cases. The getSelected methods then copy these vectors into arrays, so a select
 * call must come first. The cleanup and delete methods drop assigners and extractors whose data
 * record, variable source or load test plugin key no longer applies.
 */
package syteto.proxysniffer;

import syteto.webadmininterface.DisplayListCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stored entries map a variable name String to its ProxySnifferVar. Each inherited Hashtable call
 * is synchronized on its own, while the scans below work on the snapshot array returned by
 * getVars.
 */
public class ProxySnifferVarHandler extends Hashtable 
{	
	// key = var name, value = ProxySnifferVar
	
	private Vector selectedVars = null;
	/**
	 * Holds the result of the last extractor selection, lined up index by index with selectedVars.
	 * Both assigner and extractor selections overwrite selectedVars, so read this only right after
	 * an extractor select.
	 */
	private Vector selectedVarExtractors = null;
	/**
	 * Holds the result of the last assigner selection, parallel to selectedVars. It is null until
	 * the first assigner select call, so its getter throws before then.
	 */
	private Vector selectedVarAssigners = null;
	/**
	 * Holds the value actions taken from encode/decode assigners, parallel to
	 * selectedVarAssigners. Only the two EncDec select methods reset it, so other assigner
	 * selections leave it holding the previous values.
	 */
	private Vector selectedValueActions = null;
	/**
	 * Names that isJavaKeyword rejects, compared without regard to case.
	 */
	private static final String[] KEYWORDS = {
		"abstract", "default", "if", "private", "this", 
		"boolean", "do", "implements", "protected", "throw", 
		"break", "double", "import", "public", "throws", 
		"byte", "else", "instanceof", "return", "transient", 
		"case", "extends", "int", "short", "try", 
		"catch", "final", "interface", "static", "void", 
		"char", "finally", "long", "strictfp", "volatile", 
		"class", "float", "native", "null", "super", 
		"while", "const", "for", "new", "switch", 
		"continue", "goto", "package", "synchronized"
	};
		
	public ProxySnifferVarHandler()
	{
	}
	
	/**
	 * Adds a variable under its name, or resolves a repeated declaration. The name and keyword
	 * checks run only for a new name. A repeat with the same scope returns the stored instance and
	 * discards the argument, and a repeat with a different scope throws. Callers should keep the
	 * returned object, not the one passed in.
	 */
	public ProxySnifferVar addVar(ProxySnifferVar var) throws ProxySnifferVarHandlerDupScopeException, ProxySnifferVarHandlerInvNameException, ProxySnifferVarHandlerKeywordException
	{
		Object o = get(var.getName());
		if (o == null){
			// Example: "order_Id" passes, while "2nd" and "_tmp" fail because a digit or
			// underscore may not lead.
			if (javaVarNameValid(var.getName()) == false){
				throw new ProxySnifferVarHandlerInvNameException("invalid var name (java syntax error) - please coose an other var name");
			}
			// Runs after the syntax check, so a name such as "Class" passes the syntax check and
			// is then rejected here, because the keyword match ignores case.
			if (isJavaKeyword(var.getName())){
				throw new ProxySnifferVarHandlerKeywordException("reserved keyword (java syntax error) - please coose an other var name");
			}
			put(var.getName(), var);
			return var;
		}
		
		ProxySnifferVar existing = (ProxySnifferVar)o;
		// Scopes are compared as primitives with ==. An equal scope makes the call idempotent,
		// which keeps a second read of the same name from failing.
		if (existing.getScope() == var.getScope()){
			return existing;
		}
		throw new ProxySnifferVarHandlerDupScopeException("duplicate var declaration of '" + var.getName() + "' with different scope");
	}
	
	public void removeVar(String varName)
	{
		remove(varName);
	}
	
	public int getVarCount()
	{
		return size();
	}
	
	public ProxySnifferVar getVar(String varName)
	{
		return (ProxySnifferVar)get(varName);
	}
	
	/**
	 * Copies the table values into a typed array. The order follows the Hashtable's iteration and
	 * is unspecified, so callers needing a stable order pass the result to sortByName.
	 */
	public ProxySnifferVar[] getVars()
	{
		Object[] os = values().toArray();
		ProxySnifferVar[] vars = new ProxySnifferVar[os.length];
		for(int i=0; i<os.length; i++){
			vars[i] = (ProxySnifferVar)os[i];
		}
		return vars;
	}
	
	/**
	 * Filters the snapshot from getVars by exact scope value, collecting matches in a Vector
	 * before sizing the result array. No match gives an empty array rather than null.
	 */
	public ProxySnifferVar[] getVars(int scope)
	{
		ProxySnifferVar[] vars = getVars();
		Vector vector = new Vector();
		for(int i=0; i<vars.length; i++){
			if (vars[i].getScope() == scope){
				vector.addElement(vars[i]);
			}
		}
		vars = new ProxySnifferVar[vector.size()];
		for(int i=0; i<vector.size(); i++){
			vars[i] = (ProxySnifferVar)vector.elementAt(i);
		}
		return vars;
	}
	
	public ProxySnifferVar[] getInnerLoopVars(PageBreakActionInnerLoop loop)
	{
		// returns all inner loop vars assigned to the inner loop in parameter
		ProxySnifferVar[] vars = getVars(0);
		Vector vector = new Vector();
		for(int i=0; i<vars.length; i++){
			if (vars[i].getPageBreakActionUniqueKey().compareTo(loop.getUniqueKey()) == 0){
				vector.addElement(vars[i]);
			}
		}
		vars = new ProxySnifferVar[vector.size()];
		for(int i=0; i<vector.size(); i++){
			vars[i] = (ProxySnifferVar)vector.elementAt(i);
		}
		return vars;
	}
	
	// ----- assigner ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public void selectVarsAndAssigners(long dataRecordId)
	{
		// Selects every assigner bound to the data record, of any type. A variable with two
		// matching assigners is added twice, so selectedVars and selectedVarAssigners stay the
		// same length. selectedValueActions is left untouched.
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					selectedVars.addElement(vars[i]);
					selectedVarAssigners.addElement(assigners[j]);
				}
			}
		}
	}
	
	/**
	 * Collects load test plugin assigners across all variables whose source plugin key equals the
	 * argument. Unlike the select methods, it returns the result directly and leaves the selection
	 * state alone.
	 */
	public ProxySnifferVarAssignerLoadtestPlugin[] getLoadtestPluginVarAssigners(String loadtestPluginUniqueKey)
	{
		Vector vector = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] instances = vars[i].getVarAssigners();
			for(int j=0; j<instances.length; j++){
				// The type code guards the cast below, so an assigner carrying this code is
				// treated as a ProxySnifferVarAssignerLoadtestPlugin.
				if (instances[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_LOADTEST_PLUGIN){
					ProxySnifferVarAssignerLoadtestPlugin instance = (ProxySnifferVarAssignerLoadtestPlugin)instances[j];
					if (instance.getVarSourceLoadtestPluginUniqueKey().compareTo(loadtestPluginUniqueKey) == 0){
						vector.addElement(instance);
					}
				}
			}
		}
		
		ProxySnifferVarAssignerLoadtestPlugin[] assigners = new ProxySnifferVarAssignerLoadtestPlugin[vector.size()];
		for(int i=0; i<vector.size(); i++){
			assigners[i] = (ProxySnifferVarAssignerLoadtestPlugin)vector.elementAt(i);
		}
		return assigners;
	}
	
	/**
	 * Mirrors the assigner lookup for extractors, matching each extractor's var source key against
	 * the plugin key and leaving the selection state alone.
	 */
	public ProxySnifferVarExtractorLoadtestPlugin[] getLoadtestPluginVarExtractors(String loadtestPluginUniqueKey)
	{
		Vector vector = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarExtractorDataInstance[] instances = vars[i].getVarExtractors();
			for(int j=0; j<instances.length; j++){
				if (instances[j].getExtractorType() == ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_LOADTEST_PLUGIN){
					ProxySnifferVarExtractorLoadtestPlugin instance = (ProxySnifferVarExtractorLoadtestPlugin)instances[j];
					if (instance.getVarSourceKey().compareTo(loadtestPluginUniqueKey) == 0){
						vector.addElement(instance);
					}
				}
			}
		}
		
		ProxySnifferVarExtractorLoadtestPlugin[] extractors = new ProxySnifferVarExtractorLoadtestPlugin[vector.size()];
		for(int i=0; i<vector.size(); i++){
			extractors[i] = (ProxySnifferVarExtractorLoadtestPlugin)vector.elementAt(i);
		}
		return extractors;
	}
		
	/**
	 * Returns header assigners for one data record whose field name matches the header name
	 * case-insensitively, as HTTP header names are compared. For example, "cookie" matches a field
	 * named "Cookie".
	 */
	public ProxySnifferVarAssignerRequestHeader[] getRequestHeaderVarAssigners(long dataRecordId, String requestHeaderName)
	{
		Vector vector = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_HEADER){
						ProxySnifferVarAssignerRequestHeader assigner = (ProxySnifferVarAssignerRequestHeader)assigners[j];
						if (requestHeaderName.equalsIgnoreCase(assigner.getFieldName())){
							vector.addElement(assigner);
						}
					}
				}
			}
		}
		
		ProxySnifferVarAssignerRequestHeader[] assigners = new ProxySnifferVarAssignerRequestHeader[vector.size()];
		for(int i=0; i<vector.size(); i++){
			assigners[i] = (ProxySnifferVarAssignerRequestHeader)vector.elementAt(i);
		}
		return assigners;
	}
	
	/**
	 * Uses the same record filter, but returns every text pattern header assigner of the record
	 * with no name check.
	 */
	public ProxySnifferVarAssignerRequestHeaderTextPattern[] getRequestHeaderTextPatternVarAssigners(long dataRecordId)
	{
		Vector vector = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_HEADER_TEXT_PATTERN){
						vector.addElement((ProxySnifferVarAssignerRequestHeaderTextPattern)assigners[j]);
					}
				}
			}
		}
		
		ProxySnifferVarAssignerRequestHeaderTextPattern[] assigners = new ProxySnifferVarAssignerRequestHeaderTextPattern[vector.size()];
		for(int i=0; i<vector.size(); i++){
			assigners[i] = (ProxySnifferVarAssignerRequestHeaderTextPattern)vector.elementAt(i);
		}
		return assigners;
	}
	
	/**
	 * Fills all three selection vectors for URI encode/decode assigners of the record whose CGI
	 * parameter name matches exactly, case included. It returns the match count, which equals the
	 * length of each getter's array. Example: two variables with one matching assigner each give
	 * 2, and getSelectedValueActions()[1] belongs to getSelectedVars()[1].
	 */
	public int selectUrlCgiVarsAndAssignersEncDec(long dataRecordId, String paramName)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		selectedValueActions = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC){
						ProxySnifferVarAssignerRequestUriEncDec assigner = (ProxySnifferVarAssignerRequestUriEncDec)assigners[j];
						if (assigner.getCgiParamName().compareTo(paramName) == 0){
							selectedVars.addElement(vars[i]);
							selectedVarAssigners.addElement(assigner);
							// The value action is boxed because Vector holds objects;
							// getSelectedValueActions unboxes it again.
							selectedValueActions.addElement(new Integer(assigner.getValueAction()));
						}
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	/**
	 * Works like the URI variant, but for request content item encode/decode assigners matched on
	 * their parameter name.
	 */
	public int selectRequestContentVarsAndAssignersEncDec(long dataRecordId, String paramName)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		selectedValueActions = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM_ENCDEC){
						ProxySnifferVarAssignerRequestContentItemEncDec assigner = (ProxySnifferVarAssignerRequestContentItemEncDec)assigners[j];
						if (assigner.getParamName().compareTo(paramName) == 0){
							selectedVars.addElement(vars[i]);
							selectedVarAssigners.addElement(assigner);
							selectedValueActions.addElement(new Integer(assigner.getValueAction()));
						}
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	/**
	 * From here on, each select method filters the record's assigners by a single type code and
	 * returns the match count. None of them resets selectedValueActions, so
	 * getSelectedValueActions still reflects an earlier EncDec selection.
	 */
	public int selectRequestContentTextLinePatternVarsAndAssigners(long dataRecordId)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_LINE_PATTERN){
						selectedVars.addElement(vars[i]);
						selectedVarAssigners.addElement(assigners[j]);
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	/**
	 * Selects the record's request content text pattern assigners; a variable may appear once per
	 * matching assigner.
	 */
	public int selectRequestContentTextPatternVarsAndAssigners(long dataRecordId)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN){
						selectedVars.addElement(vars[i]);
						selectedVarAssigners.addElement(assigners[j]);
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	/**
	 * Selects the record's request XML assigners, with no further key check.
	 */
	public int selectRequestContentXmlVarsAndAssigners(long dataRecordId)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_XML){
						selectedVars.addElement(vars[i]);
						selectedVarAssigners.addElement(assigners[j]);
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	/**
	 * Selects the record's request file text pattern assigners.
	 */
	public int selectRequestFileTextPatternVarsAndAssigners(long dataRecordId)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_FILE_TEXT_PATTERN){
						selectedVars.addElement(vars[i]);
						selectedVarAssigners.addElement(assigners[j]);
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	/**
	 * Selects the record's multipart form assigners.
	 */
	public int selectRequestMultipartFormVarsAndAssigners(long dataRecordId)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM){
						selectedVars.addElement(vars[i]);
						selectedVarAssigners.addElement(assigners[j]);
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	/**
	 * Selects the record's request protocol assigners.
	 */
	public int selectRequestProtocolVarsAndAssigners(long dataRecordId)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_PROTOCOL){
						selectedVars.addElement(vars[i]);
						selectedVarAssigners.addElement(assigners[j]);
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	/**
	 * Selects the record's request host assigners.
	 */
	public int selectRequestHostVarsAndAssigners(long dataRecordId)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_HOST){
						selectedVars.addElement(vars[i]);
						selectedVarAssigners.addElement(assigners[j]);
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	/**
	 * Selects the record's request port assigners.
	 */
	public int selectRequestPortVarsAndAssigners(long dataRecordId)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_PORT){
						selectedVars.addElement(vars[i]);
						selectedVarAssigners.addElement(assigners[j]);
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	/**
	 * Selects by the AMF by-id type code without checking the body flag or message id.
	 * selectRequestAmfDataByIdAssigners narrows the same type further.
	 */
	public int selectRequestAmfDataVarsAndAssigners(long dataRecordId)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID){
						selectedVars.addElement(vars[i]);
						selectedVarAssigners.addElement(assigners[j]);
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
		
	/**
	 * Narrows the record's AMF by-id assigners to those whose body flag equals selectFromBodies
	 * and whose unique AMF id equals selectMsgId; both conditions must hold.
	 */
	public int selectRequestAmfDataByIdAssigners(long dataRecordId, boolean selectFromBodies, int selectMsgId)
	{
		selectedVars = new Vector();
		selectedVarAssigners = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getDataRecordId() == dataRecordId){
					if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID){
						ProxySnifferVarAssignerRequestAmfDataById instance = (ProxySnifferVarAssignerRequestAmfDataById)assigners[j];
						if (instance.assignToBodies() == selectFromBodies && instance.getUniqueAmfId() == selectMsgId){
							selectedVars.addElement(vars[i]);
							selectedVarAssigners.addElement(assigners[j]);
						}
					}
				}
			}
		}
		return selectedVarAssigners.size();
	}
	
	// ----- extractor ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public int selectResponseAmfDataByTreeKeyExtractors(ProxySnifferVarSourceHandler varSourceHandler, long dataRecordId, boolean selectFromBodies, String amfUniqueTreeKey)
	{
		// Extractors carry no record id of their own, so the record is reached through the
		// variable source. Only AMF tree key extractors qualify, and only when their source
		// resolves through varSourceHandler to a recorded URL with this record id, their body flag
		// matches and their tree key equals amfUniqueTreeKey. A source that does not resolve is
		// skipped.
		selectedVars = new Vector();
		selectedVarExtractors = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarExtractorDataInstance[] extractors = vars[i].getVarExtractors();
			for(int j=0; j<extractors.length; j++){
				if (extractors[j].getExtractorType() == ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_AMF_DATA_BY_TREE_KEY){
					ProxySnifferVarSourceDataInstance varSource = extractors[j].getVarSource(varSourceHandler);
					if (varSource != null && varSource.getSourceType() == ProxySnifferVarSourceDataInstance.VAR_SOURCE_RECORDED_URL){
						ProxySnifferVarSourceRecordedUrl varSourceUrl = (ProxySnifferVarSourceRecordedUrl)varSource;
						if (varSourceUrl.getDataRecordId() == dataRecordId){
							ProxySnifferVarExtractorAmfDataByTreeKey instance = (ProxySnifferVarExtractorAmfDataByTreeKey)extractors[j];
							if (instance.extractFromBodies() == selectFromBodies && instance.getAmfTreeKey().compareTo(amfUniqueTreeKey) == 0){
								selectedVars.addElement(vars[i]);
								selectedVarExtractors.addElement(extractors[j]);
							}
						}
					}
				}
			}
		}
		return selectedVarExtractors.size();
	}
	
	public void selectVarsAndExtractors(String varSourceKey)
	{
		// Selects every extractor of any type whose var source key equals the argument, pairing
		// each with its variable. selectedVarAssigners keeps its previous content.
		selectedVars = new Vector();
		selectedVarExtractors = new Vector();
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			ProxySnifferVarExtractorDataInstance[] extractors = vars[i].getVarExtractors();
			for(int j=0; j<extractors.length; j++){
				if (extractors[j].getVarSourceKey().compareTo(varSourceKey) == 0){
					selectedVars.addElement(vars[i]);
					selectedVarExtractors.addElement(extractors[j]);
				}
			}
		}
	}
	
	/**
	 * Copies the last selection into an array. It throws NullPointerException if no select method
	 * has run yet, because the vector starts as null.
	 */
	public ProxySnifferVar[] getSelectedVars()
	{
		ProxySnifferVar[] vars = new ProxySnifferVar[selectedVars.size()];
		for(int i=0; i<selectedVars.size(); i++){
			vars[i] = (ProxySnifferVar)selectedVars.elementAt(i);
		}
		return vars;
	}
	
	/**
	 * Copies the last assigner selection; index i pairs with getSelectedVars()[i] only if no
	 * extractor select ran in between.
	 */
	public ProxySnifferVarAssignerDataInstance[] getSelectedVarAssigners()
	{
		ProxySnifferVarAssignerDataInstance[] assigners = new ProxySnifferVarAssignerDataInstance[selectedVarAssigners.size()];
		for(int i=0; i<selectedVarAssigners.size(); i++){
			assigners[i] = (ProxySnifferVarAssignerDataInstance)selectedVarAssigners.elementAt(i);
		}
		return assigners;
	}
	
	/**
	 * Copies the last extractor selection; index i pairs with getSelectedVars()[i] only if no
	 * assigner select ran in between.
	 */
	public ProxySnifferVarExtractorDataInstance[] getSelectedVarExtractors()
	{
		ProxySnifferVarExtractorDataInstance[] extractors = new ProxySnifferVarExtractorDataInstance[selectedVarExtractors.size()];
		for(int i=0; i<selectedVarExtractors.size(); i++){
			extractors[i] = (ProxySnifferVarExtractorDataInstance)selectedVarExtractors.elementAt(i);
		}
		return extractors;
	}
	
	/**
	 * Meaningful only after one of the EncDec select methods, when its length matches
	 * getSelectedVarAssigners.
	 */
	public int[] getSelectedValueActions()
	{
		int[] valueActions = new int[selectedValueActions.size()];
		for(int i=0; i<selectedValueActions.size(); i++){
			valueActions[i] = ((Integer)selectedValueActions.elementAt(i)).intValue();
		}
		return valueActions;
	}
	
	/**
	 * Removes, from every variable, the extractors whose var source key no longer resolves in
	 * varSourceHandler.
	 */
	public void cleanupVarExtractors(ProxySnifferVarSourceHandler varSourceHandler)
	{
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			Vector vector = new Vector();
			ProxySnifferVarExtractorDataInstance[] extractors = vars[i].getVarExtractors();
			for(int j=0; j<extractors.length; j++){
				if (varSourceHandler.getVarSource(extractors[j].getVarSourceKey()) == null){
					vector.addElement(extractors[j]);
				}
			}
			// Deletion by unique key happens after the scan, so the loop above walks the complete
			// array taken before any extractor was removed.
			for(int j=0; j<vector.size(); j++){
				ProxySnifferVarExtractorDataInstance extractor = (ProxySnifferVarExtractorDataInstance)vector.elementAt(j);
				vars[i].deleteVarExtractor(extractor.getUniqueKey());
			}
		}
	}
	
	/**
	 * Delegates with the cache's map from data record id to entry; only the presence of a key is
	 * tested.
	 */
	public boolean cleanupInvalidDataRecordId(DisplayListCache displayListCache, ProxySnifferVarSourceHandler varSourceHandler)
	{
		return cleanupInvalidDataRecordId(displayListCache.getDataRecordIdMap(), varSourceHandler);
	}
	
	/**
	 * For each variable, prunes extractors whose source is gone or is a recorded URL for a record
	 * missing from hashMap, and assigners bound to a missing record. Returns true if any extractor
	 * or assigner was deleted. Map keys must be Long, because lookups box the id with new Long; an
	 * Integer-keyed map would never match.
	 */
	public boolean cleanupInvalidDataRecordId(HashMap hashMap, ProxySnifferVarSourceHandler varSourceHandler)
	{
		boolean delListChanged = false;
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			Vector extractorsToDelete = new Vector();
			Vector varSourcesToRemove = new Vector();
			ProxySnifferVarExtractorDataInstance[] extractors = vars[i].getVarExtractors();
			
			for(int j=0; j<extractors.length; j++){
				ProxySnifferVarSourceDataInstance varSource = varSourceHandler.getVarSource(extractors[j].getVarSourceKey());
				if (varSource != null){
					// check varsource
					if (varSource.getSourceType() == ProxySnifferVarSourceDataInstance.VAR_SOURCE_RECORDED_URL){
						long uniqueDataRecordId = ((ProxySnifferVarSourceRecordedUrl)varSource).getDataRecordId();
						// A recorded URL source that points at a vanished record is removed from
						// the handler along with its extractor. Sources of other types are kept.
						if (hashMap.get(new Long(uniqueDataRecordId)) == null){
							varSourcesToRemove.addElement(varSource);
							extractorsToDelete.addElement(extractors[j]);
						}
					}
				}else{
					// A key that resolves to no source leaves the extractor dangling, so the
					// extractor is deleted as well.
					extractorsToDelete.addElement(extractors[j]);
				}
			}
			// A source is only queued together with its extractor, so this flag also covers every
			// source removal.
			if (extractorsToDelete.size() > 0){
				delListChanged = true;
			}
			// delete from extractors
			for(int j=0; j<extractorsToDelete.size(); j++){
				vars[i].deleteVarExtractor(((ProxySnifferVarExtractorDataInstance)extractorsToDelete.elementAt(j)).getUniqueKey());
			}
			// delete from varsource
			for(int j=0; j<varSourcesToRemove.size(); j++){
				varSourceHandler.removeVarSource((ProxySnifferVarSourceDataInstance)varSourcesToRemove.elementAt(j));
			}
			
			
			// check assigners
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			Vector assignersToDelete = new Vector();
			for(int j=0; j<assigners.length; j++){
				// Assigners whose record id is -1 are skipped, so this method never deletes them.
				if (assigners[j].getDataRecordId() != -1){
					long uniqueDataRecordId = assigners[j].getDataRecordId();
					if (hashMap.get(new Long(uniqueDataRecordId)) == null){
						assignersToDelete.addElement(assigners[j]);
					}
				}
			}
			if (assignersToDelete.size() > 0){
				delListChanged = true;
			}
			for(int j=0; j<assignersToDelete.size(); j++){
				vars[i].deleteVarAssigner(((ProxySnifferVarAssignerDataInstance)assignersToDelete.elementAt(j)).getUniqueKey());
			}
			
		}
		return delListChanged;
	}
	
	/**
	 * Removes every load test plugin assigner and extractor tied to pluginUniqueKey: assigners
	 * matched by source plugin key, extractors by var source key. For each variable, keys are
	 * gathered first and deleted in a second pass.
	 */
	public void deleteLoadtestPluginVarExtractorsAndAssigners(String pluginUniqueKey)
	{
		ProxySnifferVar[] vars = getVars();
		for(int i=0; i<vars.length; i++){
			Vector assignerKeys = new Vector();
			ProxySnifferVarAssignerDataInstance[] assigners = vars[i].getVarAssigners();
			for(int j=0; j<assigners.length; j++){
				if (assigners[j].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_LOADTEST_PLUGIN){
					String key = ((ProxySnifferVarAssignerLoadtestPlugin)assigners[j]).getVarSourceLoadtestPluginUniqueKey();
					if (key.compareTo(pluginUniqueKey) == 0){
						assignerKeys.addElement(assigners[j].getUniqueKey());
					}
				}
			}
			for(int j=0; j<assignerKeys.size(); j++){
				vars[i].deleteVarAssigner((String)assignerKeys.elementAt(j));
			}
			
			Vector extractorKeys = new Vector();
			ProxySnifferVarExtractorDataInstance[] extractors = vars[i].getVarExtractors();
			for(int j=0; j<extractors.length; j++){
				if (extractors[j].getExtractorType() == ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_LOADTEST_PLUGIN){
					String key = ((ProxySnifferVarExtractorLoadtestPlugin)extractors[j]).getVarSourceKey();
					if (key.compareTo(pluginUniqueKey) == 0){
						extractorKeys.addElement(extractors[j].getUniqueKey());
					}
				}
			}
			for(int j=0; j<extractorKeys.size(); j++){
				vars[i].deleteVarExtractor((String)extractorKeys.elementAt(j));
			}
		}
	}
	
	/**
	 * Writes the variable count as an int, followed by each variable's own serialized form in
	 * getVars order. readObject expects exactly this layout.
	 */
	public void writeObject(DataOutputStream oos) throws IOException
	{
		ProxySnifferVar[] vars = getVars();
		oos.writeInt(vars.length);
		for(int i=0; i<vars.length; i++){
			vars[i].writeObject(oos);
		}
	}
	
	/**
	 * Merges into the current table rather than replacing it, since nothing is cleared first. Each
	 * variable goes through addVar, so names are validated again and a repeated name with equal
	 * scope keeps the first instance. A scope clash or bad name throws after earlier variables
	 * were already added.
	 */
	public void readObject(DataInputStream ois) throws IOException, ProxySnifferVarHandlerDupScopeException, ProxySnifferVarHandlerInvNameException, ProxySnifferVarHandlerKeywordException
	{
		int varCount = ois.readInt();
		for(int i=0; i<varCount; i++){
			ProxySnifferVar _var = new ProxySnifferVar();
			_var.readObject(ois);
			addVar(_var);
		}
	}
	
	/**
	 * Sorts the array in place with case-sensitive String.compareTo, so "Zeta" sorts before
	 * "alpha" because uppercase letters have lower code points.
	 */
	public static void sortByName(ProxySnifferVar[] vars)
	{
		Arrays.sort(vars, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				ProxySnifferVar var1 = (ProxySnifferVar)o1;
				ProxySnifferVar var2 = (ProxySnifferVar)o2;
				return var1.getName().compareTo(var2.getName());
			}
		});
	}
		
	/**
	 * Null, empty and whitespace-only names fail. Each character of the lowercased name must be
	 * a-z, or a digit or underscore that is not in first position, so '$', spaces and non-ASCII
	 * letters are rejected.
	 */
	public static boolean javaVarNameValid(String varName)
	{
		if (varName == null){
			return false;
		}
		if (varName.trim().length() == 0){
			return false;
		}
		boolean retVal = true;
		
		String varNameLower = varName.toLowerCase();
		for(int i=0; i<varNameLower.length(); i++){
			char char_ = varNameLower.charAt(i);
			// 97 and 97+25 bound 'a' to 'z', and 48 to 57 bound '0' to '9'. Uppercase input passes
			// only because of the lowercasing above. Example: "Ab_3" becomes "ab_3" and passes,
			// while "a-b" fails at '-'.
			if (!(char_ >= 97 && char_ <= 97+25) && !(char_ >= 48 && char_ <= 57 && i != 0) && !(char_ == '_' && i != 0)){
				retVal = false;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Linear case-insensitive scan of KEYWORDS; a null varName throws here rather than returning
	 * false.
	 */
	public static boolean isJavaKeyword(String varName)
	{
		for(int i=0; i<KEYWORDS.length; i++){
			if (varName.equalsIgnoreCase(KEYWORDS[i])){
				return true;
			}
		}
		return false;
	}
	
}
