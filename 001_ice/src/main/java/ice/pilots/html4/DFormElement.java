package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.Pilot;
import ice.storm.Viewport;
import ice.util.alg.HashArray;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * implementation of 'form' element
 */
public class DFormElement extends DElement implements HTMLFormElement  {
  private int formIndex = 0;
  private DFormList formList;
  Vector hackedControls = null;
  protected DFormElement(DDocument doc, int i) {
      super(doc,i);
  }
  /**
   * Walks from the given node up through its ancestors, the node itself included, and returns the
   * nearest form element, or null when there is none.
   */
  public static DFormElement parentForm(DNode par) {
    while (par != null) {
      // 32: form tag
      if (par.tagId == 32 &&
          par instanceof DFormElement) {
        return (DFormElement)par;
      }
      par = par.parent;
    }
    return null;
  }
  // late form HACK
  void addHackElement(DElement e) {
    // Controls can be attached to this form after it has been built; they are kept here, without
    // duplicates, so that later collections include them.
    if (hackedControls == null) {
      hackedControls = new Vector();
    }
    if (!hackedControls.contains(e)) {
      hackedControls.addElement(e);
    }
    if (e instanceof FormTypeElement) {
      ((FormTypeElement) e).setHackForm(this);
    }
  }
  private DFormList formList() {
    if (formList == null) {
      formList = new DFormList(this);
    }
    return formList;
  }
  //---------------------------------------------------------------------
  // HTMLFormElement methods
  //---------------------------------------------------------------------
  /**
   * Returns a collection of all form elements in this form.
   * <br>
   * See also the Document Object Model (DOM) Level 2 HTML Specification.
   */
  public HTMLCollection getElements() {
      return formList();
  }
  /**
   * The number of form elements in the form.
   * <br>
   * See also the Document Object Model (DOM) Level 2 HTML Specification.
   */
  public int getLength() {
      return formList().getLength();
  }
  void recordHackedControls(HashArray namedControls, Vector controls) {
    if (hackedControls == null) return;
    // The index steps back after each removal so that the element which moved into slot i is not
    // skipped.
    for (int i=0; i<hackedControls.size(); i++) {
      DNode nd = (DNode) hackedControls.elementAt(i);
      DNode root = nd;
      // A control counts only while it is still attached under the document; detached ones are
      // dropped from the list for good.
      while (root != doc && root != null) {
        root = root.getParentDNode();
      }
      if (root == null) {
        hackedControls.removeElementAt(i);
        i--;
      }
      else formList().recordFormControl(nd, namedControls, controls);
    }
  }
  //---------------------------------------------------------------------
  // HTMLFormElement methods
  //---------------------------------------------------------------------
  /**
   *  The list of character sets for input data that the server accepts. This
   * attribute is specified as an HTML 4.01 Character Sets attribute.
   * <br>
   * See also the Document Object Model (DOM) Level 2 HTML Specification.
   */
  public String getAcceptCharset() {
      return null;
  }
  public void setAcceptCharset(String acceptCharset) {
  }
  /**
   * The URI used to submit the form. This attribute is specified as an HTML
   * URI attribute.
   * <br>
   * See also the Document Object Model (DOM) Level 2 HTML Specification.
   */
  public String getAction() {
      return getAttribute(5);
  }
  public void setAction(String action) {
    setAttribute(5, action);
  }
  /**
   *  The content type of the submitted form, generally
   * "application/x-www-form-urlencoded". The default value for this attribute
   * is "application/x-www-form-urlencoded". This attribute is specified as an
   * HTML Content Type attribute.
   * <br>
   * See also the Document Object Model (DOM) Level 2 HTML Specification.
   */
  public String getEnctype() {
      // With no enctype attribute the URL-encoded form type is used, so callers never get null.
      String s = getAttribute(39);
      if (s != null) return s;
      else return "application/x-www-form-urlencoded";
  }
  public void setEnctype(String enctype) {
  }
  /**
   * HTTP method used to submit the form.
   * <br>
   * See also the Document Object Model (DOM) Level 2 HTML Specification.
   */
  public String getMethod() {
      return getAttribute(61);
  }
  public void setMethod(String method) {
    setAttribute(61, method);
  }
  /**
   * Frame to render the resource in. This attribute is specified as an HTML
   * Frame Target attribute.
   * <br>
   * See also the Document Object Model (DOM) Level 2 HTML Specification.
   */
  public String getTarget() {
      return getAttribute(108);
  }
  public void setTarget(String target) {
    setAttribute(108, target);
  }
  boolean isFilePost() {
    DFormList controls = formList();
    for (int i=0; i<controls.getLength(); i++) {
      FormTypeElement e = (FormTypeElement) controls.item(i);
      // 111: type attribute
      String s = e.getAttribute(111);
      if ("file".equalsIgnoreCase(s)) return true;
    }
    return false;
  }
  /**
   *  Cases where submit using submitkey  
   */
  boolean submitUsingSubmitkey() {
    // A single text or password field makes the form submit directly. With two or more, the first
    // enabled image or submit input is clicked. Otherwise nothing happens and false is returned.
    HTMLCollection controls = getElements();
    if (controls == null) return false;
    if (controls.getLength() == 0) return false;
    int count = 0;
    int i;
    for (i=0; i<controls.getLength(); i++) {
      DNode n = (DNode) controls.item(i);
      // 47: input tag
      if (n.getNameId() != 47) continue;
      if ("text".equalsIgnoreCase(((DInputElement) n).getType()) ||
          "password".equalsIgnoreCase(((DInputElement) n).getType())) {
        count++;
        // Counting stops at two because only zero, one or several matters below.
        if (count > 1) break;
      }
    }
    if (count == 0) {
      return false;
    }
    if (count == 1) {
      submit(true);
      return true;
    }
    // if count > 1, search for submit button
    for (i=0; i<controls.getLength(); i++) {
      DNode n = (DNode) controls.item(i);
      if (n.getNameId() != 47) continue;
      if (("image".equalsIgnoreCase(((DInputElement) n).getType()) ||
           "submit".equalsIgnoreCase(((DInputElement) n).getType())) &&
          ((DInputElement) n).getDisabled() == false) {
        ((DInputElement) n).click();
        return true;
      }
    }
    return false;
  }
  /**
   * Submit the form. It performs the same action as a submit button, and may
   * be done at any time.
   * <br>
   * See also the Document Object Model (DOM) Level 2 HTML Specification.
   */
  public void submit() {
    submit(null);
  }
  /**
   * submit the form, generating an event
   *
   */
  public void submit(boolean generateEvent) {
    // Without an event this goes through submit(), which posts the submission with no source
    // control.
    if (generateEvent) {
      submitWithEvent();
    } else {
      submit();
    }
  }
  /**
   * Submit the form, generating an event
   */
  public void submitWithEvent() {
    submitWithEvent(null);
  }
  void submitWithEvent(final Object submitSource) {
    // 19: submit event
    DOMEvent e = doc.createDOMEvent(DOMEvent.SUBMIT, this);
    doc.processEvent(e);
    // A script handler that cancels the submit event stops the submission.
    if (!e.isDefaultCancelled()) submit(submitSource);
  }
  void submit(final Object submitSource) {
    // The submission is queued on the event thread rather than run now, so it happens after the
    // calling script or handler returns.
    new DocAction(doc) {
      protected void doit(DDocument doc) {
        do_submit(submitSource);
      }
    }.postToEventThread(0);
  }
  void do_submit(final Object submitSource) {
    Pilot pilot = getPilot();
    // Without a pilot there is nowhere to load the result, so the submission is skipped.
    if (pilot == null) return;
    boolean filePost = isFilePost();
    String enctype = getEnctype();
    if (!filePost) {
      // A form counts as a file post when it has a file input or declares multipart/form-data.
      if ("multipart/form-data".equalsIgnoreCase(enctype)) filePost = true;
    }
    String action = getAttribute(5);
    String method = getAttribute(61);
    boolean post = (method != null && method.equalsIgnoreCase("POST"));
    // A missing action resolves against the document URL, so the form submits to its own page.
    if (action == null) action = "";
    String resAction = doc.resolveUrl(action);
    if (!post) {
      // drop the query part, the form data replaces it
      int query = resAction.indexOf('?');
      // For a GET submission the form data becomes the query, so any query already in the action
      // is dropped. For example, "a.cgi?x=1" becomes "a.cgi?" plus the form data.
      if (query >= 0) resAction = resAction.substring(0, query);
    }
    String target = getAttribute(108);
    if (target == null) target = doc.getBaseTarget();
    // An action that a scripter handles is rendered as a script URL and no form data is collected.
    if (null != pilot.getStorm().getScripterForCodeLocation(resAction)) {
      // submit action with java script
      pilot.renderContent(resAction, null, target);
    }
    else {
      // otherwise, interact with resource
      FormSubmitData data = new FormSubmitData(filePost, post, this);
      recordFormData(data, submitSource);
      if (post) {
        ContentLoader loader = pilot.
            getStorm().
            getContentLoaderFactory().
            createContentLoader(resAction, null);
        // POST sends the data in the request body through a content loader, with the current page
        // as referer, into the target viewport.
        data.prepareContentLoader(loader);
        loader.setReferer(doc.getCurrentLocation());
        Viewport vp = pilot.findOrCreateViewport(target, resAction);
        pilot.getStorm().renderViewportContent(loader, vp);
      }
      else {
        String loc = resAction+"?"+data.toLocationSearchPart();
        pilot.renderContent(loc, null, target);
      }
    }
  }
  /**
   * Restores a form element's default values. It performs the same action as a
   * reset button.
   * <br>
   * See also the Document Object Model (DOM) Level 2 HTML Specification.
   */
  public void reset() {
    new DocAction(doc) {
      protected void doit(DDocument doc) {
        do_reset();
      }
    }.postToEventThread(0);
  }
  public void do_reset() {
    // 20: reset event
    DOMEvent e = doc.createDOMEvent(DOMEvent.RESET,this);
    doc.processEvent(e);
    // A reset handler that cancels the event leaves every control unchanged.
    if (e.isDefaultCancelled()) return;
    HTMLCollection c = getElements();
    for (int i=0; i<c.getLength(); i++) {
      DNode n = (DNode) c.item(i);
      switch (n.getNameId()) {
       case 47: // input
       case 15: // button
        if (n instanceof DInputElement) {
          ((DInputElement) n).reset();
        }
        break;
       case 71: // select
        if (n instanceof DSelectElement) {
          ((DSelectElement) n).reset();
        }
        break;
       case 82: // textarea
        if (n instanceof DTextAreaElement) {
          ((DTextAreaElement) n).reset();
        }
        break;
      }
    }
  }
  private void recordFormData(FormSubmitData data, Object submitSource) {
    DFormList controls = formList();
    if (hackedControls != null) {
      // Fewer recorded controls than late-attached ones means the cached list predates them, so it
      // is rebuilt.
      if (controls.getLength() < hackedControls.size()) {
        controls.record(); //  rebuild namedControls 
      }
    }
    for (int i=0; i<controls.getLength(); i++) {
      FormTypeElement e = (FormTypeElement) controls.item(i);
      e.recordData(data, submitSource);
    }
  }
  // scripting methods
  public Object getSlot(int index, DynEnv env) {    
    // Numeric indexes reach the form controls first and fall back to the inherited slots only past
    // the end.
    Node nd = formList().item(index);
    if (nd != null) return nd;
    else return super.getSlot(index, env);
  }
  public Object getDynamicValue(String prop, DynEnv env) {   
    // Name lookup order is controls by name or id, then images by name, then the form's own
    // properties and methods.
    Object o = formList().script_namedItem(prop, env);
    if (o != null) return o;
    //check images
    DNodeList imglist = new DNodeList(this,"img");
    o = imglist.namedItem(prop);
    if (o != null) return o;
    // then properties
    int i = propertyIndex(prop);
    // Negative ids are methods, returned as wrapped callables; positive ids are properties; zero
    // means an unknown name, handled by the superclass.
    return (i < 0) ? env.wrapMethod(this, prop) :
        (i > 0) ? getPropertyValue(i, env) : super.getDynamicValue(prop, env);
  }
  public int setDynamicValue(String prop, Object value, DynEnv env)  {
    int i = propertyIndex(prop);
    // 2: property is read-only
    return (i < 0) ? 2 :
        (i > 0) ? setPropertyValue(i, value, env) : super.setDynamicValue(prop, value, env);
  }
  public Object execDynamicMethod(String methodName, Object[] args, DynEnv env)  {
    int i = propertyIndex(methodName);
    // methods have negative ids
    return (i < 0) ? callMethod(i, args, env) :
        super.execDynamicMethod(methodName, args, env);
  }
  private static final int
    ID_RESET = -1,
    ID_SUBMIT = -2,
    //
    ID_ACCEPTCHARSET = 1,
    ID_ACTION = 2,
    ID_ELEMENTS = 3,
    ID_ENCTYPE = 4,
    ID_LENGTH = 5,
    ID_METHOD = 6,
    ID_TARGET = 7
    ;
  private Object getPropertyValue(int i, DynEnv env) {
    switch (i) {
        case ID_ACCEPTCHARSET: return getAcceptCharset();
        case ID_ACTION: return getAction();
        case ID_ELEMENTS: return getElements();
        case ID_ENCTYPE: return getEnctype();
        case ID_LENGTH: return env.wrapInt(getLength());
        case ID_METHOD: return getMethod();
        case ID_TARGET: return getTarget();
    }
    return null;
  }
  private int setPropertyValue(int i, Object o, DynEnv env) {
    switch (i) {
        case ID_ACCEPTCHARSET: setAcceptCharset(env.toStr(o)); return 1;
        case ID_ACTION: setAction(env.toStr(o)); return 1;
        case ID_ENCTYPE: setEnctype(env.toStr(o)); return 1;
        case ID_METHOD: setMethod(env.toStr(o)); return 1;
        case ID_TARGET: setTarget(env.toStr(o)); return 1;
    }
    // Read-only properties such as elements and length are rejected with code 2.
    return 2;
  }
  Object callMethod(int i, Object[] args, DynEnv env) {
    switch (i) {
        case ID_RESET:
            reset();
            break;
        case ID_SUBMIT:
            submit();
          break;
    }
    return env.wrapVoid();
  }
  private static int propertyIndex(String name) {
    String s = null;
    int i = 0;
    // Names are sorted first by length and first letter, and the final equals check confirms the
    // full name. Any name that does not match yields 0, so it is passed up to the superclass.
    switch (name.length()) {
        case 5:
            // reset
            s="reset";
            i = 0|ID_RESET;
            break;
        case 6:
            switch (name.charAt(0)) {
                case 'a':
                    // action
                    s="action";
                    i = 0|ID_ACTION;
                    break;
                case 'l':
                    // length
                    s="length";
                    i = 0|ID_LENGTH;
                    break;
                case 'm':
                    // method
                    s="method";
                    i = 0|ID_METHOD;
                    break;
                case 's':
                    // submit
                    s="submit";
                    i = 0|ID_SUBMIT;
                    break;
                case 't':
                    // target
                    s="target";
                    i = 0|ID_TARGET;
                    break;
            }
            break;
        case 7:
            // enctype
            s="enctype";
            i = 0|ID_ENCTYPE;
            break;
        case 8:
            // elements
            s="elements";
            i = 0|ID_ELEMENTS;
            break;
        case 13:
            // acceptCharset
            s="acceptCharset";
            i = 0|ID_ACCEPTCHARSET;
            break;
    }
    return (s == null || s == name || s.equals(name)) ? i : 0;
  }
}
