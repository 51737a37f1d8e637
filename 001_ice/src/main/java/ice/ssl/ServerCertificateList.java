package ice.ssl;

import ice.cert.CertificateException;
import ice.cert.X509Certificate;
import ice.cert.X509CertificateFactory;
import ice.crypto.KeyStore;
import ice.crypto.KeyStoreException;
import ice.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * A wrapper used to store a list of Server Certificates,
 * kept in a <code>KeyStore</code>.
 */

public class ServerCertificateList implements Cloneable{

  private KeyStore keyStore;
  private static final char[] KS_PASSWORD = {};

  /** Private contructor that will be used to create a list from a given keyStore */ 
  private ServerCertificateList(KeyStore aKeyStore) {
    this.keyStore = aKeyStore;
  }

  /** Default constructor that creates an empty list */ 
  public ServerCertificateList() {
    keyStore = new KeyStore();
    try {
      // initialize a storage as an empty in-memory keyStore.
      keyStore.load(null,null);

    } catch (Exception e) {
      if (Debug.ex) Debug.ex(e);
    }
  }

  /** Appends the specified certificate to the list */

  public void addCertificate(X509Certificate cert) {
    try {
      keyStore.setCertificateEntry(Integer.toString(cert.hashCode()), cert);
    } catch (KeyStoreException e) {}


  }

  /** Removes the specified certificate from the list */

  public void removeCertificate(X509Certificate cert) {
    try {
      keyStore.deleteEntry(Integer.toString(cert.hashCode()));
    } catch (KeyStoreException e) {}
  }

  /** Returns an enumeration of the certificates in the list. 
   *
   */

  public Enumeration getList() {
    return new ServerCertEnum(keyStore);
  }

  /** 
   *  Restores the Certificate List from an InputStream.
   *  The same password that is used to store the list is used to restore it.
   */
  public static ServerCertificateList restoreList(InputStream in) 
       throws IOException {

    KeyStore ks = new KeyStore();

    try {
      ks.load(in,KS_PASSWORD); // supply the same password!
    }catch (NoSuchAlgorithmException e) {
      if (Debug.ex) Debug.ex(e);
      throw new IOException("Wrapped exception: " + e.getMessage());
    }
    return new ServerCertificateList(ks);
  }

  /** Saves the Certificate List to an OutputStream */

  public void save(OutputStream out) throws IOException {

    try {
    keyStore.store(out, KS_PASSWORD);
    } catch (Exception e) {
      throw new IOException("Cannot store the list : "+e.getMessage());
    }

  }

  /**  Clones this list */

  public Object clone() {
    try{
      ServerCertificateList sc=(ServerCertificateList)super.clone();
      sc.keyStore = (KeyStore)keyStore.clone();
      return sc;
    }
    catch(CloneNotSupportedException e){
      throw new InternalError();
    }

  }

  private String readLine(InputStream in) throws IOException{
    byte bytes[] = new byte[1024];
    int counter=0;
    int ch = -1;

    do {
      ch=in.read();
      if(ch==-1) {
	break;
      }
      if(ch!=13 && ch!=10) {
	bytes[counter++] = (byte) ch;
      }
    } while (ch!=10  && counter<1024);
    
    if(ch==-1 && counter==0) { // means in.read returned a EOF before any character
      return null; 
    }

    return new String(bytes,0,counter);

  }

  public static ServerCertificateList restoreListFromPEM(InputStream in) 
         throws IOException {
    ServerCertificateList sc = new ServerCertificateList(); 
    // use the default contructor to create the object
    // and then add the certificates step by step
 
    String cert=sc.readLine(in);


    String pemText="";
    X509CertificateFactory fact=new X509CertificateFactory();


    while (cert!=null) {
      if("-----BEGIN CERTIFICATE-----".equals(cert) ||
	 "-----BEGIN X509 CERTIFICATE-----".equals(cert) ||
	 "-----BEGIN TRUSTED CERTIFICATE-----".equals(cert)) {
	cert += "\n";
 	while (!("-----END CERTIFICATE-----".equals(cert) ||
	   "-----END X509 CERTIFICATE-----".equals(cert) ||
           "-----END TRUSTED CERTIFICATE-----".equals(cert))) {
          pemText=pemText + cert + "\n";
          cert=sc.readLine(in);
          if(cert==null) {
            // means it received a EOF
            break;
          }
	  
 	}
  	cert = pemText + cert + "\n";

	try {
          byte bytearr[]=cert.getBytes();
          sc.addCertificate(fact.generateCertificate
                  (new ByteArrayInputStream(bytearr)));
        }catch (CertificateException e){
	  if (Debug.ex) Debug.ex(e);
	  if (Debug.trace) Debug.trace("WARNING: error building certificate");

        }
        pemText="";
      }
      cert=sc.readLine(in);
    }
    return sc;
  }

  public void saveAsPEM(OutputStream out) throws IOException{
    Enumeration ee=getList();

    X509Certificate cert;
    while (ee.hasMoreElements()) {
      cert=(X509Certificate)ee.nextElement();
      cert.saveAsText(out);
    }
  }





  // Enumeration over the certificates stored in the keyStore



  class ServerCertEnum implements Enumeration {

    private KeyStore keyStore;
    private Enumeration aliases;

    ServerCertEnum(KeyStore keyStore) {
      this.keyStore=keyStore;
      try {
	aliases = keyStore.aliases();
      } catch (KeyStoreException e) {}
    }

    public boolean hasMoreElements() {
      return aliases.hasMoreElements();
    }

    public Object  nextElement() {
      try {
	return keyStore.getCertificate((String)aliases.nextElement());
      } catch (KeyStoreException e) {}
      return null;
    }
  }

}
