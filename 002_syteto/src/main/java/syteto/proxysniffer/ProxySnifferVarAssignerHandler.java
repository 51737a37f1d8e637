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
	String varName = null;
	
	public ProxySnifferVarAssignerHandler(String varName) {
		this.varName = new String(varName);
	}
	
	/**
	 * Adds the assigner only when its key is new. When the key already exists, the stored instance
	 * is kept and returned, and the argument is dropped.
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
	
	public ProxySnifferVarAssignerDataInstance getVarAssigner(String uniqueKey) {
		return (ProxySnifferVarAssignerDataInstance)get(uniqueKey);
	}	
	
	public void deleteVarAssigner(String uniqueKey) {
		remove(uniqueKey);
	}	
	
	/**
	 * The order follows the Hashtable's iteration, not insertion. Use sortByDataRecordId when a
	 * stable order is needed.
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
	 * Sorts in place in ascending data record id. Equal ids keep their relative order, because
	 * Arrays.sort on objects is stable.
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
                        // Compares the values instead of subtracting them, because subtracting two
                        // longs can overflow when cast to an int result.
                        if(dataRecordId1 > dataRecordId2) return 1;
                        else if(dataRecordId1 < dataRecordId2) return -1;
                        else return 0;
                    }
                });
	}
	
	/**
	 * Format: the var name, then a count, then for each assigner its type id followed by its own
	 * fields. readObject depends on the type id coming first.
	 */
	public void writeObject(DataOutputStream stream) throws IOException
    {                             
    	ObjectTransfer.writeObjectString(stream, varName);
    	
    	ProxySnifferVarAssignerDataInstance[] varAssigners = getVarAssigners();
    	
    	stream.writeInt(varAssigners.length);
    	for(int i=0;i<varAssigners.length;i++)
    	{
    		stream.writeInt(varAssigners[i].getAssignerType());
    		varAssigners[i].writeObject(stream);
    	}    	    	
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		varName = ObjectTransfer.readObjectString(stream);
		    	
    	int count = stream.readInt();
    	
    	for(int i=0;i<count;i++)
    	{
    		// This type id picks the class to build. It must match the value that class returns
    		// from getAssignerType().
    		int assignerType = stream.readInt();
    		ProxySnifferVarAssignerDataInstance varAssigner = null;
    		// assigner type ids as returned by getAssignerType()
    		switch(assignerType) {    		
    		case 1:
    			varAssigner = new ProxySnifferVarAssignerRequestUri(); break;
    		case 10:
    			varAssigner = new ProxySnifferVarAssignerRequestContentItem(); break;
    		case 11:
    			varAssigner = new ProxySnifferVarAssignerRequestContentTextLinePattern(); break;
    		case 12:
    			varAssigner = new ProxySnifferVarAssignerRequestMultipartItem(); break;
    		case 13:
    			varAssigner = new ProxySnifferVarAssignerRequestContentTextPattern(); break;
    		case 14:
    			varAssigner = new ProxySnifferVarAssignerRequestFileTextPattern(); break;
    		case 15:
    			varAssigner = new ProxySnifferVarAssignerRequestHost(); break;    	
    		case 16:
    			varAssigner = new ProxySnifferVarAssignerRequestPort(); break;
    		case 17:
    			varAssigner = new ProxySnifferVarAssignerRequestProtocol(); break;    			
    		case 18:
    			varAssigner = new ProxySnifferVarAssignerRequestHeader(); break;
    		case 20:
    			varAssigner = new ProxySnifferVarAssignerRequestUriEncDec(); break;    			
    		case 21:
    			varAssigner = new ProxySnifferVarAssignerRequestContentItemEncDec(); break;  
    		case 22:
    			varAssigner = new ProxySnifferVarAssignerRequestHeaderTextPattern(); break;      
    		case 23:
    			varAssigner = new ProxySnifferVarAssignerRequestXml(); break;      
    		case 30:
    			varAssigner = new ProxySnifferVarAssignerRequestAmfDataById(); break;
    		case 40:
    			varAssigner = new ProxySnifferVarAssignerLoadtestPlugin(); break;    			
    		// An unknown type leaves varAssigner null, so the readObject call below throws a
    		// NullPointerException.
    		default: break;
    		}

    		// Reads with the old class first, so the stream stays in step even for types that are
    		// converted afterwards.
    		varAssigner.readObject(stream);
    	
    		// Convert old structures to new ones
    		
    		if(assignerType == 1) {
    			ProxySnifferVarAssignerRequestUri oldVarAssigner = (ProxySnifferVarAssignerRequestUri)varAssigner;
    			varAssigner = new ProxySnifferVarAssignerRequestUriEncDec(oldVarAssigner.getVarName(), oldVarAssigner.getDataRecordId(), oldVarAssigner.getReordedValue(), oldVarAssigner.getRequestUri(), oldVarAssigner.getCgiParamName(), ProxySnifferVarAssignerRequestUriEncDec.VALUE_ACTION_UNCHANGED);    			
    		}
    		
    		if(assignerType == 10) {
    			ProxySnifferVarAssignerRequestContentItem oldVarAssigner = (ProxySnifferVarAssignerRequestContentItem)varAssigner;
    			varAssigner = new ProxySnifferVarAssignerRequestContentItemEncDec(oldVarAssigner.getVarName(), oldVarAssigner.getDataRecordId(), oldVarAssigner.getReordedValue(), oldVarAssigner.getParamName(), ProxySnifferVarAssignerRequestContentItemEncDec.VALUE_ACTION_UNCHANGED);    			
    		}    		
    		
    		// Entries whose keys collide keep the first one read.
    		addVarAssigner(varAssigner);
    	}
    }	
	
}
