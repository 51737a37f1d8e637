/*
 * Keeps all variable assigners of one variable in a Hashtable keyed by each assigner's
 * getUniqueKey string, so adding an assigner whose key is already present gives back the stored
 * one instead of a second copy. getVarAssigners copies the values out as a typed array.
 * sortByDataRecordId can then order that array, because the table's own iteration order is not
 * defined. writeObject and readObject define the binary form: the variable name, a count, then for
 * each assigner its type id followed by that assigner's own fields. readObject rebuilds each
 * assigner from its type id and feeds it back through addVarAssigner.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Stores/Handles ProxySnifferVarAssignerDataInstance objects
 */
public class ProxySnifferVarAssignerHandler extends Hashtable
{
	/**
	 * Name of the variable; writeObject writes it first and readObject replaces it.
	 */
	String varName = null;
	
	public ProxySnifferVarAssignerHandler(String varName) {
		this.varName = new String(varName);
	}
	
	/**
	 * Returns the assigner that ends up in the table: the argument when its key was new, otherwise
	 * the earlier entry, left unchanged. Two assigners whose keys match but which differ in fields
	 * that getUniqueKey leaves out, such as the value action in several subclasses, therefore keep
	 * only the first.
	 */
	public ProxySnifferVarAssignerDataInstance addVarAssigner(ProxySnifferVarAssignerDataInstance varAssigner) {
		Object extObj = get(varAssigner.getUniqueKey());
		if(extObj == null) {
			put(varAssigner.getUniqueKey(), varAssigner);
			return varAssigner;
		} else {
			return (ProxySnifferVarAssignerDataInstance)extObj;
		}
	}	
	
	/**
	 * Returns null when nothing is stored under the key.
	 */
	public ProxySnifferVarAssignerDataInstance getVarAssigner(String uniqueKey) {
		return (ProxySnifferVarAssignerDataInstance)get(uniqueKey);
	}	
	
	public void deleteVarAssigner(String uniqueKey) {
		remove(uniqueKey);
	}	
	
	/**
	 * Builds a fresh array on each call, so sorting or changing it does not touch the table. The
	 * element order follows Hashtable iteration and can change as entries are added or removed.
	 */
	public ProxySnifferVarAssignerDataInstance[] getVarAssigners() {		
		Object[] varAssigners = values().toArray();
		ProxySnifferVarAssignerDataInstance[] varAssignerList = new ProxySnifferVarAssignerDataInstance[varAssigners.length];
		for(int i=0;i<varAssigners.length;i++) {
			varAssignerList[i] = (ProxySnifferVarAssignerDataInstance)varAssigners[i];
		}
		return varAssignerList;
	}	
	
	/**
	 * Sorts in place by ascending data record id; Arrays.sort on objects is stable, so equal ids
	 * keep their relative order. Comparing with > and < rather than subtracting avoids narrowing a
	 * long difference to int; ids 0 and 5000000000 still give -1.
	 */
	public static void sortByDataRecordId(ProxySnifferVarAssignerDataInstance[] varAssigners) {		
		Arrays.sort(varAssigners, new Comparator()
                {
                    public int compare(Object p_obj1, Object p_obj2)
                    {
                    	ProxySnifferVarAssignerDataInstance varAssigner1 = (ProxySnifferVarAssignerDataInstance)p_obj1;
                    	ProxySnifferVarAssignerDataInstance varAssigner2 = (ProxySnifferVarAssignerDataInstance)p_obj2;
                        long dataRecordId1 = varAssigner1.getDataRecordId();
                        long dataRecordId2 = varAssigner2.getDataRecordId();
                        if(dataRecordId1 > dataRecordId2) return 1;
                        else if(dataRecordId1 < dataRecordId2) return -1;
                        else return 0;
                    }
                });
	}
	
	public void writeObject(DataOutputStream stream) throws IOException
    {                             
    	ObjectTransfer.writeObjectString(stream, varName);
    	
    	ProxySnifferVarAssignerDataInstance[] varAssigners = getVarAssigners();
    	
    	// The count comes before the entries so that readObject knows how many type-id/payload
    	// pairs to read.
    	stream.writeInt(varAssigners.length);
    	for(int i=0;i<varAssigners.length;i++)
    	{
    		// The type id goes ahead of each payload because readObject needs it to choose which
    		// subclass to construct before that subclass reads its own fields.
    		stream.writeInt(varAssigners[i].getAssignerType());
    		varAssigners[i].writeObject(stream);
    	}    	    	
    }
	
