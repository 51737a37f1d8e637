/*
 * Defines load-test classes from raw bytes and inspects the most recently defined class by
 * reflection. defineClass must be called first, because extractUserInputFields,
 * getVarInputFileReaders and getPluginClasses all read the class it stores, and they throw
 * NullPointerException without it. readFileBytes is a static helper for loading a class file's
 * bytes. The two reader class references are static, so they are resolved once and shared by every
 * instance.
 */
package syteto.webadmininterface;

import syteto.utils.UserInputField;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Vector;

public class PopupDirectoryNavigatorClassLoader extends ClassLoader {
  private static Class genericVarInputFileReaderClass = null;
  private static Class genericVarRandomInputFileReaderClass = null;
  /**
   * Set by each defineClass call; a later call replaces it.
   */
  private Class clazz = null;

  public Class defineClass(String className, byte[] classFile) {
    clazz = super.defineClass(className, classFile, 0, classFile.length);
    return clazz;
  }
  
  /**
   * Sizes the buffer from file.length() and reads until the buffer is full or the stream ends; if
   * fewer bytes arrive, the rest of the array stays zero.
   */
  public static byte[] readFileBytes(File file) throws IOException {
    byte[] content = new byte[(int)file.length()];
    int offset = 0;
    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
    int readBytes = bis.read(content, offset, content.length-offset);
    while (readBytes != -1) {
      offset += readBytes;
      if (offset == content.length) break;
      readBytes = bis.read(content, offset, content.length-offset);
    }
    bis.close();
    return content;
  }
  
  /**
   * Collects fields whose names start with USER_INPUT_FIELD_; get(null) reads them as static
   * fields, so an instance field throws NullPointerException and a non-String value throws
   * ClassCastException.
   */
  public UserInputField[] extractUserInputFields() throws IllegalAccessException, IOException {
    Vector vector = new Vector();
    Field[] fields = clazz.getDeclaredFields();
    for (int i=0; i < fields.length; i++) {
      if (fields[i].getName().startsWith("USER_INPUT_FIELD_")) {
        vector.addElement(UserInputField.readFromObjectString((String)fields[i].get(null)));
      }
    }
    UserInputField[] userInputFields = new UserInputField[vector.size()];
    for (int i=0; i < vector.size(); i++) {
      userInputFields[i] = (UserInputField)vector.elementAt(i);
    }
    return userInputFields;
  }
  
  public Field[] getVarInputFileReaders() {
    Vector readerFields = new Vector();
    
    // Each reader class is loaded once on first use; if either is missing the whole JVM exits with
    // status -1.
    if (genericVarInputFileReaderClass == null) {
      try {
        genericVarInputFileReaderClass = Class.forName("syteto.utils.VarInputFileReader");
      } catch(ClassNotFoundException e) {
        System.out.println("");
        System.out.println("*** Error: class syteto.utils.VarInputFileReader not in CLASSPATH ***");
        System.out.println("*** --- program aborted --- ***");
        System.exit(-1);
      }
    }
    if (genericVarRandomInputFileReaderClass == null) {
      try {
        genericVarRandomInputFileReaderClass = Class.forName("syteto.utils.VarRandomInputFileReader");
      } catch(ClassNotFoundException e) {
        System.out.println("");
        System.out.println("*** Error: class syteto.utils.VarRandomInputFileReader not in CLASSPATH ***");
        System.out.println("*** --- program aborted --- ***");
        System.exit(-1);
      }
    }

    Field[] fields = clazz.getDeclaredFields();
    for (int i=0; i < fields.length; i++) {
      // A field matches if its declared type is either reader class or a subclass of it.
      if (genericVarInputFileReaderClass.isAssignableFrom(fields[i].getType())) {
        readerFields.addElement(fields[i]);
      }
      else {
        if (genericVarRandomInputFileReaderClass.isAssignableFrom(fields[i].getType())) {
          readerFields.addElement(fields[i]);
        }
      }
    }
    Field[] varInputFileReaderFields = new Field[readerFields.size()];
    for (int i=0; i < readerFields.size(); i++) {
      varInputFileReaderFields[i] = (Field)readerFields.elementAt(i); 
    }
    return varInputFileReaderFields;
  }
  
  /**
   * Fields named plugin, then four digits, then a class name yield that class name:
   * plugin0001MyPlugin gives MyPlugin. The HashMap drops duplicates, so plugin0001X and
   * plugin0002X give one X, and the result order is unspecified.
   */
  public String[] getPluginClasses() {
  	HashMap pluginClassNames = new HashMap();
    Field[] fields = clazz.getDeclaredFields();
    for (int i=0; i < fields.length; i++) {
      if (fields[i].getName().startsWith("plugin")) {
      	// check longer length
      	if (fields[i].getName().length() > "pluginXXXX".length()) {
      	  if (checkPlugin4numbers(fields[i].getName())) {
      	    pluginClassNames.put(fields[i].getName().substring("pluginXXXX".length()), null);
      	  }
      	}
      }
    }
    Object[] classNameKeys = pluginClassNames.keySet().toArray();
    String[] pluginClasses = new String[classNameKeys.length];
    for (int i=0; i < classNameKeys.length; i++) {
      pluginClasses[i] = (String)classNameKeys[i];
    }
    return pluginClasses;
  }
  
  /**
   * Checks that the four characters right after the six-letter plugin prefix, positions 6 to 9,
   * are ASCII digits.
   */
  private static boolean checkPlugin4numbers(String value) {
  	for (int i=6; i <= 9; i++) {
  	  char c = value.charAt(i);
  	  if (c < '0' || c > '9') {
  	  	return false;
  	  }
  	}
  	return true;
  }
  
}
