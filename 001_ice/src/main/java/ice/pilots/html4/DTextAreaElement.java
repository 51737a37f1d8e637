/*
 * Implements the DOM HTML textarea element on top of FormTypeElement, keeping the current value in
 * an attribute and the default value in a field. Both are filled lazily from the element's first
 * Text child the first time either is read, and reset copies the default back into the value.
 * Script access goes through getDynamicValue, setDynamicValue and execDynamicMethod. Each maps a
 * member name to an id with propertyId, then switches on that id to call the typed getters and
 * setters or blur, focus and select.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLTextAreaElement;

public class DTextAreaElement extends FormTypeElement implements HTMLTextAreaElement {
   /**
    * Null until it is set or until the first read of the default or current value; while it is
    * null, those reads run appendData.
    */
   private String defaultValue;
   /**
    * Used by getRows and getCols when the attribute is absent.
    */
   public static final int DEFAULT_ROWS_COUNT = 3, DEFAULT_COLS_COUNT = 20;

   protected DTextAreaElement(DDocument doc, int tag) {
      super(doc, tag);
   }

   public String getDefaultValue() {
      if (defaultValue == null)
         appendData();
      return defaultValue;
   }

   public void setDefaultValue(String value) {
      defaultValue = value;
   }

   public String getAccessKey() {
      return getAttribute(4);
   }

   public void setAccessKey(String value) {
      setAttribute(4, value);
   }

   public boolean getDisabled() {
      return getAttribute(38) != null;
   }

   public void setDisabled(boolean value) {
      setAttribute(38, value ? "disabled" : null);
   }

   public boolean getReadOnly() {
      return getAttribute(89) != null;
   }

   public void setReadOnly(boolean value) {
      setAttribute(89, value ? "readonly" : null);
   }

   public int getTabIndex() {
      return -1;
   }

   public void setTabIndex(int value) {
   }

   public String getType() {
      return "textarea";
   }

   /**
    * The first read runs appendData when no default has been recorded, which also writes the child
    * text into the value attribute. After that the attribute is returned as it is and may be null.
    */
   public String getValue() {
      if (defaultValue == null)
         appendData();
      return getAttribute(114);
   }

   /**
    * Scripts never see null for value: a missing attribute is reported as the empty string.
    */
   private String valueOrEmpty(){
       String result = getValue();
       if (result == null){
           result = "";
       }
       return result;
   }

   public void setValue(String value) {
      setAttribute(114, value);
   }

   public void dispatchSelection(int start, int end) {
      DOMEvent ev = doc.createDOMEvent(DOMEvent.SELECT);
      ev.target = this;
      doc.processEvent(ev);
   }

   /**
    * Starts from 20 columns; a present attribute is parsed by CSSUtil.parseInt with 20 passed as
    * its second argument, so cols="40" gives 40.
    */
   public int getCols() {
      int result = DEFAULT_COLS_COUNT;
      String str = getAttribute(28);
      if (str != null)
         result = CSSUtil.parseInt(str, result);
      return result;
   }

   public void setCols(int value) {
      setAttribute(28, Integer.toString(value));
   }

   /**
    * Same scheme as getCols, with a starting value of 3 rows.
    */
   public int getRows() {
      int result = DEFAULT_ROWS_COUNT;
      String str = getAttribute(92);
      if (str != null)
         result = CSSUtil.parseInt(str, result);
      return result;
   }

   public void setRows(int value) {
      setAttribute(92, Integer.toString(value));
   }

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
    * Adds a name/value pair to the submission only when the element is not disabled. The value
    * goes through fixValue and may first trigger the lazy initialisation in getValue.
    */
   void recordData(FormSubmitData submitData, Object control) {
      if (!getDisabled())
         submitData.appendData(getNameForServer(),
                               fixValue(getValue()));
   }

   /**
    * Restores the current value to the default, which is itself initialised from the child text on
    * first use.
    */
   void reset() {
      setValue(getDefaultValue());
   }

   // Initializes default value and value from the first text child
   private void appendData() {
      // Only a Text first child counts; an empty textarea, or one whose first child is another
      // node type, gets "" for both values.
      Node node = getFirstChild();
      if (node != null && node instanceof Text) {
         String value = ((Text)node).getData();
         setDefaultValue(value);
         setValue(value);
      } else {
         setDefaultValue("");
         setValue("");
      }
   }

   public void dispatchChange() {
      DOMEvent ev = doc.createDOMEvent(DOMEvent.CHANGE);
      ev.target = this;
      doc.processEvent(ev);
   }

