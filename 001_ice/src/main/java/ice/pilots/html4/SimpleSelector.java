/*
 * Holds one compound part of a CSS selector (element name id, id, attribute selectors,
 * pseudo-classes and the combinator to the next part) and tests it against a single DElement.
 * Parsing code fills it through addPseudoSelector, addAttributeSelector and setIDSelector. match
 * then checks the name, the structural pseudo-classes, link or visited state, the id and the
 * attribute selectors in turn, and fails on the first mismatch. computeWeight gives this part's
 * share of the specificity, and toString rebuilds selector-like text.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.util.Vector;

class SimpleSelector
{

	Names names;

	/**
	 * Zero stands for the universal selector, a positive value must equal the element's tagId, and
	 * a negative value never matches.
	 */
	int elementNameId;

	String idString = null;

	/**
	 * Minus one means no combinator; otherwise it holds a character code such as '>', '+' or ' ',
	 * which toString appends.
	 */
	int combinator = -1;

	private Vector attributeSelectors = new Vector();
	private String universalClassKey;
	SimpleSelector(Names _names,int _tagName)
	{
		names = _names;
		elementNameId = _tagName;
	}


	private int pseudoCount = 0;

	/**
	For pseudo-selector :hover cannot be detected
	efficiently (only by looking at the event stack) so these must
	use the iterative technique.
	Thus can be matched conditionally though
	(before:, first:  etc.).
	Mainly used to decide when a rule is eligible for evaluation
	in the iterative phaase
	*/
	byte pseudo = 0;

	private boolean firstChild = false;
	private boolean lastChild = false;

	private byte pseudoFlags = 0;

	/**
	 * Dynamic and generated-content pseudo-classes go into pseudo, structural ones into the two
	 * booleans, and the rest into pseudoFlags bits. Names are compared case-insensitively, and
	 * every call, known name or not, raises pseudoCount and so the weight.
	 */
	void addPseudoSelector(String selector)
	{
		String check = CharKit.toLowerCase(selector);
		if(check.equals("hover"))
			pseudo |= CSSLayout.PSEUDO_HOVER;
		else if(check.equals("active"))
			pseudo |= CSSLayout.PSEUDO_ACTIVE;
		else if(check.equals("focus"))
			pseudo |= CSSLayout.PSEUDO_FOCUS;
		else if(check.equals("before"))
			pseudo |= CSSLayout.PSEUDO_BEFORE;
		else if(check.equals("after"))
			pseudo |= CSSLayout.PSEUDO_AFTER;
		else if(check.equals("first-child"))
			firstChild = true;
		else if(check.equals("last-child"))
			lastChild = true;
		else if(check.equals("link"))
			pseudoFlags |= 0x1;
		else if(check.equals("visited"))
			pseudoFlags |= 0x2;
		else if(check.equals("first-letter"))
			pseudoFlags |= 0x4;
		else if(check.equals("first-line"))
			pseudoFlags |= 0x8;
		else
		{
			// unrecognized pseudo-selector
			pseudoFlags |= 0x40;
		}

		pseudoCount++;

	}

	String getUniversalClassKey()
	{
		return universalClassKey;
	}


	void addAttributeSelector(AttributeSelector attributeSelector)
	{
		// The key is only recorded for the universal selector, and a later attribute selector
		// replaces an earlier key.
		if(elementNameId == 0)
		{
			//universal selector: remember the class key of the attribute selector
			universalClassKey = attributeSelector.getClassKey();
		}
		attributeSelectors.addElement(attributeSelector);
	}

	void setIDSelector(String id)
	{
		idString = id;
	}

	int computeWeight()
	{
		int weighting = 0;

		if(elementNameId > 0) weighting ++;

		// Example: a named element with two attribute selectors, one pseudo-class and an id weighs
		// 1 + 10*(2+1) + 100 = 131, while a universal name adds nothing.
		weighting += 10*(attributeSelectors.size()+pseudoCount);

		if(idString != null) weighting += 100;

		return weighting;
	}

	boolean match(DElement element)
	{
		int tagName = element.tagId;
		if((this.elementNameId > 0) && (elementNameId != tagName)) return false;

		//FOR NOW: don't support wildcard matches
		if( elementNameId < 0) return false;

		if(firstChild)
		{
			// Walks the siblings that come before the element; any earlier element whose name id
			// is not 70 makes the match fail, while non-element nodes are skipped.
			DNode parentDNode = element.getParentDNode();
			if((parentDNode==null)) return false;
			DNode dnode = parentDNode.getFirstDChild();
			while((dnode != null) && (dnode != element))
			{
				if(dnode instanceof DElement)
				{
					if(dnode.getNameId() != 70)
					{	
						return false;
					}
				}
				dnode = dnode.next;
			}
			if(dnode != element)
			{
				//was never the first child
				return false;
			}
		}
		if(lastChild)
		{
			// Walks back from the parent's last child, so any element found after this one makes
			// the match fail.
			DNode parentNode = (DNode) element.getParentNode();
			if((parentNode==null)) return false;
			DNode dnode = (DNode)parentNode.getLastChild();
			while((dnode != null) && (dnode != element))
			{
				if(dnode instanceof DElement)
				{
					return false;
				}
				dnode = dnode.prev;
			}
			if(dnode != element)
			{
				//was never the last child
				return false;
			}
		}
		if(pseudoFlags != 0)
		{
			if((pseudoFlags & 0x40) != 0)
			{
				return false;
			}
			// When some flag is set but neither link nor visited is, as for first-letter or
			// first-line alone, the selector never matches.
			if((pseudoFlags & (0x1 | 0x2)) == 0)
			{
				return false;
			}
			// :link needs tagId 1, attribute 46 present, a DAnchorElement, and no visited mark.
			if((pseudoFlags & 0x1) != 0)
			{
				if(element.tagId != 1)
				{
					return false;
				}
				if(element.getAttribute(46) == null)
				{
					return false;
				}
				if(element instanceof DAnchorElement == false)
				{
					return false;
				}
				if(((DAnchorElement)element).getVisited())
				{
					return false;
				}
			}
			if((pseudoFlags & 0x2) != 0)	
			{
				if(element instanceof DAnchorElement == false)
				{
					return false;
				}
				if(!((DAnchorElement)element).getVisited())
				{
					return false;
				}
			}
		}
		if(idString != null)
		{
			String id = element.getId();
			if(id==null) return false;
			// Outside strict mode the comparison ignores case, and the lowercased idString is kept
			// in the field, so later calls and toString see it in lower case.
			if(!DDocument.STRICT)
			{
				idString = CharKit.toLowerCase(idString);
				id = CharKit.toLowerCase(id);
			}
			if(id.equals(idString)==false)
			{
				return false;
			}
		}
		int index=0;
		while(index<attributeSelectors.size())
		{
			if(((AttributeSelector)attributeSelectors.elementAt(index)).match(element) == false) return false;
			index++;
		}
		return true;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		String tagName = "*";
		if(elementNameId>0) tagName = names.getTagName(elementNameId);
		buf.append(tagName);
		int length = attributeSelectors.size();
		int i=0;
		while(i<length)
		{
			buf.append(attributeSelectors.elementAt(i).toString());
			i++;
		}
		if(idString != null)
		{
			buf.append("#");
			buf.append(idString);
		}
		if((pseudo & CSSLayout.PSEUDO_HOVER) != 0) buf.append(":hover");
		if((pseudo & CSSLayout.PSEUDO_ACTIVE) != 0) buf.append(":active");
		if((pseudo & CSSLayout.PSEUDO_FOCUS) != 0) buf.append(":focus");
		if((pseudo & CSSLayout.PSEUDO_BEFORE) != 0) buf.append(":before");
		if((pseudo & CSSLayout.PSEUDO_AFTER) != 0) buf.append(":after");
		if(firstChild) buf.append(":first-child");
		if(lastChild) buf.append(":last-child");
		if((pseudoFlags & 0x1) != 0) buf.append(":link");
		if((pseudoFlags & 0x2) != 0) buf.append(":visited");
		if(combinator >= 0) buf.append((char)combinator);
		return buf.toString();
	}
}
