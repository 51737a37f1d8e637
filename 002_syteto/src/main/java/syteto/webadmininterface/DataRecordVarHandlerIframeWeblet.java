/*
 * Serves the var handler iframe of one recorded data record. It loads the record by index or
 * displayIndex and renders a form to assign a var to the record's request or extract a var from
 * its response. On submit it creates or reuses the var, attaches the matching assigner or
 * extractor and sends the var and var source handlers back over ProxyAdminNetCmd. Control runs
 * from execute to the menu builders, whose forms repost the menu's parameters through
 * PASS_ON_PARAMS, then to getOrCreateVar, newVar, addAssigner or makeExtractor. A submit ends in
 * displayRecordVars or one of the error pages, and the assign-to-all helpers walk every record in
 * the session's DisplayListCache.
 */
package syteto.webadmininterface;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerDataInstance;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestAmfDataById;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestContentItemEncDec;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestContentTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestFileTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestHeader;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestHeaderTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestMultipartItem;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestUriEncDec;
import syteto.proxysniffer.ProxySnifferVarExtractorAmfDataByTreeKey;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.proxysniffer.ProxySnifferVarExtractorFormAction;
import syteto.proxysniffer.ProxySnifferVarExtractorFormItem;
import syteto.proxysniffer.ProxySnifferVarExtractorFormTarget;
import syteto.proxysniffer.ProxySnifferVarExtractorInputFile;
import syteto.proxysniffer.ProxySnifferVarExtractorUniqueHyperlink;
import syteto.proxysniffer.ProxySnifferVarExtractorUserInputField;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarHandlerDupScopeException;
import syteto.proxysniffer.ProxySnifferVarHandlerInvNameException;
import syteto.proxysniffer.ProxySnifferVarHandlerKeywordException;
import syteto.proxysniffer.ProxySnifferVarSourceDataInstance;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceRecordedUrl;
import syteto.proxysniffer.ProxySnifferVarSourceTextfile;
import syteto.proxysniffer.ProxySnifferVarSourceUserInputField;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;
import syteto.utils.ParseUrlCgi;

import java.io.File;
import java.util.Vector;

/**
 * Weblet of the var handler iframe (see execute). Its helpers write HTML fragments: link and icon
 * builders plus error and warning pages, none of which write HTML or BODY tags.
 */
public class DataRecordVarHandlerIframeWeblet implements HttpdWebletInterface {

	// --- ERROR AND WARING PAGES -----------------------------------------------------------
	
	// ERROR PAGE: not enough vars defined
	private void displayErrorNotEnoughVarsDefind(HttpRequest request, HttpResponse response, int numOfVarsExtract, int index, int displayIndex) {
		// Counts above one give "not enough", while both 0 and 1 give "no"; e.g. a getVarCount of
		// 3 renders "Currently there are not enough variables defined".
		String postUpString = numOfVarsExtract > 1 ? "not enough" : "no";
		// The Back link points at this weblet again with the same two record selectors and no
		// action parameter, so it reloads the iframe for the same record.
		String backHrefVal = request.getRequest() + "?index=" + index + "&displayIndex=" + displayIndex;
		
		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
		// a headline
		response.println("<TR>");
		response.println("<TD NOWRAP><B>Input Error: unable to assign var</B></TD>");
		response.println("<TD ALIGN=RIGHT><A HREF=\"" + backHrefVal + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedLeft13x15.gif\" WIDTH=13 HEIGHT=15 BORDER=0 TITLE=\"Back\"></A></TD>");
		response.println("<TD>&nbsp;</TD>");
		response.println("</TR><TR>");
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
		// Both links call a JavaScript function PopupWindowVarFinder that this fragment does not
		// define itself.
		response.println("<SMALL><FONT COLOR=RED><B>Hint:</B> you can use the <A HREF=\"javascript:PopupWindowVarFinder()\"><SMALL>Var&nbsp;Finder</SMALL></A> menu <A HREF=\"javascript:PopupWindowVarFinder()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varFinder12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Var Finder\"></A> to detect the first occurrence of a session-var.</FONT></SMALL>");
		
	}
	// -----------------------------------------------------------------------------------------
	
	// --- HTML CODE STUB ROUTINES -----------------------------------------------------------------

	private static String nullToBlank(String newValue) {
		// Maps null to "" so callers can escape and concatenate the result without Java printing
		// the text "null" for a null reference.
		if (newValue == null)
			return "";
		else
			return newValue;
	}
	
	/**
	 * The returned text carries its own leading space, so callers append it straight after the
	 * other attributes of a tag; false yields "" and leaves the tag unchanged.
	 */
	private static String checked(boolean attributVal) {
		if (attributVal == true) {
			return " CHECKED";
		} else {
			return "";
		}
	} // checked

	/**
	 * Same pattern as checked, for OPTION tags; newVarInputs uses it to preselect the SCOPE_LOOP
	 * option.
	 */
	private static String selected(boolean attributVal) {
		if (attributVal == true) {
			return " SELECTED";
		} else {
			return "";
		}
	} 

	/**
	 * Sized image with an empty ALT, used with width 1 to open vertical gaps between rows; e.g.
	 * xxxImg(1, 6) gives a 1 by 6 pixel image.
	 */
	private static String xxxImg(int w, int h) {
		return "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + w
			+ " HEIGHT=" + h + " BORDER=0 ALT=\"\">"; 
	} 

	// --- navigation pics

	private static String arrowBlackLeftImg(String title) {
		// The title goes into TITLE without escaping, so callers pass fixed text. The one-argument
		// arrow builders draw a bare image, the two-argument ones wrap the same image in a link.
		return "<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"" 
			+ title + "\">";
	} 

	private static String arrowBlueLeftImg(String title) {
		return "<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"" 
			+ title + "\">";
	} 
	
