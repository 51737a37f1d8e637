/*
 * Parses a length-list attribute, split on whitespace and commas, into parallel value and type
 * arrays that callers read through the getters. Type 0 is a plain number with an optional px
 * suffix, 1 holds a percent sign and 2 an asterisk. A token that throws stops the loop, and the
 * remaining entries stay 0.
 */
package ice.pilots.html4;

import ice.debug.Debug;

import java.util.StringTokenizer;

final class CoordsList{
    private int[] values;
    private int[] types;

    private int value;
    private int type;

    CoordsList(String attr){
	StringTokenizer st = new StringTokenizer(attr, " \t\n\r,");
	int count = st.countTokens();
	values = new int[count];
	types = new int[count];
	try{
	    String ss;
	    for (int index = 0; st.hasMoreElements(); index++){
		ss = st.nextToken();
		parseToken(ss);
		values[index] = value;
		types[index] = type;
	    }
	}catch(Exception ex){
	    Debug.ex(ex);
	}
	// A lone plain zero such as "0" becomes 100 of type 1. The count test runs first, so an empty
	// attribute never reads index 0.
	if (count == 1 && types[0] == 0 && values[0] == 0){ 
	    types[0] = 1;
	    values[0] = 100;
	}
    }

    private void parseToken(String tok){
	value = 0;

	if (tok.indexOf("%") != -1){
	    type = 1;
	}else if (tok.indexOf("*") != -1){
	    type = 2;
	    // The value starts at 1 so a bare "*" counts as weight 1, and "2*" gives weight 2.
	    value = 1;
	}else{
	    type = 0;
	    if (tok.endsWith("px")) 
		tok = tok.substring(0, tok.length() - 2);
	}

	// This drops the last character, on the assumption that % or * ends the token: "50%" leaves
	// "50".
	if (type > 0) tok = tok.substring(0, tok.length() - 1);
	try{
	    value += CSSUtil.parseIntAsFloat(tok) - (type == 2 && tok.length() > 0 ? 1 : 0);
	}catch(Exception ex){
	}

    }

    int[] getListOfValues(){
	return values;
    }

    int[] getListOfTypes(){
	return types;
    }

}
