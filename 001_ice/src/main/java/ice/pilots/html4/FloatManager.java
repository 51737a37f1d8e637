/*
 * Tracks floated boxes during a block's layout, keeping the placed left and right float rectangles
 * as two stacks alongside a running vertical position, currentY. Callers queue floats with
 * addFloater. advance then moves currentY down, pops the floats it has passed, and places each
 * queued float at the first downward offset with a wide enough gap between the left floats' right
 * edges and the right floats' left edges. The range queries report the free horizontal span at a
 * given offset below currentY, and clearLeft, clearRight and skipTill drop floats and move below
 * them.
 */
package ice.pilots.html4;

import java.awt.Rectangle;

class FloatManager {
	/**
	 * firstFloater through lastFloater lists every float added, linked through each box's next
	 * field, which addFloater overwrites. pendingFloaters points at the first float not yet
	 * placed.
	 */
	private CSSBox  firstFloater;
	private CSSBox  lastFloater;
	private CSSBox  pendingFloaters;
	/**
	 * Only the first leftCount or rightCount slots are live; removal pops the most recently pushed
	 * rectangle.
	 */
	private Rectangle  leftFloats[];
	private Rectangle  rightFloats[];
	private int  leftCount;
	private int  rightCount;
	private int  originX;
	/**
	 * The right edge of the free width (see
	 * getAvailableRange).
	 */
	private int  rightEdge;
	/**
	 * Deflections are measured from this position; advance, clearLeft, clearRight and skipTill
	 * only move it down.
	 */
	private int  currentY;

	FloatManager(int originX, int rightEdge) {
		this.originX = originX;
		this.rightEdge = rightEdge;
	}

	/**
	 * The array starts with 10 slots and doubles when full.
	 */
	void pushLeftFloaters(Rectangle box) {
		if (leftFloats == null) {
			leftFloats = new Rectangle[10];
		} else {
			if (leftFloats.length == leftCount) {
				Rectangle  boxes[] = new Rectangle[2 * leftFloats.length];

				System.arraycopy(leftFloats, 0, boxes, 0, leftCount);
				leftFloats = boxes;
			}
		}

		leftFloats[leftCount++] = box;
	}

	void pushRightFloaters(Rectangle box) {
		if (rightFloats == null) {
			rightFloats = new Rectangle[10];
		} else {
			if (rightFloats.length == rightCount) {
				Rectangle  boxes[] = new Rectangle[2 * rightFloats.length];

				System.arraycopy(rightFloats, 0, boxes, 0, rightCount);
				rightFloats = boxes;
			}
		}

		rightFloats[rightCount++] = box;
	}

	private void removeRightFloater() {
		rightFloats[rightCount - 1] = null;
		rightCount--;
	}

	private void removeLeftFloater() {
		leftFloats[leftCount - 1] = null;
		leftCount--;
	}

	int getAvailableX() {
		return getAvailableXAtY(0);
	}

	int getAvailableWidth() {
		return getAvailableWidthAtY(0);
	}

	int getAvailableWidthAtY(int y) {
		int  value[] = getAvailableRange(y);

		return value[1] - value[0];
	}

	int getAvailableXAtY(int y) {
		return getAvailableRange(y)[0] - originX;
	}

	/**
	 * The box is appended even if it is already listed. The first box added since the last advance
	 * starts the pending run.
	 */
	void addFloater(CSSBox box) {
		if (pendingFloaters == null) {
			// first pending floater
			pendingFloaters = box;
		}

		if (firstFloater != null) {
			lastFloater.next = box;
			box.next = null;
			lastFloater = box;
		} else {
			firstFloater = lastFloater = box;
			box.next = null;
		}
	}

	boolean containsNewFloaters() {
		return (pendingFloaters != null);
	}

	boolean contains(CSSBox box) {
		CSSBox  inner;

		inner = firstFloater;

		while (inner != null) {
			if (inner == box) {
				return true;
			}

			inner = inner.next;
		}

		return false;
	}

	// moves below all left floaters and returns the distance moved

	int clearLeft() {
		// Pops every left float while tracking the lowest bottom. For example, currentY 100 with
		// floats ending at 140 and 180 moves currentY to 180 and returns 80.
		int  y = this.currentY;

		while (leftCount > 0) {
			Rectangle  r = leftFloats[leftCount - 1];

			if (r != null) {
				if (r.y + r.height > y) {
					y = r.y + r.height;
				}
			}

			removeLeftFloater();
		}

		int  extra = y - this.currentY;

		this.currentY += extra;

		return extra;
	}

	// moves below all right floaters and returns the distance moved

	int clearRight() {
		int  y = this.currentY;

		while (rightCount > 0) {
			Rectangle  r = rightFloats[rightCount - 1];

			if (r != null) {
				if (r.y + r.height > y) {
					y = r.y + r.height;
				}
			}

			removeRightFloater();
		}

		int  extra = y - this.currentY;

		this.currentY += extra;

		return extra;
	}

	/**
	 * Empties both stacks and returns the distance from currentY to the lowest float bottom, or 0
	 * if none reaches below it.
	 */
	int skipTill(int y) {
		int  heightmax = this.currentY;

		while (leftCount > 0) {
			Rectangle  r = leftFloats[leftCount - 1];

			if (r != null) {
				if (r.y + r.height > heightmax) {
					heightmax = r.y + r.height;
				}
			}

			removeLeftFloater();
		}

		while (rightCount > 0) {
			Rectangle  r = rightFloats[rightCount - 1];

			if (r != null) {
				if (r.y + r.height > heightmax) {
					heightmax = r.y + r.height;
				}
			}

			removeRightFloater();
		}

		int  skipped = heightmax - this.currentY;
		this.currentY += skipped;

		return skipped;
	}

