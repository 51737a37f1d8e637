package syteto.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.WebAdminTestExchange;
import syteto.utils.Base64Encoder;

/**
 * The project navigator's folder tree over a temporary MyTests tree: every folder links to the
 * select action with its Base64 path and the hidden parameters, the selected folder is open, the
 * trash is marked and listed last.
 */
public class DirectoryLookupHtmlTreeTest {

	@Test
	public void foldersLinkToTheSelectActionWithSelectionAndTrashMarked() throws Exception {
		File root = Files.createTempDirectory("MyTests").toFile();
		File a = new File(root, "ProjectA");
		File b = new File(a, "Sub");
		File trash = new File(root, "Trash");
		b.mkdirs();
		trash.mkdirs();
		// This plain file checks that only folders are listed.
		new File(root, "file.txt").createNewFile();
		try {
			HttpResponse response = new HttpResponse();
			DirectoryLookupHtmlTree tree = new DirectoryLookupHtmlTree(
					WebAdminTestExchange.request("GET /syteto/webadmininterface/PopupDirectoryNavigatorWeblet HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"),
					response, root.getPath(), "#81B5E5");
			tree.setSelectUrlAction("/syteto/webadmininterface/PopupDirectoryNavigatorWeblet");
			tree.setSelectDir(a.getPath());
			tree.setTrashDir(trash.getPath());
			tree.addHiddenParam("action", "multiMoveDo");
			tree.display();
			String html = WebAdminTestExchange.content(response);

			// The folder path is Base64-encoded for CGI, and the hidden parameters follow
			// selectDir.
			String linkB = "/syteto/webadmininterface/PopupDirectoryNavigatorWeblet?selectDir=" + Base64Encoder.encodeForCGI(b.getPath()) + "&action=multiMoveDo";
			assertTrue(html, html.indexOf("HREF=\"" + linkB + "\"") > 0);
			// four folders (root, ProjectA, Sub, Trash), no files
			assertEquals(4, html.split("<TR").length - 1);
			assertTrue(html.indexOf("file.txt") == -1);
			// the selected folder is open and bold, the others closed
			assertTrue(html, html.indexOf("folderOpen.gif") > 0 && html.indexOf("<B>ProjectA</B>") > html.indexOf("folderOpen.gif"));
			// First and last positions match, so only one folder is open.
			assertEquals(html.indexOf("folderOpen.gif"), html.lastIndexOf("folderOpen.gif"));
			// Sub is nested below ProjectA, the trash comes last and is marked
			assertTrue(html.indexOf(">Sub<") > html.indexOf("<B>ProjectA</B>"));
			assertTrue(html.indexOf("TrashEmpty.gif") > html.indexOf(">Sub<"));
			assertTrue(html.indexOf("<I>Trash</I>") > 0);
		} finally {
			// Children are deleted before parents, because File.delete fails on a directory that
			// is not empty.
			b.delete();
			a.delete();
			trash.delete();
			new File(root, "file.txt").delete();
			root.delete();
		}
	}
}
