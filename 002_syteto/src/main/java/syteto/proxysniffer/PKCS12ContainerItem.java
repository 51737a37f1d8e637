/*
 * Holds one PKCS#12 blob with its password, display name, description, numeric id and active flag.
 * It converts the item to and from a binary record and a compressed Base64 text form, and renders
 * a readable certificate dump. Items come from raw bytes, from a file on disk, or from a stream
 * through readObject. The id is a creation timestamp kept distinct by a lock and a short sleep,
 * and passwordOk and dump reparse the blob on every call.
 */
package syteto.proxysniffer;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.utils.ASN1InputStream;
import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class PKCS12ContainerItem
{
private boolean active = false;
/**
 * -1 until set by a constructor or readObject.
 */
private long id = -1L;
private byte data[] = null;
private String filename = null;
private String password = "";
private String description = "";

/**
 * Class-wide lock object used only for id generation.
 */
private static final Integer SYNC_TYPE = new Integer (1);

public PKCS12ContainerItem()
{
}

public PKCS12ContainerItem (byte addData[], String addFilename, String addPassword, String addDescription)
{
// Holding the class-wide lock for 10 ms after reading the clock makes the next constructor see a
// later millisecond, so items created in this process get distinct ids; an interrupt shortens the
// wait.
synchronized (PKCS12ContainerItem.SYNC_TYPE) {
	id = System.currentTimeMillis();
	try {
		Thread.currentThread();
		Thread.sleep (10L);
		} catch (InterruptedException ex) {}
	} // synchronized (PKCS12ContainerItem.SYNC_TYPE)

// The caller's array is copied, so later changes to it do not alter this item.
data = new byte[addData.length];
System.arraycopy (addData, 0, data, 0, addData.length);
if (null != addFilename)
	filename = new String (addFilename);
if (null != addPassword)
	password = new String (addPassword);
if (null != addDescription)
	description = new String (addDescription);
}

public PKCS12ContainerItem (String addFilename, String addPassword, String addDescription) throws IOException
{
ByteArrayOutputStream baos = new ByteArrayOutputStream();
FileInputStream fis = new FileInputStream (addFilename);
// Reads the whole file into memory one byte at a time.
for (int inByte = fis.read (); inByte != -1; inByte = fis.read ())
	baos.write ((byte)inByte);
fis.close ();
baos.close ();

String addName = "";
// Keeps only the last path segment after splitting on backslash, slash and colon; for
// C:\certs\client.p12 the stored filename is client.p12.
for (StringTokenizer st = new StringTokenizer (addFilename, "\\/:"); st.hasMoreTokens ();)
	addName = st.nextToken ();

synchronized (PKCS12ContainerItem.SYNC_TYPE) {
	id = System.currentTimeMillis();
	try {
		Thread.currentThread();
		Thread.sleep (10L);
		} catch (InterruptedException ex) {}
	} // synchronized (PKCS12ContainerItem.SYNC_TYPE)

data = baos.toByteArray ();
filename = new String (addName);
if (null != addPassword)
	password = new String (addPassword);
if (null != addDescription)
	description = new String (addDescription);
}

public void setActive (boolean mainActive)
{
active = mainActive;
}

public boolean isActive ()
{
return (active);
}

public long getId ()
{
return (id);
}

public byte[] getData ()
{
return (data);
}

public String getFilename ()
{
return (filename);
}

public String getPassword ()
{
return (password);
}

public String getDescription ()
{
return (description);
}

/**
 * Field order here must match readObject exactly; the blob and strings use the ObjectTransfer
 * null-flag layout.
 */
public void writeObject (DataOutputStream dos) throws IOException
{
dos.writeBoolean (active);
dos.writeLong (id);
ObjectTransfer.writeObjectByteArray (dos, data);
ObjectTransfer.writeObjectString (dos, filename);
ObjectTransfer.writeObjectString (dos, password);
ObjectTransfer.writeObjectString (dos, description);
}

public void readObject (DataInputStream dis) throws IOException
{
active = dis.readBoolean ();
id = dis.readLong ();
data = ObjectTransfer.readObjectByteArray (dis);
filename = ObjectTransfer.readObjectString (dis);
password = ObjectTransfer.readObjectString (dis);
description = ObjectTransfer.readObjectString (dis);
}

/**
 * Checks the password against the blob with PKCS12.verify; any parse or verify exception yields
 * false.
 */
public boolean passwordOk()
{
boolean retVal = false;
ByteArrayInputStream bais = null;
try {
	bais = new ByteArrayInputStream (data);
	PKCS12 pkcs12 = new PKCS12 (new ASN1InputStream (bais));
	retVal = pkcs12.verify (password.toCharArray ());
	} 
catch (Exception ex) {} 
finally 
	{
	try 
		{
		if (null != bais)
			bais.close();
		} catch (Exception ex2) { }
	}
return (retVal);
}

/**
 * Decrypts the blob and joins each certificate's toString with a blank line between; on failure,
 * the text built so far is followed by an error line and the exception text.
 */
public String dump()
{
StringBuffer sb = new StringBuffer();
ByteArrayInputStream bais = null;
try {
	bais = new ByteArrayInputStream (data);
	PKCS12 pkcs12 = new PKCS12 (new ASN1InputStream (bais));
	pkcs12.decrypt (password.toCharArray ());
	CertificateBag[] cb = pkcs12.getCertificateBags ();
	X509Certificate[] xc = Util.convertCertificateChain (CertificateBag.getCertificates (cb));
	for (int i = 0, iLimit = xc.length; i < iLimit; ++i)
		{
		if (i > 0)
			sb.append ("\r\n\r\n");
		sb.append (xc[i].toString());
		}
	} 
catch (Exception ex) 
	{
	sb.append ("*** Error: unable to display certificate\r\n");
	sb.append ("" + ex);
	} 
finally 
	{
	try 
		{
		if (null != bais)
			bais.close();
		} catch (Exception ex2) { }
	}
return (sb.toString ());
}

public String writeToStringFormat() throws IOException
{
ByteArrayOutputStream baos = new ByteArrayOutputStream ();
// Stream chain: record bytes are deflated, then Base64-encoded into baos.
DataOutputStream dos = new DataOutputStream (new DeflaterOutputStream (new Base64OutputStream (baos)));
writeObject (dos);
dos.close();
baos.close ();

StringBuffer retSB = new StringBuffer ();
// Drops any line breaks and tabs in the Base64 text, giving one unbroken line.
for (StringTokenizer st = new StringTokenizer (new String (baos.toByteArray ()), "\r\n\t"); st.hasMoreTokens();)
	retSB.append (st.nextToken ());

return (retSB.toString ());
}

public void readFromStringFormat (String s) throws IOException
{
// Reverses writeToStringFormat: Base64-decode, inflate, then read the binary record.
ByteArrayInputStream bais = new ByteArrayInputStream ( s.getBytes ());
DataInputStream dis = new DataInputStream (new InflaterInputStream (new Base64InputStream (bais)));
readObject (dis);
dis.close();
bais.close ();
}

} // public class PKCS12ContainerItem
