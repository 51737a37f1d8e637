package ice.pilots.html4;

class Selector
{
	/**
	For the types of pseudo-selector hovering cannot be detected
	efficiently (only by looking at the event stack) these must
	use the iterative technique. They can still be matched conditionally though
	(before:, first:  etc.).
	Mainly used to decide when a rule is eligible for evaluation
	*/
	byte pseudo = 0;

	/**
	Accumulated weighting of all simple selectors, filled in by computeWeight().
	*/
	int weight = 0;

	private SimpleSelector[] simpleSelectors = new SimpleSelector[10];
	private int count = 0;

	int getSelectorKey()
	{
		// The last simple selector is the subject of the selector, so its element id is the lookup
		// key; fails if called while empty (count 0).
		return simpleSelectors[count-1].elementNameId;
	}

	String getUniversalClassKey()
	{
		return simpleSelectors[count-1].getUniversalClassKey();
	}

	boolean isEmpty()
	{
		return (count == 0);
	}

	void addSimpleSelector(SimpleSelector simpleSelector)
	{
		pseudo |= simpleSelector.pseudo;
		int index = count;
		if(index == simpleSelectors.length)
		{
			// Grows to twice plus one so that even a zero-length array would gain room; 10 becomes
			// 21.
			SimpleSelector[] newSet = new SimpleSelector[index*2		+1];
			System.arraycopy(simpleSelectors,0,newSet,0,index);
			simpleSelectors = newSet;
		}
		simpleSelectors[index] = simpleSelector;
		count = index+1;
	}

	/**
	 * Adds onto the existing weight rather than resetting it, so calling this twice doubles the
	 * total.
	 */
	int computeWeight()
	{
		int i=0;
		while(i!=count)
		{
			SimpleSelector sel = simpleSelectors[i];
			weight += sel.computeWeight();
			i++;
		}
		return weight;
	}

	boolean match(DElement element)
	{

		//tag must match
		int index = count-1;
		// Matching runs right to left: the subject must match before any ancestor or sibling is
		// tried.
		if(simpleSelectors[index].match(element) == false) return false;

		//a single simple selector
		if(index == 0) return true;

		//check for parent matches
		return matchFrom(element,index-1);
	}

	/**
	 * Walks leftwards from index, where each simple selector's combinator links it to the one on
	 * its right.
	 */
	private final boolean matchFrom(DElement element,int index)
	{
		SimpleSelector simpleSelector = simpleSelectors[index];
		int combinator = simpleSelector.combinator;
		if(combinator == '>')
		{
			DNode parentDNode = element.getParentDNode();
			if((parentDNode instanceof DElement) == false) return false;
			element = (DElement)parentDNode;
			if(simpleSelector.match(element) == false) return false;
		}
		else if(combinator == '+')
		{
			DNode previous = element.getPreviousDSibling();
			// Skips text and other non-element siblings so that only the nearest preceding element
			// counts.
			while((previous != null) && ((previous instanceof DElement) == false))
				previous = previous.getPreviousDSibling();
			if(previous==null) return false;
			element = (DElement)previous;
			if(simpleSelector.match(element) == false) return false;
		}
		else if(combinator == ' ')
		{
			DNode parentNode = element.getParentDNode();
			while(parentNode != null)
			{
				// A non-element ancestor ends the search with no match.
				if((parentNode instanceof DElement) == false) return false;
				if(simpleSelector.match((DElement)parentNode))
				{
					//success
					if(index==0) return true;
					// Backtracks: if the rest fails from this ancestor, the loop tries higher
					// ancestors, since another one may satisfy the left part.
					if(matchFrom((DElement)parentNode,index-1)) return true;
				}
				parentNode = parentNode.getParentDNode();
			}
			return false;
		}
		//success
		if(index==0) return true;
		return matchFrom(element,index-1);
	}
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<count;i++)
		{
			buf.append(simpleSelectors[i]);
		}
		return buf.toString();
	}
}