	/**
	 * href is inserted as is, so it must already be fit for a double-quoted attribute.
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
	
	private static String arrowRedRightImg(String href, String title) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\""
			+ title + "\"></A>";
	} 
	
	// --- small delete icons

	private static String deleteVarImg(String href) {
		// Each delete builder wraps the same image in a link to href, inserted unescaped, and
		// differs from the others only in its fixed TITLE text.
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
		// The five details builders share one image and size; only the TITLE tells the user which
		// kind of object the link opens.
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
		// The only linked icon here with a 14 pixel wide image; otherwise it has the same shape as
		// the details links.
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallExecAgentTest.gif\" WIDTH=14 HEIGHT=11 BORDER=0 TITLE=\"Test Input File\"></A>";
	}

	private static String smallDelete(String href, String title) {
		// Unlike the fixed-title delete links, the title comes from the caller and, like href, is
		// not escaped.
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"" + title + "\"></A>";
	}
	
	// --- var icons
	private static String varIcon(String href, String title) {
		// The two var icons differ only in their image file; both put href and title into
		// attributes unescaped.
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandler12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"" + title + "\"></A>";
	}
	
	private static String varIconExtract(String href, String title) {
		return "<A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"" + title + "\"></A>";
	}
	
	// -----------------------------------------------------------------------------------------
	
	// --- VAR HADNLER WARNING ----------------------------------------------------
	private static void displayVarHandlerUnusedVar(HttpRequest request, HttpResponse response) {
		// Warning pages share one layout: a red headline, then a Continue form that posts index
		// and displayIndex back to this weblet, each written as the integer that getParameterAsInt
		// reads from the incoming request.
		response.println("<B><FONT COLOR=RED>Var Handler Warning - Unused Var:</B></FONT><BR>var never extracted and never assigned.<P>");
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");       
		response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		response.println("</FORM>");
	} 
	// ----------------------------------------------------------------------

	private static void displayVarHandlerWrongAssignerOrder(HttpRequest request, HttpResponse response) {
		// Same form as the unused-var page; only the text differs, here for a var assigned before
		// it is extracted.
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
		// Same form again; the text covers a var that has assigners but no extractor.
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
		// Shown by the catch for ProxySnifferVarHandlerDupScopeException in execute; the Continue
		// form returns to the record and drops what the user typed.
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
		// Shown by execute and getOrCreateVar when the trimmed javaVarName is empty, e.g. for a
		// name made only of spaces.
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
		// The character rule is only shown to the user; this weblet runs no such check itself and
		// only reports ProxySnifferVarHandlerInvNameException when it is caught in execute.
		response.println("<B><FONT COLOR=RED>Input Error:</B></FONT> invalid var name.<BR>&nbsp;<BR>");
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
		// Shown for ProxySnifferVarHandlerKeywordException caught in execute; the user has to
		// submit again with another name.
		response.println("<B><FONT COLOR=RED>Input Error:</B></FONT> reserved keyword.<BR>&nbsp;<BR>");
		response.println("Please choose another var name.<P>");
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");       
		response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		response.println("</FORM>");
	} 


  

   /**
    * Explains a pair that newVar rejected: it names the initial value type and scope through the
    * ProxySnifferVar string helpers, prints the full support matrix with its legends, and ends
    * with a Continue form that carries javaVarName back with action askCreateNewVar.
    */
   private static void  displayVarHandlerInvalidInitialValueType( HttpRequest request, HttpResponse response, int scope, int initialValueType ) {

      // Cell variants for the matrix: a plain tick, ticks carrying the footnote marks 1 to 3
      // explained by the legend further down, and a centred dash for a combination that is not
      // supported.
      String okCell = "<TD NOWRAP>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/okBlack.gif\" WIDTH=12 HEIGHT=10>&nbsp;</TD>";
      String okCellSup1 = "<TD NOWRAP>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/okBlack.gif\" WIDTH=12 HEIGHT=10>&sup1;&nbsp;</TD>";
      String okCellSup2 = "<TD NOWRAP>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/okBlack.gif\" WIDTH=12 HEIGHT=10>&sup2;&nbsp;</TD>";
      String okCellSup3 = "<TD NOWRAP>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/okBlack.gif\" WIDTH=12 HEIGHT=10>&sup3;&nbsp;</TD>";
      String dashCell = "<TD ALIGN=CENTER>-</TD>";
      
      response.println("<B><FONT COLOR=RED>Input Error:</FONT></B> initial value<BR>" );
      response.println("<B>" + ProxySnifferVar.initialValueTypeToString( initialValueType ) + "</B><BR>" );
      response.println("not supported for <B>[" + ProxySnifferVar.scopeToString( scope ) + " var]</B><BR>&nbsp;<BR>" );
      response.println("<SPAN class=\"smallFormText\">Supported combinations of var scope and initial values are:</SPAN><BR>" );
      response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>" );
      
      response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");

      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\" BGCOLOR=\"#CCCCCC\">&nbsp;<B>Initial Value</B>&nbsp;</TD>");
      response.println("<TD NOWRAP ALIGN=CENTER class=\"smallFormText\" BGCOLOR=\"#CCCCCC\">&nbsp;<B>G</B>&nbsp;</TD>");
      response.println("<TD NOWRAP ALIGN=CENTER class=\"smallFormText\" BGCOLOR=\"#CCCCCC\">&nbsp;<B>U</B>&nbsp;</TD>");
      response.println("<TD NOWRAP ALIGN=CENTER class=\"smallFormText\" BGCOLOR=\"#CCCCCC\">&nbsp;<B>L</B>&nbsp;</TD>");
      response.println("<TD NOWRAP ALIGN=CENTER class=\"smallFormText\" BGCOLOR=\"#CCCCCC\">&nbsp;<B>IL</B>&nbsp;</TD>");
      response.println("</TR>");

      // Types with no case in newVar fall to its default branch and are supported in every scope,
      // which the all-tick rows for fixed value, null and system time show.
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;fixed value&nbsp;</TD>");
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;null&nbsp;</TD>");
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println("</TR>");
 
      // The rows mirror the switch in newVar; a rule changed there must change here too, or the
      // page offers pairs that get rejected. E.g. current user counter has a dash under G,
      // matching supported = scope != SCOPE_GLOBAL.
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;current user counter&nbsp;</TD>");
      response.println( dashCell );
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println("</TR>"); 

      // Loop counter is allowed for global and user vars only; footnotes 1 and 2 tell a count over
      // all users apart from a count per user.
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;loop counter&nbsp;</TD>");
      response.println( okCellSup1 );
      response.println( okCellSup2 );
      response.println( dashCell );
      response.println( dashCell );
      response.println("</TR>");  
    
      // Inner loop counter is allowed only under IL, matching the single SCOPE_INNER_LOOP test in
      // newVar.
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;inner loop counter&nbsp;</TD>");
      response.println( dashCell );
      response.println( dashCell );
      response.println( dashCell );
      response.println( okCell );
      response.println("</TR>");  
    
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;system time milliseconds&nbsp;</TD>");
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println( okCell );
      response.println("</TR>");  
     
      response.println("<TR>");
      // Host name and IP address share one case in newVar, scope != SCOPE_INNER_LOOP, so both rows
      // have a dash only under IL; footnote 3 marks U and L.
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;load source ip host name&nbsp;</TD>");
      response.println( okCell );
      response.println( okCellSup3 );
      response.println( okCellSup3 );
      response.println( dashCell );
      response.println("</TR>");  
     
      response.println("<TR>");
      response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;load source ip address&nbsp;</TD>");
      response.println( okCell );
      response.println( okCellSup3 );
      response.println( okCellSup3 );
      response.println( dashCell );
      response.println("</TR>");  
    
    
      response.println("</TABLE>");
      response.println("&nbsp;<BR>");
   
      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      // The scope names in this legend are written out by hand, not through scopeToString as in
      // the headline above.
      response.println("<TR><TD class=\"smallFormText\"><B>G</B></TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;[global var]</TD></TR>");
      response.println("<TR><TD class=\"smallFormText\"><B>U</B></TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;[user var]</TD></TR>");
      response.println("<TR><TD class=\"smallFormText\"><B>L</B></TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;[loop var]</TD></TR>");
      response.println("<TR><TD class=\"smallFormText\"><B>IL</B></TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;[inner loop var]</TD></TR>");
      response.println("</TABLE>");
      response.println("&nbsp;<BR>");

      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      response.println("<TR><TD>&sup1;</TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;loop counter over all users</TD></TR>");
      response.println("<TR><TD>&sup2;</TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;loop counter per user</TD></TR>");
      response.println("<TR><TD>&sup3;</TD><TD NOWRAP class=\"smallFormText\">&nbsp;=&nbsp;multihomed support included</TD></TR>");
      response.println("</TABLE>");
      response.println("&nbsp;<BR>");
      
