/*
 * Scans a ZIP archive for the first class entry that is a syteto.utils.HttpLoadTest and keeps that
 * entry's name and bytes. It also keeps the user input fields and the var-input-file-reader flag
 * that the class loader extracts from it. writeObject streams the path, the ZIP file's bytes read
 * from disk, isValid, className and classData, and readObject must consume them in the same order.
 * The archive bytes land in fileData only through readObject. userInputFields and
 * hasVarInputFileReaders are not in the stream, so they keep their defaults after readObject.
 */
package syteto.webadmininterface;

import syteto.proxysniffer.ObjectTransfer;
import syteto.utils.UserInputField;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * helper class for creating a compiled HTTP load test program from ZIP file
 * 
 */

public class PopupDirectoryNavigatorMimeZippedLoadTestProgram {

  /**
   * This is looked up on first use by isLoadTestClass and then shared by every instance.
   */
  private static Class genericLoadTestClass=null;
  private String   filePath        =null;
  private byte[]   fileData        =null;
  private boolean  isValid         =false;
  /**
   * This holds the ZIP entry name, including its ".class" suffix and any folder path, and is set
   * only when a match is found.
   */
  private String   className       =null;
  /**
   * The constructor overwrites this for each .class entry. If none matches, it holds the bytes of
   * the last entry read while isValid stays false.
   */
  private byte[]   classData       =null;
  private UserInputField[] userInputFields =null;
  private boolean  hasVarInputFileReaders=false;

  /**
   * All fields remain null or false until readObject fills them.
   */
  public PopupDirectoryNavigatorMimeZippedLoadTestProgram() {
    // for reading instance from object stream
  }
  
  /**
   * Errors opening the archive, and failures while extracting input fields, propagate from this
   * constructor.
   */
  public PopupDirectoryNavigatorMimeZippedLoadTestProgram(File file) throws Exception {
   
    filePath = file.getPath();
    
    ZipFile zf = new ZipFile(file);
    Enumeration zipEntries = zf.entries();
    int    classBytesOffset;
    int    classBytesReadLast;
    int    classBytesLen;

    ZipEntry zipEntry;
    // This local variable hides the field; the field is assigned only through this.className when
    // a match is found.
    String className;
    BufferedInputStream fis;
    while (zipEntries.hasMoreElements()) {
      
      zipEntry = (ZipEntry)zipEntries.nextElement();
      className = zipEntry.getName();
      
      if ( className.toLowerCase().endsWith(".class") ) {
        
        // read class bytes into byte array
        classData        = new byte[(int)zipEntry.getSize()];
        classBytesLen      = classData.length;
        fis                = new BufferedInputStream(zf.getInputStream(zipEntry));
        classBytesOffset   = 0;
        // read may return fewer bytes than requested, so the loop accumulates the offset and
        // breaks once classBytesLen bytes have arrived.
        classBytesReadLast = fis.read(classData, 0, classBytesLen - classBytesOffset);
    
        while (classBytesReadLast != -1) {
          classBytesOffset += classBytesReadLast;
          if (classBytesOffset == classBytesLen)
            break;
          classBytesReadLast = fis.read(classData,
              classBytesOffset,
              classBytesLen-classBytesOffset);
        }
        fis.close();
    
        if (isLoadTestClass(classData)) {
          this.isValid   = true;
          this.className = className;
          zf.close();
          return;
        }
        
      }
    }
    zf.close();
  }

  public String getFilePath() {
    return filePath;
  }

  public byte[] getFileData() {
    return fileData;
  }

  public boolean isValid() {
    return isValid;
  }

  public String getClassName() {
    return className;
  }

  public byte[] getClassData() {
    return classData;
  }

  public UserInputField[] getUserInputFields() {
    return userInputFields;
  }

  public boolean hasVarInputFileReaders() {
    return hasVarInputFileReaders;
  }

