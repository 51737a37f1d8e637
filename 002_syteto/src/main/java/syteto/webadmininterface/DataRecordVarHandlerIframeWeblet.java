package syteto.webadmininterface;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdWebletInterface;

/**
 * Weblet that writes HTML fragments for the var handler pages: link and icon builders plus error
 * and warning pages. None of them write HTML or BODY tags.
 */
public class DataRecordVarHandlerIframeWeblet implements HttpdWebletInterface {

	// --- ERROR AND WARING PAGES -----------------------------------------------------------
	
	// ERROR PAGE: not enough vars defined
	private void displayErrorNotEnoughVarsDefind(HttpRequest request, HttpResponse response, int numOfVarsExtract, int index, int displayIndex) {
		// A count of 0 or 1 reads "no variables"; "not enough" appears only from 2 upward.
		String postUpString = numOfVarsExtract > 1 ? "not enough" : "no";
		// The Back link reloads this same request path by GET, with index and displayIndex in the
		// query string, so the user lands on the same record and display position as before.
		String backHrefVal = request.getRequest() + "?index=" + index + "&displayIndex=" + displayIndex;
		
		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
		// a headline
		response.println("<TR>");
		response.println("<TD NOWRAP><B>Input Error: unable to assign var</B></TD>");
		response.println("<TD ALIGN=RIGHT><A HREF=\"" + backHrefVal + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedLeft13x15.gif\" WIDTH=13 HEIGHT=15 BORDER=0 TITLE=\"Back\"></A></TD>");
		response.println("<TD>&nbsp;</TD>");
		response.println("</TR><TR>");
		// COLSPAN=3 matches the three cells of the headline row above: text, back arrow and an
		// empty cell.
		response.println("<TD NOWRAP COLSPAN=3><B>Currently there are " + postUpString + " variables<BR>defined.</B></TD>");
		response.println("</TR>");
		
		response.println("</TABLE>");
		
		// logic description
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
		response.println("<SMALL><FONT COLOR=RED>Variables must first be extracted before they can be assigned.<BR>");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
		response.println("Possible var sources are:<BR>- extracts of the response header or the response<BR>&nbsp;&nbsp;content of a previous URL call<BR>- input files<BR>- user input fields<BR>- output parameter of load test plug-ins<BR>- initialized stand-alone variables</FONT></SMALL><BR>");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
		
		// picture-diagram
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerWaningExample2.gif\" WIDTH=161 HEIGHT=122><BR>");
		// picture-diagram
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");		
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerWaningExample.gif\" WIDTH=215 HEIGHT=140><BR>");
		
		// finder-menu hint
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
		// Both links call PopupWindowVarFinder(). This output does not define it, so the page that
		// shows this fragment has to provide that function.
		response.println("<SMALL><FONT COLOR=RED><B>Hint:</B> you can use the <A HREF=\"javascript:PopupWindowVarFinder()\"><SMALL>Var&nbsp;Finder</SMALL></A> menu <A HREF=\"javascript:PopupWindowVarFinder()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varFinder12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Var Finder\"></A> to detect the first occurrence of a session-var.</FONT></SMALL>");
		
	}
	// -----------------------------------------------------------------------------------------
	
	// --- HTML CODE STUB ROUTINES -----------------------------------------------------------------

	private static String nullToBlank(String newValue) {
		// Turns null into "" so that string concatenation into HTML never prints the word "null".
		if (newValue == null)
			return "";
		else
			return newValue;
	}
	
	/**
	 * The leading space lets the result be appended directly after the other attributes of an
	 * INPUT tag. false gives "", which leaves the tag unchanged.
	 */
	private static String checked(boolean attributVal) {
		if (attributVal == true) {
			return " CHECKED";
		} else {
			return "";
		}
	} // checked

	/**
	 * Same rule as checked(), for OPTION tags.
	 */
	private static String selected(boolean attributVal) {
		if (attributVal == true) {
			return " SELECTED";
		} else {
			return "";
		}
	} 

	/**
	 * Spacer image of any size. The empty ALT keeps browsers from showing placeholder text for it.
	 */
	private static String xxxImg(int w, int h) {
		return "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + w
			+ " HEIGHT=" + h + " BORDER=0 ALT=\"\">"; 
	} 

	// --- navigation pics

	private static String arrowBlackLeftImg(String title) {
		// The overloads that take only a title return a bare image. The ones that also take an
		// href wrap the same image in a link.
		return "<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"" 
			+ title + "\">";
	} 

	private static String arrowBlueLeftImg(String title) {
		return "<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"" 
			+ title + "\">";
	} 
	
	/**
	 * Linked variant of arrowBlueLeftImg(String); the image and its size are identical.
	 */
	private static String arrowBlueLeftImg(String href, String title) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"" 
			+ title + "\"></A>";
	} 
	
	private static String arrowBlackRightImg(String title) {
		return "<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\""
			+ title + "\">";
	} 
	
	private static String arrowRedRightImg(String title) {
		return "<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\""
			+ title + "\">";
	} 
	
	/**
	 * Linked variant of arrowRedRightImg(String).
	 */
	private static String arrowRedRightImg(String href, String title) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\""
			+ title + "\"></A>";
	} 
	
	// --- small delete icons

	private static String deleteVarImg(String href) {
		// The four delete icons share one image and differ only in their TITLE tooltip.
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/notOkRed.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"Delete Var\"></A>";
	}
	
	private static String deleteFileImg(String href) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/notOkRed.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"Delete Input File\"></A>";
	}
	
	private static String deleteUserInputImg(String href) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/notOkRed.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"Delete User Input Field\"></A>";
	}
	
	private static String deleteLoadtestPluginImg(String href) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/notOkRed.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"Delete Load Test Plug-in\"></A>";
	}
	
	// --- small details icons

	private static String varExtractDetails(String href) {
		// The five details icons share one image and differ only in their TITLE tooltip.
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Var Extract Details\"></A>";
	}
	
	private static String varAssignDetails(String href) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Var Assign Details\"></A>";
	}
	
	private static String fileDetails(String href) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Modify Input File\"></A>";
	}
	
	private static String userInputDetails(String href) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Modify User Input Field\"></A>";
	}
	
	private static String loadtestPluginDetails(String href) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"View Load Test Plugin\"></A>";
	}
	
	// --- small exec test
	private static String fileTestIcon(String href) {
		// This icon is 14 pixels wide, unlike the 11-pixel icons around it.
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallExecAgentTest.gif\" WIDTH=14 HEIGHT=11 BORDER=0 TITLE=\"Test Input File\"></A>";
	}

	private static String smallDelete(String href, String title) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"" + title + "\"></A>";
	}
	
	// --- var icons
	private static String varIcon(String href, String title) {
		// Both var icons are 12x12 and always linked. The title is supplied by the caller.
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandler12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"" + title + "\"></A>";
	}
	
	private static String varIconExtract(String href, String title) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"" + title + "\"></A>";
	}
	
	// -----------------------------------------------------------------------------------------
	
	// --- VAR HADNLER WARNING ----------------------------------------------------
	private static void displayVarHandlerUnusedVar(HttpRequest request, HttpResponse response) {
		// Shown for a var that is neither extracted nor assigned. The page is a warning only, and
		// Continue goes back without changing anything.
		response.println("<B><FONT COLOR=RED>Var Handler Warning - Unused Var:</B></FONT><BR>var never extracted and never assigned.<P>");
		// Every warning and error page posts back to the same request path. index and displayIndex
		// travel as hidden fields so that Continue returns to the record the user came from. The
		// inline style keeps the form from adding a line break of its own.
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		// The parameters are read as int and written back as numbers, so only the int form reaches
		// the next request.
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");       
		response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		response.println("</FORM>");
	} 
	// ----------------------------------------------------------------------

	private static void displayVarHandlerWrongAssignerOrder(HttpRequest request, HttpResponse response) {
		// Order problem: the var is assigned at a point before its first extraction.
		response.println("<B><FONT COLOR=RED>Warning - Invalid Var Handler Usage:</B></FONT><BR>var assigned before extracted. Please correct this situation.<P>");
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");       
		response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		response.println("</FORM>");
	} 

	// ----------------------------------------------------------------------

	private static void displayVarHandlerHasOnlyAssigner(HttpRequest request, HttpResponse response) {
		// Unlike the order warning above, here no extraction exists at all.
		response.println("<B><FONT COLOR=RED>Warning - Invalid Var Handler Usage:</B></FONT><BR>var assigned but never extracted. Please correct this situation.<P>");
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");       
		response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		response.println("</FORM>");
	} 
	
	// ERROR ----------------------------------------------------------------------
	private static void displayVarHandlerDupScopeException(HttpRequest request, HttpResponse response) {
		// The same var name was declared twice with different scopes.
		response.println("<B><FONT COLOR=RED>Input Error:</B></FONT> duplicate var declaration with different scope.<P>");
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");       
		response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		response.println("</FORM>");
	} 
	
	// ERROR ----------------------------------------------------------------------
	private static void displayVarHandlerNoVarNameError(HttpRequest request, HttpResponse response) {
		response.println("<B><FONT COLOR=RED>Input Error:</B></FONT> var name required.<P>");
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");       
		response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		response.println("</FORM>");
	} 
	
	// ERROR ----------------------------------------------------------------------
	private static void displayVarHandlerInvNameException(HttpRequest request, HttpResponse response) {
		response.println("<B><FONT COLOR=RED>Input Error:</B></FONT> invalid var name.<BR>&nbsp;<BR>");
		// This text tells the user the naming rule: letters, digits and underscore, with a letter
		// first.
		response.println("Valid characters for a var name are only '0'..'9', 'A'..'Z', 'a'..'z' and '_'. The first character must be a letter.<BR>&nbsp;<BR>");
		response.println("Please choose another var name.<P>");
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");       
		response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		response.println("</FORM>");
	} 
	
	// ERROR ----------------------------------------------------------------------
	private static void displayVarHandlerKeywordException(HttpRequest request, HttpResponse response) {
		// The name is well formed but is a reserved keyword.
		response.println("<B><FONT COLOR=RED>Input Error:</B></FONT> reserved keyword.<BR>&nbsp;<BR>");
		response.println("Please choose another var name.<P>");
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");       
		response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		response.println("</FORM>");
	} 
}
