package ice.pilots.html4;

import java.awt.Point;

/**
 * FloatBox represents a floating box.
 * Floater boxes are layed out `in line', with the parent. 
 * <P>
 * If the floating box has no block, a dummy block is added, to enable
 * layout and painting. See inner. The inner block gets the css
 * attributes of the wrapped box.
 */
class FloatBox extends CSSBox {
	private CSSBox inner;

	/**
	 * Constructs a FloatBox.
	 * 
	 * @param	element the DNode associated with this FloatBox
	 * @param	block the box that is float. Might have any type (see above)
	 */
	FloatBox(DElement element, CSSBox block) {
		// The float wrapper takes a copy of the block's style data, so both boxes describe the
		// same style.
		super(element, new CSSAttribs(block.cssLayout.sdata, block.css), block.cssLayout);

		// Type 1 is a block and is used directly; anything else is wrapped in a new block so that
		// block layout can run.
		if (block.getType() == 1) {
			inner = block;
		} else {
			// create dummy block to make blocks layout work.

			this.inner =
				new BlockBox(element, block.css, block.cssLayout, (byte) 0);
			// inner becomes whatever addChild returns, not always the new wrapper.
			inner = inner.addChild(block);
		}

		inner.setParentBox(this);

		// The wrapper itself takes no space in the line; totalWidth is set to 1 last, after being
		// zeroed.
		height = 0;
		width = 0;
		maxWidth = 0;
		minWidth = 0;
		numBreaks = 0;
		totalWidth = 0;
		this.totalWidth = 1;
	}

	/**
	 * Forwards call to inner block
	 */
	void propagateVisibility(short misc, boolean clip) {
		inner.propagateVisibility(misc, clip);
	}

	/**
	 * The position of a FloatBox depends on its parent.
	 */
	void findAbsolutePosition(Point p) {
		CSSBox  currentParent = parentBox;

		// Climbs until a table cell or positioned box decides the origin; when neither is found, p
		// is left unchanged.
		while (currentParent != null) {

			if (currentParent instanceof TableCellBox) {
				p.x += currentParent.ox;
				// vadd, the vertical offset of the cell's content, is added to the cell's y.
				p.y += currentParent.oy + ((TableCellBox) currentParent).vadd;

				if (currentParent.parentBox != null) {
					currentParent.parentBox.findAbsolutePosition(p);
				}
				
				break;
			} else if (currentParent instanceof PositionedBox) {
				currentParent.findAbsolutePosition(p);
				break;
			} else {
				currentParent = currentParent.parentBox;
			}
		}
	}

	/**
	 * Frees its inner box
	 */
	void dispose() {
		super.dispose();
		this.element = null;

		if (inner != null) {
			inner.dispose();
			inner = null;
		}
	}

	/**
	 * Returns inner block
	 */
	CSSBox getBlock() {
		return inner;
	}

	/**
	 * Returns inner block
	 */
	CSSBox getFirstChild() {
		return inner;
	}

	/**
	 * Returns the element this FloatBox was created for
	 */
	DNode getDomNode() {
		return element;
	}

	int getType() {
		return 2;
	}

	/**
	 * Lineboxes depends on the order of floats per block. Therefore,
	 * the floater is pushed to the BlockBox it is in. From there
	 * it gets positioned.
	 */
	long getChunkDescentAscent(int first_size, int previous_size, LineBox lineBox) {
		CSSBox  parent = parentBox;

		while (parent != null && parent.getType() != 1) {
			parent = parent.parentBox;
		}

		if (parent != null) {
			((BlockBox) parent).addFloater(inner);
		}

		return 0;
	}

	public String toString() {
		DNode  node = getDomNode();
		String  name = "NoNode";

		if (node != null) {
			name = node.toString();
		}

		return "floatbox[" + name + "]";
	}

	/**
	 * Finds the child inside us
	 */
	CSSBox findChildByIndex_r(int desiredIndex, int currentIndex,
		Point relative) {

		return inner.findChildByIndex_r(desiredIndex, currentIndex, relative);
	}

	/**
	 * Calculates the index of the underlying box from the inner block
	 */
	int getCount(int currentIndex, Point coordinates) {
		return inner.getCount(currentIndex, coordinates);
	}
}
