/*
 * Serializes nullable values, arrays and Vectors to and from Data streams in a fixed binary
 * layout, so each write method has a matching read method, and the reads must run in the same
 * order as the writes. Each value starts with a boolean presence flag. False means null and
 * nothing else follows. Collections then carry an int element count followed by the elements.
 * Readers reject negative counts through checkSize and grow their buffers through grownLength
 * rather than allocating the declared count up front.
 */
package syteto.proxysniffer;

import syteto.utils.Lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class ObjectTransfer
{
/**
 * Upper bound on the first buffer or Vector capacity a reader allocates, whatever count the stream
 * declares; larger contents are reached by growing.
 */
private static final int INITIAL_CAPACITY = 8192;

/**
 * Private constructor; the class offers only static helpers.
 */
private ObjectTransfer ()
{
}

/**
 * Returns a declared element count unchanged, or throws for a negative count from a damaged or
 * mismatched stream; zero is allowed and yields an empty result.
 */
private static int checkSize (int size)
	throws IOException
	{
	if (size < 0)
		throw new IOException ("Invalid Size=" + size);
	return size;
	}

/**
 * Next buffer length: double the current length, at least INITIAL_CAPACITY, never beyond the
 * declared total. The long arithmetic keeps 2 * current from overflowing int. For total 20000 a
 * reader starts at 8192, grows to 16384, then to 20000.
 */
private static int grownLength (int current, int total)
	{
	return ( (int) Math.min (total, Math.max (2L * current, INITIAL_CAPACITY)));
	}

public static void writeObjectInteger (DataOutputStream dos, Integer writeObject)
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	if (writeObject != null)
		dos.writeInt (writeObject.intValue());
	}

public static Integer readObjectInteger (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;
	return (new Integer (dis.readInt()));
	}

public static void writeObjectIntegerVector (DataOutputStream dos, Vector writeObject)
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	if (writeObject != null)
		{
		dos.writeInt (writeObject.size());
		for (int i = 0; i < writeObject.size(); ++i)
			dos.writeInt ( ( (Integer) writeObject.elementAt (i)).intValue());
		}
	}

public static Vector readObjectIntegerVector (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;

	int writeSize = checkSize (dis.readInt());
	// The Vector grows by itself past this capped initial capacity.
	Vector objVector = new Vector (Math.min (writeSize, INITIAL_CAPACITY));
	for (int i = 0; i < writeSize; ++i)
		objVector.addElement (new Integer (dis.readInt()));
	return objVector;
	}

public static void writeObjectString (DataOutputStream dos, String writeObject)
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	// writeUTF uses modified UTF-8 with a two-byte length prefix, so one string is limited to
	// 65535 encoded bytes.
	if (writeObject != null)
		dos.writeUTF (writeObject);
	}

public static String readObjectString (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;
	return (dis.readUTF ());
	}

public static void writeObjectStringBinary (DataOutputStream dos, String writeObject)
	throws IOException
	{
	// The string travels as bytes in the platform default charset behind a second flag from
	// writeObjectByteArray, so a non-null value is true, true, length, bytes; only
	// readObjectStringBinary reads it, both ends need the same default charset, and there is no
	// 65535-byte limit.
	dos.writeBoolean (writeObject != null);
	if (writeObject != null)
		ObjectTransfer.writeObjectByteArray (dos, writeObject.getBytes());
	}

public static String readObjectStringBinary (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;
	// The nested readObjectByteArray consumes the second presence flag.
	return (new String (ObjectTransfer.readObjectByteArray (dis)));
	}

public static void writeObjectStringVector (DataOutputStream dos, Vector writeObject)
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	if (writeObject != null)
		{
		dos.writeInt (writeObject.size());
		// Elements are written by writeUTF directly, without per-element null flags, so entries
		// must be non-null Strings.
		for (int i = 0; i < writeObject.size(); ++i)
			dos.writeUTF ( (String) writeObject.elementAt (i));
		}
	}

/**
 * Same layout as the two-argument form, so readObjectStringVector reads both; each element first
 * goes through Lib.truncateString with maxSize and maxSizeDelim.
 */
public static void writeObjectStringVector (DataOutputStream dos, Vector writeObject, int maxSize, String maxSizeDelim)
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	if (writeObject != null)
		{
		dos.writeInt (writeObject.size());
		for (int i = 0; i < writeObject.size(); ++i)
			dos.writeUTF (Lib.truncateString ( (String) writeObject.elementAt (i), maxSize, maxSizeDelim));
		}
	}

public static Vector readObjectStringVector (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;

	int writeSize = checkSize (dis.readInt());
	Vector objVector = new Vector (Math.min (writeSize, INITIAL_CAPACITY));
	for (int i = 0; i < writeSize; ++i)
		objVector.addElement (dis.readUTF ());
	return objVector;
	}

public static void writeObjectStringArray (DataOutputStream dos, String writeObject[])
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	if (writeObject != null)
		{
		dos.writeInt (writeObject.length);
		// Each element goes through writeObjectString and so carries its own null flag, letting
		// null entries survive the round trip.
		for (int i = 0; i < writeObject.length; ++i)
			writeObjectString (dos, writeObject[i]);
		}
	}

