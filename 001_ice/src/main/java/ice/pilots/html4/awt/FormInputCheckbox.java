/*
 * AWT checkbox that stands in for an HTML checkbox or radio input, keeping its state tied to the
 * element's checked flag. setState is overridden to apply only values that match the DOM, and
 * attribute changes push the DOM state back into the control. Radios of the same name share a
 * CheckboxGroup that holds a peer checkbox, and a grouped radio is unchecked by selecting that
 * peer. As with the button, events go through DocView.onComponentEvent before the checkbox's own
 * processing.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Font;
import java.awt.event.KeyEvent;

class FormInputCheckbox extends Checkbox implements ObjectPainter, Movable {
private DocView view;
private DInputElement inputElement;
private ObjectBox box;
/**
 * Null for plain checkboxes and for radios without a name.
 */
private Checkbox groupPeer;

FormInputCheckbox(DocView view,  DElement element, Checkbox peer) {
  this.view = view;
  inputElement = (DInputElement)element;
  groupPeer = peer;
  updateEnabled();
  enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
}//FormInputCheckbox//

/**
 * Fonts are ignored, which matches setFontHints.
 */
public void setFont(Font font) {/* no implementation for checkbox*/}

private void updateEnabled() {
  setEnabled(!inputElement.getDisabled());
}//updateEnabled//

/** When in a group, this component view may not be reflected in DOM. */
public void onElementAttrChange(DElement objectElement, DAttr attr) {
  // Acts only when the control and the DOM disagree. When the DOM says unchecked, a grouped radio
  // selects the peer, which turns off the group's visible radios, while an ungrouped box just
  // takes the DOM state. For example, a grouped radio shown as on while the DOM says off ends with
  // the peer selected and this radio off.
  if( getState() != inputElement.getChecked() ) {
    if(!inputElement.getChecked()) {
      if(groupPeer != null) {   // in group
        groupPeer.setState(true);
      }else{        // not in group
        setState(inputElement.getChecked());
      }//if//
    }else{
      setState(inputElement.getChecked());
    }//if//
  }//if//
  updateEnabled();
}//onElementAttrChange//

/** When in a group, this component view may not be reflected in DOM. */
public void setState(boolean checked) {
  // A request is applied only when it equals the DOM checked flag; a request that disagrees leaves
  // the control as it is.
  if(checked == inputElement.getChecked())
  super.setState(checked);
}//setState//

protected void processMouseEvent(java.awt.event.MouseEvent e) {
  e.consume();
  super.processMouseEvent(e);
}//processMouseEvent//

protected void processKeyEvent(KeyEvent e) {
  e.consume();
  super.processKeyEvent(e);
}//processKeyEvent//

public void dispose() {
  java.awt.Container p = getParent();
  if(p != null) p.remove(this);
}//dispose//

//////////////////////////////////////////////////////////////////////

public void setBox(ObjectBox box) { this.box = box; view.checkAwtTree(box, this); }

public ObjectBox getBox() { return box; }

public int getPrefWidth() { return getPreferredSize().width; }

public int getPrefHeight() { return getPreferredSize().height; }

public void setPainterSize(int cx, int cy) { setSize(cx, cy); }

/**
 * The checkbox takes focus, is left out of AWT's own traversal, and gets Tab as an ordinary key
 * event.
 */
public boolean getFocusTraversalKeysEnabled() { return false; }

public boolean isFocusable() { return true; }

public boolean isFocusTraversable() { return false; }

//////////////////////////////////////////////////////////////////////

public void draw(java.awt.Graphics g) {
  // When hidden or not yet given a box, it draws a light grey outline. Otherwise the component
  // paints itself, and this only copies the box's background colour onto it when a colour is set.
  if(!isVisible() || box == null) {
    g.setColor(java.awt.Color.lightGray);
    g.drawRect(0, 0, getSize().width-1, getSize().height-1);
  }else{
    java.awt.Color color = box.getBackgroundColor();
    if(color != null) setBackground(color);
  }//if//
}//draw//

public void syncDom(int domX, int domY, boolean visible) {
  setLocation(domX, domY);
  setVisible(visible);
}//syncDom//

protected void processEvent(AWTEvent e) {
  if(view.onComponentEvent(this, e)) super.processEvent(e);
}//processEvent//

//////////////////////////////////////////////////////////////////////

public void setBorderVisible(boolean visible) {}

public void setFontHints(CSSAttribs css) {
  // no implementation -- simple checkbox has no font
}//setFontHints//


//////////////////////////////////////////////////////////////////////

public int getClientHeight() { return getSize().height; }

public int getClientWidth() { return getSize().width; }

//////////////////////////////////////////////////////////////////////

}//FormInputCheckbox//
