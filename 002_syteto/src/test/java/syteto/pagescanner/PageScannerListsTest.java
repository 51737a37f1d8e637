package syteto.pagescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import syteto.utils.MD5;

/**
 * The lists the page scanner consults for each URL: file types (-add/-remove), ignored path
 * fragments (-ignore) and the content checksums that reveal doublets.
 */
public class PageScannerListsTest {

	@Test
	public void fileTypesAddAndRemove() throws Exception {
		HtmlPageScannerResources resources = new HtmlPageScannerResources();
		HtmlPageScannerFileExtensionBlacklist list = resources.getHtmlPageScannerFileExtensionBlacklist();
		// by default only html pages are processed
		assertTrue(list.inList("http://127.0.0.1/logo.GIF"));
		assertTrue(list.inList("http://127.0.0.1/doc.pdf#page2"));
		assertFalse(list.inList("http://127.0.0.1/index.html"));
		assertEquals("[html only]", list.getWhiteListString());

		// -add image -remove .tif
		list.removeList("image");
		list.add(".tif");
		assertFalse(list.inList("http://127.0.0.1/logo.gif"));
		assertTrue(list.inList("http://127.0.0.1/scan.tif"));
		assertTrue(list.inList("http://127.0.0.1/app.js"));
		list.removeList("css");
		assertEquals("css", list.getWhiteListString());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.writeObject(new DataOutputStream(bytes));
		HtmlPageScannerFileExtensionBlacklist read = new HtmlPageScannerFileExtensionBlacklist();
		read.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(list.keySet(), read.keySet());

		// the no-html list takes every type but scripts
		assertFalse(resources.getHtmlPageScannerFileExtensionNoHtmlBlacklist().inList("http://127.0.0.1/app.js"));
	}

	@Test
	public void ignoredPathFragments() throws Exception {
		HtmlPageScannerPatternBlacklist list = new HtmlPageScannerPatternBlacklist();
		assertFalse(list.inList("http://127.0.0.1/archive/2001.html"));
		list.addPattern("/archive");
		list.addPattern("/news");
		list.addPattern("/news");
		assertTrue(list.inList("http://127.0.0.1/archive/2001.html"));
		assertTrue(list.inList("http://127.0.0.1:8080/de/news/today.html"));
		assertFalse(list.inList("http://archive.example/index.html"));
		assertFalse(list.inList("http://127.0.0.1/Archive/2001.html"));
		assertEquals("/archive, /news", list.toString());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.writeObject(new DataOutputStream(bytes));
		HtmlPageScannerPatternBlacklist read = new HtmlPageScannerPatternBlacklist();
		read.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertArrayEquals(list.getList(), read.getList());
	}

	static int[] md5(String content) {
		MD5 md5 = new MD5(content);
		md5.calc();
		return md5.getregs();
	}

	@Test
	public void contentDoublets() throws Exception {
		HtmlPageScannerContentChecksumMap map = new HtmlPageScannerContentChecksumMap();
		assertFalse(map.isInMap(md5("home"), "http://127.0.0.1/"));
		assertFalse(map.isInMap(md5("home"), "http://127.0.0.1/"));
		assertFalse(map.isInMap(md5("news"), "http://127.0.0.1/news.html"));
		assertTrue(map.isInMap(md5("home"), "http://127.0.0.1/index.html"));
		assertTrue(map.isInMap(md5("home"), "http://127.0.0.1/?lang=en"));
		assertEquals(0, new HtmlPageScannerContentChecksumMap().getDoubletsContentChecksumMapElements().length);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		map.writeObject(new DataOutputStream(bytes));
		HtmlPageScannerContentChecksumMap read = new HtmlPageScannerContentChecksumMap();
		read.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		HtmlPageScannerContentChecksumMapElement[] doublets = read.getDoubletsContentChecksumMapElements();
		assertEquals(1, doublets.length);
		assertEquals("http://127.0.0.1/", doublets[0].getOriginalAbsoluteUrl());
		assertArrayEquals(new String[] { "http://127.0.0.1/index.html", "http://127.0.0.1/?lang=en" }, doublets[0].getDoubletsAbsoluteUrls());
		assertTrue(read.isInMap(md5("news"), "http://127.0.0.1/news2.html"));
	}
}
