/*
 * AWT button that stands in for an HTML input of type button, submit or reset. Its label is the
 * element's value, or the type word passed in when that value is null, and it is enabled unless
 * the element is disabled. Layout drives it through setBox, setPainterSize and syncDom, which put
 * it on docPanel or into a scroller view. Focus, key and mouse events go first to
 * DocView.onComponentEvent, and the button's own handling runs only when that returns true.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Font;

class FormInputButton extends Button implements ObjectPainter, Movable {
private DocView view;
private DInputElement inputElement;
private ObjectBox box;

FormInputButton(DocView view, DElement element, String defLabel) {
  super(defLabel);
  this.view = view;
  inputElement = (DInputElement)element;
  String label = inputElement.getValue();
  if(label != null) setLabel(label);
  updateEnabled();
  // Enabling these masks makes AWT deliver the events to processEvent even when no listeners are
  // registered, so DocView sees every one of them.
  enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
}//FormInputButton//

private void updateEnabled() {
  setEnabled(!inputElement.getDisabled());
}//updateEnabled//

/** Called as a result of a relevant change on the live DOM. */
public void onElementAttrChange(DElement elem, DAttr attr) {
  // A new label can change the button's size, so its box is invalidated and reflowed. Any other
  // change, or a null value, only rechecks the disabled state; this needs setBox to have been
  // called first.
  String label = inputElement.getValue();
  if(label != null && !label.equals(getLabel())) {
    setLabel(label);
    box.invalidate();
    box.reqReflow();
  }else{
    updateEnabled();
  }//if//
}//onElementAttrChange//

public void dispose() {
  java.awt.Container p = getParent();
  if(p != null) p.remove(this);
}//dispose//

//////////////////////////////////////////////////////////////////////

public boolean getFocusTraversalKeysEnabled() { return false; }

/**
 * The button can take focus but is left out of AWT's own focus traversal, and with traversal keys
 * disabled, Tab arrives as an ordinary key event.
 */
public boolean isFocusable() { return true; }

public boolean isFocusTraversable() { return false; }

//////////////////////////////////////////////////////////////////////

public void setBox(ObjectBox box) { this.box = box; view.checkAwtTree(box, this); }

public ObjectBox getBox() { return box; }

public int getPrefWidth() { return getPreferredSize().width; }

public int getPrefHeight() { return getPreferredSize().height; }

public void setPainterSize(int cx, int cy) { setSize(cx, cy); }

public void draw(java.awt.Graphics g) {
  if(isVisible()) return; // the visible component paints itself
    g.setColor(java.awt.Color.lightGray);
    g.drawRect(0, 0, getSize().width-1, getSize().height-1);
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

/**
 * The button is removed and re-added around the font change, and only when the font differs; a
 * parent must already exist.
 */
public void setFontHints(CSSAttribs css) {
  Font font = css.getFont();
  if(!font.equals(getFont())) {
    java.awt.Container p = getParent();
    p.remove(this); super.setFont(font); p.add(this);
  }//if//
}//setFontHints//


//////////////////////////////////////////////////////////////////////

public int getClientHeight() { return getSize().height; }

public int getClientWidth() { return getSize().width; }

//////////////////////////////////////////////////////////////////////

}//FormInputButton//
