/*
 * Models an HTML form input whose behaviour comes from an index into TYPES. updateType resolves
 * that index from the type attribute, and clicking, value defaults, form submission and reset all
 * consult it. A click sent through dispatchEvent goes to handleActivation, which changes checked
 * state first and then runs listeners with a default action that only sets a flag. Afterwards it
 * either rolls the state back or does the default work: a change event, a form submit or a form
 * reset. Radio buttons coordinate with same-named radios in the same form through applyChecked and
 * getSelectedRadio. Scripts reach properties and methods by name through propertyId, which gives
 * properties positive ids and methods negative ids.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLInputElement;

public class DInputElement
    extends FormTypeElement
    implements HTMLInputElement {
  /**
   * Every typeIndex test in the class (2 checkbox, 3 radio, 4 submit, 5 reset, 6 file, 7 hidden, 8
   * image) is a position in this array, so its order must not change.
   */
  private final String[] TYPES = {
      "text", "password", "checkbox", "radio", "submit",
      "reset", "file", "hidden", "image", "button"
  };

  /**
   * Returned by getMaxLength when its attribute is absent.
   */
  public final static int DEFAULT_MAX_LENGTH = 10000;
  public final static int DEFAULT_SIZE = 20;

  /**
   * Starts at the last entry, "button", until updateType runs; updateType itself falls back to 0,
   * "text", for a missing or unknown type.
   */
  private int typeIndex = TYPES.length - 1;
  /**
   * Pointer position of the last click whose default action ran; it is sent as the x and y fields
   * when an image input submits.
   */
  private int clickX;
  private int clickY;
  /**
   * Live checked state, which applyChecked changes only for the checkbox and radio types;
   * defaultChecked keeps the state taken from markup and is what reset() restores.
   */
  private boolean checked = false;
  private boolean defaultChecked = false;
  private String defaultValue;

  protected DInputElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  /**
   * Runs after the base class stores the parsed attributes. The presence of the checked attribute,
   * whatever its value, marks the input checked. That state and the current value then become the
   * defaults that reset() returns to, and only then is the type resolved.
   */
  void setAttributes(int[] indices, String[] values, int count) {
    super.setAttributes(indices, values, count);

    // 19: "checked" attribute
    String cv = getAttribute(19);
    if (cv != null) {
      setAttribute(19, cv.toUpperCase());
      checked = true;
    }
    defaultChecked = checked;
    this.setDefaultValue(getValue());
    this.updateType();
  }

  /**
   * Name-based entry point; it routes through the id-based override below so that type changes are
   * noticed.
   */
  public void setAttribute(String name, String value) {
    setAttribute(attrNameToId(name), value);
  }

  /**
   * Every id-based write passes through here, so setting the type attribute immediately
   * re-resolves typeIndex.
   */
  protected void setAttribute(int attrId, String value) {
    super.setAttribute(attrId, value);

    // 111: "type" attribute
    if(attrId == 111) {
      this.updateType();
    }
  }

  /**
   * Covers changes made through the attribute node itself rather than through setAttribute; the
   * type is re-resolved before the base class reacts.
   */
  @Override protected void onDAttrValueChange(DAttr changedAttr) {
    if(changedAttr.nameId == 111) {
      this.updateType();
    }
    super.onDAttrValueChange(changedAttr);
  }

  /**
   * Matching ignores case, and the canonical lowercase name is stored back. For example,
   * type="CheckBox" gives index 2 and the stored value "checkbox". A missing or unrecognised value
   * gives index 0, "text".
   */
  void updateType() {
    String typeStr = getAttribute(111);
    int newIndex = 0;
    if(typeStr != null) {
      for(int i = 0; i != this.TYPES.length; ++i) {
        if(typeStr.equalsIgnoreCase(this.TYPES[i])) {
          newIndex = i;
          break;
        }
      }
    }
    this.typeIndex = newIndex;
    setDAttr(111, this.TYPES[newIndex], false);
    // Drop attributes that only apply to image inputs
    if(newIndex != 8) {
      removeDAttr(119, true);
      removeDAttr(45, true);
    }
  }

  /**
   * Without an owning document the change event is silently dropped.
   */
  public void dispatchChange() {
    if(doc == null) {
      return;
    }
    DOMEvent changeEvent = doc.createDOMEvent(DOMEvent.CHANGE);
    changeEvent.target = this;
    doc.processEvent(changeEvent);
  }

  /**
   * Clicks bypass normal dispatch so checked state can be toggled before listeners run and rolled
   * back if the default action is cancelled; false is returned when it was cancelled.
   */
  public boolean dispatchEvent(org.w3c.dom.events.Event evt) {
    if (evt instanceof DOMUIEvent) {
      DOMUIEvent uiEvt = (DOMUIEvent) evt;
      // 1: click
      if (uiEvt.getTypeId() == DOMEvent.CLICK) {
        handleActivation(uiEvt);
        return !uiEvt.isDefaultCancelled();
      }
    }
    return super.dispatchEvent(evt);
  }

  /**
   * Disabled inputs ignore clicks entirely: no state change and no listener dispatch.
   */
  private void handleActivation(DOMUIEvent evt) {
    if (getDisabled()) {
      return;
    }
    // A one-element array lets the anonymous listener below set the flag; the flag becomes true
    // only if the event's default action is actually invoked.
    boolean runDefault[] = new boolean[1];
    boolean oldChecked = false;
    DInputElement radioButton = null;
    // Checkbox: toggle before listeners see the event, without a change event, and remember the
    // old state for rollback.
    if (this.typeIndex == 2) {
      oldChecked = this.getChecked();
      this.applyChecked(!oldChecked, false);
    } else if (this.typeIndex == 3) {
      radioButton = this.getSelectedRadio();
      if (radioButton != this) {
        this.applyChecked(true, false);
      }
    }
    // The default action only records that it ran. The real default work happens below after
    // dispatch, so a listener that cancels the default prevents it.
    if (evt.getAction() == null) {
      evt.setAction(new EventListener() {
        public void handleEvent(org.w3c.dom.events.Event evt2) {
          runDefault[0] = true;
        }
      });
      super.dispatchEvent(evt);
    }
    // The default did not run, so undo the change made before dispatch. For a radio, re-checking
    // the previous selection also unchecks this one through applyChecked.
    if (!runDefault[0]) {
      if (this.typeIndex == 2) {
        this.applyChecked(oldChecked, false);
      } else if (this.typeIndex == 3) {
        if (radioButton == null) {
          this.applyChecked(false, false);
        } else if (radioButton != this) {
          radioButton.applyChecked(true, false);
        }
      }
    } else {
      // The default ran, so keep the new state and store the click position for image submission.
      // Then fire change for a checkbox or radio, or submit or reset the owning form.
      clickX = evt.posX;
      clickY = evt.posY;
      if ( (this.typeIndex == 2) || (this.typeIndex == 3)) {
        this.dispatchChange();
      } else {
        DFormElement form = getDForm();
        if (form != null) {
          if ( (this.typeIndex == 4) || (this.typeIndex == 8)) {
            // Submit, image
            if ( (this.typeIndex != 4) || !evt.cancelBubble) {
              form.submitWithEvent(this);
            }
          } else if (this.typeIndex == 5) { // Reset
            form.reset();
          }
        }
      }
    }
  }

  /**
   * Scans the form's elements in order for the first checked radio with the same server name, so
   * the result may be this element itself. Returns null when this input has no form or no name, or
   * when no matching radio is checked.
   */
  DInputElement getSelectedRadio() {
    String name = this.getNameForServer();
    DFormElement form = this.getDForm();
    if ( (form == null) || (name == null)) {
      return null;
    }
    HTMLCollection col = form.getElements();
    int index = 0;
    for (Node node = col.item(index);
         node != null;
         node = col.item(index)) {
      if (node instanceof DInputElement) {
        DInputElement dieNode = (DInputElement) node;
        if (dieNode.typeIndex == 3) {
          String nodeName = dieNode.getNameForServer();
          if ( (nodeName != null) && nodeName.equals(name)) {
            if (dieNode.checked) {
              return dieNode;
            }
          }
        }
      }
      ++index;
    }
    return null;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String str) {
    defaultValue = str;
  }

  public boolean getDefaultChecked() {
    return this.defaultChecked;
  }

  public void setDefaultChecked(boolean val) {
    this.defaultChecked = val;
  }

  /**
   * Accept is not backed by an attribute: the getter always returns null and setAccept ignores its
   * argument.
   */
  public String getAccept() {
    return null;
  }

  public void setAccept(String val) {}

  public String getAccessKey() {
    return this.getAttribute(4);
  }

  public void setAccessKey(String val) {
    this.setAttribute(4, val);
  }

  public String getAlt() {
    return this.getAttribute(8);
  }

  public void setAlt(String val) {
    this.setAttribute(8, val);
  }

  public boolean getChecked() {
    return this.checked;
  }

  /**
   * API and script writes fire a change event; the internal toggles during a click call
   * applyChecked with false instead.
   */
  public void setChecked(boolean val) {
    this.applyChecked(val, true);
  }

  /**
   * Does nothing when the state is unchanged. Checking a radio unchecks every other radio in the
   * same form with the same server name. Those calls fire no change event, because change is sent
   * only for a checkbox or for a radio being checked. The checked attribute is then set to
   * "checked" or removed. Example: checking radio B while A in its group is checked leaves A
   * unchecked and fires one change event, on B.
   */
  private void applyChecked(boolean val, boolean fireChangeEvent) {
    if (val == this.checked) {
      return;
    }
    if (this.typeIndex == 2) { // Checkbox
      this.checked = val;
    } else if (this.typeIndex == 3) { // Radio button.
      if (val) { // Uncheck others.
        String name = this.getNameForServer();
        DFormElement form = this.getDForm();
        if ( (form != null) && (name != null)) {
          HTMLCollection col = form.getElements();
          int index = 0;
          // index++ in both clauses moves past each node, so the loop ends at the first null item.
          for (Node node = col.item(index++);
               node != null;
               node = col.item(index++)) {
            if ( (node instanceof DInputElement) && (node != this)) {
              DInputElement die = (DInputElement) node;
              String typeNow = die.getType();
              if (typeNow.equalsIgnoreCase("radio")) {
                String otherName = die.getNameForServer();
                if ( (otherName != null) && otherName.equals(name)) {
                  die.setChecked(false);
                }
              }
            }
          }
        }
      }
      this.checked = val;
    }
    this.setAttribute(19, val ? "checked" : null);
    if ( ( (this.typeIndex == 2) ||
           ( (this.typeIndex == 3) && val)) && fireChangeEvent) {
      this.dispatchChange();
    }
  }

  /**
   * A present attribute means disabled, except when its value contains "Undefined", which reads as
   * enabled.
   */
  public boolean getDisabled() {
    String val = getAttribute(38);
    return val != null && val.indexOf("Undefined") <= -1;
  }

  public void setDisabled(boolean val) {
    this.setAttribute(38, val ? "disabled" : null);
  }

  /**
   * Falls back to DEFAULT_MAX_LENGTH when the attribute is absent, and also passes that default to
   * CSSUtil.parseInt as its second argument.
   */
  public int getMaxLength() {
    int val = DEFAULT_MAX_LENGTH;
    String valStr = getAttribute(59);
    if (valStr != null) {
      val = CSSUtil.parseInt(valStr, val);
    }
    return val;
  }

  public void setMaxLength(int val) {
    this.setAttribute(59, Integer.toString(val));
  }

  /**
   * Same rule as getDisabled, applied to the readonly attribute.
   */
  public boolean getReadOnly() {
    String val = getAttribute(89);
    return val != null && val.indexOf("Undefined") <= -1;
  }

  public void setReadOnly(boolean val) {
    this.setAttribute(89, val ? "readonly" : null);
  }

  public String getSize() {
    return getAttribute(100);
  }

  public void setSize(String val) {
    this.setAttribute(100, val);
  }

  public String getSrc() {
    return getAttribute(102);
  }

  public void setSrc(String val) {
    this.setAttribute(102, val);
  }

  /**
   * Tab order is not supported: the getter always returns -1 and the setter ignores its value.
   */
  public int getTabIndex() {
    return -1;
  }

  public void setTabIndex(int val) {}

  /**
   * Reports the resolved type, not the raw attribute. setType below ignores its argument, so the
   * type changes only through the attribute.
   */
  public String getType() {
    return this.TYPES[this.typeIndex];
  }

  public void setType(String type) {}

  public String getUseMap() {
    return null;
  }

  public void setUseMap(String val) {}

  /**
   * Text, password and hidden inputs report "" when no value attribute exists. Other types return
   * null, which recordData turns into "on" for checkboxes and radios.
   */
  public String getValue() {
    String val = this.getAttribute(114);
    if (val == null) {
      if ( (this.typeIndex == 0) || (this.typeIndex == 1) ||
          (this.typeIndex == 7)) {
        val = "";
      }
    }
    return val;
  }

  public void setValue(String val) {
    this.setAttribute(114, val);
  }

  /**
   * Fires a select event; the startChar and endChar arguments are not carried on the event.
   */
  public void dispatchSelection(int startChar, int endChar) {
    if (this.typeIndex != 0) {
      Debug.bug();
    }
    DOMEvent selectEvent = doc.createDOMEvent(DOMEvent.SELECT);
    selectEvent.target = this;
    doc.processEvent(selectEvent);
  }

  /**
   * Focus, blur, select and click are handed to the document's view rather than handled on the
   * element.
   */
  public void blur() {
    doc.getDomView().processBlurCall(this);
  }

  public void focus() {
    doc.getDomView().processFocusCall(this);
  }

  public void select() {
    doc.getDomView().processSelectCall(this);
  }

  /**
   * A disabled input drops a script-initiated click before it reaches the view.
   */
  public void click() {
    if (getDisabled()) {
      return;
    }
    doc.getDomView().processClickCall(this);
  }

  public String getAlign() {
    return null;
  }

  public void setAlign(String val) {}

  /**
   * Appends this control's name/value pairs to the submission data according to its type; reset
   * and button types add nothing. Submit and image inputs contribute only when they are the
   * submitter. Example: an image named "pic" clicked at (12, 7) adds pic.x=12 and pic.y=7; with no
   * name it adds plain x and y.
   */
  void recordData(FormSubmitData fsd, Object submitter) {
    switch (this.typeIndex) {
      case 0: // Text
      case 1: { // Password
        if (!getDisabled()) {
          fsd.appendData(getNameForServer(), getValue());
        }
        break;
      }
      case 2: // Checkbox
      case 3: { // Radio button
        if (!getDisabled() && this.checked) {
          String val = getValue();
          if (val == null) {
            val = "on";
          }
          fsd.appendData(getNameForServer(), val);
        }
        break;
      }
      case 4: { // Submit
        if (!getDisabled() && (submitter == this)) {
          fsd.appendData(getNameForServer(), getValue());
        }
        break;
      }
      case 6: { // File
        if (!getDisabled()) {
          String fname = getValue();
          fname = this.fixValue(fname);
          fsd.appendFileData(getNameForServer(), fname);
        }
        break;
      }
      // Hidden values are appended without the disabled check that the other types apply.
      case 7: { // Hidden
        fsd.appendData(getNameForServer(), getValue());
        break;
      }
      case 8: { // Image
        if (!getDisabled() && (submitter == this)) {
          String name = getNameForServer();
          String prefix;
          if (name == null) {
            prefix = "";
          } else {
            prefix = name + ".";
          }
          fsd.appendData(prefix + "x", "" + clickX);
          fsd.appendData(prefix + "y", "" + clickY);
        }
        break;
      }
    }
  }

  /**
   * Checkbox and radio restore defaultChecked through setChecked, so a change event fires if the
   * state differs; other types restore defaultValue.
   */
  void reset() {
    if ( (this.typeIndex == 2) || (this.typeIndex == 3)) { // Checkbox or radio button
      this.setChecked(this.getDefaultChecked());
    } else {
      this.setValue(this.getDefaultValue());
    }
  }

  ///////////////////////////////////////////////////////////////
  // Script access
  ///////////////////////////////////////////////////////////////

  public Object getDynamicValue(String name, DynEnv env) {
    // A negative id is a method and comes back as a callable wrapper, a positive id is a property
    // read, and zero defers to the base class.
    int id = propertyId(name);
    if (id < 0) {
      return env.wrapMethod(this, name);
    } else if (id > 0) {
      return getPropertyValue(id, env);
    }
    return super.getDynamicValue(name, env);
  }

  /**
   * Method names cannot be assigned and return 2, as do property ids that have no setter case;
   * handled properties return 1.
   */
  public int setDynamicValue(String name, Object value, DynEnv env) {
    int id = propertyId(name);
    if (id < 0) {
      return 2;
    } else if (id > 0) {
      return setPropertyValue(id, value, env);
    }
    return super.setDynamicValue(name, value, env);
  }

  /**
   * Only negative ids are run here; property names and unknown names go to the base class.
   */
  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    int id = propertyId(name);
    if (id < 0) {
      return invokeMethod(id, args, env);
    }
    return super.execDynamicMethod(name, args, env);
  }

  private Object getPropertyValue(int id, DynEnv env) {
    switch (id) {
      case 1:
        return this.getAccept();
      case 2:
        return this.getAccessKey();
      case 3:
        return this.getAlign();
      case 4:
        return this.getAlt();
      case 5:
        return env.wrapBoolean(this.getChecked());
      case 6:
        return this.getDefaultValue();
      case 7:
        return env.wrapBoolean(this.getDefaultChecked());
      case 8:
        return env.wrapBoolean(this.getDisabled());
      case 9:
        return this.getDForm();
      case 10:
        return env.wrapInt(this.getMaxLength());
      case 11:
        return env.wrapBoolean(this.getReadOnly());
      case 12:
        return this.getSize();
      case 13:
        return this.getSrc();
      case 14:
        return env.wrapInt(this.getTabIndex());
      case 15:
        return this.getType();
      case 16:
        return this.getUseMap();
      case 17:
        return this.getValue();
      default:
        return null;
    }
  }

  /**
   * form (id 9) has no case here, so assigning it returns 2 and leaves it read-only.
   */
  private int setPropertyValue(int id, Object value, DynEnv env) {
    switch (id) {
      case 1:
        this.setAccept(env.toStr(value));
        break;
      case 2:
        this.setAccessKey(env.toStr(value));
        break;
      case 3:
        this.setAlign(env.toStr(value));
        break;
      case 4:
        this.setAlt(env.toStr(value));
        break;
      case 5:
        this.setChecked(env.toBoolean(value));
        break;
      case 6:
        this.setDefaultValue(env.toStr(value));
        break;
      case 7:
        this.setDefaultChecked(env.toBoolean(value));
        break;
      case 8:
        this.setDisabled(env.toBoolean(value));
        break;
      case 10:
        this.setMaxLength(env.toInt(value));
        break;
      case 11:
        this.setReadOnly(env.toBoolean(value));
        break;
      case 12:
        this.setSize(env.toStr(value));
        break;
      case 13:
        this.setSrc(env.toStr(value));
        break;
      case 14:
        this.setTabIndex(env.toInt(value));
        break;
      case 15:
        this.setType(env.toStr(value));
        break;
      case 16:
        this.setUseMap(env.toStr(value));
        break;
      case 17:
        this.setValue(env.toStr(value));
        break;
      default:
        return 2;
    }
    return 1;
  }

  /**
   * Every branch returns the environment's void value; submit does nothing when the input has no
   * form.
   */
  private Object invokeMethod(int id, Object[] args, DynEnv env) {
    switch (id) {
      case -1:
        this.blur();
        break;
      case -2:
        this.focus();
        break;
      case -3:
        this.select();
        break;
      case -4:
        this.click();
        break;
      case -5:
        DFormElement form = this.getDForm();
        if (form != null) {
          form.submit();
        }
        break;
    }
    return env.wrapVoid();
  }

  /**
   * Property ids are positive and method ids negative; propertyId and the script dispatchers above
   * rely on that sign split.
   */
  final static private int PROP_ACCEPT = 1;
  final static private int PROP_ACCESSKEY = 2;
  final static private int PROP_ALIGN = 3;
  final static private int PROP_ALT = 4;
  final static private int PROP_CHECKED = 5;
  final static private int PROP_DEFAULTVALUE = 6;
  final static private int PROP_DEFAULTCHECKED = 7;
  final static private int PROP_DISABLED = 8;
  final static private int PROP_FORM = 9;
  final static private int PROP_MAXLENGTH = 10;
  final static private int PROP_READONLY = 11;
  final static private int PROP_SIZE = 12;
  final static private int PROP_SRC = 13;
  final static private int PROP_TABINDEX = 14;
  final static private int PROP_TYPE = 15;
  final static private int PROP_USEMAP = 16;
  final static private int PROP_VALUE = 17;

  final static private int METHOD_BLUR = -1;
  final static private int METHOD_FOCUS = -2;
  final static private int METHOD_SELECT = -3;
  final static private int METHOD_CLICK = -4;
  final static private int METHOD_SUBMIT = -5;

  /**
   * Picks one candidate by length and then by one character, and accepts it only on an exact,
   * case-sensitive match. For "value": length 5 and first character 'v' give candidate "value", so
   * the id is 17. "Value" finds no candidate at 'V', and "vaLue" fails the equals check; both
   * return 0.
   */
  private static int propertyId(String name) {
    int id = 0;
    String prop = null;
    switch (name.length()) {
      case 3:
        switch (name.charAt(0)) {
          case 'a':
            prop = "alt";
            id = PROP_ALT;
            break;
          case 's':
            prop = "src";
            id = PROP_SRC;
            break;
        }
        break;
      case 4:
        switch (name.charAt(0)) {
          case 'b':
            prop = "blur";
            id = METHOD_BLUR;
            break;
          case 'f':
            prop = "form";
            id = PROP_FORM;
            break;
          case 's':
            prop = "size";
            id = PROP_SIZE;
            break;
          case 't':
            prop = "type";
            id = PROP_TYPE;
            break;
        }
        break;
      case 5:
        switch (name.charAt(0)) {
          case 'a':
            prop = "align";
            id = PROP_ALIGN;
            break;
          case 'c':
            prop = "click";
            id = METHOD_CLICK;
            break;
          case 'f':
            prop = "focus";
            id = METHOD_FOCUS;
            break;
          case 'v':
            prop = "value";
            id = PROP_VALUE;
            break;
        }
        break;
      case 6:
        // The first letters repeat ("select", "submit"), so the second character tells the
        // six-letter names apart.
        switch (name.charAt(1)) {
          case 'c':
            prop = "accept";
            id = PROP_ACCEPT;
            break;
          case 'e':
            prop = "select";
            id = METHOD_SELECT;
            break;
          case 's':
            prop = "useMap";
            id = PROP_USEMAP;
            break;
          case 'u':
            prop = "submit";
            id = METHOD_SUBMIT;
            break;
        }
        break;
      case 7:
        prop = "checked";
        id = PROP_CHECKED;
        break;
      case 8:
        switch (name.charAt(0)) {
          case 'd':
            prop = "disabled";
            id = PROP_DISABLED;
            break;
          case 'r':
            prop = "readOnly";
            id = PROP_READONLY;
            break;
          case 't':
            prop = "tabIndex";
            id = PROP_TABINDEX;
            break;
        }
        break;
      case 9:
        switch (name.charAt(0)) {
          case 'a':
            prop = "accessKey";
            id = PROP_ACCESSKEY;
            break;
          case 'm':
            prop = "maxLength";
            id = PROP_MAXLENGTH;
            break;
        }
        break;
      case 12:
        prop = "defaultValue";
        id = PROP_DEFAULTVALUE;
        break;
      case 14:
        prop = "defaultChecked";
        id = PROP_DEFAULTCHECKED;
        break;
    }
    // prop == name is a reference shortcut tried before the full equals comparison.
    if (prop != null && (prop == name || prop.equals(name))) {
      return id;
    } else {
      return 0;
    }
  }
}