	/**
	 * Returns int array: value1 is y position (deflection) of drop. value2, 3
	 * are minx, maxx
	 */
	private int[] findPosition(int width) {
		int  deflection = 0;
		int  value[] = new int[3];
		// A width wider than the full span never fits. The search then steps past floats until
		// none remain and returns the whole span.
		boolean  clear = (width <= (this.rightEdge - this.originX));

		while (true) {
			int  myorigin = this.originX;
			int  myRightEdge = this.rightEdge;

			int  values[] = getAvailableRange(deflection);
			int  x1 = values[0];
			int  x2 = values[1];

			if (clear && ((x2 - x1) >= width)) {
				// found!
				value[0] = deflection;
				value[1] = x1;
				value[2] = x2;

				return value;
			}

			int  skip;

			// skip by the smaller of the non-zero floater heights
			// on the left and right side

			if (values[2] != 0 &&
					values[3] != 0) {

				// Steps by the smaller of the two limiting float heights, or by the only one
				// present. For example, width 200 in range 0 to 500 with a left float ending at
				// 350 and 40 tall leaves 150 free, so the next try is at deflection 40.
				skip = Math.min(values[2],
							values[3]);
			} else {
				skip = Math.max(values[2],
							values[3]);
			}

			if (skip == 0) {

				// no floaters

				value[0] = deflection;
				value[1] = this.originX;
				value[2] = this.rightEdge;

				return value;
			}

			deflection += skip;
		}
	}

	/**
	 * Returns int array: min x, max x, height of the limiting left
	 * floater and height of the limiting right floater
	 */
	private int[] getAvailableRange(int deflection) {
		if (deflection < 0) {
			throw  new IllegalArgumentException(
				"Y deflection cannot be < 0, value: " + deflection);
		}

		int  values[] = new int[4];
		values[0] = this.originX; // start with free space, adjust for floaters
		values[1] = this.rightEdge; // start with free space, adjust for floaters
		values[2] = 0;
		values[3] = 0;

		// The rightmost right edge among left floats covering currentY + deflection raises the
		// minimum x, and that float's height is recorded.
		for (int i = 0; i < leftCount; i++) {
			Rectangle  floater = leftFloats[i];

			if (floater.y <= (currentY + deflection) &&
					(floater.y + floater.height) > (currentY + deflection)) {

				if ((floater.x + floater.width) > values[0]) {
					values[0] = floater.x + floater.width;
					values[2] = floater.height;
				}
			}
		}

		// The leftmost x among covering right floats lowers the maximum x.
		for (int i = 0; i < rightCount; i++) {
			Rectangle  floater = rightFloats[i];

			if (floater.y <= (currentY + deflection) &&
					(floater.y + floater.height) >= (currentY + deflection)) {

				if (floater.x < values[1]) {
					values[1] = floater.x;
					values[3] = floater.height;
				}
			}
		}

		return values;
	}

	void advance(int dy) {
		this.currentY += dy;

		// Pops from the top of each stack only while the float ends at or above the new position.
		// It stops at the first float still reaching below, even if older floats under it have
		// already ended.
		while (leftCount > 0) {
			Rectangle  r = leftFloats[leftCount - 1];

			if (r != null) {
				if (r.y + r.height > currentY) {
					break;
				}
			}

			removeLeftFloater();
		}

		while (rightCount > 0) {
			Rectangle  r = rightFloats[rightCount - 1];

			if (r != null) {
				if (r.y + r.height > currentY) {
					break;
				}
			}

			removeRightFloater();
		}

		if (pendingFloaters != null) {
			CSSBox  floater = pendingFloaters;

			while (floater != null) {
				// Reserves the float's size plus twice its ox/oy. placeLeft and placeRight set the
				// rectangle's x and y and add them onto the box's ox/oy.
				Rectangle  r = new Rectangle(0, 0,
					floater.width + 2 * floater.ox,
					floater.height + 2 * floater.oy);

				// A float with neither FLOATS_LEFT nor FLOATS_RIGHT is skipped and reserves no
				// space.
				if ((floater.css.do_floats & CSSAttribs.FLOATS_LEFT) != 0) {

					// left floater

					placeLeft(floater, r);

					pushLeftFloaters(r);
				} else if ((floater.css.do_floats & CSSAttribs.FLOATS_RIGHT) != 0) {
					placeRight(r, floater);

					pushRightFloaters(r);
				}

				floater = floater.next;
			}

			pendingFloaters = null;
		}
	}

	private void placeRight(Rectangle r, CSSBox fb) {
		int  pos[] = findPosition(fb.width);

		r.y = this.currentY + pos[0];
		fb.oy += r.y;
		// Aligns the box to the right end of the gap, less its margins. For example, a gap ending
		// at 500 with width 120 and margins 5 and 5 gives x 370.
		r.x = pos[2] - fb.width -
				 fb.css.margin_right - fb.css.margin_left;

		fb.ox += r.x;
	}

	private void placeLeft(CSSBox fb, Rectangle r) {
		int  pos[] = findPosition(fb.width);

		r.y = this.currentY + pos[0];
		fb.oy += r.y;
		r.x = pos[1];
		fb.ox += pos[1];
	}

	/**
	 * Moves both edges of the free span; floats already placed keep their rectangles.
	 */
	void translate(int dLeft, int dRight) {
		originX += dLeft;
		rightEdge += dRight;
	}

	boolean  hasActiveFloaters() {
		return (leftCount > 0 || rightCount > 0);
	}
	
	CSSBox getFirstFloater() {
		return firstFloater;
	}
}