	/**
	 * Entries read here are added to whatever the table already holds. Nothing is cleared first,
	 * and an entry whose key is already present is dropped in favour of the existing one by
	 * addVarAssigner.
	 */
	public void readObject(DataInputStream stream) throws IOException
    {
		varName = ObjectTransfer.readObjectString(stream);
		    	
    	int count = stream.readInt();
    	
    	for(int i=0;i<count;i++)
    	{
    		int assignerType = stream.readInt();
    		ProxySnifferVarAssignerDataInstance varAssigner = null;
    		// assigner type ids as returned by getAssignerType()
    		switch(assignerType) {    		
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_URI:
    			varAssigner = new ProxySnifferVarAssignerRequestUri(); break;
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM:
    			varAssigner = new ProxySnifferVarAssignerRequestContentItem(); break;
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_LINE_PATTERN:
    			varAssigner = new ProxySnifferVarAssignerRequestContentTextLinePattern(); break;
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM:
    			varAssigner = new ProxySnifferVarAssignerRequestMultipartItem(); break;
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN:
    			varAssigner = new ProxySnifferVarAssignerRequestContentTextPattern(); break;
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_FILE_TEXT_PATTERN:
    			varAssigner = new ProxySnifferVarAssignerRequestFileTextPattern(); break;
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_HOST:
    			varAssigner = new ProxySnifferVarAssignerRequestHost(); break;    	
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_PORT:
    			varAssigner = new ProxySnifferVarAssignerRequestPort(); break;
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_PROTOCOL:
    			varAssigner = new ProxySnifferVarAssignerRequestProtocol(); break;    			
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_HEADER:
    			varAssigner = new ProxySnifferVarAssignerRequestHeader(); break;
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC:
    			varAssigner = new ProxySnifferVarAssignerRequestUriEncDec(); break;    			
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM_ENCDEC:
    			varAssigner = new ProxySnifferVarAssignerRequestContentItemEncDec(); break;  
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_HEADER_TEXT_PATTERN:
    			varAssigner = new ProxySnifferVarAssignerRequestHeaderTextPattern(); break;      
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_XML:
    			varAssigner = new ProxySnifferVarAssignerRequestXml(); break;      
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID:
    			varAssigner = new ProxySnifferVarAssignerRequestAmfDataById(); break;
    		case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_LOADTEST_PLUGIN:
    			varAssigner = new ProxySnifferVarAssignerLoadtestPlugin(); break;    			
    		default: break;
    		}

    		// Each subclass's readObject must consume exactly the fields its writeObject produced;
    		// otherwise the next readInt would not land on a type id.
    		varAssigner.readObject(stream);
    	
    		// Convert old structures to new ones
    		
    		if(assignerType == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_URI) {
    			// A plain URI assigner is swapped for a URI encode/decode assigner with the same
    			// name, record id, recorded value, URI and parameter name, and its value left
    			// unchanged. Its key then carries the encode/decode type id, so it can coincide
    			// with an encode/decode entry already read for the same parameter.
    			ProxySnifferVarAssignerRequestUri oldVarAssigner = (ProxySnifferVarAssignerRequestUri)varAssigner;
    			varAssigner = new ProxySnifferVarAssignerRequestUriEncDec(oldVarAssigner.getVarName(), oldVarAssigner.getDataRecordId(), oldVarAssigner.getRecordedValue(), oldVarAssigner.getRequestUri(), oldVarAssigner.getCgiParamName(), ProxySnifferVarAssignerRequestUriEncDec.VALUE_ACTION_UNCHANGED);    			
    		}
    		
    		if(assignerType == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM) {
    			// Same swap for content items: the parameter name carries over into an
    			// encode/decode assigner that leaves the value unchanged.
    			ProxySnifferVarAssignerRequestContentItem oldVarAssigner = (ProxySnifferVarAssignerRequestContentItem)varAssigner;
    			varAssigner = new ProxySnifferVarAssignerRequestContentItemEncDec(oldVarAssigner.getVarName(), oldVarAssigner.getDataRecordId(), oldVarAssigner.getRecordedValue(), oldVarAssigner.getParamName(), ProxySnifferVarAssignerRequestContentItemEncDec.VALUE_ACTION_UNCHANGED);    			
    		}    		
    		
    		addVarAssigner(varAssigner);
    	}
    }	
	
}
