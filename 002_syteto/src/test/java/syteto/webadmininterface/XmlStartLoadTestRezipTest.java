/*
 * Builds a zip with a directory entry and a 3-byte class, and backdates it by a minute. It then
 * writes a different 4-byte class at the same path on disk. The test checks that
 * XmlStartLoadTestWeblet.needRezip finds the zip out of date, and that doRezip rebuilds it from
 * the folder, keeping the directory entry and taking the bytes from disk.
 */
package syteto.webadmininterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The zipped load test program that XmlStartLoadTestWeblet starts: out of date when a class on
 * disk is newer than the zip, and zipped again from the disk.
 */
public class XmlStartLoadTestRezipTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void zipWithDirectoryEntriesIsFoundOutOfDateAndZippedAgain() throws Exception {
		File dir = folder.getRoot();
		File zip = new File(dir, "Shop.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("shop/"));
		out.putNextEntry(new ZipEntry("shop/Shop.class"));
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		// 60 s back in time keeps the class file written afterwards clearly newer, even where the
		// file system stores times coarsely.
		zip.setLastModified(System.currentTimeMillis() - 60000);
		new File(dir, "shop").mkdir();
		byte[] compiled = { 4, 5, 6, 7 };
		Files.write(new File(dir, "shop/Shop.class").toPath(), compiled);

		assertTrue(XmlStartLoadTestWeblet.needRezip(dir.getPath(), zip.getPath()));
		XmlStartLoadTestWeblet.doRezip(dir.getPath(), zip.getPath());

		ZipFile zipFile = new ZipFile(zip);
		assertTrue(zipFile.getEntry("shop/").isDirectory());
		InputStream in = zipFile.getInputStream(zipFile.getEntry("shop/Shop.class"));
		// The 4 expected bytes fit into 8. copyOf keeps only the count the read returned, so a
		// short or long read fails the compare.
		byte[] data = new byte[8];
		int length = in.read(data);
		zipFile.close();
		// The content must be the 4 bytes from disk, not the 3 bytes first written into the zip.
		assertArrayEquals(compiled, java.util.Arrays.copyOf(data, length));
	}
}
