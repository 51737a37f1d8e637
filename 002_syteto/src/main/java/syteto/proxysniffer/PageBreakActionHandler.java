/*
 * Keeps page-break actions in the Hashtable it extends, each filed under its own getUniqueKey().
 * addPageBreakAction keeps the first entry for a key, while updatePageBreakAction only replaces an
 * entry that already exists. Inner loops are picked out by action type, and
 * cleanupPageBreakActionsInnerLoops drops any loop whose page break ids or variable names are not
 * in the lists it is given. writeObject streams a version string, a count, and then for each entry
 * its action type followed by its own fields; readObject uses that type to choose the class before
 * reading the fields.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class PageBreakActionHandler extends Hashtable
{
	/**
	 * Returns whichever entry is stored under the key afterwards: the argument if the key was
	 * free, or else the existing entry, left unchanged. For example, adding a second loop with the
	 * same start and end ids returns the first loop, so callers should keep the returned object.
	 */
	public PageBreakActionDataInstance addPageBreakAction(PageBreakActionDataInstance pageBreakActionDataInstance)
	{
		Object oldEntry=get(pageBreakActionDataInstance.getUniqueKey());
		if(oldEntry==null)
		{
			put(pageBreakActionDataInstance.getUniqueKey(),pageBreakActionDataInstance);
			return pageBreakActionDataInstance;
		}
		else
			return (PageBreakActionDataInstance)oldEntry;
	}
	/**
	 * Only swaps an existing entry; a key with no entry throws a RuntimeException, so new entries
	 * must be added through addPageBreakAction first.
	 */
	public void updatePageBreakAction(PageBreakActionDataInstance pageBreakActionDataInstance)
	{
		Object oldEntry=get(pageBreakActionDataInstance.getUniqueKey());
		if(oldEntry==null)
		{
			throw(new RuntimeException("Invalid Unique Key - No (old) Data Instance"));
		}
		put(pageBreakActionDataInstance.getUniqueKey(),pageBreakActionDataInstance);
	}

	/**
	 * Returns null when nothing is stored under the key.
	 */
	public PageBreakActionDataInstance getPageBreakAction(String uniqueKey)
	{
		return (PageBreakActionDataInstance)get(uniqueKey);
	}
	
	public void deletePageBreakAction(String uniqueKey)
	{
		remove(uniqueKey);
	}
	
	/**
	 * Sorts the array in place by unique key as plain strings, so numbers are compared character
	 * by character: a key ending ":10:..." sorts before one ending ":9:..." because '1' comes
	 * before '9'.
	 */
	public static void sortByUniqueKey(PageBreakActionDataInstance pageBreakActionArr[])
	{
		class PageBreakActionSorter implements Comparator
		{
			public int compare(Object obj1, Object obj2)
			{
				PageBreakActionDataInstance pageBreakActionDataInstance1=(PageBreakActionDataInstance)obj1;
				PageBreakActionDataInstance pageBreakActionDataInstance2=(PageBreakActionDataInstance)obj2;
				
				return ( pageBreakActionDataInstance1.getUniqueKey().compareTo(pageBreakActionDataInstance2.getUniqueKey()) );
			}
		}
		
		Arrays.sort(pageBreakActionArr,new PageBreakActionSorter());		
	}
	/**
	 * Same comparison with the operands swapped, which gives descending key order.
	 */
	public static void sortByUniqueKeyReverse(PageBreakActionDataInstance pageBreakActionArr[])
	{
		class PageBreakActionReverseSorter implements Comparator
		{
			public int compare(Object obj1, Object obj2)
			{
				PageBreakActionDataInstance pageBreakActionDataInstance1=(PageBreakActionDataInstance)obj1;
				PageBreakActionDataInstance pageBreakActionDataInstance2=(PageBreakActionDataInstance)obj2;
				
				return ( pageBreakActionDataInstance2.getUniqueKey().compareTo(pageBreakActionDataInstance1.getUniqueKey()) );
			}
		}
		
		Arrays.sort(pageBreakActionArr,new PageBreakActionReverseSorter());		
	}

	
	/**
	 * The order follows Hashtable iteration, not key order; pass the result to sortByUniqueKey
	 * when a fixed order is needed.
	 */
	public PageBreakActionDataInstance[] getPageBreakActions()
	{
		PageBreakActionDataInstance pageBreakActionArr[]=null;

		Object dsArr[]=values().toArray();
		pageBreakActionArr=new PageBreakActionDataInstance[dsArr.length];

		for(int i=0;i<dsArr.length;i++)
		{
			PageBreakActionDataInstance crtPageBreakActionDataInstance=(PageBreakActionDataInstance)dsArr[i];
			pageBreakActionArr[i]=crtPageBreakActionDataInstance;
		}

		return pageBreakActionArr;
	}
	/**
	 * First collects the entries whose type is ACTION_INNER_LOOP, then casts each into a typed
	 * array, which requires every entry of that type to be a PageBreakActionInnerLoop.
	 */
	public PageBreakActionInnerLoop[] getPageBreakActionsInnerLoops()
	{
		Vector innerLoopsVector=new Vector();
		Object dsArr[]=values().toArray();

		for(int i=0;i<dsArr.length;i++)
		{
			int actionType=((PageBreakActionDataInstance)dsArr[i]).getActionType();
			// action type 1 = inner loop
			if(actionType==PageBreakActionDataInstance.ACTION_INNER_LOOP)
			{
				innerLoopsVector.addElement(dsArr[i]);
			}
		}
		
		PageBreakActionInnerLoop innerLoops[]=new PageBreakActionInnerLoop[innerLoopsVector.size()];
		for(int i=0;i<innerLoopsVector.size();i++)
		{
			innerLoops[i]=(PageBreakActionInnerLoop)innerLoopsVector.elementAt(i);
		}
		return innerLoops;		
	}

	// each failed check deletes the loop and is counted separately
	public int cleanupPageBreakActionsInnerLoops(long validPageBreakIds[],String validVarNamesArray[])
	{
		// Works on a snapshot array, so deleting from the table inside the loop does not disturb
		// the iteration; the return value is the number of removals.
		int numObjRemoved=0;
		PageBreakActionInnerLoop innerLoops[]=getPageBreakActionsInnerLoops();
		for(int i=0;i<innerLoops.length;i++)
		{
			boolean foundStartPageBreakId=false;
			boolean foundEndPageBreakId=false;
			for(int j=0;j<validPageBreakIds.length;j++)
			{
				if(innerLoops[i].getStartPageBreakId()==validPageBreakIds[j])
				{
					foundStartPageBreakId=true;
					break;
				}
			}
			for(int j=0;j<validPageBreakIds.length;j++)
			{
				if(innerLoops[i].getEndPageBreakId()==validPageBreakIds[j])
				{
					foundEndPageBreakId=true;
					break;
				}
			}

			// A loop is kept only if both its start id and its end id appear among the valid ids.
			if( (foundStartPageBreakId==false) || (foundEndPageBreakId==false) )
			{
				deletePageBreakAction(innerLoops[i].getUniqueKey());
				numObjRemoved ++;
			}
			
			// For variable-count loops, a null variable name counts as not found and removes the
			// loop.
			if(innerLoops[i].getLoopType()==PageBreakActionInnerLoop.LOOP_TYPE_USE_VAR)
			{
				boolean foundVarName=false;
				String iterationsVarName=innerLoops[i].getVarIterationsVarName();
				if(iterationsVarName!=null)
				{
					for(int j=0;j<validVarNamesArray.length;j++)
					{
						if(iterationsVarName.compareTo(validVarNamesArray[j])==0)
						{
							foundVarName=true;
							break;
						}
					}
				}
				if(foundVarName==false)
				{
					deletePageBreakAction(innerLoops[i].getUniqueKey());
					numObjRemoved ++;
				}
			}

			// The pacing variable is checked only when pacing is enabled and of variable type;
			// fixed pacing is never a reason for removal.
			if(innerLoops[i].isEnablePacing()==true)
			{
				if(innerLoops[i].getPacingType()==PageBreakActionInnerLoop.PACING_TYPE_USE_VAR)
				{
					boolean foundVarName=false;
					String pacingVarName=innerLoops[i].getVarPacingTimeVarName();
					if(pacingVarName!=null)
					{
						for(int j=0;j<validVarNamesArray.length;j++)
						{
							if(pacingVarName.compareTo(validVarNamesArray[j])==0)
							{
								foundVarName=true;
								break;
							}
						}
					}
					if(foundVarName==false)
					{
						deletePageBreakAction(innerLoops[i].getUniqueKey());
						numObjRemoved ++;
					}
				}
			}
		}
		return numObjRemoved;	
	}
	
	public void writeObject(DataOutputStream dos) throws IOException
	{
		// These two parts form the version string "V4.1-C".
		int objectVersionId=4;
		int objectVersionLevel=1;
		String objectVersionIdStr="V"+objectVersionId+"."+objectVersionLevel+"-C";
		ObjectTransfer.writeObjectString(dos,objectVersionIdStr);
						
		// Each entry is written as an action type int followed by its own fields, matching the
		// order readObject expects.
		PageBreakActionDataInstance pageBreakActionArr[]=getPageBreakActions();
		dos.writeInt(pageBreakActionArr.length);
		for(int i=0;i<pageBreakActionArr.length;i++)
		{
			dos.writeInt(pageBreakActionArr[i].getActionType());
			pageBreakActionArr[i].writeObject(dos);
		}
	}
	
	public void readObject(DataInputStream dis) throws IOException
	{
		// object version string, not evaluated
		ObjectTransfer.readObjectString(dis);
				
		// The table is not cleared first, so the entries read are merged with any already present.
		int numEntries=dis.readInt();
		for(int i=0;i<numEntries;i++)
		{
			// The type int is read before the entry's fields because it decides which class to
			// create.
			int actionType=dis.readInt();
			
			PageBreakActionDataInstance crtPageBreakActionDataInstance=null;

			switch(actionType)
			{
			case PageBreakActionDataInstance.ACTION_INNER_LOOP:
				crtPageBreakActionDataInstance=new PageBreakActionInnerLoop();
				break;
			}
			
			crtPageBreakActionDataInstance.readObject(dis);
			
			// Goes through addPageBreakAction, so if a key is already present, the earlier entry
			// stays.
			addPageBreakAction(crtPageBreakActionDataInstance);
		}
					
	}
	
}
