package ice.pilots.html4.awt;

import java.awt.Panel;

class PanePanel extends Panel {
	private DocView view;
	PanePanel(DocView view) { this.view = view; }
	public boolean isFocusable() { return false; }
	public boolean isFocusTraversable() { return false; }
	/**
	 * Counts nested validations so the view can tell when a layout pass is under way.
	 */
	protected void validateTree() {
		++view.validateTreeNesting;
		try { super.validateTree(); }
		finally { view.validateTreeNesting--; }
	}
}