public static String[] readObjectStringArray (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;

	int objSize = checkSize (dis.readInt());
	String objArr[] = new String[Math.min (objSize, INITIAL_CAPACITY)];
	for (int i = 0; i < objSize; ++i)
		{
		// Grow only when the next element would not fit, so memory follows the elements actually
		// read; a short stream ends with an EOFException from the read before the full declared
		// size is allocated.
		if (i == objArr.length)
			{
			String tmpArr[] = new String[grownLength (objArr.length, objSize)];
			System.arraycopy (objArr, 0, tmpArr, 0, i);
			objArr = tmpArr;
			}
		objArr[i] = ObjectTransfer.readObjectString (dis);
		}
	return objArr;
	}

public static void writeObjectCharArray (DataOutputStream dos, char writeObject[])
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	if (writeObject != null)
		{
		dos.writeInt (writeObject.length);
		// Each char is written as two bytes, high byte first.
		for (int i = 0; i < writeObject.length; ++i)
			dos.writeChar (writeObject[i]);
		}
	}

public static char[] readObjectCharArray (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;

	int objSize = checkSize (dis.readInt());
	char objArr[] = new char[Math.min (objSize, INITIAL_CAPACITY)];
	for (int i = 0; i < objSize; ++i)
		{
		if (i == objArr.length)
			{
			char tmpArr[] = new char[grownLength (objArr.length, objSize)];
			System.arraycopy (objArr, 0, tmpArr, 0, i);
			objArr = tmpArr;
			}
		objArr[i] = dis.readChar();
		}
	return objArr;
	}

public static void writeObjectByteArray (DataOutputStream dos, byte writeObject[])
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	if (writeObject != null)
		{
		dos.writeInt (writeObject.length);
		dos.write (writeObject, 0, writeObject.length);
		}
	}

public static byte[] readObjectByteArray (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;

	int objSize = checkSize (dis.readInt());
	byte objArr[] = new byte[Math.min (objSize, INITIAL_CAPACITY)];
	// pos counts bytes filled so far; read may return fewer bytes than asked, so the loop repeats
	// until objSize bytes have arrived, growing the buffer whenever it is full.
	for (int pos = 0, readSize = -1; pos < objSize;)
		{
		if (pos == objArr.length)
			{
			byte tmpArr[] = new byte[grownLength (objArr.length, objSize)];
			System.arraycopy (objArr, 0, tmpArr, 0, pos);
			objArr = tmpArr;
			}
		// Asks for the rest of the current buffer, not the rest of objSize; for objSize 10000 the
		// reads first fill 8192 bytes, then the buffer grows to 10000 and the last 1808 bytes are
		// read.
		readSize = dis.read (objArr, pos, objArr.length - pos);
		if (readSize == -1)
			throw new IOException ("Unexpected End of Data, Size=" + objSize + ", Offset=" + pos);
		else
			pos += readSize;
		}
	return objArr;
	}

public static void writeObjectIntArray (DataOutputStream dos, int writeObject[])
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	if (writeObject != null)
		{
		dos.writeInt (writeObject.length);
		for (int i = 0; i < writeObject.length; ++i)
			dos.writeInt (writeObject[i]);
		}
	}

public static int[] readObjectIntArray (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;

	int objSize = checkSize (dis.readInt());
	int objArr[] = new int[Math.min (objSize, INITIAL_CAPACITY)];
	for (int i = 0; i < objSize; ++i)
		{
		if (i == objArr.length)
			{
			int tmpArr[] = new int[grownLength (objArr.length, objSize)];
			System.arraycopy (objArr, 0, tmpArr, 0, i);
			objArr = tmpArr;
			}
		objArr[i] = dis.readInt();
		}
	return objArr;
	}

public static void writeObjectLongArray (DataOutputStream dos, long writeObject[])
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	if (writeObject != null)
		{
		dos.writeInt (writeObject.length);
		for (int i = 0; i < writeObject.length; ++i)
			dos.writeLong (writeObject[i]);
		}
	}

public static long[] readObjectLongArray (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;

	int objSize = checkSize (dis.readInt());
	long objArr[] = new long[Math.min (objSize, INITIAL_CAPACITY)];
	for (int i = 0; i < objSize; ++i)
		{
		if (i == objArr.length)
			{
			long tmpArr[] = new long[grownLength (objArr.length, objSize)];
			System.arraycopy (objArr, 0, tmpArr, 0, i);
			objArr = tmpArr;
			}
		objArr[i] = dis.readLong();
		}
	return objArr;
	}

public static void writeDate (DataOutputStream dos, Date writeObject)
	throws IOException
	{
	dos.writeBoolean (writeObject != null);
	// Stored as milliseconds since the epoch; readDate rebuilds an equal Date from them.
	if (writeObject != null)
		dos.writeLong (writeObject.getTime());
	}

public static Date readDate (DataInputStream dis)
	throws IOException
	{
	if (! dis.readBoolean())
		return null;
	return (new Date (dis.readLong()));
	}

} // public class ObjectTransfer
