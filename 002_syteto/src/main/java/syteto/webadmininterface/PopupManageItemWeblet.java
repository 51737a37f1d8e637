/*
 * Serves the popup page for managing one recorded item, which is either an HTTP request or a page
 * break, selected by the 'index' parameter. Each request first loads the item list state through a
 * ProxyAdminNetCmd and the session's DisplayListCache. With no 'action' parameter it renders a
 * form of the actions that fit the item's type. Otherwise it dispatches on the action, applies the
 * change through the command object and prints a short result page. Var, var-source and
 * page-break-action handlers fetched from the command object are changed and then written back
 * with the matching set or update call. The page usually reloads the window that opened it,
 * sometimes after storing the item position and think-time defaults in WebAdminHashtable.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.PageBreakActionHandler;
import syteto.proxysniffer.PageBreakActionInnerLoop;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarExtractorUserInputField;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarHandlerDupScopeException;
import syteto.proxysniffer.ProxySnifferVarHandlerInvNameException;
import syteto.proxysniffer.ProxySnifferVarHandlerKeywordException;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceTextfile;
import syteto.proxysniffer.ProxySnifferVarSourceUserInputField;
import syteto.utils.Lib;

import java.io.IOException;
import java.util.HashMap;

/**
 * Holds no instance fields, so each call to execute builds its state from the request, the
 * session's display list and the admin command object.
 */
