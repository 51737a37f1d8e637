package ice.ssl;

import cryptix.provider.rsa.CryptixRSAPrivateKeyPatch;

import ice.cert.CertificateException;
import ice.cert.PKCS8PrivateKeyFactory;
import ice.cert.X509Certificate;
import ice.cert.X509CertificateFactory;
import ice.crypto.KeyStore;
import ice.crypto.KeyStoreException;
import ice.crypto.RSAPublicKey;
import ice.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Hashtable;

public class ClientCertificateList  implements Cloneable {
    private KeyStore    keyStore;
    private Hashtable   entries = new Hashtable();
    private static final char[] password = {};
    
    private ClientCertificateList(KeyStore keyStore) {
        this.keyStore=keyStore;
    }

    public ClientCertificateList() {
        keyStore=new KeyStore();
	try {
	    keyStore.load(null,null);
	} catch(Exception e) {
            if(Debug.ex ) Debug.ex(e);
	}
    }

    public void addCertificate(X509Certificate[] certChain,PrivateKey theKey) {
	if(certChain!=null&&certChain.length>=1) {
	    try {
		String alias=Integer.toString(certChain[0].hashCode());
		KeyEntry k=new KeyEntry();
		k.theKey=theKey;
		k.certChain=certChain;
		entries.put(alias,k);
		keyStore.setKeyEntry(alias,theKey,password,certChain);
	    } catch(KeyStoreException ex) {
	    }
	} else
	    throw new IllegalArgumentException("The certificate chain must contain at least one certificate.");
    }

    public void addCertificate(InputStream in) {
        throw new IllegalArgumentException("This method is not implemented !");
    }

    public void removeCertificate(X509Certificate cert) {
	try {
	    keyStore.deleteEntry(Integer.toString(cert.hashCode()));
	} catch(KeyStoreException ex) {
	}
    }

    public Enumeration getList() {
	return new ClientCertEnum(keyStore,entries);
    }
    
    public X509Certificate[] getCertificateChain(X509Certificate clientCert) {
	try {
	    String alias=Integer.toString(clientCert.hashCode());
	    return keyStore.getCertificateChain(alias);
	} catch(KeyStoreException ex) {
	    return null;
	}
    }

    public PrivateKey getPrivateKey(X509Certificate clientCert) {
	PrivateKey result=null;
	try {
	    result=(PrivateKey) keyStore.getKey(keyStore.getCertificateAlias(clientCert),password);
	} catch(Exception ex) {
	}
        return result;
    }

    public static ClientCertificateList restoreList(InputStream in,char[] passwd) throws IOException {
	KeyStore ks=new KeyStore();
        ClientCertificateList result=null;
	try {
	    ks.load(in,passwd);
	    result= new ClientCertificateList(ks);
	} catch(Exception ex) {
	    throw new IOException("Cannot restore the list : "+ex.getMessage());
	}
        return result;
    }
    
    public void save(OutputStream out,char[] passwd) throws IOException {
	try {
	    keyStore.store(out,passwd);
    } catch (Exception ex) {
        throw new IOException("Cannot store the list : "+ex.getMessage());
    }
    }
    
    public Object clone() {
        try {
            ClientCertificateList result=(ClientCertificateList) super.clone();
            result.keyStore=(KeyStore) keyStore.clone();
            return result;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError();
        }
    }
    
    private String readLineOrNull(LineNumberReader in) {
        String result=null;
        try {
            result=in.readLine();
        } catch(IOException e) {
            return null;
        }
        return result;
    }
    
    private String readCertificateBlock(LineNumberReader in) {
        String result=null;
        String next=null;

        while((next=readLineOrNull(in))!=null&&
                !"-----BEGIN CERTIFICATE-----".equals(next)&&
                !"-----BEGIN X509 CERTIFICATE-----".equals(next)&&
                !"-----BEGIN TRUSTED CERTIFICATE-----".equals(next)
                );

        if(next==null)
            return (String) null;
        result=next+"\n";

        // reads up to and including the footer line
        do {
            next=readLineOrNull(in);
            result+=next+"\n";
        } while(next!=null&&
                !"-----END CERTIFICATE-----".equals(next)&&
                !"-----END X509 CERTIFICATE-----".equals(next)&&
                !"-----END TRUSTED CERTIFICATE-----".equals(next)
                );

	return result;
    }
    
