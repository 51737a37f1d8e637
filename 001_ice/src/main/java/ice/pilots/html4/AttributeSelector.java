/*
 * Holds one CSS attribute condition: presence, exact match, whitespace-separated list member (~=)
 * or hyphen-prefix match (|=). match tests the attribute value of a DElement, and toString prints
 * the condition back in selector syntax. In non-strict mode, attributes in namespace id 3 are
 * compared case-insensitively: the expected value is lowercased once here and the element's value
 * on each match.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

class AttributeSelector {

	Names names;
	private int attrId;
	private String value;
	private int matchType;
	// For compatibility rules:
	private boolean lowerCase = false;

	static final int MATCH_EXACT                = 0;
	static final int MATCH_IN_SPACE_SEPARATED_LIST  = 1;
	static final int MATCH_IN_HYPHEN_SEPARATED_LIST = 2;

	AttributeSelector(Names names, int attrId, String value, int matchType) {
		this.names = names;
		this.attrId = attrId;
		this.value = value;
		this.matchType = matchType;
		if (!DDocument.STRICT && value != null && names.getAttrNamespaceId(attrId) == 3) {
			lowerCase = true;
			this.value = CharKit.toLowerCase(value);
		}
	}

	String getClassKey() {
		// Only attribute id 21 yields a class key, and toString prints that same case as ".value".
		if (attrId == 21) return value;
		else return null;
	}

	boolean match(DElement elt) {
		String attVal = elt.getAttribute(attrId);
		if (attVal != null) {
			// A null value makes the selector a presence test, so any non-null attribute matches.
			if (value == null) return true;
			if (lowerCase) attVal = CharKit.toLowerCase(attVal);
			if (matchType == MATCH_EXACT) {
				if (attVal.equals(value)) return true;
			} else if (matchType == MATCH_IN_SPACE_SEPARATED_LIST) {
				// Every occurrence is tried until one is bounded by whitespace or by the string
				// ends. For value "b" in "ab b", position 1 fails because 'a' precedes it, and
				// position 3 matches.
				int pos = attVal.indexOf(value);
				while (pos >= 0) {
				boolean okLeft = true;
				boolean okRight = true;
				if (pos > 0) {
					char ch = attVal.charAt(pos-1);
					okLeft = (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r');
				}
				if (pos >= 0 && pos+value.length() < attVal.length()){
					char ch = attVal.charAt(pos+value.length());
					okRight = (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r');
				}
				if (pos >= 0 && okLeft && okRight) {
					return true;
				}
				// The next search starts one character past the current hit, so overlapping
				// occurrences are also tried.
				pos = pos < attVal.length() ? attVal.indexOf(value, pos+1) : -1;
				}
			} else if (matchType == MATCH_IN_HYPHEN_SEPARATED_LIST) {
				// The value must be the whole attribute or be followed by '-', e.g. "en" matches "en"
				// and "en-GB".
				if (attVal.startsWith(value) && (value.length() == attVal.length() || attVal.charAt(value.length()) == '-')) return true;
			}
		}
		// A missing attribute, or a value that fails its match type, ends here.
		return false;
	}

	public String toString() {
		String attName = names.getAttrName(attrId);
		if (value == null) {
			return new StringBuffer().append("[").append(attName).append("]").toString();
		} else if (matchType == MATCH_EXACT) {
			if (attrId == 21)
				return new StringBuffer().append(".").append(value).toString();
			else
				return new StringBuffer().append("[").append(attName).append("=").append(value).append("]").toString();
		} else if (matchType == MATCH_IN_SPACE_SEPARATED_LIST) {
			return new StringBuffer().append("[").append(attName).append("~=").append(value).append("]").toString();
		} else if (matchType == MATCH_IN_HYPHEN_SEPARATED_LIST) {
			return new StringBuffer().append("[").append(attName).append("|=").append(value).append("]").toString();
		}
		// A match type outside the three constants prints as an empty string.
		return "";
	}
}
