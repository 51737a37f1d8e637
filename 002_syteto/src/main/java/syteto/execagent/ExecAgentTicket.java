/*
 * Holds the fields of an exec-agent license ticket, converts them to and from a fixed binary
 * layout, and signs or checks that layout with RSA. writeObject and readObject set the field order
 * that the hash, string and file paths all use. getMD5 hashes the layout without the signature.
 * signTicket RSA-encrypts that hash string with a deserialized private key and stores the result
 * as Base64, and signatureValid decrypts it with the public key and compares. The armored text
 * forms wrap the full signed layout between the START and END lines, and a ticket number must be
 * set or read before any write, hash or sign call.
 */
package syteto.execagent;

import syteto.proxysniffer.ObjectTransfer;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.MD5;
import syteto.utils.SSLInit;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Vector;

import javax.crypto.Cipher;

// ====================================================================================
public class ExecAgentTicket
// ====================================================================================
{

// types
public static final int TICKET_TYPE_STANDARD = 1;
/**
 * Type codes are stored as plain ints in ticketType; ticketTypeToString and
 * ticketTypeToShortString turn codes 1 to 4 into text and any other value into "???".
 */
public static final int TICKET_TYPE_FLOATING = 2;
public static final int TICKET_TYPE_SERVICE = 3;
public static final int TICKET_TYPE_META_SERVICE = 4;

// flags
public static final int TICKET_FLAG_NOT_ACCEPT_REMOTE_JOBS = 1;

// internal
public static final String TICKET_FILE_START = "ExecAgentTicket_";
/**
 * Prefix and suffix of a ticket file name; together with a ticket number they form a name such as
 * ExecAgentTicket_1.txt, the name main writes and reads.
 */
public static final String TICKET_FILE_END = ".txt";
/**
 * Armor lines that enclose the Base64 body in ticket files and pasted text; the readers compare
 * them after trimming and ignoring case, so "-----begin exec agent license ticket-----" also
 * matches.
 */
public static final String START_TICKET_B64 = "-----BEGIN EXEC AGENT LICENSE TICKET-----";
public static final String END_TICKET_B64 = "-----END EXEC AGENT LICENSE TICKET-----";


// >>> ticket information >>>

	// ------------------------------
	// internal fields
	// ------------------------------
	private int ticketVersion = 2;
	/**
	 * Stays -1 until setTicketNumber or readObject sets it; writeObject refuses any negative
	 * value, so getMD5, signTicket, signatureValid and every write path fail on a fresh ticket
	 * until a number is given.
	 */
	private int ticketNumber = -1;
	/**
	 * Filled with the wall clock in milliseconds by the six-argument constructor or taken from the
	 * stream by readObject; the no-argument constructor leaves -1.
	 */
	private long ticketCreationTime = -1;
	private int ticketType = TICKET_TYPE_STANDARD;
	private int ticketFlags = 0;
	
	private int extraBilledTicketResellerId = 0; // becomes extra billed ticket if resellerId is not 0
	
	/**
	 * Written and read as two separate ints right after the reseller id; -1 remains when neither
	 * the constructor nor readObject has set them.
	 */
	private int maxMajorPrxVersion = -1;
	private int maxMinorPrxVersion = -1;
	
	/**
	 * The constructor and setters trim string input and turn null into the empty string, so a
	 * blank or missing value is stored as "" and not as null.
	 */
	private String ticketServiceProvider = "";
	

	// ------------------------------
	// ticket validity
	// ------------------------------
	private boolean restrictTicketStartDate = true;
	/**
	 * The date is kept as three shorts, each -1 until set; the restrict flag above is serialized
	 * on its own, so a date is carried and signed even when its flag is false.
	 */
	private short ticketStartDay = -1;
	private short ticketStartMonth = -1;
	private short ticketStartYear = -1;
	
	/**
	 * Same layout as the start date: one boolean followed by day, month and year shorts, all
	 * written in that order by writeObject.
	 */
	private boolean restrictTicketEndDate = true;
	private short ticketEndDay = -1;
	private short ticketEndMonth = -1;
	private short ticketEndYear = -1;

	/**
	 * Host, port and cluster name are filled only through setTicketValidity or readObject; the
	 * port keeps -1 and the strings keep "" until then.
	 */
	private String 	execAgentIpOrHost = "";
	private int 	execAgentPort = -1;
	private String 	execAgentClusterName = "";
	
	/**
	 * Serialized separately from ticketType, so nothing in this class ties this boolean or the
	 * server IP to TICKET_TYPE_FLOATING.
	 */
	private boolean floatingLicenseServerTicket = false;
	private String 	floatingLicenseServerIp = ""; 

	// ------------------------------
	// ticket restrictions
	// ------------------------------
	private int maxUsers = 1;
	/**
	 * Values used when setTicketRestrictions is never called: one user, a test duration of 60 and
	 * traffic of -1.
	 */
	private int maxTestDuration = 60;
	private float maxCumulatedTraffic = -1;
	
	// ------------------------------
	// ticket customer information
	// ------------------------------
	private String issuedForCompany = "";
	/**
	 * All customer strings are part of the signed bytes, so changing any of them after signTicket
	 * makes signatureValid return false for the old signature.
	 */
	private String referencedRegistrationKey = "";
	private String referencedLicenseKey = "";
	private String comment = "";
	
	
	// ------------------------------
	// ticket signature
	// ------------------------------
	private String ticketSignatureB64 = ""; // base64 encoded PrivateKey(MD5)
	
// <<< ticket information <<<
	
	
	
// >>> constructor >>>

	// ------------------------------------------------------------------------------------
	public ExecAgentTicket()
	// ------------------------------------------------------------------------------------
	{
	
	}

	// ------------------------------------------------------------------------------------
	public ExecAgentTicket(int ticketType, int ticketFlags, int extraBilledTicketResellerId, int maxMajorPrxVersion, int maxMinorPrxVersion, String ticketServiceProvider)
	// ------------------------------------------------------------------------------------
	{
		// Creation time is taken here, so two tickets built from the same arguments still produce
		// different bytes and different signatures.
		this.ticketCreationTime = System.currentTimeMillis();
		this.ticketType = ticketType;
		this.ticketFlags = ticketFlags;
		this.extraBilledTicketResellerId = extraBilledTicketResellerId;
		this.maxMajorPrxVersion = maxMajorPrxVersion;
		this.maxMinorPrxVersion = maxMinorPrxVersion;
		// Trimmed, and null becomes "", so writeObject always has a string to hand to
		// ObjectTransfer; new String makes a separate copy of the trimmed value.
		if (ticketServiceProvider != null) this.ticketServiceProvider = new String(ticketServiceProvider.trim());
		else this.ticketServiceProvider = "";
	}


// <<< constructor <<<

	// ------------------------------------------------------------------------------------
	public void setTicketNumber(int ticketNumber)
	// ------------------------------------------------------------------------------------
	{
		// No check here; a negative number is only rejected later, when writeObject runs for a
		// hash, signature or write.
		this.ticketNumber = ticketNumber;
	}

	
	// ------------------------------------------------------------------------------------
	public void setTicketValidity(boolean restrictTicketStartDate, short ticketStartDay, short ticketStartMonth, short ticketStartYear, boolean restrictTicketEndDate, short ticketEndDay, short ticketEndMonth, short ticketEndYear, String execAgentHost, int execAgentPort, String execAgentClusterName, boolean floatingLicenseServerTicket, String floatingLicenseServerIp)
	// ------------------------------------------------------------------------------------
	{
		// Every validity field is overwritten in one call, so changing only the dates still
		// requires passing the host, port, cluster and floating-server values again.
		this.restrictTicketStartDate = restrictTicketStartDate;
		this.ticketStartDay = ticketStartDay;
		this.ticketStartMonth = ticketStartMonth;
		this.ticketStartYear = ticketStartYear;
		this.restrictTicketEndDate = restrictTicketEndDate;
		this.ticketEndDay = ticketEndDay;
		this.ticketEndMonth = ticketEndMonth;
		this.ticketEndYear = ticketEndYear;
		// Trimmed with null turned into "", the same handling used for the cluster name and
		// floating-server IP below.
		if (execAgentHost != null) this.execAgentIpOrHost = new String(execAgentHost.trim());
		else this.execAgentIpOrHost = "";
		this.execAgentPort = execAgentPort;
		if (execAgentClusterName != null) this.execAgentClusterName = new String(execAgentClusterName.trim());
		else this.execAgentClusterName = "";
		this.floatingLicenseServerTicket = floatingLicenseServerTicket;
		if (floatingLicenseServerIp != null) this.floatingLicenseServerIp = new String(floatingLicenseServerIp.trim());
		else this.floatingLicenseServerIp = "";
	}


	// ------------------------------------------------------------------------------------
	public void setTicketRestrictions(int maxUsers, int maxTestDuration, float maxCumulatedTraffic)
	// ------------------------------------------------------------------------------------
	{
		// Stored exactly as given with no range check; for example a maxUsers of 0 or a negative
		// duration is kept and serialized unchanged.
		this.maxUsers = maxUsers;
		this.maxTestDuration = maxTestDuration;
		this.maxCumulatedTraffic = maxCumulatedTraffic;
	}
	
	
	// ------------------------------------------------------------------------------------
	public void setTicketCustomerInfo(String issuedForCompany, String referencedRegistrationKey, String referencedLicenseKey, String comment)
	// ------------------------------------------------------------------------------------
	{
		// Each of the four strings is trimmed and null becomes "", so an input of "  Foo  " is
		// stored and signed as "Foo".
		if (issuedForCompany != null) this.issuedForCompany = new String(issuedForCompany.trim());
		else this.issuedForCompany = "";
		if (referencedRegistrationKey != null) this.referencedRegistrationKey = new String(referencedRegistrationKey.trim());
		else this.referencedRegistrationKey = "";
		if (referencedLicenseKey != null) this.referencedLicenseKey = new String(referencedLicenseKey.trim());
		else this.referencedLicenseKey = "";
		if (comment != null) this.comment = new String(comment.trim());
		else this.comment = "";
	}
	

	// ------------------------------
	public int getTicketNumber() {return ticketNumber;}
	// ------------------------------
	public long getTicketCreationTime() {return ticketCreationTime;}
	
	// ------------------------------
	public int getTicketType() {return ticketType;}
	// ------------------------------
	
	// ------------------------------
	public int getTicketFlags() {return ticketFlags;}
	// ------------------------------
	
	// ------------------------------
	public boolean hasTicketFlag(int flag) {return (this.ticketFlags & flag) > 0;}
	// ------------------------------
	
	// ------------------------------
	public boolean isExtraBilledTicket() {return this.extraBilledTicketResellerId != 0;}
	// ------------------------------
	
	// ------------------------------
	public int getExtraBilledTicketResellerId() {return this.extraBilledTicketResellerId;}
	// ------------------------------
	
	// ------------------------------
	public static String ticketTypeToString(int ticketType)
	// ------------------------------
	{
		// Unknown codes, including 0 and negative values, reach the default branch and give "???"
		// instead of throwing.
		switch (ticketType)
		{
			case TICKET_TYPE_STANDARD: return "standard ticket";
			case TICKET_TYPE_FLOATING: return "floating license server ticket";
			case TICKET_TYPE_SERVICE: return "service provider ticket";
			case TICKET_TYPE_META_SERVICE: return "meta service ticket";
			default: return "???";
		}
	}
	// ------------------------------
	public static String ticketTypeToShortString(int ticketType)
	// ------------------------------
	{
		// Same codes and the same "???" fallback as ticketTypeToString, with one-word labels.
		switch (ticketType)
		{
			case TICKET_TYPE_STANDARD: return "standard";
			case TICKET_TYPE_FLOATING: return "floating";
			case TICKET_TYPE_SERVICE: return "service";
			case TICKET_TYPE_META_SERVICE: return "meta";
			default: return "???";
		}
	}	
	
	// ------------------------------
	public int getMaxMajorPrxVersion() {return maxMajorPrxVersion;}
	// ------------------------------
	public int getMaxMinorPrxVersion() {return maxMinorPrxVersion;}
	// ------------------------------
	public String getTicketServiceProvider() {return ticketServiceProvider;}
	// ------------------------------

	// ------------------------------
	public boolean hasRestrictTicketStartDate() {return restrictTicketStartDate;}
	// ------------------------------
	public short getTicketStartDay() {return ticketStartDay;}
	// ------------------------------
	public short getTicketStartMonth() {return ticketStartMonth;}
	// ------------------------------
	public short getTicketStartYear() {return ticketStartYear;}
	// ------------------------------
	public boolean hasRestrictTicketEndDate() {return restrictTicketEndDate;}
	// ------------------------------
	public short getTicketEndDay() {return ticketEndDay;}
	// ------------------------------
	public short getTicketEndMonth() {return ticketEndMonth;}
	// ------------------------------
	public short getTicketEndYear() {return ticketEndYear;}
	// ------------------------------
	public String getExecAgentIpOrHost() {return execAgentIpOrHost;}
	// ------------------------------
	public int getExecAgentPort() {return execAgentPort;}
	// ------------------------------
	public String getExecAgentClusterName() {return execAgentClusterName;}
	// ------------------------------
	public boolean isFloatingLicenseServerTicket() {return floatingLicenseServerTicket;}
	// ------------------------------
	public String getFloatingLicenseServerIp() {return floatingLicenseServerIp;}
	// ------------------------------

	// ------------------------------
	public int getMaxUsers() {return maxUsers;}
	// ------------------------------
	public int getMaxTestDuration() {return maxTestDuration;}
	// ------------------------------
	public float getMaxCumulatedTraffic() {return maxCumulatedTraffic;}
	// ------------------------------
	
	
	// ------------------------------
	public String getIssuedForCompany() {return issuedForCompany;}
	/**
	 * Values returned as stored; after readObject they are exactly what the stream held, without
	 * the trimming the setters apply.
	 */
	public String getReferencedRegistrationKey() {return referencedRegistrationKey;}
	public String getReferencedLicenseKey() {return referencedLicenseKey;}
	public String getComment() {return comment;}
	// ------------------------------

	// ------------------------------
	public String getTicketSignature() {return ticketSignatureB64;}
	/**
	 * Copies the Base64 text through the String constructor; unlike the other setters there is no
	 * null-to-empty mapping here.
	 */
	public void setTicketSignature(String ticketSignatureB64) {this.ticketSignatureB64 = new String(ticketSignatureB64);}
	// ------------------------------

	
	

// >>> signature handling >>>

	// ------------------------------------------------------------------------------------------------------------------
	private static byte[] encrypt(PrivateKey rsaKey, byte[] plain)
	// ------------------------------------------------------------------------------------------------------------------
	{
		
		// Runs before the Cipher lookup, which requests a specific provider by name; any failure
		// in lookup, init or doFinal is printed and turned into an unchecked exception.
		SSLInit.execute();
		try
		{
			// RSA with PKCS#1 v1.5 padding, used in ENCRYPT_MODE with a private key, so only the
			// matching public key in decrypt can recover the plain bytes.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "IAIK");
			rsa.init(Cipher.ENCRYPT_MODE, rsaKey);
			byte[] cipher = rsa.doFinal(plain);
			return cipher;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Callers get a RuntimeException, not a checked one, which is why signTicket declares
			// only IOException and ClassNotFoundException.
			throw new RuntimeException("unable to sign ticket");
		}
	}
		
		
	// ------------------------------------------------------------------------------------------------------------------
	public static byte[] decrypt(PublicKey rsaKey, byte[] cipher)
	// ------------------------------------------------------------------------------------------------------------------
	{
		SSLInit.execute();
		try
		{
			// Mirror of encrypt with the public key in DECRYPT_MODE; a wrong key or altered
			// signature normally fails the padding check in doFinal.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "IAIK");
			rsa.init(Cipher.DECRYPT_MODE, rsaKey);
			byte[] result = rsa.doFinal(cipher);
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Because of this throw, signatureValid ends with a RuntimeException, not a false
			// result, when the signature cannot be decrypted at all.
			throw new RuntimeException("unable to decrypt signature");
		}
	}		


	
	// ------------------------------------------------------------------------------------------------------------------
	public String getMD5() throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{
		// retrieve ticket bytes (no signature)
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Serializes without the signature, so the hash covers every data field but never the
		// signature itself; signing and checking both depend on this exact byte layout.
		DataOutputStream los = new DataOutputStream(baos);
		writeObject(los,false);
		los.close();
		baos.close();

		// Hashes the serialized bytes; the string from toString is what signTicket and
		// signatureValid turn into bytes with getBytes and the platform default charset.
		MD5 md5 = new MD5(baos.toByteArray());
		md5.calc();
		
		return md5.toString();
	}



	// ------------------------------------------------------------------------------------------------------------------
	public void signTicket(String privateKeyB64) throws IOException, ClassNotFoundException
	// ------------------------------------------------------------------------------------------------------------------
	{
	
		// The key text is Base64 of a Java-serialized PrivateKey object, so it is decoded and then
		// deserialized instead of being parsed from a key file format.
		Base64Decoder decoder = new Base64Decoder(privateKeyB64, true);
		ObjectInputStream los = new ObjectInputStream(new ByteArrayInputStream(decoder.processBytes()));
		PrivateKey rsaKey = (PrivateKey)los.readObject();
		los.close();
		
		// Signs the hash string, not a raw digest: getMD5 text to bytes, RSA with the private key,
		// then Base64 into ticketSignatureB64, which any later write includes.
		ticketSignatureB64 = Base64Encoder.encode(encrypt(rsaKey,this.getMD5().getBytes()));
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void signTicket(File file) throws IOException, ClassNotFoundException
	// ------------------------------------------------------------------------------------------------------------------
	{
		BufferedReader reader = null;
		String privateKeyB64 = null;
		try {				
			reader = new BufferedReader(new FileReader(file));
			// Only the first line of the file is taken as the Base64 key; any further lines are
			// ignored.
			privateKeyB64 = reader.readLine();
			reader.close();
		}
		catch (IOException e)
		{
			// Closes quietly, prints the trace and rethrows the original exception, so the caller
			// still sees the read failure and signTicket is not reached.
			try {if (reader != null) reader.close();} catch (Exception e2) {}
			e.printStackTrace();
			throw e;
		}
			
		signTicket(privateKeyB64);
	}
	
		
	
	// ------------------------------------------------------------------------------------------------------------------
	public boolean signatureValid(String publicKeyB64) throws IOException, ClassNotFoundException
	// ------------------------------------------------------------------------------------------------------------------
	{

		// Recomputes the hash from the current fields; changing any field since signing changes
		// these bytes and the comparison below fails.
		byte[] md5Bytes = this.getMD5().getBytes();
		byte[] sigBytes = new Base64Decoder(ticketSignatureB64).processBytes();
		
		Base64Decoder decoder = new Base64Decoder(publicKeyB64, true);
		ObjectInputStream los = new ObjectInputStream(new ByteArrayInputStream(decoder.processBytes()));
		PublicKey rsaKey = (PublicKey)los.readObject();
		los.close();	
		
		// Recovers what signTicket encrypted; with the matching key and unchanged fields this
		// equals the MD5 string bytes from signing time.
		byte[] md5Bytes2 = decrypt(rsaKey,sigBytes);
				
		// Length is compared first so the loop can index both arrays safely; arrays of 4 and 5
		// bytes, for example, return false without entering the loop.
		if (md5Bytes.length != md5Bytes2.length) return false;
		
		for (int i = 0; i < md5Bytes.length; i++)
		{
			if (md5Bytes[i] != md5Bytes2[i]) return false;
		}
		
		return true;	
	}

	// ------------------------------------------------------------------------------------------------------------------
	public boolean signatureValid(File file) throws IOException, ClassNotFoundException
	// ------------------------------------------------------------------------------------------------------------------
	{
		BufferedReader reader = null;
		String publicKeyB64 = null;
		try {				
			reader = new BufferedReader(new FileReader(file));
			// Mirror of signTicket(File): the first line holds the Base64 of a serialized
			// PublicKey, and later lines are ignored.
			publicKeyB64 = reader.readLine();
			reader.close();
		}
		catch (IOException e)
		{
			try {if (reader != null) reader.close();} catch (Exception e2) {}
			e.printStackTrace();
			throw e;
		}
			
		return signatureValid(publicKeyB64);
	}
	
// <<< signature handling <<<
	
	
	
	
	
// >>> data I/O >>>

	// ------------------------------------------------------------------------------------------------------------------
	public void writeObject(DataOutputStream los) throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{
		// Default form includes the signature; getMD5 is the caller here that writes without it.
		writeObject(los,true);
	}


	// ------------------------------------------------------------------------------------------------------------------
	public void writeObject(DataOutputStream los, boolean withSignature) throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{
		// Guard against a ticket that never received a number, such as one from the no-argument
		// constructor, which stops here with -1 in the message.
		if (ticketNumber < 0)
			throw new RuntimeException("internal error: "+ticketNumber+" is not a valid ticket number");
	
		// Field order here is the wire format and must match readObject line for line; reordering,
		// adding or removing a field breaks reading stored tickets and changes every MD5, so
		// existing signatures stop verifying.
		los.writeInt(ticketVersion);
		los.writeInt(ticketNumber);
		los.writeLong(ticketCreationTime);
		los.writeInt(ticketType);
		// Flags exist only in version 2 and later; version 1 streams carry no flag int, and
		// readObject skips it under the same test.
		if (ticketVersion > 1)
			los.writeInt(ticketFlags);
		los.writeInt(extraBilledTicketResellerId);
		los.writeInt(maxMajorPrxVersion);
		los.writeInt(maxMinorPrxVersion);
		// String encoding is left to ObjectTransfer; readObject calls readObjectString at the same
		// position in the sequence.
		ObjectTransfer.writeObjectString(los,this.ticketServiceProvider);
		los.writeBoolean(restrictTicketStartDate);
		los.writeShort(ticketStartDay);
		los.writeShort(ticketStartMonth);
		los.writeShort(ticketStartYear);
		los.writeBoolean(restrictTicketEndDate);
		los.writeShort(ticketEndDay);
		los.writeShort(ticketEndMonth);
		los.writeShort(ticketEndYear);
		ObjectTransfer.writeObjectString(los,this.execAgentIpOrHost);
		los.writeInt(execAgentPort);
		ObjectTransfer.writeObjectString(los,this.execAgentClusterName);
		los.writeBoolean(floatingLicenseServerTicket);
		ObjectTransfer.writeObjectString(los,this.floatingLicenseServerIp);
		los.writeInt(maxUsers);
		los.writeInt(maxTestDuration);
		los.writeFloat(maxCumulatedTraffic);
		ObjectTransfer.writeObjectString(los,this.issuedForCompany);
		ObjectTransfer.writeObjectString(los,this.referencedRegistrationKey);
		ObjectTransfer.writeObjectString(los,this.referencedLicenseKey);
		ObjectTransfer.writeObjectString(los,this.comment);
		
		// The signature goes last, so the unsigned layout that getMD5 hashes is an exact prefix of
		// the signed layout.
		if (withSignature) ObjectTransfer.writeObjectString(los,this.ticketSignatureB64);
		

	}


	// ------------------------------------------------------------------------------------------------------------------
	public void readObject(DataInputStream los) throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{
		// Reads the full signed layout, matching writeObject(los).
		readObject(los,true);
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void readObject(DataInputStream los, boolean withSignature) throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{
		// The version is taken from the stream, so a version 1 ticket is read without flags and,
		// if written again, is written as version 1 without them too.
		ticketVersion = los.readInt();
		ticketNumber = los.readInt();
		ticketCreationTime = los.readLong();
		ticketType = los.readInt();
		// For version 1 streams ticketFlags keeps its prior value, which is 0 on a freshly built
		// ticket.
		if (ticketVersion > 1)
			 ticketFlags = los.readInt();
		extraBilledTicketResellerId = los.readInt();
		maxMajorPrxVersion = los.readInt();
		maxMinorPrxVersion = los.readInt();
		ticketServiceProvider = ObjectTransfer.readObjectString(los);
		restrictTicketStartDate = los.readBoolean();
		ticketStartDay = los.readShort();
		ticketStartMonth = los.readShort();
		ticketStartYear = los.readShort();
		restrictTicketEndDate = los.readBoolean();
		ticketEndDay = los.readShort();
		ticketEndMonth = los.readShort();
		ticketEndYear = los.readShort();
		execAgentIpOrHost = ObjectTransfer.readObjectString(los);
		execAgentPort = los.readInt();
		execAgentClusterName = ObjectTransfer.readObjectString(los);
		floatingLicenseServerTicket = los.readBoolean();
		floatingLicenseServerIp = ObjectTransfer.readObjectString(los);
		maxUsers = los.readInt();
		maxTestDuration = los.readInt();
		maxCumulatedTraffic = los.readFloat();
		issuedForCompany = ObjectTransfer.readObjectString(los);
		referencedRegistrationKey = ObjectTransfer.readObjectString(los);
		referencedLicenseKey = ObjectTransfer.readObjectString(los);
		comment = ObjectTransfer.readObjectString(los);
		
		// With withSignature false the current signature field is left untouched.
		if (withSignature) ticketSignatureB64 = ObjectTransfer.readObjectString(los);

	}

// <<< data I/O <<<


	
	
	
	
// >>> string I/O >>>
	
	// ------------------------------------------------------------------------------------------------------------------
	public String writeToB64String() throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{
		// Base64 of the full signed layout on one string with no armor lines; readFromB64String is
		// its inverse.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream los = new DataOutputStream(baos);
		writeObject(los);
		los.close();
		baos.close();
		
		return Base64Encoder.encode(baos.toByteArray());
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	public void readFromB64String(String str) throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{	
		// Expects the output of writeToB64String; the whole string is decoded, so armor lines from
		// the file form must not be present.
		Base64Decoder decoder = new Base64Decoder(str);
		DataInputStream los = new DataInputStream(new ByteArrayInputStream(decoder.processBytes()));
		readObject(los);
		los.close();
	}
	
// <<< string I/O <<<
	


	

// >>> file I/O >>>

	


	// ------------------------------------------------------------------------------------------------------------------
	public String[] writeToB64FileStringArray() throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{
		
		// Same bytes as writeToB64String, then split by Lib.splitString with a width of 64 and
		// framed by the armor lines, giving the same text writeToB64File puts in a file.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream los = new DataOutputStream(baos);
		writeObject(los);
		los.close();
		baos.close();
		
		String b64Str = Base64Encoder.encode(baos.toByteArray());
		String[] lines = Lib.splitString(b64Str,64);
		
		// Collected in a Vector because the number of pieces is only known after splitting; the
		// result is START, the pieces in order, then END, so its length is pieces plus two.
		Vector vDest = new Vector();
		vDest.addElement(START_TICKET_B64);
		for (int i = 0; i < lines.length; i++)
		{
			vDest.addElement(lines[i]);
		}
		vDest.addElement(END_TICKET_B64);

		String[] dest = new String[vDest.size()];
		for (int i = 0; i < vDest.size(); i++)
		{
			dest[i] = (String)vDest.elementAt(i);
		}

		return dest;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	public void writeToB64File(File file) throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{
		
		// Same text as writeToB64FileStringArray, written one piece per line between the armor
		// lines.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream los = new DataOutputStream(baos);
		writeObject(los);
		los.close();
		baos.close();
		
		String b64Str = Base64Encoder.encode(baos.toByteArray());
		String[] lines = Lib.splitString(b64Str,64);

		PrintWriter writer = null;
		try {		
			writer = new PrintWriter(new PrintWriter(file));
			writer.println(START_TICKET_B64);
			for (int i = 0; i < lines.length; i++)
			{
				writer.println(lines[i]);
			}
			writer.println(END_TICKET_B64);
			writer.close();
		}
		catch (IOException e)
		{
			// Closes and rethrows so a failed write reaches the caller.
			try {if (writer != null) writer.close();} catch (Exception e2) {}
			throw e;
		}
	}


	// ------------------------------------------------------------------------------------------------------------------
	public void readFromB64File(File file) throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{
		BufferedReader reader = null;
		// Body lines are appended to one string with line breaks dropped, so a body wrapped at 64
		// columns or any other width decodes the same.
		String base64Str = "";
		try {		
			reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();
			boolean reading = false;
			while (line != null)
			{
				// Trimmed before comparison, so indented markers and body lines still match and no
				// spaces reach the Base64 text.
				line = line.trim();
				// Text before START is skipped, such as a note above the armor; after START each
				// line is appended until END ends the loop.
				if (line.equalsIgnoreCase(START_TICKET_B64))
				{
					reading = true;
					line = reader.readLine();
					continue;
				}
				// END stops reading at once, so anything after it, such as a second ticket, is not
				// read.
				if (line.equalsIgnoreCase(END_TICKET_B64))
				{
					break;
				}
				if (reading)
				{
					base64Str += line;
				}
				line = reader.readLine();
			}
			reader.close();
		}
		catch (IOException e)
		{
			try {if (reader != null) reader.close();} catch (Exception e2) {}
		}
		
		// Decoded and parsed with the signature included; the signature is only loaded here, and
		// checking it is left to signatureValid.
		Base64Decoder decoder = new Base64Decoder(base64Str);
		DataInputStream los = new DataInputStream(new ByteArrayInputStream(decoder.processBytes()));
		readObject(los);
		los.close();
	}


	// ------------------------------------------------------------------------------------------------------------------
	public void readFromB64TextArea(String str) throws IOException
	// ------------------------------------------------------------------------------------------------------------------
	{
		BufferedReader reader = null;
		String base64Str = "";
		try {		
			// Same parser as readFromB64File, applied to pasted text instead of a file.
			reader = new BufferedReader(new StringReader(str));
			String line = reader.readLine();
			boolean reading = false;
			while (line != null)
			{
				line = line.trim();
				if (line.equalsIgnoreCase(START_TICKET_B64))
				{
					reading = true;
					line = reader.readLine();
					continue;
				}
				if (line.equalsIgnoreCase(END_TICKET_B64))
				{
					break;
				}
				if (reading)
				{
					base64Str += line;
				}
				line = reader.readLine();
			}
			reader.close();
		}
		catch (IOException e)
		{
			try {if (reader != null) reader.close();} catch (Exception e2) {}
		}
		
		Base64Decoder decoder = new Base64Decoder(base64Str);
		DataInputStream los = new DataInputStream(new ByteArrayInputStream(decoder.processBytes()));
		readObject(los);
		los.close();
	}

// <<< file I/O <<<



// >>> debugging >>>

	// ------------------------------------------------------------------------------------------------------------------
	public void dump(PrintStream os)
	// ------------------------------------------------------------------------------------------------------------------
	{
		// Prints every field in serialization order, the signature last, without validating
		// anything.
		os.println();
		os.println("ticketVersion = "+this.ticketVersion);
		os.println("ticketNumber = "+this.ticketNumber);
		os.println("ticketCreationTime = "+this.ticketCreationTime);
		os.println("ticketType = "+this.ticketType);
		os.println("ticketFlags = "+this.ticketFlags);
		os.println("extraBilledTicketResellerId = "+this.extraBilledTicketResellerId);
		os.println("maxMajorPrxVersion = "+this.maxMajorPrxVersion);
		os.println("maxMinorPrxVersion = "+this.maxMinorPrxVersion);
		os.println();
		os.println("ticketServiceProvider = "+this.ticketServiceProvider);
		os.println("restrictTicketStartDate = "+this.restrictTicketStartDate);
		os.println("ticketStartDay = "+this.ticketStartDay);
		os.println("ticketStartMonth = "+this.ticketStartMonth);
		os.println("ticketStartYear = "+this.ticketStartYear);
		os.println("restrictTicketEndDate = "+this.restrictTicketEndDate);
		os.println("ticketEndDay = "+this.ticketEndDay);
		os.println("ticketEndMonth = "+this.ticketEndMonth);
		os.println("ticketEndYear = "+this.ticketEndYear);
		os.println("execAgentIpOrHost = "+this.execAgentIpOrHost);
		os.println("execAgentPort = "+this.execAgentPort);
		os.println("execAgentClusterName = "+this.execAgentClusterName);
		os.println("floatingLicenseServerTicket = "+this.floatingLicenseServerTicket);
		os.println("floatingLicenseServerIp = "+this.floatingLicenseServerIp);
		os.println();
		os.println("maxUsers = "+this.maxUsers);
		os.println("maxTestDuration = "+this.maxTestDuration);
		os.println("maxCumulatedTraffic = "+this.maxCumulatedTraffic);
		os.println();
		os.println("issuedForCompany = "+this.issuedForCompany);
		os.println("referencedRegistrationKey = "+this.referencedRegistrationKey);
		os.println("referencedLicenseKey = "+this.referencedLicenseKey);
		os.println("comment = "+this.comment);
		os.println();
		os.println("ticketSignatureB64 = "+this.ticketSignatureB64);

		os.println();
	}
	

	// ------------------------------------------------------------------------------------------------------------------
	public static void main(String args[])
	// ------------------------------------------------------------------------------------------------------------------
	{		
		try
		{
			// With no arguments main builds, writes, rereads, signs and rewrites ticket 1; with
			// any argument it rereads that file and checks its signature.
			if (args.length == 0)
			{
				System.out.println();
				System.out.println(">>> create and sign ticket ExecAgentTicket_1.txt");
				// Standard type, no flags, reseller id 0, version limits 4 and 1, and an empty
				// service provider.
				ExecAgentTicket ticket = new ExecAgentTicket(syteto.execagent.ExecAgentTicket.TICKET_TYPE_STANDARD,0,0,4,1,"");
				// Needed before the first write, which rejects the default -1.
				ticket.setTicketNumber(1);
				
				// >>> write ticket to file >>>
				ticket.writeToB64File(new File("ExecAgentTicket_1.txt"));
				// <<< write ticket to file, read it to ticket again <<<
				
				ticket.readFromB64File(new File("ExecAgentTicket_1.txt"));
				// Signs with the key on the first line of a local key file; the signature is held
				// in memory until the write below stores it.
				ticket.signTicket(new File("D:\\RootKeyPair\\hhh_PrivateKey.txt"));
				
				ticket.dump(System.out);
				ticket.writeToB64File(new File("ExecAgentTicket_1.txt")); // write ticket including signature
			}
			else
			{
				System.out.println();
				System.out.println("<<< check ticket ExecAgentTicket_1.txt");
				ExecAgentTicket ticket = new ExecAgentTicket();		
		
				// A fresh ticket filled entirely from the file, including the stored signature.
				ticket.readFromB64File(new File("ExecAgentTicket_1.txt"));
				ticket.dump(System.out);
				
				boolean verified = false;
				// Throws instead of printing false when the key cannot decrypt the signature; the
				// catch below then prints the trace.
				verified = ticket.signatureValid(new File("D:\\RootKeyPair\\hhh_PublicKey.txt"));
				System.out.println("signatureValid = "+verified);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	


// <<< debugging <<<

}
