package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/*
 * This is a text field for a filename with a button in the right to view FileDialog.
 */
class FormInputUpload extends Panel implements ObjectPainter, TextListener, Movable, ActionListener {

	private DocView view;
	private DInputElement element;
	private ObjectBox box;

	private TextField textField = null;
	private Button browseButton = null;
	private Frame frame = null;
	private FileDialog fileDialog = null;

	// for validation
	private int maxLength = 100;
	// for checking if the value is changed
	private String savedText;

	//{{{ FormInputUpload constructor
	FormInputUpload(DocView view, DElement element) {
		this.view = view;
		this.element = (DInputElement)element;

		textField = new TextField();
		browseButton = new Button( "Browse");
		// The file dialog needs a Frame owner. This hidden frame is created once per field and
		// kept for its lifetime.
		frame = new Frame();
		fileDialog = new FileDialog( frame);

		browseButton.setBackground(Color.lightGray);

		syncWithElement();

		int sz = this.element.getAttributeAsInt("size");
		// A missing, zero or negative size attribute falls back to 20 columns.
		if (sz <= 0) sz = 20;
		textField.setColumns( sz);

		setLayout( new BorderLayout());
		add( textField, BorderLayout.CENTER);
		add( browseButton, BorderLayout.EAST);

		textField.setBackground(Color.white);
		// The text field always uses a 12-point monospaced font; setFontHints leaves it unchanged.
		textField.setFont( new Font("Monospaced", Font.PLAIN, 12));
		enableEvents(AWTEvent.KEY_EVENT_MASK + AWTEvent.FOCUS_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK);
		// register listener for textfield and button
		textField.addTextListener(this);
		browseButton.addActionListener(this);
	}
	//}}}
	
	//{{{ syncWithElement method
	private void syncWithElement() {
		textField.setEditable(!element.getReadOnly());
		textField.setEnabled(!element.getDisabled());
		int ml = element.getMaxLength(); 
		// without a positive limit the default of 100 is kept
		if (ml > 0) maxLength = ml;

		// handle a dynamically changed value
		String val = element.getValue();
		String oldVal = textField.getText();
		// we must do this test to stop reflow:
		if (val != null && !val.equals(oldVal)) {
			textField.setText(val);
			try {
				textField.setCaretPosition(val.length()); // to show end of an over-long value
			} catch (java.awt.IllegalComponentStateException e2) {}
		}
	}
	//}}}

	//{{{ textValueChanged() method
	/**
	 * e.g. For a long value that gets entered rapidly, truncate in the field and replace in the DElement.
	 */
	public void textValueChanged( TextEvent e) { 
		String newVal = textField.getText();
		// Text past the limit is cut off and the caret is put at the end, since the input was
		// truncated.
		if (newVal.length() > maxLength) {
			newVal = newVal.substring(0, maxLength);
			textField.setText(newVal);
			try {
				textField.setCaretPosition(maxLength);
			} catch (java.awt.IllegalComponentStateException e2) {}
		}
		// Unlike the text input, the element is written on every text change, even when the value
		// is equal.
		element.setValue(newVal);
	}
	//}}}
	
	public void onElementAttrChange(DElement elem, DAttr at) { syncWithElement(); }
	
	//{{{ dispose() method
	public void dispose() { 
		Container p = getParent();
		if (p!=null) p.remove(this);
	}
	//}}}
  
	//{{{ setBox() method
	public void setBox(ObjectBox box) { this.box = box; view.checkAwtTree(box, this); }
	//}}}
	
	//{{{ getBox() method
	public ObjectBox getBox() { return box; }
	//}}}
	
	public int getPrefWidth() { return getPreferredSize().width; }
	public int getPrefHeight() { return getPreferredSize().height; }
	public void setPainterSize(int w, int h) { setSize(w, h); }
	public boolean getFocusTraversalKeysEnabled() { return false; } //getFocusTraversalKeysEnabled
	public boolean isFocusable() { return true; }
	public boolean isFocusTraversable() { return false; }
	
	//{{{ draw() method
	public void draw(Graphics g) {
		if (isVisible()) return; // AWT will draw
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	}
	//}}}
	
	//{{{ syncDom() method
	public void syncDom(int x, int y, boolean visible) {
		setLocation(x, y);
		// Laying out the panel before it is shown keeps the text field and button from showing at
		// zero size.
		if (!isValid()) validate();
		setVisible(visible);
	}
	//}}}

	//{{{ actionPerformed() method
	public void actionPerformed( ActionEvent e) {
		// show() blocks until the dialog closes, so getFile can be read directly afterwards.
		fileDialog.show();
		// no file is chosen when the dialog is cancelled
		if (fileDialog.getFile() == null) return;
		String selFile = fileDialog.getDirectory() + fileDialog.getFile();
		// setText fires textValueChanged, which applies maxLength and updates the element.
		textField.setText( selFile);
	}
	//}}}
	
	//{{{ processEvent() method
	protected void processEvent(AWTEvent e) { 
		if (view.onComponentEvent(this, e)) {
			super.processEvent(e);
		}
	}
	//}}}
	
	//{{{ processFocusEvent() method
	// to be able to dispatch a change event when the focus is lost
	protected void processFocusEvent( FocusEvent e) { 
		int id = e.getID();
		if (id==FocusEvent.FOCUS_GAINED)
			onFocusGained( e);
		else if (id==FocusEvent.FOCUS_LOST)
			onFocusLost( e);
		// The change check runs before the superclass delivers the focus event to listeners.
		super.processFocusEvent(e);
	}
	//}}}
	
	//{{{ onFocusGained() method
	private void onFocusGained( FocusEvent e) {
		if (savedText==null) savedText = textField.getText();
	}
	//}}}
	
	//{{{ onFocusLost() method
	private void onFocusLost( FocusEvent e) {
		// A temporary loss, such as when the dialog opens, does not count as leaving the field.
		if (e.isTemporary()) return; 
		if (!textField.getText().equals( savedText)) element.dispatchChange();
		savedText = null;
	}
	//}}}
	
	//{{{ setBorderVisible() method
	public void setBorderVisible(boolean b) { }
	//}}}
	
	//{{{ setFontHints() method
	public void setFontHints(CSSAttribs cssa) { }
	//}}}
	
	//{{{ getClientHeight() method
	public int getClientHeight() {
		return getSize().height;
	}
	//}}}
	
	//{{{ getClientWidth() method
	public int getClientWidth(){
		return getSize().width;
	}
	//}}}
}
