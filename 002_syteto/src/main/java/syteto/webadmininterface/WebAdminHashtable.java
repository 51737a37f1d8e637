/*
 * Holds one static Hashtable shared by every caller in the JVM as a named value store. Ints and
 * longs are kept as wrapper objects, chars and booleans as strings, and each typed getter returns
 * the given default when the key is absent.
 */
package syteto.webadmininterface;

import java.util.Hashtable;

public class WebAdminHashtable
{
	/**
	 * interne Daten
	 */
	private static Hashtable hashtable = new Hashtable();



	public static void setAttribute(String key,Object value)
	{
		hashtable.put(key,value);
	}



	public static Object getAttribute(String key)
	{
		return hashtable.get(key);
	}
	
	
	
	public static void removeAttribute(String key)
	{
		hashtable.remove(key);
	}



	public static void putInt(String key,int value)
	{
		hashtable.put(key,new Integer(value));
	}


	
	public static int getInt(String key,int defaultValue)
	{
		// The cast below throws ClassCastException if the key was stored by a different typed
		// setter, for example putString.
		Object o = hashtable.get(key);
		if(o == null){
			return defaultValue;
		}
		return ((Integer)o).intValue();
	}



	public static void putLong(String key,long value)
	{
		hashtable.put(key,new Long(value));
	}


	
	public static long getLong(String key,long defaultValue)
	{
		Object o = hashtable.get(key);
		if(o == null){
			return defaultValue;
		}
		return ((Long)o).longValue();
	}



	public static void putString(String key,String value)
	{
		hashtable.put(key,new String(value));
	}


	
	public static String getString(String key,String defaultValue)
	{
		Object o = hashtable.get(key);
		if(o == null){
			return defaultValue;
		}
		return (String)o;
	}



	public static void putChar(String key,char value)
	{
		// A char is stored as a one-character string, so getChar reads it back with charAt(0).
		hashtable.put(key,new String(""+value));
	}


	
	public static char getChar(String key,char defaultValue)
	{
		Object o = hashtable.get(key);
		if(o == null){
			return defaultValue;
		}
		return ((String)o).charAt(0);
	}



	public static void putBoolean(String key,boolean value)
	{
		if(value == true)
		{
			hashtable.put(key,"true");
		}
		else
		{
			hashtable.put(key,"false");
		}
	}


	
	public static boolean getBoolean(String key,boolean defaultValue)
	{
		Object o = hashtable.get(key);
		if(o == null){
			return defaultValue;
		}
		// Only the exact string "true" yields true; a value such as "TRUE" yields false.
		return (((String)o).compareTo("true") == 0) ? true : false;
	}


}
