/*
 * Represents an HTML option in a select, tracking its selection with a three-state field that
 * either overrides the default-selected attribute or falls back to it. setSelected routes changes
 * to the parent DSelectElement, and attribute changes are passed to that select's painter when it
 * has one. Script access goes through getDynamicValue and setDynamicValue, which map a name to an
 * id with propertyId and switch on it.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.util.alg.Bidi;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

public class DOptionElement extends DElement implements HTMLOptionElement
	
	{
	static final int SELECTION_AS_DEFAULT = 0;
	static final int SELECTION_ON = 1;
	static final int SELECTION_OFF = 2;
	
	/**
	 * SELECTION_AS_DEFAULT means getSelected reads the default-selected attribute, while ON and
	 * OFF override it.
	 */
	int selection_state = SELECTION_AS_DEFAULT;
	
	
	protected DOptionElement(DDocument doc, int element_id) { super(doc,element_id); }
	
  /**
   * Notifies the painter before the superclass handles the change; options outside a select skip
   * the notification.
   */
  protected void onDAttrValueChange(DAttr attr)
    {
    if (this.parent instanceof DSelectElement)
      {
      DSelectElement dsp = (DSelectElement)this.parent;
      DSelectElement.SelectPainter painter = dsp.getSelectPainter();
      if (painter!=null) painter.onOptionAttrChange(this,attr);
      }
    super.onDAttrValueChange(attr); 
    }	
	
	// HTMLOptionElement
	
	public final HTMLFormElement getForm() { return getDForm(); }
	protected DFormElement getDForm() { return DFormElement.parentForm(this); }

  void setAttributes(final int[] attrNames, final String[] attrValues, final int num)
    {
    super.setAttributes(attrNames,attrValues,num);
    // Reapplied attributes drop any earlier explicit selection, so getSelected follows the
    // default-selected attribute again.
    selection_state = SELECTION_AS_DEFAULT;   // reset to default selection
		}
	
	/**
	 * Only presence counts, so any value of attribute 98, empty included, means true.
	 * setDefaultSelected(false) passes null for it.
	 */
	public boolean getDefaultSelected() { return getAttribute(98) != null; }
	public void setDefaultSelected(boolean val) { setAttribute(98, val ? "selected" : null); }
	
	public String getText()
		{
		// Only the first child is read. If it is missing or not a text node, the result is null,
		// even when later children are text.
		Node child = getFirstChild();
		if (child instanceof DTextNode)
			{
			DTextNode htn = (DTextNode) child;
			// A non-zero document charset id runs the node's characters through Bidi before
			// returning them; otherwise the node's data is returned as is.
			if (htn.doc.charsetId!=0) return Bidi.createBidi(htn.doc.charsetId,htn.text, 0, htn.text.length).getString();
			else return htn.getData();
			}
		else return null;
		}
	
	public final String getTextOrEmptyString()
		{
		String str = getText();
		return (str!=null) ? str : "";
		}
	
	private String getTrimmedText()
		{
		String str = getText();
		return (str!=null) ? str.trim() : "";
		}
	
	void setText(String text)
		{
		// Overwrites the first text child in place; otherwise a new text node goes in front of the
		// current first child.
		DNode child = getFirstDChild();					
		if (child instanceof DTextNode) ((DTextNode) child).setData(text);
		else insertDChildBefore(doc.createDTextNode(text),child);
		}

	public int getIndex() { return -1; }
	public void setIndex(int index) { }
	
	public boolean getDisabled() { return false; }
	public void setDisabled(boolean disabled) { }
	
	public String getLabel() { return getAttribute(52); }
	public void setLabel(String label) { setAttribute(52, label); }
	
	/**
	 * Falls back from the value attribute to the text and trims whichever is used. For example,
	 * with no value and text " Red " the result is "Red". Returns null only when both are null.
	 */
	String getValueOrText()
		{
		String str = getValue();
		if (str==null) str = getText();
		if (str!=null) str = str.trim();
		return str;
		}
	
	public boolean getSelected()
		{
		boolean res;
		if (selection_state==SELECTION_ON) res = true;
		else if (selection_state==SELECTION_OFF) res = false;
		else res = getDefaultSelected();
		
		return res;
		}
	
	public String getValue() { return getAttribute(114); }
	private String getValueOrEmptyString() { String str=getValue(); return (str!=null) ? str : ""; }
	public void setValue(String val) { setAttribute(114, val); }
	
	public void setSelected(boolean select)
		{
		// Nothing happens when the state already matches or the parent is not a DSelectElement.
		// This method never writes selection_state itself; do_setSelected does.
		if (getSelected()!=select)
			{
			DNode par = parent;
			if (par instanceof DSelectElement) ((DSelectElement)par).setOptionSelection(this,select);
			}
		}
	
	/**
	 * Writes the override directly, without informing the parent select.
	 */
	void do_setSelected(boolean select) { selection_state = select ? SELECTION_ON : SELECTION_OFF; }
	
	final void setSelectionAsDefault() { selection_state = SELECTION_AS_DEFAULT; }
	
	
