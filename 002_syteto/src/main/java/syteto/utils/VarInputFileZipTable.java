package syteto.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The files of a ZIP archive held in memory by name, e.g. the PKCS#12 client certificates of the
 * virtual users of a load test (pkcs12certs.zip).
 */
public class VarInputFileZipTable
{
 private String zipFileName;
 private Hashtable entries = new Hashtable();

 public VarInputFileZipTable(String zipFileName) throws IOException
 {
  this.zipFileName = zipFileName;
  // The whole archive is read into memory at construction, so later lookups never touch the file.
  ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFileName));
  try
  {
   for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
   {
    // Directory entries are skipped; a name that occurs twice keeps the content of its last entry.
    if (!entry.isDirectory())
     entries.put(entry.getName(), readAll(zip));
   }
  }
  finally
  {
   // Closing the zip stream in finally also closes the file stream when reading fails.
   zip.close();
  }
 }

 private static byte[] readAll(InputStream in) throws IOException
 {
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  byte[] buffer = new byte[4096];
  // On a ZipInputStream read returns -1 at the end of the current entry, so this copies one entry
  // only.
  for (int length = in.read(buffer); length != -1; length = in.read(buffer))
   out.write(buffer, 0, length);
  return out.toByteArray();
 }

 public String getZipFileName()
 {
  return zipFileName;
 }

 /** the content of the file with this name, or null */
 public byte[] getFileEntryData(String fileName)
 {
  return (byte[]) entries.get(fileName);
 }
}
