/*
 * Models a select form control whose options are its option children, including options nested one
 * level inside group elements. It also serves as its own options collection. firstDOption and
 * nextDOption walk the options in document order, and every index, length, lookup and selection
 * method is built on that walk. Selection changes either fire a DOM change event or refresh the
 * painter that the object pool holds for this node. Script access goes through dynamicId, which
 * maps a name to a positive property id or a negative method id, and then to getProperty,
 * setProperty or invokeMethod; id 0 falls through to the superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLSelectElement;

public class DSelectElement extends FormTypeElement implements HTMLSelectElement, HTMLCollection {

    protected DSelectElement(DDocument doc, int nameId) {
        super(doc, nameId);
    }

    
    /**
     * Returns whatever painter the document's object pool holds for this node, cast to
     * SelectPainter; it may be null, so callers check before using it.
     */
    SelectPainter getSelectPainter() {
        return (SelectPainter)doc.pilot.objectPool.getNodePainter(this);
    }

    
    void sendDomChangeEvent() {
        doc.processEvent(DOMEvent.CHANGE, this);
    }
    
    
    void updateGuiSelection() {
        SelectPainter p = getSelectPainter();
        if (p != null) {
            p.onOptionSelectionChange();
        }
    }
    

    /**
     * With fireEvent true, sends a DOM change event and doesn't touch the painter; otherwise
     * refreshes the painter and sends no event.
     */
    void notifySelectionObservers(boolean fireEvent) {
        if (fireEvent) {
            sendDomChangeEvent();
        } else {
            updateGuiSelection();
        }
    }


   /**
     * If multiple, a missing size or a size of 1 is raised to 4.
     */
    void setAttributes(int[] idList, String[] valueList,
                                      int length)
    {
        super.setAttributes(idList, valueList, length);

        if (getMultiple()) {
            String selattr = getAttribute(100);

            // The check runs after super.setAttributes, so the multiple flag read here comes from
            // the attributes just applied.
            if (selattr == null || selattr.equals("1")) {
                setAttribute(100, "4");
            }
        }
    }


    /**
     * Tests the same attribute as getMultiple, so the type always agrees with that flag.
     */
    public String getType() {
        if (getAttribute(62) == null) {
            return "select-one";
        } else {
            return "select-multiple";
        }
    }

    
    /**
     * In multiple mode the loop stops at the first selected option and returns it. In single mode
     * the last selected option wins; with options A and B both selected, B is returned. If nothing
     * is selected, the first option is marked selected as a side effect and returned. The result
     * is null only when there are no options.
     */
    public DOptionElement getSelectedDOption() {
        DOptionElement op = firstDOption();
        
        DOptionElement selOp = null;

        for(; op != null; op = nextDOption(op)) {
            if (op.getSelected()) {
                if (getMultiple()) {
                    selOp = op;
                    break;
                }

                selOp = op;
            }
        }

        if (!getMultiple()) {
            op = selOp; 
        }

        if (op == null) {
            op = firstDOption();

            if (op != null) {
                op.do_setSelected(true);
            }
        }

        return op;
    }
    

    
    /**
     * Mirrors getSelectedDOption but returns a position. In multiple mode the break comes before
     * idx++, so idx is the first selected index. In single mode it is the last selected index, so
     * with options 0 and 2 selected, 2 is returned. When nothing is selected, the first option
     * gets selected and 0 is returned. With no options at all, single mode returns 0, while
     * multiple mode returns the count the loop reached, which is also 0.
     */
    public int getSelectedIndex() {
        DOptionElement op = firstDOption();
        DOptionElement selOp = null;
        int selIdx = 0;
        int idx = 0;

        for(; op != null; op = nextDOption(op), idx++) {
            if (op.getSelected()) {
                if (getMultiple()) {
                    selOp = op;
                    break;
                }

                selOp = op;
                selIdx = idx;
            }
        }

        if (getMultiple()) {
            op = selOp;
        } else {
            idx = selIdx;
            op = selOp;
        }

        if (op == null) {
            op = firstDOption();

            if (op != null) {
                op.do_setSelected(true);
                idx = 0;
            }
        }

        return idx;
    }
    

    public final void setSelectedIndex(int idx) {
        setSelectedIndex(idx, false);
    }


    public final void setSelectedIndexByUser(int idx) {
        setSelectedIndex(idx, true);
    }


    /**
     * An index out of range, including a negative one, makes getDOption return null, so nothing
     * changes and nothing is notified.
     */
    void setSelectedIndex(int idx, boolean fireChange) {

        DOptionElement op = getDOption(idx);

        if (op != null) {
            boolean changed = false;

            // A user click in multiple mode flips just that option. Every other path makes the
            // chosen option the only selected one.
            if (getMultiple() && fireChange) {
                op.do_setSelected(! op.getSelected());
                changed = true;

            } else {
                firstDOption();
                DOptionElement child = firstDOption();

                for(; child != null; child = nextDOption(child)) {
                    if (child == op) {
                        // Each option is written only when its selection_state isn't already the
                        // value tested here. changed records whether any write happened, so
                        // re-selecting an option that is already the only selection notifies
                        // nobody.
                        if (child.selection_state != 1) {
                            changed = true;
                            child.do_setSelected(true);
                        }
                    } else {
                        if (child.selection_state != 2) {
                            changed = true;
                            child.do_setSelected(false);
                        }
                    }
                }
            }

            if (changed) {
                notifySelectionObservers(fireChange);
            }
        }
    }

    

    /**
     * Takes the same notify path as setSelectedIndex with fireChange false, so the painter
     * refreshes and no DOM event is sent.
     */
    void setOptionSelection(DOptionElement op, boolean state) {
        boolean notify = false;

        // Multiple mode always notifies, even when the option already had the requested state.
        if (getMultiple()) {
            op.do_setSelected(state);
            notify = true;

        } else {
            // In single mode, a request to deselect is ignored, and so is a request that
            // re-selects the option already selected. Note that getSelectedDOption may itself
            // select the first option before this comparison.
            if (state) {
                DOptionElement selOp = getSelectedDOption();

                if (selOp != op) {
                    if (selOp != null) {
                        selOp.do_setSelected(false);
                    }

                    op.do_setSelected(true);
                    notify = true;
                }
            }
        }

        if (notify) {
            notifySelectionObservers(false);
        }
    }



    public String getValue() {
        DOptionElement selOp = getSelectedDOption();
        String v = null;

        if (selOp != null) {
            v = selOp.getValueOrText();
        }

        return v;
    }

    
    /**
     * Selects the first option whose value or text equals valueString, without a DOM event. A null
     * string or no match leaves the selection unchanged.
     */
    public void setValue(String valueString) {

        DOptionElement op = firstDOption();

        for(; op != null; op = nextDOption(op)) {
            if (valueString != null && valueString.equals(op.getValueOrText())) {
                setSelectedIndex(getOptionIndex(op), false);
                break;
            }
        }

    }
    

    
    public int getLength() {
        int l = 0;

        DOptionElement op = firstDOption();

        for(; op != null; op = nextDOption(op)) {
            l++;
        }

        return l;
    }
    

    
    /**
     * Zero or a negative length removes every option. Otherwise the loop counts l down once per
     * option. Example: with 3 options and l = 5, the count runs 4, 3, 2, then the options run out,
     * so 2 empty options are appended. With l = 2, the loop stops on the second option and every
     * option after it is removed.
     */
    public void setLength(int l) {
        if (l <= 0) {
            for(;;) {
                DOptionElement op = firstDOption();
                if (op == null) {
                    break;
                }
                removeDChild(op);
            }

        } else {
            DOptionElement op = firstDOption();

            for(; op != null; op = nextDOption(op)) {
                if (--l == 0) {
                    break;
                }
            }

            if (op == null) {
                if (l != 0) {
                    appendEmptyOptions(l);
                }
            } else {
                for(;;) {
                    DOptionElement nextChild = nextDOption(op);
                    if (nextChild == null) {
                        break;
                    }
                    removeDChild(nextChild);
                }
            }
        }
    }


    public final Node item(int index) {
        return getDOption(index);
    }


    /**
     * A negative index never reaches 0, so the walk runs off the end and returns null, the same
     * result as an index past the last option.
     */
    public DOptionElement getDOption(int index) {
        DOptionElement op = firstDOption();

        while (op != null) {
            if (index == 0) {
                break;
            }
            op = nextDOption(op);
            index--;
        }

        return op;
    }


    private void appendEmptyOption() {
        DOptionElement op = (DOptionElement)doc.createElement(63);
        op.setText("");
        appendDChild(op);
    }


    private void appendEmptyOptions(int n) {
        while (n-- > 0) {
            appendEmptyOption();
        }
    }


    public DOptionElement firstDOption() {
        return firstOptionIn(getFirstDChild());
    }


    /**
     * Only the immediate parent is checked for the group id. Options are therefore found at the
     * top level or one group deep, and the walk continues with the group's following siblings.
     */
    public DOptionElement nextDOption(DOptionElement op) {
        DOptionElement next = firstOptionIn(op.next);

        if (next == null) {
            // At the end of a group, continue after the group
            DNode p = op.getParentDNode();
            if (p.getNameId() == 62) {
                next = firstOptionIn(p.next);
            }
        }

        return next;
    }


    // Finds the first option from op on, descending into each group met
    private static DOptionElement firstOptionIn(DNode op) {
        for(; op != null; op = op.next) {

            if (op instanceof DOptionElement) {
                return (DOptionElement)op;
            }

            if (op.getNameId() == 62) {
                DOptionElement first = firstOptionIn(op.first);
                if (first != null) {
                    return first;
                }
            }
        }

        return null;
    }

    
    
    
    /**
     * Compares by identity and returns -1 when o isn't one of the walked options.
     */
    public int getOptionIndex(Object o) {
        int index = 0;
        DOptionElement p = firstDOption();

        for(; p != null; ++index, p = nextDOption(p))
        {
            if (p == o) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Each option is matched on its first attribute, falling back to the second when the first is
     * absent. The first exact match is returned, or null if none matches.
     */
    public Node namedItem(String name) {
        DOptionElement op = firstDOption();

        while (op != null) {
            String cname = op.getAttribute(50);

            if (cname == null) {
                cname = op.getAttribute(63);
            }

            if (cname != null) {
                if (cname.equals(name)) {
                    break;
                }
            }

            op = nextDOption(op);
        }

        return op;
    }

    
    /**
     * A null option removes the entry at index. Otherwise an existing entry is replaced. If the
     * index is past the end, empty options fill the gap: with length 2 and index 5, three empties
     * are appended at indexes 2 to 4, and op then lands at index 5.
     */
    protected void setItem(int index, DOptionElement op) {
        if (op == null) {
            remove(index);
        } else {
            DOptionElement oldop = getDOption(index);

            if (oldop != null) {
                replaceDChild(op, oldop);
            } else {
                appendEmptyOptions(index - getLength());
                appendDChild(op);
            }
        }
    }


    /**
     * Names the superclass doesn't know resolve to an option through namedItem, so script can
     * reach an option by name.
     */
    public Object getSlot(String attrName, DynEnv env) {
        Object o = super.getSlot(attrName, env);

        if (o == DynamicObject.NOT_FOUND) {
            o = namedItem(attrName);

            if (o == null) {
                o = DynamicObject.NOT_FOUND;
            }
        }

        return o;
    }
    

    
    /**
     * Numeric slots the superclass doesn't resolve index into the options.
     */
    public  Object getSlot(int slotNameId, DynEnv env) {
        Object o = super.getSlot(slotNameId, env);

        if (o == DynamicObject.NOT_FOUND) {
            o = getDOption(slotNameId);

            if (o == null) {
                o = DynamicObject.NOT_FOUND;
            }
        }

        return o;
    }


    
    /**
     * Assigning an option or null to a numeric slot replaces or removes that option through
     * setItem. Any other value goes to the superclass.
     */
    public  void setSlot(int slotNameId, Object value, DynEnv env) {
        value = env.toNative(value);

        if (value instanceof DOptionElement || value == null) {
            setItem(slotNameId, (DOptionElement)value);
        } else {
            super.setSlot(slotNameId, value, env);
        }
    }


    public HTMLCollection getOptions() {
        return this;
    }

    
    public boolean getDisabled() {
        return getAttribute(38) != null;
    }

    public void setDisabled(boolean f) {
        setAttribute(38, (f ? "disabled" : null));
    }

    
    public boolean getMultiple() {
        return getAttribute(62) != null;
    }

    public void setMultiple(boolean f) {
        setAttribute(62, (f ? "multiple" : null));
    }

    
    public int getSize() {
        return 0;
    }

    public void setSize(int s) {
    }

    
    public int getTabIndex() {
        return -1;
    }

    public void setTabIndex(int tx) {
    }
    

    public void add(HTMLElement element, HTMLElement before) {
        insertDChildBefore((DOptionElement)element, (DOptionElement)before);

    }

    /**
     * A negative index, or one with no option at that position, appends op at the end.
     */
    private void add(DOptionElement op, int index) {

        if (index >= 0) {
            DOptionElement bop = getDOption(index);

            if (bop != null) {
                insertDChildBefore(op, bop);
                return;
            }
        }

        appendDChild(op);
    }


    public void remove(int index) {
        DOptionElement op = getDOption(index);
        if (op != null) {
            removeDChild(op);
        }
    }


    public void blur() {
        doc.getDomView().processBlurCall(this);
    }


    public void focus() {
        doc.getDomView().processFocusCall(this);
    }


    /**
     * A disabled control submits nothing. Single mode submits the last selected option through
     * lastSelectedDOption, which, unlike getSelectedDOption, never selects the first option when
     * none is selected. In that case nothing is submitted.
     */
    void recordData(FormSubmitData list, Object submitter) {

        if (getDisabled()) {
            return;
        }

        DOptionElement selOp = firstDOption();

        if (getMultiple()) {
            for(; selOp != null; selOp = nextDOption(selOp)) {
                if (selOp.getSelected()) {
                    String v = selOp.getValueOrText();
                    list.appendData(getNameForServer(), fixValue(v));
                }
            }

        } else {
            selOp = lastSelectedDOption();

            if (selOp != null) {
                String v = selOp.getValueOrText();
                list.appendData(getNameForServer(), fixValue(v));
            }
        }
    }


    private DOptionElement lastSelectedDOption() {
        DOptionElement op = firstDOption();
        DOptionElement selOp = null;

        while (op != null) {
            if (op.getSelected()) {
                selOp = op;
            }

            op = nextDOption(op);
        }

        return selOp;            
    }


    /**
     * Restores every option's default selection and refreshes the painter without firing a DOM
     * change event.
     */
    void reset() {
        DOptionElement op = firstDOption();

        while (op != null) {
            op.setSelectionAsDefault();
            op = nextDOption(op);
        }

        updateGuiSelection();
    }


    /**
     * A negative id names a method, so reading it gives a wrapped method; a positive id is a
     * property; 0 passes to the superclass.
     */
    public Object getDynamicValue(String id, DynEnv env) {
        int vid = dynamicId(id);

        if (vid < 0) {
            return env.wrapMethod(this, id);
        }

        if (vid > 0) {
            return getProperty(vid, env);
        }

        return super.getDynamicValue(id, env);
    }

    public int setDynamicValue(String id, Object value, DynEnv env) {
        int vid = dynamicId(id);

        // Method names can't be assigned. This returns 2, the same code setProperty gives for ids
        // it can't write.
        if (vid < 0) {
            return 2;
        }
 
        if (vid > 0) {
            return setProperty(vid, value, env);
        }

        return super.setDynamicValue(id, value, env);
    }

    public Object execDynamicMethod(String id, Object[] args, DynEnv env) {
        int vid = dynamicId(id);

        if (vid < 0) {
            return invokeMethod(vid, args, env);
        }
 
        return super.execDynamicMethod(id, args, env);
    }
    


    
    
    private Object getProperty(int vid, DynEnv env) {
        Object value = null;

        switch (vid) {

            case 1:
                value = env.wrapBoolean(getDisabled());
                break;
                
            case 2:
                value = getDForm();
                break;

            case 3:
                value = env.wrapInt(getLength());
                break;

            case 4:
                value = env.wrapBoolean(getMultiple());
                break;
                
            case 5:
                value = getOptions();
                break;

            case 6:
                value = env.wrapInt(getSelectedIndex());
                break;

            case 7:
                value = env.wrapInt(getSize());
                break;

            case 8:
                value = env.wrapInt(getTabIndex());
                break;

            case 9:
                value = getType();
                break;

            case 10:
                value = getValue();
                break;
        }

        return value;
    }


    /**
     * Returns 1 after a write. The read-only ids for form, options and type fall to the default
     * and return 2.
     */
    private int setProperty(int vid, Object value, DynEnv env) {
 
        switch (vid) {

            case 1:
                setDisabled(env.toBoolean(value));                
                break;
                
            case 3:
                setLength(env.toInt(value));
                break;

            case 4:
                setMultiple(env.toBoolean(value));
                break;

            case 6:
                setSelectedIndex(env.toInt(value));
                break;

            case 7:
                setSize(env.toInt(value));
                break;

            case 8:
                setTabIndex(env.toInt(value));
                break;
                
            case 10:
                setValue(env.toStr(value));
                break;

            default:
                return 2;
        }

        return 1;
    }


    private Object invokeMethod(int mid, Object[] args, DynEnv env) {
        int opos;

        switch (mid) {

            // The optional second argument is used as an index if it converts to a non-negative
            // integer. Otherwise it is taken as the option to insert before. With a single
            // argument, opos stays -1, so the new option is appended.
            case -1:
                DOptionElement newop = (DOptionElement)env.toNative(args, 0);
                opos = -1;
                if (args.length > 1) {
                    Object second = args[1];
                    long l = env.toPossibleInt(second);
                    if (l >= 0) {
                        opos = (int)l;
                    } else {
                        add(newop, (DOptionElement)env.toNative(args, 1));
                        break;
                    }
                }
                add(newop, opos);
                break;

            case -2:
                blur();
                break;

            case -3:
                focus();
                break;
                
            // An argument that tests as an index is looked up by position; anything else is looked
            // up by name.
            case -4:
                Object p = args[0];
                int ipos = env.nativeIndexTest(p);
                
                if (ipos >= 0) {
                    return item(ipos);
                } else {
                    return namedItem(env.toStr(p));
                }

            case -5:
                return namedItem(env.toStr(args, 0));

            case -6:
                remove(env.toInt(args, 0));
                break;
        }

        return env.wrapVoid();
    }
    
    
    /**
     * The name's length, and for some lengths its first character, picks one candidate name; the
     * full string is then compared, with == as a shortcut for an identical instance. Example:
     * "size" has length 4 and starts with 's', so it matches the candidate and gives 7. "sizx"
     * picks the same candidate but fails equals and gives 0.
     */
    private static int dynamicId(String id) {
        String ds = null;
        int vid = 0;

        switch (id.length()) {

            case 3:
                ds = "add"; 
                vid = -1;
                break;

            case 4:
                switch (id.charAt(0)) {
                    case 'f':
                        ds = "form";        vid = 2;
                        break;
                    
                    case 's':
                        ds = "size";        vid = 7;
                        break;
                    
                    case 't':
                        ds = "type";        vid = 9;
                        break;
                    
                    case 'b':
                        ds = "blur";        vid = -2;
                        break;
                    
                    case 'i':
                        ds = "item";        vid = -4;
                        break;
                }
                break;

            case 5:
                switch (id.charAt(0)) {
                    case 'v':
                        ds = "value";       vid = 10;
                        break;
                    
                    case 'f':
                        ds = "focus";       vid = -3;
                        break;
                }
                break;

            case 6:
                switch (id.charAt(0)) {
                    case 'l':
                        ds = "length";      vid = 3;
                        break;
                    
                    case 'r':
                        ds = "remove";      vid = -6;
                        break;
                }
                break;

            case 7:
                ds = "options"; 
                vid = 5;
                break;

            case 8:
                switch (id.charAt(0)) {
                    case 'd':
                        ds = "disabled";    vid = 1;
                        break;
                    
                    case 't':
                        ds = "tabIndex";    vid = 8;
                        break;
                    
                    case 'm':
                        ds = "multiple";    vid = 4;
                        break;
                }
                break;

            case 9:
                ds = "namedItem";
                vid = -5;
                break;

            case 13:
                ds = "selectedIndex"; 
                vid = 6;
                break;
        }

        if (ds != null && (ds == id || ds.equals(id))) {
            return vid;
        }

        return 0;
    }



    
    /**
     * Only onOptionSelectionChange is called within this class; the other two callbacks are
     * declared for structural and attribute changes.
     */
    public interface SelectPainter extends ObjectPainter {
        public abstract void onOptionSelectionChange();
        public abstract void onOptionAttrChange(DOptionElement op, DAttr attr);
        public abstract void onOptionStructChange();
    }


}
