/*
 * Shows an HTML file-upload input as a Swing panel holding a text field and a Browse button that
 * opens a file chooser. Every change to the field's text, whether typed or set from the chooser,
 * is copied into the input element's value through the DocumentListener callbacks. Attribute
 * changes on the element come back through onElementAttrChange and re-run syncFromElement. The
 * text is recorded when focus is gained, and a permanent focus loss with different text fires the
 * element's change event. When the panel is not showing, paintChildren lays out and draws a
 * fixed-size picture of both controls.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormInputUpload extends JPanel implements ObjectPainter, DocumentListener, Movable, ActionListener {

  private DocView docView;
  private DInputElement inputElement;
  private ObjectBox box;

  private JTextField textField = null;
  private JButton browseButton = null;
  private JInternalFrame dialogFrame = null;
  private JFileChooser fileChooser = null;

  /**
   * Starts at 100 and is replaced by the element's max length whenever that is non-zero.
   */
  private int maxLength = 100;
  /**
   * Text recorded when focus was gained; reset to null after each permanent focus loss so the next
   * focus session takes a fresh snapshot.
   */
  private String valueOnFocus;

  //-----------------------------------------------------------------------

  FormInputUpload (DocView doc, DElement elem)  {

    this.docView = doc;

    this.inputElement = (DInputElement)elem;
    this.textField = new JTextField();
    this.browseButton = new JButton("Browse");
    this.fileChooser = new JFileChooser(".");
    this.dialogFrame = new JInternalFrame();

    // The field is still empty here, so a non-null, non-empty element value is reset to the empty
    // string by this sync.
    this.syncFromElement();

    int cols = this.inputElement.getAttributeAsInt("size");
    // A size of zero or less falls back to 20 columns.
    if (cols <= 0)  cols = 20;
    this.textField.setColumns(cols);

    setLayout(new BorderLayout());
    this.add(this.textField, "Center");
    this.add(this.browseButton, "East");

    this.textField.setBackground(Color.white);
    this.textField.setFont(new Font("Monospaced", Font.PLAIN, 12));

    // Enabling these masks routes key, mouse and focus events through processEvent even though no
    // listeners are registered on the panel itself.
    this.enableEvents(AWTEvent.KEY_EVENT_MASK +
                      AWTEvent.MOUSE_EVENT_MASK +
                      AWTEvent.FOCUS_EVENT_MASK);

    this.browseButton.addActionListener(this);
    // setText from the chooser also fires these callbacks, so picking a file updates the element.
    this.textField.getDocument().addDocumentListener(this);

    this.validateTree();
  }

  public void paintComponent (Graphics g)  {
    if (isShowing())  {
      super.paintComponent(g);
    }
  }

  public void paintChildren (Graphics g)  {

    if (isShowing())  {
      super.paintChildren(g);
      return;
    }

    // Not showing: lay out the children by hand and paint a static image
    // of the text field and the browse button.

    this.browseButton.setBounds(154, 5, 78, 26);
    // Fixed bounds: the field is at x 5 with width 144, and the button starts at x 154, just past
    // the field's 2-pixel frame.
    this.textField.setBounds(5, 7, 144, 21);

    g.setColor(Color.lightGray);
    g.drawRect(0, 0, this.textField.getBounds().width+2, this.textField.getBounds().height+2);
    // Shifts inside the frame drawn above; the next translate moves the origin to the right of the
    // frame, for example 1 + 144 + 2 = 147 in x and back to 0 in y.
    g.translate(1,1);
    this.textField.paint(g);
    g.translate(this.textField.getBounds().width+2, -1);

    String text = this.browseButton.getText();

    g.setFont(this.browseButton.getFont());
    FontMetrics metrics = g.getFontMetrics();
    // Width and descent are taken from the panel's font, not from the button font set on g.
    metrics = getFontMetrics(getFont());
    int descent = metrics.getDescent();
    int strlen = metrics.stringWidth(text);

    g.setColor(Color.lightGray);
    g.fill3DRect(0, 0, this.browseButton.getBounds().width, this.browseButton.getBounds().height-2, true);
    if (!this.inputElement.getDisabled())
      g.setColor(Color.black);
    else
      g.setColor(Color.gray);
    // Centres the label across the button width, e.g. (78 - strlen) / 2, with the baseline at half
    // of the 26-pixel height (13) plus the descent.
    g.drawString(text, (this.browseButton.getBounds().width-strlen)/2, (this.browseButton.getBounds().height/2) + descent);

  }

  /**
   * Copies the readonly, disabled and maxlength state into the field, then forces the element's
   * value back to the field's text.
   */
  private void syncFromElement()  {

    // readonly flag
    this.textField.setEditable(!this.inputElement.getReadOnly());

    // disabled flag
    this.textField.setEnabled(!this.inputElement.getDisabled());

    // maxlength
    int ml = this.inputElement.getMaxLength();
    // Zero leaves the previous limit, 100 at first, in place.
    if (ml != 0)
      this.maxLength = ml;

    // value: only the user picks the file, so the element keeps what the field shows
    String val = this.inputElement.getValue();
    // A null value is left as it is; any other value that differs from the field is overwritten
    // with the field's text.
    if (val != null && !val.equals(this.textField.getText()))
      this.inputElement.setValue(this.textField.getText());

  }

  // DocumentListener ifc -- called by document of the text field

  public void insertUpdate (DocumentEvent e)  {
    // Each edit pushes the whole current text, not just the changed part.
    this.inputElement.setValue(this.textField.getText());
  }
  public void removeUpdate (DocumentEvent e)  {
    this.inputElement.setValue(this.textField.getText());
  }
  public void changedUpdate (DocumentEvent e)  {
    this.inputElement.setValue(this.textField.getText());
  }

  /**
   * Any attribute change re-runs the full sync, including the value overwrite.
   */
  public void onElementAttrChange (DElement elem, DAttr attr)  {
    this.syncFromElement();
  }

  //----------------------------------------------------

  public void dispose()  {
    Container parent = this.getParent();
    if (parent != null)
      parent.remove(this);
  }

  public void setBox (ObjectBox b)  {
    this.box = b;
    // Hands the new box and this component to the view, which takes care of its place in the AWT
    // tree.
    this.docView.checkAwtTree(b, this);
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

  /**
   * Returning false lets Tab and Shift-Tab reach the component as ordinary key events instead of
   * being used for focus traversal.
   */
  public boolean getFocusTraversalKeysEnabled ()  {
    return false;
  }

  public boolean isFocusable ()  {
    return true;
  }

  public boolean isFocusTraversable ()  {
    return false;
  }

  //----------------------------------------------------

  public void draw (Graphics g)  {
    // A visible component paints itself, so only a hidden one gets this light-gray outline.
    if (this.isVisible())  return;
    g.setColor(Color.lightGray);
    g.drawRect(0, 0, this.getSize().width-1, this.getSize().height-1);
  }

  public void syncDom (int x, int y, boolean isVisible)  {
    this.setLocation(x, y);
    // Validation runs only when the layout is invalid, before the visibility change.
    if (!this.isValid())
      this.validate();
    this.setVisible(isVisible);
  }

  //----------------------------------------------------

  public void actionPerformed (ActionEvent e) {

    this.fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
    this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    File f = null;
    // With empty text no file is preselected; otherwise the current path is offered as the
    // starting selection.
    if (this.textField.getText().length() != 0)
      f = new File(this.textField.getText());

    if (f != null)
      this.fileChooser.setSelectedFile(f);

    // Blocks until the dialog closes; cancelling, or approving with no file, leaves the text
    // unchanged.
    int istat = this.fileChooser.showDialog(this.dialogFrame, "Choose");
    if (istat == JFileChooser.APPROVE_OPTION) {
      File selectedFile = this.fileChooser.getSelectedFile();
      if (selectedFile != null) {

        String path = selectedFile.toString();
        this.textField.setText(path);  // on screen view

      }
    }
  }

  //----------------------------------------------------

  protected void processEvent (AWTEvent e)  {
    // The view decides first; normal Swing dispatch runs only when onComponentEvent returns true.
    if (this.docView.onComponentEvent(this, e))
      super.processEvent(e);    // default dispatch to listeners, etc.
  }

  protected void processFocusEvent (FocusEvent e)  {
    int id = e.getID();
    if (id == e.FOCUS_GAINED)
      this.onFocusGained(e);
    else if (id == e.FOCUS_LOST)
      this.onFocusLost(e);
    // Swing's focus handling always runs after the snapshot or the change check.
    super.processFocusEvent(e);    // default dispatch to listeners, etc.
  }

  //------------------------------------------

  private void onFocusGained (FocusEvent e)  {
    // A second focus gain before a loss keeps the first snapshot.
    if (this.valueOnFocus == null)
      this.valueOnFocus = this.textField.getText();
  }

  private void onFocusLost (FocusEvent e)  {
    // Temporary losses keep the snapshot, so the change fires only once focus really leaves.
    if (e.isTemporary())  return;
    if (!this.textField.getText().equals(this.valueOnFocus)) {
      this.inputElement.dispatchChange();
    }
    this.valueOnFocus = null;
  }

  //----------------------------------------------------

  public void setBorderVisible (boolean tf) {
    // no opt
  }

  public void setFontHints (CSSAttribs atts)  {
    // no opt
  }

  public int getClientHeight()  {
    // Uses the border insets; with no border set they are zero.
    Insets insets = getInsets();
    return getHeight() - insets.top - insets.bottom;
  }

  /**
   * Like getClientHeight, this subtracts the border insets, which are zero when no border is set.
   */
  public int getClientWidth()  {
    Insets insets = getInsets();
    return getWidth() - insets.left - insets.right;
  }



}
