/*
 * Serves an HTML page for managing clusters of exec agents and the load factor of each member.
 * Each request reloads the cluster list from disk, applies the change named by the action
 * parameter, and saves the list to its text file. Only then does it render the page, so the page
 * shows the change just made. The selected cluster id passes between requests in hidden form
 * fields and link query strings, and -1 stands for no selection. Cluster membership and member
 * load factors live in the cluster list, while agent descriptions and starting load factors come
 * from the exec agent connect data.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterDataMember;
import syteto.execagent.ExecAgentClusterList;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentNetCmd;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;

public class ExecAgentClusterConfigIframeWeblet implements HttpdWebletInterface {

	/**
	 * Licence key taken from ProxySnifferSettings when the weblet object is created. Its demo flag
	 * blocks cluster creation in the action phase and makes the rendering phase print a red notice
	 * instead.
	 */
	Key           key = ProxySnifferSettings.key;

	/**
	 * Works in two phases. It first changes and persists the cluster list according to the action,
	 * then prints the whole page from the updated list. The action checks compare against
	 * different strings, so at most one of them runs per request.
	 */
	public void execute( HttpRequest req, HttpResponse res, HttpdProperties httpdProperties )
			throws Exception {

		// A new list is read from disk on every request rather than kept in a field, so changes
		// written by earlier requests are always seen.
		ExecAgentClusterList  clusterList = new ExecAgentClusterList();
		ExecAgentClusterList.readFromDisk( clusterList );

		// Action
		String actionString = req.getParameterString("action");
		// This is the cluster that gets highlighted and shown in detail. The action phase can
		// replace it: with the new cluster's id after a create, or with -1 after a delete.
		long selectClusterId = req.getParameterAsLong("selectClusterId");

		/*
		 *  Perform Action
		 *  -----------------------------------------------------------------
		 */

		// Create Cluster
		if (actionString.equalsIgnoreCase("createCluster") && key.isOnlyDemo() == false ) {
			// Creation is skipped entirely in the demo edition. Names are trimmed, and a blank
			// name creates nothing, e.g. "   " leaves the list unchanged and the selection
			// untouched.
			String clusterName = req.getParameterString("clusterName").trim();
			if ( clusterName.length() > 0 ) {
				// The current time in milliseconds is passed as the first constructor argument.
				// The id is read back from the object afterwards, so the new cluster becomes the
				// selection for the rendering phase.
				ExecAgentClusterData cluster = new ExecAgentClusterData( System.currentTimeMillis(), clusterName );
				clusterList.addCluster( cluster );
				clusterList.writeToTextFile();
				selectClusterId = cluster.getClusterId();
			}
		}

		// Delete Cluster
		if (actionString.equalsIgnoreCase("deleteCluster")) {
			// The list is written back whether or not the id matched a cluster. Resetting the
			// selection to -1 makes the rendering phase fall back to the first remaining cluster.
			clusterList.removeCluster( selectClusterId );
			clusterList.writeToTextFile();
			selectClusterId = -1;
		}

		// Add Cluster Member
		if (actionString.equalsIgnoreCase("addClusterMember")) {
			// The new member's starting load factor is copied from the agent's connect data held
			// by WebAdmin rather than entered by the user. It can be changed later through the
			// askLoadFactor form.
			long execAgentId = req.getParameterAsLong("execAgentId");
			ExecAgentClusterData cluster = clusterList.getCluster( selectClusterId );
			ExecAgentConnectDataItem connectData =
				WebAdmin.getExecAgentConnectDataList().getDataItem( execAgentId );
			cluster.addMember( new ExecAgentClusterDataMember(
				selectClusterId,
				execAgentId,
				connectData.getLoadFactor()
			) );
			clusterList.writeToTextFile();
		}

		// Remove Cluster Member
		if (actionString.equalsIgnoreCase("removeClusterMember")) {
			long execAgentId = req.getParameterAsLong("execAgentId");
			// The member is removed from the cluster named in the same request, so the link that
			// triggers this carries both ids.
			ExecAgentClusterData cluster = clusterList.getCluster( selectClusterId );
			cluster.removeMember( execAgentId );
			clusterList.writeToTextFile();
		}

		// Modify Load Factor
		if (actionString.equalsIgnoreCase("modifyLoadFactor")) {
			long execAgentId = req.getParameterAsLong("execAgentId");
			ExecAgentClusterData cluster = clusterList.getCluster( selectClusterId );
			// The checkbox in the askLoadFactor form sends the value 1. Any other value, including
			// an unticked box, takes the manual branch.
			boolean autoCalc = req.getParameterAsInt("autoCalc") == 1;
			// Manual entered Load Factor
			if ( autoCalc == false ) {
				try {
					// A manual value is accepted only when it lies strictly between 0 and 1000.
					// For example, "2.5" is stored, while "0", "1000" or "-3" leave the member
					// unchanged and show no message. Non-numeric text makes Float.valueOf throw;
					// the exception is caught and printed, so the page still renders.
					float loadFactor = Float.valueOf( req.getParameter("loadFactor") ).floatValue();
					if (( loadFactor > 0 ) && ( loadFactor < 1000 )) {
						cluster.getMember( execAgentId ).setLoadFactor( loadFactor );
						clusterList.writeToTextFile();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Automatic calculated Load Factor
			else {
				try {
					ExecAgentConnectDataItem connectData =
						WebAdmin.getExecAgentConnectDataList().getDataItem( execAgentId );
					// The automatic factor is asked from the agent itself, through a network
					// command built from its connect data. If anything fails, the exception is
					// only printed and the stored factor stays as it was.
					ExecAgentNetCmd cmd = new ExecAgentNetCmd( connectData );
					float loadFactor = cmd.getSystemSpeedFactor();
					cluster.getMember( execAgentId ).setLoadFactor( loadFactor );
					clusterList.writeToTextFile();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/*
		 *  Response HTML
		 *  -----------------------------------------------------------------
		 */

		res.println( "<HTML>" );
		res.println( "<HEAD>" );
		res.println( "<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">" );
		res.println( "<LINK REL=\"stylesheet\" TYPE=\"text/css\" "
		           + "HREF=\"/syteto/webadmininterface/htdocs/format.css\">" );
		res.println("</HEAD>");
		res.println( SssiGetHtmlBody.htmlBody(
			"LINK=\"#0000FF\" VLINK=\"#0000FF\""
			+ " MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" " , req
		) );

		res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=3><TR><TD>");

		// The upper panel shows exactly one of three things: the delete confirmation, the load
		// factor form, or the create-cluster form. The create-cluster form appears after every
		// other action, including a completed delete.
		if (actionString.equalsIgnoreCase("askDeleteCluster")) {
			res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=1 HEIGHT=3><BR>");
			res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=2 HEIGHT=1></TD>");
			res.println("<TD NOWRAP><B>" + Lib.toHtmlText("Delete Cluster \""
				+ clusterList.getCluster( selectClusterId ).getClusterName() + "\" ?" )
				+ "</B>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
			res.println("<TD NOWRAP>");
			// "Yes" posts the deleteCluster action together with the id. The "No / Abort" form
			// below posts only the id, so the next request changes nothing and keeps the same
			// cluster selected.
			res.println("<FORM style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"POST\">");
			res.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"deleteCluster\">");
			res.println("<INPUT TYPE=\"HIDDEN\" NAME=\"selectClusterId\" VALUE=\"" + selectClusterId + "\">");
			res.println("<INPUT TYPE=\"SUBMIT\" class=\"smallFormText\" VALUE=\"Yes\">");
			res.println("</FORM>");
			res.println("</TD>");
			res.println("<TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
			res.println("<TD NOWRAP>");
			res.println("<FORM style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"POST\">");
			res.println("<INPUT TYPE=\"HIDDEN\" NAME=\"selectClusterId\" VALUE=\"" + selectClusterId + "\">");
			res.println("<INPUT TYPE=\"SUBMIT\" class=\"smallFormText\" VALUE=\"No / Abort\">");
			res.println("</FORM>");
			res.println("</TD>");
			res.println("</TR></TABLE>");
			res.println("<HR SIZE=1>");
		}
		else if (actionString.equalsIgnoreCase("askLoadFactor")) {
			ExecAgentClusterData cluster = clusterList.getCluster( selectClusterId );
			long execAgentId = req.getParameterAsLong("execAgentId");
			// The member's current factor, formatted to two decimals, prefills the text field so
			// an unchanged submit stores the same value again.
			float oldLoadFactor = cluster.getMember( execAgentId ).getLoadFactor();
			// List of Exec Agent connect data
			ExecAgentConnectDataList connectDataList = new ExecAgentConnectDataList();
			// Agent descriptions here are re-read from disk. The action phase instead looks agents
			// up in the list held by WebAdmin.
			ExecAgentConnectDataList.readFromDisk( connectDataList );
			res.println("<FORM style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"POST\">");
			res.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"modifyLoadFactor\">");
			res.println("<INPUT TYPE=\"HIDDEN\" NAME=\"selectClusterId\" VALUE=\"" + selectClusterId + "\">");
			res.println("<INPUT TYPE=\"HIDDEN\" NAME=\"execAgentId\" VALUE=\"" + execAgentId + "\">");
			// Form table
			res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
			// - Line 1 - Cluster - Exec Agent
			res.println("<TR>");
			res.print("<TD NOWRAP COLSPAN=5>"
				+ "Cluster <B>" + Lib.toHtmlText( cluster.getClusterName() ) + "</B> - ");
			res.println("Exec Agent <B>"
				+ Lib.toHtmlText( connectDataList.getDataItem( execAgentId ).getDescription() )
				+ "</B></TD>");
			res.println("</TR>");
			// - Line 2 - Load Factor - New entry - Automatic
			String loadFactor = Lib.formatFloat( oldLoadFactor, 2 );
			res.println("<TR>");
			res.println("<TD NOWRAP>Load Factor:&nbsp;</TD>");
			res.println("<TD NOWRAP><INPUT TYPE=\"TEXT\" NAME=\"loadFactor\" "
				+ "VALUE=\"" + loadFactor + "\" SIZE=5 MAXLENGTH=10></TD>");
			res.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"autoCalc\" VALUE=\"1\"></TD>");
			res.println("<TD NOWRAP>Calc. Automatically&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
			res.println("<TD NOWRAP><INPUT TYPE=\"SUBMIT\" class=\"smallFormText\" VALUE=\"Modify\"></TD>");
			res.println("</TR>");

			res.println("</TR>");
			res.println("</TABLE>");
			res.println("</FORM>");
			res.println("<HR SIZE=1>");
		}
		else {
			res.println("<FORM style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"POST\">");
			res.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"createCluster\">");
			res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
			res.println("<TR>");
			res.println("<TD NOWRAP><B>New Cluster - Name:</B>&nbsp;&nbsp;</TD>");
			res.println("<TD><INPUT TYPE=\"TEXT\" SIZE=26 MAXLENGTH=26 NAME=\"clusterName\"></TD>");
			res.println("<TD>&nbsp;</TD>");
			res.println("<TD><INPUT TYPE=\"SUBMIT\" class=\"smallFormText\" VALUE=\"Create\"></TD>");
			res.println("</TR>");
			res.println("</TABLE>");
			res.println("</FORM>");
			res.println("<HR SIZE=1>");
		}
		// The notice comes after the upper panel and pairs with the skipped creation in the action
		// phase. A demo user who submits a name sees the form again plus this message.
		if ( actionString.equalsIgnoreCase("createCluster") && key.isOnlyDemo() ) {
			res.println("<B><FONT COLOR=\"RED\">"
				+ "Function not available in free edition"
				+ "</FONT></B>");
		}

		// List of Clusters

		ExecAgentClusterData[] clusterDataList = clusterList.getClusters();

		res.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
		// The header row is printed only when at least one cluster exists, so with no clusters the
		// table stays empty.
		if ( clusterDataList.length > 0 ) {
			// Table Header
			res.println("<TR BGCOLOR=\"#AAAAAA\">");
			res.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=15 HEIGHT=1></TD>");
			res.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=15 HEIGHT=1></TD>");
			res.println("<TD NOWRAP>&nbsp;<B>Cluster</B>&nbsp;</TD>");
			res.println("<TD NOWRAP>&nbsp;<B>Load Factor</B>&nbsp;</TD>");
			res.println("<TD NOWRAP>&nbsp;<B>Members</B>&nbsp;</TD>");
			res.println("</TR>");
		}

		// Cluster List
		// - First entry selected if none selected
		if ( (clusterDataList.length > 0) && (selectClusterId == -1) ) {
			// The default selection is the first cluster returned by getClusters, which applies
			// both on a first visit and after a delete. With no clusters the id stays -1 and the
			// detail section is skipped.
			selectClusterId = clusterDataList[0].getClusterId();
		}
		for (int i=0; i < clusterDataList.length; i++) {
			String iconName;
			// The selected row is marked by a different background colour and a different details
			// icon.
			if (clusterDataList[i].getClusterId() == selectClusterId) {
				res.println("<TR BGCOLOR=\"#EBDDA5\">");
				iconName = "smallDetailsSelected.gif";
			}
			else {
				res.println("<TR BGCOLOR=\"#DDDDDD\">");
				iconName = "smallDetails.gif";
			}
			// - Select
			String href = req.getRequest()
				+ "?selectClusterId=" + clusterDataList[i].getClusterId();
			// The select link is a plain GET carrying only the cluster id, so following it changes
			// the selection without changing any data.
			res.println("<TD NOWRAP ALIGN=CENTER>"
				+ "<A HREF=\"" + href + "\">"
				+ "<IMG SRC=\"/syteto/webadmininterface/htdocs/" + iconName +  "\" "
					+ "WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"" + "Select" + "\">"
					+ "</A>"
					+ "</TD>");
			// - Delete
			href = req.getRequest()
				+ "?action=askDeleteCluster"
				+ "&selectClusterId=" + clusterDataList[i].getClusterId();
			// This link only asks for confirmation. The cluster is deleted only by the
			// confirmation form's POST of deleteCluster.
			res.println("<TD NOWRAP ALIGN=CENTER>"
				+ "<A HREF=\"" + href + "\">"
				+ "<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "smallDelete.gif" +  "\" "
					+ "WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"" + "Delete" + "\">"
					+ "</A>"
					+ "</TD>");
			// Cluster name
			res.println("<TD NOWRAP>&nbsp;"
				+ Lib.toHtmlText( clusterDataList[i].getClusterName() ) + "&nbsp;"
				+ "</TD>");
			// Load Factor
			float loadFactor = clusterDataList[i].getMembersLoadFactorSum();
			// The cluster's load factor is the sum of its members' factors; for example, members
			// at 1.0 and 2.5 show 3.50.
			res.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"
				+ Lib.formatFloat( loadFactor, 2 ) + "&nbsp;"
				+ "</TD>");
			// Members
			int members = clusterDataList[i].getMembers().length;
			res.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"
				+ members + "&nbsp;"
				+ "</TD>");

			res.println("</TR>");
		}
		res.println("</TABLE>");

		// Detail info for selected Cluster
		if ( selectClusterId != -1 ) {

			// The id comes either from the request, from a create, or from the first-cluster
			// default above.
			ExecAgentClusterData cluster = clusterList.getCluster( selectClusterId );

			res.println("<HR SIZE=1>");
			res.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");

			res.println("<TR>");
			res.println("<TD NOWRAP COLSPAN=2>&nbsp;<B>Cluster: "
				+ Lib.toHtmlText( cluster.getClusterName() ) + "</B>&nbsp;</TD>");
			res.println("</TR>");

			res.println("<TR BGCOLOR=\"#64BDE6\">");
			res.println("<TD NOWRAP>&nbsp;<B>Cluster Members / Load Factor</B>&nbsp;</TD>");
			res.println("<TD NOWRAP>&nbsp;<B>Available Exec Agents</B>&nbsp;</TD>");
			res.println("</TR>");

			// List of Exec Agent connect data
			ExecAgentConnectDataList connectDataList = new ExecAgentConnectDataList();
			ExecAgentConnectDataList.readFromDisk( connectDataList );
			// One list of agents serves both purposes below: describing the current members and
			// offering the agents that are not yet members.
			ExecAgentConnectDataItem[] dataItemList = connectDataList.getDataItemList();

			res.println("<TR BGCOLOR=\"#EBDDA5\">");

			// Members
			res.println("<TD VALIGN=TOP NOWRAP>"
				+ "<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1 WIDTH=100%>");
			ExecAgentClusterDataMember[] memberList = cluster.getMembers();
			// Each member row holds a remove link, the agent's description, its own load factor,
			// its share as a percentage, and a link to the load factor form.
			for (int i=0; i < memberList.length; i++) {
				// (Exec Agent Description)
				ExecAgentConnectDataItem connectData =
					connectDataList.getDataItem( memberList[i].getExecAgentId() );
				res.println("<TR>");
				// - space
				res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=2 HEIGHT=1></TD>");
				// - Remove
				String href = req.getRequest()
					+ "?action=removeClusterMember"
					+ "&selectClusterId=" + selectClusterId
					+ "&execAgentId=" + memberList[i].getExecAgentId();
				res.println("<TD NOWRAP ALIGN=CENTER>"
					+ "<A HREF=\"" + href + "\">"
					+ "<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "smallDelete.gif" +  "\" "
					+ "WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"" + "Remove from Cluster" + "\">"
					+ "</A>"
					+ "</TD>");
				// - Description
				res.println("<TD NOWRAP>&nbsp;&nbsp;"
					+ Lib.toHtmlText( connectData.getDescription() ) + "&nbsp;"
					+ "</TD>");
				// - Load Factor
				String loadFactor = Lib.formatFloat( memberList[i].getLoadFactor(), 2 );
				res.println("<TD NOWRAP ALIGN=RIGHT>/&nbsp;"
					+ loadFactor
					+ "&nbsp;"
					+ "</TD>");
				// - Cluster Load Factor Percent
				String loadFactorPercent = Lib.formatFloat(
					cluster.getLoadFactorPercent( memberList[i].getExecAgentId() ), 1
				);
				// The member's share comes from the cluster's getLoadFactorPercent, shown with one
				// decimal and a percent sign.
				res.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"
					+ loadFactorPercent
					+ "%&nbsp;&nbsp;"
					+ "</TD>");
				// - Modify Load Factor
				href = req.getRequest()
					+ "?action=askLoadFactor"
					+ "&selectClusterId=" + selectClusterId
					+ "&execAgentId=" + memberList[i].getExecAgentId();
				res.println("<TD NOWRAP ALIGN=CENTER>"
					+ "<A HREF=\"" + href + "\">"
					+ "<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "smallDetails.gif" +  "\" "
					+ "WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"" + "Modify Load Factor" + "\">"
					+ "</A>"
					+ "</TD>");

				res.println("</TR>");
			}
			res.println("</TABLE>"
				+ "</TD>");

			// Available Exec Agents
			res.println("<TD VALIGN=TOP NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
			for (int i=0; i < dataItemList.length; i++) {
				// Only agents that are not already members get an add link, so this page cannot
				// add the same agent to a cluster twice.
				if ( cluster.isMember( dataItemList[i].getId() ) == false ) {
					String href = req.getRequest()
						+ "?action=addClusterMember"
						+ "&selectClusterId=" + selectClusterId
						+ "&execAgentId=" + dataItemList[i].getId();
					res.println("<TR>");
					// - space
					res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=2 HEIGHT=1></TD>");
					// - icon (link)
					res.println("<TD>"
						+ "<A HREF=\"" + href + "\">"
						+ "<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "arrowBlueLeft11x11.gif" + "\" "
						+ "BORDER=0 WIDTH=11 HEIGHT=11 TITLE=\"" + "Add Cluster Member" + "\">"
						+ "</A>"
						+ "</TD>");
					// - space
					res.println("<TD>&nbsp;</TD>");
					// - Description
					res.println("<TD NOWRAP>"
						+ Lib.toHtmlText( dataItemList[i].getDescription() ) + "&nbsp;"
						+ "</TD>");
					res.println("</TR>");
				}
			}
			res.println("</TABLE></TD>");

			res.println("</TR>");
			res.println("</TABLE>");
		}


		// Closes the outer layout table opened before the upper panel. Every branch above ends
		// with its own table closed, so this closes only that outer table.
		res.println("</TD></TR></TABLE>");

		res.println( "</BODY>" );
		res.println( "</HTML>" );
	}
}
