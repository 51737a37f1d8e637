/*
 * Shows an HTML select element as a JComboBox backed by an OptionListModel, the variant of
 * FormSelectChoice that does its static drawing in paintComponent. The model is replaced on each
 * rebuild without being registered as a listener, with its ignoreItemChange flag raised around
 * setModel and setSelectedIndex. Selection, attribute and structure notices from the select
 * element map onto syncSelection, syncEnabled and rebuildModel. Events pass through
 * docView.onComponentEvent, and DOM events are replayed through handleEvent. Enter gets no special
 * handling here, the font is tested only against the selected option, and addNotify makes the
 * parent the next focus target.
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

class FormSelectChoicePre14 extends JComboBox implements  DSelectElement.SelectPainter, Movable, EventListener {

  private DocView docView;
  private DSelectElement selectElement;
  private ObjectBox box;

  private OptionListModel optionModel;
  /**
   * Captured after the JComboBox constructor has installed the look-and-feel border, so
   * setBorderVisible(true) can restore it.
   */
  private Border originalBorder = this.getBorder();
  private boolean borderVisible = true;
  private Font testedFont;

  //-----------------------------------------------------------------------

  FormSelectChoicePre14 (DocView doc, DElement elem)  {
    this.docView = doc;
    this.selectElement = (DSelectElement)elem;
    this.rebuildModel();
    this.validateTree();
  }

  public void paintComponent (Graphics g)  {
    // The static drawing is used only when hidden with the border on; every other case uses
    // Swing's painting.
    if (!this.isShowing() && this.borderVisible)  {

      String selItem = (String)this.getSelectedItem();

      try  {
        int descent = this.getFontMetrics(this.getFont()).getDescent();

        Rectangle b = this.getBounds();

        // fill background
        g.setColor(UIManager.getColor("Button.background"));
        g.fillRect(0, 0, b.width, b.height);

        // fill text field area
        g.setColor(UIManager.getColor("TextField.background"));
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
        // Example: height 20 and width 100 give base 5, so the arrow's corners are (85,5), (95,5)
        // and (90,15).
        int base = Math.round((b.height+2)/4);
        int x1 = (b.width-b.height) + base;
        int x2 = x1 + base;

        if (x2>b.width)
          x2 = b.width;

        int y2 = base + base + base;

        if (y2>b.height)
          y2 = b.height;

        int x3 = (x1 + base) + base;

        if (x3>b.width)
          x3 = b.width;

        g.fillPolygon(new int[] { x1, x3, x2 }, new int[] { base, base, y2 }, 3);
      }
      catch (Exception e)  {
        //
      }
    }
    else  {
      super.paintComponent(g);
    }
  }

  /**
   * Tests only the currently selected option's text, not the full option list, and has no
   * exception guard.
   */
  void updateFont()  {
    if (this.box != null)  {
      String option = (String)this.getSelectedItem();
      this.testedFont = this.box.getCSSAttribs().getTestedFont(option);
      if (!this.testedFont.equals(this.getFont()))
        this.setFont(this.testedFont);
    }
  }

  private void rebuildModel()  {
    // No listeners were added to the old model, so nothing has to be detached before replacing it.
    this.optionModel = new OptionListModel(this.selectElement);
    this.optionModel.ignoreItemChange = true;
    this.setModel(this.optionModel);
    this.syncEnabled();
    this.optionModel.ignoreItemChange = false;
    this.syncSelection();
  }

  private void syncSelection()  {
    this.optionModel.ignoreItemChange = true;
    int selectedIndex = this.selectElement.getSelectedIndex();
    // Out-of-range indexes, including -1, leave the current selection untouched.
    if (selectedIndex >= 0 && selectedIndex < this.getItemCount()) {
      this.setSelectedIndex(selectedIndex);
      this.repaint();
    }
    this.optionModel.ignoreItemChange = false;
  }

  private void syncEnabled() {
    this.setEnabled(!this.selectElement.getDisabled());
  }

  /**
   * Only the enabled state follows attribute changes; the font is left alone.
   */
  public void onElementAttrChange (DElement elem, DAttr attr)  {
    this.syncEnabled ();
  }

  public void onOptionSelectionChange ()  {
    this.syncSelection();
  }

  public void onOptionAttrChange (DOptionElement opt, DAttr attr)  {
    // no opt
  }

  public void onOptionStructChange ()  {
    this.rebuildModel();
  }

  //----------------------------------------------------

  public void dispose ()  {
    Container parent = this.getParent();
    if (parent != null)
      parent.remove(this);
  }

  public void setBox (ObjectBox b)  {
    this.box = b;
    this.docView.checkAwtTree(b, this);
    // A non-null box triggers a full model rebuild.
    if (b != null)
      this.rebuildModel();

  }

  public ObjectBox getBox ()  {
    return this.box;
  }

  public int  getPrefWidth ()  {
    Dimension d = this.getPreferredSize();
    return d.width;
  }

  public int  getPrefHeight ()  {
    Dimension d = this.getPreferredSize();
    return d.height;
  }

  public void setPainterSize (int w, int h)  {
    this.setSize(w, h);
  }

  public boolean getFocusTraversalKeysEnabled ()  {
    return false;
  }

  public boolean isFocusable ()  {
    return true;
  }

  public boolean isFocusTraversable ()  {
    return false;
  }

  public boolean isManagingFocus()  {
    return true;
  }

  public void addNotify()  {
    super.addNotify();
    // After the peer exists, the parent becomes the next focus target when focus leaves this box.
    this.setNextFocusableComponent(this.getParent());
  }

  //----------------------------------------------------

  public void draw (Graphics g)  {
    // no opt
  }

  public void syncDom (int x, int y, boolean isVisible)  {
    this.setLocation(x, y);
    this.setVisible(isVisible);
  }

  //--------------------------------------------------------------

  protected void processEvent(AWTEvent e)  {

    FormSelectChoicePre14 redispatchTarget = null;

    if (e instanceof KeyEvent) {
      KeyEvent ke = (KeyEvent) e;
      int key = ke.getKeyCode();

      // disable scroll down keys
      if (key==ke.VK_UP || key==ke.VK_DOWN)
        redispatchTarget = this;
    }

    if (this.docView.onComponentEvent(this, e, redispatchTarget))
      super.processEvent(e);
  }

  public void handleEvent (Event evt)  {

    // Blur events are ignored; other UI events are replayed into the combo box's own handling and
    // marked as done.
    if (((DOMEvent)evt).getTypeId() == DOMEvent.BLUR)  {
      return;
    }

    DOMUIEvent uiEvt = (DOMUIEvent)evt;
    AWTEvent sysEvt = (AWTEvent)uiEvt.getSystemEvent();
    // Using super avoids sending the replayed event back to the view through this class's
    // processEvent.
    super.processEvent(sysEvt);
    uiEvt.setDefaultDone();
  }

  //**--------------------------------------------------------------------------------------------

  public void setBorderVisible(boolean tf)  {
    // Turning the border off also makes paintComponent use Swing's painting while hidden.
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
   * Client size is the full component size, with no insets removed.
   */
  public int getClientHeight()  {
    return this.getHeight();
  }

  public int getClientWidth()  {
    return this.getWidth();
  }



}