//dispatcher
   public Object getDynamicValue(String name, DynEnv env) {
      // A negative id names a method, so reading it returns a wrapped method object for a later
      // call; unknown names (id 0) fall through to the superclass.
      int id = propertyId(name);
      if (id < 0)
         return env.wrapMethod(this, name);
      else if (id > 0)
         return getProperty(id, env);
      return super.getDynamicValue(name, env);
   }

   public int setDynamicValue(String name, Object value, DynEnv env) {
      int id = propertyId(name);
      // Assigning to a method name is refused with 2, whereas setProperty returns 1 after an
      // assignment it carries out.
      if (id < 0)
         return 2;
      else if (id > 0)
         return setProperty(id, value, env);
      return super.setDynamicValue(name, value, env);
   }

   public Object execDynamicMethod(String name, Object [] args, DynEnv env) {
      int id = propertyId(name);
      // Only the three negative ids reach callMethod; property names and unknown names go to the
      // superclass.
      if (id < 0)
         return callMethod(id, args, env);
      return super.execDynamicMethod(name, args, env);
   }

   private Object getProperty(int id, DynEnv env) {
      switch (id) {
      case ID_accessKey: return getAccessKey();
      case ID_cols: return env.wrapInt(getCols());
      case ID_defaultValue: return getDefaultValue();
      case ID_disabled: return env.wrapBoolean(getDisabled());
      case ID_form: return getDForm();
      case ID_readOnly: return env.wrapBoolean(getReadOnly());
      case ID_rows: return env.wrapInt(getRows());
      case ID_tabIndex: return env.wrapInt(getTabIndex());
      case ID_type: return getType();
      case ID_value: return valueOrEmpty();
      }
      return null;
   }

   private int setProperty(int id, Object value, DynEnv env) {
      switch (id) {
      case ID_accessKey: setAccessKey(env.toStr(value)); return 1;
      case ID_cols: setCols(env.toInt(value)); return 1;
      case ID_defaultValue: setDefaultValue(env.toStr(value)); return 1;
      case ID_disabled: setDisabled(env.toBoolean(value)); return 1;
      // form and type cannot be assigned from script and report 2, like an id matching no case.
      case ID_form: return 2;
      case ID_readOnly: setReadOnly(env.toBoolean(value)); return 1;
      case ID_rows: setRows(env.toInt(value)); return 1;
      case ID_tabIndex: setTabIndex(env.toInt(value)); return 1;
      case ID_type: return 2;
      case ID_value: setValue(env.toStr(value)); return 1;
      }
      return 2;
   }

   private Object callMethod(int id, Object [] args, DynEnv env) {
      switch (id) {
      case -1: blur(); break;
      case -2: focus(); break;
      case -3: select(); break;
      }
      return env.wrapVoid();
   }

   private static final int
      ID_accessKey = 1,
      ID_cols = 2,
      ID_defaultValue = 3,
      ID_disabled = 4,
      ID_form = 5,
      ID_readOnly = 7,
      ID_rows = 8,
      ID_tabIndex = 9,
      ID_type = 10,
      ID_value = 11;

   // Negative ids are methods, positive ids are properties, 0 is unknown
   private static int propertyId(String name) {
      // Narrows by length, then by first letter, to one candidate name and then confirms it. For
      // example, "cols" (length 4, 'c') yields 2, while "coLs" picks the same candidate but fails
      // the comparison and yields 0.
      int id = 0;
      String text = null;
      switch (name.length()) {
      case 4:
         switch (name.charAt(0)) {
         case 'b': text = "blur"; id = -1; break;
         case 'c': text = "cols"; id = ID_cols; break;
         case 'f': text = "form"; id = ID_form; break;
         case 'r': text = "rows"; id = ID_rows; break;
         case 't': text = "type"; id = ID_type; break;
         }
         break;
      case 5:
         switch (name.charAt(0)) {
         case 'f': text = "focus"; id = -2; break;
         case 'v': text = "value"; id = ID_value; break;
         }
         break;
      case 6: text = "select"; id = -3; break;
      case 8:
         switch (name.charAt(0)) {
         case 'd': text = "disabled"; id = ID_disabled; break;
         case 'r': text = "readOnly"; id = ID_readOnly; break;
         case 't': text = "tabIndex"; id = ID_tabIndex; break;
         }
         break;
      case 9: text = "accessKey"; id = ID_accessKey; break;
      case 12: text = "defaultValue"; id = ID_defaultValue; break;
      }
      // The identity test succeeds at once when the caller passes the same string instance;
      // otherwise equals decides.
      if (text == null || (text != name && !text.equals(name)))
         id = 0;
      return id;
   }
}
