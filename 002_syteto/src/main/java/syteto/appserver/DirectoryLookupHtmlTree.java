/*
 * Writes the folder tree by recursing depth-first from the root, each call printing its own row
 * before the rows of its subfolders, so the table order matches the tree. The constructor takes
 * the link base from the request. The setters and addHiddenParam only store values, and every row
 * reads them, so they must all be called before display. Subfolders are sorted case-insensitively,
 * and the trash folder is held back and written after its siblings.
 */
package syteto.appserver;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Vector;

/**
 * Writes the folder tree below a root directory as HTML (a table, one row per folder, indented by
 * its depth). Each folder links to the select action with the Base64 path as "selectDir" and the
 * hidden parameters. The selected folder is shown open and highlighted, the trash folder is marked.
 */
public class DirectoryLookupHtmlTree {

	private static final String SELECT_BG_COLOR = "#5994CB";
	private static final String HTDOCS = "/syteto/webadmininterface/htdocs/";

	private HttpRequest request = null;
	private HttpResponse response = null;
	private String rootDir = null;
	private String bgColor = null;
	private String selectDir = null;
	private String trashDir = null;
	private String selectUrlAction = null;
	private Vector hiddenParams = new Vector();

	public DirectoryLookupHtmlTree(HttpRequest request, HttpResponse response, String rootDir, String bgColor) {
		this.request = request;
		this.response = response;
		this.rootDir = rootDir;
		this.bgColor = bgColor;
		// By default each folder link points back at the requested resource, unless
		// setSelectUrlAction replaces it.
		this.selectUrlAction = request.getRequest();
	}

	public void setSelectDir(String selectDir) {
		this.selectDir = selectDir;
	}

	public void setTrashDir(String trashDir) {
		this.trashDir = trashDir;
	}

	public void setSelectUrlAction(String selectUrlAction) {
		this.selectUrlAction = selectUrlAction;
	}

	/** a parameter added to every folder link */
	public void addHiddenParam(String name, String value) {
		// Pairs keep their insertion order and duplicates are not merged, so adding a name twice
		// puts it twice into every link.
		hiddenParams.addElement(new String[] { name, value });
	}

	public void display() throws IOException {
		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0 BGCOLOR=\"" + bgColor + "\" WIDTH=100%>");
		displayDir(rootDir, 0);
		response.println("</TABLE>");
	}

	/**
	 * Writes the row for dir, then calls itself for each subfolder at depth+1. Selected and trash
	 * are decided by comparing paths, not names.
	 */
	private void displayDir(String dir, int depth) throws IOException {
		boolean selected = sameDir(dir, selectDir);
		boolean trash = sameDir(dir, trashDir);

		StringBuffer href = new StringBuffer(Lib.toHtmlAttribute(selectUrlAction));
		// The separator is chosen from the raw action: "?" when it has no query yet, otherwise
		// "&". For example, "list?x=1" gives "list?x=1&selectDir=...".
		href.append(selectUrlAction.indexOf('?') == -1 ? '?' : '&');
		href.append("selectDir=").append(Base64Encoder.encodeForCGI(dir));
		for (int i = 0; i < hiddenParams.size(); i++) {
			String[] p = (String[]) hiddenParams.elementAt(i);
			// Both name and value are URL-encoded in ISO-8859-1 and joined with a literal "&".
			href.append('&').append(URLEncoder.encode(p[0], "ISO-8859-1")).append('=').append(URLEncoder.encode(p[1], "ISO-8859-1"));
		}

		String name = new File(dir).getName();
		// The root row shows the full path, and so does any path whose File name is empty, such as
		// "/".
		if (depth == 0 || name.length() == 0)
			name = dir;
		// The trash icon wins over the open-folder icon when one folder is both trash and
		// selected.
		String icon = trash ? "TrashEmpty.gif" : (selected ? "folderOpen.gif" : "folderClosed.gif");

		response.print("<TR" + (selected ? " BGCOLOR=\"" + SELECT_BG_COLOR + "\"" : "") + "><TD NOWRAP>");
		// This image, one pixel high, does the indenting: 16 pixels per level plus one, so depth 2
		// gives 33.
		response.print("<IMG SRC=\"" + HTDOCS + "XXXXXX.gif\" WIDTH=" + (depth * 16 + 1) + " HEIGHT=1>");
		response.print("<A HREF=\"" + href + "\"><IMG SRC=\"" + HTDOCS + icon + "\" WIDTH=16 HEIGHT=16 BORDER=0 ALT=\""
				+ (trash ? "Trash" : (selected ? "Open Folder" : "Folder")) + "\"></A>&nbsp;");
		response.print("<A HREF=\"" + href + "\" STYLE=\"color:#000000; text-decoration:none\">");
		String text = Lib.toHtmlText(name);
		// Italic goes inside bold, so a selected trash folder becomes <B><I>name</I></B>.
		if (trash)
			text = "<I>" + text + "</I>";
		if (selected)
			text = "<B>" + text + "</B>";
		response.print(text + "</A>&nbsp;</TD></TR>");
		response.println();

		DirectoryLookupItem item = new DirectoryLookupItem(dir, depth);
		item.scan();
		String[] subDirs = item.getDirectoryNames();
		Arrays.sort(subDirs, String.CASE_INSENSITIVE_ORDER);
		// Avoids a doubled separator when dir already ends with one, as a root path does.
		String separator = dir.endsWith(File.separator) ? "" : File.separator;
		// the trash is listed last, below the project folders
		String trashChild = null;
		for (int i = 0; i < subDirs.length; i++) {
			String child = dir + separator + subDirs[i];
			if (sameDir(child, trashDir))
				trashChild = child;
			else
				displayDir(child, depth + 1);
		}
		if (trashChild != null)
			displayDir(trashChild, depth + 1);
	}

	private static boolean sameDir(String a, String b) {
		if (a == null || b == null)
			return false;
		// Comparing absolute File objects makes relative and absolute spellings of one path match.
		// ".." and links are not resolved, so "a/../b" and "b" differ.
		return new File(a).getAbsoluteFile().equals(new File(b).getAbsoluteFile());
	}
}
