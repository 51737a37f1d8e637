/*
 * A fixed script list of MIME type objects. Lookup by index goes to the array and lookup by name
 * goes to the HashArray. Both return Defs.NOT_FOUND on a miss instead of null.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;
import ice.util.alg.HashArray;

final class MimeTypeList extends DynamicList {

	NavigatorObj navigator;

	private MimeTypeObj[] mimeTypes;

	private HashArray byName;

	MimeTypeList(NavigatorObj parent, MimeTypeObj[] mimeTypes, HashArray byName) {
		this.navigator = parent;
		this.mimeTypes = mimeTypes;
		this.byName = byName;
	}

	protected int getLength() {
		return mimeTypes.length;
	}

	protected Object script_item(int index, DynEnv env) {
		// A negative or too-large index falls through to NOT_FOUND.
		if (0 <= index && index < mimeTypes.length) {
			return mimeTypes[index];
		}
		return Defs.NOT_FOUND;
	}

	protected Object script_namedItem(String name, DynEnv env) {
		Object result = byName.get(name);
		if (result==null) {
			result = Defs.NOT_FOUND;
		}
		return result;
	}

}
