package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;
import ice.storm.Viewport;

/**
 * DynamicList implementation to expose the frames of the window as Array
 * obejcts.
 */
public final class FramesList extends DynamicList {

	private WindowObj window;

	/**
	 * The constructor for internal use only.
	 */
	FramesList(WindowObj wo) {
		window = wo;
	}

	/**
	 * Override of getLength method according to DynamicList contract. The
	 * result is the number of frame array members.
	 * 
	 */
	protected int getLength() {
		// Only children flagged as frame array members are counted; other child viewports are
		// skipped.
		Viewport v = window.theView.getFirstChild();
		int count = 0;
		while (v != null) {
			if (v.isFrameArrayMember()) {
				count++;
			}
			v = v.getNextSibling();
		}
		return count;
	}

	/**
	 * Retieves the frame at position i in list. Positioning is zero-based.
	 */
	private DynamicObject frameAt(int i) {
		// i counts down only on members, so 0 is the first member. A negative or too-large index
		// runs past the last child and gives null.
		Viewport v = window.theView.getFirstChild();
		while (v != null) {
			if (v.isFrameArrayMember()) {
				if (i == 0) {
					break;
				}
				i--;
			}
			v = v.getNextSibling();
		}
		return v == null ? null : v.getWindowObj();
	}

	/**
	 * Finds the frame referred to by its name.
	 * 
	 * @param name
	 *            The name of the frame.
	 * @return The non-null reference of WindowObj or null if no found.
	 */
	public DynamicObject getFrameByName(String name) {
		Viewport v = window.theView.getFirstChild();
		while (v != null) {
			// Every member needs a non-null name. The match is exact and case-sensitive.
			if (v.isFrameArrayMember() && v.getName().equals(name)) {
				break;
			}
			v = v.getNextSibling();
		}
		return v == null ? null : v.getWindowObj();
	}

	/**
	 * Override of the script_item dynamic method implementation. Returns the
	 * frame at the given index or null.
	 * 
	 * @param i
	 *            The zero-based index of the frame.
	 */
	protected Object script_item(int i, DynEnv env) {
		return frameAt(i);
	}

	/**
	 * Override of the script_namedItem dynamic method implementation. If the
	 * first attempt to find the named frame fails, the frame list of the pilot
	 * is updated and new search is taken place.
	 * 
	 * @param name
	 *            The name of the frame.
	 * @return The frame or null if not found.
	 */
	protected Object script_namedItem(String name, DynEnv env) {
		DynamicObject result = getFrameByName(name);
		if (result == null) {
			// On a miss, the pilot's frame list is refreshed once and the search runs one more
			// time, which picks up frames added since the last update.
			window.theView.getPilot().updateFrameList();
			result = getFrameByName(name);
		}
		return result;
	}

	/**
	 * Override of Object.toString() method.
	 * 
	 * @return Printable description of this node.
	 */
	public String toString() {
		return new StringBuffer().append("[FramesList: ").append(getLength())
				.append("]").toString();
	}

}