      // The Continue form posts action askCreateNewVar together with the name the user typed.
      response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
      response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + request.getParameterAsInt("index") + "\">");
      response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayIndex\" VALUE=\"" + request.getParameterAsInt("displayIndex") + "\">");
      response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"askCreateNewVar\">");
      // escape the posted value before echoing it into the HTML attribute
      String javaVarName = String.valueOf(request.getParameterString("javaVarName"))
            .replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
      response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"javaVarName\" VALUE=\"" + javaVarName + "\">");
      response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
      response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
      response.println("</FORM>");
   }
   
   /**
    * Adds one content text pattern assigner per cached record whose request body holds the pattern
    * at the wanted occurrence. A record counts only if it is HTTP data with a request, a non-null
    * content type, a positive content length, and ASCII content that is not multipart/form-data.
    * Each assigner gets that record's id but the same recorded value, pattern and occurrence.
    */
   private static void  assignVarToAllHttpRequestContentTextPattern(DisplayListCache cache, ProxySnifferVarHandler proxySnifferVarHandler, 
         String  selectJavaVarName, String reordedValue, String findTextPattern, int patternMatchIndex) {
      
      // The var is looked up once and dereferenced for every match, so the caller must have added
      // it to the handler before.
      ProxySnifferVar  var = proxySnifferVarHandler.getVar(selectJavaVarName);
      // Only records present in the session's display list are scanned.
      DisplayListCacheItem itemList[] = cache.getItemList();  
      for (int i=0; i<itemList.length; i++) {
         if (itemList[i].getProxyDataRecord().isDataTypeHttpData()) {
            if (itemList[i].getProxyDataRecord().hasHttpRequest()) {
            
               syteto.proxysniffer.HttpRequest httpRequest = itemList[i].getProxyDataRecord().getHttpRequest();
               String contentType = httpRequest.getContentType();
          
               // A missing content type or a length of 0 skips the record, so an empty body never
               // gets an assigner.
               if (contentType!=null) {
                  if (httpRequest.getContentLength() > 0) {
                     // multipart content is not parsed
                     if (!contentType.equalsIgnoreCase("multipart/form-data") && httpRequest.isAsciiContent()) {
                        String content = httpRequest.getContentString();
                        // Only -1 is read as no match; any other index, 0 included, adds an
                        // assigner.
                        int newOccurrencePosition = ProxySnifferVarAssignerRequestContentTextPattern.findMatchTextIndex(content, findTextPattern, patternMatchIndex);
                        if (newOccurrencePosition != -1) {                  
                           ProxySnifferVarAssignerRequestContentTextPattern  varAssigner = (ProxySnifferVarAssignerRequestContentTextPattern)
                                    var.addVarAssigner( new ProxySnifferVarAssignerRequestContentTextPattern(selectJavaVarName, itemList[i].getProxyDataRecord().getId(), 
                                                                                                             reordedValue, findTextPattern, patternMatchIndex));
                        }
                     }
                  }
               }
            }
         }
      }
   }
   
   /**
    * Same walk as the content variant, but the request URI is the match text, so no body or
    * content type checks apply; requestedFileNameTextPattern becomes the recorded value of each
    * assigner.
    */
   private static void  assignVarToAllHttpRequestFileTextPattern(DisplayListCache cache, ProxySnifferVarHandler proxySnifferVarHandler, 
                     String selectJavaVarName, String requestedFileNameTextPattern, String findTextPattern, int patternMatchNumber) {
          
      ProxySnifferVar  var = proxySnifferVarHandler.getVar(selectJavaVarName);
      DisplayListCacheItem itemList[] = cache.getItemList();  
      for (int i=0; i<itemList.length; i++) {
         String fileName = null;
         if (itemList[i].getProxyDataRecord().isDataTypeHttpData()) {
            if (itemList[i].getProxyDataRecord().hasHttpRequest()) {
               fileName = itemList[i].getProxyDataRecord().getHttpRequest().getUri();
               int newOccurrencePosition = ProxySnifferVarAssignerRequestFileTextPattern.findMatchTextIndex(fileName, findTextPattern, patternMatchNumber);
               if (newOccurrencePosition != -1) {
                  ProxySnifferVarAssignerRequestFileTextPattern  varAssigner = (ProxySnifferVarAssignerRequestFileTextPattern)
                           var.addVarAssigner( new ProxySnifferVarAssignerRequestFileTextPattern(selectJavaVarName, itemList[i].getProxyDataRecord().getId(), 
                                                                                                 requestedFileNameTextPattern, findTextPattern, patternMatchNumber));
               }    
            }
         }
      }
   }
   
   /**
    * Copies a template header assigner onto every cached request that has the same header field.
    * Var name, recorded value, field name, method, replace text, occurrence and value action are
    * kept, and only the record id changes. For ASSIGN_METHOD_FULL the field only has to be
    * present; for ASSIGN_METHOD_PATTERN the replace text must also be found in the field's value.
    */
   private static void assignVarToAllHttpRequestHeader(DisplayListCache cache, ProxySnifferVarHandler handler, ProxySnifferVarAssignerRequestHeader varAssigner) {
      ProxySnifferVar  var = handler.getVar(varAssigner.getVarName());
      DisplayListCacheItem itemList[] = cache.getItemList();  
      for (int i=0; i<itemList.length; i++) {
         if (itemList[i].getProxyDataRecord().isDataTypeHttpData()) {
            if (itemList[i].getProxyDataRecord().hasHttpRequest()) {
               // A null field value is taken as a missing field and skips the record.
               String fieldValue = itemList[i].getProxyDataRecord().getHttpRequest().getHeaderField(varAssigner.getFieldName());
               if (fieldValue != null) {
                  if (varAssigner.getAssignMethod() == ProxySnifferVarAssignerRequestHeader.ASSIGN_METHOD_FULL) {
                     ProxySnifferVarAssignerRequestHeader  newVarAssigner = (ProxySnifferVarAssignerRequestHeader)
                              var.addVarAssigner(new ProxySnifferVarAssignerRequestHeader(varAssigner.getVarName(), itemList[i].getProxyDataRecord().getId(), 
                                                                                          varAssigner.getRecordedValue(), varAssigner.getFieldName(), varAssigner.getAssignMethod(), varAssigner.getReplaceText(), 
                                                                                          varAssigner.getReplaceOccurrencePosition(), varAssigner.getValueAction()));
                  
                  }
                  // The two method tests are separate ifs, so an assign method that is neither
                  // FULL nor PATTERN adds nothing.
                  if (varAssigner.getAssignMethod() == ProxySnifferVarAssignerRequestHeader.ASSIGN_METHOD_PATTERN) {
                     boolean assign = false;
                     int newOccurrencePosition = -1;
                     newOccurrencePosition = ProxySnifferVarAssignerRequestHeader.findMatchTextIndex(fieldValue, varAssigner.getReplaceText(), varAssigner.getReplaceOccurrencePosition());
                     // Occurrence position 0 needs a returned index above 0, while other positions
                     // also accept 0. E.g. an index of 0 assigns nothing with position 0 but does
                     // assign with position 2, and -1 never assigns.
                     if (varAssigner.getReplaceOccurrencePosition() == 0) {
                        if (newOccurrencePosition > 0) assign = true;
                     }   
                     else {
                        if (newOccurrencePosition >= 0) assign = true;   
                     }   
                             
                     if (assign) {
                        ProxySnifferVarAssignerRequestHeader  newVarAssigner = (ProxySnifferVarAssignerRequestHeader)
                                 var.addVarAssigner(new ProxySnifferVarAssignerRequestHeader(varAssigner.getVarName(), itemList[i].getProxyDataRecord().getId(), 
                                                                                             varAssigner.getRecordedValue(), varAssigner.getFieldName(), varAssigner.getAssignMethod(), varAssigner.getReplaceText(), 
                                                                                             varAssigner.getReplaceOccurrencePosition(), varAssigner.getValueAction()));
                        }                                                   
                  }
               }
            }
         }
      }
   }
   
   /**
    * Like the header copy above, but a record qualifies when hasHeaderFieldTextPattern reports the
    * template's replace text for its request; occurrence position and value action are copied from
    * the template.
    */
   private static void assignVarToAllHttpRequestHeaderTextPattern(DisplayListCache cache, ProxySnifferVarHandler handler, ProxySnifferVarAssignerRequestHeaderTextPattern varAssigner) {
      ProxySnifferVar  var = handler.getVar(varAssigner.getVarName());
      DisplayListCacheItem itemList[] = cache.getItemList();  
      for (int i=0; i<itemList.length; i++) {
         if (itemList[i].getProxyDataRecord().isDataTypeHttpData()) {
            if (itemList[i].getProxyDataRecord().hasHttpRequest()) {
               if (itemList[i].getProxyDataRecord().getHttpRequest().hasHeaderFieldTextPattern(varAssigner.getReplaceText())) {
                  ProxySnifferVarAssignerRequestHeaderTextPattern  newVarAssigner = (ProxySnifferVarAssignerRequestHeaderTextPattern)
                           var.addVarAssigner(new ProxySnifferVarAssignerRequestHeaderTextPattern(varAssigner.getVarName(), itemList[i].getProxyDataRecord().getId(), 
                                                                                       varAssigner.getRecordedValue(), varAssigner.getReplaceText(), 
                                                                                       varAssigner.getReplaceOccurrencePosition(), varAssigner.getValueAction()));
               }
            }
         }
      }
   }
   
   /**
    * Overload built from plain values instead of a template assigner; occurrence position and
    * value action are both fixed at 0 here.
    */
   private static void assignVarToAllHttpRequestHeaderTextPattern(DisplayListCache cache, ProxySnifferVarHandler handler, 
                                                                  String  selectJavaVarName, String reordedValue, String headerFieldTextPattern) {
 
      ProxySnifferVar  var = handler.getVar(selectJavaVarName);
      DisplayListCacheItem itemList[] = cache.getItemList();  
      for (int i=0; i<itemList.length; i++) {
         if (itemList[i].getProxyDataRecord().isDataTypeHttpData()) {
            if (itemList[i].getProxyDataRecord().hasHttpRequest()) {
               if (itemList[i].getProxyDataRecord().getHttpRequest().hasHeaderFieldTextPattern(headerFieldTextPattern)) {
                  ProxySnifferVarAssignerRequestHeaderTextPattern  varAssigner = (ProxySnifferVarAssignerRequestHeaderTextPattern)
                           var.addVarAssigner(new ProxySnifferVarAssignerRequestHeaderTextPattern(selectJavaVarName, itemList[i].getProxyDataRecord().getId(), 
                                                                                       reordedValue, headerFieldTextPattern, 0, 0));
               }
            }
         }
      }
   }

   /**
    * Builds a var name from inputString by keeping only ASCII letters and digits, e.g. "user-id.2"
    * becomes "userid2". With mustBeUnique, a name a var already holds gets the first free suffix
    * "_1", "_2" and so on. A Java keyword gets a suffix even when mustBeUnique is false. Public
    * and static, so it can be called without a weblet instance.
    */
   public  static String getDefaultVarName(String inputString, boolean mustBeUnique, ProxySnifferVarHandler proxySnifferVarHandler) {
      StringBuffer  javaVarName = new StringBuffer();
      for (int i=0; i<inputString.length(); i++) {
         char c = inputString.charAt(i);
         if (c >= 'A' && c <= 'Z')              // A-Z
            javaVarName.append(c);
         else
            if (c >= 'a' && c <= 'z')           // a-z
               javaVarName.append(c);
            else
               if (c >= '0' && c <= '9')        // 0-9
                  javaVarName.append(c);
      }
      String javaVarNameString = javaVarName.toString();
      
      // remove "_" sequences in javaVarNameString if they are at the beginning of the string:
      while (javaVarNameString.startsWith("_")) javaVarNameString = javaVarNameString.substring(1);
      
      // Trace for "class" with mustBeUnique false: isJavaKeyword is true, so the loop returns
      // "class_1" unless a var holds it. For "token" with mustBeUnique true and a var "token"
      // present, "token_1" is tried first.
      if (mustBeUnique || ProxySnifferVarHandler.isJavaKeyword(javaVarNameString)) {
         if (proxySnifferVarHandler.getVar(javaVarNameString) != null || ProxySnifferVarHandler.isJavaKeyword(javaVarNameString)) {  
            int i=1;
            while (true) {
               String name = javaVarNameString + "_" + i;
               if (proxySnifferVarHandler.getVar(name) == null)  return name;         
               else i++;   // name still in use
            }
         } else return javaVarNameString;
      } else return javaVarNameString;      
   }
  
   /**
    * Returns defaultVarName when no var holds it; otherwise suffixes start at "_2", because i is
    * raised to 2 before the first suffixed name is built. E.g. with "sid" and "sid_2" taken: sid
    * is taken, then sid_2 is taken, then sid_3 is free and returned.
    */
   private static String getNewVarName(ProxySnifferVarHandler proxySnifferVarHandler, String defaultVarName) {
      if (proxySnifferVarHandler.getVar(defaultVarName) == null) return defaultVarName;               
      String newVarName = defaultVarName;         
      int i=1;
      while (true) {
         if (proxySnifferVarHandler.getVar(newVarName) == null)  return newVarName;               
         else {
            i++;   // name still in use
            newVarName = defaultVarName + "_" + i;
         }
      }
   } 
   
   /**
    * Lists candidate input file names in the project directory taken from the request's web user
    * context. Returns an empty array when that path is null, missing or not a directory. A file is
    * listed only if isValidFileName accepts it and its lower-cased extension is not on the skip
    * list; e.g. "users.csv" is kept and "Report.PDF" is dropped. Only names are returned, which
    * the assign menu later posts back as inputFile.
    */
   private String[]  doDirectoryLoopupForInputFiles(HttpRequest request) {
      Vector inputFileList = new Vector();
      
      String inputPath = WebUserContextFilter.getWebUserContext(request).getCurrentProjectDirectory();
      
      if (inputPath == null) return new String[0];
    
      File inputFile = new File(inputPath);
      if (inputFile.exists()) {
         if (inputFile.isDirectory()) {
            File[] fileList = inputFile.listFiles();
            for (int j=0; j<fileList.length; j++) {
               
               String fileName = fileList[j].getName();
               // isValidFileName runs on the name as is, before the lower-case extension test.
               if (ProxySnifferVarSourceTextfile.isValidFileName(fileName)) {
               
                  // skip program, project, archive, document and image files:
                  String tmpFileName = fileList[j].getName().toLowerCase();
                  if (!tmpFileName.endsWith(".class") && !tmpFileName.endsWith(".java") && !tmpFileName.endsWith(".zip") && !tmpFileName.endsWith(".xml") && !tmpFileName.endsWith(".prxres") 
                            && !tmpFileName.endsWith(".prxdat") && !tmpFileName.endsWith(".prxscn") && !tmpFileName.endsWith(".exe")&& !tmpFileName.endsWith(".bat")
                            && !tmpFileName.endsWith(".pdf") && !tmpFileName.endsWith(".doc") && !tmpFileName.endsWith(".docx")
                            && !tmpFileName.endsWith(".gif") && !tmpFileName.endsWith(".jpg") && !tmpFileName.endsWith(".bmp")
                            && !tmpFileName.endsWith(".dll") && !tmpFileName.endsWith(".jar")) {
                     inputFileList.addElement(fileList[j].getName());
                  }
               }
            }  
         }
      }
      
      // The array keeps the order in which listFiles returned the names, and the menu shows them
      // in that order.
      String inputFileArray[] = new String[inputFileList.size()];
      for (int i=0; i<inputFileList.size(); i++) {
         inputFileArray[i] = (String)(inputFileList.elementAt(i));
      }
      return inputFileArray;
   } 

	// --- REQUEST DISPATCH -----------------------------------------------------------------

	/**
	 * The var handler iframe of the record details page. action=assignVarMenu / extractVarMenu
	 * show the form for the assigner or extractor type the record's frames link to; the form
	 * posts action=assignVar / extractVar, which apply the choice and show the record's vars.
	 * The record is given by index (record vector) or displayIndex (display list cache).
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
		// Each request opens its own admin command to WebAdmin.adminHost and WebAdmin.adminPort;
		// the record and both handlers come through it, and changes go back through it.
		ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
		// The cache is restored from the session, so displayIndex refers to the list the user last
		// saw and the assign-to-all helpers scan those records.
		DisplayListCache cache = new DisplayListCache();
		cache.getFromSession(request);
		int index = request.getParameterAsInt("index");
		int displayIndex = request.getParameterAsInt("displayIndex");
		ProxyDataRecord dataRecord = null;
		// index takes precedence over displayIndex, and both use -1 for not given. A displayIndex
		// with no cache entry leaves dataRecord null, and the page then ends with an empty body.
		if (index != -1)
			dataRecord = proxyAdminNetCmd.getRecordVectorElement(index);
		else if (displayIndex != -1 && cache.get(displayIndex) != null)
			dataRecord = cache.get(displayIndex).getProxyDataRecord();
		// For a record fetched by index, its display position is looked up by record id; it stays
		// -1 when the record is not in the cache.
		if (dataRecord != null && displayIndex == -1 && cache.getItem(dataRecord.getId()) != null)
			displayIndex = cache.getItem(dataRecord.getId()).getDisplayIndex();

		// Both handlers are fetched once per request and changed by the action branches below
		// before being sent back.
		ProxySnifferVarHandler varHandler = proxyAdminNetCmd.getVarHandler();
		ProxySnifferVarSourceHandler varSourceHandler = proxyAdminNetCmd.getVarSourceHandler();
		String action = request.getParameterString("action");

		// The head is written before the record check, so even the empty result is a complete HTML
		// document.
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		// SssiGetHtmlBody supplies the BODY tag with these link colour and zero margin attributes.
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", request));

		if (dataRecord == null) {
			response.println("</BODY></HTML>");
			return;
		}
		// Stays empty for any action other than assignVar and extractVar, so displayRecordVars
		// then prints no message line.
		String message = "";
		try {
			// The two menu actions only render forms and change nothing; they finish the page and
			// return before displayRecordVars. Actions are compared without regard to case.
			if (action.equalsIgnoreCase("assignVarMenu")) {
				displayAssignVarMenu(request, response, dataRecord, varHandler);
				response.println("</BODY></HTML>");
				return;
			}
			if (action.equalsIgnoreCase("extractVarMenu")) {
				displayExtractVarMenu(request, response, dataRecord, varHandler);
				response.println("</BODY></HTML>");
				return;
			}
			if (action.equalsIgnoreCase("assignVar")) {
				// getOrCreateVar may already have printed an error page and returned null. A null
				// with varSource "existing" also gets the not-enough-vars page, which uses the
				// handler's var count; any null then ends the page without assigning.
				ProxySnifferVar var = getOrCreateVar(request, response, varHandler, varSourceHandler);
				if (var == null && request.getParameterString("varSource").equalsIgnoreCase("existing"))
					displayErrorNotEnoughVarsDefind(request, response, varHandler.getVarCount(), index, displayIndex);
				if (var == null) {
					response.println("</BODY></HTML>");
					return;
				}
				// The assigners go into var inside the fetched varHandler; the source handler is
				// sent first, then the var handler, and the message reports the count, e.g. "3
				// assigner(s) of var 'sid' added".
				int n = addAssigner(request, cache, dataRecord, varHandler, var);
				proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);
				proxyAdminNetCmd.setVarHandler(varHandler);
				message = n + " assigner(s) of var '" + Lib.toHtmlText(var.getName()) + "' added";
			}
			if (action.equalsIgnoreCase("extractVar")) {
				// The extract form offers no existing-var choice: a typed name that already exists
				// reuses that var whatever scope was selected, and a new name goes through newVar,
				// which may throw InvalidInitialValueTypeException.
				String varName = request.getParameterString("javaVarName").trim();
				if (varName.length() == 0) {
					displayVarHandlerNoVarNameError(request, response);
					response.println("</BODY></HTML>");
					return;
				}
				ProxySnifferVar var = varHandler.getVar(varName);
				if (var == null)
					var = varHandler.addVar(newVar(request, varName));
				if (var == null) {
					response.println("</BODY></HTML>");
					return;
				}
				// A recorded-URL source is added for this record, and the extractor refers to it
				// by the source's unique key; the cast requires addVarSource to return an object
				// of that class for this argument.
				ProxySnifferVarSourceRecordedUrl source = (ProxySnifferVarSourceRecordedUrl) varSourceHandler.addVarSource(new ProxySnifferVarSourceRecordedUrl(dataRecord.getId()));
				ProxySnifferVarExtractorDataInstance extractor = makeExtractor(request, var.getName(), source.getUniqueKey());
				// makeExtractor returns null for types it has no case for; then only the message
				// is shown and neither handler is sent back.
				if (extractor == null) {
					message = "var extractor type not supported here";
				} else {
					var.addVarExtractor(extractor);
					proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);
					proxyAdminNetCmd.setVarHandler(varHandler);
					message = "var '" + Lib.toHtmlText(var.getName()) + "' extracted";
				}
			}
		} catch (ProxySnifferVarHandlerDupScopeException e) {
			// Each handled exception class maps to its own error page and closes the document; any
			// other exception leaves execute through its throws clause.
			displayVarHandlerDupScopeException(request, response);
			response.println("</BODY></HTML>");
			return;
		} catch (ProxySnifferVarHandlerInvNameException e) {
			displayVarHandlerInvNameException(request, response);
			response.println("</BODY></HTML>");
			return;
		} catch (ProxySnifferVarHandlerKeywordException e) {
			displayVarHandlerKeywordException(request, response);
			response.println("</BODY></HTML>");
			return;
		} catch (InvalidInitialValueTypeException e) {
			// The exception carries the scope and initial value type so the page can name the
			// rejected pair.
			displayVarHandlerInvalidInitialValueType(request, response, e.scope, e.initialValueType);
			response.println("</BODY></HTML>");
			return;
		}
		// Reached after assignVar, extractVar or any other action value; lists the record's
		// assigned vars under the message.
		displayRecordVars(response, message, dataRecord, varHandler);
		response.println("</BODY></HTML>");
	}

	/** thrown by newVar for a scope and initial value type that do not go together */
	private static class InvalidInitialValueTypeException extends Exception {
		/**
		 * Package-visible fields, read directly by the catch in execute.
		 */
		int scope, initialValueType;
		InvalidInitialValueTypeException(int scope, int initialValueType) {
			this.scope = scope;
			this.initialValueType = initialValueType;
		}
	}

	/**
	 * Request parameters the menu gets from the record page and writes back as hidden fields, so
	 * the posted assignVar or extractVar request sees the same record, type and selection data.
	 * Every parameter read by addAssigner or makeExtractor that the menu form itself does not ask
	 * for is listed here; one left out would be missing on submit.
	 */
	private static final String[] PASS_ON_PARAMS = {
		"index", "displayIndex", "varAssignerType", "varExtractorType", "assignerUriB64", "assignParamName", "recordedValueB64",
		"dispositionIndex", "attributeIndex", "uniqueAmfId", "amfKeyB64", "assignToBodies", "extractFromBodies", "amfTreeKeyB64",
		"formIndex", "formName", "formItemIndex", "formParamNameB64", "formActionOrTargetB64", "uniqueHyperlinkB64"
	};

	/**
	 * Writes the action first, then one hidden field per pass-on parameter with a non-empty value,
	 * escaped with Lib.toHtmlText; the action is a fixed string from the caller and is not
	 * escaped.
	 */
	private static void hiddenPassOnParams(HttpRequest request, HttpResponse response, String action) {
		response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"" + action + "\">");
		for (int i = 0; i < PASS_ON_PARAMS.length; i++) {
			String value = request.getParameterString(PASS_ON_PARAMS[i]);
			if (value.length() > 0)
				response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"" + PASS_ON_PARAMS[i] + "\" VALUE=\"" + Lib.toHtmlText(value) + "\">");
		}
	}

	/**
	 * An empty parameter returns "" without calling Base64Decoder.decodeForCGI; anything else is
	 * decoded.
	 */
	private static String b64(HttpRequest request, String name) {
		String value = request.getParameterString(name);
		return value.length() == 0 ? "" : Base64Decoder.decodeForCGI(value);
	}

	/** the name of the request part the assigner type works on, the default for a new var's name */
	private static String assignParamName(HttpRequest request, ProxyDataRecord dataRecord) {
		// For URL CGI assigners the name is read from the decoded URI at cgiParamIndex, raised to
		// at least 0, and an index past the last name gives "". E.g. names {"sid", "page"} with
		// index 1 give "page", and with -1 give "sid".
		switch (request.getParameterAsInt("varAssignerType")) {
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC: {
				ParseUrlCgi uri = new ParseUrlCgi(b64(request, "assignerUriB64"));
				int i = Math.max(0, request.getParameterAsInt("cgiParamIndex"));
				String[] names = uri.getParameterNames();
				return i < names.length ? names[i] : "";
			}
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID:
				return b64(request, "amfKeyB64");
			default:
				return request.getParameterString("assignParamName");
		}
	}

	/**
	 * Neither name nor value is escaped here; displayExtractVarMenu escapes its value before
	 * passing it in.
	 */
	private static String radio(String name, String value, boolean isChecked) {
		return "<INPUT TYPE=\"RADIO\" NAME=\"" + name + "\" VALUE=\"" + value + "\"" + checked(isChecked) + ">";
	}

	/**
	 * Form rows shared by both menus for a new var: name, scope and initial value. The scope loop
	 * counts down from SCOPE_GLOBAL to SCOPE_INNER_LOOP, and the type loop counts up from
	 * INITIAL_VALUE_TYPE_NULL to INITIAL_VALUE_TYPE_LOAD_SOURCE_IP_ADDRESS, so every constant in
	 * those ranges becomes an option, in code order.
	 */
	private static void newVarInputs(HttpResponse response, String defaultName) {
		response.println("<TR><TD NOWRAP class=\"smallFormText\">&nbsp;var name&nbsp;</TD><TD NOWRAP><INPUT TYPE=TEXT NAME=\"javaVarName\" SIZE=24 MAXLENGTH=64 class=\"smallFormText\" VALUE=\"" + Lib.toHtmlText(defaultName) + "\"></TD></TR>");
		response.println("<TR><TD NOWRAP class=\"smallFormText\">&nbsp;scope&nbsp;</TD><TD NOWRAP><SELECT NAME=\"scope\" SIZE=1 class=\"smallFormText\">");
		for (int scope = ProxySnifferVar.SCOPE_GLOBAL; scope >= ProxySnifferVar.SCOPE_INNER_LOOP; scope--)
			response.println("<OPTION VALUE=\"" + scope + "\"" + selected(scope == ProxySnifferVar.SCOPE_LOOP) + ">" + ProxySnifferVar.scopeToString(scope) + "</OPTION>");
		response.println("</SELECT></TD></TR>");
		response.println("<TR><TD NOWRAP class=\"smallFormText\">&nbsp;initial value&nbsp;</TD><TD NOWRAP><SELECT NAME=\"initialValueType\" SIZE=1 class=\"smallFormText\">");
		for (int type = ProxySnifferVar.INITIAL_VALUE_TYPE_NULL; type <= ProxySnifferVar.INITIAL_VALUE_TYPE_LOAD_SOURCE_IP_ADDRESS; type++)
			response.println("<OPTION VALUE=\"" + type + "\">" + ProxySnifferVar.initialValueTypeToString(type) + "</OPTION>");
		// No initial value option is preselected; initialValueText is read by newVar only for
		// INITIAL_VALUE_TYPE_TEXT.
		response.println("</SELECT> <INPUT TYPE=TEXT NAME=\"initialValueText\" SIZE=12 class=\"smallFormText\" VALUE=\"\"></TD></TR>");
	}

	/**
	 * Builds the assign form for varAssignerType, posting action assignVar plus the pass-on
	 * fields. Type-specific rows come first, then the varSource radio group whose values
	 * getOrCreateVar reads: existing, new, file or userInput.
	 */
	private void displayAssignVarMenu(HttpRequest request, HttpResponse response, ProxyDataRecord dataRecord, ProxySnifferVarHandler varHandler) {
		int type = request.getParameterAsInt("varAssignerType");
		response.println("<B>Assign Var</B> - " + Lib.toHtmlText(assignerTypeText(type)) + "<BR>");
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		hiddenPassOnParams(request, response, "assignVar");
		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0>");
		// URL CGI type: one radio per parameter of the decoded URI, the first one checked, posting
		// its index as cgiParamIndex for assignParamName and addAssigner; names and values are
		// escaped together.
		if (type == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC) {
			ParseUrlCgi uri = new ParseUrlCgi(b64(request, "assignerUriB64"));
			String[] names = uri.getParameterNames();
			String[] values = uri.getParameterValues();
			for (int i = 0; i < names.length; i++)
				response.println("<TR><TD>" + radio("cgiParamIndex", "" + i, i == 0) + "</TD><TD NOWRAP class=\"smallFormText\">" + Lib.toHtmlText(names[i] + " = " + values[i]) + "</TD></TR>");
		} else if (type == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN || type == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_FILE_TEXT_PATTERN) {
			// Text pattern types: replace text starts as the decoded recorded value and occurrence
			// as 1; the checkbox posts assignToAll=1, which makes addAssigner scan every cached
			// record.
			response.println("<TR><TD NOWRAP class=\"smallFormText\">&nbsp;replace text&nbsp;</TD><TD NOWRAP><INPUT TYPE=TEXT NAME=\"replaceText\" SIZE=24 class=\"smallFormText\" VALUE=\"" + Lib.toHtmlText(b64(request, "recordedValueB64")) + "\"></TD></TR>");
			response.println("<TR><TD NOWRAP class=\"smallFormText\">&nbsp;occurrence&nbsp;</TD><TD NOWRAP><INPUT TYPE=TEXT NAME=\"replaceOccurrence\" SIZE=3 class=\"smallFormText\" VALUE=\"1\">");
			response.println("&nbsp;<INPUT TYPE=CHECKBOX NAME=\"assignToAll\" VALUE=\"1\"><SPAN class=\"smallFormText\">all requests</SPAN></TD></TR>");
		} else if (type != ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM_ENCDEC && type != ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM && type != ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID) {
			// Content item, multipart and AMF types need no extra rows and go on to the var rows;
			// any other type gets this message, and the table and form are closed here.
			response.println("<TR><TD class=\"smallFormText\">var assigner type not supported in this form</TD></TR></TABLE></FORM>");
			return;
		}
		response.println("<TR><TD COLSPAN=2>" + xxxImg(1, 6) + "</TD></TR>");
		// Existing vars are listed sorted by name; that radio appears, preselected, only when at
		// least one var exists, otherwise "new" is preselected.
		ProxySnifferVar[] vars = varHandler.getVars();
		ProxySnifferVarHandler.sortByName(vars);
		if (vars.length > 0) {
			response.println("<TR><TD>" + radio("varSource", "existing", true) + "</TD><TD NOWRAP class=\"smallFormText\">existing var <SELECT NAME=\"existingVarName\" SIZE=1 class=\"smallFormText\">");
			for (int i = 0; i < vars.length; i++)
				response.println("<OPTION VALUE=\"" + Lib.toHtmlText(vars[i].getName()) + "\">" + Lib.toHtmlText(vars[i].getName()) + "</OPTION>");
			response.println("</SELECT></TD></TR>");
		}
		response.println("<TR><TD>" + radio("varSource", "new", vars.length == 0) + "</TD><TD NOWRAP class=\"smallFormText\">new var</TD></TR>");
		// The new-var default comes from assignParamName, is turned into an identifier by
		// getDefaultVarName, then made free by getNewVarName. Unless the menu request already
		// carries cgiParamIndex, URL CGI assigners take it from the first parameter.
		newVarInputs(response, getNewVarName(varHandler, getDefaultVarName(assignParamName(request, dataRecord), false, varHandler)));
		// The input-file choice appears only when the project directory yields candidates;
		// fileColumn starts at 1, and getOrCreateVar raises lower values to 1.
		String[] inputFiles = doDirectoryLoopupForInputFiles(request);
		if (inputFiles.length > 0) {
			response.println("<TR><TD>" + radio("varSource", "file", false) + "</TD><TD NOWRAP class=\"smallFormText\">input file <SELECT NAME=\"inputFile\" SIZE=1 class=\"smallFormText\">");
			for (int i = 0; i < inputFiles.length; i++)
				response.println("<OPTION VALUE=\"" + Lib.toHtmlText(inputFiles[i]) + "\">" + Lib.toHtmlText(inputFiles[i]) + "</OPTION>");
			response.println("</SELECT> column <INPUT TYPE=TEXT NAME=\"fileColumn\" SIZE=2 class=\"smallFormText\" VALUE=\"1\"></TD></TR>");
		}
		// The label may stay empty; getOrCreateVar then uses the var name as the label.
		response.println("<TR><TD>" + radio("varSource", "userInput", false) + "</TD><TD NOWRAP class=\"smallFormText\">user input field, label <INPUT TYPE=TEXT NAME=\"userInputLabel\" SIZE=16 class=\"smallFormText\" VALUE=\"\"></TD></TR>");
		response.println("<TR><TD COLSPAN=2>" + xxxImg(1, 6) + "<BR><INPUT TYPE=SUBMIT VALUE=\"Assign Var\"></TD></TR>");
		response.println("</TABLE>");
		response.println("</FORM>");
	}

	/**
	 * Builds the extract form for varExtractorType, posting action extractVar. The default var
	 * name comes from the form item name, the AMF key or the first CGI name of the extractor's
	 * URL.
	 */
	private void displayExtractVarMenu(HttpRequest request, HttpResponse response, ProxyDataRecord dataRecord, ProxySnifferVarHandler varHandler) {
		int type = request.getParameterAsInt("varExtractorType");
		String[] cgiNames = extractCgiParamNames(request, dataRecord);
		String paramName;
		switch (type) {
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ITEM: paramName = b64(request, "formParamNameB64"); break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_AMF_DATA_BY_TREE_KEY: paramName = b64(request, "amfKeyB64"); break;
			default: paramName = cgiNames.length > 0 ? cgiNames[0] : "";
		}
		response.println("<B>Extract Var</B> - " + Lib.toHtmlText(extractorTypeText(type)) + "<BR>");
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
		hiddenPassOnParams(request, response, "extractVar");
		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0>");
		// URL based types show one radio per CGI name of that URL, posting the escaped name itself
		// as cgiParamName; makeExtractor then reads that name's recorded value from the same URL.
		if (type == ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_URL_REDIRECTION || type == ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ACTION || type == ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_TARGET || type == ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_UNIQUE_HYPERLINK) {
			for (int i = 0; i < cgiNames.length; i++)
				response.println("<TR><TD>" + radio("cgiParamName", Lib.toHtmlText(cgiNames[i]), i == 0) + "</TD><TD NOWRAP class=\"smallFormText\">" + Lib.toHtmlText(cgiNames[i]) + "</TD></TR>");
		} else if (type != ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ITEM && type != ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_AMF_DATA_BY_TREE_KEY) {
			// Form item and AMF types go on without extra rows; other types get this message, and
			// the form is closed early.
			response.println("<TR><TD class=\"smallFormText\">var extractor type not supported in this form</TD></TR></TABLE></FORM>");
			return;
		}
		// Unlike the assign menu, mustBeUnique is true here, so a name some var already holds gets
		// a "_1" style suffix.
		newVarInputs(response, getDefaultVarName(paramName, true, varHandler));
		response.println("<TR><TD COLSPAN=2>" + xxxImg(1, 6) + "<BR><INPUT TYPE=SUBMIT VALUE=\"Extract Var\"></TD></TR>");
		response.println("</TABLE>");
		response.println("</FORM>");
	}

	/** the CGI parameter names of the URL the extractor type reads (redirect, form action or target, hyperlink) */
	private static String[] extractCgiParamNames(HttpRequest request, ProxyDataRecord dataRecord) {
		// Only the four URL based types set url; every other type yields an empty array. The
		// redirect URL is the Location header of the record's response, read only when the record
		// has one.
		String url = null;
		switch (request.getParameterAsInt("varExtractorType")) {
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_URL_REDIRECTION:
				if (dataRecord.hasHttpResponse()) url = dataRecord.getHttpResponse().getHeaderField("Location");
				break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ACTION: case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_TARGET:
				url = b64(request, "formActionOrTargetB64");
				break;
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_UNIQUE_HYPERLINK:
				url = b64(request, "uniqueHyperlinkB64");
				break;
		}
		return url == null ? new String[0] : new ParseUrlCgi(url).getParameterNames();
	}

	private static String recordedCgiValue(String url, String name) {
		// Returns the value of CGI parameter name in url as ParseUrlCgi reads it, or "" when url
		// is null or the parameter is absent; e.g. "/next?sid=42" with name "sid" gives "42".
		String value = (url == null) ? null : new ParseUrlCgi(url).getParameter(name);
		return value == null ? "" : value;
	}

	/**
	 * Builds a var from the posted scope and initial value but does not add it to any handler. The
	 * pair is checked against the same matrix that displayVarHandlerInvalidInitialValueType
	 * prints, and a rejected pair throws; e.g. SCOPE_INNER_LOOP with
	 * INITIAL_VALUE_TYPE_LOAD_SOURCE_IP_ADDRESS is rejected.
	 */
	private static ProxySnifferVar newVar(HttpRequest request, String varName) throws InvalidInitialValueTypeException {
		int scope = request.getParameterAsInt("scope");
		// -1 stands for no posted scope and falls back to SCOPE_LOOP, the menu's preselected
		// option.
		if (scope == -1) scope = ProxySnifferVar.SCOPE_LOOP;
		// A negative type is raised to 0 before the check.
		int initialValueType = Math.max(0, request.getParameterAsInt("initialValueType"));
		boolean supported;
		switch (initialValueType) {
			case ProxySnifferVar.INITIAL_VALUE_TYPE_USER_COUNTER: supported = scope != ProxySnifferVar.SCOPE_GLOBAL; break;
			case ProxySnifferVar.INITIAL_VALUE_TYPE_LOOP_COUNTER: supported = scope == ProxySnifferVar.SCOPE_GLOBAL || scope == ProxySnifferVar.SCOPE_USER; break;
			case ProxySnifferVar.INITIAL_VALUE_TYPE_INNER_LOOP_COUNTER: supported = scope == ProxySnifferVar.SCOPE_INNER_LOOP; break;
			case ProxySnifferVar.INITIAL_VALUE_TYPE_LOAD_SOURCE_HOSTNAME:
			case ProxySnifferVar.INITIAL_VALUE_TYPE_LOAD_SOURCE_IP_ADDRESS: supported = scope != ProxySnifferVar.SCOPE_INNER_LOOP; break;
			default: supported = true;
		}
		if (!supported)
			throw new InvalidInitialValueTypeException(scope, initialValueType);
		ProxySnifferVar var = new ProxySnifferVar(scope, varName);
		var.setInitialValueType(initialValueType);
		// The text is read only for INITIAL_VALUE_TYPE_TEXT; other types leave the initial value
		// text unset.
		if (initialValueType == ProxySnifferVar.INITIAL_VALUE_TYPE_TEXT)
			var.setInitialValueText(request.getParameterString("initialValueText"));
		return var;
	}

	/** the var the assign form chose; null after an error page was shown */
	private ProxySnifferVar getOrCreateVar(HttpRequest request, HttpResponse response, ProxySnifferVarHandler varHandler, ProxySnifferVarSourceHandler varSourceHandler) throws Exception {
		// With "existing", returns the selected var, possibly null. Otherwise the trimmed
		// javaVarName names the var, which is reused if present or else built by newVar and added.
		// For file and userInput a var source and a matching extractor are added to that var too.
		// Exceptions from newVar or the handler reach the catch blocks in execute.
		String varSource = request.getParameterString("varSource");
		if (varSource.equalsIgnoreCase("existing"))
			return varHandler.getVar(request.getParameterString("existingVarName"));
		String varName = request.getParameterString("javaVarName").trim();
		if (varName.length() == 0) {
			displayVarHandlerNoVarNameError(request, response);
			return null;
		}
		// An existing var keeps its own scope; the posted scope and initial value apply only to a
		// new var.
		ProxySnifferVar var = varHandler.getVar(varName);
		if (var == null)
			var = varHandler.addVar(newVar(request, varName));
		if (varSource.equalsIgnoreCase("file")) {
			// The text file source takes the var's scope, cyclic line order and reopen at end of
			// file; the extractor reads column fileColumn, at least 1.
			ProxySnifferVarSourceDataInstance source = varSourceHandler.addVarSource(new ProxySnifferVarSourceTextfile(request.getParameterString("inputFile"), var.getScope(),
					ProxySnifferVarSourceTextfile.LINE_ORDER_CYCLIC, "#", ";", true, ProxySnifferVarSourceTextfile.EOF_ACTION_REOPEN_FILE));
			var.addVarExtractor(new ProxySnifferVarExtractorInputFile(var.getName(), source.getUniqueKey(), Math.max(1, request.getParameterAsInt("fileColumn"))));
		}
		if (varSource.equalsIgnoreCase("userInput")) {
			String label = request.getParameterString("userInputLabel");
			// The user input source uses the label, or the var name when the label is empty, and
			// the extractor refers to it by the source's unique key.
			ProxySnifferVarSourceDataInstance source = varSourceHandler.addVarSource(new ProxySnifferVarSourceUserInputField(var.getName(), label.length() > 0 ? label : var.getName(), ""));
			var.addVarExtractor(new ProxySnifferVarExtractorUserInputField(var.getName(), source.getUniqueKey()));
		}
		return var;
	}

	/** @return the number of assigners added */
	private int addAssigner(HttpRequest request, DisplayListCache cache, ProxyDataRecord dataRecord, ProxySnifferVarHandler varHandler, ProxySnifferVar var) {
		// Returns how many assigners were added to var for this record. The four single-record
		// types each add one and return 1; the text patterns return the change in the var's
		// assigner count; any other type adds nothing and returns 0.
		long id = dataRecord.getId();
		String recordedValue = b64(request, "recordedValueB64");
		switch (request.getParameterAsInt("varAssignerType")) {
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC: {
				// URL CGI type: the recorded value is read from the decoded URI at the chosen
				// parameter, not from recordedValueB64, and the last argument is fixed at 0.
				String uri = b64(request, "assignerUriB64");
				String name = assignParamName(request, dataRecord);
				var.addVarAssigner(new ProxySnifferVarAssignerRequestUriEncDec(var.getName(), id, recordedCgiValue(uri, name), uri, name, 0));
				return 1;
			}
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM_ENCDEC:
				// Content item uses the raw assignParamName; multipart also passes
				// dispositionIndex and attributeIndex as posted.
				var.addVarAssigner(new ProxySnifferVarAssignerRequestContentItemEncDec(var.getName(), id, recordedValue, request.getParameterString("assignParamName"), 0));
				return 1;
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM:
				var.addVarAssigner(new ProxySnifferVarAssignerRequestMultipartItem(var.getName(), id, recordedValue, request.getParameterAsInt("dispositionIndex"), request.getParameterAsInt("attributeIndex"), request.getParameterString("assignParamName")));
				return 1;
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID:
				// assignToBodies is true only for the text "true", compared without regard to
				// case.
				var.addVarAssigner(new ProxySnifferVarAssignerRequestAmfDataById(var.getName(), id, recordedValue, request.getParameterString("assignToBodies").equalsIgnoreCase("true"), request.getParameterAsInt("uniqueAmfId"), b64(request, "amfKeyB64")));
				return 1;
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN:
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_FILE_TEXT_PATTERN: {
				String replaceText = request.getParameterString("replaceText");
				// Occurrence is at least 1, so a posted value below 1, such as 0 or -1, becomes 1.
				int occurrence = Math.max(1, request.getParameterAsInt("replaceOccurrence"));
				// The count taken before adding gives the net number added, e.g. 2 assigners
				// before and 7 after an all-requests scan returns 5.
				int before = var.getVarAssignerCount();
				// With assignToAll the pattern is tried on every cached record, and replaceText
				// serves as both the recorded value and the search pattern.
				if (request.getParameterAsInt("assignToAll") == 1) {
					if (request.getParameterAsInt("varAssignerType") == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN)
						assignVarToAllHttpRequestContentTextPattern(cache, varHandler, var.getName(), replaceText, replaceText, occurrence);
					else
						assignVarToAllHttpRequestFileTextPattern(cache, varHandler, var.getName(), replaceText, replaceText, occurrence);
				} else if (request.getParameterAsInt("varAssignerType") == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN) {
					var.addVarAssigner(new ProxySnifferVarAssignerRequestContentTextPattern(var.getName(), id, replaceText, replaceText, occurrence));
				} else {
					var.addVarAssigner(new ProxySnifferVarAssignerRequestFileTextPattern(var.getName(), id, replaceText, replaceText, occurrence));
				}
				return var.getVarAssignerCount() - before;
			}
		}
		return 0;
	}

	/**
	 * Builds the extractor for varExtractorType, tied to the recorded-URL source key, or returns
	 * null for other types. formSelector is 1 when a form name was posted and 0 otherwise, and is
	 * set together with formIndex and formName on the form based extractors.
	 */
	private static ProxySnifferVarExtractorDataInstance makeExtractor(HttpRequest request, String varName, String sourceKey) {
		String cgiParamName = request.getParameterString("cgiParamName");
		int formIndex = request.getParameterAsInt("formIndex");
		String formName = request.getParameterString("formName");
		int formSelector = formName.length() > 0 ? 1 : 0;
		switch (request.getParameterAsInt("varExtractorType")) {
			// Form action and form target differ only in class: both take the recorded value of
			// cgiParamName from the decoded URL and store the URL and the name as the URL
			// selector.
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ACTION: {
				String url = b64(request, "formActionOrTargetB64");
				ProxySnifferVarExtractorFormAction extractor = new ProxySnifferVarExtractorFormAction(varName, sourceKey, recordedCgiValue(url, cgiParamName));
				extractor.setFormSelector(formSelector, formIndex, formName);
				extractor.setUrlSelector(url, cgiParamName);
				return extractor;
			}
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_TARGET: {
				String url = b64(request, "formActionOrTargetB64");
				ProxySnifferVarExtractorFormTarget extractor = new ProxySnifferVarExtractorFormTarget(varName, sourceKey, recordedCgiValue(url, cgiParamName));
				extractor.setFormSelector(formSelector, formIndex, formName);
				extractor.setUrlSelector(url, cgiParamName);
				return extractor;
			}
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ITEM: {
				// The form item extractor takes the decoded recorded value and selects its item by
				// ITEM_SELECTOR_VALUE, with index -1 and the decoded parameter name.
				ProxySnifferVarExtractorFormItem extractor = new ProxySnifferVarExtractorFormItem(varName, sourceKey, b64(request, "recordedValueB64"));
				extractor.setFormSelector(formSelector, formIndex, formName);
				extractor.setItemSelector(ProxySnifferVarExtractorFormItem.ITEM_SELECTOR_VALUE, -1, b64(request, "formParamNameB64"));
				return extractor;
			}
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_UNIQUE_HYPERLINK: {
				String url = b64(request, "uniqueHyperlinkB64");
				return new ProxySnifferVarExtractorUniqueHyperlink(varName, sourceKey, recordedCgiValue(url, cgiParamName), url, cgiParamName);
			}
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_AMF_DATA_BY_TREE_KEY:
				// extractFromBodies uses the same case-insensitive "true" test as assignToBodies
				// in addAssigner.
				return new ProxySnifferVarExtractorAmfDataByTreeKey(varName, sourceKey, b64(request, "recordedValueB64"), request.getParameterString("extractFromBodies").equalsIgnoreCase("true"),
						b64(request, "amfTreeKeyB64"), request.getParameterAsInt("uniqueAmfId"), b64(request, "amfKeyB64"));
		}
		return null;
	}

	private static String assignerTypeText(int type) {
		// Label for the menu headline; an unknown type falls back to "type" plus its number, e.g.
		// "type 42".
		switch (type) {
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM: return "multipart item";
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN: return "request content text pattern";
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_FILE_TEXT_PATTERN: return "URL file text pattern";
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC: return "URL CGI parameter";
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM_ENCDEC: return "request content item";
			case ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID: return "AMF element";
		}
		return "type " + type;
	}

	private static String extractorTypeText(int type) {
		// Same fallback as assignerTypeText for extractor types.
		switch (type) {
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_URL_REDIRECTION: return "CGI parameter of the redirection";
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ACTION: return "CGI parameter of the form action";
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_TARGET: return "CGI parameter of the form target";
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ITEM: return "form item";
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_UNIQUE_HYPERLINK: return "CGI parameter of a unique hyperlink";
			case ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_AMF_DATA_BY_TREE_KEY: return "AMF element";
		}
		return "type " + type;
	}

	/** the vars the record's request assigns */
	private static void displayRecordVars(HttpResponse response, String message, ProxyDataRecord dataRecord, ProxySnifferVarHandler varHandler) {
		// The message is printed above the list only when non-empty; the messages built in execute
		// already escape the var name.
		if (message.length() > 0)
			response.println("<B>" + message + "</B><BR>" + xxxImg(1, 6) + "<BR>");
		// selectVarsAndAssigners is called first so that getSelectedVarAssigners returns the
		// assigners for this record id.
		varHandler.selectVarsAndAssigners(dataRecord.getId());
		ProxySnifferVarAssignerDataInstance[] assigners = varHandler.getSelectedVarAssigners();
		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
		response.println("<TR BGCOLOR=\"#CCCCCC\"><TD NOWRAP class=\"smallFormText\">&nbsp;" + arrowRedRightImg("assigned vars") + "&nbsp;<B>Assigned Vars</B>&nbsp;</TD></TR>");
		// One row per assigner, so a var assigned twice on this record is listed twice; a null
		// name prints as blank.
		for (int i = 0; i < assigners.length; i++)
			response.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP class=\"smallFormText\">&nbsp;" + Lib.toHtmlText(nullToBlank(assigners[i].getVarName())) + "&nbsp;</TD></TR>");
		if (assigners.length == 0)
			response.println("<TR><TD NOWRAP class=\"smallFormText\">&nbsp;none&nbsp;</TD></TR>");
		response.println("</TABLE>");
	}
}