    private String readKeyBlock(LineNumberReader in) {
        String result=null;
        String next=null;

        while((next=readLineOrNull(in))!=null&&
                !"-----BEGIN PRIVATE KEY-----".equals(next)&&
                !"-----BEGIN ENCRYPTED PRIVATE KEY-----".equals(next)&&
                !"-----BEGIN RSA PRIVATE KEY-----".equals(next)
                );

        
        if(next==null)
            return (String) null;
        result=next+"\n";

        // reads up to and including the footer line
        do {
            next=readLineOrNull(in);
            result+=next+"\n";
        } while(next!=null&&
                !"-----END PRIVATE KEY-----".equals(next)&&
                !"-----END ENCRYPTED PRIVATE KEY-----".equals(next)&&
                !"-----END RSA PRIVATE KEY-----".equals(next)
                );

        return result;
    }


    public static ClientCertificateList restoreListFromPEM(InputStream in,PKCS8PrivateKeyFactory pkcs8Fac) throws IOException {
        ClientCertificateList result=new ClientCertificateList();
        String certstr;
        String keystr;
        InputStreamReader isRead=new InputStreamReader(in);
        LineNumberReader lnRead=new LineNumberReader(isRead);
        
        X509CertificateFactory x509Fac=new X509CertificateFactory();
        
        if(pkcs8Fac==null) pkcs8Fac=new PKCS8PrivateKeyFactory();
        do {
            if((certstr=result.readCertificateBlock(lnRead))==null) break; 
            X509Certificate cert=null;
            try {
                cert=x509Fac.generateCertificate(new ByteArrayInputStream(certstr.getBytes()));
            } catch(CertificateException ce) {
                if(Debug.ex ) Debug.ex(ce);
                if(Debug.trace ) Debug.trace("WARNING: error building certificate"+ce);
            }

            if((keystr=result.readKeyBlock(lnRead))==null) break; 
            CryptixRSAPrivateKeyPatch key=null;
            try {
                key=(CryptixRSAPrivateKeyPatch) pkcs8Fac.parsePrivateKey(new ByteArrayInputStream(keystr.getBytes()));
            } catch(CertificateException ce) {
                if(Debug.ex ) Debug.ex(ce);
                if(Debug.trace ) Debug.trace("WARNING: error parsing private key"+ce);
            }

            if(cert==null||key==null) continue;

	    PublicKey keyPub=null;
	    keyPub=cert.getPublicKey();
	    if(keyPub instanceof RSAPublicKey) {
		RSAPublicKey rsaKeyPub=(RSAPublicKey) keyPub;
            if(!key.getModulus().equals(rsaKeyPub.getModulus())) {
                    if(Debug.trace ) Debug.trace("WARNING: Certificate and private key do not match in certificate list");
                    continue;
                }
            }
            
            X509Certificate[] certs=new X509Certificate[1];
            certs[0]=cert;
	    result.addCertificate(certs,key);
        } while(certstr!=null&&keystr!=null);
        return result;
    }


    class ClientCertEnum implements Enumeration {
	private KeyStore keyStore;
	private Hashtable entries;
	private Enumeration aliasEnum;

	ClientCertEnum(KeyStore keyStore,Hashtable entries) {
	    this.keyStore=keyStore;
	    this.entries=entries;
	    try {
		aliasEnum=keyStore.aliases();
	    } catch (KeyStoreException ex) {
	    }
	}

	public boolean hasMoreElements() {
	    return aliasEnum.hasMoreElements();
	}
    
	public Object nextElement() {
	    try {
		String next=(String) aliasEnum.nextElement();
		X509Certificate[] chain=keyStore.getCertificateChain(next);
		return (chain!=null)? chain[0]: keyStore.getCertificate(next);
	    } catch(KeyStoreException ex) {
		return null;
	    }
	}
   }


   final class KeyEntry {
       public  Key theKey;
       public  X509Certificate[] certChain;
   }
}