  /**
   * determines wether Java byte code contains a HTTP load test program
   * (class syteto.utils.HttpLoadTest need to be implemented by this program)
   * 
   * @param data
   *          byte array of Java byte code
   * @return boolean
   */
  private boolean isLoadTestClass(byte[] data) throws Exception {
    
    // check for canical super class
    if (genericLoadTestClass == null) {
      try {
        genericLoadTestClass = Class.forName("syteto.utils.HttpLoadTest");
      } catch (ClassNotFoundException ex) {
        System.out.println("");
        System.out.println("*** Error: class syteto.utils.HttpLoadTest not in CLASSPATH ***");
        System.out.println("*** --- program aborted --- ***");
        System.exit(-1);
      }
    }
    
    Class sniffClass = null;
    PopupDirectoryNavigatorClassLoader cloader = new PopupDirectoryNavigatorClassLoader();
    try {
      // Unlike the static check in PopupDirectoryNavigatorMime, definition failures print a stack
      // trace before returning false.
      sniffClass = cloader.defineClass(null, data);
    } catch (Exception  ex) {
      ex.printStackTrace();
      return false;
    } catch (Error  ex) {
      ex.printStackTrace();
      return false;
    }

    if (sniffClass == null)
      return false;
    
    boolean isLoadTestClass = genericLoadTestClass.isAssignableFrom(sniffClass);
    
    if (isLoadTestClass) {
      try {
        // These fields are set only for a qualifying class, so they always describe the class
        // recorded in className.
        this.userInputFields = cloader.extractUserInputFields();
        this.hasVarInputFileReaders = cloader.getVarInputFileReaders().length > 0;
      } catch (Exception  ex) {
        ex.printStackTrace();
        // Extraction failures are rethrown rather than returning false, which aborts the
        // constructor.
        throw ex;
      } catch (Error  ex) {
        ex.printStackTrace();
        throw ex;
      }
    }
    
    return isLoadTestClass;
  }

  public void writeObject(DataOutputStream dout) throws IOException {
       
    ObjectTransfer.writeObjectString(dout, filePath);
    
    File file       = new File(filePath);
    long fileLen  = file.length();
    // The length prefix tells readObject exactly how many raw bytes follow before isValid.
    dout.writeLong(fileLen);
    DataInputStream din = new DataInputStream(new FileInputStream(file));
    byte[] buf        = new byte[32768];
    int    r;
    r = din.read(buf, 0, buf.length);
    while (r != -1) {
      dout.write(buf, 0, r);
      r = din.read(buf, 0, buf.length);
    }
    din.close();

    dout.writeBoolean(isValid);
    
    ObjectTransfer.writeObjectString(dout, className);

    ObjectTransfer.writeObjectByteArray(dout, classData);
  }
  
  public void readObject(DataInputStream din) throws IOException {
    
    this.filePath = ObjectTransfer.readObjectString(din);
    
    long fileLen = din.readLong();
    // The length is rejected if it is negative or exceeds Integer.MAX_VALUE, because the bytes are
    // gathered into one array.
    if (fileLen < 0 || fileLen > Integer.MAX_VALUE)
      throw new IOException("invalid file length: " + fileLen);
    // The initial capacity is capped at 32768, so a large declared length is not allocated before
    // the data actually arrives.
    ByteArrayOutputStream fileBuf = new ByteArrayOutputStream((int)Math.min(fileLen, 32768L));
    byte[] buf = new byte[32768];
    long remaining = fileLen;
    while (remaining > 0) {
      // Each read is limited to the bytes remaining. Example: for fileLen 40000, reads take up to
      // 32768 bytes and then 7232. Reaching end of stream early throws EOFException.
      int r = din.read(buf, 0, (int)Math.min((long)buf.length, remaining));
      if (r == -1)
        throw new EOFException();
      fileBuf.write(buf, 0, r);
      remaining -= r;
    }
    this.fileData = fileBuf.toByteArray();
    
    this.isValid = din.readBoolean();

    this.className = ObjectTransfer.readObjectString(din);

    this.classData = ObjectTransfer.readObjectByteArray(din);
    
  }
  
}