public class PopupManageItemWeblet
 implements HttpdWebletInterface {
	/**
	 * Spacer image path, written with explicit WIDTH and HEIGHT wherever the layout needs a fixed
	 * gap; it is concatenated into many tags, so changing it changes every gap at once.
	 */
	static private String IMG_TRANSP = "/syteto/webadmininterface/htdocs/" + "XXXXXX.gif";
	
	/**
	 * Entry point for every request to this popup. The 'index' parameter names the item being
	 * managed and is carried in every generated form and link, so each follow-up request comes
	 * back to the same item. An absent 'action' shows the choice form; any other value is matched
	 * case-insensitively against the branches of the else part.
	 */
	public void execute(HttpRequest req, HttpResponse resp, HttpdProperties httpdProp)
	throws Exception
	{
		// The key decides which think-time choices are offered: when isSslEnabled() is true the
		// wide 0..900 second list is written, otherwise only 3..30 seconds.
		Key key = ProxySnifferSettings.key;
		// Read once and used by both the form and the action branches; for the page-break actions
		// it must be the display index of a page-break record.
		int index = req.getParameterAsInt("index");
		
		String action = req.getParameter("action");
		// A delete request whose range runs backwards, such as from 7 to 3, is turned back into no
		// action, so the choice form is shown again and nothing is deleted. Equal bounds, such as
		// 4 to 4, pass and delete a single item.
		if (action != null)
			if (action.equalsIgnoreCase("deleteItem"))
				if (req.getParameterAsInt("deleteItemFrom") > req.getParameterAsInt("deleteItemTo"))
					action = null;
		
		// Every read and change of recorded items, vars and var sources in this method goes
		// through this command object, bound to the admin host and port held by WebAdmin.
		ProxyAdminNetCmd netCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
		
		// Both handlers are fetched before any branch runs, because the cleanup below and several
		// actions (delete inner loop, create user input field) change them and write them back.
		ProxySnifferVarSourceHandler varSourceHandler = netCmd.getVarSourceHandler();
		ProxySnifferVarHandler varHandler = netCmd.getVarHandler();
		
		// Filled from the request's session; page numbers, page-break positions and lookups of
		// items by record id below all use this list rather than netCmd.
		DisplayListCache displayList = new DisplayListCache();
		displayList.getFromSession(req);
		// Only when cleanupInvalidDataRecordId returns true are both handlers written back, so the
		// stored handlers match the display list before any branch reads vars; on false nothing is
		// sent.
		if (varHandler.cleanupInvalidDataRecordId(displayList, varSourceHandler)) {
			// store the cleaned-up handlers
			netCmd.setVarSourceHandler(varSourceHandler);
			netCmd.setVarHandler(varHandler);
		}

// No action: render the choice form. It submits back to this weblet with 'action' set by the
// checked radio button, which lands in the else part.
if (action == null) {
	// ask user for action
	int itemListSize = netCmd.getRecordVectorSize();
	// The record's type decides which sections are written: HTTP data gets delete-items and
	// insert-page-break, a page break gets modify, delete and insert-inner-loop.
	ProxyDataRecord dataRecord = netCmd.getRecordVectorElement(index);
	// End index of the page that starts at this item; it is only written out as a hidden field for
	// page breaks.
	int itemListPageEndIndex = netCmd.getPageEndIndex(index);
	// Page number for the headings, taken from the session display list for the same index.
	int pageNumber = displayList.getItemPageNumber(index);

	htmlHeader(index, req, resp);
	
	// Heading line; records of any other data type match no case and print no heading.
	switch (dataRecord.getDataType())
	{
	// The page-break heading shows item index, page number and the comment escaped with
	// Lib.toHtmlText.
	case ProxyDataRecord.DATA_TYPE_PAGE_BREAK: // page break
		resp.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0 WIDTH=100%>");
		resp.println("<TR BGCOLOR=\"#A5BDEF\">");
		resp.println("<TD NOWRAP><B>&nbsp;Item " + index + ",&nbsp;Page #" + pageNumber + ":&nbsp;&nbsp;" +
			Lib.toHtmlText(dataRecord.getHttpPageBreak().getComment()) + "</B>&nbsp;</TD>");
		resp.println("</TR></TABLE>");
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=16><BR>");
		break;
		
	case ProxyDataRecord.DATA_TYPE_HTTP_DATA: // HTTP request
		// An HTTP-data record without a request prints no heading at all.
		if (dataRecord.hasHttpRequest())
		{
			syteto.proxysniffer.HttpRequest httpRequest = dataRecord.getHttpRequest();
			String s = httpRequest.getUrl();
			// Long URLs are cut to keep the heading short: a URL longer than 50 characters keeps
			// its last 46 characters behind "... ", giving exactly 50. For an 80-character URL,
			// substring(34) keeps the characters at positions 34 to 79.
			if (s.length() > 50)
				s = "... " + s.substring(s.length() - 46);
			resp.println("<B>Item " + index + ":&nbsp;&nbsp;" +
				httpRequest.getHttpMethod() + " " + Lib.toHtmlText(s) + "</B><P>");
		}
		break;
	}
	
	resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
	// GET form posting back to the same file; its name manageItemInput is what every onFocus
	// script below addresses.
	resp.println("<FORM NAME=\"manageItemInput\" ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
	// The hidden index keeps the follow-up request on the same item.
	resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
	
	// For HTTP data the radio buttons are written in the order deleteItem, addPageBreak, so the
	// scripts call them action[0] and action[1]. Focusing any field of a section checks that
	// section's radio, so the submitted action matches the field the user touched.
	if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA)
	{
		// delete items
		resp.println("<TR><TD NOWRAP VALIGN=TOP><INPUT TYPE=\"RADIO\" NAME=\"action\" VALUE=\"deleteItem\">&nbsp;</TD><TD>");
		
		resp.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
		resp.println("<TR BGCOLOR=#AAAAAA><TD NOWRAP HEIGHT=20>&nbsp;<B>Delete Items</B></TD></TR>");
		resp.println("<TR BGCOLOR=#DDDDDD><TD>");
		resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=4>");
		
		resp.println("<TR>");
		resp.println("<TD>from Item:</TD>");
		// Both item selectors preselect the current index, so submitting them unchanged deletes
		// just this item.
		resp.println("<TD><SELECT NAME=\"deleteItemFrom\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[0].checked=true\">");
		for (int i = 0; i < itemListSize; i++)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, index) + ">" + i);
		resp.println("</SELECT></TD>");
		resp.println("</TR>");
		
		resp.println("<TR>");
		resp.println("<TD>to Item:</TD>");
		resp.println("<TD><SELECT NAME=\"deleteItemTo\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[0].checked=true\">");
		for (int i = 0; i < itemListSize; i++)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, index) + ">" + i);
		resp.println("</SELECT></TD>");
		resp.println("</TR>");
		resp.println("</TABLE>");
		
		resp.println("</TD></TR>");
		resp.println("</TABLE>");
		
		resp.println("</TD></TR>");
	
		// add page break before/after
		resp.println("<TR><TD COLSPAN=2><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=14></TD></TR>");
		resp.println("<TR><TD NOWRAP VALIGN=TOP><INPUT TYPE=\"RADIO\" NAME=\"action\" VALUE=\"addPageBreak\">&nbsp;</TD><TD>");

			resp.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
			resp.println("<TR BGCOLOR=#AAAAAA><TD NOWRAP HEIGHT=20>&nbsp;<B>Insert Page Break</B></TD></TR>");
			resp.println("<TR BGCOLOR=#DDDDDD><TD>");
			resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=4>");
			resp.println("<TR>");
			resp.println("<TD NOWRAP>");
			// "before" is preselected, so by default the new page break goes in front of the
			// selected item.
			resp.println("<SELECT NAME=\"addPageBreakAction\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[1].checked=true\">");
			resp.println("<OPTION VALUE=\"before\" SELECTED>before");
			resp.println("<OPTION VALUE=\"after\">after");
			resp.println("</SELECT>");
			resp.println("&nbsp;&nbsp;Item&nbsp;&nbsp;");
			// The current item is preselected as the insertion point.
			resp.println("<SELECT NAME=\"addPageBreakIndex\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[1].checked=true\">");
			for (int i = 0; i < itemListSize; i++)
				resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, index) + ">" + i);
			resp.println("</SELECT></TD>");
			resp.println("</TR>");
			resp.println("<TR><TD NOWRAP VALIGN=BOTTOM>Page Description:</TD></TR>");
			// MAXLENGTH limits the description to 80 characters in the browser; the addPageBreak
			// branch only trims the submitted text.
			resp.println("<TR><TD NOWRAP><INPUT TYPE=TEXT NAME=\"comment\" SIZE=30 MAXLENGTH=80 onFocus=\"document.manageItemInput.action[1].checked=true\"></TD></TR>");
	
			resp.print("<TR><TD NOWRAP>User's Think Time:&nbsp;&nbsp;");
			// The think time last used when inserting or modifying a page break is stored in
			// WebAdminHashtable by those branches and preselected here; 0 ms is used when nothing
			// is stored.
			long delayMillis = WebAdminHashtable.getLong("PageBreakDelayMillis", 0);
			resp.print("<SELECT NAME=\"delay\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[1].checked=true\">");
			if (!key.isSslEnabled()) {
				for (int i = 3; i <= 30; i++) {
					resp.print("<OPTION ");
					// The stored value is in milliseconds and the options in whole seconds, so it
					// is divided by 1000 with long division: 4500 ms selects 4. A value that
					// matches no option, such as 0 against the 3..30 list, marks nothing and the
					// browser shows the first option.
					if (i == delayMillis / 1000)
						resp.print("SELECTED ");
					resp.print("VALUE=\"" + i + "\">" + i +"</OPTION>");
				}
			} else {
				// Wider list with coarser steps as values grow: 0..19 by 1, 20..55 by 5, 60..270
				// by 30 and 300..900 by 60. A stored 45000 ms selects 45; a stored 100000 ms has
				// no matching option, so nothing is marked.
				for (int i = 0; i < 20; i += 1) {
					resp.print("<OPTION ");
					if (i == delayMillis / 1000)
						resp.print("SELECTED ");
					resp.print("VALUE=\"" + i + "\">" + i +"</OPTION>");
				}
				for (int i = 20; i < 60; i += 5) {
					resp.print("<OPTION ");
					if (i == delayMillis / 1000)
						resp.print("SELECTED ");
					resp.print("VALUE=\"" + i + "\">" + i +"</OPTION>");
				}
				for (int i = 60; i < 300; i += 30) {
					resp.print("<OPTION ");
					if (i == delayMillis / 1000)
						resp.print("SELECTED ");
					resp.print("VALUE=\"" + i + "\">" + i +"</OPTION>");
				}
				for (int i = 300; i <= 900; i += 60) {
					resp.print("<OPTION ");
					if (i == delayMillis / 1000)
						resp.print("SELECTED ");
					resp.print("VALUE=\"" + i + "\">" + i +"</OPTION>");
				}
			}
			resp.print("</SELECT> seconds");
			resp.println("</TD></TR>");
	
			// Randomness defaults to 35 percent when nothing is stored; the options run 0..100 in
			// steps of 5, so only multiples of 5 can be preselected.
			int pageBreakRandomisation = WebAdminHashtable.getInt("PageBreakRandomisation", 35);
			resp.print("<TR><TD NOWRAP>User's Think Time Randomness:&nbsp;&nbsp;");
			resp.print("<SELECT NAME=\"randomization\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[1].checked=true\">");
			for (int i = 0; i <= 100; i += 5) {
				resp.print("<OPTION ");
				if (i == pageBreakRandomisation)
					resp.print("SELECTED ");
				resp.print("VALUE=\"" + i + "\">&plusmn;" +  i + "%" +"</OPTION>");
			}
			resp.print("</SELECT>");
			resp.println("</TD></TR>");
	
			resp.println("</TABLE>"); // inner add-page-break section
	
				resp.println("</TD></TR>"); // inner add-page-break section

			resp.println("</TABLE>"); // outer add-page-break section
			resp.println("</TD></TR>");
	}
	
	// For a page break the radios are written in the order modifyPageBreak, deletePageBreak,
	// insertInnerLoop, so action[0], action[1] and action[2] in the scripts below refer to them.
	// The HTTP-data section is not written in this case, so the numbering starts again at 0.
	if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
	{
		// modify page break
		HttpPageBreak httpPageBreak = dataRecord.getHttpPageBreak();
	
		// Carries the page's end index so the deletePage branch can delete the range from index to
		// this value.
		resp.println("<INPUT TYPE=HIDDEN NAME=\"pageEndIndex\" VALUE=\"" + itemListPageEndIndex + "\">");
		
		resp.println("<TR><TD NOWRAP VALIGN=TOP><INPUT TYPE=\"RADIO\" NAME=\"action\" VALUE=\"modifyPageBreak\">&nbsp;</TD><TD>");
	
			resp.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
			resp.println("<TR BGCOLOR=#AAAAAA><TD NOWRAP HEIGHT=20>&nbsp;<B>Modify Page Break</B></TD></TR>");
			resp.println("<TR BGCOLOR=#DDDDDD><TD>");
			resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=4>");
			// The current description is escaped with Lib.toHtmlText before it is placed inside
			// the VALUE attribute.
			resp.println("<TR><TD NOWRAP>Page Description:</TD><TD NOWRAP><INPUT TYPE=TEXT NAME=\"modifyComment\" " +
				"VALUE=\"" + Lib.toHtmlText(httpPageBreak.getComment()) + "\"" +
				" SIZE=46 MAXLENGTH=80 onFocus=\"document.manageItemInput.action[0].checked=true\"></TD></TR>");
			resp.println("<TD><TD COLSPAN=2><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=1></TD></TR>");
			resp.print("<TR>");
			resp.print("<TD NOWRAP ROWSPAN=2 VALIGN=TOP>User's Think Time:</TD><TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			// The delay mode is not stored separately: a page break without a seconds var name
			// uses its fixed delay. Radio 0 ("fixed") is therefore checked exactly when
			// getDelaySecondsVarName() is null, and radio 1 ("variable") otherwise.
			resp.print("<TD><INPUT TYPE=\"RADIO\" NAME=\"delayTypeVar\" VALUE=\"0\"" +
				htmlChecked(httpPageBreak.getDelaySecondsVarName() == null) +
				" onFocus=\"document.manageItemInput.action[0].checked=true\">");
			resp.print("</TD>");
			resp.print("<TD NOWRAP>&nbsp;&nbsp;fixed to&nbsp;&nbsp;</TD>");
			resp.print("<TD>");
			resp.print("<SELECT NAME=\"modifyDelay\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[0].checked=true; document.manageItemInput.delayTypeVar[0].checked=true\">");
			if (!key.isSslEnabled()) {
				for (int i = 3; i <= 30; i++) {
					resp.print("<OPTION ");
					// Same option lists as for a new page break, but preselected from this page
					// break's own delay.
					if (i == httpPageBreak.getDelayMillis() / 1000)
						resp.print("SELECTED ");
					resp.print("VALUE=\"" + i + "\">" + i +"</OPTION>");
				}
			} else {
				for (int i = 0; i < 20; i += 1) {
					resp.print("<OPTION ");
					if (i == httpPageBreak.getDelayMillis() / 1000)
						resp.print("SELECTED ");
					resp.print("VALUE=\"" + i + "\">" + i +"</OPTION>");
				}
				for (int i = 20; i < 60; i += 5) {
					resp.print("<OPTION ");
					if (i == httpPageBreak.getDelayMillis() / 1000)
						resp.print("SELECTED ");
					resp.print("VALUE=\"" + i + "\">" + i +"</OPTION>");
				}
				for (int i = 60; i < 300; i += 30) {
					resp.print("<OPTION ");
					if (i == httpPageBreak.getDelayMillis() / 1000)
						resp.print("SELECTED ");
					resp.print("VALUE=\"" + i + "\">" + i +"</OPTION>");
				}
				for (int i = 300; i <= 900; i += 60) {
					resp.print("<OPTION ");
					if (i == httpPageBreak.getDelayMillis() / 1000)
						resp.print("SELECTED ");
					resp.print("VALUE=\"" + i + "\">" + i +"</OPTION>");
				}
			}
			resp.print("</SELECT>");
			resp.print("</TD>");
			resp.print("<TD NOWRAP>&nbsp;&nbsp;seconds</TD>");
			resp.print("</TR></TABLE>");
			resp.print("</TD>");
			resp.println("</TR>");
			// The defined vars feed every var selector on this form; with none defined, the var
			// radios and selectors are disabled and only fixed values can be chosen.
			ProxySnifferVar[] vars = varHandler.getVars();
			// Link to the user-input-field form without an inner-loop key, so after the var is
			// created the Continue button returns to this item's choice form.
			String ref = req.getRequest() + "?index=" + index + "&action=createNewUserInputField";
			resp.print("<TR><TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			resp.print("<TD><INPUT TYPE=\"RADIO\" NAME=\"delayTypeVar\" VALUE=\"1\"" +
				htmlDisabled(vars.length == 0) +
				htmlChecked(httpPageBreak.getDelaySecondsVarName() != null) +
				" onFocus=\"document.manageItemInput.action[0].checked=true\">");
			resp.print("</TD>");
			resp.print("<TD NOWRAP>&nbsp;&nbsp;variable&nbsp;&nbsp;{$&nbsp;</TD>");
			resp.println(
				"<TD><SELECT NAME=\"delaySecondsVarName\"" +
				htmlDisabled(vars.length == 0) +
				" SIZE=\"1\" onFocus=\"document.manageItemInput.action[0].checked=true; document.manageItemInput.delayTypeVar[1].checked=true\">");
			for (int i = 0; i < vars.length; i++) {
				// The stored var name goes through nullToBlank before compareTo, so a page break
				// with a fixed delay compares against an empty string instead of passing null, and
				// no option is marked.
				resp.println(
					"<OPTION VALUE=\"" + vars[i].getName() + "\"" +
					htmlSelected(vars[i].getName().compareTo(nullToBlank(httpPageBreak.getDelaySecondsVarName())) == 0) +
					">" +
					vars[i].getName() +
					"</OPTION>");
			}
			resp.println("</SELECT></TD>");
			resp.print("<TD NOWRAP>&nbsp;&nbsp;}&nbsp;&nbsp;seconds&nbsp;&nbsp;&nbsp;" +
				"<A HREF=\"" + ref + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Create Var - New User Input Field\"></A>" +
				"</TD>");
			resp.println("</TR></TABLE></TD></TR>");

			// The stored randomization is preselected; a value that is not a multiple of 5 matches
			// no option.
			int randomization = httpPageBreak.getRandomization();
			resp.print("<TR>");
			resp.print("<TD NOWRAP>User's Think Time Randomness:</TD>");
			resp.print("<TD><SELECT NAME=\"modifyRandomization\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[0].checked=true\">");
			for (int i = 0; i <= 100; i += 5) {
				resp.print("<OPTION ");
				if (i == randomization)
					resp.print("SELECTED ");
				resp.print("VALUE=\"" + i + "\">&plusmn;" +  i + "%" +"</OPTION>");
			}
			resp.print("</SELECT>");
			resp.println("</TD></TR>");
		
			resp.print("<TR><TD NOWRAP COLSPAN=2>");
			// A checked box submits value 1; the modifyPageBreak branch treats only 1 as
			// apply-to-all.
			resp.print("<INPUT TYPE=\"CHECKBOX\" NAME=\"modifyDelayToAll\" VALUE=\"1\" onFocus=\"document.manageItemInput.action[0].checked=true\"> ");
			resp.print("Apply new user's think time values for all page breaks [2..n]");
			resp.println("</TD></TR>");
	
			resp.println("</TABLE>"); // inner modify-page-break section
	
			resp.println("</TD></TR>");
			
		resp.println("</TABLE>"); // outer modify-page-break section
	
		resp.println("</TD></TR>");
		
		// delete page break
		resp.println("<TR><TD COLSPAN=2><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=14></TD></TR>");
		resp.println("<TR><TD NOWRAP VALIGN=TOP><INPUT TYPE=\"RADIO\" NAME=\"action\" VALUE=\"deletePageBreak\">&nbsp;</TD><TD>");

			resp.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
			resp.println("<TR BGCOLOR=#AAAAAA><TD NOWRAP HEIGHT=20>&nbsp;<B>Delete Page Break</B></TD></TR>");
			resp.println("</TABLE>");
			
			resp.println("</TD></TR>");

		resp.println("<TR><TD COLSPAN=2><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=14></TD></TR>");
		
		// inner loops
		DisplayListCacheItem[] pageBreakDisplayListCacheItems = displayList.getItemListPageBreaks();
		
		resp.println("<TR><TD NOWRAP VALIGN=TOP><INPUT TYPE=\"RADIO\" NAME=\"action\" VALUE=\"insertInnerLoop\">&nbsp;</TD><TD>");

			resp.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
			resp.println("<TR BGCOLOR=#AAAAAA><TD NOWRAP HEIGHT=20>&nbsp;<B>Insert Inner Loop</B></TD></TR>");
			resp.println("<TR BGCOLOR=#DDDDDD><TD>");
			resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=4>");
			resp.println("<TR>");
			resp.println("<TD NOWRAP>Inner Loop Description:&nbsp;<FONT COLOR=\"RED\">*</FONT>&nbsp;</TD>");
			// The description field is prefilled with the first unused "loop N" name. The red
			// asterisk marks it as required, and the insertInnerLoop branch rejects a blank value.
			resp.println("<TD COLSPAN=6><INPUT TYPE=TEXT NAME=\"loopDescription\" VALUE=\"" + getNewLoopDefaultName(displayList) + "\"" +
				" SIZE=42 MAXLENGTH=80 onFocus=\"document.manageItemInput.action[2].checked=true\"></TD>");
			resp.println("</TR>");
	
			resp.println("<TR>");
			resp.println("<TD NOWRAP HEIGHT=20>Inner Loop Start Page:</TD>");
			// The start page is always the page break being managed, so it is shown as text; the
			// action branch takes its id from the display list.
			resp.println("<TD COLSPAN=6>&nbsp;Page #" + pageNumber + ":&nbsp;" + Lib.toHtmlText(dataRecord.getHttpPageBreak().getComment()) + "</TD>");
			resp.println("</TR>");
			
			resp.println("<TR>");
			resp.println("<TD NOWRAP>Inner Loop End Page:</TD>");
			resp.println("<TD COLSPAN=6><SELECT NAME=\"loopEndPageId\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[2].checked=true\">");
			boolean foundStartPage = false;
			// Only this page break and the ones after it are offered as end pages: foundStartPage
			// becomes true at the entry whose display index equals index and stays true. With page
			// breaks at display indexes 0, 5 and 12 and index 5, the options are Page #2
			// (preselected) and Page #3.
			for (int i = 0; i < pageBreakDisplayListCacheItems.length; i++) {
				if (index == pageBreakDisplayListCacheItems[i].getDisplayIndex())
					foundStartPage = true;
				if (foundStartPage) {
					HttpPageBreak endPageBreak = pageBreakDisplayListCacheItems[i].getProxyDataRecord().getHttpPageBreak();
					// The option value is the record id, not the display index, because the inner
					// loop stores page-break ids; the label number is the position in the
					// page-break list plus one.
					resp.println("<OPTION VALUE=\"" +
						pageBreakDisplayListCacheItems[i].getProxyDataRecord().getId() + "\"" +
						htmlSelected(index, pageBreakDisplayListCacheItems[i].getDisplayIndex()) +
						">Page #" +
						(i+1) +
						": " +
						Lib.toHtmlText(endPageBreak.getCommentOrBlank()) +
						"</OPTION>");
				}
			}
			resp.println("</SELECT></TD>");
			resp.println("</TR>");
	
			resp.println("<TR><TD COLSPAN=7><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=1></TD></TR>");
			resp.println("<TR>");
			resp.println("<TD NOWRAP ROWSPAN=2 VALIGN=TOP><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=3><BR>Loop Iterations:</TD>");
			// Loop type 1 (fixed count) is checked by default; type 2 takes its count from a var.
			resp.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"loopType\" VALUE=\"1\" CHECKED onFocus=\"document.manageItemInput.action[2].checked=true\"></TD>");
			resp.println("<TD NOWRAP COLSPAN=2>fixed to</TD>");
			resp.println("<TD COLSPAN=2>" +
				"<SELECT NAME=\"fixedIterationsCount\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[2].checked=true; document.manageItemInput.loopType[0].checked=true\">");
			// Iteration counts grow in coarser steps: 0..20 by 1, 25..100 by 5, 110..200 by 10,
			// 250..500 by 50, 600..1000 by 100, 2000..10000 by 1000 and 20000..100000 by 10000; 10
			// is preselected.
			for (int i = 0; i <= 20; i++)
				resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, 10) + ">" + i + "</OPTION>");
			for (int i = 25; i <= 100; i += 5)
				resp.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");
			for (int i = 110; i <= 200; i+= 10)
				resp.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");
			for (int i = 250; i <= 500; i += 50)
				resp.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");
			for (int i = 600; i <= 1000; i += 100)
				resp.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");
			for (int i = 2000; i <= 10000; i += 1000)
				resp.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");
			for (int i = 20000; i <= 100000; i += 10000)
				resp.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");
			resp.println("</SELECT></TD>");
			resp.println("<TD NOWRAP>loops</TD>");
			resp.println("</TR>");
			
			resp.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"loopType\"" + htmlDisabled(vars.length == 0) + " VALUE=\"" + 2 + "\" onFocus=\"document.manageItemInput.action[2].checked=true\"></TD>");
			resp.println("<TD NOWRAP>variable</TD>");
			resp.println("<TD NOWRAP>{$</TD>");
			resp.println("<TD><SELECT NAME=\"varIterationsVarName\"" + htmlDisabled(vars.length == 0) + " SIZE=\"1\" onFocus=\"document.manageItemInput.action[2].checked=true; document.manageItemInput.loopType[1].checked=true\">");
			for (int i = 0; i < vars.length; i++)
				resp.println("<OPTION VALUE=\"" + vars[i].getName() + "\">" + vars[i].getName() + "</OPTION>");
			resp.println("</SELECT></TD>");
			resp.println("<TD NOWRAP>}</TD>");
			resp.println("<TD NOWRAP>loops&nbsp;&nbsp;&nbsp;<A HREF=\"" + ref + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Create Var - New User Input Field\"></A></TD>");
			resp.println("</TR>");
			
			resp.println("<TR><TD COLSPAN=7><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=1></TD></TR>");
			resp.println("<TR>");
			resp.println("<TD>Action if planned duration<BR>of Load Test exceeded:</TD>");
			resp.println("<TD COLSPAN=6 VALIGN=BOTTOM><SELECT NAME=\"onTestTimeExceededAction\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[2].checked=true\">");
			// Values 1 and 2 are passed unchanged to the new inner loop; the listing below prints
			// "abort" or "continue" by comparing them with the ON_TEST_TIME_EXC constants.
			resp.println("<OPTION VALUE=\"1\">Abort inner loop after current iteration</OPTION>");
			resp.println("<OPTION VALUE=\"2\">Continue with iterations</OPTION>");
			resp.println("</SELECT></TD>");
			resp.println("</TR>");
			
			resp.println("<TR><TD COLSPAN=7><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=5></TD></TR>");
			resp.println("<TR>");
			// Pacing stays off unless this box is checked; focusing any pacing field checks it
			// through its onFocus script.
			resp.println(
				"<TD NOWRAP ROWSPAN=2 VALIGN=TOP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD VALIGN=TOP><INPUT TYPE=CHECKBOX NAME=\"enablePacing\" VALUE=\"1\"></TD>" +
				"<TD><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=3><BR>Enable Pacing:<BR>(Min. loop duration<BR>per user)</TD></TR></TABLE></TD>");
			resp.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"pacingType\" VALUE=\"1\" CHECKED onFocus=\"document.manageItemInput.action[2].checked=true; document.manageItemInput.enablePacing.checked=true\"></TD>");
			resp.println("<TD NOWRAP COLSPAN=2>fixed to</TD>");
			resp.println("<TD COLSPAN=2>" +
				"<SELECT NAME=\"fixedPacingTime\" SIZE=\"1\" onFocus=\"document.manageItemInput.action[2].checked=true; document.manageItemInput.pacingType[0].checked=true; document.manageItemInput.enablePacing.checked=true\">");
			// Pacing times in seconds: 0..60 by 1 with 60 preselected, then 65..120 by 5, 130..600
			// by 10 and 630..1800 by 30.
			for (int i = 0; i <= 60; i++)
				resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, 60) + ">" + i + "</OPTION>");
			for (int i = 65; i <= 120; i += 5)
				resp.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");
			for (int i = 130; i <= 600; i+= 10)
				resp.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");
			for (int i = 630; i <= 1800; i += 30)
				resp.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");
			resp.println("</SELECT></TD>");
			resp.println("<TD NOWRAP>seconds</TD>");
			resp.println("</TR>");
			
			resp.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"pacingType\"" + htmlDisabled(vars.length == 0) + " VALUE=\"" + 2 + "\" onFocus=\"document.manageItemInput.action[2].checked=true; document.manageItemInput.enablePacing.checked=true\"></TD>");
			resp.println("<TD NOWRAP>variable</TD>");
			resp.println("<TD NOWRAP>{$</TD>");
			resp.println("<TD><SELECT NAME=\"varPacingTimeVarName\"" + htmlDisabled(vars.length == 0) + " SIZE=\"1\" onFocus=\"document.manageItemInput.action[2].checked=true; document.manageItemInput.pacingType[1].checked=true; document.manageItemInput.enablePacing.checked=true\">");
			for (int i = 0; i < vars.length; i++)
				resp.println("<OPTION VALUE=\"" + vars[i].getName() + "\">" + vars[i].getName() + "</OPTION>");
			resp.println("</SELECT></TD>");
			resp.println("<TD NOWRAP>}</TD>");
			resp.println("<TD NOWRAP>seconds&nbsp;&nbsp;&nbsp;<A HREF=\"" + ref + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Create Var - New User Input Field\"></A></TD>");
			resp.println("</TR>");
			
			resp.println("</TABLE>");
	
			resp.println("</TD></TR>"); // inner insert-inner-loop section
	
		resp.println("</TABLE>"); // outer insert-inner-loops section
	
		resp.println("</TD></TR>");
	}
	
	// One submit button serves the whole form, and the checked action radio decides which branch
	// handles the request. When no radio is checked, the browser sends no 'action' parameter.
	resp.println("<TR><TD COLSPAN=2><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=14></TD></TR>");
	resp.println("<TR><TD COLSPAN=2><INPUT TYPE=SUBMIT VALUE=\"Apply\"></TD></TR>");
	resp.println("</FORM>");
	resp.println("</TABLE>");

	// Below the form, a page break also lists the inner loops stored in its action handler, each
	// with links to modify or delete it by unique key.
	if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
	{
		PageBreakActionInnerLoop[] pageBreakActionsInnerLoops = dataRecord.getHttpPageBreak().getPageBreakActionHandler().getPageBreakActionsInnerLoops();
		// Sorted by unique key before listing, so the row order follows the keys.
		PageBreakActionHandler.sortByUniqueKey(pageBreakActionsInnerLoops);
		
		resp.println("<HR SIZE=1>");
		
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=2><BR>");
		resp.println("<B>Inner Loops - started from Page #" + pageNumber + ":</B><BR>");
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=2><BR>");
		
		if (pageBreakActionsInnerLoops.length > 0)
		{
			resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD VALIGN=TOP>");
			
			resp.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
			
			resp.println("<TR BGCOLOR=\"#AAAAAA\">");
			resp.println("<TD NOWRAP>&nbsp;</TD>");
			resp.println("<TD NOWRAP>&nbsp;</TD>");
			resp.println("<TD NOWRAP>&nbsp;<B>Start Page</B>&nbsp;</TD>");
			resp.println("<TD NOWRAP>&nbsp;<B>End Page</B>&nbsp;</TD>");
			resp.println("<TD NOWRAP>&nbsp;<B>Iterations</B>&nbsp;</TD>");
			resp.println("<TD NOWRAP>&nbsp;<B>If Dur. Exc.</B>&nbsp;</TD>");
			resp.println("<TD NOWRAP>&nbsp;<B>Pacing</B>&nbsp;</TD>");
			resp.println("<TD NOWRAP>&nbsp;<B>Desciption</B>&nbsp;</TD>");
			resp.println("</TR>");
			
			for (int i = 0; i < pageBreakActionsInnerLoops.length; i++)
			{
				resp.println("<TR BGCOLOR=\"#DDDDDD\">");
				
				// Both links carry index and uniqueKey; the modify and delete branches look the
				// loop up by that key in this page break's action handler.
				String modifyRef =
					req.getRequest() + "?" +
					"index=" + index +
					"&action=modifyInnerLoop" +
					"&uniqueKey=" + pageBreakActionsInnerLoops[i].getUniqueKey();
				String deleteRef =
					req.getRequest() + "?" +
					"index=" + index +
					"&action=deleteInnerLoop" +
					"&uniqueKey=" + pageBreakActionsInnerLoops[i].getUniqueKey();
				resp.println("<TD WIDTH=15 ALIGN=CENTER><A HREF=\"" + modifyRef + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 TITLE=\"Modify\" BORDER=0></A></TD>");
				resp.println("<TD WIDTH=15 ALIGN=CENTER><A HREF=\"" + deleteRef + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 TITLE=\"Delete\" BORDER=0></A></TD>");
				
				// Start and end are stored as page-break record ids and are mapped back through
				// the display list to page numbers; "???" is printed when an id is not found in
				// that list.
				String startPage = "???";
				DisplayListCacheItem x = displayList.getItem(pageBreakActionsInnerLoops[i].getStartPageBreakId());
				if (x != null)
					startPage = "#" + displayList.getItemPageNumber(x.getDisplayIndex());
				resp.print("<TD ALIGN=RIGHT>&nbsp;" + startPage + "&nbsp;</TD>");
				
				String endPage = "???";
				DisplayListCacheItem y = displayList.getItem(pageBreakActionsInnerLoops[i].getEndPageBreakId());
				if (y != null)
					endPage = "#" + displayList.getItemPageNumber(y.getDisplayIndex());
				resp.print("<TD ALIGN=RIGHT>&nbsp;" + endPage + "&nbsp;</TD>");
				
				// An iterations cell is written only for the two loop-type constants, showing
				// either the fixed count or the var as {$name}.
				if (pageBreakActionsInnerLoops[i].getLoopType() == PageBreakActionInnerLoop.LOOP_TYPE_FIXED)
					resp.print("<TD ALIGN=RIGHT>&nbsp;" + pageBreakActionsInnerLoops[i].getFixedIterationsCount() + "&nbsp;</TD>");
				if (pageBreakActionsInnerLoops[i].getLoopType() == PageBreakActionInnerLoop.LOOP_TYPE_USE_VAR)
					resp.print("<TD ALIGN=RIGHT>&nbsp;{$" + pageBreakActionsInnerLoops[i].getVarIterationsVarName() + "}&nbsp;</TD>");
				if (pageBreakActionsInnerLoops[i].getOnTestTimeExceededAction() == PageBreakActionInnerLoop.ON_TEST_TIME_EXC_BREAK_LOOP)
					resp.print("<TD ALIGN=RIGHT>&nbsp;abort&nbsp;</TD>");
				if (pageBreakActionsInnerLoops[i].getOnTestTimeExceededAction() == PageBreakActionInnerLoop.ON_TEST_TIME_EXC_CONTINUE)
					resp.print("<TD ALIGN=RIGHT>&nbsp;continue&nbsp;</TD>");
				// Pacing shows "---" when disabled, otherwise the fixed seconds or the var
				// reference.
				if (!pageBreakActionsInnerLoops[i].isEnablePacing())
					resp.print("<TD ALIGN=RIGHT>&nbsp;---&nbsp;</TD>");
				else
				{
					if (pageBreakActionsInnerLoops[i].getPacingType() == PageBreakActionInnerLoop.PACING_TYPE_FIXED)
						resp.print("<TD ALIGN=RIGHT>&nbsp;" + pageBreakActionsInnerLoops[i].getFixedPacingTime() + "&nbsp;sec.&nbsp;</TD>");
					if (pageBreakActionsInnerLoops[i].getPacingType() == PageBreakActionInnerLoop.PACING_TYPE_USE_VAR)
						resp.print("<TD ALIGN=RIGHT>&nbsp;{$" + pageBreakActionsInnerLoops[i].getVarPacingTimeVarName() + "}&nbsp;sec.&nbsp;</TD>");
				}
				resp.print("<TD>&nbsp;" + Lib.toHtmlText(pageBreakActionsInnerLoops[i].getLoopDescription()) + "&nbsp;</TD>");
				
				resp.println("</TR>");
			}
			
			resp.println("</TABLE>");
			
			resp.println("</TD></TR></TABLE>");
		}
		else
			resp.println("[none]");
	}

	htmlFooter(resp);
	
} else {
	
	// Every action branch starts with the same header; the header reads 'action' itself to pick
	// the help page and to add a Back button for modifyInnerLoop.
	htmlHeader(index, req, resp);

	if (action.equalsIgnoreCase("deleteItem"))
	{
		// The bounds come from the two selectors and were checked at the top to be in order.
		netCmd.deleteItem(
			req.getParameterAsInt("deleteItemFrom"),
			req.getParameterAsInt("deleteItemTo"));
		// The opener is reloaded so it shows the shortened list. The popup then offers only a
		// Close button, whose onSubmit calls PopupWindowClose and returns false, so nothing is
		// submitted.
		htmlReloadMainWindow(resp);
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
		resp.println("<FORM onSubmit=\"return PopupWindowClose()\" ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
		resp.println("<TR><TD NOWRAP><B>Item(s) deleted</B></TD></TR>");
		resp.println("<TR><TD>&nbsp;</TD></TR>");
		resp.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Close\"></TD></TR>");
		resp.println("</FORM>");
		resp.println("</TABLE>");
		resp.println("</TD></TR></TABLE>");
		htmlFooter(resp);
	}
	
	else if (action.equalsIgnoreCase("addPageBreak"))
	{
		int addPageBreakIndex = req.getParameterAsInt("addPageBreakIndex");
		boolean addBefore = req.getParameter("addPageBreakAction").equalsIgnoreCase("before");
		String comment = req.getParameterString("comment").trim();
		// Seconds from the selector become milliseconds; the product is computed in int before
		// widening, and the largest option, 900, gives 900000.
		long newDelayMillis = req.getParameterAsInt("delay") * 1000;
		int randomization = req.getParameterAsInt("randomization");
		
		// The null argument is the seconds var name, so a new page break always starts with a
		// fixed delay.
		netCmd.addPageBreak(
			addPageBreakIndex,
			addBefore,
			comment,
			newDelayMillis,
			null,
			randomization);
		
		// Remembered so the next page-break form preselects the same think time and randomness.
		WebAdminHashtable.putLong("PageBreakDelayMillis", newDelayMillis);
		WebAdminHashtable.putInt("PageBreakRandomisation", randomization);
		
		// update position of main frame iFrame
		int gotoIndex = addPageBreakIndex;
		if (!addBefore)
			gotoIndex++;

		// Stores the position under MainRecorderIframePosition, then reloads the opener.
		htmlReloadMainFrame(resp, gotoIndex);
		
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
		resp.println("<FORM ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
		resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + gotoIndex + "\">");
		resp.println("<TR><TD NOWRAP><B>Page Break inserted</B></TD></TR>");
		resp.println("<TR><TD>&nbsp;</TD></TR>");
		resp.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
		resp.println("</FORM>");
		resp.println("</TABLE>");
		resp.println("</TD></TR></TABLE>");
		htmlFooter(resp);
	}
	else if (action.equalsIgnoreCase("deletePageBreak"))
	{
		// The page break at index 0 opens the session and is refused here; any other one is
		// removed as the one-item range index..index.
		if (index == 0) {
			resp.println(
				"<B><FONT COLOR=\"RED\">Mandatory Page Break at start of session cannot be deleted</FONT></B><BR>");
		} else {
			netCmd.deleteItem(index, index);
			resp.println("<B>Page Break deleted</B><BR>");
		}
		resp.println("&nbsp;<BR>");
		resp.println("[Window closes automatically]");
		// The opener is reloaded at once and the popup closes itself after three seconds, matching
		// the message above.
		htmlReloadMainWindowAndClose(resp);
		htmlFooter(resp);
	}
	else if (action.equalsIgnoreCase("modifyPageBreak"))
	{
		String comment = req.getParameterString("modifyComment").trim();
		long newDelayMillis = req.getParameterAsInt("modifyDelay") * 1000;
		
		// Anything other than 1 counts as a fixed delay; the var name is then cleared, so
		// modifyPageBreak receives null and the fixed delay applies.
		int newDelayType = req.getParameterAsInt("delayTypeVar") == 1 ? 1 : 0;
		String delaySecondsVarName = req.getParameterString("delaySecondsVarName");
		
		int randomization = req.getParameterAsInt("modifyRandomization");
		// Only the value 1 turns on apply-to-all.
		boolean applyDelayToAll = req.getParameterAsInt("modifyDelayToAll") == 1;
		
		if (newDelayType == 0)
			delaySecondsVarName = null;
		
		// This page break is modified first; with apply-to-all set, the same delay, var name and
		// randomization are then sent for all page breaks in one call.
		netCmd.modifyPageBreak(index, comment, newDelayMillis, delaySecondsVarName, randomization);
		
		if (applyDelayToAll) {
			netCmd.modifyPageBreakDelayAll(newDelayMillis, delaySecondsVarName, randomization);
		}
		
		WebAdminHashtable.putLong("PageBreakDelayMillis", newDelayMillis);
		WebAdminHashtable.putInt("PageBreakRandomisation", randomization);
		
		resp.println("<B>Page Break modified</B><BR>");
		resp.println("&nbsp;<BR>");
		resp.println("[Window closes automatically]");
		// Stores index as the main frame position, reloads the opener and closes the popup after
		// three seconds.
		htmlReloadMainFrameAndClose(resp, index);
		htmlFooter(resp);
	}
	else if (action.equalsIgnoreCase("deletePage"))
	{
		// Deletes the whole page as the range from the page break at index to the pageEndIndex
		// carried in the hidden field.
		netCmd.deleteItem(index, req.getParameterAsInt("pageEndIndex"));
		htmlReloadMainWindow(resp);
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
		resp.println("<FORM onSubmit=\"return PopupWindowClose()\" ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
		resp.println("<TR><TD NOWRAP><B>Whole Page deleted</B></TD></TR>");
		resp.println("<TR><TD>&nbsp;</TD></TR>");
		resp.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Close\"></TD></TR>");
		resp.println("</FORM>");
		resp.println("</TABLE>");
		resp.println("</TD></TR></TABLE>");
		htmlFooter(resp);
	}
	else if (action.equalsIgnoreCase("insertInnerLoop"))
	{
		String loopDescription = req.getParameterString("loopDescription").trim();
		// The start id comes from the session display list for index, while the end id arrives as
		// the record id chosen in loopEndPageId.
		long pageBreakStartId = displayList.getItemPage(index).getProxyDataRecord().getId();
		long pageBreakEndId = req.getParameterAsLong("loopEndPageId");
		int loopType = req.getParameterAsInt("loopType");
		int fixedIterationsCount = req.getParameterAsInt("fixedIterationsCount");
		String varIterationsVarName = req.getParameterString("varIterationsVarName");
		int onTestTimeExceededAction = req.getParameterAsInt("onTestTimeExceededAction");
		boolean enablePacing = req.getParameterAsInt("enablePacing") == 1;
		int pacingType = req.getParameterAsInt("pacingType");
		int pacingFixedTime = req.getParameterAsInt("fixedPacingTime");
		String pacingVarName = req.getParameterString("varPacingTimeVarName");
		
		// An empty or blank description stops here before anything is changed; Continue reopens
		// the choice form for the same item.
		if (loopDescription.length() == 0) {
			resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
			resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
			resp.println("<FORM ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
			resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
			resp.println("<TR><TD NOWRAP><B><FONT COLOR=\"RED\">No Inner Loop Description:</FONT> Inner Loop Not Created.</B></TD></TR>");
			resp.println("<TR><TD>&nbsp;</TD></TR>");
			resp.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
			resp.println("</FORM>");
			resp.println("</TABLE>");
			resp.println("</TD></TR></TABLE>");
			htmlFooter(resp);
			return;
		}
		
		ProxyDataRecord dataRecord = netCmd.getRecordVectorElement(index);
		PageBreakActionHandler pageBreakActionHandler = dataRecord.getHttpPageBreak().getPageBreakActionHandler();
		
		// The overlap checker is built from the display list and asked whether a loop from the
		// start id to the end id may be added; when it refuses, nothing is stored.
		PopupManageItemCheckInnerLoopOverlapping checkInnerLoopOverlapping = new PopupManageItemCheckInnerLoopOverlapping(displayList);

		boolean canAdd = checkInnerLoopOverlapping.canAdd(displayList, pageBreakStartId, pageBreakEndId);
		
		if (!canAdd) {
			htmlReloadMainFrame(resp, index);
			resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
			resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
			resp.println("<FORM ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
			resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
			resp.println("<TR><TD NOWRAP><B><FONT COLOR=\"RED\">Loop Overlapping Error:</FONT> Inner Loop Not Created.</B></TD></TR>");
			resp.println("<TR><TD>&nbsp;</TD></TR>");
			resp.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
			resp.println("</FORM>");
			resp.println("</TABLE>");
			resp.println("</TD></TR></TABLE>");
			htmlFooter(resp);
			return;
		}
		
		PageBreakActionInnerLoop newInnerLoop = null;
		// Loop type 1 builds a loop with a fixed count and type 2 one that reads its count from a
		// var; the value of the other field is not passed.
		if (loopType == 1)
			newInnerLoop = new PageBreakActionInnerLoop(
				loopDescription,
				pageBreakStartId,
				pageBreakEndId,
				fixedIterationsCount,
				onTestTimeExceededAction);
		if (loopType == 2)
			newInnerLoop = new PageBreakActionInnerLoop(
				loopDescription,
				pageBreakStartId,
				pageBreakEndId,
				varIterationsVarName,
				onTestTimeExceededAction);
		newInnerLoop.setPacing(enablePacing, pacingType, pacingFixedTime, pacingVarName);
		
		// The loop is added to the action handler of this page break's record, then the whole
		// handler is written back for index through updatePageBreakActionHandler.
		PageBreakActionInnerLoop newInnerLoopWithUniqueKey = (PageBreakActionInnerLoop)pageBreakActionHandler.addPageBreakAction(newInnerLoop);
		netCmd.updatePageBreakActionHandler(index, pageBreakActionHandler);
		
		// Both calls reload the opener; htmlReloadMainFrame also stores index as the main frame
		// position before its reload.
		htmlReloadMainWindow(resp);
		htmlReloadMainFrame(resp, index);
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
		resp.println("<FORM ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
		resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
		resp.println("<TR><TD NOWRAP><B>Inner Loop Created</B></TD></TR>");
		resp.println("<TR><TD>&nbsp;</TD></TR>");
		resp.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
		resp.println("</FORM>");
		resp.println("</TABLE>");
		resp.println("</TD></TR></TABLE>");
		htmlFooter(resp);
	}
	else if (action.equalsIgnoreCase("deleteInnerLoop"))
	{
		// The key comes from a listing link or from the hidden field of the modify form.
		String uniqueKey = req.getParameterString("uniqueKey");
		
		ProxyDataRecord dataRecord = netCmd.getRecordVectorElement(index);
		PageBreakActionHandler pageBreakActionHandler = dataRecord.getHttpPageBreak().getPageBreakActionHandler();
		PageBreakActionInnerLoop pageBreakActionInnerLoop =
			(PageBreakActionInnerLoop)pageBreakActionHandler.getPageBreakAction(uniqueKey);
		
		// Removes the loop together with what depends on it, in this order: text-file var sources
		// registered under the loop's unique key, var extractors left without a source, then the
		// vars tied to the loop. The modify form lists the same sources and vars in its warning.
		ProxySnifferVarSourceTextfile[] varSourceTextfiles =
			varSourceHandler.getVarSourceTextfiles(pageBreakActionInnerLoop.getUniqueKey());
		for (int i = 0; i < varSourceTextfiles.length; i++)
			varSourceHandler.removeVarSource(varSourceTextfiles[i]);
		// Runs after the sources are removed, so extractors are checked against the updated source
		// handler.
		varHandler.cleanupVarExtractors(varSourceHandler);
		
		// Looked up while the loop object is still at hand; the loop is removed from the action
		// handler only afterwards.
		ProxySnifferVar[] innerLoopVars = varHandler.getInnerLoopVars(pageBreakActionInnerLoop);
		for (int i = 0; i < innerLoopVars.length; i++)
			varHandler.removeVar(innerLoopVars[i].getName());
		
		// Both var handlers are written back before the loop itself is deleted and its action
		// handler written back.
		netCmd.setVarSourceHandler(varSourceHandler);
		netCmd.setVarHandler(varHandler);
		
		pageBreakActionHandler.deletePageBreakAction(uniqueKey);
		netCmd.updatePageBreakActionHandler(index, pageBreakActionHandler);
		
		htmlReloadMainWindow(resp);
		htmlReloadMainFrame(resp, index);
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
		resp.println("<FORM ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
		resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
		resp.println("<TR><TD NOWRAP><B>Inner Loop Deleted</B></TD></TR>");
		resp.println("<TR><TD>&nbsp;</TD></TR>");
		resp.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
		resp.println("</FORM>");
		resp.println("</TABLE>");
		resp.println("</TD></TR></TABLE>");
		htmlFooter(resp);
	}
	else if (action.equalsIgnoreCase("modifyInnerLoop"))
	{
		// Shows the loop's current settings in a form whose hidden action is doModifyInnerLoop;
		// start and end pages are shown as text and cannot be changed here.
		String uniqueKey = req.getParameterString("uniqueKey");
		
		ProxyDataRecord dataRecord = netCmd.getRecordVectorElement(index);
		PageBreakActionHandler pageBreakActionHandler = dataRecord.getHttpPageBreak().getPageBreakActionHandler();

		PageBreakActionInnerLoop pageBreakActionInnerLoop =
			(PageBreakActionInnerLoop)pageBreakActionHandler.getPageBreakAction(uniqueKey);
		
		// The stored start and end ids are mapped back to display items to get their page numbers
		// and comments.
		DisplayListCacheItem pageBreakStart = displayList.getItem(pageBreakActionInnerLoop.getStartPageBreakId());
		DisplayListCacheItem pageBreakEnd = displayList.getItem(pageBreakActionInnerLoop.getEndPageBreakId());
		
		int pageBreakStartPageNumber = displayList.getItemPageNumber(pageBreakStart.getDisplayIndex());
		int pageBreakEndPageNumber = displayList.getItemPageNumber(pageBreakEnd.getDisplayIndex());
		
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=1><BR>");
		resp.println("<FORM NAME=\"manageItemInput\" ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
		// The hidden action replaces the radio buttons of the choice form, so this form always
		// submits to doModifyInnerLoop.
		resp.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"doModifyInnerLoop\">");
		resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
		resp.println("<INPUT TYPE=HIDDEN NAME=\"uniqueKey\" VALUE=\"" + Lib.toHtmlText(uniqueKey) + "\">");
	
		resp.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
		resp.println("<TR BGCOLOR=#AAAAAA><TD NOWRAP HEIGHT=20>&nbsp;<B>Modify Inner Loop</B></TD></TR>");
		resp.println("<TR BGCOLOR=#DDDDDD><TD>");
		resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=4>");
		resp.println("<TR>");
		resp.println("<TD NOWRAP>Inner Loop Description:&nbsp;<FONT COLOR=\"RED\">*</FONT>&nbsp;</TD>");
		resp.println("<TD COLSPAN=6><INPUT TYPE=TEXT NAME=\"loopDescription\" VALUE=\"" +
			Lib.toHtmlText(pageBreakActionInnerLoop.getLoopDescription()) + "\"" +
			" SIZE=42 MAXLENGTH=80></TD>");
		resp.println("</TR>");
		
		resp.println("<TR>");
		resp.println("<TD NOWRAP HEIGHT=20>Inner Loop Start Page:</TD>");
		resp.println("<TD COLSPAN=6>&nbsp;Page #" + pageBreakStartPageNumber + ":&nbsp;" +
			Lib.toHtmlText(pageBreakStart.getProxyDataRecord().getHttpPageBreak().getComment()) + "</TD>");
		resp.println("</TR>");
		
		resp.println("<TR>");
		resp.println("<TD NOWRAP HEIGHT=20>Inner Loop End Page:</TD>");
		resp.println("<TD COLSPAN=6>&nbsp;Page #" + pageBreakEndPageNumber + ":&nbsp;" +
			Lib.toHtmlText(pageBreakEnd.getProxyDataRecord().getHttpPageBreak().getComment()) + "</TD>");
		resp.println("</TR>");
		
		resp.println("<TR><TD COLSPAN=7><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=1></TD></TR>");
		resp.println("<TR>");
		resp.println("<TD NOWRAP ROWSPAN=2 VALIGN=TOP><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=3><BR>Loop Iterations:</TD>");
		resp.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"loopType\" VALUE=\"1\"" +
				htmlChecked(pageBreakActionInnerLoop.getLoopType() == PageBreakActionInnerLoop.LOOP_TYPE_FIXED) +
				"></TD>");
		resp.println("<TD NOWRAP COLSPAN=2>fixed to</TD>");
		resp.println("<TD COLSPAN=2>" +
			"<SELECT NAME=\"fixedIterationsCount\" SIZE=\"1\" onFocus=\"document.manageItemInput.loopType[0].checked=true\">");
		// Each option is compared with the loop's stored count, so any count on the list is
		// preselected.
		for (int i = 0; i <= 20; i++)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedIterationsCount()) + ">" + i + "</OPTION>");
		for (int i = 25; i <= 100; i += 5)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedIterationsCount()) + ">" + i + "</OPTION>");
		for (int i = 110; i <= 200; i+= 10)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedIterationsCount()) + ">" + i + "</OPTION>");
		for (int i = 250; i <= 500; i += 50)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedIterationsCount()) + ">" + i + "</OPTION>");
		for (int i = 600; i <= 1000; i += 100)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedIterationsCount()) + ">" + i + "</OPTION>");
		for (int i = 2000; i <= 10000; i += 1000)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedIterationsCount()) + ">" + i + "</OPTION>");
		for (int i = 20000; i <= 100000; i += 10000)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedIterationsCount()) + ">" + i + "</OPTION>");
		resp.println("</SELECT></TD>");
		resp.println("<TD NOWRAP>loops</TD>");
		resp.println("</TR>");
		
		// A null var name becomes empty so compareTo below never receives null.
		String varIterationsVarName = pageBreakActionInnerLoop.getVarIterationsVarName();
		if (varIterationsVarName == null)
			varIterationsVarName = "";
		ProxySnifferVar[] vars = varHandler.getVars();
		resp.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"loopType\"" + htmlDisabled(vars.length == 0) + " VALUE=\"" + 2 + "\"" + htmlChecked(pageBreakActionInnerLoop.getLoopType() == PageBreakActionInnerLoop.LOOP_TYPE_USE_VAR) + "></TD>");
		resp.println("<TD NOWRAP>variable</TD>");
		resp.println("<TD NOWRAP>{$</TD>");
		resp.println("<TD><SELECT NAME=\"varIterationsVarName\"" + htmlDisabled(vars.length == 0) + " SIZE=\"1\" onFocus=\"document.manageItemInput.loopType[1].checked=true\">");
		for (int i = 0; i < vars.length; i++)
			resp.println("<OPTION VALUE=\"" + vars[i].getName() + "\"" + htmlSelected(vars[i].getName().compareTo(varIterationsVarName) == 0) + ">" + vars[i].getName() + "</OPTION>");
		resp.println("</SELECT></TD>");
		resp.println("<TD NOWRAP>}</TD>");
		// This link carries the loop's key, so after a new var is created the Continue button
		// reopens this modify form instead of the choice form.
		String ref = req.getRequest() + "?index=" + index + "&action=createNewUserInputField&innerLoopUniqueKey=" + Lib.toHtmlText(uniqueKey);
		resp.println("<TD NOWRAP>loops&nbsp;&nbsp;&nbsp;<A HREF=\"" + ref + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Create Var - New User Input Field\"></A></TD>");
		resp.println("</TR>");
		
		resp.println("<TR><TD COLSPAN=7><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=1></TD></TR>");
		resp.println("<TR>");
		resp.println("<TD>Action if planned duration<BR>of Load Test exceeded:</TD>");
		resp.println("<TD COLSPAN=6 VALIGN=BOTTOM><SELECT NAME=\"onTestTimeExceededAction\" SIZE=\"1\">");
		// Preselects whichever of the two values the loop stores.
		resp.println("<OPTION VALUE=\"1\"" + htmlSelected(pageBreakActionInnerLoop.getOnTestTimeExceededAction(), 1) + ">Abort inner loop after current iteration</OPTION>");
		resp.println("<OPTION VALUE=\"2\"" + htmlSelected(pageBreakActionInnerLoop.getOnTestTimeExceededAction(), 2) + ">Continue with iterations</OPTION>");
		resp.println("</SELECT></TD>");
		resp.println("</TR>");
		
		resp.println("<TR><TD COLSPAN=7><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=5></TD></TR>");
		resp.println("<TR>");
		resp.println(
			"<TD NOWRAP ROWSPAN=2 VALIGN=TOP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD VALIGN=TOP><INPUT TYPE=CHECKBOX NAME=\"enablePacing\" VALUE=\"1\"" +
				htmlChecked(pageBreakActionInnerLoop.isEnablePacing()) +
				"></TD>" +
			"<TD><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=3><BR>Enable Pacing:<BR>(Min. loop duration<BR>per user)</TD></TR></TABLE></TD>");
		resp.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"pacingType\" VALUE=\"1\"" +
				htmlChecked(pageBreakActionInnerLoop.getPacingType() == PageBreakActionInnerLoop.PACING_TYPE_FIXED) +
				" onFocus=\"document.manageItemInput.enablePacing.checked=true\"></TD>");
		resp.println("<TD NOWRAP COLSPAN=2>fixed to</TD>");
		resp.println("<TD COLSPAN=2>" +
			"<SELECT NAME=\"fixedPacingTime\" SIZE=\"1\" onFocus=\"document.manageItemInput.pacingType[0].checked=true; document.manageItemInput.enablePacing.checked=true\">");
		for (int i = 0; i <= 60; i++)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedPacingTime()) + ">" + i + "</OPTION>");
		for (int i = 65; i <= 120; i += 5)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedPacingTime()) + ">" + i + "</OPTION>");
		for (int i = 130; i <= 600; i+= 10)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedPacingTime()) + ">" + i + "</OPTION>");
		for (int i = 630; i <= 1800; i += 30)
			resp.println("<OPTION VALUE=\"" + i + "\"" + htmlSelected(i, pageBreakActionInnerLoop.getFixedPacingTime()) + ">" + i + "</OPTION>");
		resp.println("</SELECT></TD>");
		resp.println("<TD NOWRAP>seconds</TD>");
		resp.println("</TR>");
		
		String pacingVarName = pageBreakActionInnerLoop.getVarPacingTimeVarName();
		if (pacingVarName == null)
			pacingVarName = "";
		resp.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"pacingType\"" + htmlDisabled(vars.length == 0) + " VALUE=\"" + 2 + "\""
			+ htmlChecked(pageBreakActionInnerLoop.getPacingType() == PageBreakActionInnerLoop.PACING_TYPE_USE_VAR)
			+ " onFocus=\"document.manageItemInput.enablePacing.checked=true\"></TD>");
		resp.println("<TD NOWRAP>variable</TD>");
		resp.println("<TD NOWRAP>{$</TD>");
		resp.println("<TD><SELECT NAME=\"varPacingTimeVarName\"" + htmlDisabled(vars.length == 0) + " SIZE=\"1\" onFocus=\"document.manageItemInput.pacingType[1].checked=true; document.manageItemInput.enablePacing.checked=true\">");
		for (int i = 0; i < vars.length; i++)
			resp.println("<OPTION VALUE=\"" + vars[i].getName() + "\"" + htmlSelected(vars[i].getName().compareTo(pacingVarName) == 0) + ">" + vars[i].getName() + "</OPTION>");
		resp.println("</SELECT></TD>");
		resp.println("<TD NOWRAP>}</TD>");
		resp.println("<TD NOWRAP>seconds&nbsp;&nbsp;&nbsp;<A HREF=\"" + ref + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Create Var - New User Input Field\"></A></TD>");
		resp.println("</TR>");
		
		resp.println("</TABLE>");

		resp.println("</TD></TR></TABLE>"); // modify-inner-loop section
	
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=14><BR>");
		resp.println("<INPUT TYPE=SUBMIT VALUE=\"Modify\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<FONT COLOR=\"RED\">* required</FONT>");
		resp.println("</FORM>");

		resp.println("<HR SIZE=1>");
	
		// Separate form that sends deleteInnerLoop directly with the same key.
		resp.println("<FORM ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
		resp.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"deleteInnerLoop\">");
		resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
		resp.println("<INPUT TYPE=HIDDEN NAME=\"uniqueKey\" VALUE=\"" + Lib.toHtmlText(uniqueKey) + "\">");
		resp.println("<INPUT TYPE=SUBMIT VALUE=\"Delete Inner Loop\">");
		resp.println("</FORM>");
	
		// Lists the text files and vars that deleteInnerLoop would also remove, found the same
		// way: sources by the loop's unique key and vars through getInnerLoopVars. The section
		// appears only when at least one of the two lists is non-empty.
		ProxySnifferVarSourceTextfile[] varSourceTextfiles =
			varSourceHandler.getVarSourceTextfiles(pageBreakActionInnerLoop.getUniqueKey());

		ProxySnifferVar[] innerLoopVars = varHandler.getInnerLoopVars(pageBreakActionInnerLoop);
	
		if (varSourceTextfiles.length > 0 || innerLoopVars.length > 0) {
			resp.println("<P>");
	
			resp.println("<B>Dependent Input Files:</B><BR>");
			if (varSourceTextfiles.length == 0) {
				resp.println("[none]<BR>");
			} else {
				for (int i = 0; i < varSourceTextfiles.length; i++)
					resp.println("- " + varSourceTextfiles[i].getFilename() + "<BR>");
			}
	
			resp.println("&nbsp;<BR>");
			resp.println("<B>Dependent Variables:</B><BR>");
			if (innerLoopVars.length == 0) {
				resp.println("[none]<BR>");
			} else {
				for (int i = 0; i < innerLoopVars.length; i++)
					resp.println("- " + innerLoopVars[i].getName() + "<BR>");
			}
	
			resp.println("&nbsp;<BR>");
			resp.println("<FONT COLOR=\"RED\"><B>Warning:</B> " +
				"dependent Input Files and Variables will also be deleted</FONT><BR>");
	
		}
	
		htmlFooter(resp);
	}
	else if (action.equalsIgnoreCase("doModifyInnerLoop"))
	{
		String uniqueKey = req.getParameterString("uniqueKey");
		
		ProxyDataRecord dataRecord = netCmd.getRecordVectorElement(index);
		PageBreakActionHandler pageBreakActionHandler = dataRecord.getHttpPageBreak().getPageBreakActionHandler();
		PageBreakActionInnerLoop pageBreakActionInnerLoop =
			(PageBreakActionInnerLoop)pageBreakActionHandler.getPageBreakAction(uniqueKey);
		
		String loopDescription = req.getParameterString("loopDescription").trim();
		int loopType = req.getParameterAsInt("loopType");
		int fixedIterationsCount = req.getParameterAsInt("fixedIterationsCount");
		String varIterationsVarName = req.getParameterString("varIterationsVarName");
		int onTestTimeExceededAction = req.getParameterAsInt("onTestTimeExceededAction");
		
		// A blank description is rejected before update, so the loop object keeps its old
		// settings.
		if (loopDescription.length() == 0) {
			htmlReloadMainFrame(resp, index);
			resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
			resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
			resp.println("<FORM ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
			resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
			resp.println("<TR><TD NOWRAP><B><FONT COLOR=\"RED\">No Inner Loop Description:</FONT> Inner Loop Not Modified.</B></TD></TR>");
			resp.println("<TR><TD>&nbsp;</TD></TR>");
			resp.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
			resp.println("</FORM>");
			resp.println("</TABLE>");
			resp.println("</TD></TR></TABLE>");
			htmlFooter(resp);
			return;
		}
		
		// The loop object taken from the handler is changed in place with the submitted values.
		pageBreakActionInnerLoop.update(
			loopDescription,
			loopType,
			fixedIterationsCount,
			varIterationsVarName,
			onTestTimeExceededAction);
		pageBreakActionInnerLoop.setPacing(
			req.getParameterAsInt("enablePacing") == 1,
			req.getParameterAsInt("pacingType"),
			req.getParameterAsInt("fixedPacingTime"),
			req.getParameterString("varPacingTimeVarName"));
		// Unlike insert and delete, which write the whole action handler by index, this sends only
		// the changed action, keyed by the page break's record id.
		netCmd.updatePageBreakAction(
			dataRecord.getId(),
			pageBreakActionInnerLoop);
		
		htmlReloadMainFrame(resp, index);
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
		resp.println("<FORM ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
		resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
		resp.println("<TR><TD NOWRAP><B>Inner Loop Modified</B></TD></TR>");
		resp.println("<TR><TD>&nbsp;</TD></TR>");
		resp.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
		resp.println("</FORM>");
		resp.println("</TABLE>");
		resp.println("</TD></TR></TABLE>");
		htmlFooter(resp);
	}
	else if (action.equalsIgnoreCase("createNewUserInputField"))
	{
		// The key is absent when reached from the choice form and set when reached from the
		// modify-inner-loop form; it is passed on in a hidden field so doCreateNewUserInputField
		// can send the user back to the right form.
		String innerLoopUniqueKey = req.getParameterString("innerLoopUniqueKey");
					
		resp.println("<P>");
		
		// POST form, unlike the GET forms elsewhere; the name and label fields are marked required
		// and checked in the next branch.
		resp.println("<FORM NAME=\"askUserInputFieldForm\" style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"POST\">");
		resp.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + index + "\">");
		resp.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"doCreateNewUserInputField\">");
		resp.println("<INPUT TYPE=\"HIDDEN\" NAME=\"innerLoopUniqueKey\" VALUE=\"" + Lib.toHtmlText(innerLoopUniqueKey) + "\">");
		resp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
		resp.println("<TR BGCOLOR=\"#AAAAAA\"><TD COLSPAN=2 HEIGHT=22>&nbsp;<B>Create Var - New User Input Field</B>&nbsp;</TD></TR>");
		resp.println("<TR BGCOLOR=\"#DDDDDD\">");
		resp.println("<TD NOWRAP>&nbsp;Var Name:&nbsp;<SMALL><FONT COLOR=RED>*</FONT></SMALL>&nbsp;</B></TD>");
		resp.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT NAME=\"varName\" SIZE=\"20\" MAXLENGTH=\"128\">" +
			"&nbsp;</TD>");
		resp.println("</TR>");
		
		resp.println("<TR BGCOLOR=\"#DDDDDD\">");
		resp.println("<TD NOWRAP>&nbsp;Var Label Text:&nbsp;<SMALL><FONT COLOR=RED>*</FONT></SMALL>&nbsp;</B></TD>");
		resp.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT NAME=\"varLabelText\" SIZE=\"20\" MAXLENGTH=\"128\">&nbsp;</TD>");
		resp.println("</TR>");
		
		resp.println("<TR BGCOLOR=\"#DDDDDD\">");
		resp.println("<TD NOWRAP>&nbsp;Default Value:&nbsp;</B></TD>");
		resp.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT NAME=\"defaultValue\" SIZE=\"20\" MAXLENGTH=\"128\">&nbsp;</TD>");
		resp.println("</TR>");
		
		resp.println("<TR BGCOLOR=\"#DDDDDD\">");
		resp.println("<TD NOWRAP HEIGHT=22>&nbsp;Var Scope:&nbsp;</TD>");
		// The scope is only shown; the form has no field for it.
		resp.println("<TD>&nbsp;[global var]&nbsp;</TD>");
		resp.println("</TR>");
		
		resp.println("<TR>");
		resp.println("<TD NOWRAP HEIGHT=22 COLSPAN=2>&nbsp;<B><SMALL><FONT COLOR=RED>* required</FONT></SMALL></B></TD>");
		resp.println("</TR>");
	
		resp.println("</TABLE>");

		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=10><BR>");
		resp.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Create\">");
		resp.println("</FORM>");
		
		resp.println("<P>");
		resp.println("<HR SIZE=1>");
		
		resp.print("<B><SMALL><FONT COLOR=\"RED\">Hint: User Input Fields are freely configurable load test program options,<BR>" +
			"for which you are prompted when starting ");
		resp.print("the load test:</FONT></SMALL></B><BR>");
		
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=4><BR>");
		
		resp.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/userInputFieldExample.gif\" WIDTH=172 HEIGHT=138><BR>");
		
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=6><BR>");
		
		resp.println("<B><SMALL><FONT COLOR=\"RED\">" +
			"That an User Input Field takes effect, you must assign its variable.<BR>" +
			"All var assigners are supported like:" +
			"</FONT></SMALL></B><BR>");
	
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=2><BR>");
		
		resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		resp.println("<TR><TD NOWRAP VALIGN=TOP><B><SMALL><FONT COLOR=\"RED\">-&nbsp;</FONT></SMALL></B></TD>" +
			"<TD VALIGN=TOP><B><SMALL><FONT COLOR=\"RED\">HTTP request parameter values</FONT></SMALL></B></TD></TR>");
		resp.println("<TR><TD NOWRAP VALIGN=TOP><B><SMALL><FONT COLOR=\"RED\">-&nbsp;</FONT></SMALL></B></TD>" +
			"<TD VALIGN=TOP><B><SMALL><FONT COLOR=\"RED\">protocol, hostname or ip-port of HTTP requests</FONT></SMALL></B></TD></TR>");
		resp.println("<TR><TD NOWRAP VALIGN=TOP><B><SMALL><FONT COLOR=\"RED\">-&nbsp;</FONT></SMALL></B></TD>" +
			"<TD VALIGN=TOP><B><SMALL><FONT COLOR=\"RED\">user's think time</FONT></SMALL></B></TD></TR>");
		resp.println("<TR><TD NOWRAP VALIGN=TOP><B><SMALL><FONT COLOR=\"RED\">-&nbsp;</FONT></SMALL></B></TD>" +
			"<TD VALIGN=TOP><B><SMALL><FONT COLOR=\"RED\">inner loop counter and inner loop pacing delay</FONT></SMALL></B></TD></TR>");
		resp.println("<TR><TD NOWRAP VALIGN=TOP><B><SMALL><FONT COLOR=\"RED\">-&nbsp;</FONT></SMALL></B></TD>" +
			"<TD VALIGN=TOP><B><SMALL><FONT COLOR=\"RED\">HTTP response content test-strings</FONT></SMALL></B></TD></TR>");
		resp.println("</TABLE>");

		htmlFooter(resp);
	}
	else if (action.equalsIgnoreCase("doCreateNewUserInputField"))
	{
		String innerLoopUniqueKey = req.getParameterString("innerLoopUniqueKey");
		
		resp.println("<P>");
		
		String varName = req.getParameterString("varName").trim();
		String varLabelText = req.getParameterString("varLabelText").trim();
		String varDefaultValue = req.getParameterString("defaultValue").trim();
		
		// Name and label must both be non-empty after trimming; if either is blank, nothing is
		// created and only the Continue form is shown. The default value may be empty.
		if (!(varName.length() == 0 || varLabelText.length() == 0)) {
			ProxySnifferVarSourceUserInputField userInputFieldVarSource =
				new ProxySnifferVarSourceUserInputField(
					varName,
					varLabelText,
					varDefaultValue);
			
			// The source is added first so its unique key exists for the extractor that links the
			// new var to it.
			varSourceHandler.addVarSource(userInputFieldVarSource);
			
			ProxySnifferVarExtractorUserInputField varExtractorInputField = new ProxySnifferVarExtractorUserInputField(
				varName,
				userInputFieldVarSource.getUniqueKey());

			ProxySnifferVar newVar = null;
			try {
				// The var handler can reject the name in three ways, and each shows its own error
				// page and returns. The var source added just before is then not written back,
				// because the set calls come only after a successful add.
				newVar = varHandler.addVar(
					new ProxySnifferVar(
						3,
						varName));
			} catch (ProxySnifferVarHandlerDupScopeException e) {
				displayVarHandlerDupScopeException(req, resp);
				return;
			} catch (ProxySnifferVarHandlerInvNameException e) {
				displayVarHandlerInvNameException(req, resp);
				return;
			} catch (ProxySnifferVarHandlerKeywordException e) {
				displayVarHandlerKeywordException(req, resp);
				return;
			}
			
			// The extractor ties the new var to the user input field source created above.
			newVar.addVarExtractor(varExtractorInputField);
			
			// Both handlers are written back together, after the var and its extractor are in
			// place.
			netCmd.setVarSourceHandler(varSourceHandler);
			netCmd.setVarHandler(varHandler);
		}
		
		htmlReloadMainFrame(resp, index);
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
		resp.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
		resp.println("<FORM ACTION=\"" + req.getRequestFile() + "\" METHOD=\"GET\">");
		// With no loop key, Continue reopens the choice form for index. With a key, it reopens the
		// modify-inner-loop form for that loop, because 'action' and 'uniqueKey' are added.
		if (innerLoopUniqueKey.length() == 0) {
			resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
		} else {
			resp.println("<INPUT TYPE=HIDDEN NAME=\"index\" VALUE=\"" + index + "\">");
			resp.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"modifyInnerLoop\">");
			resp.println("<INPUT TYPE=HIDDEN NAME=\"uniqueKey\" VALUE=\"" + Lib.toHtmlText(innerLoopUniqueKey) + "\">");
		}
		resp.println("<TR><TD>&nbsp;</TD></TR>");
		resp.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
		resp.println("</FORM>");
		resp.println("</TABLE>");
		resp.println("</TD></TR></TABLE>");
		htmlFooter(resp);
	}
	else
	{
		// Unknown action: echoes the action and every parameter, each escaped with Lib.toHtmlText;
		// String.valueOf turns a null parameter value into the text "null".
		resp.println("Internal Error: no such action: \"" + Lib.toHtmlText(action) + "\" !!!<P>");
		String[] paramNames = req.getParameterNames();
		for (int i = 0; i < paramNames.length; i++)
			resp.println(Lib.toHtmlText(paramNames[i]) + " = " + Lib.toHtmlText(String.valueOf(req.getParameter(paramNames[i]))) + "<BR>");
		htmlFooter(resp);
	}
}
	}

	/**
	 * Writes the page head, scripts and toolbar shared by all branches. For modifyInnerLoop it
	 * switches the help page and adds a Back button leading to the choice form of the same item.
	 */
	private void htmlHeader(int index, HttpRequest req, HttpResponse resp)
	throws IOException {
		
	String action = req.getParameterString("action");
	// The Back link returns to the choice form of the same item by keeping only the index
	// parameter.
	String backRef = req.getRequest() + "?index=" + req.getParameterAsInt("index");

	resp.println("<HTML>");
	resp.println("<HEAD>");
	resp.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
	// EXPIRES 0 asks the browser not to reuse a cached copy, since the page shows the current item
	// state.
	resp.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
	resp.println("<TITLE>PRX: Item " + index + " / Manage Page</TITLE>");
	resp.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
	resp.println("</HEAD>");
	resp.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", req));

	String helpFile = "helpManageItem.html";
	if (action.equalsIgnoreCase("modifyInnerLoop"))
		helpFile = "helpModifyInnerLoop.html";

	resp.println("<script type=\"text/javascript\">");
	resp.println("<!--");

	// The popup brings itself to the front each time one of its pages loads.
	resp.println("window.focus();");
	resp.println("function PopupWindowAboutProxySniffer() {");
	resp.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
	resp.println("}");
	resp.println("function PopupHelp() {");
	resp.println("F = window.open(\"/syteto/webadmininterface/htdocs/" + helpFile + "\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
	resp.println("}");
	resp.println("function PopupNotImplemented() {");
	resp.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
	resp.println("}");
	// Used by the Close links, by form onSubmit handlers and by the delayed close. It focuses the
	// opener if that window is still open, closes the popup and returns false, so an onSubmit that
	// calls it cancels the submission.
	resp.println("function PopupWindowClose() {");
	resp.println("if (window.opener && !window.opener.closed) window.opener.focus();");
	resp.println("window.close();");
	resp.println("return false;");
	resp.println("}");

	resp.println("// -->");
	resp.println("</script>");

	resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
	resp.println(
		"<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG " +
			"SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 " +
			"TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
	resp.println("<TD NOWRAP><IMG SRC=\"" +
			IMG_TRANSP + "\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
	resp.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 " +
			"style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>" +
			"Item " + index + " / Manage Page" +
			"</B></FONT>" +
			"</TD>");
	resp.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
	
	resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
	resp.println("<TR>");
	resp.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\">" +
			"<IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
	resp.println("<TD><IMG SRC=\"" +
			IMG_TRANSP + "\" WIDTH=16 HEIGHT=1></TD>");
	if (action.equalsIgnoreCase("modifyInnerLoop")) {
		resp.println("<TD ALIGN=CENTER><A HREF=\"" + backRef + "\">" +
			"<IMG SRC=\"/syteto/webadmininterface/htdocs/back.gif\" WIDTH=20 HEIGHT=14 BORDER=0 TITLE=\"Back\"></A></TD>");
		resp.println("<TD><IMG SRC=\"" +
			IMG_TRANSP + "\" WIDTH=16 HEIGHT=1></TD>");
	}
	resp.println("<TD ALIGN=CENTER>" +
			"<A HREF=\"javascript:PopupWindowClose()\">" +
			"<IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" " +
			"WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
	resp.println("<TD><IMG SRC=\"" +
			IMG_TRANSP + "\" WIDTH=8 HEIGHT=1></TD>");
	
	resp.println("</TR>");
	// The spacer row must span every toolbar column: help, gap, close and gap make 4, and the Back
	// button with its gap makes 6.
	if (action.equalsIgnoreCase("modifyInnerLoop"))
		resp.println("<TR><TD COLSPAN=6><IMG SRC=\"" +
			IMG_TRANSP + "\" WIDTH=1 HEIGHT=2></TD></TR>");
	else
		resp.println("<TR><TD COLSPAN=4><IMG SRC=\"" +
			IMG_TRANSP + "\" WIDTH=1 HEIGHT=2></TD></TR>");
	resp.println("<TR>");
	resp.println("<TD ALIGN=CENTER><FONT SIZE=-2 " +
		"style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">" +
		"Help" +
		"</FONT></TD>");
	resp.println("<TD><IMG SRC=\"" +
		IMG_TRANSP + "\" WIDTH=16 HEIGHT=1></TD>");
	if (action.equalsIgnoreCase("modifyInnerLoop")) {
		resp.println("<TD ALIGN=CENTER><FONT SIZE=-2 " +
			"style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">" +
			"Back" +
			"</FONT></TD>");
		resp.println("<TD><IMG SRC=\"" +
			IMG_TRANSP + "\" WIDTH=8 HEIGHT=1></TD>");
	}
	resp.println("<TD ALIGN=CENTER><FONT SIZE=-2 " +
		"style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">" +
		"Close" +
		"</FONT></TD>");
	resp.println("<TD><IMG SRC=\"" +
		IMG_TRANSP + "\" WIDTH=8 HEIGHT=1></TD>");
	resp.println("</TR>");
	resp.println("</TABLE>");	
	resp.println("</TD>");
	resp.println("</TR></TABLE>");

	resp.println("<HR SIZE=1>");
	}
	
	/**
	 * Closes the body and document opened by htmlHeader.
	 */
	private void htmlFooter(HttpResponse resp)
	{
		resp.println("</BODY>");
		resp.println("</HTML>");	
	}
	
	/**
	 * Returns the SELECTED attribute with a leading space, or empty text, so the result can be
	 * appended inside an OPTION tag.
	 */
	private String htmlSelected(int value, int comparationValue)
	{
		if (value == comparationValue)
			return " SELECTED";
		else
			return "";
	}
	
	/**
	 * Same as the int form, but the caller has already made the comparison.
	 */
	private String htmlSelected(boolean comparationValue)
	{
		if (comparationValue)
			return " SELECTED";
		else
			return "";
	}
	
	/**
	 * Returns " CHECKED" for true, so the result can be appended inside an INPUT tag.
	 */
	private String htmlChecked(boolean b)
	{
		if (b)
			return " CHECKED";
		else
			return "";
	}
	
	/**
	 * Returns " DISABLED" for true; it is used to grey out var choices when no vars are defined.
	 */
	private String htmlDisabled(boolean b)
	{
		if (b)
			return " DISABLED";
		else
			return "";
	}
	
	/**
	 * Maps null to an empty string so the result can be passed to compareTo.
	 */
	static private String nullToBlank(String s) {
		if (s == null)
			return "";
		return s;
	}
	
	/**
	 * Reloads the window that opened this popup without closing the popup.
	 */
	private void htmlReloadMainWindow(HttpResponse resp)
	{
		resp.println("<script type=\"text/javascript\">");
		resp.println("<!--");
		resp.println("opener.location.reload();");
		resp.println("// -->");
		resp.println("</script>");
	}
	
	/**
	 * Reloads the opener and calls PopupWindowClose after 3000 ms; that function is defined in the
	 * header script, so this must be written after htmlHeader.
	 */
	private void htmlReloadMainWindowAndClose(HttpResponse resp) {
		resp.println("<script type=\"text/javascript\">");
		resp.println("<!--");
		resp.println("opener.location.reload();");
		resp.println("window.setTimeout(\"PopupWindowClose()\", 3000);");
		resp.println("// -->");
		resp.println("</script>");
	}
	
	/**
	 * Stores index under MainRecorderIframePosition in WebAdminHashtable while this response is
	 * built, so the value is in place before the opener's reload request arrives.
	 */
	private void htmlReloadMainFrame(HttpResponse resp, int index)
	{
		WebAdminHashtable.putInt("MainRecorderIframePosition", index);
		htmlReloadMainWindow(resp);
	}
	
	private void htmlReloadMainFrameAndClose(HttpResponse resp, int index) {
		WebAdminHashtable.putInt("MainRecorderIframePosition", index);
		htmlReloadMainWindowAndClose(resp);
	}	

	/**
	 * Error pages for the three var handler exceptions each write a message and a POST form that
	 * carries only index. Continue therefore returns to the item's choice form, even when the var
	 * was being created from the modify-inner-loop form.
	 */
	static private void displayVarHandlerDupScopeException(HttpRequest req, HttpResponse resp) {
		resp.println("<B><FONT COLOR=RED>Input Error:</B></FONT> duplicate var declaration with different scope.<P>");
		resp.println("<FORM style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"POST\">");
		resp.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + req.getParameterAsInt("index") + "\">");
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=8><BR>");
		resp.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		resp.println("</FORM>");
	}
	
	static private void displayVarHandlerInvNameException(HttpRequest req, HttpResponse resp) {
		resp.println("<B><FONT COLOR=RED>Input Error:</B></FONT> invalid var name.<BR>&nbsp;<BR>");
		resp.println("Valid characters for a var name are only '0'..'9', 'A'..'Z', 'a'..'z' and '_'. The first character must be a letter.<BR>&nbsp;<BR>");
		resp.println("Please choose another var name.<P>");

		resp.println("<FORM style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"POST\">");
		resp.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + req.getParameterAsInt("index") + "\">");
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=8><BR>");
		resp.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		resp.println("</FORM>");
	}
	
	static private void displayVarHandlerKeywordException(HttpRequest req, HttpResponse resp) {
		resp.println("<B><FONT COLOR=RED>Input Error:</B></FONT> reserved keyword.<BR>&nbsp;<BR>");
		resp.println("Please choose another var name.<P>");

		resp.println("<FORM style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"POST\">");
		resp.println("<INPUT TYPE=\"HIDDEN\" NAME=\"index\" VALUE=\"" + req.getParameterAsInt("index") + "\">");
		resp.println("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=8><BR>");
		resp.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Continue\">");
		resp.println("</FORM>");
	}

	/**
	 * Collects the descriptions of all inner loops on every page break as map keys and returns the
	 * first of "loop 1" to "loop 101" that is not among them; only the keys are looked up.
	 */
	private String getNewLoopDefaultName(DisplayListCache displayList) {
		HashMap nameTree = new HashMap();
		DisplayListCacheItem[] pageBreakDisplayListCacheItems = displayList.getItemListPageBreaks();
		for (int i = 0; i < pageBreakDisplayListCacheItems.length; i++) {
			PageBreakActionHandler pageBreakActionHandler =
				pageBreakDisplayListCacheItems[i].getProxyDataRecord().getHttpPageBreak().getPageBreakActionHandler();
			PageBreakActionInnerLoop[] innerLoops = pageBreakActionHandler.getPageBreakActionsInnerLoops();
			for (int i2 = 0; i2 < innerLoops.length; i2++)
				nameTree.put(innerLoops[i2].getLoopDescription(), new Integer(0));
		}
		// With "loop 1" and "loop 3" in use this returns "loop 2". If all 101 names are taken, it
		// returns an empty string, so the required description field starts blank.
		for (int i = 1; i <= 101; i++) {
			String s = "loop " + i;
			if (nameTree.get(s) == null) {
				return s;
			}
		}
		return "";
	}

}