public Object getDynamicValue(String attrName, DynEnv dyn)
		{
		final int prop = propertyId(attrName);
		if (prop < 0) return dyn.wrapMethod(this, attrName);
		else if (prop > 0) return getPropertyValue(prop,dyn);
		else return super.getDynamicValue(attrName,dyn);
		}
	
	public int setDynamicValue(String attrName, Object value, DynEnv dyn)
		{
		final int prop = propertyId(attrName);
		if (prop < 0) return 2;
		else if (prop > 0) return setPropertyValue(prop,value,dyn);
		else return super.setDynamicValue(attrName,value,dyn);
		}
	
	private Object getPropertyValue(int prop, DynEnv dyn)
		{
		switch (prop)
			{
			case 1: return dyn.wrapBoolean(getDefaultSelected());
			case 2: return dyn.wrapBoolean(getDisabled());
			case 3: return getDForm();
			case 4: return dyn.wrapInt(getIndex());
			case 5: return getLabel();
			case 6: return dyn.wrapBoolean(getSelected());
			// text comes back trimmed, and value comes back as an empty string when absent, so
			// neither is null.
			case 7: return getTrimmedText();
			case 8: return getValueOrEmptyString();
		  default: return null;
			}
		}
	
	private int setPropertyValue(int prop, Object value, DynEnv dyn)
		{
		// Writable ids return 1. form (3) has no case here, so assigning it falls to the default
		// and returns 2.
		switch (prop)
			{
			case 1: setDefaultSelected(dyn.toBoolean(value)); return 1;
			case 2: setDisabled(dyn.toBoolean(value)); return 1;
			case 4: setIndex(dyn.toInt(value)); return 1;
			case 5: setLabel(dyn.toStr(value)); return 1;
			case 6: setSelected(dyn.toBoolean(value)); return 1;
			case 7: setText(dyn.toStr(value)); return 1;
			case 8: setValue(dyn.toStr(value)); return 1;
			default: return 2;
		  }
		}


	private static int propertyId(String attrName)
		{
		int prop = 0;
		String propName = null;
		// Picks one candidate by length and first character, then confirms it by identity or
		// equals. 04 and 05 are octal literals equal to 4 and 5. For example, vale has length 4
		// and starts with v, which has no branch there, so the result is 0.
		switch (attrName.length())
			{
			case 04:
				{
				final char c0 = attrName.charAt(0);
				if (c0 == 'f') { propName = "form"; prop = 3; }
				else if (c0 == 't') { propName = "text"; prop = 7; }
				} break;
			case 05:
				{
				final char c0 = attrName.charAt(0);
				if (c0 == 'i') { propName = "index"; prop = 4; }
				else if (c0 == 'l') { propName = "label"; prop = 5; }
				else if (c0 == 'v') { propName = "value"; prop = 8; }
				} break;
			case 8:
				{
				final char c0 = attrName.charAt(0);
				if (c0 == 'd') { propName = "disabled"; prop = 2; }
				else if (c0 == 's') { propName = "selected"; prop = 6; }
				} break;
			case 15:
				{
				propName = "defaultSelected"; prop = 1;
				} break;
			}
		if (propName != null && (propName == attrName || propName.equals(attrName))) return prop;
		else return 0;
		}

	
	}
