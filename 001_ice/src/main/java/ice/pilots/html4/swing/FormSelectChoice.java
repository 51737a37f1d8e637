/*
 * Shows an HTML select element as a JComboBox backed by a ChoiceModel built from that element.
 * rebuildModel replaces the model and registers it as this box's action and focus listener, and
 * raises the model's ignoreItemChange flag while setModel and setSelectedIndex run. Notices from
 * the select element map onto syncEnabled with updateFont, syncSelection, or a full rebuild. AWT
 * events pass through docView.onComponentEvent first, and DOM events returned via handleEvent
 * replay their AWT event into JComboBox's own processing. When the box is not showing,
 * paintChildren draws a static image of a closed combo box.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormSelectChoice extends JComboBox implements
    DSelectElement.SelectPainter, Movable, EventListener {

  private DocView docView;
  private DSelectElement selectElement;
  private ObjectBox box;

  private ChoiceModel choiceModel;
  /**
   * Field initializers run after the JComboBox constructor, so this captures the look-and-feel
   * border before setBorderVisible can clear it.
   */
  private Border originalBorder = this.getBorder();
  private boolean borderVisible = true;
  private Font testedFont;

  //-----------------------------------------------------------------------

  FormSelectChoice (DocView doc, DElement elem) {
    this.docView = doc;
    this.selectElement = (DSelectElement)elem;
    this.rebuildModel();
    this.validateTree();
  }

  public void paintComponent (Graphics g) {
    // Swing paints the background while showing, or whenever the border is hidden; otherwise
    // paintChildren draws the static image.
    if (this.isShowing() || !this.borderVisible) {
      super.paintComponent (g);
    }
  }

  /**
   * When the Choice component is showing, we honor Swing's
   * internal painting. When we are not showing, we provide
   * our own painting code.
   */
  public void paintChildren (Graphics g) {

    if (this.isShowing()) {
      super.paintChildren (g);
      return;
    }

    // A null or non-String selection makes a call below throw; the catch drops it and the drawing
    // stops there.
    String selItem = (String)this.getSelectedItem();

    try {
      int descent = this.getFontMetrics(this.getFont()).getDescent();

      Rectangle b = this.getBounds();

      // fill background
      g.setColor(UIManager.getColor("Button.background"));
      g.fillRect(0, 0, b.width, b.height);

      // fill text field area
      g.setColor(UIManager.getColor("TextField.background"));
      // The text area stops one square (side b.height) short of the right edge, leaving room for
      // the arrow.
      g.fillRect(0, 0, b.width-b.height, b.height);

      // draw boundary
      Color shadow = UIManager.getColor("ComboBox.buttonDarkShadow");
      g.setColor(shadow);
      g.drawRect(0, 0, b.width, b.height);

      // draw text
      g.setColor(UIManager.getColor("ComboBox.foreground"));
      g.drawString(selItem, 3, ((b.height+2)/2)+descent);

      // draw small arrow
      g.setColor(shadow);
      // Example: height 20 gives base (22)/4 = 5; with width 100, x1 = 85, x2 = 90, x3 = 95 and y2
      // = 15, so the triangle's top edge runs from 85 to 95 at y 5 and its tip is at (90, 15).
      int base = Math.round((b.height+2)/4);
      int x1 = (b.width-b.height) + base;
      int x2 = x1 + base;
      if (x2 > b.width)  x2 = b.width;
      int y2 = base + base + base;
      if (y2 > b.height)  y2 = b.height;
      int x3 = (x1+base) + base;
      if (x3 > b.width)  x3 = b.width;
      g.fillPolygon(new int[] { x1, x3, x2 }, new int[] { base, base, y2 }, 3);

    } catch (Exception e) {
      //
    }

  }

  // picks a font that can render the text of all options
  void updateFont() {

    try  {

      // The CSS attributes come from the box, so nothing happens until setBox has supplied one.
      if (this.box != null)  {
        int  size;
        size = this.choiceModel.getSize ();

        // Concatenating all option texts lets a single font test cover every option.
        StringBuffer expanse = new StringBuffer ();
        for (int i=0; i < size; ++i)
          expanse.append((String)this.choiceModel.getElementAt (i));

        this.testedFont = this.box.getCSSAttribs().getTestedFont (expanse.toString());

        if (!this.testedFont.equals (this.getFont()))
        this.setFont (this.testedFont);
      }
    }
    catch  (Throwable e)  {
      // Any failure leaves the current font unchanged.
      ;
    }

  }

  private void rebuildModel () {

    if (this.choiceModel != null)  {
      // Detaches the old model so it stops receiving action and focus events once replaced.
      this.removeActionListener(this.choiceModel);
      this.removeFocusListener(this.choiceModel);
    }

    this.choiceModel = new ChoiceModel (this.selectElement);
    this.choiceModel.ignoreItemChange = true;
    this.addActionListener(this.choiceModel);
    this.addFocusListener (this.choiceModel);
    this.setModel(this.choiceModel);

    this.syncEnabled();

    this.choiceModel.ignoreItemChange = false;
    // Applies the element's selected index only after the flag is lowered, since syncSelection
    // raises and lowers it itself.
    this.syncSelection();
  }

  private void syncSelection () {
    this.choiceModel.ignoreItemChange = true;
    int selectedIndex = this.selectElement.getSelectedIndex();
    // An index outside the item range, including -1, leaves the combo's current selection in
    // place.
    if ((selectedIndex >= 0) && (selectedIndex < this.getItemCount())) {
      this.setSelectedIndex(selectedIndex);
      this.repaint();
    }
    this.choiceModel.ignoreItemChange = false;
  }

  private void syncEnabled() {
    this.setEnabled(!this.selectElement.getDisabled());
  }

  // Listen to select element
  public void  onElementAttrChange (DElement elem, DAttr attr)  {
    this.syncEnabled();
    // Attribute changes also re-test the font, unlike the selection and structure notices.
    updateFont();
  }
  public void  onOptionSelectionChange ()  {
    this.syncSelection();
  }
  public void  onOptionAttrChange (DOptionElement opt, DAttr attr)  {
    // no opt
  }
  public void  onOptionStructChange ()  {
    this.rebuildModel();
  }

  //----------------------------------------------------

  public void dispose () {
    Container parent = this.getParent();
    if (parent != null)
      parent.remove(this);
  }

  public void setBox (ObjectBox b) {
    this.box = b;
    this.docView.checkAwtTree(b, this);
    // Each non-null box triggers a full rebuild; a null box only clears the reference.
    if (b != null)
      this.rebuildModel();
  }

  public ObjectBox getBox () {
    return this.box;
  }

  public int  getPrefWidth () {
    Dimension d = this.getPreferredSize();
    return d.width;
  }

  public int  getPrefHeight () {
    Dimension d = this.getPreferredSize();
    return d.height;
  }

  public void setPainterSize (int w, int h) {
    this.setSize(w, h);
  }

  public boolean getFocusTraversalKeysEnabled () {
    return false;
  }

  public boolean isFocusable () {
    return true;
  }

  public boolean isFocusTraversable () {
    return false;
  }

  /**
   * Reporting that it manages focus keeps Swing's focus manager from treating Tab keys as
   * traversal for this component.
   */
  public boolean isManagingFocus() {
    return true;
  }

  //----------------------------------------------------

  public void draw (Graphics g) {
    // no opt
  }

  /**
   * Unlike the upload field, no validation happens before the visibility change.
   */
  public void syncDom (int x, int y, boolean isVisible) {
    this.setLocation(x, y);
    this.setVisible(isVisible);
  }

  //--------------------------------------------------------------

  protected void processEvent(AWTEvent e)  {

    FormSelectChoice redispatchTarget = null;

    if (e instanceof KeyEvent) {
      KeyEvent ke = (KeyEvent) e;
      int key = ke.getKeyCode();

      // disable scroll down keys
      if (key==ke.VK_UP || key==ke.VK_DOWN) {
        // Up and Down name this component as the redispatch target passed to the view.
        redispatchTarget = this;
      }

      // if dropped down and user hit enter, then
      // select currently highlighted item in list
      if (key == ke.VK_ENTER) {
        // Enter first has the model sync to the highlighted item, before the view sees the key.
        this.choiceModel.sync();
      }
    }

    if (this.docView.onComponentEvent(this, e, redispatchTarget))
      super.processEvent(e); // default dispatch to listeners, etc.
  }

  public void handleEvent (Event evt) {

    // Assumes the DOM event is a DOMEvent; any other type fails this cast.
    int typeId = ((DOMEvent)evt).getTypeId();
    // Blur events are skipped; all others pass their underlying AWT event to the combo
    // box's default handling.
    if (typeId == DOMEvent.BLUR)  {
      return;
    }

    {
      DOMUIEvent uiEvt = (DOMUIEvent)evt;
      AWTEvent sysEvt = (AWTEvent)uiEvt.getSystemEvent();

      // Calling super skips this class's processEvent, so the replayed event is not sent to the
      // view a second time.
      super.processEvent(sysEvt);

      uiEvt.setDefaultDone();
    }
  }

  //**--------------------------------------------------------------------------------------------

  public void setBorderVisible (boolean tf)  {
    // Hiding the border also makes paintComponent paint the real combo box even while it is not
    // showing.
    if (!tf)  {
      this.setBorder (null);
      this.borderVisible = false;
    }
    else  {
      this.setBorder (this.originalBorder);
      this.borderVisible = true;
    }
  }

  public void setFontHints (CSSAttribs atts)  {
    this.updateFont();
  }

  /**
   * Client size is the full component size; no insets are subtracted.
   */
  public int getClientHeight()  {
    return this.getHeight();
  }

  public int getClientWidth()  {
    return this.getWidth();
  }


}
