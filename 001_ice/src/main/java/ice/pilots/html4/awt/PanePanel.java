package ice.pilots.html4.awt;

import java.awt.Panel;

class PanePanel extends Panel {
	private DocView view;
	PanePanel(DocView view) { this.view = view; }
	public boolean isFocusable() { return false; }
	public boolean isFocusTraversable() { return false; }
	/**
	 * Counts nested validations so the view can tell when a layout pass is under way. DocPanel
	 * calls it outside a validation too, so it takes the tree lock that Container.validateTree
	 * requires.
	 */
	protected void validateTree() {
		synchronized (getTreeLock()) {
			++view.validateTreeNesting;
			try { super.validateTree(); }
			finally { view.validateTreeNesting--; }
		}
	}
}
